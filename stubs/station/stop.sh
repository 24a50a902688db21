#!/bin/sh
# Stops the station stand-in that stubs/station/start.sh started.
D=$(cd "$(dirname "$0")/../.." && pwd)/target/station
for p in ezstream icecast; do
  [ -f "$D/$p.pid" ] && kill "$(cat "$D/$p.pid")" 2>/dev/null; rm -f "$D/$p.pid"
done
exit 0
