"""Stand-in for the app's back-end servers: one process answering every host the app names
(stubs/hosts points them at 127.0.0.1) on ports 80 and 9090 (HTTP) and 443 (TLS, stubs/stub.pem).
A request goes to <service>/<name>: the last two path segments, or <x>.ashx with name = op (or type).
State: state.py, loaded from seed.json; POST /stub/reset loads it again."""
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import door
import door_auth
import family
import fees
import realip
import sip
import sso
import state
import update
import wy

MODULES = [sso, wy, sip, realip, fees, update, door, door_auth, family]  # each module: ROUTES = {"<service>/<name>": handler(params) -> dict, or bytes for a file}
ROUTES = {"stub/reset": lambda p: state.reset() or {"result": 1}}
for module in MODULES:
    ROUTES.update(module.ROUTES)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer()

    def answer(self):
        url = urlsplit(self.path)
        params = parse_qs(url.query, keep_blank_values=True)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        for key, values in parse_qs(body, keep_blank_values=True).items():
            params.setdefault(key, []).extend(values)
        params = {key: values[0] for key, values in params.items()}
        params["remote_addr"] = self.client_address[0]
        segments = [s for s in url.path.split("/") if s] or [""]
        if segments[-1].lower().endswith(".ashx"):
            route = segments[-1].lower() + "/" + (params.get("op") or params.get("type", ""))
        else:
            route = (segments[-2].lower() if len(segments) > 1 else "") + "/" + segments[-1]
        handler = ROUTES.get(route)
        with state.LOCK:
            reply = handler(params) if handler else {"result": 0, "msg": "no such service: " + route}
        if isinstance(reply, bytes):  # a file (update.py's package)
            data, kind = reply, "application/vnd.android.package-archive"
        else:
            data, kind = json.dumps(reply, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8"
        self.send_response(200 if handler else 404)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def serve(port, tls=False):
    server = ThreadingHTTPServer((os.environ.get("STUB_ADDR", "127.0.0.1"), port), Handler)
    if tls:
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.path.join(os.path.dirname(state.HERE), "stub.pem"))
        server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=server.serve_forever, daemon=True).start()


if __name__ == "__main__":
    state.reset()
    for port, tls in ((80, False), (9090, False), (443, True)):
        serve(port, tls)
    print("stub server: ports 80, 9090, 443 (TLS)", file=sys.stderr, flush=True)
    threading.Event().wait()
