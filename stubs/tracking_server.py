#!/usr/bin/env python3
"""Stand-in tracking server for DCtrack: a small working replacement of the real server, which
cannot be had here. It serves the device API that the app calls (pair, config, ingest, assistance,
commands, ping), a plain admin page and APK downloads, over HTTPS on this machine, with a
certificate for localhost made by openssl when it starts. State lives in memory.

    python3 stubs/tracking_server.py --port 8443 --base /track --code "alpha bravo charlie delta=ALPHA-1"

Operator calls (stub only): POST /stub/request?callsign=X queues a position request,
POST /stub/device?callsign=X&enabled=0|1&rename=Y changes a device, POST /stub/outage?down=1|0
answers the device API with 503 while down, GET /stub/state returns everything held as JSON.
"""
import argparse
import hashlib
import html
import json
import os
import re
import secrets
import ssl
import subprocess
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BRAND = {"name": "DCtrack", "company": "Example Company", "accent": "#FF860A", "green": "#384726",
         "logoUrl": "/DCtrack/brand/dc-icon-orange.svg", "defaultTheme": "system"}


class State:
    def __init__(self, codes, profile, slug):
        self.lock = threading.Condition()
        self.codes = {normalize(code): {"callsign": callsign, "used": False} for code, callsign in codes}
        self.devices = {}  # token -> device
        self.points = {}   # id -> {"point", "delivery", "callsign"}
        self.alarms = []
        self.pings = []
        self.profile = profile
        self.slug = slug
        self.down = False
        self.brand_version = hashlib.sha256(json.dumps(BRAND, sort_keys=True).encode()).hexdigest()

    def config(self, device, brand_version):
        reply = {"device": {"enabled": device["enabled"], "callsign": device["callsign"]},
                 "profile": self.profile, "brandVersion": self.brand_version,
                 "serverTime": now_millis(), "workspaceSlug": self.slug,
                 "assistance": {"level": device["level"], "sequence": device["sequence"]}}
        if brand_version != self.brand_version:
            reply["brand"] = BRAND
        return reply

    def device_named(self, callsign):
        return next((d for d in self.devices.values() if d["callsign"] == callsign), None)


def normalize(code):
    # The same normalising as the app's PairingInput.
    return " ".join(re.split(r"[\s-]+", code.strip().lower()))


def now_millis():
    return int(time.time() * 1000)


class Handler(BaseHTTPRequestHandler):
    state = None
    base = ""

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (self.command, fmt % args))
        sys.stdout.flush()

    def reply(self, status, body=None, content_type="application/json"):
        data = b"" if body is None else body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            value = json.loads(self.rfile.read(length) or b"null")
        except ValueError:
            return None
        return value if isinstance(value, dict) else None

    def device(self):
        auth = self.headers.get("Authorization", "")
        return self.state.devices.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        url = urlsplit(self.path)
        query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        path = url.path
        if path.startswith("/stub/"):
            return self.operator(method, path[6:], query)
        if not path.startswith(self.base):
            return self.reply(404, {"error": "not found"})
        path = path[len(self.base):] or "/"
        if method == "GET" and path == "/" and query.get("admin") == "1":
            return self.reply(200, admin_page(self.base, query.get("workspace", "")).encode(), "text/html; charset=utf-8")
        match = re.fullmatch(r"/downloads/([A-Za-z0-9._-]+\.apk)", path)
        if method == "GET" and match:
            return self.reply(200, b"PK\x03\x04 stand-in " + match.group(1).encode(), "application/vnd.android.package-archive")
        if not path.startswith("/api/"):
            return self.reply(404, {"error": "not found"})
        if self.state.down:
            return self.reply(503, {"error": "unavailable"})
        if method == "POST" and path == "/api/device/pair":
            return self.pair()
        device = self.device()
        if device is None:
            return self.reply(401, {"error": "unknown token"})
        if method == "GET" and path == "/api/device/config":
            with self.state.lock:
                return self.reply(200, self.state.config(device, self.headers.get("X-Brand-Version")))
        if method == "GET" and path == "/api/device/commands":
            return self.commands(device, query)
        body = self.body()
        if method != "POST" or body is None:
            return self.reply(400 if method == "POST" else 404, {"error": "bad request"})
        if path == "/api/ingest/android":
            return self.ingest(device, body)
        if path == "/api/device/assistance":
            return self.assistance(device, body)
        if path == "/api/device/ping":
            with self.state.lock:
                self.state.pings.append({"callsign": device["callsign"], "requestId": body.get("requestId"),
                                         "status": body.get("status"), "point": body.get("point"),
                                         "reason": body.get("reason"), "gps": self.headers.get("X-Tracker-GPS")})
            return self.reply(200, {"ok": True})
        return self.reply(404, {"error": "not found"})

    def pair(self):
        body = self.body()
        if body is None or not isinstance(body.get("code"), str):
            return self.reply(400, {"error": "bad request"})
        with self.state.lock:
            entry = self.state.codes.get(normalize(body["code"]))
            if entry is None:
                return self.reply(401, {"error": "unknown code"})
            if entry["used"]:
                return self.reply(410, {"error": "code used"})
            entry["used"] = True
            token = secrets.token_urlsafe(32)
            device = {"callsign": entry["callsign"], "enabled": True, "level": "off", "sequence": 0, "requests": []}
            self.state.devices[token] = device
            reply = self.state.config(device, None)
        reply["token"] = token
        return self.reply(200, reply)

    def ingest(self, device, body):
        points, delivery = body.get("points"), body.get("delivery")
        if not isinstance(points, list) or delivery not in ("live", "history"):
            return self.reply(400, {"error": "bad request"})
        accepted = []
        with self.state.lock:
            for point in points:
                if isinstance(point, dict) and isinstance(point.get("id"), str):
                    self.state.points.setdefault(point["id"], {"point": point, "delivery": delivery, "callsign": device["callsign"]})
                    accepted.append(point["id"])
        return self.reply(200, {"acceptedIds": accepted})

    def assistance(self, device, body):
        events = body.get("events")
        if not isinstance(events, list) or not all(isinstance(e, dict) for e in events):
            return self.reply(400, {"error": "bad request"})
        accepted = []
        with self.state.lock:
            for event in sorted(events, key=lambda e: e.get("sequence", 0)):
                if event.get("level") not in ("off", "assistance", "emergency") or not isinstance(event.get("id"), str):
                    continue
                if event.get("sequence", 0) > device["sequence"]:
                    device["level"], device["sequence"] = event["level"], event["sequence"]
                    self.state.alarms.append(dict(event, callsign=device["callsign"]))
                accepted.append(event["id"])
        return self.reply(200, {"acceptedIds": accepted})

    def commands(self, device, query):
        deadline = time.time() + min(float(query.get("wait", "0") or 0), 60)
        with self.state.lock:
            while not device["requests"] and time.time() < deadline:
                self.state.lock.wait(deadline - time.time())
            requests, device["requests"] = device["requests"], []
        return self.reply(200, {"commands": requests, "serverTime": now_millis()})

    def operator(self, method, name, query):
        state = self.state
        with state.lock:
            if method == "GET" and name == "state":
                devices = [{k: v for k, v in d.items() if k != "requests"} for d in state.devices.values()]
                return self.reply(200, {"devices": devices, "points": list(state.points.values()),
                                        "alarms": state.alarms, "pings": state.pings, "down": state.down})
            if method == "POST" and name == "outage":
                state.down = query.get("down") == "1"
                return self.reply(200, {"down": state.down})
            device = state.device_named(query.get("callsign"))
            if method != "POST" or device is None:
                return self.reply(404, {"error": "no such device"})
            if name == "request":
                request = {"requestId": str(uuid.uuid4()), "expiresAt": now_millis() + int(query.get("seconds", "60")) * 1000}
                device["requests"].append(request)
                state.lock.notify_all()
                return self.reply(200, request)
            if name == "device":
                if "enabled" in query:
                    device["enabled"] = query["enabled"] == "1"
                if query.get("rename"):
                    device["callsign"] = query["rename"]
                return self.reply(200, {k: v for k, v in device.items() if k != "requests"})
        return self.reply(404, {"error": "not found"})


