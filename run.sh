#!/usr/bin/env bash
# Starts the music player as a user runs it: the music server stand-in (stubs/) on 127.0.0.1:18480, then
# MicroEmulator's window running app.MainApp with FileConnection, MP3 playback and the SMS stand-in.
# Without a display it starts Xvfb; without a sound card ALSA's null device is the speaker.
set -euo pipefail
cd "$(dirname "$0")"
run=target/run
mkdir -p "$run/home"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$run/cp.txt"
cp="target/test-classes:target/classes:src/test/resources:$(cat "$run/cp.txt")"
java -cp "$cp" stubs.MusicServer 18480 stubs/data & server=$!
pids="$server"
trap 'kill $pids 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
	rm -f "$run/display"   # a display number left by an earlier run is not this one's
	Xvfb -displayfd 3 -screen 0 1024x900x24 -nolisten tcp 3>"$run/display" & pids="$pids $!"
	while [ ! -s "$run/display" ]; do sleep 0.1; done
	export DISPLAY=":$(cat "$run/display")"
	echo "Xvfb on $DISPLAY"
fi
# user.home holds MicroEmulator's settings, record stores and the phone's file system (c/ and e/).
ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf java -Duser.home="$PWD/$run/home" \
	-Dsms.outbox="$PWD/$run/outbox.txt" -cp "$cp" org.microemu.app.Main --appclassloader system --rms file \
	--impl org.microemu.cldc.file.CardFileSystem --device devices/phone240x320/device.xml \
	--propertiesjad src/main/jad/music-player.jad app.MainApp
