package org.cynodor.coffeecounter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts stubs/tally-server.js when nothing answers on its port, mints its tokens, and
 * does the host's part (a fresh app, installed permissions, a main looper run until the server
 * answered).
 */
public final class TestHost {
    static final String KNOWN_MACHINE = "3f2a9c1e-7b4d-4e8a-9c2f-1a2b3c4d5e6f";
    private static final int PORT = Integer.getInteger("tally.port", 8787);

    private TestHost() {}

    /**
     * Synchronized so that tests starting together never launch two servers on the same port.
     */
    static synchronized void ensureRunning() throws Exception {
        if (answers()) {
            return;
        }
        Process server = new ProcessBuilder("node", "stubs/tally-server.js", "serve", Integer.toString(PORT))
                .redirectErrorStream(true).redirectOutput(new File("target/tally-server.log")).start();
        // The server lives until the JVM exits, shared by all later tests.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Waits at most 100 × 50 ms = 5 s for the port to accept connections, then returns either
        // way.
        for (int i = 0; i < 100 && !answers(); i++) {
            Thread.sleep(50);
        }
    }

    private static boolean answers() {
        // A successful TCP connect counts as answering; any failure, such as a refused connection,
        // counts as not.
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    static String token(String user, String... scopes) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("node", "stubs/tally-server.js", "token", user));
        command.addAll(Arrays.asList(scopes));
        Process process = new ProcessBuilder(command).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // The token is the first line the script prints; it is null when nothing is printed.
            String token = reader.readLine();
            process.waitFor();
            return token;
        }
    }

    /** A fresh process on a device with NFC: no static state of an earlier test, the permissions installed. */
    static Application freshApp() throws Exception {
        ensureRunning();
        // The queue is stopped before its field is cleared so that its dispatcher threads deliver
        // nothing into the next test's app.
        RequestQueue queue = (RequestQueue) field(Api.class, "requestQueue").get(null);
        if (queue != null) {
            queue.stop();
        }
        // Clearing these statics makes the app build them again against the new Application
        // instead of keeping an earlier test's.
        field(Api.class, "requestQueue").set(null, null);
        field(Controller.class, "instance").set(null, null);
        field(CoffeeCounterApplication.class, "context").set(null, null);
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.NFC);
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return application;
    }

    static void writeSettings(Application application, String json) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(application.getFilesDir(), "settings.json"))) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Saves settings.json with a token minted for the user, as a login leaves it, and returns the token. */
    static String logIn(Application application, String user, String... scopes) throws Exception {
        String token = token(user, scopes);
        writeSettings(application, "{\"token\":\"" + token + "\"}");
        return token;
    }

    /** The coffees that the server holds for the token's user, as its API lists them. */
    static JSONArray serverCoffees(String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                BuildConfig.ApiUrl + "/coffees/?limit=100").openConnection();
        connection.setRequestProperty("Token", token);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("coffees");
        }
    }

    /** "title | text" of each notification posted. */
    static List<String> notifications() {
        List<String> texts = new ArrayList<>();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A missing title or text shows as "null".
            texts.add(notification.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    /**
     * A tag as Android hands it on: an NDEF tag holding the message, or a blank formattable one when it
     * is null. Its tag service (the NFC chip's side) accepts every call and keeps what is written.
     */
    static Tag tag(NdefMessage message, List<NdefMessage> written) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 1024);
        ndef.putInt("ndefcardstate", 2);
        ndef.putInt("ndeftype", 2);
        // The proxy stands in for the NFC service: ndefWrite carries the message as its second
        // argument, and every call succeeds with true for boolean results, 0 for int results and
        // null for any other return type.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) {
                        written.add((NdefMessage) args[1]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE
                            : method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                });
        int technology = message == null ? TagTechnology.NDEF_FORMATABLE : TagTechnology.NDEF;
        // A blank tag gets empty extras, so only the NDEF tag carries the message and its limits.
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{technology}, new Bundle[]{message == null ? new Bundle() : ndef}, 1, 1, service);
        // Robolectric's shadow of connect() leaves the tag's connected technology unset; a device sets it.
        tag.setConnectedTechnology(technology);
        return tag;
    }

    /** The intent that a click on the main screen's button starts, once the user request has answered. */
    static Intent clickOnMain(int button) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets the main screen show the buttons that depend on the user request's
        // answer.
        idleUntilAnswered();
        click(main, button);
        return shadowOf(main).getNextStartedActivity();
    }

    /** What the camera hands on when a code with the text is scanned. */
    static void scan(View scannerView, String text) throws Exception {
        ((ZXingScannerView.ResultHandler) field(ZXingScannerView.class, "mResultHandler").get(scannerView))
                .handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    /** The camera that the scanner view holds open, or null. */
    static Camera camera(View scannerView) {
        try {
            CameraWrapper wrapper = (CameraWrapper) field(BarcodeScannerView.class, "mCameraWrapper").get(scannerView);
            return wrapper == null ? null : wrapper.mCamera;
        } catch (Exception e) {
            // Reflection failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** The intent Android sends NfcActivity for a touched tag that holds the message. */
    static Intent tagIntent(NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/json")
                .putExtra(NfcAdapter.EXTRA_TAG, tag(message, new ArrayList<>()));
    }

    /** Clicks the visible button that shows the given label, as a user would. */
    static void click(Activity activity, int label) {
        View button = find(activity.getWindow().getDecorView(), activity.getString(label));
        // A plain TextView with the same label found before the button ends the click with this
        // error.
        if (!(button instanceof Button)) {
            throw new AssertionError("no button " + activity.getString(label));
        }
        button.performClick();
    }

    static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        // Button is a TextView, so buttons match here. Only shown views whose whole text equals
        // the label match, and the first in depth-first order wins.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until every request sent has been answered and delivered. */
    static void idleUntilAnswered() throws Exception {
        idleUntil(() -> {
            try {
                RequestQueue queue = (RequestQueue) field(Api.class, "requestQueue").get(null);
                // Volley keeps a request in mCurrentRequests until it finishes after delivery, so
                // an empty set means every response has reached its listener. A null queue means
                // nothing has been sent since freshApp.
                return queue == null || ((Collection<?>) field(RequestQueue.class, "mCurrentRequests").get(queue)).isEmpty();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static void idleUntil(BooleanSupplier condition) throws Exception {
        // Gives up after 400 rounds of 25 ms sleep, about 10 s plus the time spent idling.
        for (int i = 0; i < 400; i++) {
            // Responses arrive on network threads and are posted to the main looper, so each round
            // runs what has been posted before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out waiting for the app");
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read here are private; the static ones are read and written
        // with a null target.
        field.setAccessible(true);
        return field;
    }
}
