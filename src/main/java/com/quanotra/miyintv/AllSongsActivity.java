/*
 * Shows a paged list of every song held by the shared music source and opens the player at the
 * chosen row. onCreate first shows whatever tracks the source already has, then starts a fetch
 * only when logged in and the list is empty. loadNext is the one fetch path: the loading and end
 * flags stop overlapping or useless calls, and each success re-reads the whole track list from the
 * source and resubmits it. The scroll listener calls loadNext near the bottom, and DPAD left on a
 * row or back closes the screen.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AllSongsActivity extends Activity {

    /**
     * Rows asked for per request; also used to spot the last page.
     */
    private static final int PAGE_SIZE = 60;

    private final OfficialMusicSource source = OfficialMusicSource.get();

    private SongAdapter adapter;
    private RecyclerView list;
    private TextView tvStatus, tvCount, tvEmpty;

    /**
     * Last page loaded without error; 0 means none yet, so the next fetch asks for page 1.
     */
    private int page = 0;
    private boolean loading = false;
    private boolean end = false;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_all_songs);

        tvCount = findViewById(R.id.tvCount);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        tvStatus = findViewById(R.id.tvStatus);
        tvEmpty = findViewById(R.id.tvEmpty);
        list = findViewById(R.id.list);

        // 行点击 → PlayerActivity：带上 all 源与 index
        adapter = new SongAdapter((tr, i) -> {
            Intent it = new Intent(this, PlayerActivity.class);
            it.putExtra("kind", "all");
            it.putExtra("name", "所有歌曲");
            // The row position is passed on as the index; it matches the source's "all" list
            // because the adapter holds exactly that list.
            it.putExtra("index", i);
            startActivity(it);
        });
        LinearLayoutManager lm = new LinearLayoutManager(this);
        list.setLayoutManager(lm);
        list.setHasFixedSize(true);
        list.setAdapter(adapter);

        // 滚到底自动下一页
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls count, and never while a request is running or after the
                // last page.
                if (dy <= 0 || loading || end) return;
                // Loads when the last visible row is within 8 of the end, e.g. with 60 rows once
                // position 52 shows.
                if (lm.findLastVisibleItemPosition() >= adapter.size() - 8) loadNext();
            }
        });

        // Cached tracks are shown even before the login check, so a logged-out user may still see
        // rows next to the empty message.
        adapter.submit(source.tracks("all", "", ""));
        updateCount();

        if (!OfficialApi.loggedIn(this)) {
            showEmpty("尚未登录飞牛音乐\n请回到主页 → 设置 完成登录");
            return;
        }
        // With cached rows no fetch starts here; page is still 0, so the first scroll-triggered
        // load asks for page 1.
        if (adapter.size() == 0) loadNext(); else list.post(this::focusFirst);
    }

    private void loadNext() {
        if (loading || end) return;
        loading = true;
        tvStatus.setText("加载中…");
        final int next = page + 1;
        // append is false only for the first page.
        final boolean append = next > 1;
        source.loadAllSongs(next, PAGE_SIZE, append, (ok, err, msg) -> {
            // Cleared first so that a failed load can be retried by scrolling again.
            loading = false;
            if (!ok) {
                tvStatus.setText("加载失败");
                if (adapter.size() == 0) {
                    // E_AUTH is treated as an expired login; other errors show the message text.
                    showEmpty(err == OfficialApi.E_AUTH ? "登录已失效，请重新登录"
                            : "读取歌曲失败\n" + (msg == null ? "" : msg));
                } else {
                    tvStatus.setText("加载失败：" + (msg == null ? "" : msg));
                }
                return;
            }
            page = next;
            List<Track> all = source.tracks("all", "", "");
            adapter.submit(all);
            updateCount();
            tvStatus.setText("");
            // A short page ends paging, e.g. after page 2 with 100 tracks, 100 < 120 sets end;
            // exactly 120 lets one more request run.
            if (all.size() < next * PAGE_SIZE) end = true; // 已拉完
            if (all.isEmpty()) showEmpty("暂无内容\n音乐库里还没有歌曲");
            else tvEmpty.setVisibility(View.GONE);
            // Posted so the first row has been laid out before it is asked to take focus.
            if (page == 1) list.post(this::focusFirst);
        });
    }

    private void updateCount() {
        int total = source.allTotal();
        // The server total wins when positive; otherwise the count of loaded rows is shown.
        tvCount.setText(total > 0 ? (total + " 首") : (adapter.size() + " 首"));
    }

    private void focusFirst() {
        RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(0);
        // Row 0 may not be laid out yet, so the list itself takes focus instead.
        if (vh != null) vh.itemView.requestFocus(); else list.requestFocus();
    }

    private void showEmpty(String text) {
        tvEmpty.setText(text);
        tvEmpty.setVisibility(View.VISIBLE);
        tvStatus.setText("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 焦点在列表行上时，方向键左关闭本页
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            View f = getCurrentFocus();
            // Only a direct child of the list matches, so focus on a nested view inside a row
            // falls through to the default handling.
            if (f != null && list.indexOfChild(f) >= 0) { finish(); return true; }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() { finish(); }
}
