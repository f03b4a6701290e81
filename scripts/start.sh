#!/bin/bash
# Starts the app: HomeActivity under Robolectric (the Android host), through example/StartExample.java.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y -q aapt android-framework-res
fi
mvn -q -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false
