/*
 * Checks the machine-facing screens: LastCoffeesActivity listing the user's uploaded coffees, and
 * WriteMachineTag choosing a machine from the server's list and writing its coffee record to an
 * NFC tag. Coffees reach the server by writing a queue into settings.json and calling
 * Controller.sendData(), with the application set as context first. TestHost.tag builds a tag
 * whose writes land in the given list, as the size checks show. A written record is then fed back
 * through NfcActivity to prove that it yields that machine's coffee on the server.
 */
package org.cynodor.coffeecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.cynodor.coffeecounter.Data.CoffeeData;
import org.cynodor.coffeecounter.Data.CoffeeData_v1;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Last coffees, write a machine's NFC tag. */
@RunWith(RobolectricTestRunner.class)
public class MachineTest {
    /**
     * Uuid of the second spinner entry, Office filter; both the uuid field on screen and the
     * decoded tag record must carry it.
     */
    private static final String OFFICE = "8c1d2e3f-4a5b-4c6d-8e7f-9a0b1c2d3e4f";

    /**
     * Queues seven coffees: index 3 has a uuid no machine has, and the other six have
     * TestHost.KNOWN_MACHINE. Once they are sent, the list must hold exactly five entries, each
     * naming Kitchen espresso, so the coffee of no machine never appears. The second half checks
     * that a token without the coffees scope gets a refusal toast and no list.
     */
    @Test
    public void lastCoffeesListsMachineCoffeesOnly() throws Exception {
        Application application = TestHost.freshApp();
        // Both scopes are needed here: coffeeCreate so the queue can be uploaded, and coffees so
        // the list can be read back, as the second half shows when coffees is missing.
        StringBuilder queue = new StringBuilder("{\"token\":\"" + TestHost.token("carol", "coffeeCreate", "coffees") + "\",\"coffees\":[");
        for (int i = 0; i < 7; i++) {
            // One coffee of a uuid no machine has (state 0), six of a machine (state 1).
            queue.append(i == 0 ? "" : ",").append("{\"version\":1,\"uuid\":\"")
                    .append(i == 3 ? "00000000-0000-4000-8000-000000000000" : TestHost.KNOWN_MACHINE).append("\"}");
        }
        TestHost.writeSettings(application, queue + "]}");
        // Controller takes its context from CoffeeCounterApplication, and no activity has been
        // built yet, so it is set here before sendData() runs.
        CoffeeCounterApplication.setContextIfNotSet(application);
        Controller.Instance().sendData();
        TestHost.idleUntilAnswered();

        LastCoffeesActivity last = Robolectric.buildActivity(LastCoffeesActivity.class, TestHost.clickOnMain(R.string.last_coffees)).setup().get();
        TestHost.idleUntilAnswered();
        ListView list = last.findViewById(R.id.lastCoffeesListView);
        assertEquals(5, list.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            // Each item is a timestamp (four-digit year, two-digit month and day, T, then digits,
            // colons and dots), a newline, two spaces and the machine name.
            assertTrue(list.getAdapter().getItem(i).toString().matches("\\d{4}-\\d\\d-\\d\\dT[\\d:.]+\n  Kitchen espresso"));
        }

        TestHost.freshApp();
        TestHost.logIn(application, "carol", "coffeeCreate");
        last = Robolectric.buildActivity(LastCoffeesActivity.class, TestHost.clickOnMain(R.string.last_coffees)).setup().get();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your token does  not allow access"));
        assertNull(((ListView) last.findViewById(R.id.lastCoffeesListView)).getAdapter());
    }

    /**
     * A token with one extra character is refused by the server; neither the last-coffees list nor
     * the machine spinner may get an adapter.
     */
    @Test
    public void tokenRefusedByServerLeavesListsEmpty() throws Exception {
        Application application = TestHost.freshApp();
        TestHost.writeSettings(application, "{\"token\":\"" + TestHost.token("carol", "coffeeCreate", "coffees") + "x\"}");
        CoffeeCounterApplication.setContextIfNotSet(application);
        LastCoffeesActivity last = Robolectric.buildActivity(LastCoffeesActivity.class).setup().get();
        WriteMachineTag write = Robolectric.buildActivity(WriteMachineTag.class).setup().get();
        TestHost.idleUntilAnswered();
        assertNull(((ListView) last.findViewById(R.id.lastCoffeesListView)).getAdapter());
        assertNull(((Spinner) write.findViewById(R.id.machinesSpinner)).getAdapter());
    }

