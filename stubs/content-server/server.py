#!/usr/bin/env python3
"""Stand-in for the Snow Report app's content server, for local runs and tests.

On start it builds the snow database (regions, resorts, snow_reports, content_items,
content_item_details, blobs) from the plain files in data/ and serves it on 127.0.0.1 only.
The paths come from data/config.plist, the plist that make_parsedconfig.py puts in the app's
res/raw/parsedconfig, so the app and this server agree:

  GET /snow.db.gz                 ConfigDatabase/DatabaseURL: the database, gzip-compressed
  GET /ping                       Reachability/TestHost: 200 "ok"
  GET /resort/<sc_id>?cm=false&celsius=false&version=3.4
                                  URLs/Resort: small HTML page for one resort (cm=true: snow in cm,
                                  celsius=true: temperature in degrees C)
  GET /resort/client_notify?...   204; the resort page's messages to the app (see ResortDetailsActivity)
  GET /showcase/, /gallery        URLs/Showcase, ZGallery/GalleryURL: small HTML pages
  GET /stream/p/<parents>[/m/<max ids>][/s/<since ids>]
                                  ContentStreaming/ServiceURL: {"content_items": [...]}, the items under
                                  each parent with id <= its max id and > its since id (the i-th id of
                                  each list goes with the i-th parent), newest first; 404 when none,
                                  400 when a list's length differs from the parents'
  GET /news/<detail id>           an article's page (its source_url): the article's title and html_fragment
  GET /images/<name>              a picture from data/images/ (for articles and the media cache)
  POST /news                      adds a news article (JSON: title, html_fragment, excerpt, optional
                                  subtitle, pub_date) with the next free item and detail ids; the
                                  database is rebuilt, so downloads and the stream both carry it; 201
  GET /webassets/WebClientAssets.zip
                                  WebAssets/Url: the web player's assets, zipped from data/webassets/ with
                                  a manifest.json of MD5 hashes (see webassets_zip); HEAD gives its ETag
  GET /adclick?url=<address>      an ad's click-through: 302 to the address (AdCommand.openAdLink follows it)
Anything else is 404.

Every article's html_fragment starts with content.json's "html_preamble" (the font-size script the
article screen talks to). The blobs rows "settings_android" and "settings" hold data/config.plist (with the port put in),
which the app merges into its config after each download.

  python3 server.py [--port N]            serve (port: --port, else $SNOW_SERVER_PORT, else 8765)
  python3 server.py --build-only OUT.db   only write the (uncompressed) database and exit
Prints one line when ready; exits cleanly on SIGTERM or Ctrl-C.
"""

import argparse
import csv
import gzip
import hashlib
import html
import io
import json
import os
import plistlib
import shutil
import signal
import sqlite3
import sys
import tempfile
import threading
import time
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HOST = "127.0.0.1"
DEFAULT_PORT = 8765
DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")

SCHEMA = """
CREATE TABLE android_metadata (locale TEXT);
CREATE TABLE regions (id INTEGER PRIMARY KEY, name TEXT, parent_id INTEGER);
CREATE TABLE resorts (id INTEGER PRIMARY KEY, sc_id INTEGER, name TEXT, region_id INTEGER,
    latitude REAL, longitude REAL);
CREATE TABLE snow_reports (resort_id INTEGER PRIMARY KEY, status INTEGER,
    snow_fall_24_hrs INTEGER, snow_fall_24_hrs_metric INTEGER,
    temperature INTEGER, temperature_metric INTEGER,
    base_snow_depth INTEGER, base_snow_depth_metric INTEGER, tweet_count INTEGER);
CREATE TABLE content_items (id INTEGER PRIMARY KEY, parent_fk INTEGER, detail_fk INTEGER,
    digest TEXT, app_unique_key TEXT, component_name TEXT, component_type TEXT, title TEXT,
    subtitle TEXT, icon_url TEXT, icon_data TEXT, extra_data TEXT, tags TEXT, keywords TEXT,
    pub_date INTEGER, display_order INTEGER, sort_method INTEGER, database_url TEXT);
CREATE TABLE content_item_details (id INTEGER PRIMARY KEY, time INTEGER, excerpt TEXT,
    jump_url TEXT, html_fragment TEXT, source TEXT, source_url TEXT, image_url TEXT,
    image_caption TEXT, duration INTEGER);
CREATE TABLE blobs (name TEXT, data BLOB);
"""


def settings_plist(data_dir, port):
    """The app config plist as bytes, with the server's real port in its addresses."""
    with open(os.path.join(data_dir, "config.plist"), "rb") as f:
        text = f.read()
    return text.replace(b"http://127.0.0.1:%d" % DEFAULT_PORT, b"http://%s:%d" % (HOST.encode(), port))


