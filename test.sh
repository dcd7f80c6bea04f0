#!/bin/bash
# Installs what this machine lacks, starts the backend, builds the app and runs its tests.
set -e
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
command -v curl >/dev/null || need+=(curl)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && apt-get install -y -qq "${need[@]}"
fi
if [ -f server/start.sh ]; then
  # Each run starts from a fresh database holding only the seed.
  bash server/stop.sh
  pg_ctlcluster 15 main start 2>/dev/null || true
  runuser -u postgres -- dropdb --if-exists --force pidio 2>/dev/null || true
  bash server/start.sh
  trap 'bash server/stop.sh' EXIT
fi
mvn -B clean test
