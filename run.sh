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
# The emulated Bluetooth air (BlueCove's EmuServer on 127.0.0.1) that the phone and the Bluetooth stand-ins share;
# its devices: the GPS first (named in stubs/data/bluecove.emulator.properties), then the OBEX peer
BTPORT=${BT_PORT:-$((PORT+1))}
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=$BTPORT"
BTCP=$T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS
java -Dbluecove.emulator.properties=stubs/data/bluecove.emulator.properties -cp "$BTCP" stubs.obex.Air $BTPORT > "$LOGS/air.log" 2>&1 &
for i in {1..50}; do (exec 3<>/dev/tcp/127.0.0.1/$BTPORT) 2>/dev/null && break; sleep 0.2; done
# The GPS stand-ins (stubs.gps, from stubs/data/drive.nmea): a Bluetooth GPS, and the Navizon NMEA stream on 127.0.0.1:6284
java $BT -cp "$BTCP" stubs.gps.NmeaDevice > "$LOGS/gps.log" 2>&1 &
for i in {1..50}; do grep -q "serial port" "$LOGS/gps.log" && break; sleep 0.2; done
# The OBEX stand-in (another phone) that keeps what is pushed to it and pushes a track file
java $BT -cp "$BTCP" stubs.obex.ObexPeer "$LOGS/obex" stubs/data/obex/drive.gpx > "$LOGS/obex.log" 2>&1 &
# The phone's JSR-179 location API and its Sony Ericsson cell: cellid and lac in hex (in stubs/data/cells.csv)
PHONE="-Dmicroedition.location.version=1.0 -Dcom.sonyericsson.net.cellid=2B67 -Dcom.sonyericsson.net.lac=1A2B -Dcom.sonyericsson.net.cmcc=310 -Dcom.sonyericsson.net.cmnc=410"
# MicroEmulator comes before BlueCove, whose own Connector knows only Bluetooth URLs; MicroEmulator's opens btspp:// with
# BlueCove's com.sun.cdc.io.j2me.btspp.Protocol.
CP=$T/lib/microemulator-2.0.4.jar:$T/lib/microemu-jsr-75-2.0.4.jar:$BTCP
# The camera stand-in's snapshot formats, as a phone lists them (PhotoCaptureCanvas reads them)
CAMERA='-Dvideo.snapshot.encodings=encoding=jpeg encoding=png'
# user.home: the phone's RMS and its JSR-75 file system (roots c/ and e/) under $T/phone/.microemulator
java -javaagent:$STUBS -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dsms.outbox="$LOGS/outbox.txt" $BT $PHONE "$CAMERA" \
	-Duser.home="$PWD/$T/phone" -cp "$CP" org.microemu.app.Main \
	--appclassloader relaxed --impl org.microemu.cldc.file.FileSystem \
	--appclasspath $JAR --propertiesjad ${JAR%.jar}.jad "$@" com.zalvenex.ZalveNexMain
