/*
 * Writes an NFC tag that describes a coffee machine. The machine list comes from the API into a
 * spinner, and the user enters price, description and a location, which can be filled from GPS.
 * Tapping the NFC button turns on foreground dispatch and opens a dialog; a tag held to the phone
 * then arrives in onNewIntent. onNewIntent builds a MIME NDEF record from the form and writes it
 * to an NDEF tag or formats a blank one with it. A successful write, the cancel button or a
 * dismissal of the dialog ends dispatch and closes the dialog. onPause and onResume suspend and
 * restore dispatch while the dialog is showing.
 */
package org.cynodor.coffeecounter;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Locale;

import org.cynodor.coffeecounter.Data.Machine;
import org.json.JSONException;

public class WriteMachineTag extends AppCompatActivity implements AdapterView.OnItemSelectedListener, GpsLocationQuery.UpdateLocationListener {
    private static final String NFC_NDEF_ACTION = NfcAdapter.ACTION_NDEF_DISCOVERED;
    private static final String NFC_ACTION = NfcAdapter.ACTION_TAG_DISCOVERED;
    /**
     * Null on devices without NFC hardware; every use checks for that.
     */
    private NfcAdapter nfcAdapter = null;
    /**
     * Also marks a write session: onPause and onResume treat a showing dialog as "dispatch should
     * be on".
     */
    private AlertDialog nfcDialog = null;
    /**
     * Created on the first GPS click and kept, so permission results reach the same instance.
     */
    private GpsLocationQuery locationQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_machine_tag);

        initNfcAdapter();
        fillMachinesSpinner();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Passes the permission answer on so the location query can go on; the field is null until
        // the GPS button has been pressed.
        if (locationQuery != null) {
            locationQuery.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void fillMachinesSpinner() {
        final Spinner machinesSpinner = findViewById(R.id.machinesSpinner);
        // The listener is set before the list arrives, so the spinner's first automatic selection
        // fills the UUID and name fields.
        machinesSpinner.setOnItemSelectedListener(this);

        Api.getMachines(Controller.Instance().getSettings(), new Api.Callback<List<Machine>>() {
            @Override
            public void call(int statusCode, List<Machine> result) {
                // A refused or failed request has no list; the spinner then stays empty.
                if (result == null) {
                    return;
                }
                final CustomAdapter customAdapter =
                        new CustomAdapter<>(WriteMachineTag.this.getApplicationContext(), result);
                machinesSpinner.setAdapter(customAdapter);
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The item is a Machine because the adapter holds the list from Api.getMachines.
        final Machine machine = (Machine) adapterView.getItemAtPosition(i);
        ((TextView) findViewById(R.id.machineUuidTextView)).setText(machine.getUuid().toString());
        ((TextView) findViewById(R.id.machineNameTextView)).setText(machine.getName());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    private void initNfcAdapter() {
        final NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter returns null when the device has no NFC.
        nfcAdapter = nfcManager.getDefaultAdapter();
    }

    /**
     * Foreground dispatch must end before onPause completes; onResume enables it again while the
     * NFC dialog is still open.
     */
    @Override
    protected void onPause() {
        // The same condition as in onResume, so dispatch is only turned off when a write session
        // is open.
        if (nfcAdapter != null && nfcDialog != null && nfcDialog.isShowing()) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcDialog != null && nfcDialog.isShowing()) {
            // Re-enables dispatch for a session that was open when the activity paused.
            enableNfcForegroundDispatch();
        }
    }

    public void onClickEnableNfc(View view) {
        // Dispatch is enabled before the dialog appears, so a tag held straight away is already
        // routed here.
        enableNfcForegroundDispatch();
        openNfcDialog();
    }

    private void openNfcDialog() {
        nfcDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.write_machine_write_nfc_title))
                .setMessage(getString(R.string.write_machine_write_nfc_text))
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableNfcForegroundDispatch();
                    }
                })
                // The back key or a tap outside the dialog ends dispatch the same way.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        disableNfcForegroundDispatch();
                    }
                })
                .show();
        // getButton returns the button only once show() has built the dialog, which is why this
        // follows show().
        nfcDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(this, R.color.buttonPrimaryBackground));
    }

    private void enableNfcForegroundDispatch() {
        try {
            // The intent targets this activity with FLAG_ACTIVITY_SINGLE_TOP, so tags reach
            // onNewIntent of the running instance instead of starting a new one.
            final PendingIntent pendingIntent =
                    PendingIntent.getActivity(this, 0,
                            new Intent(getApplicationContext(), WriteMachineTag.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            if (nfcAdapter != null) {
                // Null filters and tech lists make this activity receive every tag as
                // ACTION_TAG_DISCOVERED while dispatch is on.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
            }
        } catch (IllegalStateException e) {
            Log.e(WriteMachineTag.class.getSimpleName(), "Error enabling NFC foreground dispatch", e);
        }
    }

    /**
     * Shared by the cancel button, the cancel listener and a successful write, so each of them
     * ends with the same "done" toast.
     */
    private void disableNfcForegroundDispatch() {
        try {
            if (nfcAdapter != null) {
                nfcAdapter.disableForegroundDispatch(this);
            }
        } catch (IllegalStateException e) {
            Log.e(WriteMachineTag.class.getSimpleName(), "Error disabling NFC foreground dispatch", e);
        }

        try {
            if (nfcDialog != null) {
                // The dialog may already be closing when a button or a cancel led here.
                nfcDialog.dismiss();
            }
        } catch (IllegalStateException e) {
            Log.e(WriteMachineTag.class.getSimpleName(), "Error disabling NFC dialog", e);
        }

        Toast.makeText(getApplicationContext(), getString(R.string.write_machine_done),
                Toast.LENGTH_LONG).show();
    }

    private NdefMessage createNdefMessage() {
        // With an empty spinner this is null, and toTagJson then throws; onNewIntent's catch turns
        // that into the failure toast.
        final Machine selectedMachine = (Machine) ((Spinner) findViewById(R.id.machinesSpinner)).getSelectedItem();
        // Throws NumberFormatException on an empty or non-numeric price; onNewIntent catches it,
        // writes nothing and says so.
        final Float price = Float.parseFloat(((EditText) findViewById(R.id.priceEditText)).getText().toString());
        final String description = ((EditText) findViewById(R.id.descriptionEditText)).getText().toString();
        final String location = ((EditText) findViewById(R.id.locationEditText)).getText().toString();

        String jsonString = "";
        try {
            // If the JSON cannot be built, the record is still written, but without any JSON in
            // it.
            jsonString = selectedMachine.toTagJson(price, description, location).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The MIME type is the one NfcActivity filters on, so a finished tag opens NfcActivity
        // when scanned elsewhere. getBytes() uses the default charset, matching that reader.
        final NdefRecord nfcRecord = NdefRecord.createMime(BuildConfig.NfcTagFormat, jsonString.getBytes());
        return new NdefMessage(nfcRecord);
    }

    @Override
    public void updateLocation(final Location location) {
        ((EditText) findViewById(R.id.locationEditText))
                .setText(String.format(Locale.ROOT,
                        "%f, %f", location.getLatitude(), location.getLongitude()));
    }

    public void clickAddCurrentGpsLocation(View v) {
        if (locationQuery == null) {
            locationQuery = new GpsLocationQuery(this, this);
        }

        // start runs on every click, so pressing again asks for a fresh position.
        locationQuery.start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Wildcard dispatch delivers ACTION_TAG_DISCOVERED; ACTION_NDEF_DISCOVERED is accepted
            // as well.
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                final Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                if (tag != null) {
                    boolean written = false;
                    try {
                        final Ndef ndef = Ndef.get(tag);
                        // The message is built before any connect, so an invalid form fails
                        // without touching the tag.
                        final NdefMessage ndefMessage = createNdefMessage();
                        // A null Ndef means the tag is not NDEF-formatted yet; NdefFormatable
                        // formats it and writes the message in one step.
                        if (ndef == null) {
                            Log.e("onNewIntent", "Tag not formated");
                            final NdefFormatable format = NdefFormatable.get(tag);
                            if (format != null) {
                                format.connect();
                                try {
                                    // close in finally releases the tag connection even when the
                                    // write throws.
                                    format.format(ndefMessage);
                                } finally {
                                    format.close();
                                }
                                written = true;
                            } else {
                                Log.e("onNewIntent", "Tag not formatable");
                            }
                        } else {
                            Log.e("onNewIntent", "Tag already formated");
                            ndef.connect();
                            try {
                                ndef.writeNdefMessage(ndefMessage);
                            } finally {
                                ndef.close();
                            }
                            written = true;
                        }
                    } catch (Exception e) {
                        Log.e("onNewIntent", "Error writing NDef tag", e);
                    }
                    // A written tag ends the write session; after a failure the dialog stays open,
                    // so the tag can be held again or the write cancelled.
                    if (written) {
                        disableNfcForegroundDispatch();
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.write_machine_failed),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        // super runs for every intent, tag or not, after any write attempt.
        super.onNewIntent(intent);
    }
}
