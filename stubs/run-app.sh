#!/usr/bin/env bash
# Starts the app in its host (Robolectric) as a user starts it from the launcher, with the LGS
# stand-in running as a PC beside this machine (network namespace lgs0, 10.77.0.2) and the update
# stand-in serving the newer supported games list. Needs root for the namespace.
# Options are handed to the LGS stand-in (e.g. --access pending); RUN_SECONDS and RUN_CLICKS
# (view ids to tap, comma-separated) go to the runner.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/netns.sh down 0
bash stubs/netns.sh up 0
ip netns exec lgs0 java stubs/lgs/LgsStandIn.java --app 10.77.0.1 --data stubs/lgs/data "$@" < /dev/null &
lgs=$!
python3 stubs/updates/server.py 8642 &
updates=$!
trap 'kill $lgs $updates 2>/dev/null; bash stubs/netns.sh down 0' EXIT
mvn -B -q test -Dtest=AppRunner -Dupdates.proxyPort=8642 \
    -Drunner.seconds="${RUN_SECONDS:-40}" -Drunner.clicks="${RUN_CLICKS:-}"
