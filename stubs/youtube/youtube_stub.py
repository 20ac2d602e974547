#!/usr/bin/env python3
# Stands in for the YouTube Data API v3 (liveBroadcasts, liveStreams, liveChatMessages, only the
# calls the app makes) and for the RTMP ingest's on_publish / on_publish_done callbacks.
# In memory, plain HTTP on 127.0.0.1. The account is the token "stub-token:<email>".
# Usage: python3 youtube_stub.py [port] [ingest url]
#   (or env YOUTUBE_STUB_PORT, YOUTUBE_STUB_INGEST; defaults 18080, rtmp://127.0.0.1:19350/live2)
# Admin: POST /stub/account {"email": ..., "error": "<reason>" | null} makes that account's API
# calls answer 403 with that reason.
import base64
import gzip
import hashlib
import json
import os
import random
import string
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("YOUTUBE_STUB_PORT", 18080))
INGEST = sys.argv[2] if len(sys.argv) > 2 else os.environ.get("YOUTUBE_STUB_INGEST", "rtmp://127.0.0.1:19350/live2")
POLLING_MS = 1000

broadcasts = {}  # id -> liveBroadcast ("_owner" holds the account)
streams = {}  # id -> liveStream
chats = {}  # liveChatId -> (owner account, [liveChatMessage])
account_errors = {}  # account -> 403 reason

ERROR_MESSAGES = {
    "liveStreamingNotEnabled": "The user is not enabled for live streaming.",
    "insufficientLivePermissions": "The user does not have sufficient permissions for live streaming.",
    "livePermissionBlocked": "The user is blocked from live streaming.",
}


class ApiError(Exception):
    def __init__(self, code, reason, domain, message):
        super().__init__(message)
        self.code, self.reason, self.domain, self.message = code, reason, domain, message


def rid(n, chars=string.ascii_letters + string.digits + "-_"):
    return "".join(random.choice(chars) for _ in range(n))


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%S.000Z", time.gmtime())


def channel(account):
    return "UC" + base64.urlsafe_b64encode(hashlib.sha1(account.encode()).digest()).decode()[:22]


def view(res, part):
    parts = [p.strip() for p in part.split(",")]
    return {k: v for k, v in res.items() if k in ("kind", "id") or k in parts}


def find(table, rid_, me, reason, domain):
    res = table.get(rid_)
    if res is None or res["_owner"] != me:
        raise ApiError(404, reason, domain, "Resource not found: " + str(rid_))
    return res


def find_chat(cid):
    if cid not in chats:
        raise ApiError(404, "liveChatNotFound", "youtube.liveChat", "The live chat was not found.")
    return chats[cid]


def list_response(kind, items):
    return {"kind": kind, "pageInfo": {"totalResults": len(items), "resultsPerPage": len(items)}, "items": items}


def broadcasts_list(me, q, d):
    return list_response("youtube#liveBroadcastListResponse",
                         [view(b, q["part"]) for b in list(broadcasts.values()) if b["_owner"] == me])


def broadcasts_insert(me, q, d):
    b = {"_owner": me, "kind": "youtube#liveBroadcast", "id": rid(11),
         "snippet": dict(d.get("snippet", {}), channelId=channel(me), publishedAt=now(),
                         liveChatId=rid(24), isDefaultBroadcast=False),
         "status": dict(d.get("status", {}), lifeCycleStatus="created", recordingStatus="notRecording"),
         "contentDetails": dict(d.get("contentDetails", {}))}
    broadcasts[b["id"]] = b
    chats[b["snippet"]["liveChatId"]] = (me, [])
    return view(b, q["part"])


def broadcasts_bind(me, q, d):
    b = find(broadcasts, q["id"], me, "liveBroadcastNotFound", "youtube.liveBroadcast")
    s = find(streams, q["streamId"], me, "liveStreamNotFound", "youtube.liveStream")
    b["contentDetails"]["boundStreamId"] = s["id"]
    if b["status"]["lifeCycleStatus"] == "created":
        b["status"]["lifeCycleStatus"] = "ready"
    return view(b, q["part"])


ALLOWED = {"testing": ("ready",), "live": ("testing",), "complete": ("testing", "live")}


def broadcasts_transition(me, q, d):
    b = find(broadcasts, q["id"], me, "liveBroadcastNotFound", "youtube.liveBroadcast")
    to, status = q["broadcastStatus"], b["status"]
    if status["lifeCycleStatus"] == to:
        raise ApiError(403, "redundantTransition", "youtube.liveBroadcast", "Redundant transition")
    if status["lifeCycleStatus"] not in ALLOWED[to]:
        raise ApiError(403, "invalidTransition", "youtube.liveBroadcast", "Invalid transition")
    s = streams.get(b["contentDetails"].get("boundStreamId"))
    if to != "complete" and (s is None or s["status"]["streamStatus"] != "active"):
        raise ApiError(403, "errorStreamInactive", "youtube.liveBroadcast", "Stream is inactive")
    status["lifeCycleStatus"] = to
    if to == "live":
        b["snippet"]["actualStartTime"] = now()
    if to == "complete":
        b["snippet"]["actualEndTime"] = now()
    return view(b, q["part"])


