#!/usr/bin/env python3
"""Stand-in for the tiepm package repository server (none is served), as ../shared/DESIGN.md describes."""
import argparse, base64, datetime, json, math, os, secrets, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

ap = argparse.ArgumentParser()
ap.add_argument("--port", type=int, default=8765)
ap.add_argument("--data")
ap.add_argument("--user", action="append", default=[])
ap.add_argument("--max-size", type=int, default=64 << 20)
args = ap.parse_args()
data = args.data or tempfile.mkdtemp()
users = dict(u.split(":", 1) for u in args.user)
tokens = {}
PAGE = 20


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, status, body="ok"):
        body = body.encode() if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        auth = self.headers.get("Authorization", "")
        if url.path == "/login":
            user, _, password = base64.b64decode(auth[6:] if auth.startswith("Basic ") else "").decode().partition(":")
            if user not in users or users[user] != password:
                return self.reply(401, "bad credentials")
            token = secrets.token_hex(16)
            tokens[token] = user
            return self.reply(200, token)
        if users and auth[7:] not in tokens:
            return self.reply(401, "token required")
        if url.path == "/search":
            return self.search(parse_qs(url.query))
        parts = [unquote(p) for p in url.path.split("/")[1:]]
        if len(parts) != 4 or parts[0] != "packages":
            return self.reply(404, "not found")
        tgz = parts[3].endswith(".tgz")
        base = os.path.join(data, parts[1], parts[2], parts[3][:-4] if tgz else parts[3])
        path = base + (".tgz" if tgz else ".json")
        if self.command == "GET":
            return self.reply(200, open(path, "rb").read()) if os.path.isfile(path) else self.reply(404, "not found")
        if os.path.exists(base + ".json"):
            return self.reply(409, "version exists")
        if tgz and len(body) > args.max_size:
            return self.reply(413, "archive too large")
        if not tgz:
            try:
                meta = json.loads(body)
                meta["date"] = datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%d")
                meta["author"] = tokens.get(auth[7:], "")
            except (ValueError, TypeError):
                return self.reply(400, "bad metadata")
            if not os.path.isfile(base + ".tgz"):
                return self.reply(400, "archive missing")
            body = json.dumps(meta).encode()
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(body)
        self.reply(200)

    def search(self, query):
        platform, key = (query.get(k, [""])[0] for k in ("platform", "keyword"))
        key, hits = key.lower(), []
        for root, _, files in os.walk(data):
            for m in (json.load(open(os.path.join(root, f))) for f in files if f.endswith(".json")):
                name = m.get("name", "").lower()
                if (not platform or m.get("platform") == platform) and (key in name or key in m.get("description", "").lower()):
                    hit = {f: m.get(f, "") for f in ("platform", "name", "version", "description", "date", "author")}
                    hits.append(hit | {"score": 1.0 if name == key else 0.5 if key in name else 0.25})
        hits.sort(key=lambda h: -h["score"])
        self.reply(200, json.dumps({"previews": hits[:PAGE], "page": 1, "totalPage": math.ceil(len(hits) / PAGE)}))

    do_PUT = do_POST = do_GET


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
server.serve_forever()
