#!/usr/bin/env python3
"""Stand-in server for every outside host that the app and its payment library call.

None of those hosts can be had here, so this one server answers every path that the code calls,
computing its answers from the data in stubs/data/ and the state it keeps in memory. The app's
URLs stay as written: the tests and the launcher route the app's hosts to this server inside the
JVM. Each module of stubs/standin/ registers the paths of one service with @route.

    python3 stubs/server.py            # listens on 127.0.0.1:$STUB_PORT (default 8765)
"""
import importlib
import os
import pkgutil
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
from standin import ROUTES, Request  # noqa: E402


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def _serve(self):
        url = urllib.parse.urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        req = Request(self.command, url.path, urllib.parse.parse_qs(url.query, keep_blank_values=True),
                      body, self.headers)
        handler = ROUTES.get(url.path)
        if handler is None:
            status, ctype, data = 404, "text/plain", b"not found"
        else:
            status, ctype, data = handler(req)
        if isinstance(data, str):
            data = data.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = _serve

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + (fmt % args) + "\n")


def main():
    for mod in pkgutil.iter_modules([os.path.join(HERE, "standin")]):
        importlib.import_module("standin." + mod.name)
    port = int(os.environ.get("STUB_PORT", "8765"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("stand-in server on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
