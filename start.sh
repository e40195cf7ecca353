#!/usr/bin/env bash
# Starts a program of the app under Robolectric, the host here (see src/test/java/com/elbenia/Start.java):
#   ./start.sh        the app, from its launcher
#   ./start.sh vast   the VAST test screen, the second launcher
# It installs what is missing and starts the stand-in API server first, like test.sh.
set -euo pipefail
cd "$(dirname "$0")"
bash test.sh -q -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.program="${1:-}"