    /**
     * Runs the whole tag workflow: choose the second machine, fail to write while the price is
     * empty, then write price, description and location to a blank tag and to one already holding
     * NDEF data. It then decodes the second written record and uploads it through NfcActivity.
     */
    @Test
    public void writtenTagGivesTheMachinesCoffee() throws Exception {
        Application application = TestHost.freshApp();
        String token = TestHost.logIn(application, "alice", "coffeeCreate", "coffees");
        ActivityController<WriteMachineTag> controller =
                Robolectric.buildActivity(WriteMachineTag.class, TestHost.clickOnMain(R.string.write_machine_tag)).setup();
        WriteMachineTag write = controller.get();
        TestHost.idleUntilAnswered();
        Spinner machines = write.findViewById(R.id.machinesSpinner);
        // Two entries; the item text is the uuid's first hyphen-separated group, a bar, then the
        // name, so OFFICE shows as 8c1d2e3f | Office filter.
        assertEquals(2, machines.getCount());
        assertEquals("8c1d2e3f | Office filter", ((TextView) machines.getAdapter().getView(1, null, machines)).getText());
        machines.setSelection(1);
        // The selection is delivered through the main looper, so idling runs the listener that
        // fills the uuid and name fields checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OFFICE, ((TextView) write.findViewById(R.id.machineUuidTextView)).getText().toString());
        assertEquals("Office filter", ((TextView) write.findViewById(R.id.machineNameTextView)).getText().toString());

        // Without a price nothing is written and the dialog stays; the back key or Cancel end it.
        List<NdefMessage> written = new ArrayList<>();
        TestHost.click(write, R.string.write_nfc);
        // newIntent hands over the tag the way Android delivers it to the foreground activity;
        // with the price still empty the write must fail and the dialog stay open.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, TestHost.tag(null, written)));
        assertEquals("Writing the tag failed. Hold it again or cancel.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing the dialog with the back key still ends with the Done toast.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        TestHost.click(write, R.string.write_nfc);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Neither the failed attempt nor the cancelled dialog wrote anything to a tag.
        assertEquals(0, written.size());

        // A touched tag, blank or NDEF, gets the record.
        ((EditText) write.findViewById(R.id.priceEditText)).setText("0.8");
        ((EditText) write.findViewById(R.id.descriptionEditText)).setText("Filter coffee");
        ((EditText) write.findViewById(R.id.locationEditText)).setText("48.1, 16.2");
        // The first pass uses a blank tag (null message), the second a tag already holding a
        // one-byte text/plain record; each must receive one write and close the dialog.
        for (NdefMessage onTag : new NdefMessage[]{null, new NdefMessage(NdefRecord.createMime("text/plain", new byte[]{1}))}) {
            TestHost.click(write, R.string.write_nfc);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            // While the dialog is open, the write screen holds NFC foreground dispatch, which is
            // how the tag intent reaches it.
            assertEquals(write, shadowOf(NfcAdapter.getDefaultAdapter(write)).getEnabledActivity());
            controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                    .putExtra(NfcAdapter.EXTRA_TAG, TestHost.tag(onTag, written)));
            assertFalse(dialog.isShowing());
            assertEquals("Done", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(2, written.size());

        // Index 1 is the write to the tag that already held data; its first record is decoded
        // through CoffeeData.jsonToCoffeeData to check that every field survived.
        NdefRecord record = written.get(1).getRecords()[0];
        assertEquals("application/json", record.toMimeType());
        CoffeeData_v1 coffee = (CoffeeData_v1) CoffeeData.jsonToCoffeeData(new JSONObject(new String(record.getPayload())));
        assertEquals(OFFICE, coffee.getUuid().toString());
        // The price is carried as a float, and 0.8 is not exact in float, hence the 1e-6
        // tolerance.
        assertEquals(0.8, coffee.getPrice(), 1e-6);
        assertEquals("Filter coffee", coffee.getDescription());
        assertEquals("48.1, 16.2", coffee.getLocation());

        // Handed to NfcActivity as Android would, the record gives that machine's coffee.
        Robolectric.buildActivity(NfcActivity.class, TestHost.tagIntent(written.get(1))).setup();
        TestHost.idleUntilAnswered();
        // Index 0 is taken as the newest coffee, as in RecordCoffeeTest, so it is the one just
        // uploaded from the tag.
        assertEquals("Office filter", TestHost.serverCoffees(token).getJSONObject(0).getString("machineName"));
    }
}
