#!/usr/bin/env bash
# Runs CMD against the USB HID stand-ins: builds the hidapi stand-in library and the stand-in
# program (mvn test-compile), starts com.dradelio.stubs.HidStandIns (the RAMPI, the NFC wand and
# the RA-USB, a tag in each reader's field) on a unix socket, runs CMD with hid4java loading
# target/stubs/libhidapi.so, then stops the stand-ins.
#   stubs/hid.sh CMD...
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
export RACOM_HID_SOCKET="$PWD/target/hid.sock" LD_LIBRARY_PATH="$PWD/target/stubs${LD_LIBRARY_PATH:+:$LD_LIBRARY_PATH}"
rm -f "$RACOM_HID_SOCKET"
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.dradelio.stubs.HidStandIns </dev/null &
standins=$!
trap 'kill $standins 2>/dev/null' EXIT
while [ ! -S "$RACOM_HID_SOCKET" ]; do kill -0 $standins; sleep 0.2; done
"$@"
