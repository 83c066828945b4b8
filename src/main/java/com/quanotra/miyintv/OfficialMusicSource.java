/*
 * Keeps one shared in-memory copy of the music library fetched from the official API and serves it
 * to the UI through MusicSource. Each load method hands a fetch to OfficialApi.run2, parses the
 * JSON into Track or Group objects, then swaps the results into the lists or into trackCache while
 * holding the instance lock, and reports through Done. Readers get copies taken under the same
 * lock, so callers never hold the live lists. clear wipes all of it, which the login screen does
 * after a new sign-in.
 */
package com.quanotra.miyintv;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据源：飞牛音乐官方接口。
 *
 * 取数策略：
 *   1) 依次请求「最近播放 / 歌手 / 专辑 / 歌单」，部分失败时保留成功的部分；
 *   2) 最近=历史播放列表，为空时改用按 createdAt 倒序的歌曲列表。
 */
public class OfficialMusicSource implements MusicSource {

    /**
     * ok tells success; kind is 0 on success and the OfficialApi error kind on failure; msg is the
     * error text, or after a home load the partial-failure note.
     */
    public interface Done { void done(boolean ok, int kind, String msg); }

    private static OfficialMusicSource INSTANCE;
    public static synchronized OfficialMusicSource get() {
        if (INSTANCE == null) INSTANCE = new OfficialMusicSource();
        return INSTANCE;
    }

    private final List<Track> recent = new ArrayList<>();
    private final List<Group> artists = new ArrayList<>();
    private final List<Group> albums = new ArrayList<>();
    private final List<Group> playlists = new ArrayList<>();
    private final List<Track> allSongs = new ArrayList<>();
    /**
     * Track lists keyed "kind|id", for example "album|<guid>", "search|<query>", or "all|" for the
     * all-songs snapshot.
     */
    private final Map<String, List<Track>> trackCache = new HashMap<>();
    /**
     * Server-reported song total, which can exceed allSongs.size() when only some pages are
     * loaded.
     */
    private int allTotal = 0;

    private boolean homeLoaded = false;
    private String homeNote = "";
    /**
     * Wall-clock millis of the last successful loadHome; 0 after clear.
     */
    private long homeAt = 0L;

    public boolean homeLoaded() { return homeLoaded; }
    public long homeAt() { return homeAt; }
    public String homeNote() { return homeNote; }
    public int allTotal() { return allTotal; }

    private static Context ctx() { return OfficialApi.app(); }

