#!/usr/bin/env python3
"""Stub NAS music server: a small working stand-in for the real server, which can't be had here.

Serves the sample library in library.json (beside this file) over the HTTP API that the app's
OfficialApi calls (/music/api/v1/...), plus the two web pages the app opens in a WebView:
the NAS sign-in page (/signin) and the web login page (/music/). Covers (solid-colour PNGs) and
audio (short WAV tones) are generated, not stored.

Usage: python3 stubs/music_server.py PORT [LIBRARY.json]
  PORT 0 picks a free port; the port is printed when ready. LIBRARY.json defaults to library.json.
Listens on 127.0.0.1 only. Python 3 standard library only.
"""
import hashlib
import html
import json
import math
import os
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, urlsplit

API = "/music/api/v1"
# The authx secret that the app's OfficialApi signs with.
SECRET = "YOUR_AUTHX_SECRET"
# Calls the app makes without authx: the anonymous ones, and the media the image loader and the
# player fetch by URL.
NO_AUTHX = {API + "/sys/config", API + "/user/password-login", API + "/user/auth-login",
            API + "/static/cover", API + "/track/stream"}

LIB_PATH = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "library.json")
LIB = json.load(open(LIB_PATH, encoding="utf-8"))
ARTISTS = {a["guid"]: a for a in LIB["artists"]}
ALBUMS = {a["guid"]: a for a in LIB["albums"]}
TRACKS = {t["guid"]: t for t in LIB["tracks"]}
PLAYLISTS = {p["guid"]: p for p in LIB["playlists"]}

LOCK = threading.Lock()
TOKENS = {}     # token -> account name
CODES = {}      # one-time sign-in code -> account name
HISTORY = []    # track guids, most recently streamed first


def md5(data):
    return hashlib.md5(data if isinstance(data, bytes) else data.encode("utf-8")).hexdigest()


def issue_token():
    token = secrets.token_hex(16)
    with LOCK:
        TOKENS[token] = LIB["account"]["name"]
    return token


def check_account(username, password):
    acc = LIB["account"]
    return username == acc["username"] and password == acc["password"]


# ---------- JSON shapes the app reads ----------

def artist_refs(guids):
    return [{"guid": g, "name": ARTISTS[g]["name"]} for g in guids]


def track_json(t):
    al = ALBUMS[t["album"]]
    return {"guid": t["guid"], "title": t["title"], "coverId": t["coverId"], "duration": t["duration"],
            "createdAt": t["createdAt"], "year": t["year"],
            "album": {"guid": al["guid"], "name": al["name"], "coverId": al["coverId"]},
            "artists": artist_refs(t["artists"]),
            "audioSpec": {k: t[k] for k in ("format", "bitrate", "sampleRate", "bitDepth", "size", "path")}}


def artist_json(a):
    tracks = [t for t in LIB["tracks"] if a["guid"] in t["artists"]]
    albums = [al for al in LIB["albums"] if a["guid"] in al["artists"]]
    return {"guid": a["guid"], "name": a["name"], "coverId": a["coverId"],
            "trackCount": len(tracks), "albumCount": len(albums)}


def album_json(al):
    return {"guid": al["guid"], "name": al["name"], "coverId": al["coverId"], "artists": artist_refs(al["artists"]),
            "releaseDate": al["releaseDate"], "trackCount": sum(1 for t in LIB["tracks"] if t["album"] == al["guid"])}


def playlist_json(p):
    return {"guid": p["guid"], "name": p["name"], "coverId": p["coverId"], "trackCount": len(p["tracks"])}


def page_of(items, q):
    page = max(1, int(q.get("page", "1") or 1))
    size = max(1, int(q.get("size", "50") or 50))
    return {"list": items[(page - 1) * size: page * size], "total": len(items), "page": page, "size": size}


def matches(q, *texts):
    needle = q.get("q", "").strip().lower()
    return bool(needle) and any(needle in s.lower() for s in texts)


# ---------- generated media ----------

def cover_png(cover_id, size):
    rgb = bytes(int(md5(cover_id)[i:i + 2], 16) // 2 + 64 for i in (0, 2, 4))
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def tone_wav(guid, seconds=2, rate=8000):
    freq = 220 + int(md5(guid)[:4], 16) % 440
    samples = b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * freq * i / rate)))
                       for i in range(seconds * rate))
    return (b"RIFF" + struct.pack("<I", 36 + len(samples)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, rate, rate * 2, 2, 16) + b"data" + struct.pack("<I", len(samples)) + samples)


# ---------- web pages ----------

