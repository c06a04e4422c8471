#!/usr/bin/env python3
"""Stand-in for the web player's photo upload service (ZBi Config PhotoUploadUrl, by default
http://uploadservice.sdk-vendor.example/uploadservice/media/upload), for local runs and tests.

  POST <any prefix>/media/upload   multipart/form-data with the parts "group" (text) and "media" (the file).
      Stores the file under the group and answers 200 with its URL as plain text
      (http://127.0.0.1:<port>/media/<group>/<n>.<ext>), which is what the app expects. Refuses with a
      plain-text reason (no URL): 400 when group or media is missing or the request is not multipart,
      415 when the media is not a JPEG, PNG, GIF or WebP image (judged by its bytes), 413 when it is
      larger than 5 MB.
  GET /media/<group>/<file>        a stored file, with its image type
  GET /_uploads                    what was stored so far (JSON list: group, filename, content_type, size,
                                   url), for tests

  python3 server.py [--port N]   (port: --port, else $UPLOAD_SERVICE_PORT, else 8771); 127.0.0.1 only.
Files are kept in a temporary folder that is removed on exit. Prints one line when ready; exits cleanly on
SIGTERM or Ctrl-C.
"""

import argparse
import email.parser
import email.policy
import json
import os
import re
import shutil
import signal
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HOST = "127.0.0.1"
DEFAULT_PORT = 8771
MAX_BYTES = 5 * 1024 * 1024
GROUP = re.compile(r"^[A-Za-z0-9_.-]{1,64}$")


def image_type(data):
    """(extension, MIME type) of an image judged by its first bytes, or None."""
    if data.startswith(b"\xff\xd8\xff"):
        return "jpg", "image/jpeg"
    if data.startswith(b"\x89PNG\r\n\x1a\n"):
        return "png", "image/png"
    if data[:6] in (b"GIF87a", b"GIF89a"):
        return "gif", "image/gif"
    if data[:4] == b"RIFF" and data[8:12] == b"WEBP":
        return "webp", "image/webp"
    return None


def parse_form(content_type, body):
    """The form's parts: {name: (filename or None, bytes)}."""
    message = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + body)
    if not message.is_multipart():
        return None
    parts = {}
    for part in message.iter_parts():
        name = part.get_param("name", header="content-disposition")
        if name:
            parts[name] = (part.get_filename(), part.get_payload(decode=True) or b"")
    return parts


def make_handler(store_dir, uploads, lock):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, ctype, body):
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            path = urlsplit(self.path).path
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length)
            if not path.endswith("/media/upload"):
                return self.send(404, "text/plain", "not found\n")
            parts = parse_form(self.headers.get("Content-Type", ""), body)
            if parts is None:
                return self.send(400, "text/plain", "expected multipart/form-data\n")
            group = parts.get("group", (None, b""))[1].decode("utf-8", "replace").strip()
            if not GROUP.match(group):
                return self.send(400, "text/plain", "missing or invalid group\n")
            if "media" not in parts or not parts["media"][1]:
                return self.send(400, "text/plain", "missing media\n")
            filename, data = parts["media"]
            if len(data) > MAX_BYTES:
                return self.send(413, "text/plain", "media too large\n")
            kind = image_type(data)
            if kind is None:
                return self.send(415, "text/plain", "media is not an image\n")
            with lock:
                os.makedirs(os.path.join(store_dir, group), exist_ok=True)
                name = "%d.%s" % (len(uploads) + 1, kind[0])
                with open(os.path.join(store_dir, group, name), "wb") as f:
                    f.write(data)
                url = "http://%s:%d/media/%s/%s" % (HOST, self.server.server_port, group, name)
                uploads.append({"group": group, "filename": filename, "content_type": kind[1], "size": len(data), "url": url})
            self.send(200, "text/plain; charset=utf-8", url)

        def do_GET(self):
            path = unquote(urlsplit(self.path).path)
            if path == "/_uploads":
                with lock:
                    return self.send(200, "application/json", json.dumps(uploads))
            m = re.match(r"^/media/([^/]+)/([^/]+)$", path)
            if m and GROUP.match(m.group(1)) and GROUP.match(m.group(2)):
                file = os.path.join(store_dir, m.group(1), m.group(2))
                if os.path.isfile(file):
                    with open(file, "rb") as f:
                        data = f.read()
                    return self.send(200, image_type(data)[1], data)
            self.send(404, "text/plain", "not found\n")

        def log_message(self, fmt, *args):
            sys.stderr.write("upload-service: " + (fmt % args) + "\n")

    return Handler


def main(argv=None):
    parser = argparse.ArgumentParser(description="Stand-in photo upload service.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("UPLOAD_SERVICE_PORT", DEFAULT_PORT)))
    args = parser.parse_args(argv)
    store_dir = tempfile.mkdtemp(prefix="upload-service-")
    httpd = ThreadingHTTPServer((HOST, args.port), make_handler(store_dir, [], threading.Lock()))
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    print("upload service stand-in ready on http://%s:%d/uploadservice/media/upload" % (HOST, httpd.server_port), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
        shutil.rmtree(store_dir, ignore_errors=True)
    return 0


if __name__ == "__main__":
    sys.exit(main())
