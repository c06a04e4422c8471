#!/usr/bin/env python3
"""Stand-in for the Twitter API (OAuth 1.0a and the REST API v1.1 calls the app makes through twitter4j),
for local runs and tests. twitter4j is pointed here by its settings (twitter4j.properties: restBaseURL,
oauth.requestTokenURL, oauth.authenticationURL, oauth.authorizationURL, oauth.accessTokenURL).

Apps and accounts come from accounts.json. Every API request must carry a valid OAuth 1.0a HMAC-SHA1
Authorization header (consumer key of a known app; the signature is checked); wrong ones get 401 with
Twitter's error JSON.

  POST /oauth/request_token             a request token for the app (oauth_callback from the header)
  GET  /oauth/authenticate?oauth_token= the sign-in page (also /oauth/authorize)
  POST /oauth/authenticate              the sign-in form: oauth_token, session[username_or_email],
                                        session[password]; "cancel" in the form declines. Answers 302 to
                                        the app's callback with oauth_token and oauth_verifier, or with
                                        denied=<token> when declined; wrong credentials show the page again.
  POST /oauth/access_token              the access token for an authorized request token (oauth_verifier)
  GET  /1.1/account/settings.json, /1.1/account/verify_credentials.json
  POST /1.1/statuses/update.json        status (403 code 187 for a duplicate of the user's last tweet,
                                        186 when longer than 280 characters)
  POST /1.1/statuses/update_with_media.json   multipart: status and media[]
  POST /1.1/friendships/create.json, /1.1/friendships/destroy.json   screen_name or user_id
  GET  /1.1/friendships/show.json       source_screen_name/source_id, target_screen_name/target_id
  GET  /1.1/statuses/user_timeline.json screen_name: the user's tweets, newest first
  GET  /_state                          what happened, for tests: tweets, follows, sign-ins

  python3 server.py [--port N]   (port: --port, else $TWITTER_API_PORT, else 8772); 127.0.0.1 only.
State lives in memory. Prints one line when ready; exits cleanly on SIGTERM or Ctrl-C.
"""

import argparse
import base64
import email.parser
import email.policy
import hashlib
import hmac
import html
import json
import os
import secrets
import signal
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, quote, unquote, urlencode, urlsplit

HOST = "127.0.0.1"
DEFAULT_PORT = 8772
HERE = os.path.dirname(os.path.abspath(__file__))


def enc(s):
    return quote(s, safe="~")


def twitter_date(t):
    return time.strftime("%a %b %d %H:%M:%S +0000 %Y", time.gmtime(t))


class State:
    def __init__(self, accounts):
        self.lock = threading.Lock()
        self.apps = accounts["apps"]
        self.users = {u["screen_name"].lower(): dict(u, created=1262304000) for u in accounts["users"]}
        self.follows = {u["screen_name"].lower(): {f.lower() for f in u.get("follows", [])} for u in accounts["users"]}
        self.request_tokens = {}   # token -> {secret, consumer, callback, user, verifier}
        self.access_tokens = {}    # token -> {secret, consumer, user}
        self.tweets = []           # {id, user, text, media, created}
        self.signins = []
        self.next_id = 1730000000000000000

    def user(self, name):
        return self.users.get((name or "").lower())

    def user_by_id(self, uid):
        return next((u for u in self.users.values() if str(u["id"]) == str(uid)), None)

    def user_json(self, u):
        key = u["screen_name"].lower()
        return {"id": u["id"], "id_str": str(u["id"]), "name": u["name"], "screen_name": u["screen_name"],
                "location": "", "description": "", "url": None, "protected": False, "verified": False,
                "followers_count": sum(1 for f in self.follows.values() if key in f),
                "friends_count": len(self.follows[key]),
                "statuses_count": sum(1 for t in self.tweets if t["user"] == key),
                "favourites_count": 0, "listed_count": 0, "created_at": twitter_date(u["created"]),
                "lang": "en", "time_zone": None, "utc_offset": None, "geo_enabled": False,
                "profile_image_url": "http://%s/img/%s.png" % (HOST, key),
                "profile_image_url_https": "http://%s/img/%s.png" % (HOST, key)}

    def status_json(self, t):
        return {"id": t["id"], "id_str": str(t["id"]), "text": t["text"], "created_at": twitter_date(t["created"]),
                "source": "Snow Report", "truncated": False, "favorited": False, "retweeted": False,
                "favorite_count": 0, "retweet_count": 0, "lang": "en",
                "user": self.user_json(self.users[t["user"]]),
                "entities": {"hashtags": [], "symbols": [], "urls": [], "user_mentions": []}}


