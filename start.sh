#!/usr/bin/env bash
# The start: builds the app, starts the stand-in server of stubs/ on port 8765 (the port the
# sample tracks name) and runs the launcher activity Audio535940 in Robolectric, which prints what
# the screen shows and writes its picture to target/screen.png. Optional arguments are the user's
# actions, one argument each, for example: ./start.sh "tap 2" "wait 1" "click pause"
set -euo pipefail
cd "$(dirname "$0")"
actions=""
for action in "$@"; do actions="$actions$action;"; done
mvn -q -B test-compile
# Files go out at 40000 bytes a second, so that caching remote_tone.wav takes a few seconds.
java -cp target/classes standin.StandInServer 8765 stubs/files 32 128 40000 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dactions=$actions"
