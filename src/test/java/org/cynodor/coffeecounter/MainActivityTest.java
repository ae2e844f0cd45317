/*
 * Checks MainActivity's start-up: which buttons show with and without a saved token, the count of
 * queued coffees, and the toast or finish for missing NFC, disabled NFC and a denied internet
 * permission. Login state comes from settings.json written before the activity is built, and
 * start-up work is idled before the visibility checks.
 */
package org.cynodor.coffeecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Every view that must be hidden when logged out and shown when logged in; the login button
     * does the opposite and is checked on its own.
     */
    private static final int[] FEATURES = {R.id.profileButton, R.id.scanGenericButton, R.id.writeMachineButton,
            R.id.scanQrCodeButton, R.id.transmitButton, R.id.lastCoffeesButton, R.id.notTransmittedCoffeesTextView};

    @Test
    public void loggedOutShowsOnlyLoginAndHowTo() throws Exception {
        TestHost.freshApp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idleUntilAnswered();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginButton).getVisibility());
        for (int id : FEATURES) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    /**
     * One queued coffee in the saved settings must show as the count 1, and the user name must be
     * known to Controller once the start-up calls have been idled.
     */
    @Test
    public void loggedInShowsFeaturesAndQueuedCount() throws Exception {
        Application application = TestHost.freshApp();
        TestHost.writeSettings(application, "{\"token\":\"" + TestHost.token("alice", "coffeeCreate")
                + "\",\"coffees\":[{\"version\":1,\"uuid\":\"" + TestHost.KNOWN_MACHINE + "\"}]}");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idleUntilAnswered();

        assertEquals("alice", Controller.Instance().getUser().getUsername());
        assertEquals(View.GONE, activity.findViewById(R.id.loginButton).getVisibility());
        for (int id : FEATURES) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("1", ((TextView) activity.findViewById(R.id.notTransmittedCoffeesTextView)).getText().toString());
    }

    /**
     * Three starts in one app: without NFC hardware, with hardware but NFC disabled, and with the
     * internet permission denied. The third start still has NFC disabled, so only the permission
     * differs from the second. The NFC states only toast, while the denied permission finishes the
     * activity.
     */
    @Test
    public void nfcMissingOrOffIsToldAndNoInternetCloses() throws Exception {
        Application application = TestHost.freshApp();
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("This device doesn't support NFC. You will need to scan QR-Codes", ShadowToast.getTextOfLatestToast());

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(application)).setEnabled(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("NFC is not enabled.", ShadowToast.getTextOfLatestToast());

        shadowOf(application).denyPermissions(Manifest.permission.INTERNET);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }
}
