/*
 * Builds the TV home screen: a vertical navigation column on the left and, in one ScrollView, four
 * horizontal tile rows (recent tracks, artists, albums, playlists) followed by a settings box.
 * renderFromCache fills the rows from the shared source's cached data. load refreshes that cache
 * through source.loadHome when the user is logged in and the cache is older than FRESH_MS or the
 * refresh is forced. Menu entries map to section indexes through navSection, and negative entries
 * open other activities instead of scrolling. D-pad handling moves focus between the menu and the
 * first tile of a row, and an auth failure during loading opens a re-login dialog whose OK result
 * forces a fresh load.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页 · 左侧纵向导航 + 4 个横向网格（最近播放 · 歌手 · 专辑 · 歌单）。
 *
 * 遥控：方向键左右在格子与导航间移动；确认进入详情列表或播放。
 * 左侧导航：OK 跳转分区并把焦点送到该区第一张格子。底部是登录服务器的信息与退出登录。
 */
public class HomeActivity extends Activity {

    /**
     * Cache age limit for load(false): if homeAt() was 20 000 ms ago the fetch is skipped, and at
     * 31 000 ms it runs again.
     */
    private static final long FRESH_MS = 30_000L;

    private final OfficialMusicSource source = OfficialMusicSource.get();

    private ScrollView scroll;
    private LinearLayout navPanel;
    private TextView tvServerInfo;
    private TextView tvNavServer;
    private TextView tvStatus;

    private TextView[] navItems;     // 左侧纵向菜单
    /**
     * Parallel to navItems by index. Values 0–4 index sections, and values 0–3 also index rvs and
     * empties.
     */
    private int[] navSection;        // 每个菜单项 → 分区索引（负数=功能）

    private static final int SEC_HOME = 0, SEC_ARTISTS = 1, SEC_ALBUMS = 2, SEC_PLAYLISTS = 3, SEC_SETTINGS = 4;
    private static final int SEC_ALL_SONGS = -1;   // 「所有歌曲」入口
    private static final int SEC_SEARCH = -2;      // 「搜索」入口

    /**
     * Indexed by the SEC_* values 0–4. The recent-row header stands in for the home section, and
     * the last entry is the settings box, which has no grid.
     */
    private View[] sections;         // 5 个分区（用于滚动定位）
    private RecyclerView[] rvs;      // 四张网格
    private TextView[] empties;      // 每格空状态提示
    /**
     * Prevents overlapping loadHome calls. It is set before the request and cleared first thing in
     * the callback.
     */
    private boolean loading = false;

    private static final int REQ_LOGIN = 2001;
    /**
     * Stops promptRelogin from stacking a second dialog while one is open. Every dialog outcome
     * resets it.
     */
    private boolean authPrompted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        scroll = findViewById(R.id.scroll);
        navPanel = findViewById(R.id.navPanel);
        TextView btnServer = findViewById(R.id.btnServer);
        TextView btnRelogin = findViewById(R.id.btnRelogin);
        tvServerInfo = findViewById(R.id.tvServerInfo);
        tvNavServer = findViewById(R.id.tvNavServer);
        tvStatus = findViewById(R.id.tvStatus);

