/*
 * Records coffees through every input path (the generic form, GPS location, QR scan and NFC tag)
 * and checks that each ends in the queue, a notification and, once idled, an upload the server
 * lists. A coffee stays in the settings queue until its upload is answered, so queue sizes are
 * read before and after TestHost.idleUntilAnswered(). Tag and QR payloads are the JSON that
 * Machine.toTagJson builds for the kitchen machine. The last tests cover refusing a second coffee
 * within the scan delay, and the transmit button keeping coffees the server refuses.
 */
package org.cynodor.coffeecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.cynodor.coffeecounter.Data.Machine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A coffee by form, GPS, QR code and NFC tag, the scan throttle, transmit. */
@RunWith(RobolectricTestRunner.class)
public class RecordCoffeeTest {
    /**
     * Machine JSON with KNOWN_MACHINE's uuid and the name the server later reports as machineName
     * for coffees of that uuid.
     */
    private static final String KITCHEN = "{\"uuid\":\"" + TestHost.KNOWN_MACHINE + "\",\"name\":\"Kitchen espresso\"}";

    /**
     * The JSON a Kitchen espresso tag holds, priced 0.5 with a description and location; it serves
     * both as QR text and as an NFC record payload.
     */
    private static String kitchenTagJson() throws Exception {
        return new Machine(new JSONObject(KITCHEN)).toTagJson(0.5, "Espresso", "48.2, 16.3").toString();
    }

    /**
     * Wraps the JSON in one application/json MIME record, the type MachineTest also finds on a
     * written tag.
     */
    private static Intent tagIntent(String json) {
        return TestHost.tagIntent(new NdefMessage(NdefRecord.createMime("application/json", json.getBytes())));
    }

    /**
     * Without a price the form toasts and queues nothing. With price 1.5 it finishes, posts a
     * notification naming the owner and queues one coffee. After idling the queue is empty and the
     * server holds one more coffee, in state 0 like any coffee of no machine.
     */
    @Test
    public void formCoffeeIsQueuedNotifiedAndUploaded() throws Exception {
        Application application = TestHost.freshApp();
        String token = TestHost.logIn(application, "alice", "coffeeCreate", "coffees");
        // The count is taken first so the later check holds whatever the server already lists for
        // alice.
        int before = TestHost.serverCoffees(token).length();
        AddGenericCoffeeActivity form = Robolectric.buildActivity(AddGenericCoffeeActivity.class,
                TestHost.clickOnMain(R.string.add_coffee)).setup().get();

        ((EditText) form.findViewById(R.id.ownerEditText)).setText("Carla");
        ((EditText) form.findViewById(R.id.descriptionEditText)).setText("Cappuccino");
        ((EditText) form.findViewById(R.id.locationEditText)).setText("Bistro");
        TestHost.click(form, R.string.add_coffee);
        assertFalse(form.isFinishing());
        assertEquals("The price must be a number, for example 1.5", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Controller.Instance().getSettings().getCoffees().size());

        ((EditText) form.findViewById(R.id.priceEditText)).setText("1.5");
        TestHost.click(form, R.string.add_coffee);

        assertTrue(form.isFinishing());
        assertTrue(TestHost.notifications().get(0).startsWith("Coffee of Carla | Recorded at "));
        // The coffee sits in the queue until its upload is answered and is gone afterwards.
        assertEquals(1, Controller.Instance().getSettings().getCoffees().size());
        TestHost.idleUntilAnswered();
        assertEquals(0, Controller.Instance().getSettings().getCoffees().size());
        JSONArray coffees = TestHost.serverCoffees(token);
        assertEquals(before + 1, coffees.length());
        assertEquals(0, coffees.getJSONObject(0).getInt("state"));
    }

