#!/usr/bin/env python3
"""Stand-in for the Rosa server, used to run the app here.

This is not a language model: replies are built from the request by fixed
templates. It serves /api/health, /api/config, /api/chat and /api/crash on
127.0.0.1. Python 3 standard library only.

Usage: python3 stubs/rosa_server.py [PORT]   (default 8787)
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

NAME = "rosa-stand-in"
VERSION = "0.1"
MODEL = "stand-in-templates"

PRESETS = [
    {"slug": "medication", "icon": "pill",
     "title": {"de": "Medikamente", "en": "Medication"},
     "subtitle": {"de": "Fragen zu Tabletten", "en": "Questions about pills"}},
    {"slug": "phone", "icon": "phone",
     "title": {"de": "Telefon", "en": "Phone"},
     "subtitle": {"de": "Hilfe mit dem Handy", "en": "Help with the phone"}},
    {"slug": "weather", "icon": "sun",
     "title": {"de": "Wetter", "en": "Weather"},
     "subtitle": {"de": "Wie wird das Wetter?", "en": "What is the weather like?"}},
]

CONFIG = {
    "assistantName": "Rosa",
    "defaultLanguage": "de",
    "greeting": {"de": "Hallo, ich bin Rosa. Wie kann ich helfen?",
                 "en": "Hello, I am Rosa. How can I help?"},
    "showPresets": True,
    "historyTurns": 8,
    "presets": PRESETS,
}


def lang_of(body):
    return "en" if body.get("language") == "en" else "de"


def make_reply(message, lang, preset, history_len):
    title = None
    for p in PRESETS:
        if p["slug"] == preset:
            title = p["title"][lang]
    if lang == "en":
        text = 'You said: "%s".' % message
        if title:
            text += " Topic: %s." % title
        text += " Earlier turns sent with it: %d." % history_len
    else:
        text = 'Sie sagten: "%s".' % message
        if title:
            text += " Thema: %s." % title
        text += " Mitgeschickte frühere Beiträge: %d." % history_len
    return text


def error_body(error, code, user_message):
    return {"error": error, "code": code, "retryable": False,
            "userMessage": user_message}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def send_json(self, status, obj):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length > 0 else b""
        try:
            body = json.loads(raw.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            return {}
        return body if isinstance(body, dict) else {}

    def not_found(self):
        self.send_json(404, error_body("not found: %s %s" % (self.command, self.path),
                                       "not_found", None))

    def do_GET(self):
        path = self.path.split("?", 1)[0]
        if path == "/api/health":
            self.send_json(200, {"ok": True, "name": NAME, "version": VERSION,
                                 "mode": "mock", "provider": "stub", "model": MODEL})
        elif path == "/api/config":
            self.send_json(200, CONFIG)
        else:
            self.not_found()

    def do_POST(self):
        path = self.path.split("?", 1)[0]
        if path == "/api/chat":
            self.chat()
        elif path == "/api/crash":
            self.crash()
        else:
            self.read_json()
            self.not_found()

    def do_OTHER(self):
        self.read_json()
        self.not_found()

    do_PUT = do_DELETE = do_PATCH = do_OPTIONS = do_OTHER

    def chat(self):
        start = time.monotonic()
        body = self.read_json()
        lang = lang_of(body)
        message = body.get("message")
        message = message.strip() if isinstance(message, str) else ""
        if not message:
            user_message = ("Please say or type a message." if lang == "en"
                            else "Bitte sagen oder schreiben Sie eine Nachricht.")
            self.send_json(400, error_body("message is empty", "empty_message", user_message))
            return
        preset = body.get("preset")
        history = body.get("history")
        history_len = len(history) if isinstance(history, list) else 0
        reply = make_reply(message, lang, preset, history_len)
        self.send_json(200, {
            "reply": reply, "language": lang, "provider": "stub", "model": MODEL,
            "mock": True, "preset": preset,
            "latencyMs": int((time.monotonic() - start) * 1000),
        })

    def crash(self):
        body = self.read_json()
        stack = str(body.get("stack") or "")
        first = stack.splitlines()[0] if stack else ""
        print("crash: %s | %s | %s" % (body.get("where"), body.get("message"), first),
              flush=True)
        self.send_response(204)
        self.end_headers()


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8787
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("rosa stand-in on http://127.0.0.1:%d" % port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
