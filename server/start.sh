#!/usr/bin/env bash
# Starts the local backend of the Pidio app (run as root; safe to run again):
#   PostgreSQL 15 (127.0.0.1:5432), the Parse server (http://127.0.0.1:1337/parse) and the
#   YouTube Data API v3 stand-in (http://127.0.0.1:1338/youtube/v3/), then seeds the data.
# Needs the postgresql package (apt-get install -y postgresql) and Node >= 20.19.
# Logs and pid files: server/logs/.
set -euo pipefail

SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT_DIR="$(dirname "$SERVER_DIR")"
LOG_DIR="$SERVER_DIR/logs"
DB_NAME=pidio DB_USER=pidio DB_PASS=pidio
PARSE_URL=http://127.0.0.1:1337/parse/health
YOUTUBE_URL="http://127.0.0.1:1338/youtube/v3/videos?part=id&id="
mkdir -p "$LOG_DIR"

# PostgreSQL
if ! pg_lsclusters -h 15 main | grep -q online; then
  pg_ctlcluster 15 main start
fi
for _ in $(seq 1 30); do
  runuser -u postgres -- pg_isready -q -h 127.0.0.1 -p 5432 && break
  sleep 1
done
runuser -u postgres -- pg_isready -h 127.0.0.1 -p 5432
(cd / && runuser -u postgres -- psql -q -X -v ON_ERROR_STOP=1 \
  -v dbname="$DB_NAME" -v dbuser="$DB_USER" -v dbpass="$DB_PASS") <<'SQL'
SELECT NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'dbuser') AS need_role \gset
\if :need_role
CREATE ROLE :"dbuser" LOGIN PASSWORD :'dbpass';
\endif
SELECT NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'dbname') AS need_db \gset
\if :need_db
CREATE DATABASE :"dbname" OWNER :"dbuser";
\endif
SQL

# Node packages
if [ ! -d "$SERVER_DIR/node_modules" ]; then
  (cd "$SERVER_DIR" && npm ci --no-audit --no-fund)
fi

# start NAME COMMAND...: starts a node process in the background unless its pid is alive.
start() {
  local name=$1; shift
  local pidfile="$LOG_DIR/$name.pid"
  if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
    echo "$name already running (pid $(cat "$pidfile"))"
    return
  fi
  nohup "$@" >>"$LOG_DIR/$name.log" 2>&1 </dev/null &
  echo $! >"$pidfile"
  echo "$name started (pid $!, log $LOG_DIR/$name.log)"
}

# wait_for NAME URL: waits up to 60 s for URL to answer 200; else prints the log tail and fails.
wait_for() {
  local name=$1 url=$2
  for _ in $(seq 1 120); do
    if curl -fsS -o /dev/null "$url" 2>/dev/null; then
      echo "$name answers at $url"
      return
    fi
    if ! kill -0 "$(cat "$LOG_DIR/$name.pid")" 2>/dev/null; then break; fi
    sleep 0.5
  done
  echo "ERROR: $name does not answer at $url; last lines of $LOG_DIR/$name.log:" >&2
  tail -n 40 "$LOG_DIR/$name.log" >&2
  exit 1
}

start parse node "$SERVER_DIR/index.js"
start youtube node "$ROOT_DIR/stubs/youtube/server.js"
wait_for parse "$PARSE_URL"
wait_for youtube "$YOUTUBE_URL"

node "$SERVER_DIR/seed.js"
