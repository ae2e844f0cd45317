/*
 * Start screen that decides between the logged-in and logged-out button sets. onCreate records the
 * application context, checks NFC and requests internet permission, finishing if it is not
 * granted. It then loads persisted settings into the shared Controller and asks the API for the
 * current user. updateUi shows the login button when no token is stored; otherwise it shows the
 * feature buttons and the number of locally stored coffees. Most click handlers only open another
 * activity; the transmit handler sends data through the Controller and redraws. onResume redraws
 * so that a token entered or removed elsewhere shows up on return.
 */
package org.cynodor.coffeecounter;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.cynodor.coffeecounter.Data.User;

public class MainActivity extends AppCompatActivity {
    /**
     * Returns true only when the NFC permission is granted, an adapter exists and it is switched
     * on. Each failing case either requests the permission or shows a toast, and then returns
     * false.
     */
    private boolean checkDeviceSupportsNfc() {
        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.NFC);
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            // The request is only started here; the method returns false at once without waiting
            // for the user's answer.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.NFC}, 0);
            return false;
        }

        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (nfcAdapter == null) {
            Toast.makeText(this,
                    "This device doesn't support NFC. You will need to scan QR-Codes", Toast.LENGTH_LONG).show();
            return false;
        }

        if (!nfcAdapter.isEnabled()) {
            Toast.makeText(this,
                    "NFC is not enabled.", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Settings.load reads its file through CoffeeCounterApplication.getContext(), so the
        // context has to be set before load is called.
        CoffeeCounterApplication.setContextIfNotSet(getApplicationContext());

        checkDeviceSupportsNfc();

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 0);
            // The activity closes right after asking, so settings are never loaded and no user
            // request is sent without the permission.
            finish();
            return;
        }

        // Loading must come before getCurrentUser, because Api.getUser is passed these settings
        // and the token in them comes from the file.
        Controller.Instance().getSettings().load();
        getCurrentUser();
    }

    private void getCurrentUser() {
        final Settings settings = Controller.Instance().getSettings();
        Api.getUser(settings, new Api.Callback<User>() {
            @Override
            public void call(int statusCode, User result) {
                // The result is stored even when it is null, for example after a failed request;
                // ProfileActivity then shows its "not available" toast.
                Controller.Instance().setUser(result);
                updateUi();
            }
        });
    }

    private void updateUi() {
        String stringToken = Controller.Instance().getSettings().getToken();

        // A null or empty token counts as logged out. ProfileActivity's logout installs
        // Settings(""), which lands here.
        if(stringToken == null || stringToken.isEmpty()) {
            Log.i("MAIN", "token == NULL");

            setVisibilityForLoginRequiredElements(View.GONE);
            setVisibilityForNoLoginRequiredElements(View.VISIBLE);
        } else {
            Log.i("MAIN", "token != NULL");

            setVisibilityForLoginRequiredElements(View.VISIBLE);
            setVisibilityForNoLoginRequiredElements(View.GONE);

            ((TextView)findViewById(R.id.notTransmittedCoffeesTextView)).setText(String.format(
                    CoffeeCounterApplication.getContext().getString(R.string.main_transmit_coffees_count),
                    Controller.Instance().getSettings().getCoffees().size()));
        }
    }

    private void setVisibilityForLoginRequiredElements(int visibility) {
        findViewById(R.id.profileButton).setVisibility(visibility);
        findViewById(R.id.scanGenericButton).setVisibility(visibility);
        findViewById(R.id.writeMachineButton).setVisibility(visibility);
        findViewById(R.id.scanQrCodeButton).setVisibility(visibility);
        findViewById(R.id.notTransmittedCoffeesTitleTextView).setVisibility(visibility);
        findViewById(R.id.notTransmittedCoffeesTextView).setVisibility(visibility);
        findViewById(R.id.transmitButton).setVisibility(visibility);
        findViewById(R.id.lastCoffeesButton).setVisibility(visibility);
    }

    private void setVisibilityForNoLoginRequiredElements(int visibility) {
        findViewById(R.id.loginButton).setVisibility(visibility);
    }

    public void clickWriteButton(View view) {
        Intent writeActivityIntent = new Intent(this, WriteMachineTag.class);
        startActivity(writeActivityIntent);
    }

    public void clickShowProfile(View view) {
        Intent profileActivityIntent = new Intent(this, ProfileActivity.class);
        startActivity(profileActivityIntent);
    }

    public void clickHowTo(View view) {
        Intent howToActivityIntent = new Intent(this, HowToActivity.class);
        startActivity(howToActivityIntent);
    }

    public void clickLogin(View view) {
        Intent enterTokenActivityIntent = new Intent(this, EnterTokenActivity.class);
        startActivity(enterTokenActivityIntent);
    }

    public void clickAddGenericCoffee(View view) {
        Intent addGenericCoffeeActivityIntent = new Intent(this, AddGenericCoffeeActivity.class);
        startActivity(addGenericCoffeeActivityIntent);
    }

    public void clickScanQrCode(View view) {
        Intent scanQrCodeActivityIntent = new Intent(this, ScanQrCodeActivity.class);
        startActivity(scanQrCodeActivityIntent);
    }

    public void clickTransmitCoffees(View view) {
        Controller.Instance().sendData();
        // updateUi reads the stored list size again after sendData returns, so the count matches
        // whatever the Controller left in settings.
        updateUi();
    }

    public void clickLastCoffees(View view) {
        Intent lastCoffeesActivityIntent = new Intent(this, LastCoffeesActivity.class);
        startActivity(lastCoffeesActivityIntent);
    }

    @Override
    protected void onResume() {
        // Redraws on every return to this screen, for example after EnterTokenActivity or a logout
        // in ProfileActivity.
        updateUi();
        super.onResume();
    }
}
