"""The stand-in server's routing: each module here registers its paths with @route."""
import json
import os
import urllib.parse

DATA = os.path.join(os.path.dirname(os.path.dirname(os.path.abspath(__file__))), "data")
ROUTES = {}


def route(*paths):
    """Registers a handler, fn(Request) -> (status, content type, str or bytes), for paths."""
    def register(fn):
        for p in paths:
            ROUTES[p] = fn
        return fn
    return register


class Request:
    def __init__(self, method, path, query, body, headers):
        self.method, self.path, self.query, self.body, self.headers = method, path, query, body, headers

    def arg(self, name, default=None):
        """A query or form parameter."""
        values = self.query.get(name) or self.form().get(name)
        return values[0] if values else default

    def form(self):
        if "json" in (self.headers.get("Content-Type") or ""):
            return {}
        return urllib.parse.parse_qs(self.body.decode("utf-8"), keep_blank_values=True)

    def json(self):
        return json.loads(self.body.decode("utf-8") or "null")


def text(body, status=200, ctype="text/plain"):
    return status, ctype, body


def as_json(obj, status=200):
    return status, "application/json", json.dumps(obj)


def read_rows(name):
    """The ';'-separated rows of stubs/data/<name>, without blank or '#' lines."""
    with open(os.path.join(DATA, name), encoding="utf-8") as f:
        return [l.rstrip("\n").split(";") for l in f if l.strip() and not l.startswith("#")]
