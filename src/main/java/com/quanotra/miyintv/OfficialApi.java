/*
 * Wraps a music server's JSON HTTP API for an Android client. Server address, token, user name and
 * status flags all live in one SharedPreferences file. Most requests go through get/post into
 * call, which reads the address and token from that file, signs the request with an authx header,
 * and turns HTTP, business-code and transport failures into a Fail with a kind. init must run
 * first: it sets the static context that prefs(null) and every list/search helper use, and it
 * migrates old keys. Login calls take an explicit server string and write nothing until saveLogin
 * stores the result. run/run2 move blocking calls onto a pool and deliver results on the main
 * thread.
 */
package com.quanotra.miyintv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfficialApi {

    public static final String DEFAULT_BASE = "";
    /**
     * Prepended to every apiPath in call and also part of the string signed in authxHeader, so
     * changing it alters both the URL and the signature.
     */
    public static final String API_PREFIX = "/music/api/v1";
    /**
     * The same name is used to send the token (cookieHeader, saveLogin) and to find it again in
     * WebView cookies (restoreTokenFromCookies).
     */
    public static final String COOKIE_NAME = "music-token";

    /**
     * Lets run2 deliver results and errors on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * At most four tasks run at once; further run/run2 tasks queue behind them.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    /**
     * Failure callback that gets only the text; run and checkLogin adapt Res to it by dropping the
     * kind.
     */
    public interface Cb<T> { void ok(T v); void err(String m); }

    /**
     * Set only by init and null before it, so prefs(null) and every helper that passes app depend
     * on init having run.
     */
    private static Context app;
    /**
     * Keeps the application context rather than the caller's, then copies legacy preference keys
     * into the current ones.
     */
    public static void init(Context c) { app = c.getApplicationContext(); migrateLegacy(app); }
    public static Context app() { return app; }

    /**
     * Failure callback that also gets one of the E_* kinds, as set by run2.
     */
    public interface Res<T> { void ok(T v); void err(int kind, String msg); }

    // 错误类型：授权失效 / 网络连接 / 接口返回 / 未知
    public static final int E_AUTH = 1, E_NET = 2, E_API = 3, E_UNKNOWN = 4;

    /**
     * Unknown codes keep the server text with the code appended: (7, "x") gives "x（7）", while (7,
     * "") gives "接口错误（7）".
     */
    public static String bizMessage(int code, String msg) {
        switch (code) {
            case 100002: return "参数不被接受（100002）";
            case 100005: return "资源不存在（100005）";
            case 100001: return "服务端内部错误（100001）";
            case 120001: return "登录失败或账号被临时保护（120001）";
            case 99999:  return "登录已失效，请重新登录";
            default:     return (msg == null || msg.isEmpty()) ? ("接口错误（" + code + "）") : (msg + "（" + code + "）");
        }
    }

    /**
     * Adds a kind-specific prefix. For example, run2 turns Fail(E_API, "HTTP 500") into "接口错误：HTTP
     * 500" and E_NET with an empty raw into "网络连接失败". E_AUTH and unknown kinds pass non-empty text
     * through unchanged.
     */
    public static String describe(int kind, String raw) {
        switch (kind) {
            case E_AUTH: return (raw == null || raw.isEmpty()) ? "登录已失效，请重新登录" : raw;
            case E_NET:  return "网络连接失败" + ((raw == null || raw.isEmpty()) ? "" : "：" + raw);
            case E_API:  return "接口错误" + ((raw == null || raw.isEmpty()) ? "" : "：" + raw);
            default:     return (raw == null || raw.isEmpty()) ? "未知错误" : raw;
        }
    }

    /**
     * Carries its kind so run2 can pass it to Res.err; the error paths of call and the login
     * methods throw this type.
     */
    public static class Fail extends Exception {
        public final int kind;
        public Fail(int kind, String msg) { super(msg); this.kind = kind; }
    }

    public static class AuthException extends Exception {
        public AuthException(String msg) { super(msg); }
    }

    /** 裸地址（无端口）补的默认端口 */
    public static final String ADDR_DEFAULT_PORT = ":5666";

    // ============== SP ==============
    public static SharedPreferences prefs(Context c) {
        // A null c falls back to app, so either c must be non-null or init must already have run.
        Context ctx = (c != null) ? c : app;
        return ctx.getSharedPreferences("miyintv", Context.MODE_PRIVATE);
    }
    /** 服务地址（去掉末尾 /） */
    public static String base(Context c) {
        String b = prefs(c).getString("music_base", DEFAULT_BASE);
        if (b == null) b = DEFAULT_BASE;
        b = b.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return b;
    }
    public static void setBase(Context c, String v) {
        // null is stored as an empty string; the trim and slash stripping mirror base.
        String b = (v == null) ? "" : v.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        prefs(c).edit().putString("music_base", b).apply();
    }

    /** 输入即连：
     *  - 已带 http(s) 协议 → 原样
     *  - 带端口的裸地址（IP:PORT 或 域名:PORT，如 192.168.1.161:5666）→ 补 http://
     *  - 裸 IP（1-3 位段）→ 补 http:// 且默认端口 :5666
     *  - 裸域名（含点）→ 补 http:// 且默认端口 :5666
     *  - 其余（服务码）→ {码}.5ddd.com
     *  去掉尾部 / 与 /music */
    public static String normalize(String in) {
        // Blank or null input gives "" rather than a URL.
        if (in == null) return "";
        String s = in.trim();
        if (s.isEmpty()) return "";
        // A scheme already present is kept as is; only the tail cleanup below applies.
        if (s.startsWith("http://") || s.startsWith("https://")) {
        } else if (s.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}$")) {
            // Must be checked before the host:port rule so a bare IP gets the default port.
            // Segments are matched by digit count only, 1–3 digits each.
            s = "http://" + s + ADDR_DEFAULT_PORT;
        } else if (s.matches("^[0-9]{1,3}(\\.[0-9]{1,3}){3}:[0-9]{1,5}$")
                || s.matches("^[A-Za-z0-9._-]+:[0-9]{1,5}$")) {
            s = "http://" + s;   // 带端口的裸地址：IP:PORT / 域名:PORT
        } else if (s.matches("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$")) {
            s = "http://" + s + ADDR_DEFAULT_PORT;   // 裸域名无端口 → 默认 :5666
        } else {
            s = "https://" + s.toUpperCase().replaceAll("[^A-Z0-9-]", "-").toLowerCase() + ".5ddd.com";
        }
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.endsWith("/music")) s = s.substring(0, s.length() - 6);
        return s;
    }

    public static String token(Context c) { return prefs(c).getString("music_token", ""); }
    public static void setToken(Context c, String t) { prefs(c).edit().putString("music_token", t == null ? "" : t).apply(); }
    public static String userName(Context c) { return prefs(c).getString("music_user", ""); }
    public static void setUserName(Context c, String n) { prefs(c).edit().putString("music_user", n == null ? "" : n).apply(); }
    /** 上次校验授权的时间戳（ms），0=未记录 */
    public static long tokenCheckedAt(Context c) { return prefs(c).getLong("music_token_checked", 0); }
    /**
     * The same edit also removes the invalid flag, so one apply commits both changes.
     */
    public static void markTokenChecked(Context c) {
        prefs(c).edit().putLong("music_token_checked", System.currentTimeMillis())
                .remove("auth_invalid").apply();   // 同时清掉失效标记
    }
    /**
     * Checks only that a token is present; whether it still works is tracked separately by
     * authInvalid and tokenCheckedAt.
     */
    public static boolean loggedIn(Context c) {
        String t = token(c);
        return t != null && !t.isEmpty();
    }
    /**
     * Leaves music_base, setup_done and device_id in place, so the next login can reuse the server
     * address.
     */
    public static void logout(Context c) {
        prefs(c).edit().remove("music_token").remove("music_user").remove("music_token_checked").remove("auth_invalid").apply();
    }
    /** 从 WebView CookieManager 里取回 music-token 并保存，取到则标记已初始化 */
    public static boolean restoreTokenFromCookies(Context c) {
        try {
            // Looks up cookies for base(c), the same URL saveLogin writes the cookie under (plus
            // "/").
            String cookie = CookieManager.getInstance().getCookie(base(c));
            if (cookie == null || cookie.isEmpty()) return false;
            for (String part : cookie.split(";")) {
                String p = part.trim();
                if (p.startsWith(COOKIE_NAME + "=")) {
                    String v = p.substring((COOKIE_NAME + "=").length()).trim();
                    // The first non-empty music-token value wins; it is saved and setup is marked
                    // done in a second edit.
                    if (!v.isEmpty()) { setToken(c, v); prefs(c).edit().putBoolean("setup_done", true).apply(); return true; }
                }
            }
        } catch (Throwable ignore) {}
        // No cookie, no matching entry, or any exception from CookieManager all give false.
        return false;
    }
    /** 授权失效标记 */
    public static void markAuthInvalid(Context c) { prefs(c).edit().putBoolean("auth_invalid", true).apply(); }
    public static boolean authInvalid(Context c) { return prefs(c).getBoolean("auth_invalid", false); }
    public static void clearAuthInvalid(Context c) { prefs(c).edit().remove("auth_invalid").apply(); }

    /** 从旧版偏好键迁入新键（只在新键为空时补，不覆盖）。
     *  旧键：server/web_base、auth_token、auth_user/last_user；新键：music_base/music_token/music_user。
     *  有旧凭证但未完成初始化 → 置 setup_done。 */
    private static void migrateLegacy(Context ctx) {
        try {
            SharedPreferences sp = prefs(ctx);
            SharedPreferences.Editor ed = sp.edit();
            boolean changed = false;

            // 地址：新键没值才补（老 server/web_base → music_base；去掉 /、末尾 /music）
            if (isEmpty(sp.getString("music_base", ""))) {
                String o = sp.getString("server", "");
                // server takes priority; web_base is read only when server is blank.
                if (isEmpty(o)) o = sp.getString("web_base", "");
                if (!isEmpty(o)) {
                    String b = o.trim();
                    while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
                    // Strips the tail the same way normalize does, but adds no scheme.
                    if (b.endsWith("/music")) b = b.substring(0, b.length() - "/music".length());
                    if (!b.isEmpty()) { ed.putString("music_base", b); changed = true; }
                }
            }
            if (isEmpty(sp.getString("music_token", ""))) {
                String t = sp.getString("auth_token", "");
                if (!isEmpty(t)) { ed.putString("music_token", t.trim()); changed = true; }
            }
            if (isEmpty(sp.getString("music_user", ""))) {
                String u = sp.getString("auth_user", "");
                // auth_user first, last_user as fallback.
                if (isEmpty(u)) u = sp.getString("last_user", "");
                if (!isEmpty(u)) { ed.putString("music_user", u); changed = true; }
            }
            // 有旧凭证（token 或 地址）但未完成初始化 → 置 setup_done；
            // 已完成的不重复落盘。先落盘迁入的新键，下面按新键判断
            if (changed) ed.apply();
            // Reads the music_* keys, so an install that already had them, not only a migrated
            // one, also gets setup_done.
            boolean hasLegacy = !isEmpty(sp.getString("music_token", ""))
                             || !isEmpty(sp.getString("music_base", ""));
            if (hasLegacy && !sp.getBoolean("setup_done", false)) {
                // Written only when the flag is missing, so an already finished setup causes no
                // extra write.
                ed.putBoolean("setup_done", true).apply();
            }
        } catch (Throwable ignore) {}
    }

    /**
     * Whitespace-only strings count as empty.
     */
    private static boolean isEmpty(String s) { return s == null || s.trim().isEmpty(); }

    // ============== 取流 / 封面 ==============
    public static String cookieHeader(Context c) {
        String t = token(c);
        // Returns null without a token, so call then sends no Cookie header at all.
        return (t == null || t.isEmpty()) ? null : (COOKIE_NAME + "=" + t);
    }
    public static String coverUrl(Context c, String coverId, int size) {
        // A null or empty id gives null rather than a URL.
        if (coverId == null || coverId.isEmpty()) return null;
        // The id is form-encoded, so "a b" becomes "coverId=a+b". A size of 0 or less leaves out
        // the size parameter.
        return base(c) + API_PREFIX + "/static/cover?coverId=" + enc(coverId)
                + (size > 0 ? ("&size=" + size) : "");
    }
    public static String streamUrl(Context c, String guid) {
        // Carries no authx signature and no token; only the URL is built here.
        return base(c) + API_PREFIX + "/track/stream?guid=" + enc(guid);
    }

    // ============== authx 签名（标准 MD5） ==============
    private static String md5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16));
                sb.append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
    private static final String SECRET = "YOUR_AUTHX_SECRET";
    /**
     * Shared by all pool threads to draw nonces.
     */
    private static final Random RAND = new Random();
    private static final Map<String, String> NO_PARAMS = new HashMap<>();

    /**
     * Form encoding turns a space into "+"; if encoding fails, the input comes back unchanged.
     */
    private static String enc(String v) { try { return URLEncoder.encode(v, "UTF-8"); } catch (Exception e) { return v; } }

    /** 按参数名升序拼接 k=v&k=v（不签名） */
    private static String sortedQuery(Map<String, String> q) {
        // Keys sort by plain String order, which is case-sensitive. Entries with null values are
        // skipped, and "+" is rewritten to "%20". For example, {size=20, q="a b", page=1} becomes
        // "page=1&q=a%20b&size=20".
        List<String> keys = new ArrayList<String>(q.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            String v = q.get(k);
            if (v == null) continue;
            if (sb.length() > 0) sb.append('&');
            sb.append(k).append('=').append(enc(v).replace("+", "%20"));
        }
        return sb.toString();
    }

    /** 生成 authx 头：nonce&timestamp&sign */
    private static String authxHeader(String apiPath, Map<String, String> q, String body) {
        // Six-digit nonce, 100000–999999.
        String nonce = String.valueOf(100000 + RAND.nextInt(900000));
        String ts = String.valueOf(System.currentTimeMillis());
        String bodyMd5;
        // A non-null body is hashed instead of the query. Since post always supplies a body, query
        // parameters are never part of a POST signature.
        if (body != null) {
            bodyMd5 = md5(body);
        } else if (q != null && !q.isEmpty()) {
            // query 先 urldecode 再 md5；空则 md5("")
            String decoded;
            // The hashed text is the decoded query, so "q=a%20b" is signed as "q=a b". If decoding
            // fails, the encoded string is hashed.
            try { decoded = URLDecoder.decode(sortedQuery(q), "UTF-8"); }
            catch (Exception e) { decoded = sortedQuery(q); }
            bodyMd5 = md5(decoded);
        } else {
            bodyMd5 = md5("");
        }
        // Signs the full path without the query, joined by underscores with a trailing one. Any
        // change to order or separators changes the sign.
        String inner = SECRET + "_" + apiPath + "_" + nonce + "_" + ts + "_" + bodyMd5 + "_";
        String sign = md5(inner);
        return "nonce=" + nonce + "&timestamp=" + ts + "&sign=" + sign;
    }

    // ============== 核心请求 ==============

    public static JSONObject get(Context c, String apiPath, Map<String, String> q) throws Exception {
        return call(c, "GET", apiPath, q, null);
    }

    public static JSONObject post(Context c, String apiPath, Map<String, String> q, String json) throws Exception {
        // A null json becomes "{}", so every POST sends, and signs, a body.
        return call(c, "POST", apiPath, q, json == null ? "{}" : json);
    }

    public static Map<String, String> params(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        // Pairs are read two at a time and a trailing odd key is dropped: params("a","1","b")
        // gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    private static JSONObject call(Context c, String method, String apiPath, Map<String, String> q, String body) throws Exception {
        // A null map becomes empty, so both the URL and authxHeader treat it as "no parameters".
        if (q == null) q = new LinkedHashMap<String, String>();
        String fullPath = API_PREFIX + apiPath;
        // Uses the same sortedQuery text that authxHeader decodes and hashes, so the URL and the
        // signature agree on order and values.
        String qs = q.isEmpty() ? "" : sortedQuery(q);
        String url = base(c) + fullPath + (qs.isEmpty() ? "" : ("?" + qs));

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Six seconds to connect, 15 seconds to read.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            // A fresh nonce and timestamp are made for each request.
            conn.setRequestProperty("authx", authxHeader(fullPath, q, body));
            String ck = cookieHeader(c);
            if (ck != null) conn.setRequestProperty("Cookie", ck);
            if (body != null) {
                // Must be set before getOutputStream, which is called only when a body exists.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            if (body != null) {
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes("UTF-8"));
                os.close();
            }

            int code = conn.getResponseCode();
            // Error statuses are read from the error stream; if that is null, read returns "".
            String raw = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());

            // Checked before the generic 400+ rule so an expired session is reported as E_AUTH.
            if (code == 401) throw new Fail(E_AUTH, "登录已失效，请重新登录");
            if (code >= 400) throw new Fail(E_API, "HTTP " + code);

            JSONObject o;
            try { o = new JSONObject(raw); }
            catch (Exception e) { throw new Fail(E_API, "服务器返回的不是接口数据（检查服务地址）"); }

            // A missing code counts as success.
            int biz = o.optInt("code", 0);
            if (biz == 99999) throw new Fail(E_AUTH, "登录已失效，请重新登录");
            if (biz != 0) throw new Fail(E_API, bizMessage(biz, o.optString("msg", "")));
            return o;
        } catch (Fail e) {
            throw e;
        } catch (SocketTimeoutException e) {
            throw new Fail(E_NET, "连接超时（网络不通，或被防火墙拦截）");
        } catch (UnknownHostException e) {
            throw new Fail(E_NET, "域名解析失败（检查地址拼写 / 设备 DNS / 外网是否可用）");
        } catch (ConnectException e) {
            throw new Fail(E_NET, "连接被拒绝（端口没开放，或路由器没做端口映射）");
        } catch (NoRouteToHostException e) {
            throw new Fail(E_NET, "网络不可达（设备不在能访问该地址的网络里）");
        } catch (IOException e) {
            throw new Fail(E_NET, "无法连接服务器：" + (e.getMessage() == null ? "网络错误" : e.getMessage()));
        } catch (Exception e) {
            throw new Fail(E_UNKNOWN, e.getMessage() == null ? "未知错误" : e.getMessage());
        } finally {
            // Runs on every path, so each call closes its connection.
            if (conn != null) conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        // Lines are joined without newlines, which is enough for JSON but not for line-based text.
        String line; while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }

    public interface Task<T> { T run() throws Exception; }

    /**
     * Drops the kind; the message has already gone through describe in run2.
     */
    public static <T> void run(final Cb<T> cb, final Task<T> task) {
        run2(new Res<T>() {
            public void ok(T v) { cb.ok(v); }
            public void err(int kind, String msg) { cb.err(msg); }
        }, task);
    }

    /** 异步执行，回主线程带错误类型（Fail 带出自身 kind） */
    public static <T> void run2(final Res<T> cb, final Task<T> task) {
        // Exactly one of ok or err is posted to the main thread per task, and any Throwable,
        // Errors included, goes to err.
        POOL.execute(new Runnable() { public void run() {
            try {
                final T r = task.run();
                MAIN.post(new Runnable() { public void run() { cb.ok(r); } });
            } catch (final Throwable t) {
                int kind; String raw;
                if (t instanceof Fail) { Fail f = (Fail) t; kind = f.kind; raw = f.getMessage(); }
                else if (t instanceof IOException) { kind = E_NET; raw = "无法连接服务器"; }
                else { kind = E_UNKNOWN; raw = t.getMessage(); }
                final int fk = kind;
                // Prefixes are added here, so Res.err sees final text such as "接口错误：HTTP 500".
                final String fm = describe(fk, raw);
                MAIN.post(new Runnable() { public void run() { cb.err(fk, fm); } });
            }
        } });
    }

    // ============== 认证 ==============
    public static JSONObject sysConfig(Context c) throws Exception {
        // Goes through call, so it is signed and sends the stored token.
        return get(c, "/sys/config", null);
    }

    /** 匿名 GET /sys/config，取 data.nasOAuth.clientId（没有则返回空串）。 */
    public static String oauthClientId(String serverIn) throws Exception {
        // Strips only the tail; serverIn must already contain a scheme, or new URL throws.
        String b = (serverIn == null) ? "" : serverIn.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (b.endsWith("/music")) b = b.substring(0, b.length() - 6);
        URL u = new URL(b + API_PREFIX + "/sys/config");
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        String raw;
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Accept", "application/json");
            // Unsigned and without a cookie. An error status makes getInputStream throw a plain
            // IOException, and bad JSON throws from the JSONObject constructor, so failures here
            // are not Fail.
            raw = read(conn.getInputStream());
        } finally { conn.disconnect(); }
        JSONObject root = new JSONObject(raw);
        JSONObject cfg = root.optJSONObject("data");
        JSONObject oauth = (cfg == null) ? null : cfg.optJSONObject("nasOAuth");
        // Returns "" when data, nasOAuth or clientId is missing.
        return oauth == null ? "" : oauth.optString("clientId", "");
    }

    /** 授权码登录：POST {服务地址}/music/api/v1/user/auth-login。 */
    public static LoginResult authLogin(String serverIn, String oauthCode, String deviceId) throws Exception {
        String b = (serverIn == null) ? "" : serverIn.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (b.endsWith("/music")) b = b.substring(0, b.length() - 6);
        String u = b + API_PREFIX + "/user/auth-login";
        JSONObject body = new JSONObject();
        body.put("code", oauthCode);
        body.put("deviceId", deviceId);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String raw = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // 401 gets no special case here, so it reports as E_API "HTTP 401".
            if (code >= 400) throw new Fail(E_API, "HTTP " + code);
            JSONObject o;
            try { o = new JSONObject(raw); }
            catch (Exception e) { throw new Fail(E_API, "服务器返回的不是接口数据（检查服务地址）"); }
            int biz = o.optInt("code", 0);
            if (biz != 0) {
                // 99999 = 授权失效；其余原样带出
                throw new Fail(biz == 99999 ? E_AUTH : E_API, bizMessage(biz, o.optString("msg", "")));
            }
            JSONObject data = o.optJSONObject("data");
            if (data == null) throw new Fail(E_API, "授权返回缺少数据");
            String token = data.optString("userToken", "");
            JSONObject userObj = data.optJSONObject("user");
            String name = (userObj == null) ? "" : userObj.optString("name", "");
            // Checked after the name is read, so a missing token fails even when a name came back.
            if (token.isEmpty()) throw new Fail(E_API, "授权没有返回登录凭据");
            return new LoginResult(token, name);
        } catch (Fail f) { throw f; }
        catch (SocketTimeoutException te) { throw new Fail(E_NET, "连接超时（网络不通，或被防火墙拦截）"); }
        catch (UnknownHostException ue) { throw new Fail(E_NET, "域名解析失败（检查地址拼写 / 设备 DNS / 外网是否可用）"); }
        catch (ConnectException ce) { throw new Fail(E_NET, "连接被拒绝（端口没开放，或路由器没做端口映射）"); }
        catch (IOException ie) { throw new Fail(E_NET, "无法连接服务器：" + (ie.getMessage() == null ? "网络错误" : ie.getMessage())); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** 稳定设备 id：已保存的优先，其次系统 ANDROID_ID，
     *  都没有时生成一个并持久化。 */
    public static String deviceId(Context c) {
        SharedPreferences sp = prefs(c);
        String d = sp.getString("device_id", "");
        if (d == null || d.isEmpty()) {
            try {
                String a = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (a != null && !a.isEmpty()) d = a;
            } catch (Throwable ignore) {}
            if (d == null || d.isEmpty()) {
                // 无系统 id：本机生成并持久化
                d = "tv-" + Long.toHexString(System.currentTimeMillis()) + "-" + Integer.toHexString(new Random().nextInt());
            }
            sp.edit().putString("device_id", d).apply();
        }
        return d;
    }

    /**
     * Returns the data object, or the whole response when it has none.
     */
    public static JSONObject me(Context c) throws Exception {
        JSONObject r = get(c, "/user/me", null);
        JSONObject d = r.optJSONObject("data");
        return d != null ? d : r;
    }

    public static class LoginResult {
        public final String token, name;
        public LoginResult(String t, String n) { token = t; name = n; }
    }

    /** 账号密码登录：POST /music/api/v1/user/password-login。 */
    public static LoginResult passwordLogin(String serverIn, String username, String password, String deviceId) throws Exception {
        String b = (serverIn == null) ? "" : serverIn.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (b.endsWith("/music")) b = b.substring(0, b.length() - 6);
        String u = b + API_PREFIX + "/user/password-login";
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        body.put("deviceId", deviceId);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(u).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();
            int code = conn.getResponseCode();
            String raw = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            if (code >= 400) throw new Fail(E_API, "HTTP " + code);
            JSONObject o;
            try { o = new JSONObject(raw); }
            catch (Exception e) { throw new Fail(E_API, "服务器返回的不是接口数据（检查服务地址）"); }
            int biz = o.optInt("code", 0);
            // 120001=账号密码错或被临时保护；99999=失效
            if (biz == 120001) throw new Fail(E_AUTH, "账号或密码不正确；连续输错会被临时锁定，请稍后再试");
            if (biz == 99999)  throw new Fail(E_AUTH, "登录已失效，请重新登录");
            if (biz != 0) throw new Fail(E_API, bizMessage(biz, o.optString("msg", "")));
            JSONObject data = o.optJSONObject("data");
            // A null data gives a null token, which fails on the next line.
            String token = (data == null) ? null : data.optString("userToken", "");
            if (token == null || token.isEmpty()) throw new Fail(E_API, "登录成功但没有拿到凭据");
            JSONObject user = (data == null) ? null : data.optJSONObject("user");
            String name = (user == null) ? "" : user.optString("name", "");
            return new LoginResult(token, name);
        } catch (Fail f) { throw f; }
        catch (SocketTimeoutException te) { throw new Fail(E_NET, "连接服务器超时"); }
        catch (UnknownHostException ue) { throw new Fail(E_NET, "找不到服务器地址"); }
        catch (IOException ie) { throw new Fail(E_NET, "无法连接服务器"); }
        finally { if (conn != null) conn.disconnect(); }
    }

    /** 落凭证：基址 + token/name + 种 WebView cookie + 标记已初始化 */
    public static void saveLogin(Context c, String server, LoginResult lr) {
        setBase(c, server);
        setToken(c, lr.token);
        setUserName(c, lr.name == null ? "" : lr.name);
        markTokenChecked(c); clearAuthInvalid(c);
        prefs(c).edit().putBoolean("setup_done", true).apply();
        try {
            CookieManager cm = CookieManager.getInstance();
            cm.setAcceptCookie(true);
            // Path=/ on the base URL matches the lookup in restoreTokenFromCookies.
            cm.setCookie(base(c) + "/", COOKIE_NAME + "=" + lr.token + "; Path=/");
            cm.flush();
        } catch (Throwable ignore) {}
    }

    /**
     * Checks the session by calling /user/me and passes the name, or "", to ok. The error kind is
     * dropped.
     */
    public static void checkLogin(Context c, final Cb<String> cb) {
        run2(new Res<String>() {
            public void ok(String v) { cb.ok(v); }
            public void err(int kind, String msg) { cb.err(msg); }
        }, new Task<String>() {
            public String run() throws Exception { return me(c).optString("name", ""); }
        });
    }

    // ============== 歌词（/lyric/list） ==============
    public static class Lyric { public String content = ""; public long offset = 0; public boolean isLrc = true; }

    /**
     * Picks a lyric in this order: the entry whose guid equals data.preferred; else the first
     * entry with isLRC (default true) and non-blank content; else entry 0. With preferred "" and
     * list [{isLRC:false, content:"x"}, {isLRC:true, content:""}], both fail the second pass, so
     * entry 0 is returned with isLrc false.
     */
    public static Lyric fetchLyric(Context c, String trackGuid) throws Exception {
        JSONObject r = get(c, "/lyric/list", params("trackGUID", trackGuid));
        JSONObject d = data(r); if (d == null) return null;
        JSONArray arr = d.optJSONArray("list"); if (arr == null || arr.length() == 0) return null;
        String preferred = d.optString("preferred", "");
        JSONObject chosen = null;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i); if (e == null) continue;
            if (!preferred.isEmpty() && preferred.equals(e.optString("guid", ""))) { chosen = e; break; }
        }
        if (chosen == null) { for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i); if (e == null) continue;
            if (e.optBoolean("isLRC", true) && !e.optString("content", "").trim().isEmpty()) { chosen = e; break; } } }
        if (chosen == null) chosen = arr.optJSONObject(0);
        if (chosen == null) return null;
        Lyric out = new Lyric();
        out.content = chosen.optString("content", "");
        out.offset = chosen.optLong("offset", 0);
        out.isLrc = chosen.optBoolean("isLRC", true);
        // Blank content, even on the chosen entry, gives null.
        return out.content.trim().isEmpty() ? null : out;
    }

    // ============== data/list 工具 ==============
    public static JSONObject data(JSONObject r) { return r == null ? null : r.optJSONObject("data"); }
    /**
     * Never returns null; any missing level gives an empty list, and non-object items are skipped.
     */
    public static List<JSONObject> listOf(JSONObject r) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        if (r == null) return out;
        JSONObject d = data(r); if (d == null) return out;
        JSONArray a = d.optJSONArray("list"); if (a == null) return out;
        for (int i = 0; i < a.length(); i++) { JSONObject o = a.optJSONObject(i); if (o != null) out.add(o); }
        return out;
    }
    /**
     * Returns 0 when data or total is missing.
     */
    public static int totalOf(JSONObject r) { JSONObject d = data(r); return d == null ? 0 : d.optInt("total", 0); }

    // ============== 歌曲/歌单/搜索 取数 ==============
    public static JSONObject trackList(int page, int size, String sort) throws Exception {
        // sort is added only when non-empty; the server picks the default order otherwise.
        Map<String, String> q = params("page", String.valueOf(page), "size", String.valueOf(size));
        if (sort != null && !sort.isEmpty()) q.put("sort", sort);
        // Uses the static app, so init must have run.
        return get(app, "/track/list", q);
    }

    /** 最近播放 */
    public static JSONObject historyList(int page, int size) throws Exception {
        return get(app, "/play-history/list", params("page", String.valueOf(page), "size", String.valueOf(size)));
    }
    public static JSONObject artistTracks(String artistGuid, String sort) throws Exception {
        // Fixed at page 1, size 500, so only the first 500 tracks come back.
        Map<String, String> q = params("artistGUID", artistGuid, "page", "1", "size", "500");
        if (sort != null && !sort.isEmpty()) q.put("sort", sort);
        return get(app, "/track/artist-detail/list", q);
    }
    public static JSONObject artistTracksPaged(String artistGuid, String sort, int page, int size) throws Exception {
        Map<String, String> q = params("artistGUID", artistGuid, "page", String.valueOf(page), "size", String.valueOf(size));
        if (sort != null && !sort.isEmpty()) q.put("sort", sort);
        return get(app, "/track/artist-detail/list", q);
    }
    public static JSONObject albumTracksPaged(String albumGuid, int page, int size) throws Exception {
        // Same endpoint as albumTracks, but the caller chooses page and size.
        return get(app, "/track/album-detail/list", params("albumGUID", albumGuid, "page", String.valueOf(page), "size", String.valueOf(size)));
    }
    public static JSONObject playlistTracksPaged(String playlistGuid, int page, int size) throws Exception {
        return get(app, "/track/playlist-detail/list", params("playlistGUID", playlistGuid, "page", String.valueOf(page), "size", String.valueOf(size)));
    }
    public static JSONObject albumTracks(String albumGuid) throws Exception {
        // Fixed at page 1, size 500.
        return get(app, "/track/album-detail/list", params("albumGUID", albumGuid, "page", "1", "size", "500"));
    }
    public static JSONObject playlistTracks(String playlistGuid) throws Exception {
        return get(app, "/track/playlist-detail/list", params("playlistGUID", playlistGuid, "page", "1", "size", "500"));
    }
    public static JSONObject searchTracks(String q, int page, int size) throws Exception {
        // q is passed raw; sortedQuery encodes it, so spaces go out as %20.
        return get(app, "/search/track", params("q", q, "page", String.valueOf(page), "size", String.valueOf(size)));
    }
    public static JSONObject searchAlbums(String q, int page, int size) throws Exception {
        return get(app, "/search/album", params("q", q, "page", String.valueOf(page), "size", String.valueOf(size)));
    }
    public static JSONObject searchArtists(String q, int page, int size) throws Exception {
        return get(app, "/search/artist", params("q", q, "page", String.valueOf(page), "size", String.valueOf(size)));
    }
}