def form_page(title, action, hidden, error):
    fields = "".join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(v)) for k, v in hidden.items())
    err = '<p class="error">%s</p>' % html.escape(error) if error else ""
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>%s</title></head><body>"
            "<h1>%s</h1>%s<form method=\"post\" action=\"%s\">%s"
            "<label>账号 <input name=\"username\"></label>"
            "<label>密码 <input type=\"password\" name=\"password\"></label>"
            "<button type=\"submit\">登录</button></form></body></html>") % (title, title, err, action, fields)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        pass

    # ----- plumbing -----
    def send(self, status, body, ctype, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def reply(self, data=None, code=0, msg=""):
        body = json.dumps({"code": code, "msg": msg, "data": data if data is not None else {}}, ensure_ascii=False)
        self.send(200, body.encode("utf-8"), "application/json; charset=utf-8")

    def html(self, text, status=200, headers=()):
        self.send(status, text.encode("utf-8"), "text/html; charset=utf-8", headers)

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def token_user(self):
        for part in (self.headers.get("Cookie") or "").split(";"):
            k, _, v = part.strip().partition("=")
            if k == "music-token":
                with LOCK:
                    return TOKENS.get(v)
        return None

    def authx_ok(self, path, query_pairs, body):
        header = self.headers.get("authx")
        if header is None:
            return path in NO_AUTHX
        fields = dict(parse_qsl(header))
        if self.command == "POST":
            body_md5 = md5(body)
        elif query_pairs:
            body_md5 = md5("&".join("%s=%s" % kv for kv in sorted(query_pairs)))
        else:
            body_md5 = md5("")
        expected = md5("%s_%s_%s_%s_%s_" % (SECRET, path, fields.get("nonce", ""), fields.get("timestamp", ""), body_md5))
        return fields.get("sign") == expected

    # ----- dispatch -----
    def do_GET(self):
        self.route(b"")

    def do_POST(self):
        self.route(self.read_body())

    def route(self, body):
        url = urlsplit(self.path)
        path, pairs = url.path, parse_qsl(url.query, keep_blank_values=True)
        q = dict(pairs)
        if path == "/signin":
            return self.signin(q, body)
        if path in ("/music", "/music/"):
            return self.web_login(body)
        if not path.startswith(API + "/"):
            return self.send(404, b"not found", "text/plain")
        if not self.authx_ok(path, pairs, body):
            return self.reply(code=100002, msg="authx mismatch")
        name = path[len(API):]
        if name == "/sys/config":
            return self.reply({"nasOAuth": {"clientId": LIB["clientId"]}})
        if name == "/user/password-login":
            return self.password_login(body)
        if name == "/user/auth-login":
            return self.auth_login(body)
        user = self.token_user()
        if user is None:
            if name in ("/static/cover", "/track/stream"):
                return self.send(401, b"login required", "text/plain")
            return self.reply(code=99999, msg="login expired")
        handler = getattr(self, "api_" + name.strip("/").replace("/", "_").replace("-", "_"), None)
        if handler is None:
            return self.reply(code=100001, msg="unknown api " + name)
        return handler(q, user)

    # ----- login -----
    def password_login(self, body):
        req = json.loads(body or b"{}")
        if not check_account(req.get("username"), req.get("password")):
            return self.reply(code=120001, msg="wrong account or password")
        return self.reply({"userToken": issue_token(), "user": {"name": LIB["account"]["name"]}})

    def auth_login(self, body):
        req = json.loads(body or b"{}")
        with LOCK:
            owner = CODES.pop(req.get("code", ""), None)
        if owner is None:
            return self.reply(code=100002, msg="unknown or used code")
        return self.reply({"userToken": issue_token(), "user": {"name": owner}})

    def signin(self, q, body):
        if self.command == "POST":
            form = dict(parse_qsl(body.decode("utf-8")))
            hidden = {k: form.get(k, "") for k in ("client_id", "redirect_uri", "app_name")}
            if hidden["client_id"] != LIB["clientId"]:
                return self.html(form_page("NAS 登录", "/signin", hidden, "未知的应用"), 400)
            if not check_account(form.get("username"), form.get("password")):
                return self.html(form_page("NAS 登录", "/signin", hidden, "账号或密码不正确"))
            code = secrets.token_hex(8)
            with LOCK:
                CODES[code] = LIB["account"]["name"]
            target = hidden["redirect_uri"] + ("&" if "?" in hidden["redirect_uri"] else "?") + "code=" + quote(code)
            return self.html("", 302, [("Location", target)])
        hidden = {k: q.get(k, "") for k in ("client_id", "redirect_uri", "app_name")}
        return self.html(form_page("NAS 登录", "/signin", hidden, ""))

    def web_login(self, body):
        if self.command == "POST":
            form = dict(parse_qsl(body.decode("utf-8")))
            if not check_account(form.get("username"), form.get("password")):
                return self.html(form_page("音乐", "/music/", {}, "账号或密码不正确"))
            token = issue_token()
            return self.html("<!DOCTYPE html><html><body><h1>已登录</h1></body></html>", 200,
                             [("Set-Cookie", "music-token=%s; Path=/" % token)])
        return self.html(form_page("音乐", "/music/", {}, ""))

    # ----- API: /user, lists, detail, search, lyrics, media -----
    def api_user_me(self, q, user):
        self.reply({"name": user})

    def api_track_list(self, q, user):
        tracks = list(LIB["tracks"])
        field, _, order = q.get("sort", "title,asc").partition(",")
        tracks.sort(key=lambda t: t.get(field, t["title"]), reverse=(order == "desc"))
        self.reply(page_of([track_json(t) for t in tracks], q))

    def api_play_history_list(self, q, user):
        with LOCK:
            guids = list(HISTORY)
        self.reply(page_of([track_json(TRACKS[g]) for g in guids], q))

    def api_artist_list(self, q, user):
        self.reply(page_of([artist_json(a) for a in LIB["artists"]], q))

    def api_album_list(self, q, user):
        self.reply(page_of([album_json(a) for a in LIB["albums"]], q))

    def api_playlist_list(self, q, user):
        self.reply(page_of([playlist_json(p) for p in LIB["playlists"]], q))

    def group_tracks(self, q, table, key, pick):
        group = table.get(q.get(key, ""))
        if group is None:
            return self.reply(code=100005, msg="not found")
        tracks = pick(group)
        if q.get("sort", "").startswith("title"):
            tracks = sorted(tracks, key=lambda t: t["title"])
        self.reply(page_of([track_json(t) for t in tracks], q))

    def api_track_artist_detail_list(self, q, user):
        self.group_tracks(q, ARTISTS, "artistGUID", lambda a: [t for t in LIB["tracks"] if a["guid"] in t["artists"]])

    def api_track_album_detail_list(self, q, user):
        self.group_tracks(q, ALBUMS, "albumGUID", lambda a: [t for t in LIB["tracks"] if t["album"] == a["guid"]])

    def api_track_playlist_detail_list(self, q, user):
        self.group_tracks(q, PLAYLISTS, "playlistGUID", lambda p: [TRACKS[g] for g in p["tracks"]])

    def api_search_track(self, q, user):
        hits = [t for t in LIB["tracks"] if matches(q, t["title"])]
        self.reply(page_of([track_json(t) for t in hits], q))

    def api_search_album(self, q, user):
        self.reply(page_of([album_json(a) for a in LIB["albums"] if matches(q, a["name"])], q))

    def api_search_artist(self, q, user):
        self.reply(page_of([artist_json(a) for a in LIB["artists"] if matches(q, a["name"])], q))

    def detail(self, q, table, shape):
        item = table.get(q.get("guid", ""))
        if item is None:
            return self.reply(code=100005, msg="not found")
        self.reply(shape(item))

    def api_artist_detail(self, q, user):
        self.detail(q, ARTISTS, artist_json)

    def api_album_detail(self, q, user):
        self.detail(q, ALBUMS, album_json)

    def api_playlist_detail(self, q, user):
        limit = int(q.get("trackLimit", "0") or 0)
        self.detail(q, PLAYLISTS, lambda p: dict(playlist_json(p), list=[track_json(TRACKS[g]) for g in p["tracks"]][:limit or None]))

    def api_lyric_list(self, q, user):
        track = TRACKS.get(q.get("trackGUID", ""))
        if track is None:
            return self.reply(code=100005, msg="not found")
        self.reply({"list": track["lyrics"], "preferred": track.get("preferredLyric", "")})

    def api_static_cover(self, q, user):
        size = min(1024, max(1, int(q.get("size", "320") or 320)))
        self.send(200, cover_png(q.get("coverId", ""), size), "image/png")

    def api_track_stream(self, q, user):
        guid = q.get("guid", "")
        if guid not in TRACKS:
            return self.send(404, b"no such track", "text/plain")
        with LOCK:
            if guid in HISTORY:
                HISTORY.remove(guid)
            HISTORY.insert(0, guid)
        self.send(200, tone_wav(guid), "audio/wav")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.daemon_threads = True
    print("stub music server listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