def insert_rows(db, table, rows):
    for row in rows:
        cols = list(row)
        db.execute("INSERT INTO %s (%s) VALUES (%s)" % (table, ", ".join(cols), ", ".join("?" * len(cols))),
                   [row[c] for c in cols])


def read_csv(path):
    # An empty cell is SQL NULL; the column types turn numeric text into numbers.
    with open(path, newline="", encoding="utf-8") as f:
        return [{k: (v if v != "" else None) for k, v in row.items()} for row in csv.DictReader(f)]


def load_content(data_dir, port=DEFAULT_PORT):
    """content.json, with the server's real port in the articles' source_url."""
    with open(os.path.join(data_dir, "content.json"), encoding="utf-8") as f:
        return json.loads(f.read().replace("http://127.0.0.1:%d/" % DEFAULT_PORT, "http://%s:%d/" % (HOST, port)))


def with_preamble(content, detail):
    row = dict(detail)
    if row.get("html_fragment"):
        row["html_fragment"] = content.get("html_preamble", "") + row["html_fragment"]
    return row


def build_db(out_path, data_dir=DATA_DIR, port=DEFAULT_PORT, content=None):
    if os.path.exists(out_path):
        os.remove(out_path)
    db = sqlite3.connect(out_path)
    db.executescript(SCHEMA)
    db.execute("INSERT INTO android_metadata (locale) VALUES ('en_US')")
    for table in ("regions", "resorts", "snow_reports"):
        insert_rows(db, table, read_csv(os.path.join(data_dir, table + ".csv")))
    content = content or load_content(data_dir, port)
    insert_rows(db, "content_item_details", [with_preamble(content, d) for d in content["content_item_details"]])
    insert_rows(db, "content_items", content["content_items"])
    settings = settings_plist(data_dir, port)
    for name in ("settings_android", "settings"):
        db.execute("INSERT INTO blobs (name, data) VALUES (?, ?)", (name, sqlite3.Binary(settings)))
    db.commit()
    db.close()


def url_path(url):
    return urlsplit(url).path


def is_true(query, key):
    return query.get(key, ["false"])[0].lower() == "true"


def resort_page(db_path, sc_id, query):
    """HTML for one resort, or None when sc_id is unknown."""
    db = sqlite3.connect("file:%s?mode=ro" % db_path, uri=True)
    try:
        row = db.execute(
            "SELECT r.name, g.name, s.status, s.snow_fall_24_hrs, s.snow_fall_24_hrs_metric,"
            " s.temperature, s.temperature_metric, s.base_snow_depth, s.base_snow_depth_metric"
            " FROM resorts r LEFT JOIN regions g ON g.id = r.region_id"
            " LEFT JOIN snow_reports s ON s.resort_id = r.id WHERE r.sc_id = ?", (sc_id,)).fetchone()
    finally:
        db.close()
    if row is None:
        return None
    name, region, status, snow_in, snow_cm, temp_f, temp_c, base_in, base_cm = row
    cm, celsius = is_true(query, "cm"), is_true(query, "celsius")

    def depth(inches, centimetres):
        value = centimetres if cm else inches
        if value is None:
            return "Not reported"
        return "%d cm" % value if cm else '%d"' % value

    temp = temp_c if celsius else temp_f
    temp_text = "Not reported" if temp is None else "%d\u00b0%s" % (temp, "C" if celsius else "F")
    status_text = "Not reported" if status is None else ("Open" if status == 1 else "Closed")
    fields = [("status", "Status", status_text), ("new-snow", "New snow (24 h)", depth(snow_in, snow_cm)),
              ("temperature", "Temperature", temp_text), ("base", "Base", depth(base_in, base_cm))]
    rows = "".join('<tr><th>%s</th><td id="%s">%s</td></tr>\n' % (label, key, html.escape(value, quote=False))
                   for key, label, value in fields)
    return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
            "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
            "<title>%(name)s</title>\n"
            # The app reads the page's messages from loads of ".../client_notify?..." requests.
            "<script>var Client = {callback: function (kind, value) {"
            " if (kind === 'button' && value === 'back') { new Image().src = 'client_notify?action=unload'; } }};"
            " window.onload = function () { new Image().src = 'client_notify?view=%%2Fresort'; };</script>\n"
            "</head><body>\n<h1 id=\"name\">%(name)s</h1>\n<p id=\"region\">%(region)s</p>\n"
            "<table>\n%(rows)s</table>\n</body></html>\n"
            % {"name": html.escape(name, quote=False), "region": html.escape(region or "", quote=False), "rows": rows})


def simple_page(title, body):
    return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>%s</title></head>"
            "<body><h1>%s</h1>%s</body></html>\n" % (title, title, body))


