"""Stands in for the news server that NewsReader talks to, which can't be had here: a small working
replacement that serves what its data folder holds.

    python3 stubs/news_server.py PORT DATA_DIR [TOKEN]

Listens on 127.0.0.1 (PORT 0 picks a free port) and prints the URL it serves once it is ready.
DATA_DIR holds library.json ({"stories", "sponsors", "sources"}, read anew on every request),
audio/ with the files they name, app.apk when an update is offered; events land in events.jsonl."""
import json
import os
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT, DATA = int(sys.argv[1]), sys.argv[2]
TOKEN = sys.argv[3] if len(sys.argv) > 3 else None
APK = os.path.join(DATA, "app.apk")


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=b"", kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def file(self, path, kind):
        if not os.path.isfile(path):
            return self.answer(404)
        with open(path, "rb") as f:
            self.answer(200, f.read(), kind)

    def token_ok(self):
        return TOKEN is None or self.headers.get("X-Token") == TOKEN

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/api/feed":
            if not self.token_ok():
                return self.answer(401)
            with open(os.path.join(DATA, "library.json"), encoding="utf-8") as f:
                library = json.load(f)
            for item in library.get("stories", []) + library.get("sponsors", []):
                item["audio"] = "/audio/" + item["audio"]
            return self.answer(200, library)
        if url.path.startswith("/audio/"):
            if TOKEN is not None and parse_qs(url.query).get("token") != [TOKEN]:
                return self.answer(403)
            return self.file(os.path.join(DATA, "audio", os.path.basename(url.path)), "audio/mpeg")
        if url.path == "/api/app":
            if not os.path.isfile(APK):
                return self.answer(200, {"available": False})
            badging = subprocess.run(["aapt", "dump", "badging", APK], capture_output=True, text=True).stdout
            found = re.search(r"versionCode='(\d+)' versionName='([^']*)'", badging)
            return self.answer(200, {"available": True, "version_code": int(found[1]),
                                     "version_name": found[2], "size": os.path.getsize(APK)})
        if url.path == "/app.apk":
            return self.file(APK, "application/vnd.android.package-archive")
        self.answer(404)

    def do_POST(self):
        if urlsplit(self.path).path != "/api/events":
            return self.answer(404)
        if not self.token_ok():
            return self.answer(401)
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            events = body["events"]
            if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
                raise ValueError
        except (ValueError, TypeError, KeyError):
            return self.answer(400)
        with open(os.path.join(DATA, "events.jsonl"), "a", encoding="utf-8") as f:
            for e in events:
                f.write(json.dumps(dict(e, device_id=body.get("device_id"), name=body.get("name"))) + "\n")
        self.answer(200, {"stored": len(events)})

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
print(f"http://127.0.0.1:{server.server_port}", flush=True)
server.serve_forever()
