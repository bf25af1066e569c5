#!/usr/bin/env bash
# Starts the server stand-in on 127.0.0.1:PORT, then the app under Robolectric against it.
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8765}
python3 stubs/server/blyp_server.py "$port" & server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dblyp.server="http://127.0.0.1:$port" 2>&1 \
  | grep -E '^(WebView|Loading|Error|Login|Update) '
