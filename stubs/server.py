#!/usr/bin/python3
"""Stand-in for the app's server (https://server.example/qdb/... and https://uploads.example/qdb/...).

Sign-in (login.php, change_password.php) is a plain stand-in: accounts come from stubs/accounts.json,
copied into the state dir at every start (password changes go to that copy), passwords in plain text,
tokens random and kept in memory only.
The data server (downloadFull.php, checkDatabaseExists.php, uploadDeltaTest5.php) is a small working
replacement: it keeps an SQLite file with the app's tables, sends it encrypted as AES256Helper reads it
and upserts what uploads send.

Run with Debian's /usr/bin/python3 (needs python3-cryptography); stubs/start.sh starts it.
Arguments: STATE_DIR. Serves HTTPS on 127.0.0.1:443 with STATE_DIR/server.p12 (password changeit).
"""
import json
import os
import secrets
import shutil
import sqlite3
import ssl
import sys
import threading
import time
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from cryptography.hazmat.primitives import hashes, padding, serialization
from cryptography.hazmat.primitives.ciphers import Cipher, algorithms, modes
from cryptography.hazmat.primitives.kdf.hkdf import HKDF
from cryptography.hazmat.primitives.serialization import pkcs12

STUBS = os.path.dirname(os.path.abspath(__file__))
STATE = os.path.abspath(sys.argv[1]) if len(sys.argv) > 1 else os.path.join(STUBS, "..", "target", "stub")
ACCOUNTS = os.path.join(STATE, "accounts.json")
DB = os.path.join(STATE, "qdb.sqlite")

# Room's DDL of the app's AppDatabase (version 1)
SCHEMA = [
    "CREATE TABLE IF NOT EXISTS `clients` (`clientCode` TEXT NOT NULL, PRIMARY KEY(`clientCode`))",
    "CREATE TABLE IF NOT EXISTS `questionnaires` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))",
    "CREATE TABLE IF NOT EXISTS `questions` (`questionId` TEXT NOT NULL, `questionnaireId` TEXT NOT NULL, "
    "`question` TEXT NOT NULL, PRIMARY KEY(`questionId`))",
    "CREATE INDEX IF NOT EXISTS `index_questions_questionnaireId` ON `questions` (`questionnaireId`)",
    "CREATE TABLE IF NOT EXISTS `answers` (`clientCode` TEXT NOT NULL, `questionId` TEXT NOT NULL, "
    "`answerValue` TEXT NOT NULL, PRIMARY KEY(`clientCode`, `questionId`))",
    "CREATE INDEX IF NOT EXISTS `index_answers_questionId` ON `answers` (`questionId`)",
    "CREATE TABLE IF NOT EXISTS `completed_questionnaires` (`clientCode` TEXT NOT NULL, "
    "`questionnaireId` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isDone` INTEGER NOT NULL, "
    "`sumPoints` INTEGER, PRIMARY KEY(`clientCode`, `questionnaireId`))",
]
# The five arrays an upload carries and the columns of their rows (DatabaseUploader's SELECTs)
TABLES = {
    "clients": ["clientCode"],
    "questionnaires": ["id"],
    "questions": ["questionId", "questionnaireId", "question"],
    "answers": ["clientCode", "questionId", "answerValue"],
    "completed_questionnaires": ["clientCode", "questionnaireId", "timestamp", "isDone", "sumPoints"],
}

lock = threading.Lock()
tokens = {}  # token -> username


def aes_key(token):
    # AES256Helper.hkdfFromToken: HKDF-SHA256(hex-decoded token, 32 zero bytes, "qdb-aes") -> 32 bytes
    return HKDF(hashes.SHA256(), 32, b"\0" * 32, b"qdb-aes").derive(bytes.fromhex(token))


def encrypt(data, token):
    iv = os.urandom(16)
    padder = padding.PKCS7(128).padder()
    enc = Cipher(algorithms.AES(aes_key(token)), modes.CBC(iv)).encryptor()
    return iv + enc.update(padder.update(data) + padder.finalize()) + enc.finalize()


def decrypt(data, token):
    if len(data) < 32:
        raise ValueError("cipher too short")
    dec = Cipher(algorithms.AES(aes_key(token)), modes.CBC(data[:16])).decryptor()
    unpadder = padding.PKCS7(128).unpadder()
    return unpadder.update(dec.update(data[16:]) + dec.finalize()) + unpadder.finalize()


def load_accounts():
    with open(ACCOUNTS, encoding="utf-8") as f:
        return json.load(f)


def save_accounts(accounts):
    tmp = ACCOUNTS + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(accounts, f, indent=2)
    os.replace(tmp, ACCOUNTS)


