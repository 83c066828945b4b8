/*
 * Plays a queue of tracks streamed over HTTP with a login cookie header, full screen, showing
 * cover art, metadata, a progress bar and synced lyrics. onCreate reads the queue selection from
 * the intent and takes tracks from OfficialMusicSource, fetching them first when none are cached.
 * From then on, every track change (buttons, remote keys, the queue dialog, completion) sets index
 * and calls render() then play(). play() builds a fresh MediaPlayer for tracks[index], and the
 * prepared flag gates every later player call. A main-thread Handler drives the position ticker
 * and a periodic queue refresh, and onDestroy removes both.
 */
package com.quanotra.miyintv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 全屏播放器（官方在线）。
 *
 * 暂停/上一首/下一首 + 循环模式（列表循环/单曲/顺序）+ 随机播放
 * + 快退/快进 10 秒（遥控左右长按）。*/
public class PlayerActivity extends Activity {
    /**
     * Interval of the ticker that refreshes position text, progress bar and lyrics highlight while
     * a stream is prepared.
     */
    private static final int TICK_MS = 500;
    /** 后台队列刷新间隔（5 分钟）。 */
    private static final long QUEUE_REFRESH_MS = 5 * 60 * 1000L;
    /**
     * Guards startQueueRefresh, which onResume calls on every return to the foreground, so only
     * one refresher chain is ever posted.
     */
    private boolean queueRefreshOn = false;
    private void startQueueRefresh() {
        if (queueRefreshOn) return;
        queueRefreshOn = true;
        handler.postDelayed(queueRefresher, QUEUE_REFRESH_MS);
    }
    /**
     * Reposts itself every QUEUE_REFRESH_MS; while finishing it skips the fetch but keeps
     * reposting until onDestroy clears the handler.
     */
    private final Runnable queueRefresher = new Runnable() {
        @Override public void run() {
            if (!isFinishing()) ensureFullQueue();
            handler.postDelayed(this, QUEUE_REFRESH_MS);
        }
    };

    /**
     * Stored as an int in prefs; loadPlayerPrefs resets any value outside 0..2 to REPEAT_ALL, and
     * the repeat button cycles ALL → ONE → OFF → ALL.
     */
    private static final int REPEAT_ALL = 0;  // 全部循环（到底回到第一首）
    private static final int REPEAT_ONE = 1;  // 单曲循环
    private static final int REPEAT_OFF = 2;  // 顺序播放（到底停止）

    /**
     * Bound to the main looper, so the ticker, the refresher and their view updates all run on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FrameLayout coverBox; private ImageView cover, pageBg; private TextView letter;
    private TextView tvTitle, tvArtist, tvAlbum, tvCur, tvTotal, tvState;
    private SeekBar progress; private LyricsView lyrics;
    private TextView btnPrev, btnPlay, btnNext, btnRepeat, btnBack10, btnFwd10,
            btnShuffle, btnLyrics, btnClose, btnQueue;

    /**
     * The live queue that index points into; ensureFullQueue may replace its contents while a
     * track plays.
     */
    private final List<Track> tracks = new ArrayList<>();
    private final Random random = new Random();
    /**
     * prepared is true only from the OnPrepared callback until the next play() or release;
     * getDuration, seekTo and start are called only while it holds.
     */
    private MediaPlayer player; private int index = 0; private boolean playing = false, prepared = false;
    /**
     * lyricSeq is bumped on each loadLyrics call so that lyric responses for an earlier track are
     * dropped.
     */
    private String lastError = null; private int lyricSeq = 0; private boolean tickerOn = false;

    // 播放模式（持久化）
    private int repeatMode = REPEAT_ALL;
    private boolean shuffle = false;
    private boolean lyricsVisible = true;
    /**
     * Lyrics are shown only when this and lyricsVisible are both true.
     */
    private boolean hasLyrics = false;   // 当前曲是否真的拿到歌词

    // 队列来源（用于重取完整列表）
    private String kind = "recent", sourceId = "", name = "";

    /**
     * Time of the last long-press seek, used to allow at most one 10 s jump per 250 ms while a
     * D-pad key repeats.
     */
    private long lastSeekAt = 0;

