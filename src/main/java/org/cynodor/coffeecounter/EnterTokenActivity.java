/*
 * Lets the user enter an API token by typing it or by scanning a barcode with the camera, then
 * checks it in two steps. First it checks locally that the token parses as a JWT whose scopes
 * claim includes coffeeCreate. Then it checks that the server returns the current user for it.
 * Only when both checks pass are the new settings and user stored in the Controller and the
 * activity closed. The camera runs between onResume and onPause once the camera permission is
 * granted.
 */
package org.cynodor.coffeecounter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.auth0.android.jwt.JWT;
import com.google.zxing.Result;

import java.util.Arrays;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.cynodor.coffeecounter.Data.User;

public class EnterTokenActivity extends AppCompatActivity {

    private ZXingScannerView scannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_token);

        this.scannerView = findViewById(R.id.scannerView);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The handler is set on every resume, before the camera can start, so scan results come to
        // this activity.
        this.scannerView.setResultHandler(new ScannerResult());

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If the user grants the permission, the camera starts later in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
        } else {
            this.scannerView.startCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera permission is ever requested here, so the first result decides.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.scannerView.startCamera();

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.scannerView.stopCamera();
    }

    public void applyToken(View view) {
        final EditText tokenText = findViewById(R.id.editToken);
        final String token = tokenText.getText().toString();

        if (token.length() > 0) {
            try {
                JWT jwt = new JWT(token);
                // The token must list coffeeCreate among its scopes. Any parse or claim error goes
                // to the catch below.
                if (!Arrays.asList(jwt.getClaim("scopes").asArray(String.class)).contains("coffeeCreate")) {
                    Toast.makeText(getApplicationContext(), "Token does not allow access to \"coffeeCreate\" scope on API", Toast.LENGTH_LONG).show();
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "The entered token doesn't look like a valid token.\nPlease try again", Toast.LENGTH_LONG).show();
                return;
            }

            // A temporary Settings carries the token for the server check; it is stored only in
            // handleValidToken.
            final Settings settings = new Settings(token);
            Api.getUser(settings, new Api.Callback<User>() {
                @Override
                public void call(int responseCode, User user) {
                    // Both conditions are needed because Api reports a 200 with a null User when
                    // the body cannot be read.
                    if (responseCode == 200 && user != null)
                        handleValidToken(settings, user);
                    else
                        handleInvalidToken();
                }
            });
        } else
            Toast.makeText(getApplicationContext(), "No Token entered", Toast.LENGTH_LONG).show();
    }

    private void handleInvalidToken() {
        Toast.makeText(getApplicationContext(), "API rejected the given Token. Do you have an internet connection and is the token valid?", Toast.LENGTH_LONG).show();
    }

    private void handleValidToken(Settings settings, User user) {
        Toast.makeText(getApplicationContext(), String.format("User %s logged in successfully", user.getUsername()), Toast.LENGTH_LONG).show();
        // setSettings also saves the settings.
        Controller.Instance().setSettings(settings);
        Controller.Instance().setUser(user);
        finish();
    }

    private void handleScannedString(String scannedText) {
        EditText tokenText = findViewById(R.id.editToken);
        tokenText.setText(scannedText);
    }

    private class ScannerResult implements ZXingScannerView.ResultHandler {
        @Override
        public void handleResult(Result result) {
            // A scan only fills the text field; the user still confirms with applyToken.
            final String scanResult = result.getText();
            handleScannedString(scanResult);

            // resumeCameraPreview lets the scanner deliver further results, so a misread code can
            // be scanned again.
            EnterTokenActivity.this.scannerView.resumeCameraPreview(this);
        }
    }
}
