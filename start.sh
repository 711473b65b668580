#!/bin/sh
# The start command: builds, starts mosquitto on localhost (if installed and not running), then starts
# the program under Robolectric against the REST stand-in (src/test/java/launcher/StartApp.java);
# what the first screen shows goes to target/first-screen.png and target/first-screen.txt.
set -e
cd "$(dirname "$0")"
mvn -q test-compile
if command -v mosquitto >/dev/null 2>&1 && ! pgrep -x mosquitto >/dev/null 2>&1; then mosquitto -d; fi
mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
ls -l target/first-screen.*
