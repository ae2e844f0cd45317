#!/bin/bash
# The Android build steps Maven lacks: unpacks the aars that copy-dependencies left in target/aars,
# runs Debian's aapt for the R classes and the resources apk, and points Robolectric at them.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
resources=() packages=()
for aar in $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    # The app's libraries go beside its classes; Robolectric's own (androidx.test) beside the tests.
    classes=$T/test-classes
    [ -f $T/aars/main/$name.aar ] && classes=$T/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d $classes
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 reads ids only in their <item type="id"> form.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        resources+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${resources[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=org.cynodor.coffeecounter
PROPERTIES
