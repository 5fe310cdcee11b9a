#!/usr/bin/env python3
"""Stand-in for an Elasticsearch server, serving only the calls that ElasticSearchAppender makes:
PUT /_template/<name>, POST /<index>/_bulk and DELETE /<index>, under any path prefix. It keeps
templates and documents in memory and prints a line for each request and each document it keeps.

Usage: python3 stubs/elasticsearch.py PORT   (listens on 127.0.0.1)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

templates = {}
indexes = {}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"  # keeps connections open, as the appender's pool expects

    def log_message(self, format, *args):
        pass

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b""
        while True:
            size = int(self.rfile.readline().split(b";")[0], 16)
            body += self.rfile.read(size)
            self.rfile.readline()
            if size == 0:
                return body

    def answer(self, status, document):
        data = json.dumps(document).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"{self.command} {self.path} -> {status}", flush=True)

    def do_PUT(self):
        segments = self.path.strip("/").split("/")
        if len(segments) < 2 or segments[-2] != "_template":
            return self.answer(400, {"error": "unsupported call", "status": 400})
        templates[segments[-1]] = json.loads(self.read_body())
        print(f"template {segments[-1]}: {json.dumps(templates[segments[-1]])}", flush=True)
        self.answer(200, {"acknowledged": True})

    def do_POST(self):
        segments = self.path.strip("/").split("/")
        if len(segments) < 2 or segments[-1] != "_bulk":
            return self.answer(400, {"error": "unsupported call", "status": 400})
        index = segments[-2]
        lines = [line for line in self.read_body().decode().splitlines() if line.strip()]
        try:
            pairs = [(json.loads(a), json.loads(d)) for a, d in zip(lines[0::2], lines[1::2])]
            if len(lines) % 2 or not all(isinstance(a, dict) and isinstance(d, dict) for a, d in pairs):
                raise ValueError("not a JSON object")
        except ValueError as err:
            return self.answer(400, {"error": str(err), "status": 400})
        items = []
        for action, document in pairs:
            doc_id = action.get("index", {}).get("_id")
            indexes.setdefault(index, {})[doc_id] = document
            print(f"document {index}/{doc_id}: {json.dumps(document)}", flush=True)
            items.append({"index": {"_index": index, "_id": doc_id, "result": "created", "status": 201}})
        self.answer(200, {"took": 0, "errors": False, "items": items})

    def do_DELETE(self):
        index = self.path.strip("/").split("/")[-1]
        if indexes.pop(index, None) is None:
            return self.answer(404, {"error": f"no such index [{index}]", "status": 404})
        self.answer(200, {"acknowledged": True})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
