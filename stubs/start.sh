#!/usr/bin/env bash
# Starts the stand-in back-end server (stubs/server, Python 3 standard library) in the background on
# ports 80, 9090 and 443 (needs root) of 127.0.0.1 (or $STUB_ADDR), logging to stubs/server.log;
# waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
    echo "stub server already running (pid $(cat server.pid))"
    exit 0
fi
python3 -B server/main.py >server.log 2>&1 &
echo $! >server.pid
addr=${STUB_ADDR:-127.0.0.1}
for _ in $(seq 50); do
    if (exec 3<>/dev/tcp/$addr/80 && exec 4<>/dev/tcp/$addr/9090 && exec 5<>/dev/tcp/$addr/443) 2>/dev/null \
            && kill -0 "$(cat server.pid)" 2>/dev/null; then
        echo "stub server running (pid $(cat server.pid))"
        exit 0
    fi
    kill -0 "$(cat server.pid)" 2>/dev/null || break
    sleep 0.2
done
cat server.log >&2
echo "stub server did not start" >&2
exit 1
