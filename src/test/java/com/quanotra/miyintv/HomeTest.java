/*
 * Exercises the home screen after a login to the stub. It covers the row headers and their counts,
 * and the recently played row before and after a track is streamed. It also checks D-pad focus
 * between the side menu and the rows, the screens each menu entry and tile opens, and the buttons
 * that send the app to the background or end it. setUp leaves every test on a logged-in home
 * screen.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.key;
import static com.quanotra.miyintv.StubRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private StubRun stub;
    private HomeActivity home;

    @Before public void setUp() throws Exception {
        stub = StubRun.start();
        home = stub.loginToHome();
    }

    @After public void tearDown() { stub.stop(); }

    @Test public void rowsFillWithCountsAndTheMenuKeyReloads() throws Exception {
        // Each header reads as the name, two spaces, a middle dot, two spaces and the count. The
        // sample library gives 12 tracks, 4 artists, 4 albums and 2 playlists.
        assertEquals("最近播放  ·  12", text(home, R.id.hdrRecent));
        assertEquals("歌手  ·  4", text(home, R.id.hdrArtists));
        assertEquals("专辑  ·  4", text(home, R.id.hdrAlbums));
        assertEquals("歌单  ·  2", text(home, R.id.hdrPlaylists));
        // With no play history, recently played shows the newest added tracks.
        View first = StubRun.item(home.findViewById(R.id.rvRecent), 0);
        assertEquals("Sea Glass", ((TextView) first.findViewById(R.id.title)).getText().toString());

        // A track streamed on the device puts it in the history; the menu key reloads.
        StubRun.streamOnDevice(home, "tr-05");
        key(home, KeyEvent.KEYCODE_MENU);
        // Once the history has one entry, the row shows only that track, so the count drops from
        // 12 to 1.
        idleUntil(() -> text(home, R.id.hdrRecent).equals("最近播放  ·  1"));
        first = StubRun.item(home.findViewById(R.id.rvRecent), 0);
        assertEquals("Polar Night", ((TextView) first.findViewById(R.id.title)).getText().toString());
        first.performClick();
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("recent", player.getStringExtra("kind"));
        assertEquals(0, player.getIntExtra("index", -1));
    }

    @Test public void navigationMovesBetweenMenuAndRowsAndOpensScreens() throws Exception {
        click(home, R.id.navAllSongs);
        StubRun.next(home, AllSongsActivity.class);
        click(home, R.id.navSearch);
        StubRun.next(home, SearchActivity.class);

        View navAlbums = home.findViewById(R.id.navAlbums);
        // The click marks the entry selected, and focus is then put on it by hand so the D-pad
        // moves below start from the menu.
        click(home, R.id.navAlbums);
        assertTrue(navAlbums.isSelected());
        navAlbums.requestFocus();
        View firstAlbum = StubRun.item(home.findViewById(R.id.rvAlbums), 0);
        key(home, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves focus into the first album tile, but only after a wait. Left returns it to
        // the albums entry at once.
        idleUntil(firstAlbum::isFocused);
        key(home, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(navAlbums.isFocused());

        firstAlbum.performClick();
        ListActivity list = StubRun.next(home, ListActivity.class);
        assertEquals("album", list.getIntent().getStringExtra("kind"));
        assertEquals("al-chunri", list.getIntent().getStringExtra("id"));
    }

    @Test public void backgroundAndExitButtonsDoWhatTheySay() {
        click(home, R.id.btnHomeBg);
        assertTrue(shadowOf(home).isTaskMovedToBack());
        click(home, R.id.btnExitApp);
        assertTrue(home.isFinishing());
        // Exit both finishes the screen and kills the app's own process, which the shadow records
        // instead of doing.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
