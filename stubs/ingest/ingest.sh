#!/bin/bash
# Stands in for the streaming service's RTMP ingest: starts or stops nginx (config nginx.conf
# beside this script) on 127.0.0.1:19350; pid, logs and recordings go to target/ingest/.
# Usage: stubs/ingest/ingest.sh start|stop
ROOT=$(cd "$(dirname "$0")/../.." && pwd)
DIR=$ROOT/target/ingest
case "$1" in
start)
    mkdir -p "$DIR"
    sed "s|@ROOT@|$ROOT|g" "$ROOT/stubs/ingest/nginx.conf" > "$DIR/nginx.conf"
    nginx -p "$DIR" -e "$DIR/error.log" -c "$DIR/nginx.conf" > "$DIR/nginx.out" 2>&1 &
    echo $! > "$DIR/nginx.pid"
    for i in $(seq 100); do
        (echo > /dev/tcp/127.0.0.1/19350) 2> /dev/null && exit 0
        sleep 0.1
    done
    echo "ingest did not start, see $DIR/error.log" >&2
    exit 1
    ;;
stop)
    PID=$(cat "$DIR/nginx.pid" 2> /dev/null) && kill "$PID" && while kill -0 "$PID" 2> /dev/null; do sleep 0.1; done
    rm -f "$DIR/nginx.pid"
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