def oauth_params(header):
    """The oauth_* parameters of an 'OAuth k="v", ...' Authorization header, decoded."""
    if not header or not header.startswith("OAuth "):
        return None
    params = {}
    for part in header[6:].split(","):
        if "=" in part:
            k, v = part.strip().split("=", 1)
            params[k] = unquote(v.strip('"'))
    return params


def signature(method, url, params, consumer_secret, token_secret):
    """HMAC-SHA1 over the OAuth signature base string (RFC 5849 3.4)."""
    norm = "&".join("%s=%s" % (k, v) for k, v in sorted((enc(k), enc(v)) for k, v in params))
    base = "&".join([method.upper(), enc(url), enc(norm)])
    key = ("%s&%s" % (enc(consumer_secret), enc(token_secret or ""))).encode()
    return base64.b64encode(hmac.new(key, base.encode(), hashlib.sha1).digest()).decode()


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        def send(self, status, ctype, body, headers=()):
            if isinstance(body, (dict, list)):
                body = json.dumps(body)
            if isinstance(body, str):
                body = body.encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            for k, v in headers:
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def error(self, status, code, message):
            self.send(status, "application/json; charset=utf-8", {"errors": [{"code": code, "message": message}]})

        def read_request(self):
            url = urlsplit(self.path)
            self.url_path = url.path
            self.query = parse_qsl(url.query, keep_blank_values=True)
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            ctype = self.headers.get("Content-Type", "")
            self.form, self.files = [], {}
            if ctype.startswith("application/x-www-form-urlencoded"):
                self.form = parse_qsl(body.decode("utf-8"), keep_blank_values=True)
            elif ctype.startswith("multipart/form-data"):
                msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                    b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body)
                for part in msg.iter_parts():
                    name = part.get_param("name", header="content-disposition")
                    data = part.get_payload(decode=True) or b""
                    if part.get_filename() is None:
                        self.form.append((name, data.decode("utf-8")))
                    else:
                        self.files[name] = data
            self.params = dict(self.query + self.form)

        def authenticate(self, token_table, need_token=True):
            """Checks the OAuth header; returns (oauth params, token record or None), or None after a 401."""
            oauth = oauth_params(self.headers.get("Authorization"))
            if not oauth or oauth.get("oauth_signature_method") != "HMAC-SHA1":
                self.error(401, 215, "Bad Authentication data.")
                return None
            consumer_secret = state.apps.get(oauth.get("oauth_consumer_key"))
            record = token_table.get(oauth.get("oauth_token")) if token_table is not None else None
            if consumer_secret is None or (need_token and (record is None or record["consumer"] != oauth["oauth_consumer_key"])):
                self.error(401, 89 if consumer_secret else 32, "Invalid or expired token." if consumer_secret else "Could not authenticate you.")
                return None
            signed = [(k, v) for k, v in oauth.items() if k not in ("oauth_signature", "realm")]
            signed += self.query + ([] if self.files else self.form)
            url = "http://%s:%d%s" % (HOST, self.server.server_port, self.url_path)
            expected = signature(self.command, url, signed, consumer_secret, record["secret"] if record else "")
            if not hmac.compare_digest(expected, oauth.get("oauth_signature", "")):
                self.error(401, 32, "Could not authenticate you.")
                return None
            return oauth, record

        def do_GET(self):
            self.read_request()
            with state.lock:
                self.route()

        def do_POST(self):
            self.read_request()
            with state.lock:
                self.route()

        def route(self):
            p, m = self.url_path, self.command
            if p == "/_state":
                return self.send(200, "application/json", {
                    "tweets": [{"user": state.users[t["user"]]["screen_name"], "text": t["text"], "media": t["media"]} for t in state.tweets],
                    "follows": {state.users[k]["screen_name"]: sorted(state.users[f]["screen_name"] for f in v) for k, v in state.follows.items()},
                    "signins": state.signins})
            if p == "/oauth/request_token" and m == "POST":
                return self.request_token()
            if p in ("/oauth/authenticate", "/oauth/authorize"):
                return self.sign_in_page() if m == "GET" else self.sign_in()
            if p == "/oauth/access_token" and m == "POST":
                return self.access_token()
            if p.startswith("/1.1/"):
                auth = self.authenticate(state.access_tokens)
                if auth is None:
                    return
                me = state.users[auth[1]["user"]]
                api = (m, p[len("/1.1/"):])
                if api == ("GET", "account/settings.json"):
                    return self.send(200, "application/json", {
                        "screen_name": me["screen_name"], "language": "en", "geo_enabled": False,
                        "always_use_https": True, "discoverable_by_email": False, "allow_dms_from": "following",
                        "sleep_time": {"enabled": False, "start_time": "", "end_time": ""},
                        "time_zone": {"name": "UTC", "utc_offset": 0, "tzinfo_name": "Etc/UTC"}})
                if api == ("GET", "account/verify_credentials.json"):
                    return self.send(200, "application/json", state.user_json(me))
                if api in (("POST", "statuses/update.json"), ("POST", "statuses/update_with_media.json")):
                    return self.update(me, api[1] == "statuses/update_with_media.json")
                if api in (("POST", "friendships/create.json"), ("POST", "friendships/destroy.json")):
                    return self.friendship(me, api[1] == "friendships/create.json")
                if api == ("GET", "friendships/show.json"):
                    return self.show_friendship()
                if api == ("GET", "statuses/user_timeline.json"):
                    u = state.user(self.params.get("screen_name")) or me
                    key = u["screen_name"].lower()
                    return self.send(200, "application/json", [state.status_json(t) for t in reversed(state.tweets) if t["user"] == key])
                return self.error(404, 34, "Sorry, that page does not exist.")
            self.error(404, 34, "Sorry, that page does not exist.")

        def request_token(self):
            auth = self.authenticate(None, need_token=False)
            if auth is None:
                return
            oauth = auth[0]
            # the parameter travels in the header or in the form (twitter4j posts it in the form)
            callback = oauth.get("oauth_callback") or self.params.get("oauth_callback", "oob")
            token, secret = "rt-" + secrets.token_hex(12), secrets.token_hex(16)
            state.request_tokens[token] = {"secret": secret, "consumer": oauth["oauth_consumer_key"], "callback": callback,
                                           "user": None, "verifier": None}
            self.send(200, "text/html; charset=utf-8", urlencode({"oauth_token": token, "oauth_token_secret": secret,
                                                                  "oauth_callback_confirmed": "true"}))

        def sign_in_page(self, message=""):
            token = self.params.get("oauth_token", "")
            if token not in state.request_tokens:
                return self.send(403, "text/html; charset=utf-8", "<p>This page is no longer valid.</p>")
            page = ("<!DOCTYPE html><html><head><title>Twitter / Authorize an application</title></head><body>"
                    "<h1>Authorize Snow Report to use your account?</h1><p class=\"error\">%s</p>"
                    "<form method=\"post\" action=\"/oauth/authenticate\">"
                    "<input type=\"hidden\" name=\"oauth_token\" value=\"%s\">"
                    "<input name=\"session[username_or_email]\"><input type=\"password\" name=\"session[password]\">"
                    "<input type=\"submit\" value=\"Sign In\"><input type=\"submit\" name=\"cancel\" value=\"Cancel\">"
                    "</form></body></html>") % (html.escape(message), html.escape(token))
            self.send(200, "text/html; charset=utf-8", page)

        def sign_in(self):
            token = self.params.get("oauth_token", "")
            record = state.request_tokens.get(token)
            if record is None:
                return self.send(403, "text/html; charset=utf-8", "<p>This page is no longer valid.</p>")
            sep = "&" if "?" in record["callback"] else "?"
            if "cancel" in self.params:
                del state.request_tokens[token]
                state.signins.append({"user": None, "declined": True})
                return self.send(302, "text/html", "", [("Location", record["callback"] + sep + urlencode({"denied": token}))])
            user = state.user(self.params.get("session[username_or_email]"))
            if user is None or user["password"] != self.params.get("session[password]"):
                return self.sign_in_page("The username and password you entered did not match our records.")
            record["user"], record["verifier"] = user["screen_name"].lower(), secrets.token_hex(8)
            state.signins.append({"user": user["screen_name"], "declined": False})
            self.send(302, "text/html", "", [("Location", record["callback"] + sep + urlencode(
                {"oauth_token": token, "oauth_verifier": record["verifier"]}))])

        def access_token(self):
            auth = self.authenticate(state.request_tokens)
            if auth is None:
                return
            oauth, record = auth
            if record["user"] is None or (oauth.get("oauth_verifier") or self.params.get("oauth_verifier")) != record["verifier"]:
                return self.error(401, 32, "Invalid oauth_verifier parameter")
            del state.request_tokens[oauth["oauth_token"]]
            user = state.users[record["user"]]
            token, secret = "%d-%s" % (user["id"], secrets.token_hex(12)), secrets.token_hex(16)
            state.access_tokens[token] = {"secret": secret, "consumer": record["consumer"], "user": record["user"]}
            self.send(200, "text/html; charset=utf-8", urlencode({"oauth_token": token, "oauth_token_secret": secret,
                                                                  "user_id": user["id"], "screen_name": user["screen_name"]}))

        def update(self, me, with_media):
            text = self.params.get("status", "")
            key = me["screen_name"].lower()
            media = self.files.get("media[]") if with_media else None
            if with_media and not media:
                return self.error(400, 44, "media parameter is missing.")
            if not text and not media:
                return self.error(400, 170, "Missing required parameter: status.")
            if len(text) > 280:
                return self.error(403, 186, "Status is over 280 characters.")
            last = next((t for t in reversed(state.tweets) if t["user"] == key), None)
            if last is not None and last["text"] == text:
                return self.error(403, 187, "Status is a duplicate.")
            state.next_id += 1
            tweet = {"id": state.next_id, "user": key, "text": text, "media": len(media) if media else 0, "created": time.time()}
            state.tweets.append(tweet)
            self.send(200, "application/json", state.status_json(tweet))

        def target(self, prefix=""):
            name, uid = self.params.get(prefix + "screen_name"), self.params.get(prefix + ("id" if prefix else "user_id"))
            return state.user(name) if name else state.user_by_id(uid) if uid else None

        def friendship(self, me, follow):
            other = self.target()
            if other is None:
                return self.error(404, 50, "User not found.")
            if other is me and follow:
                return self.error(403, 158, "You can't follow yourself.")
            mine = state.follows[me["screen_name"].lower()]
            (mine.add if follow else mine.discard)(other["screen_name"].lower())
            self.send(200, "application/json", state.user_json(other))

        def show_friendship(self):
            source, target = self.target("source_"), self.target("target_")
            if source is None or target is None:
                return self.error(404, 50, "User not found.")
            s, t = source["screen_name"].lower(), target["screen_name"].lower()

            def side(u, follows, followed):
                return {"id": u["id"], "id_str": str(u["id"]), "screen_name": u["screen_name"], "following": follows,
                        "followed_by": followed, "notifications_enabled": False, "can_dm": False, "blocking": False,
                        "blocked_by": False, "muting": False, "want_retweets": True, "all_replies": False,
                        "marked_spam": False}
            s_follows_t, t_follows_s = t in state.follows[s], s in state.follows[t]
            self.send(200, "application/json", {"relationship": {
                "source": side(source, s_follows_t, t_follows_s),
                "target": side(target, t_follows_s, s_follows_t)}})

        def log_message(self, fmt, *args):
            sys.stderr.write("twitter-api: " + (fmt % args) + "\n")

    return Handler


def main(argv=None):
    parser = argparse.ArgumentParser(description="Stand-in Twitter API (OAuth 1.0a, REST v1.1) for twitter4j.")
    parser.add_argument("--port", type=int, default=int(os.environ.get("TWITTER_API_PORT", DEFAULT_PORT)))
    parser.add_argument("--accounts", default=os.path.join(HERE, "accounts.json"))
    args = parser.parse_args(argv)
    with open(args.accounts, encoding="utf-8") as f:
        state = State(json.load(f))
    httpd = ThreadingHTTPServer((HOST, args.port), make_handler(state))
    signal.signal(signal.SIGTERM, lambda signum, frame: sys.exit(0))
    print("twitter api stand-in ready on http://%s:%d (%d accounts)" % (HOST, httpd.server_port, len(state.users)), flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()
    return 0


if __name__ == "__main__":
    sys.exit(main())
