#!/usr/bin/env python3
"""Stand-in for the ZBiM content service and for the AWS services (Cognito Identity, STS, SQS) that the ZBiM
SDK's metrics go to, for local runs and tests. Python 3 standard library only; listens on 127.0.0.1 only.

On start it builds the content database (SQLite: resources, tags, resources_tags, notifications) from the
plain files in data/ (resources.json, notifications.json, pages/) and signs with the test keys of this folder
(see README.md; signing.key.pem belongs to the app's assets/pubkey.der).

HTTPS port (default 8443, certificate tls.crt.pem for localhost / 127.0.0.1), the app's `dbServiceUrl`:
  GET /zbim/v1/content/metadata?nonce=..&sdk_uuid=..&major=..   content-DB metadata, as RefreshDatabaseConfigTask
        reads it: the nonce is RSA-decrypted and signed back; url/urlDigest, checksum (SHA-1 of the DB file)/
        checksumDigest; db_* refresh settings; errorCode 1 when the nonce cannot be decrypted, or the errorCode/
        errorMessage/userMessage/server_nonce that data/service.json (or /_stand-in/service) sets.
  GET /zbim/v1/content/db/<sha1>.sqlite3    the content database (header x-amz-meta-zbim-orig-size)
  GET /zbim/v1/config/zbimconfig.properties, /zbim/v1/config/pubkey.der   files for ZBiM.quickReconfig: the
        app's config (src/main/assets) with the stand-in's port plus data/reconfig.properties (metrics test
        mode), and the signing certificate (DER)
  GET /_stand-in/sqs/<queue>                the SQS messages received so far (JSON array of their bodies)
  GET /_stand-in/requests                   how many metadata and DB requests were answered ({"metadata": n, "db": n})
  POST /_stand-in/service                   JSON merged into the service settings, for tests:
        {"metadata": {"errorCode": "3", ...}}, {"sign_with": "tls"} (signatures made with a key that is not the
        one of pubkey.der), {"tamper_db": true} (the served DB file no longer matches its checksum); {} resets.
AWS port (default 8444, plain HTTP): an HTTPS proxy (CONNECT) for the AWS hosts only. The app's JVM is pointed
at it with https.proxyHost=127.0.0.1 / https.proxyPort=8444 (and trusts ca.crt.pem); the tunnelled TLS is ended
here with aws.crt.pem and the calls are answered by host:
  cognito-identity.<region>.amazonaws.com   GetId, GetOpenIdToken, GetCredentialsForIdentity (JSON 1.1)
  sts.amazonaws.com                         AssumeRoleWithWebIdentity (token from GetOpenIdToken, a known role)
  sqs.<region>.amazonaws.com                GetQueueUrl, SendMessage (kept per queue), ReceiveMessage; requests
                                            must be signed with credentials issued here
The account, identity pools, roles and queues come from data/service.json.

  python3 server.py [--port 8443] [--aws-port 8444]   serve; prints one line when ready; ends on SIGTERM/Ctrl-C
  python3 server.py --build-only OUT.db              only write the content database and exit
"""

import argparse
import base64
import hashlib
import html
import json
import os
import re
import secrets
import signal
import sqlite3
import ssl
import sys
import tempfile
import threading
import time
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "127.0.0.1"
HERE = os.path.dirname(os.path.abspath(__file__))
DATA_DIR = os.path.join(HERE, "data")
APP_ASSETS = os.path.join(HERE, "..", "..", "src", "main", "assets")

SCHEMA = """
CREATE TABLE resources (id TEXT PRIMARY KEY, uri TEXT NOT NULL, original_url TEXT, deeplink_uri TEXT NOT NULL,
    hub TEXT, channel TEXT, article TEXT, brand TEXT, resource_type TEXT NOT NULL, mime_type TEXT, title TEXT,
    content BLOB, partial_content BLOB, widget_content BLOB, widget_type TEXT, position INTEGER, created_at INTEGER);
CREATE TABLE tags (id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE);
CREATE TABLE resources_tags (resource_id TEXT NOT NULL, tag_id INTEGER NOT NULL);
CREATE TABLE notifications (id INTEGER PRIMARY KEY, uri TEXT, uuid TEXT, year INTEGER, month INTEGER,
    day INTEGER, hour INTEGER, minute INTEGER, is_utc INTEGER, title TEXT, body TEXT);
"""

