/*
 * Opens the detail list from home tiles for an album, an artist and two playlists. It checks the
 * title, subtitle, count and the player intent a grid tile sends. Each test starts from a
 * logged-in home screen.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.shown;
import static com.quanotra.miyintv.StubRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
    private StubRun stub;
    private HomeActivity home;

    @Before public void setUp() throws Exception {
        stub = StubRun.start();
        home = stub.loginToHome();
    }

    @After public void tearDown() { stub.stop(); }

    /** The detail list as a home tile opens it. */
    private ListActivity open(int row, int position) throws Exception {
        StubRun.item(home.findViewById(row), position).performClick();
        ListActivity list = StubRun.next(home, ListActivity.class);
        // Loading counts as done in two cases. Either the subtitle no longer reads the loading
        // text and the empty view is hidden, or the empty view shows the empty-list message. This
        // way the helper also returns for empty playlists.
        idleUntil(() -> !text(list, R.id.tvSub).equals("加载中…") && !shown(list.findViewById(R.id.tvEmpty))
                || text(list, R.id.tvEmpty).startsWith("暂无内容"));
        return list;
    }

    @Test public void albumShowsItsDetailAndATileOpensThePlayerThere() throws Exception {
        ListActivity list = open(R.id.rvAlbums, 3);
        assertEquals("Low Tide", text(list, R.id.tvTitle));
        // An album's subtitle lists the artists joined by a slash, then the release date and the
        // track count, separated by two spaces and a middle dot.
        assertEquals("Mono Tide / Aurora Lane  ·  2023-07-07  ·  3 首", text(list, R.id.tvSub));
        assertEquals("3 首", text(list, R.id.tvCount));
        RecyclerView grid = list.findViewById(R.id.grid);
        StubRun.item(grid, 1).performClick();
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("album", player.getStringExtra("kind"));
        assertEquals("al-lowtide", player.getStringExtra("id"));
        assertEquals(1, player.getIntExtra("index", -1));
    }

    @Test public void artistAndPlaylistSubtitlesAndTheEmptyPlaylist() throws Exception {
        ListActivity artist = open(R.id.rvArtists, 1);
        // An artist's subtitle gives tracks and albums, while a playlist's gives only the track
        // count.
        assertEquals("4 首 · 2 张专辑", text(artist, R.id.tvSub));
        ListActivity playlist = open(R.id.rvPlaylists, 0);
        assertEquals("5 首", text(playlist, R.id.tvSub));
        assertEquals("5 首", text(playlist, R.id.tvCount));
        ListActivity empty = open(R.id.rvPlaylists, 1);
        assertEquals("暂无内容\n该歌单里还没有歌曲", text(empty, R.id.tvEmpty));
        // An empty playlist hides the grid and puts its message in the empty view.
        assertFalse(shown(empty.findViewById(R.id.grid)));
    }
}
