/*
 * Drives the all-songs screen under Robolectric against the stub that StubRun starts, reached from
 * the home screen after a login. One test checks the first page, the total label and the intent a
 * row sends to the player. Another serves a library of 130 tracks and scrolls until the list has
 * fetched every page. The last opens the screen with no login at all.
 */
package com.quanotra.miyintv;

import static com.quanotra.miyintv.StubRun.idleUntil;
import static com.quanotra.miyintv.StubRun.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AllSongsTest {
    private StubRun stub;

    /**
     * Null-checked because notLoggedInSaysSo never starts a stub.
     */
    @After public void tearDown() { if (stub != null) stub.stop(); }

    private AllSongsActivity openFromHome() throws Exception {
        HomeActivity home = stub.loginToHome();
        StubRun.click(home, R.id.navAllSongs);
        return StubRun.next(home, AllSongsActivity.class);
    }

    @Test public void firstPageShowsWithTheServerTotalAndARowOpensThePlayer() throws Exception {
        stub = StubRun.start();
        AllSongsActivity all = openFromHome();
        RecyclerView list = all.findViewById(R.id.list);
        // The sample library has twelve tracks, so all of them arrive in the first page.
        idleUntil(() -> list.getAdapter().getItemCount() == 12);
        assertEquals("12 首", text(all, R.id.tvCount));
        StubRun.item(list, 2).performClick();
        Intent player = shadowOf(all).getNextStartedActivity();
        assertEquals("all", player.getStringExtra("kind"));
        assertEquals(2, player.getIntExtra("index", -1));
    }

    @Test public void scrollingNearTheEndLoadsTheNextPageUntilTheLast() throws Exception {
        // A library of 130 tracks: the sample's twelve, copied under new guids.
        JSONObject lib = new JSONObject(new String(Files.readAllBytes(new File("stubs/library.json").toPath()), StandardCharsets.UTF_8));
        JSONArray tracks = lib.getJSONArray("tracks");
        // The loop runs for i = 12 to 129, adding 118 copies to the twelve originals, and i % 12
        // cycles through them. The round trip through toString makes a new object, so the original
        // entries keep their guid and title.
        for (int i = 12; i < 130; i++) {
            JSONObject t = new JSONObject(tracks.getJSONObject(i % 12).toString());
            tracks.put(t.put("guid", "copy-" + i).put("title", t.getString("title") + " " + i));
        }
        File big = File.createTempFile("library", ".json");
        big.deleteOnExit();
        Files.write(big.toPath(), lib.toString().getBytes(StandardCharsets.UTF_8));
        stub = StubRun.start(big.getAbsolutePath());

        AllSongsActivity all = openFromHome();
        RecyclerView list = all.findViewById(R.id.list);
        // The first page holds 60 rows while the label already shows the server's total. Each
        // scroll to the bottom then adds a page: 60 becomes 120, and the last page brings only the
        // 10 left, making 130.
        idleUntil(() -> list.getAdapter().getItemCount() == 60);
        assertEquals("130 首", text(all, R.id.tvCount));
        for (int expected : new int[]{120, 130}) {
            list.scrollBy(0, 100_000);
            idleUntil(() -> list.getAdapter().getItemCount() == expected);
        }
        list.scrollBy(0, 100_000);
        // The condition is already true, so the checks below find that a scroll past the last page
        // fetched nothing more and left no status message.
        idleUntil(() -> true);
        assertEquals(130, list.getAdapter().getItemCount());
        assertEquals("", text(all, R.id.tvStatus));
    }

    @Test public void notLoggedInSaysSo() throws Exception {
        AllSongsActivity all = (AllSongsActivity) StubRun.start(new Intent(RuntimeEnvironment.getApplication(), AllSongsActivity.class));
        assertEquals("尚未登录飞牛音乐\n请回到主页 → 设置 完成登录", text(all, R.id.tvEmpty));
    }
}
