/*
 * Runs a search screen that is driven by a remote control. A built-in 4×10 keypad, or the system
 * keyboard, edits the query. Tracks are then fetched through the music source, and albums or
 * artists through the API, depending on the selected tab. Results go into one cache list per tab,
 * and render() switches the RecyclerView between a linear song list and a five-column tile grid.
 * Every search bumps a sequence counter that each reply checks, so only the newest reply fills the
 * caches. Picking a song opens PlayerActivity with the query and position; picking a tile opens
 * ListActivity for that album or artist.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 搜索页：遥控器用的自建屏幕键盘（曲目/专辑/歌手 三分类）。
 */
public class SearchActivity extends Activity {
    /**
     * Tab constants double as the value of tab; every branch on tab treats anything other than
     * TRACK or ALBUM as the artist tab.
     */
    private static final int TAB_TRACK = 0, TAB_ALBUM = 1, TAB_ARTIST = 2;

    private final OfficialMusicSource source = OfficialMusicSource.get();

    private EditText etQuery;
    private TextView tabTrack, tabAlbum, tabArtist, tvState, tvEmpty;
    private RecyclerView rvResult;
    private GridLayout gridKey;

    private SongAdapter songAdapter;
    private TileAdapter tileAdapter;

    private int tab = TAB_TRACK;
    /**
     * An empty lastQ means no search has run yet (or it was cleared); render() and switchTab()
     * check it before using any cache.
     */
    private String lastQ = "";
    /**
     * While true, render() overwrites the count line with the "searching" text so stale counts are
     * not shown during a request.
     */
    private boolean loading = false;
    /** Bumped by each search; a reply for an earlier one is dropped. */
    private int searchSeq = 0;

