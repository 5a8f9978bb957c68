#!/bin/bash
# Starts the program as a phone would: the MIDlet in MicroEmulator (DISPLAY must name an X display),
# with the stand-ins of stubs/ playing the phone's and the web's part. Build first: mvn -B verify
cd "$(dirname "$0")"
T=target
JAR=$(ls $T/zalvenex-*.jar | grep -v -e stubs -e original | head -1)
STUBS=${JAR%.jar}-stubs.jar
PORT=${STUB_PORT:-8089}
LOGS=${STUB_LOGS:-$T/stubs}
mkdir -p "$LOGS"
# The stand-in web server, reached by the emulator as its HTTP proxy
java -cp "$STUBS" stubs.server.WebServer $PORT > "$LOGS/web.log" 2>&1 &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
# MicroEmulator comes before BlueCove, whose own Connector knows only Bluetooth URLs.
CP=$T/lib/microemulator-2.0.4.jar:$T/lib/microemu-jsr-75-2.0.4.jar:$T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS
# The camera stand-in's snapshot formats, as a phone lists them (PhotoCaptureCanvas reads them)
java -javaagent:$STUBS -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dvideo.snapshot.encodings="encoding=jpeg encoding=png" -cp "$CP" org.microemu.app.Main \
	--appclassloader relaxed --impl org.microemu.cldc.file.FileSystem \
	--appclasspath $JAR --propertiesjad ${JAR%.jar}.jad "$@" com.zalvenex.ZalveNexMain
