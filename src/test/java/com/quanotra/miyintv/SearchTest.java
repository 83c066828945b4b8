/*
 * Drives the search screen through its on-screen keypad under Robolectric, against a fresh stub
 * server signed into through home for each test. Keys are found by their label text in the grid
 * and pressed synchronously. searchFor then waits until the state line leaves the searching text,
 * so the assertions after it see a finished result. Track results open the player and album or
 * artist results open the detail list. The tests also cover overlapping searches, the hardware
 * Enter key, an empty query and a query with no match.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private StubRun stub;
    private SearchActivity search;

    /**
     * Each test starts from a signed-in home whose data has already loaded, then opens search from
     * the nav button; next fails unless the started activity is SearchActivity.
     */
    @Before public void setUp() throws Exception {
        stub = StubRun.start();
        HomeActivity home = stub.loginToHome();
        click(home, R.id.navSearch);
        search = StubRun.next(home, SearchActivity.class);
    }

    @After public void tearDown() { stub.stop(); }

    /**
     * Matches a key by its exact label, so every child of the grid must be a TextView or the cast
     * fails; an unknown label fails the test instead of returning null.
     */
    static View key(SearchActivity search, String label) {
        GridLayout keys = search.findViewById(R.id.gridKey);
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (label.equals(((TextView) keys.getChildAt(i)).getText().toString())) return keys.getChildAt(i);
        }
        throw new AssertionError("no key " + label);
    }

    /** Presses each key of the on-screen keypad in turn. */
    private void press(String... labels) {
        for (String l : labels) key(search, l).performClick();
    }

    private void searchFor(String... labels) {
        press(labels);
        press("搜索");
        // The wait ends on any state text other than the searching one, so it also ends after a
        // no-match search; it fails after 10 s of real time.
        idleUntil(() -> !text(search, R.id.tvState).equals("搜索中…"));
    }

    @Test public void keypadTypesAndTrackResultsOpenThePlayerOnThem() throws Exception {
        // X, a space and two deletes leave the field empty, so each 删除 press removes exactly one
        // character before LOW is typed; the long press below then clears the whole field at once.
        press("X", "空格", "删除", "删除", "L", "O", "W");
        assertEquals("LOW", text(search, R.id.etQuery));
        key(search, "删除").performLongClick();
        assertEquals("", text(search, R.id.etQuery));
        searchFor("T", "I", "D", "E");
        assertEquals("共 1 首", text(search, R.id.tvState));
        // The player is addressed by the search kind, the query TIDE as its id and the tapped
        // row's index 0.
        StubRun.item((RecyclerView) search.findViewById(R.id.rvResult), 0).performClick();
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("search", player.getStringExtra("kind"));
        assertEquals("TIDE", player.getStringExtra("id"));
        assertEquals(0, player.getIntExtra("index", -1));
    }

    @Test public void albumAndArtistTabsOpenTheDetailList() throws Exception {
        click(search, R.id.tabAlbum);
        searchFor("L", "O", "W");
        assertEquals("共 1 张专辑", text(search, R.id.tvState));
        click(search, R.id.tabArtist);
        // Switching tab re-runs the current query LOW for artists without a 搜索 press, which is why
        // the state wait is repeated here; no artist matches LOW.
        idleUntil(() -> !text(search, R.id.tvState).equals("搜索中…"));
        assertEquals("暂无内容\n换个关键词试试", text(search, R.id.tvEmpty));
        // The keypad appends, so without this clear AUR would follow LOW in the query.
        key(search, "删除").performLongClick();
        searchFor("A", "U", "R");
        assertEquals("共 1 位歌手", text(search, R.id.tvState));
        StubRun.item((RecyclerView) search.findViewById(R.id.rvResult), 0).performClick();
        ListActivity list = StubRun.next(search, ListActivity.class);
        assertEquals("artist", list.getIntent().getStringExtra("kind"));
        assertEquals("ar-aurora", list.getIntent().getStringExtra("id"));
    }

    @Test public void aSecondSearchBeforeTheFirstReturnsShowsOnlyItsResults() {
        // The second 搜索 is pressed while the search for TID may still be running, so a count of 1
        // only holds if an earlier reply never overwrites the later one for TIDE.
        press("T", "I", "D", "搜索", "E", "搜索");
        // A fixed real-time wait gives both replies time to arrive before the count is read.
        StubRun.settle(500);
        assertEquals("共 1 首", text(search, R.id.tvState));
        key(search, "删除").performLongClick();
        click(search, R.id.tabAlbum);
        press("L", "O", "搜索", "W", "搜索");
        StubRun.settle(500);
        assertEquals("共 1 张专辑", text(search, R.id.tvState));
    }

    @Test public void hardwareEnterInTheQueryFieldSearchesOnce() {
        press("T", "I", "D", "E");
        search.findViewById(R.id.etQuery).requestFocus();
        // Focus is requested first because StubRun.key reports the focused view as the activity's
        // current focus before it dispatches the down and up events.
        StubRun.key(search, KeyEvent.KEYCODE_ENTER);
        StubRun.settle(500);
        assertEquals("共 1 首", text(search, R.id.tvState));
    }

    @Test public void emptyQueryAndNoMatchSaySo() {
        press("搜索");
        // The prompt is read without any wait, so an empty query must set it synchronously.
        assertEquals("请输入关键词", text(search, R.id.tvState));
        searchFor("Z", "Z", "Z");
        // A search with no match leaves the state line blank and shows the empty message in
        // tvEmpty instead of a count.
        assertEquals("", text(search, R.id.tvState));
        assertEquals("暂无内容\n换个关键词试试", text(search, R.id.tvEmpty));
    }
}