def admin_page(base, workspace):
    return """<!doctype html>
<html><head><meta charset="utf-8"><title>Admin</title></head>
<body><h1>Admin console</h1><p id="workspace">Workspace: %s</p>
<p id="bridge">Waiting for the app</p>
<button id="login">Log in</button> <button id="copy">Copy link</button>
<button id="csv">Save points as CSV</button> <button id="logo">Choose logo</button>
<p><a href="%s/downloads/dctrack.apk">Download the app</a></p>
<p id="result"></p>
<script>
const show = value => document.getElementById('result').textContent = String(value);
const ready = () => {
  const admin = window.DCTrackAdmin;
  document.getElementById('bridge').textContent = 'Connected to the app';
  document.getElementById('login').onclick = () => admin.loginComplete().then(show, show);
  document.getElementById('copy').onclick = () => admin.copyText(location.href).then(show, show);
  document.getElementById('logo').onclick = () => admin.chooseLogo().then(show, show);
  document.getElementById('csv').onclick = () => fetch('/stub/state').then(r => r.json()).then(state =>
    admin.saveCsv('points.csv', 'id,callsign,delivery,recordedAt\\n' + state.points.map(p =>
      [p.point.id, p.callsign, p.delivery, p.point.recordedAt].join(',')).join('\\n'))).then(show, show);
};
if (window.DCTrackAdmin) ready(); else window.addEventListener('dctrackadminready', ready);
</script></body></html>""" % (html.escape(workspace), html.escape(base))


def certificate(folder):
    os.makedirs(folder, exist_ok=True)
    cert, key = os.path.join(folder, "localhost.pem"), os.path.join(folder, "localhost.key")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                    "-days", "30", "-subj", "/CN=localhost",
                    "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"], check=True, capture_output=True)
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8443)
    parser.add_argument("--base", default="/track")
    parser.add_argument("--code", action="append", default=[], help="pairing code=CALLSIGN, repeatable")
    parser.add_argument("--upload-seconds", type=int, default=60)
    parser.add_argument("--max-offline-days", type=int, default=7)
    parser.add_argument("--workspace", default="demo")
    parser.add_argument("--tls-dir", default=os.path.join("target", "stub-tls"))
    args = parser.parse_args()
    codes = [tuple(entry.rsplit("=", 1)) for entry in args.code] or [("alpha bravo charlie delta", "ALPHA-1")]
    profile = {"movingSeconds": 60, "stationarySeconds": 3600, "stationaryAfterSeconds": 180,
               "speedThresholdKph": 3.0, "uploadSeconds": args.upload_seconds, "maxOfflineDays": args.max_offline_days}
    Handler.state = State(codes, profile, args.workspace)
    Handler.base = args.base.rstrip("/")
    cert, key = certificate(args.tls_dir)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("ready https://localhost:%d%s cert %s" % (server.server_address[1], Handler.base, os.path.abspath(cert)), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
