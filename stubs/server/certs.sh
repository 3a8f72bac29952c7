#!/bin/bash
# Stand-in API server's TLS material (stubs/server): a key and certificate for the API hosts that
# the app names, and a trust store with that certificate for the app's JVM. Made once per target/.
set -euo pipefail
D=$1
P=backcn-stub
[ -f "$D/trust.p12" ] && exit 0
mkdir -p "$D"
keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example,dns:api.nodes.example \
  -keystore "$D/server.p12" -storetype PKCS12 -storepass $P -keypass $P
keytool -exportcert -alias api -keystore "$D/server.p12" -storepass $P -file "$D/api.crt"
keytool -importcert -noprompt -alias api -file "$D/api.crt" -keystore "$D/trust.p12" -storetype PKCS12 -storepass $P