def article_page(content, detail_id):
    """The page of an article (its source_url), or None when no article has that detail id."""
    detail = next((d for d in content["content_item_details"] if str(d["id"]) == detail_id), None)
    item = detail and next((i for i in content["content_items"] if i.get("detail_fk") == detail["id"]), None)
    if not item:
        return None
    fragment = (detail.get("html_fragment") or "").replace("@date@", time.strftime("%B %d, %Y", time.gmtime(detail["time"])))
    return ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>%s</title></head><body>%s</body></html>\n"
            % (html.escape(item["title"], quote=False), fragment))


def stream_item(content, item, detail):
    """One item as ContentStreamClient reads it (its numbers must be integers)."""
    detail = with_preamble(content, detail)
    out = {k: item.get(k) for k in ("id", "title", "digest", "tags", "icon_url", "subtitle", "pub_date", "extra_data",
                                    "component_name", "app_unique_key", "keywords", "display_order", "sort_method")}
    out.update({k: detail.get(k) for k in ("duration", "excerpt", "html_fragment", "image_url", "image_caption",
                                           "source", "source_url")})
    out["parent_id"], out["detail_id"] = item.get("parent_fk"), item.get("detail_fk")
    for k in ("id", "pub_date", "parent_id", "detail_id", "display_order", "sort_method"):
        out[k] = out[k] or 0
    return out


def stream_answer(content, path):
    """(status, body) for the stream path after ServiceURL: p/<parents>[/m/<max ids>][/s/<since ids>]."""
    parts = path.strip("/").split("/")
    try:
        seg = dict(zip(parts[0::2], [[int(x) for x in v.split(",")] for v in parts[1::2]]))
    except ValueError:
        return 400, None
    parents = seg.get("p")
    if len(parts) % 2 or not parents or set(seg) - {"p", "m", "s"} or any(len(v) != len(parents) for v in seg.values()):
        return 400, None
    details = {d["id"]: d for d in content["content_item_details"]}
    found = [stream_item(content, item, details.get(item.get("detail_fk"), {}))
             for i, parent in enumerate(parents) for item in content["content_items"]
             if item.get("parent_fk") == parent and ("m" not in seg or item["id"] <= seg["m"][i])
             and ("s" not in seg or item["id"] > seg["s"][i])]
    if not found:
        return 404, None
    return 200, {"content_items": sorted(found, key=lambda x: -x["id"])}


def add_article(content, fields, base_url):
    """Adds a news article under the "news" list with the next free ids (its page at base_url/news/<detail id>);
    returns the new item."""
    items, details = content["content_items"], content["content_item_details"]
    news = next(i for i in items if i.get("app_unique_key") == "news")
    item_id, detail_id = max(i["id"] for i in items) + 1, max(d["id"] for d in details) + 1
    pub_date = int(fields.get("pub_date") or time.time())
    details.append({"id": detail_id, "time": pub_date, "source": "Snow Report", "excerpt": fields.get("excerpt"),
                    "source_url": "%s/news/%d" % (base_url, detail_id),
                    "html_fragment": fields.get("html_fragment")})
    items.append({"id": item_id, "parent_fk": news["id"], "detail_fk": detail_id, "component_name": "article",
                  "app_unique_key": "news-%d" % item_id, "title": fields["title"], "subtitle": fields.get("subtitle"),
                  "display_order": 0, "pub_date": pub_date, "tags": "|news|", "digest": "article-%d" % item_id})
    return items[-1]


WEBASSETS = {}


def webassets_zip(folder):
    """The web asset zip WebAssetDownloadTask installs: every file under folder (top level folder
    "webclient", the web root) plus manifest.json at the root: {"apiVersion": 1, "digestType": "MD5",
    "files": {path in zip: hex MD5}}. File entries only, with a fixed date, so the bytes (and the ETag,
    the MD5 of the zip) change only when a file does."""
    files = {}
    for root, _, names in os.walk(folder):
        for name in names:
            path = os.path.join(root, name)
            with open(path, "rb") as f:
                files[os.path.relpath(path, folder).replace(os.sep, "/")] = f.read()
    manifest = {"apiVersion": 1, "digestType": "MD5",
                "files": {name: hashlib.md5(data).hexdigest() for name, data in sorted(files.items())}}
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_DEFLATED) as z:
        for name, data in sorted(files.items()) + [("manifest.json", json.dumps(manifest, indent=1).encode("utf-8"))]:
            z.writestr(zipfile.ZipInfo(name, date_time=(1980, 1, 1, 0, 0, 0)), data, zipfile.ZIP_DEFLATED)
    data = out.getvalue()
    return data, '"%s"' % hashlib.md5(data).hexdigest()