    /**
     * Progress is scaled to 0..1000 with long arithmetic: pos 30000 ms of dur 240000 ms gives 125.
     * In int arithmetic, pos * 1000 would overflow once pos passes about 2147483 ms (roughly 35
     * minutes).
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            // Skipped while the stream prepares: getDuration() would then put the player in its
            // error state.
            if (player != null && prepared) {
                try {
                    int pos = player.getCurrentPosition(), dur = player.getDuration();
                    tvCur.setText(fmt(pos / 1000.0));
                    if (dur > 0) { progress.setProgress((int) (pos * 1000L / dur)); tvTotal.setText(fmt(dur / 1000.0)); }
                    lyrics.update(pos);
                } catch (Exception ignored) {}
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        coverBox = findViewById(R.id.coverBox); cover = findViewById(R.id.cover);
        pageBg = findViewById(R.id.pageBg); letter = findViewById(R.id.coverLetter);
        tvTitle = findViewById(R.id.tvTitle); tvArtist = findViewById(R.id.tvArtist);
        tvAlbum = findViewById(R.id.tvAlbum); tvCur = findViewById(R.id.tvCur);
        tvTotal = findViewById(R.id.tvTotal); tvState = findViewById(R.id.tvState);
        progress = findViewById(R.id.progress); lyrics = findViewById(R.id.lyrics);
        btnPrev = findViewById(R.id.btnPrev); btnPlay = findViewById(R.id.btnPlay);
        btnNext = findViewById(R.id.btnNext); btnRepeat = findViewById(R.id.btnRepeat);
        btnBack10 = findViewById(R.id.btnBack10); btnFwd10 = findViewById(R.id.btnFwd10);
        btnShuffle = findViewById(R.id.btnShuffle); btnLyrics = findViewById(R.id.btnLyrics);
        btnClose = findViewById(R.id.btnClose); btnQueue = findViewById(R.id.btnQueue);

        // Prefs are loaded before the button labels are set, so the labels show the saved modes.
        loadPlayerPrefs();
        bindButtons();
        updateRepeatBtn(); updateShuffleBtn(); updateLyricsBtn();

        Intent it = getIntent();
        // Each extra may be absent and come back null; the null checks below supply the defaults.
        kind = it == null ? "recent" : it.getStringExtra("kind");
        name = it == null ? "" : it.getStringExtra("name");
        sourceId = it == null ? null : it.getStringExtra("id");
        int playIndex = it == null ? 0 : it.getIntExtra("index", 0);
        if (kind == null) kind = "recent";
        if (name == null) name = "";
        // When no id is given, the name doubles as the source id for both lookup and loading.
        if (sourceId == null || sourceId.isEmpty()) sourceId = name;

        OfficialMusicSource osrc = OfficialMusicSource.get();
        tracks.addAll(osrc.tracks(kind, sourceId, name));
        if (tracks.isEmpty() && "recent".equals(kind)) tracks.addAll(osrc.recent());
        // Clamps the requested start position to the list: playIndex 7 with 5 tracks gives 4, and
        // an empty list gives 0.
        index = Math.max(0, Math.min(playIndex, Math.max(0, tracks.size() - 1)));
        // With nothing cached, the list is loaded asynchronously and the callback renders and
        // plays. The ticker is then started by the prepared listener rather than here, and
        // ensureFullQueue runs inside the callback.
        if (tracks.isEmpty()) {
            Bi.set(tvTitle, "正在加载歌曲…", "Loading songs…");
            Bi.set(tvState, "从服务器取列表…", "Fetching list…");
            osrc.loadKind(kind, sourceId, (ok, err, msg) -> {
                tracks.clear();
                tracks.addAll(osrc.tracks(kind, sourceId, name));
                if (tracks.isEmpty()) {
                    Bi.set(tvTitle, "没有可播放的歌曲", "No playable songs");
                    tvState.setText(err == OfficialApi.E_AUTH
                            ? "登录已失效，请重新登录" : (msg != null ? msg : "请先登录并同步音乐库"));
                    return;
                }
                // Clamped again against the freshly loaded list, whose size the first clamp could
                // not know.
                index = Math.max(0, Math.min(playIndex, tracks.size() - 1));
                render(); play();
                ensureFullQueue();
            });
            return;
        } else {
            // Here the ticker starts at once; the ticker itself skips work until the stream is
            // prepared.
            render(); play(); startTicker();
        }
        ensureFullQueue();
    }

    /** 异步请求完整队列；失败/超时或数量未变时保持当前队列。 */
    private void ensureFullQueue() {
        OfficialMusicSource osrc = OfficialMusicSource.get();
        // The size is captured when the request is sent; if the reloaded list has the same size,
        // the current queue is left untouched.
        int before = tracks.size();
        osrc.loadFullQueue(kind, sourceId, (ok, err, msg) -> {
            if (!ok) return;  // 失败/超时保持现队列
            List<Track> full = osrc.tracks(kind, sourceId, name);
            if (full.size() == before) return;  // 已完整
            // Keeps the playing track and finds it again by id in the new list, so index follows
            // the song rather than its old position. If no id matches, or the id is null, index
            // keeps its old value, clamped to the new list.
            Track cur = tracks.isEmpty() ? null : tracks.get(index);
            tracks.clear(); tracks.addAll(full);
            // Example: with old index 12 and a new list of 10 tracks, index becomes 9 unless the
            // id search below finds the song.
            index = Math.max(0, Math.min(index, tracks.size() - 1));
            if (cur != null) {
                for (int i = 0; i < tracks.size(); i++) {
                    if (cur.id != null && cur.id.equals(tracks.get(i).id)) { index = i; break; }
                }
            }
            Bi.set(tvState, "队列已加载 " + tracks.size() + " 首",
                    "Queue: " + tracks.size() + " tracks");
            Log.i("MiyinTV", "playlist ready: " + tracks.size() + " tracks (kind=" + kind + ")");
        });
    }

