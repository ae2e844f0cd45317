/*
 * Drives the login, profile and logout screens under Robolectric and checks what each step leaves
 * behind: toasts, button visibility on MainActivity and the settings.json file in the app's files
 * directory. Each test starts from TestHost.freshApp() and builds each next screen from the intent
 * the previous one started, or from the one TestHost.clickOnMain returns. After any action whose
 * result the asserts read, TestHost.idleUntilAnswered() is called first. savedSettings reads the
 * persisted file directly, so checks on it cover what was written, not only Controller's in-memory
 * state.
 */
package org.cynodor.coffeecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Log in, profile and log out, how-to. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Reads settings.json as UTF-8 text; a missing file gives an empty string, so a contains()
     * check on it is simply false when nothing has been saved yet.
     */
    private static String savedSettings(Application application) throws Exception {
        File file = new File(application.getFilesDir(), "settings.json");
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Scans a token into the login screen, expects it copied into the token field, accepted and
     * saved, and checks that MainActivity then swaps the login button for the profile button. The
     * camera permission is granted before any activity is built, since the scanner view is set up
     * during setup().
     */
    @Test
    public void scannedTokenLogsIn() throws Exception {
        Application application = TestHost.freshApp();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idleUntilAnswered();
        TestHost.click(main.get(), R.string.login);
        // The login screen is built from the intent MainActivity really started on the click, so
        // the test also covers that the login button leads there.
        EnterTokenActivity login = Robolectric.buildActivity(EnterTokenActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();

        // This token carries the coffeeCreate scope; rejectedTokensAreNotSaved shows that a token
        // without it is refused.
        String token = TestHost.token("alice", "coffeeCreate");
        TestHost.scan(login.findViewById(R.id.scannerView), token);
        assertEquals(token, ((EditText) login.findViewById(R.id.editToken)).getText().toString());
        // Applying the token waits on the server's answer, so the idle call must come before the
        // finish, toast and file checks.
        TestHost.click(login, R.string.apply_token);
        TestHost.idleUntilAnswered();

        assertTrue(login.isFinishing());
        assertEquals("User alice logged in successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(savedSettings(application).contains(token));
        // Pause and resume re-run MainActivity's resume path, which the test relies on to refresh
        // the button visibility checked next.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.profileButton).getVisibility());
    }

    /**
     * Tries four bad inputs in turn on one open screen, each followed by its own toast: an empty
     * field, text that is not a token, a token lacking the coffeeCreate scope, and a valid token
     * with one extra character that the server refuses. None may finish the screen, set the
     * in-memory token or save a token.
     */
    @Test
    public void rejectedTokensAreNotSaved() throws Exception {
        Application application = TestHost.freshApp();
        EnterTokenActivity login = Robolectric.buildActivity(EnterTokenActivity.class,
                TestHost.clickOnMain(R.string.login)).setup().get();
        EditText field = login.findViewById(R.id.editToken);
        String[][] cases = {
                {"", "No Token entered"},
                {"no.jwt", "The entered token doesn't look like a valid token.\nPlease try again"},
                {TestHost.token("alice", "coffees"), "Token does not allow access to \"coffeeCreate\" scope on API"},
                {TestHost.token("alice", "coffeeCreate") + "x", "API rejected the given Token. Do you have an internet connection and is the token valid?"},
        };
        for (String[] rejected : cases) {
            field.setText(rejected[0]);
            TestHost.click(login, R.string.apply_token);
            TestHost.idleUntilAnswered();
            assertEquals(rejected[1], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(login.isFinishing());
        assertEquals("", Controller.Instance().getSettings().getToken());
        // Checks that no token key exists in the file at all, which is stricter than an empty
        // value.
        assertFalse(savedSettings(application).contains("token"));
    }

    /**
     * Starts already logged in by writing bob's token into settings.json before MainActivity is
     * built, then checks that the profile shows the user name and mail, and that logout empties
     * the saved token and brings back the logged-out buttons.
     */
    @Test
    public void profileShowsUserAndLogsOut() throws Exception {
        Application application = TestHost.freshApp();
        TestHost.writeSettings(application, "{\"token\":\"" + TestHost.token("bob", "coffeeCreate") + "\"}");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idleUntilAnswered();

        TestHost.click(main.get(), R.string.profile);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        assertEquals("bob", ((TextView) profile.findViewById(R.id.usernameTextView)).getText().toString());
        assertEquals("bob@tally.example", ((TextView) profile.findViewById(R.id.mailTextView)).getText().toString());

        TestHost.click(profile, R.string.logout);
        assertTrue(profile.isFinishing());
        // Logout leaves the token key in the file with an empty value, unlike the never-logged-in
        // case above, where the key is absent.
        assertTrue(savedSettings(application).contains("\"token\":\"\""));
        main.pause().resume();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.loginButton).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.profileButton).getVisibility());

        // With no user, as after the logout, the profile says so and closes.
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertTrue(profile.isFinishing());
        assertEquals("User profile currently not available. Is your network connected?", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The intent from the how-to button must name HowToActivity, and the screen built from it must
     * show the how_to_text string.
     */
    @Test
    public void howToShowsItsText() throws Exception {
        TestHost.freshApp();
        Intent intent = TestHost.clickOnMain(R.string.how_to);
        assertEquals(HowToActivity.class.getName(), intent.getComponent().getClassName());
        HowToActivity howTo = Robolectric.buildActivity(HowToActivity.class, intent).setup().get();
        assertTrue(TestHost.shows(howTo, howTo.getString(R.string.how_to_text)));
    }
}
