/*
 * Checks how album tiles and ImageLoader show covers. A tile with a server cover gets a 320-pixel
 * bitmap and hides its letter, while a tile without one keeps the title's first letter. A second
 * load of the same cover URL is filled at once. Another test asks for a cover with only the base
 * set and no login, and expects the letter to stay.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoverTest {
    private StubRun stub;

    @Before public void setUp() throws Exception { stub = StubRun.start(); }
    @After public void tearDown() { stub.stop(); }

    @Test public void tilesShowTheServersCoverOrTheLetter() throws Exception {
        HomeActivity home = stub.loginToHome();
        View withCover = StubRun.item(home.findViewById(R.id.rvAlbums), 0);
        ImageView cover = withCover.findViewById(R.id.cover);
        // The cover arrives later than the tile, so the test waits for the bitmap before reading
        // its width.
        idleUntil(() -> cover.getDrawable() instanceof BitmapDrawable);
        assertEquals(320, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
        assertEquals(View.GONE, withCover.findViewById(R.id.coverLetter).getVisibility());

        View noCover = StubRun.item(home.findViewById(R.id.rvAlbums), 3);   // Low Tide has none
        assertNull(((ImageView) noCover.findViewById(R.id.cover)).getDrawable());
        TextView letter = noCover.findViewById(R.id.coverLetter);
        assertTrue(shown(letter));
        assertEquals("L", letter.getText().toString());

        // A second view of the same cover comes from the cache at once.
        ImageView again = new ImageView(home);
        // There is no idling between the load and the check, so the drawable is there only if the
        // first load left the bitmap in a cache. Null is passed for the letter view.
        ImageLoader.load(OfficialApi.coverUrl(home, "cv-al-chunri", 320), again, null);
        assertNotNull(again.getDrawable());
    }

    @Test public void withoutTheLoginCookieTheLetterStays() throws Exception {
        OfficialApi.setBase(RuntimeEnvironment.getApplication(), stub.base());
        ImageView cover = new ImageView(RuntimeEnvironment.getApplication());
        TextView letter = new TextView(RuntimeEnvironment.getApplication());
        ImageLoader.load(OfficialApi.coverUrl(RuntimeEnvironment.getApplication(), "cv-nobody-asked", 64), cover, letter);
        // Waits a fixed 800 ms instead of a condition, because success here means nothing changes.
        StubRun.settle(800);
        assertNull(cover.getDrawable());
        assertTrue(shown(letter));
    }
}
