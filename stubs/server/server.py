#!/usr/bin/env python3
"""Stand-in for the app's API server (https://www.elbenia.com/android_rpc/), which can't be had here.

A small working replacement: it answers the RPC methods the app calls from the catalog in
catalog.json, and serves the images, VAST documents and videos in files/. Its sign-in part is a plain
stand-in: accounts live in memory, a sign-up makes an unpaid account, and nobody becomes premium
unless a test asks for it (POST /stub/membership). Logged views and first launches are kept and
printed, and GET /stub/log returns them.

Usage: server.py CERT_PEM KEY_PEM [PORT]   (listens on 127.0.0.1, TLS, default port 443)
"""
import json
import os
import secrets
import ssl
import sys
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
BASE = "https://www.elbenia.com/files/"
CATALOG = json.load(open(os.path.join(HERE, "catalog.json")))
SERIES = {s["id"]: s for s in CATALOG["series"]}
MEDIAS = {m["id"]: (s, c, m) for s in CATALOG["series"] for c in s["collections"] for m in c["medias"]}
MEMBERSHIP_BIT = {1: 2, 2: 4}  # media_type -> the premium bit it needs
VAST_URL = BASE + "vast_preroll.xml"
TYPES = {".png": "image/png", ".xml": "application/xml", ".mp4": "video/mp4", ".html": "text/html"}

lock = threading.Lock()
users = {}  # email -> {user_id, email, password, premium, auth_token}
sessions = {}  # session cookie -> email
recorded = []  # logged views and first launches


class Refused(Exception):
    def __init__(self, exception_class, code, message):
        super().__init__(message)
        self.exception_class, self.code, self.message = exception_class, code, message


def series_json(s):
    image = BASE + s["image"]
    return {"id": s["id"], "name": s["name"], "media_type": s["media_type"], "is_simulcast": s["is_simulcast"],
            "description": s["description"], "landscape_full": image, "portrait_medium": image, "banner": image,
            "banner_bg_color": s["banner_bg_color"]}


def media_json(s, c, m):
    return {"id": m["id"], "collection_id": c["id"], "name": m["name"], "ordering": c["medias"].index(m) + 1,
            "description": m["description"], "thumbnail": BASE + "thumbnail.png", "has_video": True,
            "acl_check": True, "type": s["media_type"], "publisher": s["publisher"],
            "premium_available_time": m["premium_available_time"],
            "generally_available_time": m["generally_available_time"]}


def login_json(user):
    return {"user": {"name": None, "email": user["email"], "premium": user["premium"]}, "auth_token": user["auth_token"]}


def required(params, name):
    value = params.get(name)
    if value is None:
        raise Refused("ValidationException", 1, "Missing parameter %s." % name)
    return value


def number(params, name):
    try:
        return int(required(params, name))
    except ValueError:
        raise Refused("ValidationException", 1, "Bad parameter %s." % name)


