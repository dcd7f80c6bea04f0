#!/usr/bin/env bash
# Stops the Parse server and the YouTube stand-in started by start.sh (PostgreSQL keeps running).
SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
for name in parse youtube; do
  pidfile="$SERVER_DIR/logs/$name.pid"
  [ -f "$pidfile" ] || continue
  pid=$(cat "$pidfile")
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "$name stopped (pid $pid)"
  fi
  rm -f "$pidfile"
done
