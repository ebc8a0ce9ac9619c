#!/usr/bin/env python3
"""Stand-in for the comic backend that the app talks to (the real server can't be had here).

Serves /api/v1/series... on 127.0.0.1:PORT, every answer computed from series.json beside this file.
Usage: python3 stubs/reader_backend.py PORT
"""
import json
import struct
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

SERIES = json.loads(Path(__file__).with_name("series.json").read_text(encoding="utf-8"))
BY_ID = {s["id"]: s for s in SERIES}


def cover_png(series_id, width=90, height=120):
    """A solid PNG cover whose colour is computed from the series id."""
    d = zlib.crc32(series_id.encode())
    rgb = bytes(((d >> shift) & 0xFF) // 2 + 64 for shift in (0, 8, 16))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    rows = (b"\x00" + rgb * width) * height
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header) + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def listing(order_by=None):
    series = sorted(SERIES, key=lambda s: s[order_by], reverse=True) if order_by else SERIES
    return [{"id": s["id"], "name": s["name"]} for s in series]


def answer(parts):
    """Returns (status, content type, body) for the path parts after /api/v1/series."""
    if not parts:
        return 200, "application/json", listing()
    if parts == ["new"]:
        return 200, "application/json", listing("created")
    if parts == ["latest"]:
        return 200, "application/json", listing("updated")
    s = BY_ID.get(parts[0])
    if s is None or len(parts) > 2:
        return 404, "application/json", {"error": "not found"}
    if len(parts) == 1:
        return 200, "application/json", {"id": s["id"], "name": s["name"], "summary": s["summary"],
                                         "status": s["status"], "author": s["author"], "booksCount": s["chapters"]}
    if parts[1] == "thumbnail":
        return 200, "image/png", cover_png(s["id"])
    if parts[1] == "books":
        return 200, "application/json", [{"id": f'{s["id"]}-{n}', "number": n} for n in range(1, s["chapters"] + 1)]
    return 404, "application/json", {"error": "not found"}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        parts = [p for p in self.path.split("?")[0].split("/") if p]
        if parts[:3] == ["api", "v1", "series"]:
            status, kind, body = answer(parts[3:])
        else:
            status, kind, body = 404, "application/json", {"error": "not found"}
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind + ("; charset=utf-8" if kind.endswith("json") else ""))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
