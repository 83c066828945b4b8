/*
 * Drives PlayerActivity against streams that the Robolectric media player shadow is told about. It
 * covers queues from search results, an album and the play history, and the end-of-track behaviour
 * of each repeat mode and shuffle. It also covers the queue dialog, slow preparation with calls
 * that fail in states a real player rejects, and playing while logged out. setUp logs in and
 * registers every sample stream, and LyricsTest reuses feedStreams and started.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.click;
import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The state text shown while a track plays, which started waits for.
     */
    static final String PLAYING = "正在播放　Playing";
    private StubRun stub;
    private HomeActivity home;

    @Before public void setUp() throws Exception {
        stub = StubRun.start();
        home = stub.loginToHome();
        feedStreams(home, 0);
    }

    @After public void tearDown() { stub.stop(); }

    /** The device's part: each track's stream, asked for with the login cookie, is a minute long. */
    static void feedStreams(Context c, int prepareMs) {
        // Registers tr-01 to tr-12, with the %02d padding matching the ids. Each source is keyed
        // with the login cookie header, so the player's request has to carry that cookie to match
        // its media info.
        for (int i = 1; i <= 12; i++) {
            Uri stream = Uri.parse(OfficialApi.streamUrl(c, String.format("tr-%02d", i)));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(c, stream,
                    Collections.singletonMap("Cookie", OfficialApi.cookieHeader(c))), new ShadowMediaPlayer.MediaInfo(60_000, prepareMs));
        }
    }

    static PlayerActivity started(PlayerActivity p) {
        // Returns only once the state reads PLAYING, so a caller acts on a track whose stream has
        // prepared.
        idleUntil(() -> text(p, R.id.tvState).equals(PLAYING));
        return p;
    }

    /** The player as the album's detail list opens it on its first track. */
    private PlayerActivity albumPlayer() throws Exception {
        StubRun.item(home.findViewById(R.id.rvAlbums), 0).performClick();
        ListActivity list = StubRun.next(home, ListActivity.class);
        StubRun.item((RecyclerView) list.findViewById(R.id.grid), 0).performClick();
        return started(StubRun.next(list, PlayerActivity.class));
    }

    @Test public void searchResultsPlayAsTheQueueWithItsControls() throws Exception {
        click(home, R.id.navSearch);
        SearchActivity search = StubRun.next(home, SearchActivity.class);
        SearchTest.key(search, "E").performClick();
        SearchTest.key(search, "搜索").performClick();
        // Searching for E gives three results, and the second, Low Tide, is played with the
        // results as its queue.
        idleUntil(() -> text(search, R.id.tvState).equals("共 3 首"));
        StubRun.item((RecyclerView) search.findViewById(R.id.rvResult), 1).performClick();
        PlayerActivity p = started(StubRun.next(search, PlayerActivity.class));
        assertEquals("Low Tide", text(p, R.id.tvTitle));
        StubRun.settle(600);
        click(p, R.id.btnNext);
        // Next and previous change the title at once, and started then waits for the new stream
        // before the next control is used.
        assertEquals("Sea Glass", text(p, R.id.tvTitle));
        started(p);
        click(p, R.id.btnPrev);
        assertEquals("Low Tide", text(p, R.id.tvTitle));
        started(p);

        click(p, R.id.btnPlay);
        assertEquals("已暂停　Paused", text(p, R.id.tvState));
        click(p, R.id.btnPlay);
        assertEquals(PLAYING, text(p, R.id.tvState));
        click(p, R.id.btnFwd10);
        // Ten-second skips from 0:00: forward gives 0:10, and back returns to 0:00.
        assertEquals("0:10", text(p, R.id.tvCur));
        click(p, R.id.btnBack10);
        assertEquals("0:00", text(p, R.id.tvCur));
        SeekBar bar = p.findViewById(R.id.progress);
        // Progress 500, sent as a user change, seeks to 0:30 of the 60 s stream, which is halfway.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        assertEquals("0:30", text(p, R.id.tvCur));
    }

    @Test public void endOfATrackGoesOnAsEachModeSays() throws Exception {
        PlayerActivity p = albumPlayer();
        assertEquals("春天的信", text(p, R.id.tvTitle));
        // One second past the 60 s the streams are given, so the track has surely ended once the
        // looper has run this long.
        Duration track = Duration.ofSeconds(61);
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertEquals("花开的声音", text(p, R.id.tvTitle));           // repeat all: the next one

        // Repeat cycles from all to one to off and back to all. The mode is saved under repeat in
        // the player preferences, 1 for one and 0 for all as asserted here.
        click(p, R.id.btnRepeat);                                     // repeat one
        assertEquals(1, p.getSharedPreferences("player", 0).getInt("repeat", -1));
        started(p);
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertEquals("花开的声音", text(p, R.id.tvTitle));
        started(p);

        click(p, R.id.btnRepeat);                                     // off: stops after the last
        // With repeat off, next moves to 雨后, the last of the album's three tracks, and its end
        // stops playback instead of wrapping.
        click(p, R.id.btnNext);
        started(p);
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertEquals("雨后", text(p, R.id.tvTitle));
        assertEquals("播放结束　Finished", text(p, R.id.tvState));

        click(p, R.id.btnRepeat);                                     // back to repeat all
        click(p, R.id.btnShuffle);
        assertTrue(p.getSharedPreferences("player", 0).getBoolean("shuffle", false));
        // Play starts again after the finish, and with shuffle on the track that follows is not
        // 雨后.
        click(p, R.id.btnPlay);
        started(p);
        shadowOf(Looper.getMainLooper()).idleFor(track);
        assertNotEquals("雨后", text(p, R.id.tvTitle));              // shuffle: another track
        assertEquals(0, p.getSharedPreferences("player", 0).getInt("repeat", -1));
    }

    @Test public void queueDialogListsTheQueueAndPlaysTheChosenTrack() throws Exception {
        PlayerActivity p = albumPlayer();
        click(p, R.id.btnQueue);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, dialog.getItems().length);
        // The playing entry carries the ▶ mark and reads title, dash, artist.
        assertEquals("▶ 春天的信 — 晴川乐队", dialog.getItems()[0].toString());
        // Choosing item 2 jumps straight to that track.
        dialog.clickOnItem(2);
        assertEquals("雨后", text(p, R.id.tvTitle));
        started(p);
    }

    @Test public void fullQueueFromTheHistoryKeepsThePlayingTrack() throws Exception {
        StubRun.streamOnDevice(home, "tr-09");                         // streamed earlier on the device
        StubRun.streamOnDevice(home, "tr-05");
        // The row was not reloaded after streaming, so position 3 comes from the list shown at
        // login. The player then swaps in the two-track history as its queue and keeps 凌晨三点
        // playing. Next then goes to Polar Night, the other history entry.
        StubRun.item(home.findViewById(R.id.rvRecent), 3).performClick();
        PlayerActivity p = StubRun.next(home, PlayerActivity.class);
        assertEquals("凌晨三点", text(p, R.id.tvTitle));
        idleUntil(() -> text(p, R.id.tvState).equals("队列已加载 2 首　Queue: 2 tracks"));
        assertEquals("凌晨三点", text(p, R.id.tvTitle));
        click(p, R.id.btnNext);
        assertEquals("Polar Night", text(p, R.id.tvTitle));
    }

    @Test public void fullQueueWithoutThePlayingTrackStillPlaysOn() throws Exception {
        StubRun.streamOnDevice(home, "tr-09");
        StubRun.streamOnDevice(home, "tr-05");
        // Low Tide is not in the loaded history, yet with repeat one its state returns to PLAYING
        // after its end.
        StubRun.item(home.findViewById(R.id.rvRecent), 2).performClick();   // Low Tide: not in the history
        PlayerActivity p = StubRun.next(home, PlayerActivity.class);
        idleUntil(() -> text(p, R.id.tvState).equals("队列已加载 2 首　Queue: 2 tracks"));
        click(p, R.id.btnRepeat);                                            // repeat one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        started(p);
    }

    @Test public void slowStreamsAndPlayPressedWhileOnePreparesLeaveNoError() throws Exception {
        // The device's part: each stream takes 1.5 s to prepare, and a call in a state the player
        // does not allow fails as on a device.
        feedStreams(home, 1500);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        PlayerActivity p = albumPlayer();
        // All four controls land while the second stream is still inside its 1.5 s preparation.
        click(p, R.id.btnNext);
        click(p, R.id.btnPlay);
        click(p, R.id.btnFwd10);
        SeekBar bar = p.findViewById(R.id.progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        started(p);
        assertEquals("花开的声音", text(p, R.id.tvTitle));
        int toasts = ShadowToast.shownToastCount();
        p.onBackPressed();                                    // a playback error would be told here
        // An unchanged toast count means no playback error was reported.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test public void notLoggedInShowsThatItCannotPlay() throws Exception {
        Track t = new Track();
        t.id = "tr-01";
        t.title = "春天的信";
        // The queue is put straight into the music source, so the player has a track without any
        // fetch.
        OfficialMusicSource.get().putTracks("album", "al-chunri", Collections.singletonList(t));
        OfficialApi.logout(home);
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .putExtra("kind", "album").putExtra("id", "al-chunri").putExtra("index", 0);
        PlayerActivity p = (PlayerActivity) StubRun.start(i);
        assertEquals("未登录，无法播放　Not signed in", text(p, R.id.tvState));
        click(p, R.id.btnPlay);
        // Pressing play while logged out leaves the state unchanged.
        assertEquals("未登录，无法播放　Not signed in", text(p, R.id.tvState));
    }
}
