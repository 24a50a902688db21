#!/bin/sh
# Stand-in for the radio station behind Info.StationURL, which can't be had here: Debian's icecast2 on
# 127.0.0.1 serves the stream /radio.mp3 with ICY titles, and its playlist /radio.mp3.m3u (the URL the
# app takes), fed by ezstream with three 5 s MP3 files made by lame at 64 kb/s, each tagged with its own
# title, so the title changes as the playlist loops. Files and logs go to target/station.
# Usage: sh stubs/station/start.sh [port]   (default 8000); stop it with stubs/station/stop.sh.
set -e
PORT=${1:-8000}
D=$(cd "$(dirname "$0")/../.." && pwd)/target/station
mkdir -p "$D" && cd "$D"
for t in "Primo brano" "Secondo brano" "Terzo brano"; do
  f=$(echo "$t" | tr ' ' _).mp3
  # 5 s of 16-bit mono silence at 22.05 kHz
  [ -f "$f" ] || head -c 220500 /dev/zero | lame --quiet -r -s 22.05 -m m --bitwidth 16 -b 64 --tt "$t" - "$f" 2> /dev/null
done
ls "$D"/*.mp3 > playlist.m3u
cat > icecast.xml <<EOF
<icecast>
  <hostname>127.0.0.1</hostname>
  <limits><sources>2</sources></limits>
  <authentication>
    <source-password>station</source-password>
    <admin-user>admin</admin-user><admin-password>station</admin-password>
  </authentication>
  <listen-socket><port>$PORT</port><bind-address>127.0.0.1</bind-address></listen-socket>
  <paths>
    <basedir>/usr/share/icecast2</basedir><logdir>$D</logdir>
    <webroot>/usr/share/icecast2/web</webroot><adminroot>/usr/share/icecast2/admin</adminroot>
  </paths>
  <logging><errorlog>-</errorlog><accesslog>-</accesslog><loglevel>2</loglevel></logging>
  <!-- icecast refuses to run as root -->
  <security><chroot>0</chroot><changeowner><user>icecast2</user><group>icecast</group></changeowner></security>
</icecast>
EOF
cat > ezstream.xml <<EOF
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>$PORT</port><password>station</password></server></servers>
  <streams><stream><mountpoint>/radio.mp3</mountpoint><format>MP3</format></stream></streams>
  <intakes><intake><filename>$D/playlist.m3u</filename></intake></intakes>
</ezstream>
EOF
chmod 600 ezstream.xml
icecast2 -c icecast.xml > icecast.log 2>&1 & echo $! > icecast.pid
i=0; until curl -s "http://127.0.0.1:$PORT/status-json.xsl" > /dev/null; do
  i=$((i + 1)); [ $i -lt 50 ] || { cat icecast.log; exit 1; }; sleep 0.2; done
ezstream -c ezstream.xml > ezstream.log 2>&1 & echo $! > ezstream.pid
i=0; until curl -s "http://127.0.0.1:$PORT/status-json.xsl" | grep -q listenurl; do
  i=$((i + 1)); [ $i -lt 50 ] || { cat ezstream.log; exit 1; }; sleep 0.2; done
echo "station: http://127.0.0.1:$PORT/radio.mp3.m3u"
