#!/bin/sh
# Starts the stand-in for the app's server (stubs/server.py: sign-in a plain stand-in, data server a small
# working replacement) on https://127.0.0.1:443 for the host names server.example and uploads.example.
# State dir: $STUB_STATE_DIR, default target/stub under the project root. It holds the server's key
# (server.p12), the JVM's trust store (truststore.p12, password changeit), the JVM's hosts file (hosts),
# the accounts copy, the SQLite database, server.pid and server.log. Point the JVM at it with
#   -Djdk.net.hosts.file=<state>/hosts -Djavax.net.ssl.trustStore=<state>/truststore.p12
#   -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12
# Idempotent: a stub already started from this state dir is restarted (accounts reset, database kept).
set -e
STUBS=$(cd "$(dirname "$0")" && pwd)
STATE=${STUB_STATE_DIR:-$STUBS/../target/stub}
mkdir -p "$STATE"
STATE=$(cd "$STATE" && pwd)

if [ ! -f "$STATE/server.p12" ] || [ ! -f "$STATE/truststore.p12" ]; then
  rm -f "$STATE/server.p12" "$STATE/truststore.p12" "$STATE/cert.pem"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=server.example \
    -ext SAN=dns:server.example,dns:uploads.example -keystore "$STATE/server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -rfc -alias stub -keystore "$STATE/server.p12" -storetype PKCS12 \
    -storepass changeit -file "$STATE/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$STATE/cert.pem" -keystore "$STATE/truststore.p12" \
    -storetype PKCS12 -storepass changeit 2>/dev/null
fi
echo "127.0.0.1 server.example uploads.example" > "$STATE/hosts"

STUB_STATE_DIR=$STATE "$STUBS/stop.sh"
# --until-parent-exits: the stub stops by itself once the calling process (Maven) has ended
[ "${1:-}" = "--until-parent-exits" ] && export STUB_WATCH_PID=$PPID
setsid /usr/bin/python3 "$STUBS/server.py" "$STATE" </dev/null >"$STATE/server.log" 2>&1 &
echo $! > "$STATE/server.pid"

# wait until it answers (it may first wait for port 443, see STUB_PORT_WAIT in server.py)
tries=$(( ${STUB_PORT_WAIT:-120} * 4 + 40 ))
while ! /usr/bin/python3 - "$STATE/cert.pem" <<'PY' 2>/dev/null
import socket, ssl, sys
ctx = ssl.create_default_context(cafile=sys.argv[1])
with ctx.wrap_socket(socket.create_connection(("127.0.0.1", 443), 2), server_hostname="uploads.example") as s:
    s.sendall(b"GET /qdb/checkDatabaseExists.php HTTP/1.1\r\nHost: uploads.example\r\nConnection: close\r\n\r\n")
    sys.exit(0 if s.recv(64).startswith(b"HTTP/1.1 200") else 1)
PY
do
  if ! kill -0 "$(cat "$STATE/server.pid")" 2>/dev/null || [ "$tries" -le 0 ]; then
    echo "stub did not start, see $STATE/server.log:" >&2
    cat "$STATE/server.log" >&2
    STUB_STATE_DIR=$STATE "$STUBS/stop.sh"
    exit 1
  fi
  tries=$((tries - 1))
  sleep 0.25
done
echo "stub running (pid $(cat "$STATE/server.pid")), state $STATE"
