#!/usr/bin/env python3
"""Stand-in for the update server, for running and trying the library on this machine.

A small replacement, not the real service: it serves only the calls the client makes, from the
builds in a data file (builds.json beside it), and its sign-in is a plain stand-in whose codes are
approved by opening their verification URI. It listens on 127.0.0.1 only.

    python3 stubs/server.py [--port 8080] [--data stubs/builds.json] [--interval 5]
"""
import argparse
import hashlib
import json
import os
import secrets
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
SIGN_INS = {}  # signInId -> {"userCode", "expiresAt", "status", "login"}
TOKENS = {}  # bearer token -> login


class Answer(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def stamp(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%SZ")


def now():
    return datetime.now(timezone.utc)


class Handler(BaseHTTPRequestHandler):
    data = None
    interval = 5

    def base(self):
        return "http://%s:%d" % self.server.server_address[:2]

    def send(self, status, body=None, kind="application/json"):
        raw = b"" if body is None else body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        if raw:
            self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        parts = [p for p in url.path.split("/") if p]
        try:
            if method == "GET" and url.path == "/api/v1/health":
                return self.send(200, {"status": "ok"})
            if method == "GET" and url.path == "/api/v1/update":
                return self.send(200, self.check_update(query))
            if method == "GET" and parts[:3] == ["api", "v1", "builds"] and len(parts) == 5 and parts[4] == "update":
                return self.send(200, self.check_build(parts[3], query))
            if method == "GET" and parts[:1] == ["files"] and len(parts) == 2:
                return self.send(200, self.file_of(parts[1]), "application/vnd.android.package-archive")
            if method == "POST" and url.path == "/api/v1/sign-in":
                return self.send(200, self.start_sign_in())
            if method == "POST" and url.path == "/api/v1/sign-in/poll":
                return self.send(200, self.poll_sign_in())
            if method == "GET" and url.path == "/device":
                return self.send(200, self.decide(query).encode(), "text/plain")
            if method == "DELETE" and url.path == "/api/v1/session":
                with LOCK:
                    TOKENS.pop(self.token(), None)
                return self.send(204)
            raise Answer(404, "not_found", "No such call: %s %s" % (method, url.path))
        except Answer as answer:
            self.send(answer.status, {"code": answer.code, "message": answer.message})

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    # --- builds

    def token(self):
        header = self.headers.get("Authorization", "")
        return header[len("Bearer "):] if header.startswith("Bearer ") else None

    def product(self, query):
        for product in self.data["products"]:
            if product["applicationId"] == query.get("applicationId"):
                break
        else:
            raise Answer(404, "product_not_found", "No product %s." % query.get("applicationId"))
        if product.get("private"):
            with LOCK:
                login = TOKENS.get(self.token())
            if login is None:
                raise Answer(401, "sign_in_required", "This product is private: sign in.")
            if login not in product.get("readers", []):
                raise Answer(403, "no_access", "%s may not read this product." % login)
        return product

    def newest(self, product, channel):
        live = [b for b in product["builds"] if b["channel"] == channel and "expired" not in b]
        return max(live, key=lambda b: b["versionCode"], default=None)

    def reinstall_reason(self, build, query):
        if build["signer"] != query.get("signer"):
            return "signer"
        if build["versionCode"] < int(query.get("versionCode", 0)):
            return "version_code"
        return None

    def running(self, build, query):
        return (build["channel"] == query.get("channel") and build["signer"] == query.get("signer")
                and build["versionCode"] == int(query.get("versionCode", 0)))

    def offer(self, build, reason=None):
        raw = self.read_file(build)
        update = {key: build[key] for key in ("buildId", "label", "versionName", "versionCode", "channel", "headline")}
        update.update({
            "downloadUrl": "%s/files/%s.apk" % (self.base(), build["buildId"]),
            "downloadUrlExpiresAt": stamp(now() + timedelta(hours=1)),
            "fileSize": len(raw),
            "fileSha256": hashlib.sha256(raw).hexdigest(),
        })
        if reason:
            update["requiresReinstall"] = reason
        return update

    def check_update(self, query):
        product = self.product(query)
        channel = query.get("channel", product["defaultChannel"])
        if channel in product.get("endedChannels", []):
            build = self.newest(product, product["defaultChannel"])
            return {"status": "channel_ended", "update": self.offer(build) if build else None}
        build = self.newest(product, channel)
        if build is None or self.running(build, query):
            return {"status": "up_to_date"}
        reason = self.reinstall_reason(build, query)
        if reason:
            return {"status": "reinstall_required", "update": self.offer(build, reason)}
        return {"status": "update", "update": self.offer(build)}

    def check_build(self, build_id, query):
        product = self.product(query)
        build = next((b for b in product["builds"] if b["buildId"] == build_id), None)
        if build is None:
            raise Answer(404, "build_not_found", "No build %s." % build_id)
        if "expired" in build:
            expired = {key: build[key] for key in ("buildId", "channel", "label", "versionName", "versionCode")}
            expired.update({"deletedAt": build["expired"], "buildUrl": "%s/builds/%s" % (self.base(), build_id)})
            return {"status": "expired", "expired": expired}
        if self.running(build, query):
            return {"status": "installed"}
        reason = self.reinstall_reason(build, query)
        if reason:
            return {"status": "reinstall_required", "update": self.offer(build, reason)}
        newer = build["channel"] == query.get("channel") and build["versionCode"] > int(query.get("versionCode", 0))
        return {"status": "update" if newer else "install", "update": self.offer(build)}

    def read_file(self, build):
        with open(os.path.join(os.path.dirname(self.data_path), build["file"]), "rb") as f:
            return f.read()

    def file_of(self, name):
        for product in self.data["products"]:
            for build in product["builds"]:
                if name == build["buildId"] + ".apk" and "expired" not in build:
                    return self.read_file(build)
        raise Answer(404, "file_missing", "No file %s." % name)

    # --- sign-in

    def start_sign_in(self):
        sign_in_id = secrets.token_hex(8)
        user_code = "%s-%s" % (secrets.token_hex(2).upper(), secrets.token_hex(2).upper())
        expires_at = now() + timedelta(minutes=10)
        with LOCK:
            SIGN_INS[sign_in_id] = {"userCode": user_code, "expiresAt": expires_at, "status": "pending"}
        return {"signInId": sign_in_id, "userCode": user_code,
                "verificationUri": "%s/device?code=%s" % (self.base(), user_code),
                "expiresAt": stamp(expires_at), "interval": self.interval}

    def poll_sign_in(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        with LOCK:
            sign_in = SIGN_INS.get(body.get("signInId"))
            if sign_in is None:
                raise Answer(404, "not_found", "No such sign-in.")
            if sign_in["status"] == "pending" and now() > sign_in["expiresAt"]:
                sign_in["status"] = "expired"
            if sign_in["status"] != "signed_in":
                return {"status": sign_in["status"]}
            token = secrets.token_hex(16)
            TOKENS[token] = sign_in["login"]
            sign_in["status"] = "used"
            return {"status": "signed_in", "token": token, "login": sign_in["login"]}

    def decide(self, query):
        """Opening the verification URI approves its code (as ?login=, default octocat); &deny=1 denies it."""
        with LOCK:
            for sign_in in SIGN_INS.values():
                if sign_in["userCode"] == query.get("code") and sign_in["status"] == "pending":
                    denied = query.get("deny") == "1"
                    sign_in["status"] = "denied" if denied else "signed_in"
                    sign_in["login"] = query.get("login", "octocat")
                    return "Denied." if denied else "Signed in as %s." % sign_in["login"]
        raise Answer(404, "not_found", "No pending sign-in with code %s." % query.get("code"))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--data", default=os.path.join(HERE, "builds.json"))
    parser.add_argument("--interval", type=int, default=5, help="seconds between sign-in polls")
    args = parser.parse_args()
    with open(args.data) as f:
        Handler.data = json.load(f)
    Handler.data_path = os.path.abspath(args.data)
    Handler.interval = args.interval
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Update server stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
