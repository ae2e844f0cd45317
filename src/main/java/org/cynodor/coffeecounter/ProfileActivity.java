/*
 * Shows the username and mail of the user held by the Controller, and closes with a toast when
 * there is none, as after a failed user request in MainActivity. Logout clears the user and
 * installs settings with an empty token. MainActivity.updateUi shows that state as logged out when
 * it resumes.
 */
package org.cynodor.coffeecounter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.cynodor.coffeecounter.Data.User;

public class ProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        setProfileInformations();
    }

    private void setProfileInformations() {
        final User user = Controller.Instance().getUser();

        if(user == null) {
            Toast.makeText(this,
                    "User profile currently not available. Is your network connected?",
                    Toast.LENGTH_LONG).show();
            // finish only schedules the close; the activity's layout is already set but the text
            // fields stay unfilled.
            finish();
        }
        else {
            ((TextView)findViewById(R.id.usernameTextView)).setText(user.getUsername());
            ((TextView)findViewById(R.id.mailTextView)).setText(user.getMail());
        }
    }

    public void clickBack(View v) {
        finish();
    }

    public void clickLogout(View v) {
        Controller.Instance().setUser(null);
        // The replacement settings carry an empty token and an empty coffee list, and nothing is
        // written to the settings file here.
        Controller.Instance().setSettings(new Settings(""));
        finish();
    }
}
