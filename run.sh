#!/bin/bash
# Starts the program as a phone would: the MIDlet in MicroEmulator (DISPLAY must name an X display),
# with the stand-ins of stubs/ playing the phone's part. Build first with: mvn -B verify
cd "$(dirname "$0")"
T=target
JAR=$(ls $T/zalvenex-*.jar | grep -v -e stubs -e original | head -1)
STUBS=${JAR%.jar}-stubs.jar
# MicroEmulator comes before BlueCove, whose own Connector knows only Bluetooth URLs.
CP=$T/lib/microemulator-2.0.4.jar:$T/lib/microemu-jsr-75-2.0.4.jar:$T/lib/bluecove-2.1.0.jar:$T/lib/bluecove-emu-2.1.0.jar:$STUBS
exec java -javaagent:$STUBS -cp "$CP" org.microemu.app.Main \
	--appclassloader relaxed --impl org.microemu.cldc.file.FileSystem \
	"$@" ${JAR%.jar}.jad