# ---------------------------------------------------------------------------------------------------------
# RSA with the standard library: the key is read from its PEM (PKCS#8 or PKCS#1) with a small DER reader.

def _der_read(data, pos):
    tag = data[pos]
    length = data[pos + 1]
    pos += 2
    if length & 0x80:
        n = length & 0x7F
        length = int.from_bytes(data[pos:pos + n], "big")
        pos += n
    return tag, data[pos:pos + length], pos + length


def _der_sequence(data):
    items, pos = [], 0
    while pos < len(data):
        tag, value, pos = _der_read(data, pos)
        items.append((tag, value))
    return items


class RsaKey:
    def __init__(self, pem_path):
        with open(pem_path) as f:
            text = f.read()
        body = "".join(line for line in text.splitlines() if line and not line.startswith("-----"))
        der = base64.b64decode(body)
        _, seq, _ = _der_read(der, 0)
        items = _der_sequence(seq)
        if items[1][0] == 0x30:  # PKCS#8: version, algorithm, OCTET STRING(RSAPrivateKey)
            _, seq, _ = _der_read(items[2][1], 0)
            items = _der_sequence(seq)
        ints = [int.from_bytes(v, "big") for t, v in items]
        self.n, self.e, self.d, self.p, self.q, self.dp, self.dq, self.qinv = ints[1:9]
        self.size = (self.n.bit_length() + 7) // 8

    def _private(self, m):
        # CRT
        m1 = pow(m, self.dp, self.p)
        m2 = pow(m, self.dq, self.q)
        h = (self.qinv * (m1 - m2)) % self.p
        return m2 + h * self.q

    def decrypt_pkcs1(self, ciphertext):
        """RSA/ECB/PKCS1Padding decryption; None when the block is not a valid type-2 block."""
        if len(ciphertext) != self.size:
            return None
        em = self._private(int.from_bytes(ciphertext, "big")).to_bytes(self.size, "big")
        if em[0:2] != b"\x00\x02":
            return None
        sep = em.find(b"\x00", 2)
        if sep < 10:
            return None
        return em[sep + 1:]

    def sign_sha256(self, message):
        """SHA256withRSA (PKCS#1 v1.5) signature."""
        digest_info = bytes.fromhex("3031300d060960864801650304020105000420") + hashlib.sha256(message).digest()
        em = b"\x00\x01" + b"\xff" * (self.size - len(digest_info) - 3) + b"\x00" + digest_info
        return self._private(int.from_bytes(em, "big")).to_bytes(self.size, "big")


# ---------------------------------------------------------------------------------------------------------
# Content database

def load_json(name):
    with open(os.path.join(DATA_DIR, name), encoding="utf-8") as f:
        return json.load(f)


def build_db(path, now=None):
    now = now or datetime.now(timezone.utc)
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    db.executescript(SCHEMA)
    tag_ids = {}
    created = int(now.timestamp())
    for r in load_json("resources.json")["resources"]:
        content = None
        if "content_file" in r:
            with open(os.path.join(DATA_DIR, "pages", r["content_file"]), "rb") as f:
                content = f.read()
        widget = r.get("widget_content")
        partial = r.get("partial_content")
        db.execute("INSERT INTO resources (id, uri, original_url, deeplink_uri, hub, channel, article, brand, "
                   "resource_type, mime_type, title, content, partial_content, widget_content, widget_type, "
                   "position, created_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                   (r["id"], r["uri"], r.get("original_url"), r["deeplink_uri"], r.get("hub"), r.get("channel"),
                    r.get("article"), r.get("brand"), r["resource_type"], r.get("mime_type"), r.get("title"),
                    content, partial.encode("utf-8") if partial is not None else None,
                    json.dumps(widget).encode("utf-8") if widget is not None else None, r.get("widget_type"),
                    r.get("position", 0), r.get("created_at", created)))
        for tag in r.get("tags", []):
            if tag not in tag_ids:
                tag_ids[tag] = len(tag_ids) + 1
                db.execute("INSERT INTO tags (id, name) VALUES (?, ?)", (tag_ids[tag], tag))
            db.execute("INSERT INTO resources_tags (resource_id, tag_id) VALUES (?, ?)", (r["id"], tag_ids[tag]))
    for n in load_json("notifications.json")["notifications"]:
        at = now + timedelta(minutes=n.get("in_minutes", 0))
        db.execute("INSERT INTO notifications (id, uri, uuid, year, month, day, hour, minute, is_utc, title, body) "
                   "VALUES (?, ?, ?, ?, ?, ?, ?, ?, 1, ?, ?)",
                   (n["id"], n["uri"], n["uuid"], at.year, at.month, at.day, at.hour, at.minute,
                    n.get("title"), n.get("body")))
    db.commit()
    db.close()
    with open(path, "rb") as f:
        return f.read()