    /**
     * The GPS button asks for fine location with request code 4711, and the answer is handed back
     * under the same code. The test's name puts the accuracy bound at 30 metres; the cases shown
     * are 50 m, which only updates the dialog message, and 8 m, which fills latitude, comma,
     * space, longitude and closes the dialog.
     */
    @Test
    public void gpsFixUnder30MetresFillsLocation() throws Exception {
        Application application = TestHost.freshApp();
        TestHost.logIn(application, "alice", "coffeeCreate");
        AddGenericCoffeeActivity form = Robolectric.buildActivity(AddGenericCoffeeActivity.class).setup().get();
        TestHost.click(form, R.string.gps_location);
        assertEquals(4711, shadowOf(form).getLastRequestedPermission().requestCode);

        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        form.onRequestPermissionsResult(4711, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.208174);
        fix.setLongitude(16.373819);
        fix.setAccuracy(8);
        // The back key ends the wait: a later fix is not delivered.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) form.findViewById(R.id.locationEditText)).getText().toString());

        TestHost.click(form, R.string.gps_location);
        // The message view is taken before the next fix arrives; it then shows the accuracy of a
        // fix that is not yet good enough.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        fix.setAccuracy(50);
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Current accuracy: 50 m", message.getText().toString());
        assertEquals("", ((EditText) form.findViewById(R.id.locationEditText)).getText().toString());

        fix.setAccuracy(8);
        shadowOf(application.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("48.208174, 16.373819", ((EditText) form.findViewById(R.id.locationEditText)).getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * A truncated JSON and a version 2 coffee each post their own error notification and leave the
     * screen open. The kitchen tag JSON finishes the screen, and after idling the server's newest
     * coffee names the machine and the queue is empty.
     */
    @Test
    public void scannedQrCodeIsUploadedAndBadCodesKeepScanning() throws Exception {
        Application application = TestHost.freshApp();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        String token = TestHost.logIn(application, "alice", "coffeeCreate", "coffees");
        ActivityController<ScanQrCodeActivity> controller = Robolectric.buildActivity(ScanQrCodeActivity.class,
                TestHost.clickOnMain(R.string.scan_qr_code)).setup();
        ScanQrCodeActivity scan = controller.get();
        View scanner = scan.findViewById(R.id.scannerView);
        // Leaving the screen frees the camera; coming back opens it again.
        TestHost.idleUntil(() -> TestHost.camera(scanner) != null);
        Camera camera = TestHost.camera(scanner);
        controller.pause();
        // Checks the camera obtained before the pause, which the pause must have released.
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        TestHost.idleUntil(() -> TestHost.camera(scanner) != null);

        TestHost.scan(scanner, "{\"coffeeVersion\":");
        TestHost.scan(scanner, "{\"coffeeVersion\":2,\"uuid\":\"" + TestHost.KNOWN_MACHINE + "\"}");
        assertFalse(scan.isFinishing());
        assertTrue(TestHost.notifications().contains("Error | The code holds no coffee in a known format"));
        assertTrue(TestHost.notifications().contains("Error | The coffee's version is unknown"));

        TestHost.scan(scanner, kitchenTagJson());
        assertTrue(scan.isFinishing());
        TestHost.idleUntilAnswered();
        assertEquals("Kitchen espresso", TestHost.serverCoffees(token).getJSONObject(0).getString("machineName"));
        assertEquals(0, Controller.Instance().getSettings().getCoffees().size());
    }

    /**
     * NfcActivity alone, with no MainActivity built, must queue the coffee, notify with the
     * machine name and finish; the upload completes once idled.
     */
    @Test
    public void touchedTagIsUploadedWithoutMainScreen() throws Exception {
        Application application = TestHost.freshApp();
        String token = TestHost.logIn(application, "bob", "coffeeCreate", "coffees");
        int before = TestHost.serverCoffees(token).length();

        NfcActivity nfc = Robolectric.buildActivity(NfcActivity.class, tagIntent(kitchenTagJson())).setup().get();
        assertTrue(nfc.isFinishing());
        assertTrue(TestHost.notifications().get(0).startsWith("Coffee of Kitchen espresso | "));
        TestHost.idleUntilAnswered();

        JSONArray coffees = TestHost.serverCoffees(token);
        assertEquals(before + 1, coffees.length());
        assertEquals("Kitchen espresso", coffees.getJSONObject(0).getString("machineName"));
    }

    /**
     * Both NfcActivity instances are only created, with nothing idled between them, so the second
     * coffee arrives within the 5-second delay. It must produce the warning, and only one coffee
     * may reach the server.
     */
    @Test
    public void secondCoffeeWithinScanDelayIsRefused() throws Exception {
        Application application = TestHost.freshApp();
        String token = TestHost.logIn(application, "bob", "coffeeCreate", "coffees");
        int before = TestHost.serverCoffees(token).length();

        // The second tag comes before the first coffee's upload is answered.
        Robolectric.buildActivity(NfcActivity.class, tagIntent(kitchenTagJson())).create();
        Robolectric.buildActivity(NfcActivity.class, tagIntent(kitchenTagJson())).create();
        TestHost.idleUntilAnswered();

        assertTrue(TestHost.notifications().contains("Warning | Only one coffee every 5 seconds"));
        assertEquals(before + 1, TestHost.serverCoffees(token).length());
    }

    @Test
    public void transmitSendsQueueAndKeepsRefusedCoffees() throws Exception {
        // The tail of the settings JSON: it closes the token string and adds two version 1 coffees
        // of KNOWN_MACHINE, with timestamps 100 apart.
        String queue = "\",\"coffees\":[{\"version\":1,\"uuid\":\"" + TestHost.KNOWN_MACHINE + "\",\"timestamp\":1700000000},"
                + "{\"version\":1,\"uuid\":\"" + TestHost.KNOWN_MACHINE + "\",\"timestamp\":1700000100}]}";
        // A token without the coffeeCreate scope: the server refuses the coffees with 403.
        for (String scope : new String[]{"coffees", "coffeeCreate"}) {
            // Each pass starts a fresh app, so the queue kept by the refused pass does not carry
            // into the coffeeCreate pass.
            Application application = TestHost.freshApp();
            TestHost.writeSettings(application, "{\"token\":\"" + TestHost.token("alice", scope) + queue);
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            TestHost.idleUntilAnswered();
            TextView count = main.get().findViewById(R.id.notTransmittedCoffeesTextView);
            assertEquals("2", count.getText().toString());

            TestHost.click(main.get(), R.string.transmit);
            TestHost.idleUntilAnswered();
            // Pause and resume make MainActivity count the queue again; the count view fetched
            // before the click is the same view and shows the new value.
            main.pause().resume();
            assertEquals(scope.equals("coffeeCreate") ? "0" : "2", count.getText().toString());
        }
    }
}
