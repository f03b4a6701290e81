#!/bin/bash
# Installs what the build and the tests need (run as root on Debian), starts the XMPP server, builds and runs all tests.
set -euo pipefail
cd "$(dirname "$0")/.."
apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y -q aapt android-framework-res
bash xmpp/xmpp-setup.sh setup
bash xmpp/xmpp-setup.sh start
trap 'bash xmpp/xmpp-setup.sh stop' EXIT
mvn -B test
