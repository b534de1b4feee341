#!/bin/sh
# Stops the stand-in for the app's server that stubs/start.sh started from the same state dir
# ($STUB_STATE_DIR, default target/stub under the project root). Idempotent.
STUBS=$(cd "$(dirname "$0")" && pwd)
STATE=${STUB_STATE_DIR:-$STUBS/../target/stub}
PIDFILE=$STATE/server.pid
[ -f "$PIDFILE" ] || exit 0
PID=$(cat "$PIDFILE")
# only the stub's own process, never a reused pid
if [ -n "$PID" ] && grep -q "stubs/server.py" "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  i=0
  while kill -0 "$PID" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i + 1)); done
  kill -9 "$PID" 2>/dev/null
fi
rm -f "$PIDFILE"
exit 0
