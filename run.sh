#!/usr/bin/env bash
# Builds, starts the stand-in server (stubs/server) and MicroEmulator's window with the MIDlet.
# Usage: ./run.sh [MIDlet class, default midlet.MkBookApp]
# Env: PORT (stand-in server port, default a free one), SMS_LOG (default target/sms.log),
# STATE (the stand-in's users, bookshelves, comments and ratings, default target/stand-in-state).
set -euo pipefail
cd "$(dirname "$0")"
MIDLET=${1:-midlet.MkBookApp}
mvn -q -o compile >/dev/null 2>&1 || mvn -q compile
mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null 2>&1 \
  || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
PORT=${PORT:-$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1",0)); print(s.getsockname()[1])')}
SMS_LOG=${SMS_LOG:-target/sms.log}
STATE=${STATE:-target/stand-in-state}
java -Dstub.state="$STATE" -cp target/classes server.StubServer "$PORT" >target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null && break; sleep 0.2; done
echo "stand-in server on port $PORT (log target/server.log), SMS log $SMS_LOG"
X=(); [ -n "${DISPLAY:-}" ] || X=(xvfb-run -a -s "-screen 0 1024x768x24")
"${X[@]}" java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dsms.log="$SMS_LOG" \
  -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main --resizableDevice 240 320 --quit "$MIDLET"