def new_token(username):
    token = secrets.token_hex(32)
    tokens[token] = username
    return token


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, obj, status=200):
        self.send_bytes(json.dumps(obj).encode("utf-8"), "application/json", status)

    def send_bytes(self, body, ctype, status=200):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def json_body(self):
        try:
            data = json.loads(self.body())
            return data if isinstance(data, dict) else None
        except ValueError:
            return None

    def route(self, method):
        host = (self.headers.get("Host") or "").split(":")[0]
        handler = ROUTES.get((method, host, self.path.split("?")[0]))
        if handler is None:
            self.body()
            self.send_json({"success": False, "message": "not found"}, 404)
        else:
            handler(self)

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    # --- sign-in ---
    def login(self):
        req = self.json_body()
        if req is None:
            return self.send_json({"success": False, "message": "bad request"}, 400)
        username, password = str(req.get("username", "")), str(req.get("password", ""))
        with lock:
            account = load_accounts().get(username)
            if account is None or account.get("password") != password:
                return self.send_json({"success": False, "message": "Benutzername oder Passwort falsch."})
            if account.get("must_change_password"):
                return self.send_json({"success": True, "must_change_password": True})
            self.send_json({"success": True, "token": new_token(username)})

    def change_password(self):
        req = self.json_body()
        if req is None:
            return self.send_json({"success": False, "message": "bad request"}, 400)
        username, new_password = str(req.get("username", "")), str(req.get("new_password", ""))
        with lock:
            accounts = load_accounts()
            account = accounts.get(username)
            if account is None or account.get("password") != str(req.get("old_password", "")):
                return self.send_json({"success": False, "message": "Altes Passwort falsch."})
            if not new_password:
                return self.send_json({"success": False, "message": "Neues Passwort fehlt."})
            account["password"] = new_password
            account.pop("must_change_password", None)
            save_accounts(accounts)
            self.send_json({"success": True, "token": new_token(username)})

    # --- data ---
    def download_full(self):
        auth = self.headers.get("Authorization") or ""
        token = auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""
        with lock:
            if token not in tokens:
                return self.send_json({"success": False, "message": "unauthorized"}, 401)
            with open(DB, "rb") as f:
                data = f.read()
        self.send_bytes(encrypt(data, token), "application/octet-stream")

    def check_database_exists(self):
        # the file is made at start, so "exists" means: it holds data
        with lock:
            con = sqlite3.connect(DB)
            try:
                exists = any(con.execute(f"SELECT 1 FROM `{t}` LIMIT 1").fetchone() for t in TABLES)
            finally:
                con.close()
        self.send_json({"exists": exists})

    def upload_delta(self):
        ctype = self.headers.get("Content-Type") or ""
        raw = self.body()
        msg = BytesParser(policy=HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + raw)
        fields = {}
        if msg.is_multipart():
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                if name:
                    fields[name] = part.get_payload(decode=True) or b""
        token = fields.get("token", b"").decode("utf-8", "replace").strip()
        with lock:
            if token not in tokens:
                return self.send_json({"success": False, "message": "unauthorized"}, 401)
            try:
                payload = json.loads(decrypt(fields.get("file", b""), token))
                con = sqlite3.connect(DB)
                try:
                    with con:
                        for table, cols in TABLES.items():
                            sql = "INSERT OR REPLACE INTO `%s` (%s) VALUES (%s)" % (
                                table, ", ".join(f"`{c}`" for c in cols), ", ".join("?" * len(cols)))
                            con.executemany(sql, [[row.get(c) for c in cols] for row in payload.get(table, [])])
                finally:
                    con.close()
            except (ValueError, AttributeError, TypeError, sqlite3.Error) as e:
                return self.send_json({"success": False, "message": f"bad payload: {e}"}, 400)
        self.send_json({"success": True})


ROUTES = {
    ("POST", "server.example", "/qdb/login.php"): Handler.login,
    ("POST", "server.example", "/qdb/change_password.php"): Handler.change_password,
    ("GET", "server.example", "/qdb/downloadFull.php"): Handler.download_full,
    ("GET", "uploads.example", "/qdb/checkDatabaseExists.php"): Handler.check_database_exists,
    ("POST", "uploads.example", "/qdb/uploadDeltaTest5.php"): Handler.upload_delta,
}


def prepare_state():
    shutil.copyfile(os.path.join(STUBS, "accounts.json"), ACCOUNTS)
    con = sqlite3.connect(DB)
    with con:
        for ddl in SCHEMA:
            con.execute(ddl)
        con.execute("PRAGMA user_version = 1")
    con.close()
    # python's ssl reads PEM files: take key and certificate out of the keytool-made PKCS12
    with open(os.path.join(STATE, "server.p12"), "rb") as f:
        key, cert, _ = pkcs12.load_key_and_certificates(f.read(), b"changeit")
    with open(os.path.join(STATE, "server.pem"), "wb") as f:
        os.fchmod(f.fileno(), 0o600)
        f.write(key.private_bytes(serialization.Encoding.PEM, serialization.PrivateFormat.PKCS8,
                                  serialization.NoEncryption()))
        f.write(cert.public_bytes(serialization.Encoding.PEM))


def main():
    prepare_state()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(STATE, "server.pem"))
    # Port 443 is one per machine: wait a while for another copy's stub to stop
    deadline = time.time() + float(os.environ.get("STUB_PORT_WAIT", "120"))
    while True:
        try:
            httpd = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
            break
        except OSError as e:
            if time.time() > deadline:
                raise
            print(f"port 443 busy ({e}), waiting", file=sys.stderr, flush=True)
            time.sleep(1)
    # the handshake runs in each request's thread, not in the accept loop
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("stub serving https on 127.0.0.1:443, state " + STATE, file=sys.stderr, flush=True)
    # Started for one Maven run (start.sh --until-parent-exits): stop when that process has ended
    watched = int(os.environ.get("STUB_WATCH_PID", "0"))
    if watched:
        def watch():
            while os.path.exists(f"/proc/{watched}"):
                time.sleep(1)
            httpd.shutdown()
        threading.Thread(target=watch, daemon=True).start()
    httpd.serve_forever()


if __name__ == "__main__":
    main()