# ---------------------------------------------------------------------------------------------------------
# Shared state

class Service:
    def __init__(self, port, db_bytes):
        self.port = port
        self.lock = threading.Lock()
        self.signing_key = RsaKey(os.path.join(HERE, "signing.key.pem"))
        self.other_key = RsaKey(os.path.join(HERE, "tls.key.pem"))
        self.db = db_bytes
        self.db_sha1 = hashlib.sha1(db_bytes).hexdigest()
        self.base = load_json("service.json")
        self.overrides = {}
        self.requests = {"metadata": 0, "db": 0}
        # AWS state
        self.identities = {}   # identity id -> pool
        self.tokens = {}       # open id token -> identity id
        self.credentials = {}  # access key id -> (secret, session token, expiration)
        self.queues = {name: [] for name in self.base["aws"]["queues"]}

    def setting(self, key):
        if key in self.overrides:
            return self.overrides[key]
        return self.base.get(key)

    def metadata_settings(self):
        merged = dict(self.base["metadata"])
        merged.update(self.overrides.get("metadata", {}))
        return merged

    def db_url(self):
        return "https://localhost:%d/zbim/v1/content/db/%s.sqlite3" % (self.port, self.db_sha1)

    def metadata(self, query):
        """The answer to one DB-metadata request, as a dict of strings."""
        key = self.other_key if self.setting("sign_with") == "tls" else self.signing_key
        sign = lambda data: base64.b64encode(key.sign_sha256(data)).decode("ascii")
        answer = {}
        try:
            nonce = self.signing_key.decrypt_pkcs1(base64.b64decode(query.get("nonce", [""])[0]))
        except ValueError:
            nonce = None
        if nonce is None:
            answer.update(errorCode="1", errorMessage="Invalid nonce",
                          userMessage="This content is not available on this device.")
            return answer
        answer["nonce"] = sign(nonce)
        answer["url"] = self.db_url()
        answer["urlDigest"] = sign(answer["url"].encode("utf-8"))
        answer["checksum"] = self.db_sha1
        answer["checksumDigest"] = sign(self.db_sha1.encode("utf-8"))
        for k, v in self.metadata_settings().items():
            if v is not None:
                answer[k] = str(v)
        return answer


SERVICE = None