def broadcasts_delete(me, q, d):
    b = find(broadcasts, q["id"], me, "liveBroadcastNotFound", "youtube.liveBroadcast")
    del broadcasts[b["id"]]
    chats.pop(b["snippet"]["liveChatId"], None)


def streams_list(me, q, d):
    return list_response("youtube#liveStreamListResponse",
                         [view(s, q["part"]) for s in list(streams.values()) if s["_owner"] == me])


def streams_insert(me, q, d):
    name = "-".join(rid(4, string.ascii_lowercase + string.digits) for _ in range(4))
    s = {"_owner": me, "kind": "youtube#liveStream", "id": channel(me)[2:] + rid(13),
         "snippet": dict(d.get("snippet", {}), channelId=channel(me), publishedAt=now(), isDefaultStream=False),
         "cdn": dict(d.get("cdn", {}), ingestionInfo={"streamName": name, "ingestionAddress": INGEST}),
         "status": {"streamStatus": "ready", "healthStatus": {"status": "noData"}}}
    streams[s["id"]] = s
    return view(s, q["part"])


def streams_delete(me, q, d):
    del streams[find(streams, q["id"], me, "liveStreamNotFound", "youtube.liveStream")["id"]]


def messages_list(me, q, d):
    msgs = list(find_chat(q["liveChatId"])[1])
    items = [view(m, q["part"]) for m in msgs[int(q.get("pageToken") or 0):]]
    return dict(list_response("youtube#liveChatMessageListResponse", items),
                nextPageToken=str(len(msgs)), pollingIntervalMillis=POLLING_MS)


def messages_insert(me, q, d):
    owner, msgs = find_chat(d["snippet"]["liveChatId"])
    m = {"kind": "youtube#liveChatMessage", "id": rid(26),
         "snippet": dict(d["snippet"], authorChannelId=channel(me), publishedAt=now(), hasDisplayContent=True,
                         displayMessage=d["snippet"]["textMessageDetails"]["messageText"]),
         "authorDetails": {"channelId": channel(me), "displayName": me, "isChatOwner": me == owner,
                           "isChatModerator": False, "isChatSponsor": False}}
    msgs.append(m)
    return view(m, q["part"])


ROUTES = {
    "GET liveBroadcasts": broadcasts_list, "POST liveBroadcasts": broadcasts_insert,
    "POST liveBroadcasts/bind": broadcasts_bind, "POST liveBroadcasts/transition": broadcasts_transition,
    "DELETE liveBroadcasts": broadcasts_delete,
    "GET liveStreams": streams_list, "POST liveStreams": streams_insert, "DELETE liveStreams": streams_delete,
    "GET liveChat/messages": messages_list, "POST liveChat/messages": messages_insert,
}


def set_publishing(name, active):
    for s in list(streams.values()):
        if s["cdn"]["ingestionInfo"]["streamName"] == name:
            s["status"] = {"streamStatus": "active" if active else "inactive",
                           "healthStatus": {"status": "good" if active else "noData"}}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def do_DELETE(self):
        self.serve("DELETE")

    def reply(self, code, obj):
        body = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(code)
        if obj is not None:
            self.send_header("Content-Type", "application/json; charset=UTF-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def serve(self, method):
        url = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        if self.headers.get("Transfer-Encoding") == "chunked":  # the Java client sends gzip in chunks
            body, n = b"", 1
            while n:
                n = int(self.rfile.readline().split(b";")[0], 16)
                body += self.rfile.read(n)
                self.rfile.readline()
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        if url.path in ("/ingest/on_publish", "/ingest/on_publish_done"):
            set_publishing(parse_qs(body.decode()).get("name", [""])[0], url.path == "/ingest/on_publish")
            return self.reply(200, None)
        if url.path == "/stub/account":
            d = json.loads(body)
            account_errors[d["email"]] = d.get("error")
            return self.reply(200, {})
        try:
            route = ROUTES.get(method + " " + url.path[len("/youtube/v3/"):]) if url.path.startswith("/youtube/v3/") else None
            if route is None:
                raise ApiError(404, "notFound", "global", "Not Found")
            auth = self.headers.get("Authorization", "")
            if not auth.startswith("Bearer stub-token:"):
                raise ApiError(401, "required" if not auth else "authError", "global",
                               "Request is missing required authentication credential." if not auth else "Invalid Credentials")
            me = auth[len("Bearer stub-token:"):]
            reason = account_errors.get(me)
            if reason:
                raise ApiError(403, reason, "youtube.liveBroadcast", ERROR_MESSAGES.get(reason, reason))
            try:
                res = route(me, q, json.loads(body) if body else {})
            except KeyError as e:
                raise ApiError(400, "required", "global", "Required parameter: " + str(e))
            self.reply(200 if res is not None else 204, res)
        except ApiError as e:
            self.reply(e.code, {"error": {"code": e.code, "message": e.message, "errors": [
                {"message": e.message, "domain": e.domain, "reason": e.reason}]}})


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
