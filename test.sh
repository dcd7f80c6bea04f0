#!/bin/bash
# Installs what this machine lacks, starts the backend, builds the app and runs its tests.
set -e
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v pg_ctlcluster >/dev/null || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq && apt-get install -y -qq "${need[@]}"
fi
if [ -x server/start.sh ]; then
  bash server/start.sh
  trap 'bash server/stop.sh' EXIT
fi
mvn -B clean test
