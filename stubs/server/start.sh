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
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null
fi
printf '127.0.0.1 www.elbenia.com\n127.0.0.1 localhost\n' > "$out/hosts"
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  echo "stand-in API server already running"
  exit 0
fi
nohup python3 "$here/server.py" "$out/cert.pem" "$out/key.pem" > "$out/server.log" 2>&1 &
for _ in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    echo "stand-in API server started (log: $out/server.log)"
    exit 0
  fi
  sleep 0.2
done
cat "$out/server.log" >&2
echo "stand-in API server did not start" >&2
exit 1
