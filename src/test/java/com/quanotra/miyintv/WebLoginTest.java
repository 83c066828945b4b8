/*
 * Tests the web login screen, which loads the server's music page in a WebView and watches the
 * cookie store for a token. The test acts as the browser: it posts the login form itself, puts the
 * returned cookie into CookieManager and advances the looper. A token the server accepts is saved
 * along with the user's name, and the screen finishes with RESULT_OK. A token the server refuses
 * is removed from both the saved login and the cookie store.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebLoginTest {
    private StubRun stub;
    private Activity web;

    @Before public void setUp() throws Exception {
        stub = StubRun.start();
        // The base must be saved before the activity starts, because the page it loads is built
        // from it.
        OfficialApi.setBase(RuntimeEnvironment.getApplication(), stub.base());
        web = StubRun.start(new Intent(RuntimeEnvironment.getApplication(), LoginWebActivity.class));
    }

    @After public void tearDown() { stub.stop(); }

    /** The page's cookie lands in CookieManager, as the WebView's browser would put it; the poll runs. */
    private void browserSets(String cookie) {
        CookieManager.getInstance().setCookie(stub.base(), cookie);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
    }

    @Test public void cookieFromTheWebPageIsCheckedAndSaved() throws Exception {
        // The WebView is the first child of the content view's first child; the casts fail if the
        // layout nests it differently.
        WebView view = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(stub.base() + "/music/", shadowOf(view).getLastLoadedUrl());
        String setCookie = stub.postForm("/music/", "username=demo&password=demo123").getHeaderField("Set-Cookie");
        browserSets(setCookie);
        idleUntil(web::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        // The saved token is the cookie value between the name and the first semicolon, so the
        // server's header must carry attributes after the value.
        assertEquals(setCookie.substring("music-token=".length(), setCookie.indexOf(';')), OfficialApi.token(web));
        assertEquals("演示用户", OfficialApi.userName(web));
    }

    private String cookie() {
        String c = CookieManager.getInstance().getCookie(stub.base());
        return c == null ? "" : c;
    }

    @Test public void refusedTokenIsClearedAndNotTakenAgain() {
        browserSets("music-token=forged; Path=/");
        assertEquals("forged", OfficialApi.token(web));
        // The token is saved as soon as it appears and is cleared only after the server refuses
        // it, hence the wait.
        idleUntil(() -> OfficialApi.token(web).isEmpty() && !cookie().contains("forged"));
        // Setting the same value again must not bring it back, and the screen stays open.
        browserSets("music-token=forged; Path=/");
        assertEquals("", OfficialApi.token(web));
        assertFalse(cookie().contains("forged"));
        assertFalse(web.isFinishing());
    }
}
