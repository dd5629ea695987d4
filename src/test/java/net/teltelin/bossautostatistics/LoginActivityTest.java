/*
 * Tests LoginActivity from its launch by the launcher intent: the form's checks, the dialog
 * without a network, a successful and a refused login, and the skip when a session is stored.
 * submit() fills both fields and clicks, as a user would. The harness's Pending counter shows
 * whether a request was made at all, and settle() waits for a request's result before the
 * assertions.
 */
package net.teltelin.bossautostatistics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import net.teltelin.bossautostatistics.utils.DataManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppHarness {

    /* Launches the manifest's launcher activity, as the system would. */
    LoginActivity launch() {
        Intent Launch = App.getPackageManager().getLaunchIntentForPackage(App.getPackageName());
        // Fails if the manifest's launcher is another activity, so every test starts where the
        // system would.
        assertEquals(LoginActivity.class.getName(), Launch.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, Launch).setup().get();
    }

    static void submit(LoginActivity Login, String sEmail, String sPassword) {
        ((EditText) Login.findViewById(R.id.email)).setText(sEmail);
        ((EditText) Login.findViewById(R.id.password)).setText(sPassword);
        Login.findViewById(R.id.submit).performClick();
    }

    @Test
    public void emptyFieldsAreRequiredBeforeAnyRequest() {
        LoginActivity Login = launch();
        EditText Email = Login.findViewById(R.id.email);
        EditText Password = Login.findViewById(R.id.password);
        String sRequired = Login.getString(R.string.error_field_required);

        // Only the email is empty, so the required error is expected on it.
        submit(Login, "", PASSWORD);
        assertEquals(sRequired, String.valueOf(Email.getError()));

        // The second submit clears the email's error and moves the required error to the password.
        submit(Login, EMAIL, "");
        assertNull(Email.getError());
        assertEquals(sRequired, String.valueOf(Password.getError()));
        // Still 0 after both submits: no request is made while a field is empty.
        assertEquals(0, Pending.get());
    }

    @Test
    public void withoutConnectionADialogSaysSo() {
        LoginActivity Login = launch();
        // A null active network stands for no connection at all.
        shadowOf((ConnectivityManager) App.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        submit(Login, EMAIL, PASSWORD);
        // String.valueOf turns a missing dialog into "null", so the comparison fails instead of
        // throwing.
        assertEquals(Login.getString(R.string.error_off_internet), String.valueOf(dialogMessage()));
        assertEquals(Login.getString(R.string.modal_error), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertEquals(0, Pending.get());
    }

    @Test
    public void loginStoresTheSessionAndOpensMain() throws Exception {
        LoginActivity Login = launch();
        submit(Login, EMAIL, PASSWORD);
        settle();
        assertEquals(EMAIL, DataManager.getEmail(App));
        // The stored session must be one the server still accepts.
        assertEquals("OK", post("check", "session=" + DataManager.getSession(App)).getString("result"));
        // Throws NumberFormatException, failing the test, unless the stored counter is a whole
        // number.
        Integer.parseInt(DataManager.getCounter(App));
        assertEquals(MainActivity.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Login.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity Login = launch();
        submit(Login, EMAIL, "wrong");
        settle();
        // The expected text is asked of the server for the same wrong password, so the test does
        // not depend on its wording.
        String sMessage = post("login", "login=" + EMAIL + "&password=wrong").getString("msg");
        assertEquals(sMessage, String.valueOf(dialogMessage()));
        assertNull(DataManager.getSession(App));
        assertNull(shadowOf(App).getNextStartedActivity());
    }

    @Test
    public void storedSessionOpensMainAtOnceWithTheEmailPrefilled() {
        // The session is not one the server issued, yet Main is expected to open without any
        // settle(), so no server check comes first.
        DataManager.setSession(App, "stored");
        DataManager.setEmail(App, EMAIL);
        LoginActivity Login = launch();
        assertEquals(MainActivity.class.getName(), shadowOf(App).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Login.isFinishing());
        // The stored email is put back into the form of the finishing LoginActivity.
        assertEquals(EMAIL, ((EditText) Login.findViewById(R.id.email)).getText().toString());
    }
}
