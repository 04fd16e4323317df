#!/usr/bin/env bash
# Stops the stand-in back-end server started by stubs/start.sh.
set -euo pipefail
cd "$(dirname "$0")"
if [ -f server.pid ]; then
    kill "$(cat server.pid)" 2>/dev/null || true
    rm -f server.pid
fi
