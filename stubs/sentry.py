#!/usr/bin/env python3
"""Stand-in for a Sentry server, serving only the call that the Sentry 1.x client's HTTP
transport makes: POST /api/<project>/store/, gzip-compressed when Content-Encoding says so. It
prints each event's JSON on one line and answers with the event's id.

Usage: python3 stubs/sentry.py PORT   (listens on 127.0.0.1)
"""
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def do_POST(self):
        segments = self.path.strip("/").split("/")
        if len(segments) != 3 or segments[0] != "api" or segments[2] != "store":
            status, answer = 404, {"error": "unsupported call"}
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if self.headers.get("Content-Encoding") == "gzip":
                body = gzip.decompress(body)
            event = json.loads(body)
            print(f"event for project {segments[1]}: {json.dumps(event)}", flush=True)
            status, answer = 200, {"id": event.get("event_id")}
        data = json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"POST {self.path} -> {status}", flush=True)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
