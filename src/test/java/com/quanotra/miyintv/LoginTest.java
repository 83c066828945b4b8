/*
 * Walks the password sign-in from the setup screen that StubRun.launch opens. The address is typed
 * there and the login screen comes next. A good login saves the user and the token time, shows a
 * toast and hands RESULT_OK back, so the setup screen goes on to home. Other tests cover the order
 * in which empty fields are reported, the hints after repeated wrong passwords, an address where
 * nothing listens, and the show-password toggle.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.text;
import static com.quanotra.miyintv.StubRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubRun stub;

    @Before public void setUp() throws Exception { stub = StubRun.start(); }
    @After public void tearDown() { stub.stop(); }

    /** From the launcher to the login screen, with the given address typed into the setup form. */
    private static LoginActivity loginScreen(Activity setup, String address) throws Exception {
        type(setup, R.id.etServer, address);
        click(setup, R.id.btnEnter);
        return StubRun.next(setup, LoginActivity.class);
    }

    private static void attempt(LoginActivity login, String user, String pass) {
        type(login, R.id.etUser, user);
        type(login, R.id.etPass, pass);
        click(login, R.id.btnLogin);
        // An attempt ends either with the login button enabled again after a failure or with the
        // screen finishing after a success. Waiting on both lets the helper serve either outcome.
        idleUntil(() -> login.findViewById(R.id.btnLogin).isEnabled() || login.isFinishing());
    }

    @Test public void passwordLoginSavesTheLoginAndGoesHome() throws Exception {
        Activity setup = StubRun.launch();
        LoginActivity login = loginScreen(setup, stub.address());
        attempt(login, StubRun.USER, StubRun.PASSWORD);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("演示用户", OfficialApi.userName(login));
        assertTrue(OfficialApi.loggedIn(login) && OfficialApi.tokenCheckedAt(login) > 0);
        assertEquals("Signed in. Welcome, 演示用户", ShadowToast.getTextOfLatestToast());
        // The result is handed to the setup screen by hand, and the next line expects home to
        // start from it.
        StubRun.deliver(setup, login);
        StubRun.next(setup, HomeActivity.class);
    }

    @Test public void emptyFieldsSaySoAndTakeTheFocus() throws Exception {
        LoginActivity login = loginScreen(StubRun.launch(), stub.address());
        click(login, R.id.btnLogin);
        // Fields are checked in order: user, then password, then server. Each failure puts the
        // focus on the field at fault.
        assertEquals("Enter your account", text(login, R.id.tvStatus));
        assertTrue(login.findViewById(R.id.etUser).isFocused());
        type(login, R.id.etUser, StubRun.USER);
        click(login, R.id.btnLogin);
        assertEquals("Enter your password", text(login, R.id.tvStatus));
        assertTrue(login.findViewById(R.id.etPass).isFocused());
        type(login, R.id.etPass, "x");
        // Cleared so that, with user and password now filled, the server check is the one that
        // fails.
        type(login, R.id.etServer, "");
        click(login, R.id.btnLogin);
        assertEquals("Enter the server address", text(login, R.id.tvStatus));
        assertTrue(login.findViewById(R.id.etServer).isFocused());
    }

    @Test public void wrongPasswordWarnsThenWarnsOfTheLock() throws Exception {
        LoginActivity login = loginScreen(StubRun.launch(), stub.address());
        attempt(login, StubRun.USER, "wrong");
        assertEquals(login.getString(R.string.err_auth_wrong) + login.getString(R.string.auth_hint_first2), text(login, R.id.tvStatus));
        // On two wrong tries in a row the error text stays the same, but the hint after it changes
        // from auth_hint_first2 to auth_hint_locked. Neither try logs in.
        attempt(login, StubRun.USER, "wrong");
        assertEquals(login.getString(R.string.err_auth_wrong) + login.getString(R.string.auth_hint_locked), text(login, R.id.tvStatus));
        assertFalse(login.isFinishing() || OfficialApi.loggedIn(login));
    }

    @Test public void serverThatDoesNotAnswerShowsTheNetworkHint() throws Exception {
        int closed;
        // Binds an ephemeral port and closes it at once, giving a local port where nothing should
        // be listening for the login request.
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        LoginActivity login = loginScreen(StubRun.launch(), "127.0.0.1:" + closed);
        attempt(login, StubRun.USER, StubRun.PASSWORD);
        assertEquals(login.getString(R.string.err_net) + login.getString(R.string.net_hint), text(login, R.id.tvStatus));
    }

    @Test public void showPasswordTogglesBetweenShownAndHidden() throws Exception {
        LoginActivity login = loginScreen(StubRun.launch(), stub.address());
        EditText pass = login.findViewById(R.id.etPass);
        click(login, R.id.btnShowPass);
        // Showing the password drops the password transformation and relabels the button. A second
        // click brings the mask back.
        assertFalse(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(login.getString(R.string.btn_hide_pass), text(login, R.id.btnShowPass));
        click(login, R.id.btnShowPass);
        assertTrue(pass.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
