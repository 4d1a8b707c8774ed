#!/usr/bin/env python3
"""A plain stand-in for the update server of the supported games list; not the real server.

It serves the files under www/ by URL path, as the update server would. The app reaches it as its
HTTP proxy (JVM settings http.proxyHost/http.proxyPort), so a request comes in absolute form
(GET http://host/path) and only its path is used. Usage: python3 server.py [PORT] (default 8642).
"""
import http.server
import os
import sys
import urllib.parse


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(os.path.dirname(os.path.abspath(__file__)), "www"), **kwargs)

    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8642
    print("update stand-in on 127.0.0.1:%d" % port, flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
