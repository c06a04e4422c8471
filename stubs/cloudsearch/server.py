#!/usr/bin/env python3
"""Stand-in for the app's Amazon CloudSearch search domain (search API 2011-02-01), for local runs and tests.

The app's CloudSearch/Endpoint setting (data/config.plist of the content server) points here. The domain's
documents are the items in data/items.json; an item whose article was too long for the html_fragment field
names its full HTML in data/overflow/, which this server also serves (the item's overflow_url).

  GET <any prefix>/2011-02-01/search?q=<terms>&size=<n>&start=<n>&return-fields=<f1,f2,...>
      Matches every term of q (case-insensitive, whole words) against an item's title, article text, tags,
      keywords, subtitle and excerpt; hits are ranked by text relevance (title counts three times), newer first
      on a tie. Answers {"rank", "match-expr", "hits": {"found", "start", "hit": [{"id", "data": {field: [values]}}]},
      "info"}; every returned field is a list of strings (empty when the item has no value). data and resources
      are the stored JSON texts. 400 with CloudSearch's error shape when q is missing or a return field is
      unknown.
  GET /overflow/<file>          the full HTML of an overflow item
  GET /_requests                the query strings of the searches received so far (JSON list), for tests

  python3 server.py [--port N]   (port: --port, else $CLOUDSEARCH_PORT, else 8770); 127.0.0.1 only.
Prints one line when ready; exits cleanly on SIGTERM or Ctrl-C.
"""

import argparse
import html
import json
import os
import re
import signal
import sys
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HOST = "127.0.0.1"
DEFAULT_PORT = 8770
DATA_DIR = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
SEARCH_PATH = "/2011-02-01/search"
FIELDS = ("title", "html_fragment", "tags", "keywords", "pub_date", "overflow_url", "data", "resources")
WORD = re.compile(r"[0-9a-z]+")


def load_items(data_dir):
    with open(os.path.join(data_dir, "items.json"), encoding="utf-8") as f:
        return json.load(f)["items"]


def words(text):
    return WORD.findall(html.unescape(re.sub(r"<[^>]+>", " ", text or "")).lower())


def article_html(item, data_dir):
    if item.get("overflow_html"):
        with open(os.path.join(data_dir, "overflow", item["overflow_html"]), encoding="utf-8") as f:
            return f.read()
    return item.get("html_fragment", "")


def relevance(item, terms, data_dir):
    """Occurrences of the terms in the item's text (title three times); 0 unless every term occurs."""
    title = words(item["title"])
    body = (words(article_html(item, data_dir)) + words(item.get("tags", "").replace("|", " "))
            + words(item.get("keywords", "").replace(",", " ")) + words(item["data"].get("subtitle"))
            + words(item["data"].get("excerpt")))
    score = 0
    for term in terms:
        n = 3 * title.count(term) + body.count(term)
        if n == 0:
            return 0
        score += n
    return score


def field_values(item, field, base_url):
    if field == "overflow_url":
        return [base_url + "/overflow/" + quote(item["overflow_html"])] if item.get("overflow_html") else []
    if field in ("data", "resources"):
        return [json.dumps(item[field])]
    value = item.get(field)
    if value is None or value == "":
        return []
    return [str(value)]


def search(items, query, data_dir, base_url):
    """Returns (status, answer) for the query string's parameters."""
    terms = words(" ".join(query.get("q", [])))
    if not terms:
        return 400, error("CS-MissingQuery", "Search requests must include a q or bq parameter")
    fields = [f for f in ",".join(query.get("return-fields", [])).split(",") if f]
    unknown = [f for f in fields if f not in FIELDS]
    if unknown:
        return 400, error("CS-UnknownFieldInReturnFields", "Unknown field in return-fields: %s" % unknown[0])
    try:
        size = int(query.get("size", ["10"])[0])
        start = int(query.get("start", ["0"])[0])
    except ValueError:
        return 400, error("CS-InvalidParameter", "size and start must be integers")
    scored = [(relevance(item, terms, data_dir), item) for item in items]
    ranked = sorted([s for s in scored if s[0] > 0], key=lambda s: (-s[0], -s[1]["pub_date"]))
    page = ranked[start:start + size]
    return 200, {
        "rank": "-text_relevance",
        "match-expr": "(label '%s')" % " ".join(terms),
        "hits": {"found": len(ranked), "start": start,
                 "hit": [{"id": item["id"], "data": {f: field_values(item, f, base_url) for f in fields}}
                         for _, item in page]},
        "info": {"rid": uuid.uuid4().hex, "time-ms": 1, "cpu-time-ms": 0},
    }


def error(code, message):
    return {"error": "info", "rid": uuid.uuid4().hex, "time-ms": 1, "cpu-time-ms": 0,
            "messages": [{"severity": "fatal", "code": code, "message": message}]}


def make_handler(items, data_dir, requests, lock):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, ctype, body):
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_GET(self):
            url = urlsplit(self.path)
            base_url = "http://%s:%d" % (HOST, self.server.server_port)
            if url.path.endswith(SEARCH_PATH):
                with lock:
                    requests.append(url.query)
                status, answer = search(items, parse_qs(url.query), data_dir, base_url)
                self.send(status, "application/json; charset=utf-8", json.dumps(answer))
            elif url.path.startswith("/overflow/"):
                name = os.path.basename(url.path)
                path = os.path.join(data_dir, "overflow", name)
                if os.path.isfile(path):
                    with open(path, "rb") as f:
                        self.send(200, "text/html; charset=utf-8", f.read())
                else:
                    self.send(404, "text/plain", "not found\n")
            elif url.path == "/_requests":
                with lock:
                    self.send(200, "application/json", json.dumps(requests))
            else:
                self.send(404, "text/plain", "not found\n")

        def log_message(self, fmt, *args):
            sys.stderr.write("cloudsearch: " + (fmt % args) + "\n")

    return Handler


def main(argv=None):
    parser = argparse.ArgumentParser(description="Stand-in CloudSearch 2011-02-01 search service.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("CLOUDSEARCH_PORT", DEFAULT_PORT)))
    parser.add_argument("--data", default=DATA_DIR)
    args = parser.parse_args(argv)
    items = load_items(args.data)
    httpd = ThreadingHTTPServer((HOST, args.port), make_handler(items, args.data, [], threading.Lock()))
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    print("cloudsearch stand-in ready on http://%s:%d (%d documents)" % (HOST, httpd.server_port, len(items)), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
