#!/usr/bin/env python3
"""Writes src/main/res/raw/parsedconfig, the config SQLite file the app copies at start.

RenravelApplicationBase copies the raw resource to <cacheDir>/<package>.config.db, runs
"select data from blobs where 1" and parses the first row's data as an XML plist (xmlwise).
This script stores data/config.plist (checked in next to it) there, unchanged.

  python3 make_parsedconfig.py [--plist data/config.plist] [--out src/main/res/raw/parsedconfig]
"""

import argparse
import os
import plistlib
import sqlite3
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
REPO = os.path.dirname(os.path.dirname(HERE))


def make_parsedconfig(plist_path, out_path):
    with open(plist_path, "rb") as f:
        data = f.read()
    plistlib.loads(data)  # refuse to write a plist that does not parse
    if os.path.exists(out_path):
        os.remove(out_path)
    db = sqlite3.connect(out_path)
    db.execute("CREATE TABLE android_metadata (locale TEXT)")
    db.execute("INSERT INTO android_metadata (locale) VALUES ('en_US')")
    db.execute("CREATE TABLE blobs (name TEXT, data BLOB)")
    db.execute("INSERT INTO blobs (name, data) VALUES (?, ?)", ("settings_android", sqlite3.Binary(data)))
    db.commit()
    db.close()


def main(argv=None):
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--plist", default=os.path.join(HERE, "data", "config.plist"))
    parser.add_argument("--out", default=os.path.join(REPO, "src", "main", "res", "raw", "parsedconfig"))
    args = parser.parse_args(argv)
    make_parsedconfig(args.plist, args.out)
    print("wrote %s (%d bytes)" % (args.out, os.path.getsize(args.out)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
