#!/usr/bin/env bash
# Installs what is missing, starts the stand-in API server, builds and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
need=""
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
command -v openssl >/dev/null || need="$need openssl"
command -v mvn >/dev/null || need="$need maven"
if [ -n "$need" ]; then
  apt-get update -qq && apt-get install -y -qq $need
fi
bash stubs/server/start.sh
mvn -B test "$@"
