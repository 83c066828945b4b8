/*
 * Tests lyric display in two ways. In the player, the shown line follows playback, the lyrics
 * button hides the view, the menu key brings it back, and a track without lyrics empties and hides
 * it. On a bare LyricsView, LRC parsing, the offset and untimed text are checked through its
 * private fields. The file ends with two lyric fetches from the stub.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {
    private StubRun stub;

    @Before public void setUp() throws Exception { stub = StubRun.start(); }
    @After public void tearDown() { stub.stop(); }

    /**
     * Returns the index of the highlighted line, read by reflection. It is -1 while no line is
     * current.
     */
    private static int current(LyricsView v) { return ReflectionHelpers.getField(v, "current"); }

    @Test public void playingTrackShowsItsLyricsFollowingThePosition() throws Exception {
        HomeActivity home = stub.loginToHome();
        PlayerTest.feedStreams(home, 0);
        StubRun.item(home.findViewById(R.id.rvAlbums), 0).performClick();
        ListActivity list = StubRun.next(home, ListActivity.class);
        StubRun.item((RecyclerView) list.findViewById(R.id.grid), 0).performClick();
        PlayerActivity p = PlayerTest.started(StubRun.next(list, PlayerActivity.class));
        LyricsView lyrics = p.findViewById(R.id.lyrics);
        idleUntil(() -> shown(lyrics) && current(lyrics) == 1);     // [00:01.20], about 1.2 s in
        List<String> lines = ReflectionHelpers.getField(lyrics, "lines");
        assertEquals(Arrays.asList("春天的信", "风把信吹到窗前", "我读了一遍又一遍"), lines);
        idleUntil(() -> current(lyrics) == 2);

        click(p, R.id.btnLyrics);
        assertFalse(shown(lyrics));
        StubRun.key(p, KeyEvent.KEYCODE_MENU);
        assertTrue(shown(lyrics));

        click(p, R.id.btnNext);
        click(p, R.id.btnNext);                                        // 雨后 has no lyrics
        idleUntil(() -> lyrics.getVisibility() == View.GONE && ReflectionHelpers.<List<?>>getField(lyrics, "lines").isEmpty());
    }

    @Test public void timedLinesOffsetAndUntimedText() throws Exception {
        LyricsView v = new LyricsView(RuntimeEnvironment.getApplication(), null);
        // [00:05.5] reads as 5500 ms and [01:02.45] as 62450 ms. A line with two tags gives two
        // entries, the untagged line and the tag with no text are dropped, and entries come out
        // sorted by time.
        v.setLrc("[00:05.5]late\n[00:01][01:02.45]twice\nno tag here\n[00:03]", 1000);
        assertEquals(Arrays.asList(1000L, 5500L, 62450L), ReflectionHelpers.getField(v, "times"));
        assertEquals(Arrays.asList("twice", "late", "twice"), ReflectionHelpers.getField(v, "lines"));
        // With offset 1000, the line stamped 1000 becomes current at 1850, which is 1000 plus the
        // offset less 150. At 70000 the last line, stamped 62450, is current.
        v.update(1849);
        assertEquals(-1, current(v));
        v.update(1850);                                                // 150 ms early
        assertEquals(0, current(v));
        v.update(70_000);
        assertEquals(2, current(v));

        // Without timestamps, lines are trimmed and blank ones dropped, and no line becomes
        // current at 5000.
        v.setLrc("first line\n\n second line ");
        assertEquals(Arrays.asList("first line", "second line"), ReflectionHelpers.getField(v, "lines"));
        v.update(5000);
        assertEquals(-1, current(v));

        // fetchLyric needs the login, so home is reached first. tr-02 yields LRC text with a 500
        // ms offset, and tr-03 yields null.
        stub.loginToHome();
        OfficialApi.Lyric preferred = OfficialApi.fetchLyric(RuntimeEnvironment.getApplication(), "tr-02");
        assertTrue(preferred.isLrc && preferred.offset == 500 && preferred.content.startsWith("[00:01.00]"));
        assertEquals(null, OfficialApi.fetchLyric(RuntimeEnvironment.getApplication(), "tr-03"));
    }
}
