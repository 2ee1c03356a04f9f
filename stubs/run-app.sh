#!/usr/bin/env bash
# Starts the stand-in Winnipeg Transit API server, then the app under Robolectric at the given
# location, pointed at that server, and prints what its launcher screen shows.
# Usage (from anywhere): bash stubs/run-app.sh [latitude] [longitude] [port]
set -euo pipefail
cd "$(dirname "$0")/.."
lat=${1:-49.8955}
lon=${2:--97.1384}
port=${3:-8765}
java stubs/transit/TransitServer.java "$port" &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 100); do
    (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done
mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlat="$lat" -Dlon="$lon" -Dwinnipegtransit.api.url="http://127.0.0.1:$port/v4/"
