/*
 * Tests the server-address form: what it saves, what it shows and which screen it opens next. The
 * typed address goes through OfficialApi.normalize before it is stored. Entering the same server
 * again keeps the saved login, while a different server drops it. Each test gets a fresh stub
 * server.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.text;
import static com.quanotra.miyintv.StubRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {
    private StubRun stub;

    @Before public void setUp() throws Exception { stub = StubRun.start(); }
    @After public void tearDown() { stub.stop(); }

    @Test public void typedAddressIsNormalisedSavedAndLoginOpens() throws Exception {
        Activity setup = StubRun.launch();
        // The spaces around the bare address are trimmed and the http scheme is added, so the
        // saved base equals stub.base() and the toast echoes it.
        type(setup, R.id.etServer, " " + stub.address() + " ");
        click(setup, R.id.btnEnter);
        assertEquals(stub.base(), OfficialApi.base(setup));
        assertEquals("Server saved: " + stub.base(), ShadowToast.getTextOfLatestToast());
        StubRun.next(setup, LoginActivity.class);
    }

    @Test public void emptyFieldShowsAnError() throws Exception {
        Activity setup = StubRun.launch();
        click(setup, R.id.btnEnter);
        assertEquals("请填写服务地址　Enter the server address", text(setup, R.id.tvLoginState));
        // An empty field starts no activity and saves no base.
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertEquals("", OfficialApi.base(setup));
    }

    @Test public void normaliseTellsAddressesFromServiceCodes() {
        // A bare host gains http and port 5666, and a port given with it is kept. A full URL keeps
        // its scheme and loses its trailing music path. My_Code becomes an https host named
        // my-code, lower-cased with the underscore turned into a hyphen. Blank input gives an
        // empty result.
        assertEquals("http://10.0.0.7:5666", OfficialApi.normalize("10.0.0.7"));
        assertEquals("http://10.0.0.7:8080", OfficialApi.normalize("10.0.0.7:8080"));
        assertEquals("http://nas.local:5666", OfficialApi.normalize("nas.local"));
        assertEquals("http://nas:80", OfficialApi.normalize("nas:80"));
        assertEquals("https://nas.example/x", OfficialApi.normalize("https://nas.example/x/music/"));
        assertEquals("https://my-code.5ddd.com", OfficialApi.normalize("My_Code"));
        assertEquals("", OfficialApi.normalize("  "));
    }

    @Test public void editFromHomeShowsTheSavedTextAndAnotherServerDropsTheLogin() throws Exception {
        HomeActivity home = stub.loginToHome();
        click(home, R.id.btnServer);
        Intent edit = shadowOf(home).getNextStartedActivity();
        // The same edit intent is started twice below, once for each case.
        assertTrue(edit.getBooleanExtra("edit", false));
        Activity form = StubRun.start(edit);
        assertEquals(stub.address(), text(form, R.id.etServer));
        // Re-entering the unchanged address keeps the token and returns to home instead of login.
        click(form, R.id.btnEnter);
        assertTrue(OfficialApi.loggedIn(form));
        StubRun.next(form, HomeActivity.class);

        form = StubRun.start(edit);
        // A different server drops the saved token, stores the new normalised base and sends the
        // user to log in there.
        type(form, R.id.etServer, "nas.local");
        click(form, R.id.btnEnter);
        assertEquals("", OfficialApi.token(form));
        assertEquals("http://nas.local:5666", OfficialApi.base(form));
        StubRun.next(form, LoginActivity.class);
    }
}
