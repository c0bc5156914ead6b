#!/usr/bin/env python3
"""Stand-in for the outside servers Tiramisu talks to, for runs and tests on this machine.

It is not the real service: one HTTP server on loopback answers, under path prefixes, for the
model providers (models.py), the sign-in servers (signin.py), Brave Search (search.py) and the
release server (a folder given with --releases). Every answer is computed from the request.

    python3 stubs/standin.py [--port 8765] [--key KEY ...] [--releases DIR] [--search-dir DIR]

It prints the TIRAMISU_* settings that point Tiramisu at it as `export` lines, then serves until
killed. Each module plugs in with handle(request) -> bool, which answers the request and returns
True when the path is its own.
"""
import argparse
import importlib
import json
import os
import sys
import urllib.parse
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

OPTIONS = None
HANDLERS = []


def settings(base):
    """The TIRAMISU_* settings that send every outside request to this server."""
    return {
        "TIRAMISU_OPENROUTER_ENDPOINT": base + "/openrouter/api/v1/chat/completions",
        "TIRAMISU_OPENROUTER_MODELS_ENDPOINT": base + "/openrouter/api/v1/models",
        "TIRAMISU_OPENROUTER_KEY_ENDPOINT": base + "/openrouter/api/v1/key",
        "TIRAMISU_OPENROUTER_AUTH_BASE": base + "/openrouter",
        "TIRAMISU_OPENAI_CODEX_BASE": base + "/codex",
        "TIRAMISU_OPENAI_API_BASE": base + "/openai/v1",
        "TIRAMISU_OPENAI_AUTH_BASE": base + "/openai-auth",
        "TIRAMISU_XAI_API_BASE": base + "/xai/v1",
        "TIRAMISU_XAI_AUTH_BASE": base + "/xai-auth",
        "TIRAMISU_XAI_USAGE_BASE": base + "/grok/v1",
        "TIRAMISU_ANTHROPIC_API_BASE": base + "/anthropic/v1",
        "TIRAMISU_BRAVE_SEARCH_API_BASE": base + "/brave/res/v1",
        "TIRAMISU_OLLAMA_BASE": base + "/ollama",
        "TIRAMISU_RELEASE_URL": base + "/releases",
    }


class Request:
    """One request: method, path, query (dict of first values), headers, body bytes and reply()."""

    def __init__(self, handler, method):
        self.handler = handler
        self.method = method
        url = urllib.parse.urlsplit(handler.path)
        self.path = url.path
        self.query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query).items()}
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self.base = "http://%s:%d" % handler.server.server_address[:2]
        self.options = OPTIONS

    def json(self):
        try:
            return json.loads(self.body or b"{}")
        except ValueError:
            return None

    def form(self):
        return {k: v[0] for k, v in urllib.parse.parse_qs(self.body.decode()).items()}

    def bearer(self):
        value = self.headers.get("Authorization") or ""
        return value[7:] if value.startswith("Bearer ") else ""

    def reply(self, status, body, content_type="application/json"):
        if not isinstance(body, (bytes, str)):
            body = json.dumps(body)
        if isinstance(body, str):
            body = body.encode()
        self.handler.send_response(status)
        self.handler.send_header("Content-Type", content_type)
        self.handler.send_header("Content-Length", str(len(body)))
        self.handler.end_headers()
        self.handler.wfile.write(body)

    def stream(self, events):
        """Sends server-sent events, one `data:` line each, as they are produced."""
        self.handler.send_response(200)
        self.handler.send_header("Content-Type", "text/event-stream")
        self.handler.send_header("Connection", "close")
        self.handler.end_headers()
        self.handler.close_connection = True
        for event in events:
            text = event if isinstance(event, str) else json.dumps(event)
            self.handler.wfile.write(("data: %s\n\n" % text).encode())
            self.handler.wfile.flush()


def releases(request):
    """Serves the files of the --releases folder under /releases/."""
    if not request.path.startswith("/releases/") or not OPTIONS.releases:
        return False
    root = os.path.realpath(OPTIONS.releases)
    file = os.path.realpath(os.path.join(root, urllib.parse.unquote(request.path[len("/releases/"):])))
    if not file.startswith(root + os.sep) or not os.path.isfile(file):
        request.reply(404, {"error": "not found"})
    else:
        with open(file, "rb") as data:
            request.reply(200, data.read(), "application/octet-stream")
    return True


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def answer(self, method):
        request = Request(self, method)
        try:
            for handle in HANDLERS:
                if handle(request):
                    return
            request.reply(404, {"error": {"message": "no route for " + request.path}})
        except (BrokenPipeError, ConnectionResetError):
            pass

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")

    def log_message(self, format, *args):
        if OPTIONS.verbose:
            sys.stderr.write("standin: " + format % args + "\n")


def main():
    global OPTIONS
    parser = argparse.ArgumentParser(description="Stand-in for Tiramisu's outside servers")
    parser.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    parser.add_argument("--key", action="append", default=[], help="an API key the providers accept")
    parser.add_argument("--releases", help="folder served as the release server")
    parser.add_argument("--search-dir", help="folder of text files Brave Search answers from")
    parser.add_argument("--token-lifetime", type=int, default=3600, help="seconds an issued access token lives")
    parser.add_argument("--verbose", action="store_true")
    OPTIONS = parser.parse_args()
    for name in ("signin", "search", "models"):
        if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), name + ".py")):
            HANDLERS.append(importlib.import_module(name).handle)
    HANDLERS.append(releases)
    server = ThreadingHTTPServer(("127.0.0.1", OPTIONS.port), Handler)
    server.daemon_threads = True
    base = "http://127.0.0.1:%d" % server.server_address[1]
    for name, value in settings(base).items():
        print("export %s=%s" % (name, value))
    sys.stdout.flush()
    server.serve_forever()


if __name__ == "__main__":
    main()
