/*
 * Covers leaving a signed-in state two ways: logging out from home, and the server refusing a
 * saved token when the app starts. Each test runs its own stub server. confirm checks the latest
 * alert's title, presses its positive button and lets the main looper run once. Both paths also
 * check the shared OfficialMusicSource cache, which logout empties and a new login fills again.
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
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Log out and an expired login, from home. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private StubRun stub;

    @Before public void setUp() throws Exception { stub = StubRun.start(); }
    @After public void tearDown() { stub.stop(); }

    /**
     * Reads whichever dialog was shown last, so it must be called right after the action that
     * opens it; idleUntil with a true condition just runs one 10 ms turn of the main looper.
     */
    private static void confirm(String title) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(title, shadowOf(d).getTitle().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);
    }

    @Test public void logoutAsksThenClearsTheLoginAndOpensTheSetupForm() throws Exception {
        HomeActivity home = stub.loginToHome();
        // Confirms the cache was filled before logout, so the later empty check shows that logout
        // cleared it.
        assertFalse(OfficialMusicSource.get().artists().isEmpty());
        click(home, R.id.btnRelogin);
        confirm("退出登录");
        assertFalse(OfficialApi.loggedIn(home));
        assertTrue(OfficialMusicSource.get().artists().isEmpty() && !OfficialMusicSource.get().homeLoaded());
        assertTrue(home.isFinishing());
        Activity setup = StubRun.next(home, SetupActivity.class);
        // The form comes back filled with the saved address in its typed form, without the http
        // scheme.
        assertEquals(stub.address(), text(setup, R.id.etServer));
        assertEquals("尚未登录　Not signed in", text(setup, R.id.tvLoginState));
    }

    @Test public void refusedTokenMarksTheLoginInvalidAndANewLoginReloadsHome() throws Exception {
        // Seeding the prefs as a finished setup with a token the stub refuses makes the launcher
        // go straight to home, whose first load marks the login invalid.
        OfficialApi.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("setup_done", true)
                .putString("music_base", stub.base()).putString("music_token", "stale").commit();
        HomeActivity home = StubRun.next(StubRun.launch(), HomeActivity.class);
        idleUntil(() -> OfficialApi.authInvalid(home));
        assertEquals("登录已失效，请点「重新登录」授权", text(home, R.id.tvStatus));
        confirm("登录已失效");
        LoginActivity login = StubRun.next(home, LoginActivity.class);
        type(login, R.id.etUser, StubRun.USER);
        type(login, R.id.etPass, StubRun.PASSWORD);
        click(login, R.id.btnLogin);
        idleUntil(login::isFinishing);
        // Home started the login for a result, so that result must be handed back before home
        // reloads; the artist count of 4 comes from the stub's data.
        StubRun.deliver(home, login);
        idleUntil(() -> OfficialMusicSource.get().homeLoaded());
        assertFalse(OfficialApi.authInvalid(home));
        assertEquals("歌手  ·  4", text(home, R.id.hdrArtists));
    }
}
