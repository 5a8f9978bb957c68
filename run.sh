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
# The GPS stand-ins (stubs.gps, from stubs/data/drive.nmea): a Bluetooth GPS on BlueCove's emulated air, whose RMI
# server (port STUB_PORT+1) it runs and the emulator joins, and the Navizon NMEA stream on 127.0.0.1:6284
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=$((PORT+1))"
java $BT -Dbluecove.emu.rmiRegistry=true -Dbluecove.emulator.properties=stubs/data/bluecove.emulator.properties -cp $T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS stubs.gps.NmeaDevice > "$LOGS/gps.log" 2>&1 &
# The phone's JSR-179 location API and its Sony Ericsson cell: cellid and lac in hex (in stubs/data/cells.csv)
PHONE="-Dmicroedition.location.version=1.0 -Dcom.sonyericsson.net.cellid=2B67 -Dcom.sonyericsson.net.lac=1A2B -Dcom.sonyericsson.net.cmcc=310 -Dcom.sonyericsson.net.cmnc=410"
# MicroEmulator comes before BlueCove, whose own Connector knows only Bluetooth URLs; MicroEmulator's opens btspp:// with
# BlueCove's com.sun.cdc.io.j2me.btspp.Protocol.
CP=$T/lib/microemulator-2.0.4.jar:$T/lib/microemu-jsr-75-2.0.4.jar:$T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS
# The camera stand-in's snapshot formats, as a phone lists them (PhotoCaptureCanvas reads them)
CAMERA='-Dvideo.snapshot.encodings=encoding=jpeg encoding=png'
java -javaagent:$STUBS -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dsms.outbox="$LOGS/outbox.txt" $BT $PHONE "$CAMERA" -cp "$CP" org.microemu.app.Main \
	--appclassloader relaxed --impl org.microemu.cldc.file.FileSystem \
	--appclasspath $JAR --propertiesjad ${JAR%.jar}.jad "$@" com.zalvenex.ZalveNexMain
