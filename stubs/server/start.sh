#!/usr/bin/env bash
# Starts the stand-in API server (server.py) unless it is already answering, after making what the
# app's JVM needs to reach it as www.elbenia.com: a self-signed certificate for that name, a trust
# store holding it, and a hosts file mapping the name to this machine. They go in the folder given
# (default .stub-server in the project root), which the pom's surefire argLine and the start name.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../.stub-server}
mkdir -p "$out"
out=$(cd "$out" && pwd)
if [ ! -f "$out/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=www.elbenia.com" \
    -addext "subjectAltName=DNS:www.elbenia.com" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias www.elbenia.com -file "$out/cert.pem" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 www.elbenia.com\n127.0.0.1 localhost\n' > "$out/hosts"
# True when a stand-in answers on 127.0.0.1:443 with this folder's certificate.
answers() {
  python3 - "$out/cert.pem" <<'PY'
import socket, ssl, sys
context = ssl.create_default_context(cafile=sys.argv[1])
try:
    with socket.create_connection(("127.0.0.1", 443), timeout=2) as s:
        context.wrap_socket(s, server_hostname="www.elbenia.com").close()
except OSError:
    sys.exit(1)
PY
}
if answers; then
  echo "stand-in API server already running"
  exit 0
fi
# A stand-in started from another checkout holds the port with another certificate. Every
# checkout records the stand-in it starts in one pid file, and stops only the one recorded there.
pidfile=/tmp/elbenia-stub-server.pid
if [ -f "$pidfile" ]; then
  kill "$(cat "$pidfile")" 2>/dev/null && sleep 1 || true
fi
nohup python3 "$here/server.py" "$out/cert.pem" "$out/key.pem" > "$out/server.log" 2>&1 &
echo $! > "$pidfile"
for _ in $(seq 50); do
  if answers; then
    echo "stand-in API server started (log: $out/server.log)"
    exit 0
  fi
  sleep 0.2
done
cat "$out/server.log" >&2
echo "stand-in API server did not start" >&2
exit 1
