#!/bin/bash
# The chat's XMPP server: Debian's prosody on loopback for app-server.example, TLS with a self-signed
# certificate that the tests' JVM trusts (pom.xml: xmpp.truststore). Run as root. Usage: xmpp-setup.sh {setup|start|stop}.
# Accounts are made by the server replacement (stubs/server) when the app asks for its chat credentials.
set -euo pipefail
DOMAIN=app-server.example
WORK=$(cd "$(dirname "$0")" && pwd)   # folder holding prosody.cfg.lua
TRUSTSTORE=/etc/prosody/certs/truststore.p12
CERT=/etc/prosody/certs/$DOMAIN.crt
KEY=/etc/prosody/certs/$DOMAIN.key

setup() {
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get -o DPkg::Lock::Timeout=600 install -y prosody openssl
  prosodyctl stop >/dev/null 2>&1 || true          # in case the package's init auto-started it

  install -m 640 -o root -g prosody "$WORK/prosody.cfg.lua" /etc/prosody/prosody.cfg.lua

  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 \
    -subj "/CN=$DOMAIN" \
    -addext "subjectAltName=DNS:$DOMAIN,DNS:conference.$DOMAIN" \
    -keyout "$KEY" -out "$CERT" 2>/dev/null
  chown root:prosody "$KEY" "$CERT"; chmod 640 "$KEY"; chmod 644 "$CERT"

  rm -f "$TRUSTSTORE"
  keytool -importcert -noprompt -alias "$DOMAIN" -file "$CERT" \
    -keystore "$TRUSTSTORE" -storetype PKCS12 -storepass changeit

  prosodyctl check config
}

start() {
  install -d -o prosody -g prosody -m 755 /run/prosody   # no systemd => nobody creates it
  prosodyctl start                                       # daemonizes as user prosody, writes pidfile
  timeout 30 bash -c 'until (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; do sleep 0.2; done'
  echo | timeout 10 openssl s_client -connect 127.0.0.1:5222 -starttls xmpp \
       -xmpphost $DOMAIN -CAfile "$CERT" -verify_hostname $DOMAIN 2>/dev/null \
       | grep -q 'Verify return code: 0 (ok)'
  echo "prosody up, pid $(cat /run/prosody/prosody.pid)"
}

stop() {
  prosodyctl stop || true
}

"$@"