def make_handler(db_path, state, paths):
    class Handler(BaseHTTPRequestHandler):
        def answer(self, head_only):
            url = urlsplit(self.path)
            path, query = url.path, parse_qs(url.query)
            status, ctype, body = 404, "text/html; charset=utf-8", simple_page("Not found", "")
            if path == paths["db"]:
                status, ctype, body = 200, "application/gzip", state["gz"]
            elif path == paths["ping"]:
                status, ctype, body = 200, "text/plain; charset=utf-8", "ok\n"
            elif path.endswith("client_notify"):
                status, ctype, body = 204, None, b""
            elif path.startswith(paths["resort"]):
                page = resort_page(db_path, path[len(paths["resort"]):].strip("/"), query)
                if page is not None:
                    status, body = 200, page
                else:
                    body = simple_page("Resort not found", "")
            elif path.rstrip("/") == paths["showcase"].rstrip("/"):
                status, body = 200, simple_page("Snow Report", "<p>Snow reports for your favorite resorts.</p>")
            elif path.rstrip("/") == paths["gallery"].rstrip("/"):
                status, body = 200, simple_page("More apps", "<p>No other apps yet.</p>")
            elif path.startswith(paths["stream"] + "/"):
                with state["lock"]:
                    status, answer = stream_answer(state["content"], path[len(paths["stream"]):])
                if answer is not None:
                    ctype, body = "application/json", json.dumps(answer)
            elif path.startswith("/news/") and (article := article_page(state["content"], path[len("/news/"):])):
                status, body = 200, article
            elif path.startswith("/images/") and os.path.isfile(os.path.join(state["data"], "images", os.path.basename(path))):
                with open(os.path.join(state["data"], "images", os.path.basename(path)), "rb") as f:
                    status, ctype, body = 200, "image/png", f.read()
            elif path == "/adclick" and "url" in query:
                status, body = 302, ""
            elif path == paths.get("webassets"):
                status, ctype, body = 200, "application/zip", WEBASSETS["zip"]
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            if ctype:
                self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            if status == 200 and path == paths.get("webassets"):
                self.send_header("ETag", WEBASSETS["etag"])
            if status == 302:
                self.send_header("Location", query["url"][0])
            self.end_headers()
            if not head_only:
                self.wfile.write(body)

        def do_GET(self):
            self.answer(False)

        def do_POST(self):
            if urlsplit(self.path).path != "/news":
                return self.answer(False)
            fields = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            with state["lock"]:
                item = add_article(state["content"], fields, "http://%s:%d" % (HOST, self.server.server_port))
                state["rebuild"]()
            body = json.dumps(item).encode("utf-8")
            self.send_response(201)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_HEAD(self):
            self.answer(True)

    return Handler


def main(argv=None):
    parser = argparse.ArgumentParser(description="Stand-in content server for the Snow Report app.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("SNOW_SERVER_PORT", DEFAULT_PORT)))
    parser.add_argument("--data", default=DATA_DIR, help="folder with the data files (default: data/)")
    parser.add_argument("--build-only", metavar="OUT.db", help="write the database to OUT.db and exit")
    args = parser.parse_args(argv)

    if args.build_only:
        build_db(args.build_only, args.data, args.port)
        return 0

    # Bound first so that --port 0 (any free port) still puts the real port into the settings.
    httpd = ThreadingHTTPServer((HOST, args.port), BaseHTTPRequestHandler)
    port = httpd.server_port
    settings = plistlib.loads(settings_plist(args.data, port))
    paths = {
        "db": url_path(settings["ConfigDatabase"]["DatabaseURL"]),
        "ping": url_path(settings["Reachability"]["TestHost"]),
        "resort": url_path(settings["URLs"]["Resort"]),
        "showcase": url_path(settings["URLs"]["Showcase"]),
        "gallery": url_path(settings["ZGallery"]["GalleryURL"]),
        "stream": url_path(settings["ContentStreaming"]["ServiceURL"]),
    }
    paths["webassets"] = url_path(settings["WebAssets"]["Url"])
    WEBASSETS["zip"], WEBASSETS["etag"] = webassets_zip(os.path.join(args.data, "webassets"))
    work_dir = tempfile.mkdtemp(prefix="snow-content-server-")
    try:
        db_path = os.path.join(work_dir, "snow.db")
        state = {"content": load_content(args.data, port), "lock": threading.Lock(), "data": args.data}

        def rebuild():
            # Built aside and moved in, so a resort page being read keeps a whole file.
            build_db(db_path + ".new", args.data, port, state["content"])
            os.replace(db_path + ".new", db_path)
            with open(db_path, "rb") as f:
                state["gz"] = gzip.compress(f.read(), mtime=0)

        state["rebuild"] = rebuild
        rebuild()
        httpd.RequestHandlerClass = make_handler(db_path, state, paths)
        signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
        print("content server ready on http://%s:%d (database at %s, %d bytes)"
              % (HOST, port, paths["db"], len(state["gz"])), flush=True)
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
        shutil.rmtree(work_dir, ignore_errors=True)
    return 0


if __name__ == "__main__":
    sys.exit(main())
