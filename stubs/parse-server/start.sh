#!/usr/bin/env bash
# Starts the local stand-in for the app's hosted Parse backend (PostgreSQL 15 on 127.0.0.1:54329,
# parse-server at http://localhost:1337/parse); does nothing if it already answers.
# "start.sh stop" stops parse-server only (PostgreSQL keeps running).
set -euo pipefail
DIR="$(cd "$(dirname "$0")" && pwd)"
PG=/usr/lib/postgresql/15/bin PGPORT=54329 PGDATA="$DIR/.data/pg"
LOG=/tmp/ippo-parse-server.log PIDFILE=/tmp/ippo-parse-server.pid
up() { curl -fs -o /dev/null --max-time 2 http://localhost:1337/parse/health; }
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
ours() { [ -s "$PIDFILE" ] && ps -p "$(cat "$PIDFILE")" -o args= 2>/dev/null | grep -qF "$DIR/index.js"; }

exec 9>/tmp/ippo-parse-server.lock
flock 9

if [ "${1:-}" = stop ]; then
  if ours; then
    pid=$(cat "$PIDFILE"); kill "$pid"
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
    rm -f "$PIDFILE"
  fi
  ! up || { echo "parse-server still answers (not started by this script?)" >&2; exit 1; }
  exit 0
fi

up && exit 0
[ -d "$DIR/node_modules" ] || (cd "$DIR" && npm ci --no-audit --no-fund >&2)

if [ ! -s "$PGDATA/PG_VERSION" ]; then
  mkdir -p "$PGDATA"
  [ "$(id -u)" != 0 ] || chown postgres: "$PGDATA"
  chmod 700 "$PGDATA"
  as_pg "$PG/initdb" -D "$PGDATA" -U postgres -A trust >/dev/null
fi
if ! as_pg "$PG/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  as_pg "$PG/pg_ctl" -D "$PGDATA" -l /tmp/ippo-postgres.log -w -t 60 \
    -o "-p $PGPORT -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null 9>&-
fi
as_pg "$PG/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres ippo 2>/dev/null || true

ours && kill "$(cat "$PIDFILE")" 2>/dev/null || true   # a hung earlier instance
cd "$DIR"
setsid nohup node "$DIR/index.js" </dev/null >>"$LOG" 2>&1 9>&- &
echo $! >"$PIDFILE"
for _ in $(seq 120); do
  up && exit 0
  kill -0 "$(cat "$PIDFILE")" 2>/dev/null || break
  sleep 0.5
done
echo "parse-server did not come up; see $LOG" >&2
tail -n 20 "$LOG" >&2
exit 1
