#!/usr/bin/env bash
# Starts one app on Robolectric (called by `mvn test-compile exec:exec -Dapp=...`):
# launches its launcher activity with its Application and the stand-ins, prints the screen's texts, saves a PNG.
# Usage: start.sh <proj|powerdrive2> <build dir> <test class path>
set -euo pipefail
app=$1 out=$2 cp=$3
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Dstart.app="$app" -Dstart.png="$out/start-$app.png" \
  -cp "$cp:$out/robolectric/$app" org.junit.runner.JUnitCore host.Start
