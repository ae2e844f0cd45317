/*
 * Camera QR scanner that hands each decoded text to Controller.qrScanned. onResume attaches the
 * result handler and starts the camera if permission is granted, or requests the permission
 * otherwise. onPause stops the camera again. A successful scan closes the activity; a rejected one
 * resumes the preview for another try.
 */
package org.cynodor.coffeecounter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQrCodeActivity extends AppCompatActivity {
    private ZXingScannerView scannerView;
    /**
     * One handler instance is reused for setResultHandler and for every resumeCameraPreview call.
     */
    private ScannerResult scannerResult = new ScannerResult();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);

        scannerView = findViewById(R.id.scannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        scannerView.setResultHandler(scannerResult);

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if(permissionState != PackageManager.PERMISSION_GRANTED) {
            // The camera is not started in this call. When the permission dialog closes, the
            // activity resumes again and this check runs once more.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            scannerView.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera for other apps; onResume starts it again.
        scannerView.stopCamera();
    }

    private void handleScannedString(String scanned) {
        // qrScanned returns whether a coffee was added from the scanned text.
        boolean addingCoffeeSuccessful = Controller.Instance().qrScanned(scanned);
        if (addingCoffeeSuccessful) {
            finish();
        } else {
            // don't give up but retry ;)
            scannerView.resumeCameraPreview(scannerResult);
        }
    }

    /**
     * Bridges the scanner library's callback to handleScannedString, passing on only the decoded
     * text.
     */
    private class ScannerResult implements ZXingScannerView.ResultHandler {
        @Override
        public void handleResult(final Result rawResult) {
            final String scanned = rawResult.getText();
            handleScannedString(scanned);
        }
    }
}