def rpc(method, params, session):
    user = users.get(sessions.get(session))
    if method == "RpcApiAndroid_Authenticate":
        sessions.pop(session, None)  # a refused attempt leaves the session logged out
        name, token = params.get("name", ""), params.get("auth_token", "")
        if params.get("auth_type") == "cookie_token":
            found = [u for u in users.values() if token and u["auth_token"] == token and name == u["email"]]
            if not found:
                raise Refused("AuthorizationException", 1, "Your session has expired. Please log in again.")
            user = found[0]
        else:
            user = users.get(name)
            if not user or not token or user["password"] != token:
                raise Refused("AuthorizationException", 1, "Incorrect email or password.")
        sessions[session] = user["email"]
        return login_json(user)
    if method == "RpcApiAndroid_Signup":
        email, password = params.get("email", "").strip(), params.get("password", "")
        if "@" not in email or not password:
            raise Refused("ValidationException", 1, "Please enter a valid email and a password.")
        if email in users:
            raise Refused("ValidationException", 2, "An account with this email already exists.")
        user = {"user_id": str(len(users) + 1), "email": email, "password": password, "premium": 0,
                "auth_token": secrets.token_hex(16)}
        users[email] = user
        sessions[session] = email
        return login_json(user)
    if method == "RpcApiAndroid_Logout":
        sessions.pop(session, None)
        return {}
    if method == "RpcApiAndroid_GetAuthToken":
        if not user:
            raise Refused("AuthorizationException", 1, "Not logged in.")
        return {"user_id": user["user_id"], "token": secrets.token_hex(8), "token_time": str(int(time.time()))}
    if method == "RpcApiAndroid_GetSeriesAndCategories":
        return {"series": [series_json(s) for s in CATALOG["series"]], "categories": CATALOG["categories"]}
    if method == "RpcApiAndroid_BrowseCategories":
        return {"categories": CATALOG["categories"]}
    if method == "RpcApiAndroid_GetSeriesInCategory":
        media_type, tag = number(params, "media_type"), required(params, "category")
        return {"series": [series_json(s) for s in CATALOG["series"]
                           if s["media_type"] == media_type and tag in s["tags"]]}
    if method == "RpcApiAndroid_GetSeriesDetails":
        s = SERIES.get(number(params, "series_id"))
        if not s:
            raise Refused("NotFoundException", 1, "No such series.")
        return {"availability_notes": s["availability_notes"],
                "collections": [{"id": c["id"], "series_id": s["id"], "ordering": c["ordering"]} for c in s["collections"]],
                "medias": [media_json(s, c, m) for c in s["collections"] for m in c["medias"]]}
    if method == "RpcApiAndroid_GetVideoWithAcl":
        media_id = number(params, "media_id")
        if media_id not in MEDIAS:
            raise Refused("NotFoundException", 1, "No such media.")
        s, c, m = MEDIAS[media_id]
        now = time.time()
        premium = bool(user) and user["premium"] & MEMBERSHIP_BIT[s["media_type"]] != 0
        may_watch = m["premium_available_time"] <= now and (premium or m["generally_available_time"] <= now)
        data = {"media_id": media_id, "acl_check": may_watch, "preroll": "none" if premium else "default",
                "ad_network": m["ad_network"], "vast_url": VAST_URL}
        if may_watch:
            data["stream_url"] = BASE + "episode.mp4"
        return data
    if method in ("RpcApiAndroid_LogVideoView", "RpcApiAndroid_LogFirstLaunch"):
        entry = dict(params, req=method, user=user["email"] if user else None)
        recorded.append(entry)
        print("recorded", json.dumps(entry), flush=True)
        return {}
    raise Refused("NotFoundException", 1, "Unknown method %s." % method)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_request({})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        self.handle_request(dict(urllib.parse.parse_qsl(body, keep_blank_values=True)))

    def handle_request(self, form):
        url = urllib.parse.urlsplit(self.path)
        params = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True), **form)
        if url.path == "/android_rpc/":
            self.answer_rpc(params)
        elif url.path == "/stub/log":
            with lock:
                self.send(200, "application/json", json.dumps(recorded).encode())
        elif url.path == "/stub/membership" and self.command == "POST":
            with lock:
                user = users.get(params.get("email"))
                if user:
                    user["premium"] = int(params.get("membership", "0"))
            self.send(200 if user else 404, "text/plain", b"ok" if user else b"no such user")
        elif url.path.startswith("/files/") and "/" not in url.path[7:]:
            path = os.path.join(FILES, url.path[7:])
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    self.send(200, TYPES.get(os.path.splitext(path)[1], "application/octet-stream"), f.read())
            else:
                self.send(404, "text/plain", b"not found")
        else:
            self.send(404, "text/plain", b"not found")

    def answer_rpc(self, params):
        cookie = dict(p.strip().split("=", 1) for p in self.headers.get("Cookie", "").split(";") if "=" in p)
        session = cookie.get("sess_id")
        new_session = session is None
        if new_session:
            session = secrets.token_hex(16)
        with lock:
            try:
                result = {"result_code": 1, "data": rpc(params.pop("req", ""), params, session)}
            except Refused as e:
                result = {"result_code": 0, "exception_class": e.exception_class, "exception_error_code": e.code,
                          "message_list": [{"message_body": e.message}]}
        body = ("/*-secure-\n%s\n*/" % json.dumps(result)).encode()
        self.send(200, "application/json", body, {"Set-Cookie": "sess_id=%s; Path=/" % session} if new_session else {})

    def send(self, status, content_type, body, headers=None):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in (headers or {}).items():
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)


def main():
    cert, key = sys.argv[1], sys.argv[2]
    port = int(sys.argv[3]) if len(sys.argv) > 3 else 443
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in API server on https://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
