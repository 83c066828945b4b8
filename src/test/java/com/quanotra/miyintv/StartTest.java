/*
 * Checks where the launcher sends a fresh install, an install with preferences saved in an older
 * format, and a finished setup that lacks a usable login. No server runs in these tests; each
 * decision rests on the saved preferences alone.
 */
package com.quanotra.miyintv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test public void firstRunShowsTheSetupFormInBothLanguages() throws Exception {
        Activity a = StubRun.launch();
        assertTrue(a instanceof SetupActivity);
        assertEquals("首次使用：请先填写服务地址　First run: enter the server address", StubRun.text(a, R.id.tvLoginState));
        assertTrue(a.findViewById(R.id.etServer).isShown());
    }

    @Test public void legacyPreferencesAreCarriedOverAndSkipTheForm() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // App.onCreate is called again because Robolectric created the application before these
        // old keys existed. It rewrites them: the base loses its music path, the token also yields
        // the music-token cookie, and setup is marked done.
        app.getSharedPreferences("miyintv", 0).edit().putString("web_base", "http://nas.local:5666/music/")
                .putString("auth_token", "tok").putString("last_user", "Ann").commit();
        app.onCreate();
        SharedPreferences p = OfficialApi.prefs(app);
        assertEquals("http://nas.local:5666", OfficialApi.base(app));
        assertEquals("tok", OfficialApi.token(app));
        assertEquals("Ann", OfficialApi.userName(app));
        assertTrue(p.getBoolean("setup_done", false));
        assertEquals("music-token=tok", OfficialApi.cookieHeader(app));
        Activity setup = StubRun.launch();
        StubRun.next(setup, HomeActivity.class);
        assertTrue(setup.isFinishing());
    }

    @Test public void setupDoneWithoutAValidLoginGoesToLogin() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // A setup with no token, and then a token marked invalid, both lead to login; only
        // clearing the mark reaches home, so the launcher needs a token and no invalid mark.
        OfficialApi.prefs(app).edit().putBoolean("setup_done", true).putString("music_base", "http://nas.local").commit();
        StubRun.next(StubRun.launch(), LoginActivity.class);
        OfficialApi.setToken(app, "tok");
        OfficialApi.markAuthInvalid(app);
        StubRun.next(StubRun.launch(), LoginActivity.class);
        OfficialApi.clearAuthInvalid(app);
        StubRun.next(StubRun.launch(), HomeActivity.class);
    }
}
