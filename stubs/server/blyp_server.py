#!/usr/bin/env python3
# Stand-in for the team's web server (stubs/): serves what the app calls, on 127.0.0.1, for the README's start and manual tries.
# Usage: python3 stubs/server/blyp_server.py PORT [APK_FILE]
import hashlib, html, json, os, re, secrets, sys, tempfile, threading
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
TMP = tempfile.mkdtemp(prefix="blyp-server-")
UPLOADS = os.path.join(TMP, "uploads")
if len(sys.argv) > 2:
    APK = os.path.abspath(sys.argv[2])
else:
    APK = os.path.join(TMP, "blyp-update.apk")
    with open(APK, "wb") as f:
        f.write(b"PK\x03\x04 blyp placeholder update package\n" + os.urandom(64))
PRESENCE = {}
LOCK = threading.Lock()

LOGIN_FORM = ('<form action="/login" method="post">'
              '<label>Логин <input name="username" type="text"></label>'
              '<label>Пароль <input name="password" type="password"></label>'
              '<button type="submit">Войти</button></form>')
TITLES = {"/messenger": "Мессенджер", "/calls": "Звонки", "/ticket": "Заявки"}

def page(title, body):
    return ('<!doctype html><html lang="ru"><head><meta charset="utf-8"><title>%s</title></head>'
            '<body><h1>%s</h1>%s</body></html>' % (title, title, body)).encode("utf-8")

def safe_name(name):
    name = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(name.replace("\\", "/")))
    return name.lstrip(".") or "file"

class Handler(BaseHTTPRequestHandler):
    server_version = "BlypStub/1.0"

    def send(self, status, body, ctype="text/html; charset=utf-8", headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, status, obj):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send_file(self, path, ctype):
        with open(path, "rb") as f:
            self.send(200, f.read(), ctype)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def client(self):
        m = re.search(r"(?:^|;\s*)session=([0-9a-f]+)", self.headers.get("Cookie", ""))
        return m.group(1) if m else "anon"

    def do_HEAD(self):
        self.do_GET()

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path in ("/", "/login"):
            self.send(200, page("Вход", LOGIN_FORM))
        elif path in TITLES:
            self.send(200, page(TITLES[path], "<p>Страница %s</p>" % html.escape(path)))
        elif path == "/api/mobile/update":
            if not os.path.isfile(APK):
                return self.send_json(404, {"error": "update package not found"})
            with open(APK, "rb") as f:
                data = f.read()
            self.send_json(200, {"version": os.environ.get("BLYP_UPDATE_VERSION", "1.0.35"),
                                 "notes": "Исправления и улучшения",
                                 "url": "http://127.0.0.1:%d/downloads/blyp.apk" % PORT,
                                 "sha256": hashlib.sha256(data).hexdigest(), "size": len(data)})
        elif path == "/downloads/blyp.apk" and os.path.isfile(APK):
            self.send_file(APK, "application/vnd.android.package-archive")
        elif path == "/api/mobile/presence":
            with LOCK:
                self.send_json(200, dict(PRESENCE))
        elif path.startswith("/media/"):
            parts = [unquote(p) for p in path[len("/media/"):].split("/")]
            ok = len(parts) == 2 and all(p and p == safe_name(p) for p in parts)
            full = os.path.join(UPLOADS, *parts) if ok else ""
            if ok and os.path.isfile(full):
                self.send_file(full, "application/octet-stream")
            else:
                self.send(404, page("Не найдено", "<p>Нет такого файла</p>"))
        else:
            self.send(404, page("Не найдено", "<p>Нет страницы %s</p>" % html.escape(path)))

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        if path == "/login":
            form = parse_qs(self.body().decode("utf-8", "replace"))
            self.log_message("login user=%r", form.get("username", [""])[0])
            self.send(303, b"", headers=[("Location", "/messenger"),
                      ("Set-Cookie", "session=%s; Path=/; HttpOnly" % secrets.token_hex(16))])
        elif path == "/admin/chat/upload-media":
            self.upload()
        elif path == "/api/mobile/presence":
            try:
                status = json.loads(self.body().decode("utf-8"))["status"]
                if not isinstance(status, str) or not status:
                    raise ValueError
            except (ValueError, KeyError, TypeError):
                return self.send_json(400, {"ok": False, "error": "expected JSON {\"status\": \"...\"}"})
            with LOCK:
                PRESENCE[self.client()] = status
            self.send_json(200, {"ok": True, "status": status})
        else:
            self.send(404, page("Не найдено", "<p>Нет страницы %s</p>" % html.escape(path)))

    def upload(self):
        ctype = self.headers.get("Content-Type", "")
        if not ctype.startswith("multipart/form-data"):
            return self.send_json(400, {"ok": False, "error": "expected multipart/form-data"})
        msg = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + self.body())
        chat_id, fname, data = "", None, None
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            if name == "chat_id":
                chat_id = part.get_payload(decode=True).decode("utf-8", "replace").strip()
            elif name == "file" and part.get_filename():
                fname, data = part.get_filename(), part.get_payload(decode=True) or b""
        if not chat_id or chat_id != safe_name(chat_id):
            return self.send_json(400, {"ok": False, "error": "missing or bad chat_id"})
        if fname is None:
            return self.send_json(400, {"ok": False, "error": "missing file"})
        name = safe_name(fname)
        os.makedirs(os.path.join(UPLOADS, chat_id), exist_ok=True)
        with open(os.path.join(UPLOADS, chat_id, name), "wb") as f:
            f.write(data)
        self.send_json(200, {"ok": True, "url": "/media/%s/%s" % (chat_id, name), "file_name": name})

if __name__ == "__main__":
    srv = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    sys.stderr.write("blyp stub on http://127.0.0.1:%d (apk: %s, uploads: %s)\n" % (PORT, APK, UPLOADS))
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