        // 顶部动作：隐藏到后台 / 彻底退出
        findViewById(R.id.btnHomeBg).setOnClickListener(v -> moveTaskToBack(true));
        // finishAffinity closes this task's activities, and killing the process afterwards ends
        // the app as well.
        findViewById(R.id.btnExitApp).setOnClickListener(v -> {
            finishAffinity();
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        navItems = new TextView[]{
                findViewById(R.id.navHome),
                findViewById(R.id.navAllSongs),
                findViewById(R.id.navSearch),
                findViewById(R.id.navArtists),
                findViewById(R.id.navAlbums),
                findViewById(R.id.navPlaylists),
                findViewById(R.id.navSettings)
        };
        // Must keep the same order as navItems, because navIndexForRv relies on artists, albums
        // and playlists sitting at menu positions 3, 4 and 5.
        navSection = new int[]{SEC_HOME, SEC_ALL_SONGS, SEC_SEARCH, SEC_ARTISTS, SEC_ALBUMS, SEC_PLAYLISTS, SEC_SETTINGS};

        rvs = new RecyclerView[]{
                findViewById(R.id.rvRecent),
                findViewById(R.id.rvArtists),
                findViewById(R.id.rvAlbums),
                findViewById(R.id.rvPlaylists)
        };
        for (RecyclerView rv : rvs) {
            rv.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
            rv.setHasFixedSize(true);
        }
        // 最近播放：点任意一首 = 从这份列表顺序接着播
        rvs[0].setAdapter(new TileAdapter(new ArrayList<>(),
                (t, i) -> openPlayer("recent", "", "最近播放", t.index)));
        // Group rows open a detail list keyed by the tile id, whereas the recent row starts the
        // player at the tile's index.
        rvs[1].setAdapter(new TileAdapter(new ArrayList<>(),
                (t, i) -> openList("artist", t.id, t.title)));
        rvs[2].setAdapter(new TileAdapter(new ArrayList<>(),
                (t, i) -> openList("album", t.id, t.title)));
        rvs[3].setAdapter(new TileAdapter(new ArrayList<>(),
                (t, i) -> openList("playlist", t.id, t.title)));

        empties = new TextView[]{
                findViewById(R.id.tvRecentEmpty),
                findViewById(R.id.tvArtistsEmpty),
                findViewById(R.id.tvAlbumsEmpty),
                findViewById(R.id.tvPlaylistsEmpty)
        };
        // The order matches SEC_HOME..SEC_SETTINGS so selectSection can index this array directly
        // by section value.
        sections = new View[]{
                findViewById(R.id.hdrRecent),
                findViewById(R.id.hdrArtists),
                findViewById(R.id.hdrAlbums),
                findViewById(R.id.hdrPlaylists),
                findViewById(R.id.settingsBox)
        };

        // 左侧导航：OK 切分区，并把焦点送到该分区第一个可聚焦元素
        for (int i = 0; i < navItems.length; i++) {
            final int idx = i;
            navItems[i].setOnClickListener(v -> onNavClick(idx));
            // Only section entries change the highlight on focus. The all-songs and search entries
            // leave the previous highlight in place.
            navItems[i].setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    int sec = navSection[idx];
                    if (sec >= 0) highlightNav(sec);   // 功能入口不参与分区高亮
                }
            });
        }

        btnServer.setOnClickListener(v -> {
            Intent i = new Intent(this, SetupActivity.class);
            i.putExtra("edit", true);   // 编辑模式
            startActivity(i);
        });
        btnRelogin.setOnClickListener(v -> confirmLogout());

        // 初始高亮「首页」
        highlightNav(SEC_HOME);
        showVersion();
        refreshHeaderTexts();
        // Draws whatever the source already holds before onResume's load runs.
        renderFromCache();
        // 最近播放首格已就绪时聚焦首格，否则聚焦「首页」
        rvs[0].post(() -> {
            // Posted so the row has had a layout pass. With an empty cache there is no holder at
            // position 0, so focus goes to the home menu entry.
            RecyclerView.ViewHolder vh = rvs[0].findViewHolderForAdapterPosition(0);
            if (vh != null) vh.itemView.requestFocus();
            else navItems[0].requestFocus();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshHeaderTexts();
        // onResume runs after onCreate and on every return to this screen, so returning within
        // FRESH_MS reuses the cache.
        load(false);
    }

    private void showVersion() {
        // Any failure, such as a missing view or a package lookup error, leaves the version text
        // unchanged.
        try {
            TextView tv = findViewById(R.id.tvVersionId);
            if (tv == null) return;
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            tv.setText("版本 v" + pi.versionName + "（" + pi.versionCode + "）  Version v" + pi.versionName + " (" + pi.versionCode + ")");
        } catch (Throwable ignored) { }
    }

    private void refreshHeaderTexts() {
        tvServerInfo.setText(serverLine());
        tvNavServer.setText(OfficialApi.base(this));
    }

    private String serverLine() {
        String u = OfficialApi.userName(this);
        if (!OfficialApi.loggedIn(this)) {
            return "服务地址：" + OfficialApi.base(this) + "\n尚未登录，请在设置里登录飞牛音乐账号。";
        }
        // An empty user name still shows a logged-in label rather than a blank.
        return "服务地址：" + OfficialApi.base(this) + "\n登录账号：" + (u.isEmpty() ? "已登录" : u);
    }

    private void load(boolean force) {
        if (loading) return;
        if (!OfficialApi.loggedIn(this)) {
            tvStatus.setText("未登录 · 请到设置登录飞牛音乐账号");
            return;
        }
        // An unforced call reuses the cache only when it has been loaded and is younger than
        // FRESH_MS.
        if (!force && source.homeLoaded()
                && System.currentTimeMillis() - source.homeAt() < FRESH_MS) {
            return;   // 新鲜，用缓存
        }
        loading = true;
        tvStatus.setText("同步中…");
        source.loadHome((ok, code, msg) -> {
            // Cleared before any branch, so every outcome allows the next load.
            loading = false;
            if (ok) {
                String note = source.homeNote();
                tvStatus.setText((note == null || note.isEmpty()) ? "" : note);
                OfficialApi.markTokenChecked(this);   // 数据通了 = 登录态有效
                OfficialApi.clearAuthInvalid(this);
                renderFromCache();
            } else if (code == OfficialApi.E_AUTH) {
                // 登录已失效：标记失效并提示重新登录
                OfficialApi.markAuthInvalid(this);
                refreshHeaderTexts();
                tvStatus.setText("登录已失效，请点「重新登录」授权");
                // Still redraws from the cache, so the tiles already held stay visible while the
                // re-login prompt is shown.
                renderFromCache();
                promptRelogin();
            } else {
                // Other failures keep the current tiles and only show the message.
                tvStatus.setText("读取失败：" + msg);
            }
        });
    }

    private void renderFromCache() {
        // 最近播放
        List<Track> recent = source.recent();
        List<TileAdapter.Tile> rt = new ArrayList<>();
        // Each recent tile carries its list position i, which the row's click handler passes to
        // the player as the start index. When a track has no album, its title fills the third tile
        // field.
        for (int i = 0; i < recent.size(); i++) {
            Track t = recent.get(i);
            rt.add(new TileAdapter.Tile(t.title, t.displayArtist(),
                    t.displayAlbum().isEmpty() ? t.title : t.displayAlbum(),
                    i,
                    t.hasCover ? OfficialApi.coverUrl(this, t.coverId, 320) : null,
                    t.id));
        }
        setTiles(0, rt);

        List<MusicSource.Group> artists = source.artists();
        List<TileAdapter.Tile> at = new ArrayList<>();
        // Group tiles pass 0 as the index because a click on them opens a list by id. The cover
        // URL at size 320 is built only when a cover exists, and otherwise the tile gets null.
        for (MusicSource.Group g : artists)
            at.add(new TileAdapter.Tile(g.title, g.sub, g.title, 0,
                    g.hasCover() ? OfficialApi.coverUrl(this, g.coverId, 320) : null, g.id));
        setTiles(1, at);

        List<MusicSource.Group> albums = source.albums();
        List<TileAdapter.Tile> alt = new ArrayList<>();
        for (MusicSource.Group g : albums)
            alt.add(new TileAdapter.Tile(g.title, g.sub, g.title, 0,
                    g.hasCover() ? OfficialApi.coverUrl(this, g.coverId, 320) : null, g.id));
        setTiles(2, alt);

        List<MusicSource.Group> playlists = source.playlists();
        List<TileAdapter.Tile> plt = new ArrayList<>();
        for (MusicSource.Group g : playlists)
            plt.add(new TileAdapter.Tile(g.title, g.sub, g.title, 0,
                    g.hasCover() ? OfficialApi.coverUrl(this, g.coverId, 320) : null, g.id));
        setTiles(3, plt);

        // 分区标题带计数
        setHeaderText(R.id.hdrArtists, "歌手", artists.size());
        setHeaderText(R.id.hdrAlbums, "专辑", albums.size());
        setHeaderText(R.id.hdrPlaylists, "歌单", playlists.size());
        setHeaderText(R.id.hdrRecent, "最近播放", recent.size());
    }

    private void setHeaderText(int viewId, String title, int count) {
        TextView tv = findViewById(viewId);
        tv.setText(count > 0 ? title + "  ·  " + count : title);
    }

    private void setTiles(int idx, List<TileAdapter.Tile> tiles) {
        RecyclerView rv = rvs[idx];
        // The adapter type check skips rows without a TileAdapter, but the visibility update still
        // runs.
        if (rv.getAdapter() instanceof TileAdapter) ((TileAdapter) rv.getAdapter()).submit(tiles);
        boolean empty = tiles.isEmpty();
        // An empty list hides the row and shows its hint text, so no blank grid stays on screen.
        rv.setVisibility(empty ? View.GONE : View.VISIBLE);
        empties[idx].setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    // ─── 左侧导航：跳转分区 ───
    private void onNavClick(int navIdx) {
        int sec = navSection[navIdx];
        // Function entries launch their own screen and reset the highlight to home, since they
        // have no section to mark.
        if (sec == SEC_ALL_SONGS) { startActivity(new Intent(this, AllSongsActivity.class)); highlightNav(SEC_HOME); return; }
        if (sec == SEC_SEARCH) { startActivity(new Intent(this, SearchActivity.class)); highlightNav(SEC_HOME); return; }
        selectSection(sec);
    }

    private void highlightNav(int activeSec) {
        // 与当前区同一菜单项白色突出，其余灰
        int active = 0xFFFFFFFF, normal = 0xFF93A3BA;
        for (int i = 0; i < navItems.length; i++) {
            // Exactly one entry matches a section value 0–4. For example, activeSec 1 lights only
            // the artists entry.
            boolean on = navSection[i] == activeSec;
            navItems[i].setSelected(on);
            navItems[i].setTextColor(on ? active : normal);
        }
    }

    /** 滚动到指定分区并把焦点送到该分区首个可聚焦元素。功能入口无分区。 */
    private void selectSection(int sec) {
        // Negative values are function entries with no section to scroll to.
        if (sec < 0) return;
        highlightNav(sec);
        final View target = sections[sec];
        // Posted so getTop is read after layout. The 20 px margin keeps the header off the top
        // edge and is clamped at 0.
        scroll.post(() -> scroll.smoothScrollTo(0, Math.max(0, target.getTop() - 20)));
        if (sec == SEC_SETTINGS) {
            View b = findViewById(R.id.btnServer);
            // Focus moves 260 ms later, after the posted scroll has been started, rather than
            // immediately.
            b.postDelayed(() -> b.requestFocus(), 260);
        } else {
            // 网格分区：焦点给到该行第一张格子
            rvs[sec].postDelayed(() -> {
                // If no first tile is bound, because the row is empty or not yet laid out, focus
                // falls back to the home menu entry.
                RecyclerView.ViewHolder vh = rvs[sec].findViewHolderForAdapterPosition(0);
                if (vh != null) vh.itemView.requestFocus();
                else navItems[0].requestFocus();
            }, 240);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key forces a reload that ignores FRESH_MS, though the loading flag still blocks
        // overlapping calls.
        if (keyCode == KeyEvent.KEYCODE_MENU) { load(true); return true; }
        View f = getCurrentFocus();
        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && isInNav(f)) {
            // 从左侧导航按右：进入对应内容（网格取首张 / 设置到按钮 / 所有歌曲 / 搜索）
            int ni = navIndexOf(f);
            // ni is -1 when focus is inside the panel but not on a menu item. sec is then -1, so
            // the key falls through to the default handler.
            int sec = ni >= 0 ? navSection[ni] : -1;
            if (sec == SEC_ALL_SONGS) { startActivity(new Intent(this, AllSongsActivity.class)); return true; }
            if (sec == SEC_SEARCH) { startActivity(new Intent(this, SearchActivity.class)); return true; }
            if (sec >= 0) {
                if (sec == SEC_SETTINGS) {
                    findViewById(R.id.btnServer).requestFocus();
                } else {
                    // Unlike selectSection there is no fallback: if no first tile is bound, focus
                    // stays in the menu. The key is consumed either way.
                    rvs[sec].postDelayed(() -> {
                        RecyclerView.ViewHolder vh = rvs[sec].findViewHolderForAdapterPosition(0);
                        if (vh != null) vh.itemView.requestFocus();
                    }, 60);
                }
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && f != null) {
            int rv = rvIndexOf(f);
            // Maps the row to its menu entry. For example, focus inside rvs[2] (albums) gives
            // rvIndex 2 and navIdx 4.
            int navIdx = navIndexForRv(rv);
            // Only a row's first attached child counts as its left edge. Elsewhere the default
            // handler moves focus within the row.
            if (navIdx >= 0 && firstColumn(f)) {
                highlightNav(navSection[navIdx]);
                navItems[navIdx].requestFocus();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean isInNav(View f) {
        View v = f;
        while (v != null) {
            if (v == navPanel) return true;
            // Stops at the view root, whose parent is not a View.
            if (!(v.getParent() instanceof View)) return false;
            v = (View) v.getParent();
        }
        return false;
    }

    /** 当前焦点落在第几个分区网格（0-3）；不在网格中返回 -1 */
    private int rvIndexOf(View v) {
        View cur = v;
        while (cur != null) {
            for (int i = 0; i < rvs.length; i++) if (cur == rvs[i]) return i;
            if (!(cur.getParent() instanceof View)) return -1;
            cur = (View) cur.getParent();
        }
        return -1;
    }

    /** 焦点是否为某个网格当前的第一个子项——从网格按左回导航时只在首列生效 */
    private boolean firstColumn(View v) {
        for (RecyclerView rv : rvs) {
            // indexOfChild looks only at attached children, so after horizontal scrolling the
            // leftmost bound tile counts as first, not necessarily adapter position 0.
            if (rv.indexOfChild(v) == 0) return true;
        }
        return false;
    }

    /** 当前焦点落在第几个左侧菜单项；不是导航项则 -1 */
    private int navIndexOf(View v) {
        for (int i = 0; i < navItems.length; i++) if (navItems[i] == v) return i;
        return -1;
    }

    /** rvIndexOf 的菜单项版本：把 rvIndex 映射到 navSection/navItems 的下标 */
    private int navIndexForRv(int rvIndex) {
        if (rvIndex < 0) return -1;
        // 最近播放=首页(0)；歌手/专辑/歌单在菜单中各占一项
        if (rvIndex == 0) return 0;                 // 首页
        // The offset of 2 skips the all-songs and search entries at menu positions 1 and 2.
        return rvIndex + 2;                         // 歌手(1)→3, 专辑(2)→4, 歌单(3)→5
    }

    private void openPlayer(String kind, String id, String name, int start) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("kind", kind);
        i.putExtra("id", id);
        i.putExtra("name", name);
        // For the recent row, start is the tile's position in the recent list and id is empty.
        i.putExtra("index", start);
        startActivity(i);
    }

    private void openList(String kind, String id, String name) {
        Intent i = new Intent(this, ListActivity.class);
        i.putExtra("kind", kind);
        i.putExtra("id", id);
        i.putExtra("name", name);
        startActivity(i);
    }

    private void confirmLogout() {
        new AlertDialog.Builder(this)
                .setTitle("退出登录")
                .setMessage("退出后需要重新登录飞牛音乐，确定？")
                .setPositiveButton("退出", (d, w) -> {
                    // Logs out and clears the shared cache before opening setup in edit mode.
                    // finish then removes the home screen from the back stack.
                    OfficialApi.logout(this);
                    source.clear();
                    Intent i = new Intent(this, SetupActivity.class);
                    i.putExtra("edit", true);
                    startActivity(i);
                    finish();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 登录失效时弹窗：肯定=打开登录页重新登录；否定=关闭弹窗，之后可再次提醒 */
    private void promptRelogin() {
        // Ignores repeated auth failures while a dialog is already open or the activity is
        // closing.
        if (isFinishing() || authPrompted) return;
        authPrompted = true;
        new AlertDialog.Builder(this)
                .setTitle("登录已失效")
                .setMessage("飞牛音乐的登录凭据需要更新。重新登录后会直接回到当前页面，不用手动退出。")
                .setPositiveButton("重新登录", (d, w) -> {
                    // Reset before launching login so a later failure can prompt again.
                    // onActivityResult also resets it.
                    authPrompted = false;
                    startActivityForResult(new Intent(this, LoginActivity.class), REQ_LOGIN);
                })
                .setNegativeButton("以后再说", (d, w) -> authPrompted = false)
                .setOnCancelListener(d -> authPrompted = false)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_LOGIN) {
            // Reset whatever the result. Only RESULT_OK clears the cache and forces a reload.
            authPrompted = false;
            if (resultCode == RESULT_OK) {      // 已重新登录 → 清旧缓存强刷一次
                // Clearing first drops data loaded under the old session before the forced load
                // refills it.
                source.clear();
                refreshHeaderTexts();
                load(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes every activity in the task instead of returning to an earlier screen.
        finishAffinity();
    }
}