    /**
     * One cache per tab; a new search clears all three, so switching to another tab afterwards
     * triggers a fresh request for the same lastQ.
     */
    private final List<Track> cacheTracks = new ArrayList<>();
    private final List<MusicSource.Group> cacheAlbums = new ArrayList<>();
    private final List<MusicSource.Group> cacheArtists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_search);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        etQuery = findViewById(R.id.etQuery);
        tvState = findViewById(R.id.tvState);
        tvEmpty = findViewById(R.id.tvEmpty);
        rvResult = findViewById(R.id.rvResult);
        gridKey = findViewById(R.id.gridKey);
        tabTrack = findViewById(R.id.tabTrack);
        tabAlbum = findViewById(R.id.tabAlbum);
        tabArtist = findViewById(R.id.tabArtist);

        // The song adapter passes the clicked position, which openPlayer forwards as the start
        // index.
        songAdapter = new SongAdapter((t, i) -> openPlayer(i));
        tileAdapter = new TileAdapter(new ArrayList<>(), (tile, i) -> openGroup(tile));
        rvResult.setLayoutManager(new LinearLayoutManager(this));
        // Songs are the default tab, so the list starts with the linear layout and song adapter;
        // render() swaps them later.
        rvResult.setAdapter(songAdapter);

        // 标签：点击切换类别。
        tabTrack.setOnClickListener(v -> switchTab(TAB_TRACK));
        tabAlbum.setOnClickListener(v -> switchTab(TAB_ALBUM));
        tabArtist.setOnClickListener(v -> switchTab(TAB_ARTIST));

        // 系统键盘入口：搜索/前往/回车等同搜索。
        etQuery.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // A hardware Enter calls this on key down and again on key up; one search is run.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) doSearch();
                return true;
            }
            // Returning false for other actions leaves them to the default editor handling.
            return false;
        });

        buildKeypad();
        updateTabs();
        tvEmpty.setText("输入关键词后按「搜索」");
        tvEmpty.setVisibility(View.VISIBLE);
        // Focus starts on the first keypad key ("1") so the remote's D-pad can move around the
        // keypad at once.
        if (gridKey.getChildCount() > 0) {
            gridKey.getChildAt(0).requestFocus();
        }
    }

    // ---------- 自建遥控键盘（4×10） ----------

    private void buildKeypad() {
        final String[][] keys = {
                {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"},
                {"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T"},
                {"U", "V", "W", "X", "Y", "Z", "空格", "删除", "输入", "搜索"}
        };
        // Sizes in dp, scaled by the density: at 1.5 a key is 75 px tall.
        final float density = getResources().getDisplayMetrics().density;
        // Row r and column c map straight into GridLayout specs, giving 4 rows of 10 keys in the
        // order of the array.
        for (int r = 0; r < keys.length; r++) {
            for (int c = 0; c < keys[r].length; c++) {
                final String key = keys[r][c];
                final TextView tv = new TextView(this);
                tv.setText(key);
                tv.setGravity(Gravity.CENTER);
                // Two-character keys such as the space, delete, input and search keys get a
                // smaller font so they fit the same cell width.
                tv.setTextSize(key.length() > 1 ? 14 : 17);
                tv.setFocusable(true);
                tv.setFocusableInTouchMode(true);
                tv.setClickable(true);
                boolean primary = "搜索".equals(key);
                tv.setBackgroundResource(primary ? R.drawable.bg_btn_primary : R.drawable.bg_btn);
                tv.setTextColor(0xFFEDF2FB);
                tv.setOnClickListener(v -> onKey(key));
                // A plain click on delete removes one character; only a long press wipes the
                // query, every cache and lastQ, and render() then shows the initial hint.
                if ("删除".equals(key)) {
                    // 长按删除：清空输入与结果。
                    tv.setOnLongClickListener(v -> {
                        etQuery.setText("");
                        cacheTracks.clear();
                        cacheAlbums.clear();
                        cacheArtists.clear();
                        lastQ = "";
                        render();
                        return true;
                    });
                }

                // Each column spec has weight 1 and the width is 0, so the ten columns split the
                // row width evenly instead of sizing to their text.
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                        GridLayout.spec(r), GridLayout.spec(c, 1f));
                lp.width = 0;
                lp.height = (int) (50 * density);
                // Margins are 3 dp on every side; at density 2.0 that is 6 px, leaving a 12 px gap
                // between neighbouring keys.
                lp.setMargins((int) (3 * density), (int) (3 * density), (int) (3 * density), (int) (3 * density));
                tv.setLayoutParams(lp);
                gridKey.addView(tv);
            }
        }
    }

    private void onKey(String key) {
        if ("搜索".equals(key)) {
            doSearch();
            return;
        }
        if ("删除".equals(key)) {
            String cur = etQuery.getText().toString();
            // Delete always trims the last character, whatever the cursor position: "AB" becomes
            // "A", and an empty field is left as it is.
            if (!cur.isEmpty()) {
                etQuery.setText(cur.substring(0, cur.length() - 1));
            }
            // The cursor is moved to the end after setText, since replacing the text would
            // otherwise leave it elsewhere.
            etQuery.setSelection(etQuery.getText().length());
            return;
        }
        if ("输入".equals(key)) {
            // 切到系统键盘输入。
            etQuery.requestFocus();
            etQuery.setSelection(etQuery.getText().length());
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(etQuery, InputMethodManager.SHOW_IMPLICIT);
            }
            return;
        }
        String ins = "空格".equals(key) ? " " : key;
        // Text is inserted at the selection start without replacing a selected range: "AC" with
        // the cursor at 1 and key B gives "ABC".
        etQuery.getText().insert(etQuery.getSelectionStart(), ins);
    }

    // ---------- 搜索 ----------

    private void doSearch() {
        // The query is trimmed, so a query of only spaces counts as empty and no request is made.
        String q = etQuery.getText().toString().trim();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etQuery.getWindowToken(), 0);
        }
        if (q.isEmpty()) {
            tvState.setText("请输入关键词");
            return;
        }
        lastQ = q;
        // The counter is bumped before any request starts; if search "a" gets 1 and search "b"
        // gets 2, the late reply for "a" sees 1 != 2 and is dropped.
        final int seq = ++searchSeq;
        loading = true;
        tvState.setText("搜索中…");
        tvEmpty.setVisibility(View.GONE);
        cacheTracks.clear();
        cacheAlbums.clear();
        cacheArtists.clear();

        // Only the current tab is fetched; the other two caches stay empty until their tab is
        // opened.
        if (tab == TAB_TRACK) {
            source.loadSearch(q, (ok, code, msg) -> {
                if (seq != searchSeq) return;
                loading = false;
                if (!ok) {
                    fail(code, msg);
                    return;
                }
                // Tracks come back from the source by kind "search" and this query, not from the
                // callback, so they are copied into this tab's cache.
                cacheTracks.addAll(source.tracks("search", q, q));
                render();
            });
        } else if (tab == TAB_ALBUM) {
            loadGroups(true, q);
        } else {
            loadGroups(false, q);
        }
    }

    /** 专辑/歌手：后台加载，结果转成 MusicSource.Group，回到主线程存入缓存后渲染。 */
    private void loadGroups(boolean isAlbum, String q) {
        // searchSeq is read, not bumped, because doSearch has already advanced it for this
        // request.
        final int seq = searchSeq;
        OfficialApi.run2(new OfficialApi.Res<List<MusicSource.Group>>() {
            @Override
            public void ok(List<MusicSource.Group> list) {
                if (seq != searchSeq) return;
                if (isAlbum) {
                    cacheAlbums.addAll(list);
                } else {
                    cacheArtists.addAll(list);
                }
                // loading is reset only for the current search; replies from earlier searches
                // return before touching it.
                loading = false;
                render();
            }

            @Override
            public void err(int c, String m) {
                if (seq != searchSeq) return;
                loading = false;
                fail(c, m);
            }
        }, () -> {
            // Both searches ask for page 1 with up to 100 results; items without a guid are
            // skipped since the guid becomes the group id used to open it.
            JSONObject resp = isAlbum ? OfficialApi.searchAlbums(q, 1, 100) : OfficialApi.searchArtists(q, 1, 100);
            List<MusicSource.Group> list = new ArrayList<>();
            for (JSONObject o : OfficialApi.listOf(resp)) {
                String guid = o.optString("guid", "");
                if (guid.isEmpty()) {
                    continue;
                }
                String name = o.optString("name", "");
                String sub;
                if (isAlbum) {
                    String artist = "";
                    JSONArray ar = o.optJSONArray("artists");
                    // Only the first listed artist is shown, and only when it is a JSON object.
                    if (ar != null && ar.length() > 0 && ar.optJSONObject(0) != null) {
                        artist = ar.optJSONObject(0).optString("name", "");
                    }
                    int tc = o.optInt("trackCount", 0);
                    // For example artist "X" with 12 tracks gives "X · 12 首"; with no artist and 0
                    // tracks it gives just "未知歌手".
                    sub = (artist.isEmpty() ? "未知歌手" : artist) + (tc > 0 ? " · " + tc + " 首" : "");
                } else {
                    // Artists always show both counts, even zeros, e.g. "30 首 · 3 张专辑".
                    sub = o.optInt("trackCount", 0) + " 首 · " + o.optInt("albumCount", 0) + " 张专辑";
                }
                list.add(new MusicSource.Group(isAlbum ? "album" : "artist", guid, name, sub, o.optString("coverId", "")));
            }
            return list;
        });
    }

    private void fail(int code, String msg) {
        // E_AUTH is treated as an expired login. Any other failure shows the message, or "未知错误"
        // when it is null.
        String text = (code == OfficialApi.E_AUTH) ? "登录已失效，请重新登录" : ("搜索失败：" + (msg == null ? "未知错误" : msg));
        // The same message goes to the status line and the empty area, so the failure is visible
        // even when the result list is empty.
        tvState.setText(text);
        tvEmpty.setText(text);
        tvEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Selecting the tab that is already shown does nothing, so a repeated click never re-runs a
     * search.
     */
    private void switchTab(int t) {
        if (tab == t) {
            return;
        }
        tab = t;
        updateTabs();
        // Without a query there is nothing to fetch; render() just shows the hint.
        if (lastQ.isEmpty()) {
            render();
            return;
        }
        // 该类别有缓存直接用，没有再发请求。
        if (tab == TAB_TRACK) {
            if (cacheTracks.isEmpty()) {
                doSearch();
            } else {
                render();
            }
        } else if (tab == TAB_ALBUM) {
            if (cacheAlbums.isEmpty()) {
                doSearch();
            } else {
                render();
            }
        } else {
            if (cacheArtists.isEmpty()) {
                doSearch();
            } else {
                render();
            }
        }
    }

    /**
     * The highlight colour and the selected state go to exactly one tab, the one matching tab.
     */
    private void updateTabs() {
        highlight(tabTrack, tab == TAB_TRACK);
        highlight(tabAlbum, tab == TAB_ALBUM);
        highlight(tabArtist, tab == TAB_ARTIST);
    }

    private void highlight(TextView t, boolean on) {
        t.setTextColor(on ? 0xFF7AA2FF : 0xFFEDF2FB);
        t.setSelected(on);
    }

    // ---------- 渲染 ----------

    private void render() {
        // Both adapters are emptied so that neither the list nor the grid keeps results after a
        // clear.
        if (lastQ.isEmpty()) {
            songAdapter.submit(new ArrayList<>());
            tileAdapter.submit(new ArrayList<>());
            tvEmpty.setText("输入关键词后按「搜索」");
            tvEmpty.setVisibility(View.VISIBLE);
            tvState.setText("");
            return;
        }
        if (tab == TAB_TRACK) {
            // The layout manager and adapter are set on every render because the grid tabs replace
            // them with the tile adapter.
            rvResult.setLayoutManager(new LinearLayoutManager(this));
            rvResult.setAdapter(songAdapter);
            songAdapter.submit(cacheTracks);
            tvState.setText(cacheTracks.isEmpty() ? "" : ("共 " + cacheTracks.size() + " 首"));
            emptyState(cacheTracks.isEmpty(), "暂无内容\n换个关键词试试");
        } else {
            List<MusicSource.Group> groups = (tab == TAB_ALBUM) ? cacheAlbums : cacheArtists;
            // Albums and artists are shown as a five-column grid of tiles built from the cached
            // groups.
            rvResult.setLayoutManager(new GridLayoutManager(this, 5));
            rvResult.setAdapter(tileAdapter);
            List<TileAdapter.Tile> tiles = new ArrayList<>();
            for (MusicSource.Group g : groups) {
                // The title is passed twice, as the constructor expects; a cover URL is built only
                // when the group reports a cover, otherwise null is passed.
                tiles.add(new TileAdapter.Tile(g.title, g.sub, g.title, 0,
                        g.hasCover() ? OfficialApi.coverUrl(this, g.coverId, 320) : null, g.id));
            }
            tileAdapter.submit(tiles);
            tvState.setText(groups.isEmpty() ? "" : ("共 " + groups.size() + (tab == TAB_ALBUM ? " 张专辑" : " 位歌手")));
            emptyState(groups.isEmpty(), "暂无内容\n换个关键词试试");
        }
        // This runs last so that an in-flight search's status overrides the count set above.
        if (loading) {
            tvState.setText("搜索中…");
        }
    }

    private void emptyState(boolean empty, String msg) {
        if (empty) {
            tvEmpty.setText(msg);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            // The focus request is posted because the view holder for position 0 exists only after
            // the next layout pass; if it is still missing, focus stays where it is.
            rvResult.post(() -> {
                RecyclerView.ViewHolder vh = rvResult.findViewHolderForAdapterPosition(0);
                if (vh != null) {
                    vh.itemView.requestFocus();
                }
            });
        }
    }

    // ---------- 跳转 ----------

    private void openPlayer(int index) {
        // With no cached tracks there is nothing to play, so a click is ignored.
        if (cacheTracks.isEmpty()) {
            return;
        }
        // The player receives kind "search" with the query as its id, plus the clicked index in
        // the cached list.
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("kind", "search");
        i.putExtra("id", lastQ);
        i.putExtra("name", "搜索：" + lastQ);
        i.putExtra("index", index);
        startActivity(i);
    }

    private void openGroup(TileAdapter.Tile t) {
        Intent i = new Intent(this, ListActivity.class);
        // The tile's id is the guid stored in the group, and the kind follows the active tab.
        i.putExtra("kind", tab == TAB_ALBUM ? "album" : "artist");
        i.putExtra("id", t.id);
        i.putExtra("name", t.title);
        startActivity(i);
    }

    /**
     * Back simply closes the screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
