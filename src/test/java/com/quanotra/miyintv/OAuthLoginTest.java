/*
 * Covers sign-in through the NAS web page. The login screen's web button opens a screen whose
 * WebView loads the stub's sign-in page. The test then posts the form as a browser would, and the
 * redirect handed to the WebViewClient is traded for a login. The result goes back to the login
 * screen, which then finishes too. With no address set, the screen shows a tip and loads nothing.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OAuthLoginTest {
    private StubRun stub;

    @Before public void setUp() throws Exception { stub = StubRun.start(); }
    @After public void tearDown() { stub.stop(); }

    /** The screen's own frame: the WebView, then the tip above it. */
    private static ViewGroup root(Activity a) {
        // The content frame's first child is the screen's layout, whose child 0 is the WebView and
        // child 1 the tip.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test public void nasSignInTradesTheRedirectCodeForALogin() throws Exception {
        Activity setup = StubRun.launch();
        type(setup, R.id.etServer, stub.address());
        click(setup, R.id.btnEnter);
        LoginActivity login = StubRun.next(setup, LoginActivity.class);
        click(login, R.id.btnWeb);
        OAuthLoginActivity oauth = StubRun.next(login, OAuthLoginActivity.class);
        WebView web = (WebView) root(oauth).getChildAt(0);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Only the scheme, authority and path are compared, so the query parameters can be checked
        // one by one.
        assertEquals(stub.base() + "/signin", page.getScheme() + "://" + page.getAuthority() + page.getPath());
        assertEquals("music-tv-client", page.getQueryParameter("client_id"));

        // The browser's part: the sign-in form is filled and posted; its redirect goes to the client.
        HttpURLConnection c = stub.postForm("/signin", "client_id=music-tv-client&redirect_uri="
                + URLEncoder.encode(page.getQueryParameter("redirect_uri"), "UTF-8") + "&username=demo&password=demo123");
        // The stub answers the posted form with a redirect whose Location, built from
        // redirect_uri, carries the code the client trades.
        assertEquals(302, c.getResponseCode());
        String redirect = c.getHeaderField("Location");
        // True means the client takes the redirect itself instead of letting the WebView follow
        // it. The trade then runs before the screen finishes, hence the wait.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
        idleUntil(oauth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
        assertEquals("演示用户", OfficialApi.userName(oauth));
        assertEquals(stub.base(), OfficialApi.base(oauth));
        assertTrue(OfficialApi.loggedIn(oauth));

        // The OAuth screen's result is handed to the login screen, which passes RESULT_OK on in
        // turn.
        StubRun.deliver(login, oauth);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test public void emptyAddressShowsItsTipAndLoadsNothing() throws Exception {
        Activity oauth = StubRun.start(new Intent(RuntimeEnvironment.getApplication(), OAuthLoginActivity.class));
        ViewGroup root = root(oauth);
        assertEquals("还没有设置服务器地址，请先返回设置页填写。", ((TextView) root.getChildAt(1)).getText().toString());
        assertNull(shadowOf((WebView) root.getChildAt(0)).getLastLoadedUrl());
    }
}