def log(msg):
    sys.stderr.write("[zbim-stand-in] %s\n" % msg)
    sys.stderr.flush()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "ZBiMStandIn/1.0"

    def log_message(self, fmt, *args):
        log("%s %s" % (self.address_string(), fmt % args))

    def send_body(self, status, body, ctype, headers=None):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in (headers or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""


class ContentHandler(Handler):
    """The HTTPS side: metadata, DB file, reconfig files, inspection and test settings."""

    def do_GET(self):
        parts = urlsplit(self.path)
        path = parts.path
        svc = SERVICE
        if path == "/zbim/v1/content/metadata":
            with svc.lock:
                svc.requests["metadata"] += 1
                answer = svc.metadata(parse_qs(parts.query, keep_blank_values=True))
            self.send_body(200, json.dumps(answer), "application/json")
        elif path == "/zbim/v1/content/db/%s.sqlite3" % svc.db_sha1:
            with svc.lock:
                svc.requests["db"] += 1
            body = svc.db + (b"tampered" if svc.setting("tamper_db") else b"")
            self.send_body(200, body, "application/octet-stream", {"x-amz-meta-zbim-orig-size": str(len(body))})
        elif path == "/zbim/v1/config/zbimconfig.properties":
            with open(os.path.join(APP_ASSETS, "zbimconfig.properties"), encoding="utf-8") as f:
                text = f.read().replace("https://localhost:8443/", "https://localhost:%d/" % svc.port)
            with open(os.path.join(DATA_DIR, "reconfig.properties"), encoding="utf-8") as f:
                text += "\n" + f.read()
            self.send_body(200, text, "text/plain; charset=utf-8")
        elif path == "/zbim/v1/config/pubkey.der":
            with open(os.path.join(HERE, "signing.crt.pem")) as f:
                der = ssl.PEM_cert_to_DER_cert(f.read())
            self.send_body(200, der, "application/x-x509-ca-cert")
        elif path == "/_stand-in/requests":
            with svc.lock:
                self.send_body(200, json.dumps(svc.requests), "application/json")
        elif path.startswith("/_stand-in/sqs/"):
            name = path[len("/_stand-in/sqs/"):]
            with svc.lock:
                messages = list(svc.queues.get(name, []))
            self.send_body(200, json.dumps([m["body"] for m in messages]), "application/json")
        else:
            self.send_body(404, "not found\n", "text/plain")

    do_HEAD = do_GET

    def do_POST(self):
        if urlsplit(self.path).path == "/_stand-in/service":
            settings = json.loads(self.read_body() or b"{}")
            with SERVICE.lock:
                SERVICE.overrides = settings
            log("service settings: %s" % json.dumps(settings))
            self.send_body(200, json.dumps(settings), "application/json")
        else:
            self.send_body(404, "not found\n", "text/plain")


# ---------------------------------------------------------------------------------------------------------
# AWS

def iso8601(t):
    return datetime.fromtimestamp(t, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.000Z")


class AwsHandler(Handler):
    """The proxy port: CONNECT to an AWS host, then the tunnelled HTTPS calls are answered here."""

    tunnel_host = None

    def do_CONNECT(self):
        host, _, port = self.path.partition(":")
        if not host.endswith(".amazonaws.com") or port not in ("", "443"):
            self.send_body(403, "only AWS hosts\n", "text/plain")
            self.close_connection = True
            return
        self.send_response(200, "Connection Established")
        self.send_header("Content-Length", "0")
        self.end_headers()
        self.wfile.flush()
        try:
            conn = self.server.aws_tls.wrap_socket(self.connection, server_side=True)
        except (ssl.SSLError, OSError) as e:
            log("TLS handshake with the app failed: %s" % e)
            self.close_connection = True
            return
        self.connection = conn
        self.rfile = conn.makefile("rb", -1)
        self.wfile = _Writer(conn)
        self.tunnel_host = host
        self.close_connection = False

    def do_POST(self):
        if not self.tunnel_host:
            self.send_body(400, "CONNECT first\n", "text/plain")
            return
        body = self.read_body()
        host = self.tunnel_host
        with SERVICE.lock:
            if host.startswith("cognito-identity."):
                status, payload, ctype = self.cognito(body)
            elif host == "sts.amazonaws.com":
                status, payload, ctype = self.sts(parse_qs(body.decode("utf-8")))
            elif host.startswith("sqs.") or host == "queue.amazonaws.com":
                status, payload, ctype = self.sqs(parse_qs(body.decode("utf-8")))
            else:
                status, payload, ctype = 404, "unknown AWS host", "text/plain"
        self.send_body(status, payload, ctype, {"x-amzn-RequestId": str(uuid.uuid4())})

    # Cognito Identity (JSON 1.1)
    def cognito(self, body):
        target = (self.headers.get("X-Amz-Target") or "").rpartition(".")[2]
        req = json.loads(body or b"{}")
        aws = SERVICE.base["aws"]
        err = lambda kind, msg: (400, json.dumps({"__type": kind, "message": msg}), "application/x-amz-json-1.1")
        ok = lambda obj: (200, json.dumps(obj), "application/x-amz-json-1.1")
        if target == "GetId":
            if req.get("IdentityPoolId") not in aws["identity_pools"]:
                return err("ResourceNotFoundException", "IdentityPool '%s' not found." % req.get("IdentityPoolId"))
            if req.get("AccountId") not in (None, aws["account_id"]):
                return err("NotAuthorizedException", "Wrong account for this identity pool.")
            region = req["IdentityPoolId"].partition(":")[0]
            identity = "%s:%s" % (region, uuid.uuid4())
            SERVICE.identities[identity] = req["IdentityPoolId"]
            return ok({"IdentityId": identity})
        identity = req.get("IdentityId")
        if identity not in SERVICE.identities:
            return err("ResourceNotFoundException", "Identity '%s' not found." % identity)
        if target == "GetOpenIdToken":
            token = "standin." + secrets.token_urlsafe(24)
            SERVICE.tokens[token] = identity
            return ok({"IdentityId": identity, "Token": token})
        if target == "GetCredentialsForIdentity":
            key, secret, session, expires = self.issue_credentials()
            return ok({"IdentityId": identity, "Credentials": {"AccessKeyId": key, "SecretKey": secret,
                                                                "SessionToken": session, "Expiration": expires}})
        return err("InvalidAction", "Unknown operation %s" % target)

    def issue_credentials(self):
        key = "ASIA" + secrets.token_hex(8).upper()
        secret = secrets.token_urlsafe(30)
        session = secrets.token_urlsafe(48)
        expires = time.time() + SERVICE.base["aws"].get("credentials_lifetime_seconds", 3600)
        SERVICE.credentials[key] = (secret, session, expires)
        return key, secret, session, expires

    # STS (query protocol, XML)
    def sts(self, form):
        p = lambda k: form.get(k, [None])[0]
        if p("Action") != "AssumeRoleWithWebIdentity":
            return self.xml_error(400, "InvalidAction", "Unsupported action %s" % p("Action"), "Sender")
        identity = SERVICE.tokens.get(p("WebIdentityToken"))
        if identity is None:
            return self.xml_error(400, "InvalidIdentityToken", "The web identity token is not valid.", "Sender")
        role = p("RoleArn")
        if role not in SERVICE.base["aws"]["roles"]:
            return self.xml_error(403, "AccessDenied", "Not authorized to perform sts:AssumeRoleWithWebIdentity",
                                  "Sender")
        key, secret, session, expires = self.issue_credentials()
        name = p("RoleSessionName") or "session"
        xml = ('<AssumeRoleWithWebIdentityResponse xmlns="https://sts.amazonaws.com/doc/2011-06-15/">'
               '<AssumeRoleWithWebIdentityResult>'
               '<SubjectFromWebIdentityToken>%s</SubjectFromWebIdentityToken>'
               '<AssumedRoleUser><Arn>%s/%s</Arn><AssumedRoleId>AROA%s:%s</AssumedRoleId></AssumedRoleUser>'
               '<Credentials><SessionToken>%s</SessionToken><SecretAccessKey>%s</SecretAccessKey>'
               '<Expiration>%s</Expiration><AccessKeyId>%s</AccessKeyId></Credentials>'
               '<Provider>cognito-identity.amazonaws.com</Provider><Audience>%s</Audience>'
               '</AssumeRoleWithWebIdentityResult>'
               '<ResponseMetadata><RequestId>%s</RequestId></ResponseMetadata>'
               '</AssumeRoleWithWebIdentityResponse>') % (
            html.escape(identity), html.escape(role.replace(":role/", ":assumed-role/").replace("iam::", "sts::")),
            html.escape(name), secrets.token_hex(8).upper(), html.escape(name), session, secret, iso8601(expires),
            key, html.escape(SERVICE.identities[identity]), uuid.uuid4())
        return 200, xml, "text/xml"

    # SQS (query protocol, XML)
    def sqs(self, form):
        p = lambda k: form.get(k, [None])[0]
        auth = self.headers.get("Authorization") or ""
        m = re.search(r"Credential=([A-Z0-9]+)/", auth)
        cred = SERVICE.credentials.get(m.group(1)) if m else None
        if cred is None or cred[2] < time.time():
            return self.xml_error(403, "InvalidClientTokenId",
                                  "The security token included in the request is invalid.", "Sender")
        action = p("Action")
        account = SERVICE.base["aws"]["account_id"]
        if action == "GetQueueUrl":
            name = p("QueueName")
            if name not in SERVICE.queues:
                return self.xml_error(400, "AWS.SimpleQueueService.NonExistentQueue",
                                      "The specified queue does not exist for this wsdl version.", "Sender")
            url = "https://%s/%s/%s" % (self.tunnel_host, account, name)
            return 200, ('<GetQueueUrlResponse><GetQueueUrlResult><QueueUrl>%s</QueueUrl></GetQueueUrlResult>'
                         '<ResponseMetadata><RequestId>%s</RequestId></ResponseMetadata></GetQueueUrlResponse>'
                         % (html.escape(url), uuid.uuid4())), "text/xml"
        path = urlsplit(self.path).path.strip("/").split("/")
        name = path[1] if len(path) == 2 and path[0] == account else p("QueueUrl") and p("QueueUrl").rsplit("/", 1)[1]
        if name not in SERVICE.queues:
            return self.xml_error(400, "AWS.SimpleQueueService.NonExistentQueue",
                                  "The specified queue does not exist for this wsdl version.", "Sender")
        if action == "SendMessage":
            body = p("MessageBody")
            if not body:
                return self.xml_error(400, "MissingParameter", "The request must contain the parameter MessageBody.",
                                      "Sender")
            message_id = str(uuid.uuid4())
            SERVICE.queues[name].append({"id": message_id, "body": body})
            log("SQS %s: message %s (%d bytes)" % (name, message_id, len(body)))
            md5 = hashlib.md5(body.encode("utf-8")).hexdigest()
            return 200, ('<SendMessageResponse><SendMessageResult><MD5OfMessageBody>%s</MD5OfMessageBody>'
                         '<MessageId>%s</MessageId></SendMessageResult><ResponseMetadata><RequestId>%s</RequestId>'
                         '</ResponseMetadata></SendMessageResponse>' % (md5, message_id, uuid.uuid4())), "text/xml"
        if action == "ReceiveMessage":
            count = int(p("MaxNumberOfMessages") or 1)
            taken, SERVICE.queues[name][:count] = SERVICE.queues[name][:count], []
            items = "".join('<Message><MessageId>%s</MessageId><ReceiptHandle>%s</ReceiptHandle>'
                            '<MD5OfBody>%s</MD5OfBody><Body>%s</Body></Message>'
                            % (m["id"], m["id"], hashlib.md5(m["body"].encode("utf-8")).hexdigest(),
                               html.escape(m["body"])) for m in taken)
            return 200, ('<ReceiveMessageResponse><ReceiveMessageResult>%s</ReceiveMessageResult><ResponseMetadata>'
                         '<RequestId>%s</RequestId></ResponseMetadata></ReceiveMessageResponse>'
                         % (items, uuid.uuid4())), "text/xml"
        return self.xml_error(400, "InvalidAction", "The action %s is not valid for this endpoint." % action,
                              "Sender")

    @staticmethod
    def xml_error(status, code, message, kind):
        return status, ('<ErrorResponse><Error><Type>%s</Type><Code>%s</Code><Message>%s</Message><Detail/></Error>'
                        '<RequestId>%s</RequestId></ErrorResponse>'
                        % (kind, code, html.escape(message), uuid.uuid4())), "text/xml"


class _Writer:
    """Unbuffered writer over a TLS socket (sendall)."""

    def __init__(self, sock):
        self.sock = sock

    def write(self, data):
        self.sock.sendall(data)
        return len(data)

    def flush(self):
        pass


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, addr, handler, context):
        self.context = context
        super().__init__(addr, handler)

    def get_request(self):
        sock, addr = self.socket.accept()
        sock.settimeout(30)
        try:
            return self.context.wrap_socket(sock, server_side=True), addr
        except (ssl.SSLError, OSError):
            sock.close()
            raise


class AwsServer(ThreadingHTTPServer):
    daemon_threads = True


def tls_context(cert, key):
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, cert), os.path.join(HERE, key))
    return ctx


