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
# The emulated Bluetooth air (BlueCove's EmuServer on 127.0.0.1) that the phone and the Bluetooth stand-ins share,
# and the OBEX stand-in (another phone) that keeps what is pushed to it and pushes a track file
BTPORT=${BT_PORT:-$((PORT+1))}
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=$BTPORT"
BTCP=$T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS
java -cp "$BTCP" stubs.obex.Air $BTPORT > "$LOGS/air.log" 2>&1 &
for i in {1..50}; do (exec 3<>/dev/tcp/127.0.0.1/$BTPORT) 2>/dev/null && break; sleep 0.2; done
java $BT -cp "$BTCP" stubs.obex.ObexPeer "$LOGS/obex" stubs/data/obex/drive.gpx > "$LOGS/obex.log" 2>&1 &
# MicroEmulator comes before BlueCove, whose own Connector knows only Bluetooth URLs.
CP=$T/lib/microemulator-2.0.4.jar:$T/lib/microemu-jsr-75-2.0.4.jar:$T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS
# user.home: the phone's RMS and its JSR-75 file system (roots c/ and e/) under $T/phone/.microemulator
java -javaagent:$STUBS -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT $BT -Duser.home="$PWD/$T/phone" -cp "$CP" org.microemu.app.Main \
	--appclassloader relaxed --impl org.microemu.cldc.file.FileSystem \
	--appclasspath $JAR --propertiesjad ${JAR%.jar}.jad "$@" com.zalvenex.ZalveNexMain