    private void bindButtons() {
        btnPrev.setOnClickListener(v -> prev());
        btnPlay.setOnClickListener(v -> toggle());
        btnNext.setOnClickListener(v -> next(false));

        btnRepeat.setOnClickListener(v -> {
            // Cycles the repeat mode, then persists it and relabels the button before the toast
            // reports the new mode.
            repeatMode = (repeatMode == REPEAT_ALL) ? REPEAT_ONE
                    : (repeatMode == REPEAT_ONE) ? REPEAT_OFF : REPEAT_ALL;
            savePlayerPrefs(); updateRepeatBtn();
            toast("循环模式：" + repeatLabel());
        });

        btnShuffle.setOnClickListener(v -> {
            shuffle = !shuffle; savePlayerPrefs(); updateShuffleBtn();
            toast(shuffle ? "随机播放：开" : "随机播放：关");
        });

        btnBack10.setOnClickListener(v -> seekBy(-10_000));
        btnFwd10.setOnClickListener(v -> seekBy(10_000));

        btnLyrics.setOnClickListener(v -> {
            lyricsVisible = !lyricsVisible; savePlayerPrefs(); updateLyricsBtn(); applyLyricsVisibility();
        });

        btnClose.setOnClickListener(v -> finish());
        btnQueue.setOnClickListener(v -> showQueue());

        // The bar works in per mille, like the ticker: prog 250 of dur 200000 ms seeks to 50000
        // ms. Each user change seeks at once, and releasing the thumb seeks once more to the final
        // position.
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int prog, boolean fromUser) {
                if (fromUser && player != null && prepared) {
                    try {
                        int dur = player.getDuration();
                        if (dur > 0) {
                            int target = (int) (dur * (prog / 1000.0f));
                            player.seekTo(target);
                            tvCur.setText(fmt(target / 1000.0));
                            lyrics.update(target);
                        }
                    } catch (Exception ignored) {}
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {
                try {
                    if (player != null && prepared) player.seekTo((int) (player.getDuration() * (s.getProgress() / 1000.0f)));
                } catch (Exception ignored) {}
            }
        });
    }

    // ---------- 偏好 ----------

    private SharedPreferences prefs() { return getSharedPreferences("player", MODE_PRIVATE); }
    /**
     * Each value falls back to its default when missing; an out-of-range repeat value is reset
     * afterwards.
     */
    private void loadPlayerPrefs() {
        repeatMode = prefs().getInt("repeat", REPEAT_ALL);
        shuffle = prefs().getBoolean("shuffle", false);
        lyricsVisible = prefs().getBoolean("lyrics", true);
        if (repeatMode < 0 || repeatMode > 2) repeatMode = REPEAT_ALL;
    }
    /**
     * apply() writes asynchronously, so toggling a mode never blocks the UI thread.
     */
    private void savePlayerPrefs() {
        prefs().edit().putInt("repeat", repeatMode).putBoolean("shuffle", shuffle)
                .putBoolean("lyrics", lyricsVisible).apply();
    }
    private String repeatLabel() {
        return repeatMode == REPEAT_ONE ? "单曲循环"
                : repeatMode == REPEAT_OFF ? "顺序播放" : "列表循环";
    }
    private String repeatLabelEn() {
        return repeatMode == REPEAT_ONE ? "Single"
                : repeatMode == REPEAT_OFF ? "Sequential" : "List loop";
    }
    private String repeatIcon() {
        return repeatMode == REPEAT_ONE ? "🔂" : repeatMode == REPEAT_OFF ? "➡" : "🔁";
    }

    private void updateRepeatBtn() {
        Bi.set(btnRepeat, repeatIcon() + " " + repeatLabel(),
                repeatIcon() + " " + repeatLabelEn());
    }
    private void updateShuffleBtn() {
        Bi.set(btnShuffle, shuffle ? "🔀 随机开" : "🔀 随机关",
                shuffle ? "Shuffle on" : "Shuffle off");
    }
    private void updateLyricsBtn() {
        Bi.set(btnLyrics, lyricsVisible ? "歌词 开" : "歌词 关",
                lyricsVisible ? "Lyrics on" : "Lyrics off");
        // Dims the lyrics button while lyrics are off, in addition to its text.
        btnLyrics.setAlpha(lyricsVisible ? 1f : 0.6f);
    }
    private void applyLyricsVisibility() {
        // GONE rather than INVISIBLE, so the layout reclaims the space when there are no lyrics to
        // show.
        lyrics.setVisibility(lyricsVisible && hasLyrics ? View.VISIBLE : View.GONE);
    }
    private void updatePlayBtn() {
        Bi.set(btnPlay, playing ? "⏸ 暂停" : "▶ 播放",
                playing ? "Pause" : "Play");
    }

    // ---------- 播放 ----------

    private void play() {
        if (tracks.isEmpty()) return;
        Track t = tracks.get(index);
        // The old player is released and both flags are cleared first, so the ticker, toggle and
        // seeks ignore the new player until it reports prepared.
        releasePlayer(); playing = false; prepared = false;
        Bi.set(tvState, "缓冲中…", "Buffering…"); lastError = null;
        String cookie = OfficialApi.cookieHeader(this);
        // Without a cookie no player is created, so player stays null and a later toggle calls
        // play() again.
        if (cookie == null) { Bi.set(tvState, "未登录，无法播放", "Not signed in");
            lastError = "未登录，请先到设置登录飞牛音乐"; return; }
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            String stream = OfficialApi.streamUrl(this, t.id);
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);
            player.setDataSource(this, Uri.parse(stream), headers);
            // Playback begins only here after prepareAsync; startTicker is a no-op if the ticker
            // already runs.
            player.setOnPreparedListener(mp -> { prepared = true; playing = true; Bi.set(tvState, "正在播放", "Playing"); mp.start();
                progress.setProgress(0); updatePlayBtn(); startTicker(); });
            player.setOnCompletionListener(mp -> onTrackComplete());
            // Returning true marks the error as handled, so MediaPlayer does not go on to call the
            // completion listener and onTrackComplete does not skip ahead.
            player.setOnErrorListener((mp, what, extra) -> { playing = false; updatePlayBtn();
                Bi.set(tvState, "播放失败", "Playback failed");
                lastError = "播放失败（错误码 " + what + "/" + extra + "）\n若为登录失效，请到设置重新登录"; return true; });
            player.prepareAsync();
        } catch (Exception e) {
            Bi.set(tvState, "播放失败", "Playback failed");
            lastError = e.getMessage() != null ? e.getMessage() : "播放失败";
        }
    }

    /** 播完一首后按单曲循环 / 随机 / 列表循环 / 顺序播放决定下一步。 */
    private void onTrackComplete() {
        // REPEAT_ONE takes priority over shuffle. With shuffle on, the end of the list is never
        // reached, so playback continues even in REPEAT_OFF.
        if (tracks.isEmpty()) return;
        if (repeatMode == REPEAT_ONE) { play(); return; }
        if (shuffle) { next(true); return; }
        // 普通播放：先尝试下一首
        if (index + 1 < tracks.size()) { index++; render(); play(); return; }
        // 已到末尾
        if (repeatMode == REPEAT_ALL) { index = 0; render(); play(); return; }
        // REPEAT_OFF：停止
        playing = false; updatePlayBtn(); Bi.set(tvState, "播放结束", "Finished");
    }

    /**
     * Exceptions from reset or release are ignored, and the field is nulled regardless so the next
     * play() starts clean.
     */
    private void releasePlayer() {
        if (player != null) { try { player.reset(); player.release(); } catch (Exception ignored) {} player = null; }
    }

    /**
     * A null player means the last play() returned before creating one, so a new attempt is made.
     */
    private void toggle() {
        if (player == null) { play(); return; }
        // Until the stream is prepared, the prepared listener starts it; start() before that fails.
        if (!prepared) return;
        try {
            if (player.isPlaying()) { player.pause(); playing = false; Bi.set(tvState, "已暂停", "Paused"); }
            else { player.start(); playing = true; Bi.set(tvState, "正在播放", "Playing"); }
            updatePlayBtn();
        } catch (Exception ignored) {}
    }

    /**
     * The target is clamped to 0..duration: at pos 5000 ms, a -10000 ms jump lands on 0, and near
     * the end a forward jump stops at dur.
     */
    private void seekBy(int ms) {
        if (player == null || !prepared) return;
        try {
            int dur = player.getDuration();
            int target = Math.max(0, Math.min(dur, player.getCurrentPosition() + ms));
            player.seekTo(target);
            tvCur.setText(fmt(target / 1000.0));
            lyrics.update(target);
            toast(ms > 0 ? "快进 10 秒" : "快退 10 秒");
        } catch (Exception ignored) {}
    }

    /**
     * Without shuffle the index wraps backwards: index 0 of 5 tracks becomes 4.
     */
    private void prev() {
        if (tracks.isEmpty()) return;
        if (shuffle && tracks.size() > 1) { index = randomIndex(); }
        else { index = (index - 1 + tracks.size()) % tracks.size(); }
        render(); play();
    }

    /** 下一首；随机模式下随机选一首，不受循环模式影响 */
    private void next(boolean fromCompletion) {
        // Without shuffle the index wraps forward: index 4 of 5 tracks becomes 0. This is why
        // REPEAT_OFF stops only at natural completion.
        if (tracks.isEmpty()) return;
        if (shuffle && tracks.size() > 1) { index = randomIndex(); }
        else { index = (index + 1) % tracks.size(); }
        render(); play();
    }

    /**
     * Draws from size-1 slots and shifts draws at or above index up by one. With size 5 and index
     * 2, r = 2 gives 3 and r = 1 stays 1, so the current track is never chosen. Math.max keeps the
     * bound at least 1 for a single-track list.
     */
    private int randomIndex() {
        // 随机到下一首但避免当前首
        int r = random.nextInt(Math.max(1, tracks.size() - 1));
        return r >= index ? r + 1 : r;
    }

    // ---------- 渲染 ----------

    private void render() {
        // Shows tracks[index] and resets the time, progress and state for it; play() is called
        // separately by each caller.
        if (tracks.isEmpty()) return;
        Track t = tracks.get(index);
        // The album name, or the title when there is no album, is passed to Art.decorate for the
        // placeholder cover.
        Art.decorate(coverBox, letter, t.displayAlbum().isEmpty() ? t.title : t.displayAlbum(), 24f);
        // Fetches the cover at 640 for the cover view and at 320 for the page background. Without
        // a cover both images are cleared and the letter placeholder stays visible.
        if (t.hasCover) { ImageLoader.load(OfficialApi.coverUrl(this, t.coverId, 640), cover, letter);
            if (pageBg != null) ImageLoader.load(OfficialApi.coverUrl(this, t.coverId, 320), pageBg, null); }
        else { cover.setImageDrawable(null); if (pageBg != null) pageBg.setImageDrawable(null); letter.setVisibility(View.VISIBLE); }
        tvTitle.setText(t.title); tvArtist.setText(t.displayArtist());
        String album = t.displayAlbum();
        // Builds e.g. "Album  ·  quality  ·  队列 12 首"; the album part is dropped when empty, and
        // the queue count appears only for more than one track.
        String meta = (album.isEmpty() ? "" : album + "  ·  ") + t.qualityLabel();
        if (tracks.size() > 1) meta += "  ·  队列 " + tracks.size() + " 首";
        tvAlbum.setText(meta);
        // fmt takes seconds, so t.duration is treated as seconds here, while the ticker later
        // overwrites this from the player's milliseconds.
        tvTotal.setText(t.duration > 0 ? fmt(t.duration) : "--:--"); tvCur.setText("0:00"); progress.setProgress(0);
        Bi.set(tvState, "加载中…", "Loading…");
        updatePlayBtn();
        loadLyrics(t);
    }

    private void loadLyrics(Track t) {
        // Lyrics are cleared and hidden before the request, so the previous track's lines never
        // show against the new song.
        final int seq = ++lyricSeq; hasLyrics = false; lyrics.setLrc(""); applyLyricsVisibility();
        if (t.id == null || t.id.isEmpty()) return;
        OfficialApi.run2(new OfficialApi.Res<OfficialApi.Lyric>() {
            @Override public void ok(OfficialApi.Lyric l) {
                // A response whose seq no longer matches belongs to a track that has since been
                // replaced.
                if (seq != lyricSeq || isFinishing()) return;
                if (l == null || l.content.trim().isEmpty()) {
                    hasLyrics = false; applyLyricsVisibility(); return;
                }
                lyrics.setLrc(l.content, l.offset); hasLyrics = true; applyLyricsVisibility();
                // Jumps the lyrics to the current position at once instead of waiting up to one
                // tick.
                if (player != null) { try { lyrics.update(player.getCurrentPosition()); } catch (Exception ignored) {} }
            }
            @Override public void err(int code, String msg) {
                if (seq != lyricSeq) return;
                hasLyrics = false; applyLyricsVisibility();
            }
        }, () -> OfficialApi.fetchLyric(this, t.id));
    }

    private String fmt(double sec) {
        // Rounds to whole seconds and floors negatives at zero: 125.6 s gives "2:06", and -3 gives
        // "0:00".
        int s = (int) Math.max(0, Math.round(sec)); return String.format("%d:%02d", s / 60, s % 60);
    }
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // ---------- 遥控 / 生命周期 ----------

    private void showQueue() {
        if (tracks.isEmpty()) return;
        String[] items = new String[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            // The playing entry is marked with ▶; other rows are padded with spaces so the titles
            // line up.
            items[i] = (i == index ? "▶ " : "   ") + t.title
                    + (t.artist == null || t.artist.isEmpty() ? "" : " — " + t.artist);
        }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(Bi.build("播放列表", "Playlist", false));
        b.setItems(items, (d, which) -> {
            // The list may have been replaced by ensureFullQueue while the dialog was open, so the
            // chosen position is checked against it.
            if (which < 0 || which >= tracks.size()) return;
            index = which; render(); play();
        });
        b.setNegativeButton(Bi.build("关闭", "Close", false), null);
        b.show();
    }

    /**
     * Idempotent through tickerOn, so the onCreate and prepared paths can both call it without
     * posting the ticker twice.
     */
    private void startTicker() { if (tickerOn) return; tickerOn = true; handler.postDelayed(ticker, TICK_MS); }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK: toggle(); return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT: next(false); return true;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS: prev(); return true;
            // A repeat count above 0 means the key is held. A single press falls through to super
            // so D-pad focus navigation still works.
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // 长按左键 → 快退 10s；短按交给焦点导航
                if (event.getRepeatCount() > 0) {
                    long now = System.currentTimeMillis();
                    if (now - lastSeekAt > 250) { lastSeekAt = now; seekBy(-10_000); }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getRepeatCount() > 0) {
                    long now = System.currentTimeMillis();
                    if (now - lastSeekAt > 250) { lastSeekAt = now; seekBy(10_000); }
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: return super.onKeyDown(keyCode, event);
            // The menu key toggles lyrics exactly like the lyrics button, including saving the
            // preference.
            case KeyEvent.KEYCODE_MENU: lyricsVisible = !lyricsVisible; savePlayerPrefs(); updateLyricsBtn();
                applyLyricsVisibility(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Shows the last playback error, if any, as a long toast before closing.
     */
    @Override public void onBackPressed() { if (lastError != null) Toast.makeText(this, lastError, Toast.LENGTH_LONG).show(); finish(); }
    /**
     * The player is not paused here, so audio continues while the activity is in the background.
     */
    @Override protected void onPause() { super.onPause(); /* 后台继续播放 */ }
    @Override protected void onResume() { super.onResume(); btnPlay.requestFocus(); startQueueRefresh(); }
    /**
     * Clears every pending callback, both the ticker and the queue refresher, before releasing the
     * player, so neither runs against a released player.
     */
    @Override protected void onDestroy() { tickerOn = false; handler.removeCallbacksAndMessages(null); releasePlayer(); super.onDestroy(); }
}