def main():
    global SERVICE
    ap = argparse.ArgumentParser(description="Stand-in ZBiM service (content metadata, DB, AWS metrics)")
    ap.add_argument("--port", type=int, default=int(os.environ.get("ZBIM_SERVER_PORT", "8443")))
    ap.add_argument("--aws-port", type=int, default=int(os.environ.get("ZBIM_AWS_PORT", "8444")))
    ap.add_argument("--build-only", metavar="OUT_DB")
    args = ap.parse_args()

    if args.build_only:
        build_db(args.build_only)
        return

    workdir = tempfile.mkdtemp(prefix="zbim-stand-in-")
    db_bytes = build_db(os.path.join(workdir, "content.db"))
    SERVICE = Service(args.port, db_bytes)

    content = TlsServer((HOST, args.port), ContentHandler, tls_context("tls.crt.pem", "tls.key.pem"))
    aws = AwsServer((HOST, args.aws_port), AwsHandler)
    aws.aws_tls = tls_context("aws.crt.pem", "aws.key.pem")

    def stop(*_):
        threading.Thread(target=lambda: (content.shutdown(), aws.shutdown())).start()

    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    threading.Thread(target=aws.serve_forever, daemon=True).start()
    print("zbim stand-in ready: https://localhost:%d (content DB %s), AWS proxy 127.0.0.1:%d"
          % (args.port, SERVICE.db_sha1, args.aws_port), flush=True)
    content.serve_forever()
    content.server_close()
    aws.server_close()


if __name__ == "__main__":
    main()
