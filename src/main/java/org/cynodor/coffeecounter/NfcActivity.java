/*
 * Handles NFC intents for tags whose MIME type equals BuildConfig.NfcTagFormat, then closes at
 * once without showing a layout. The text of the first MIME-media record on the tag goes to
 * Controller.nfcScanned. Only the intent that launched the activity is handled.
 */
package org.cynodor.coffeecounter;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class NfcActivity extends AppCompatActivity {

    private static final String NFC_ACTION = NfcAdapter.ACTION_NDEF_DISCOVERED;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        handleIntent(intent);
        // Finishes straight after handling, so a tag scan gives no screen of its own.
        finish();
    }

    protected void handleIntent(Intent intent) {
        if(intent == null ) {
            return;
        }

        // A tag scan can start this activity without MainActivity having run, so the context is
        // set here before the Controller uses it.
        CoffeeCounterApplication.setContextIfNotSet(getApplicationContext());

        String action = intent.getAction();
        if (NFC_ACTION.equals(action)) {
            handleNfcAction(intent);
        }
    }

    private void handleNfcAction(Intent intent) {
        String messageType = intent.getType();
        // Only tags of the same MIME type that WriteMachineTag writes are passed on; other NDEF
        // intents are ignored.
        if (BuildConfig.NfcTagFormat.equals(messageType)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String nfcPayload = getNfcPayload(tag);
            Controller.Instance().nfcScanned(nfcPayload);

            Log.i("CoffeeScanned", nfcPayload);
        }
    }

    private String getNfcPayload(Tag tag) {
        Ndef ndef = Ndef.get(tag);
        if(ndef == null) {
            return null;
        }

        // The cached message is the one read when the tag was discovered, so no connect is needed.
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        NdefRecord[] records = ndefMessage.getRecords();
        for (NdefRecord ndefRecord : records) {
            // The first MIME-media record wins; without one the method returns null, and that null
            // is passed to nfcScanned.
            if (ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA) {
                // Decodes with the platform default charset, the same charset WriteMachineTag uses
                // when it calls getBytes() to encode the payload.
                return new String(ndefRecord.getPayload());
            }
        }
        return null;
    }
}
