#!/bin/bash
# Runs a command with the stand-ins up: the YouTube Data API stand-in (stubs/youtube, 127.0.0.1:18080)
# and the RTMP ingest (stubs/ingest, nginx on 127.0.0.1:19350); stops both after, keeping its exit code.
# Usage: stubs/run.sh mvn test
ROOT=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$ROOT/target/ingest"
python3 "$ROOT/stubs/youtube/youtube_stub.py" 18080 > "$ROOT/target/youtube_stub.log" 2>&1 &
YT=$!
"$ROOT/stubs/ingest/ingest.sh" start || { kill $YT; exit 1; }
"$@"
RC=$?
"$ROOT/stubs/ingest/ingest.sh" stop
kill $YT
exit $RC