    /**
     * Missing fields fall back to empty strings or zero. Duration arrives in milliseconds and is
     * stored in seconds (215000 gives 215.0); a year of literal "null" text is skipped, and the
     * album cover is used when the track has none.
     */
    static Track parseTrack(JSONObject o) {
        Track t = new Track();
        t.id = o.optString("guid", "");
        t.title = o.optString("title", "");
        t.coverId = o.optString("coverId", "");
        t.hasCover = t.coverId != null && !t.coverId.isEmpty();
        t.duration = o.optLong("duration", 0) / 1000.0;
        t.addedAt = o.optLong("createdAt", 0);
        String year = o.optString("year", "");
        if (year != null && !year.isEmpty() && !"null".equals(year)) t.year = year;

        JSONObject album = o.optJSONObject("album");
        if (album != null) {
            t.album = album.optString("name", "");
            if (t.coverId == null || t.coverId.isEmpty()) {
                t.coverId = album.optString("coverId", "");
                t.hasCover = t.coverId != null && !t.coverId.isEmpty();
            }
        }
        JSONArray artists = o.optJSONArray("artists");
        if (artists != null && artists.length() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < artists.length(); i++) {
                JSONObject a = artists.optJSONObject(i);
                if (a == null) continue;
                String nm = a.optString("name", "");
                if (nm.isEmpty()) continue;
                // Names are joined with " / ", skipping nameless entries: artists A and B give "A
                // / B".
                if (sb.length() > 0) sb.append(" / ");
                sb.append(nm);
            }
            t.artist = sb.toString();
        }
        JSONObject spec = o.optJSONObject("audioSpec");
        if (spec != null) {
            t.ext = spec.optString("format", "");
            t.bitrate = spec.optInt("bitrate", 0);
            t.samplerate = spec.optInt("sampleRate", 0);
            t.bits = spec.optInt("bitDepth", 0);
            t.size = spec.optLong("size", 0);
            String path = spec.optString("path", "");
            // The folder is the path up to its last slash: "/music/x/song.flac" gives "/music/x";
            // a file directly under "/" (slash at index 0) leaves folder unset.
            int p = path.lastIndexOf('/');
            if (p > 0) t.folder = path.substring(0, p);
        }
        return t;
    }

    private static List<Track> parseTracks(JSONObject json) {
        List<Track> out = new ArrayList<>();
        for (JSONObject o : OfficialApi.listOf(json)) out.add(parseTrack(o));
        return out;
    }

    /** 首页加载：依次拉取最近/歌手/专辑/歌单；全部失败才报错，鉴权失败直接抛出。 */
    public void loadHome(Done done) {
        OfficialApi.run2(new OfficialApi.Res<Integer>() {
            @Override public void ok(Integer value) {
                homeLoaded = true;
                homeAt = System.currentTimeMillis();
                done.done(true, 0, homeNote);
            }
            @Override public void err(int kind, String msg) { done.done(false, kind, msg); }
        }, () -> {
            int ok = 0;
            // E_UNKNOWN is the kind kindOf gives to exceptions that are not OfficialApi.Fail.
            int lastKind = OfficialApi.E_UNKNOWN;
            String lastMsg = null;
            List<Track> newRecent = null;
            List<Group> newArtists = null, newAlbums = null, newPlaylists = null;
            // Each of the four fetches runs even if an earlier one failed; only the first non-auth
            // failure's kind and message are kept for reporting.
            try {
                newRecent = fetchRecent();
                ok++;
            } catch (Exception e) {
                // An auth failure (E_AUTH) aborts the whole load instead of counting as a partial
                // failure.
                if (isAuth(e)) throw e;
                lastKind = kindOf(e); lastMsg = e.getMessage();
            }
            try {
                newArtists = fetchGroups("/artist/list", "artist", 80);
                ok++;
            } catch (Exception e) {
                if (isAuth(e)) throw e;
                if (lastMsg == null) { lastKind = kindOf(e); lastMsg = e.getMessage(); }
            }
            try {
                newAlbums = fetchGroups("/album/list", "album", 80);
                ok++;
            } catch (Exception e) {
                if (isAuth(e)) throw e;
                if (lastMsg == null) { lastKind = kindOf(e); lastMsg = e.getMessage(); }
            }
            try {
                newPlaylists = fetchGroups("/playlist/list", "playlist", 80);
                ok++;
            } catch (Exception e) {
                if (isAuth(e)) throw e;
                if (lastMsg == null) { lastKind = kindOf(e); lastMsg = e.getMessage(); }
            }

            // Throws only when all four fetches failed; with one to three successes the load still
            // reports success and homeNote carries the first error.
            if (ok == 0 && lastMsg != null) throw new OfficialApi.Fail(lastKind, lastMsg);

            synchronized (OfficialMusicSource.this) {
                // A list whose fetch failed keeps its previous contents instead of being emptied.
                // Example: if only albums fails, ok is 3, albums keeps its old entries and
                // homeNote is "部分内容加载失败：" plus that message.
                if (newRecent != null) { recent.clear(); recent.addAll(newRecent); }
                if (newArtists != null) { artists.clear(); artists.addAll(newArtists); }
                if (newAlbums != null) { albums.clear(); albums.addAll(newAlbums); }
                if (newPlaylists != null) { playlists.clear(); playlists.addAll(newPlaylists); }
                homeNote = ok < 4 ? "部分内容加载失败：" + lastMsg : "";
            }
            return ok;
        });
    }

    /** 全部歌曲分页。append=false 时先清空。 */
    public void loadAllSongs(int page, int pageSize, boolean append, Done done) {
        OfficialApi.run2(new OfficialApi.Res<Integer>() {
            @Override public void ok(Integer value) { done.done(true, 0, null); }
            @Override public void err(int kind, String msg) { done.done(false, kind, msg); }
        }, () -> {
            // Sorted by title ascending; allSongs either restarts with this page or grows by it,
            // so three appended pages of 200 give 600 entries.
            JSONObject json = OfficialApi.trackList(page, pageSize, "title,asc");
            List<Track> batch = parseTracks(json);
            synchronized (OfficialMusicSource.this) {
                if (!append) allSongs.clear();
                allSongs.addAll(batch);
                allTotal = OfficialApi.totalOf(json);
                // Keeps the "all|" cache entry in step with allSongs as a separate copy.
                trackCache.put("all|", new ArrayList<>(allSongs));
            }
            return batch.size();
        });
    }

    /** 预取某分类内容并缓存 [kind|id]。 */
    public void loadKind(String kind, String id, Done done) {
        OfficialApi.run2(new OfficialApi.Res<Integer>() {
            @Override public void ok(Integer value) { done.done(true, 0, null); }
            @Override public void err(int kind, String msg) { done.done(false, kind, msg); }
        }, () -> {
            List<Track> list;
            // "recent" refetches history, "all" fetches the first page only when no songs are
            // loaded yet, and other kinds go through fetchKindTracks, which yields an empty list
            // for kinds it does not handle.
            if ("recent".equals(kind)) {
                list = fetchRecent();
            } else if ("all".equals(kind)) {
                if (allSongs.isEmpty()) loadAllSongsSync();
                list = new ArrayList<>(allSongs);
            } else {
                list = fetchKindTracks(kind, id);
            }
            synchronized (OfficialMusicSource.this) {
                trackCache.put(kind + "|" + id, list);
            }
            return list.size();
        });
    }

    public void loadSearch(String query, Done done) {
        OfficialApi.run2(new OfficialApi.Res<Integer>() {
            @Override public void ok(Integer value) { done.done(true, 0, null); }
            @Override public void err(int kind, String msg) { done.done(false, kind, msg); }
        }, () -> {
            // Only the first 200 matches are fetched; the full set comes from loadFullQueue with
            // kind "search".
            JSONObject json = OfficialApi.searchTracks(query, 1, 200);
            List<Track> list = parseTracks(json);
            synchronized (OfficialMusicSource.this) {
                trackCache.put("search|" + query, list);
            }
            return list.size();
        });
    }

    /** 拉取分类的完整队列（分页直到 total），写入缓存。 */
    public void loadFullQueue(String kind, String id, Done done) {
        OfficialApi.run2(new OfficialApi.Res<Integer>() {
            @Override public void ok(Integer value) { done.done(true, 0, null); }
            @Override public void err(int kind, String msg) { done.done(false, kind, msg); }
        }, () -> {
            List<Track> all = new ArrayList<>();
            int page = 1;
            int total = 0;
            final int size = 200;
            // Pages of 200 are fetched until a page comes back empty, the collected count reaches
            // the server total, a page is short, or 500 pages have been read. Example: a total of
            // 450 gives pages of 200, 200 and 50, then stops on reaching 450. Any kind not listed
            // reads play history.
            while (page <= 500) {
                JSONObject json;
                if ("all".equals(kind)) {
                    json = OfficialApi.trackList(page, size, "title,asc");
                } else if ("artist".equals(kind)) {
                    json = OfficialApi.artistTracksPaged(id, "title,asc", page, size);
                } else if ("album".equals(kind)) {
                    json = OfficialApi.albumTracksPaged(id, page, size);
                } else if ("playlist".equals(kind)) {
                    json = OfficialApi.playlistTracksPaged(id, page, size);
                } else if ("search".equals(kind)) {
                    // The id of the "search" kind is the query, as in loadSearch.
                    json = OfficialApi.searchTracks(id, page, size);
                } else {
                    json = OfficialApi.historyList(page, size);
                }
                List<Track> batch = parseTracks(json);
                int t = OfficialApi.totalOf(json);
                // A response without a positive total keeps the last known one, so the total check
                // still works on later pages.
                if (t > 0) total = t;
                if (batch.isEmpty()) break;
                all.addAll(batch);
                if (total > 0 && all.size() >= total) break;
                if (batch.size() < size) break;
                page++;
            }
            synchronized (OfficialMusicSource.this) {
                // A full "all" load also replaces allSongs and sets allTotal, falling back to the
                // collected count when the server gave no total.
                if ("all".equals(kind)) {
                    allSongs.clear();
                    allSongs.addAll(all);
                    allTotal = total > 0 ? total : all.size();
                    trackCache.put("all|", new ArrayList<>(all));
                }
                trackCache.put(kind + "|" + id, new ArrayList<>(all));
            }
            return all.size();
        });
    }

    /**
     * Blocking load of the first 200 songs by title, used by loadKind from inside its run2 task.
     */
    private void loadAllSongsSync() throws Exception {
        JSONObject json = OfficialApi.trackList(1, 200, "title,asc");
        List<Track> list = parseTracks(json);
        synchronized (this) {
            allSongs.clear();
            allSongs.addAll(list);
            allTotal = OfficialApi.totalOf(json);
            trackCache.put("all|", new ArrayList<>(allSongs));
        }
    }

    private List<Track> fetchKindTracks(String kind, String id) throws Exception {
        if ("artist".equals(kind)) return parseTracks(OfficialApi.artistTracks(id, "title,asc"));
        if ("album".equals(kind)) return parseTracks(OfficialApi.albumTracks(id));
        // If the playlist track call fails with anything but an auth error, the playlist detail
        // endpoint is tried with up to 500 tracks; exceptions that are not OfficialApi.Fail pass
        // straight through.
        if ("playlist".equals(kind)) {
            try {
                return parseTracks(OfficialApi.playlistTracks(id));
            } catch (OfficialApi.Fail e) {
                if (e.kind == OfficialApi.E_AUTH) throw e;
                JSONObject json = OfficialApi.get(ctx(), "/playlist/detail",
                        OfficialApi.params("guid", id, "trackLimit", "500"));
                return parseTracks(json);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Takes the last 24 played tracks; a non-auth failure counts as empty history, and an empty
     * result is replaced by the 24 newest songs by createdAt. Errors from that fallback propagate.
     */
    private List<Track> fetchRecent() throws Exception {
        List<Track> list;
        try {
            list = parseTracks(OfficialApi.historyList(1, 24));
        } catch (OfficialApi.Fail e) {
            if (e.kind == OfficialApi.E_AUTH) throw e;
            list = new ArrayList<>();
        }
        if (list.isEmpty()) list = parseTracks(OfficialApi.trackList(1, 24, "createdAt,desc"));
        return list;
    }

    /**
     * Reads only the first page of size entries. Entries without a guid are dropped; unnamed
     * playlists get a placeholder name while unnamed artists and albums are dropped.
     */
    private List<Group> fetchGroups(String path, String kind, int size) throws Exception {
        List<Group> out = new ArrayList<>();
        Map<String, String> p = OfficialApi.params("page", "1", "size", String.valueOf(size));
        JSONObject json = OfficialApi.get(ctx(), path, p);
        for (JSONObject o : OfficialApi.listOf(json)) {
            String id = o.optString("guid", "");
            String name = o.optString("name", "");
            if (id.isEmpty()) continue;
            if ("playlist".equals(kind)) {
                if (name.isEmpty()) name = "未命名歌单";
            } else if (name.isEmpty()) continue;

            String sub;
            if ("artist".equals(kind)) {
                // For example 12 tracks and 2 albums give "12 首 · 2 张专辑".
                sub = o.optInt("trackCount", 0) + " 首 · " + o.optInt("albumCount", 0) + " 张专辑";
            } else if ("album".equals(kind)) {
                String artist = "";
                JSONArray arr = o.optJSONArray("artists");
                if (arr != null && arr.length() > 0 && arr.optJSONObject(0) != null) {
                    artist = arr.optJSONObject(0).optString("name", "");
                }
                int n = o.optInt("trackCount", 0);
                // Uses only the first listed artist; with no artist and 0 tracks the line is just
                // "未知歌手".
                sub = (artist.isEmpty() ? "未知歌手" : artist) + (n > 0 ? " · " + n + " 首" : "");
            } else {
                sub = o.optInt("trackCount", 0) + " 首";
            }
            out.add(new Group(kind, id, name, sub, o.optString("coverId", "")));
        }
        return out;
    }

    // E_AUTH 表示鉴权失败
    private static boolean isAuth(Exception e) {
        return e instanceof OfficialApi.Fail
                && ((OfficialApi.Fail) e).kind == OfficialApi.E_AUTH;
    }

    private static int kindOf(Exception e) {
        return e instanceof OfficialApi.Fail
                ? ((OfficialApi.Fail) e).kind
                : OfficialApi.E_UNKNOWN;
    }

    // ---- MusicSource ----
    @Override public List<Track> recent() {
        synchronized (this) { return new ArrayList<>(recent); }
    }
    @Override public List<Track> allSongs() {
        synchronized (this) { return new ArrayList<>(allSongs); }
    }
    @Override public List<Group> artists() {
        synchronized (this) { return new ArrayList<>(artists); }
    }
    @Override public List<Group> albums() {
        synchronized (this) { return new ArrayList<>(albums); }
    }
    @Override public List<Group> playlists() {
        synchronized (this) { return new ArrayList<>(playlists); }
    }

    @Override public List<Track> tracks(String kind, String id) {
        return tracks(kind, id, id);
    }

    /**
     * Lookup order: "all" returns allSongs; then kind|id in the cache; then kind|defaultId; then,
     * for "recent", the home recent list; otherwise an empty list. Each hit is returned as a copy.
     */
    public synchronized List<Track> tracks(String kind, String id, String defaultId) {
        if ("all".equals(kind)) return new ArrayList<>(allSongs);
        List<Track> hit = trackCache.get(kind + "|" + id);
        if (hit != null) return new ArrayList<>(hit);
        hit = trackCache.get(kind + "|" + defaultId);
        if (hit != null) return new ArrayList<>(hit);
        if ("recent".equals(kind)) return new ArrayList<>(recent);
        return new ArrayList<>();
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach the cache.
     */
    public synchronized void putTracks(String kind, String id, List<Track> list) {
        trackCache.put(kind + "|" + id, new ArrayList<>(list));
    }

    /**
     * Also resets homeLoaded, so homeLoaded() reports false until loadHome succeeds again.
     */
    public synchronized void clear() {
        recent.clear();
        artists.clear();
        albums.clear();
        playlists.clear();
        allSongs.clear();
        trackCache.clear();
        allTotal = 0;
        homeLoaded = false;
        homeNote = "";
        homeAt = 0L;
    }
}
