#!/bin/sh
# Stand-in for the backend's certificate: makes BUILD_DIR/stub-tls/server.p12 (api.example) and truststore.jks.
# Usage: tls.sh BUILD_DIR. The server reads server.p12 next to the trust store (-Djavax.net.ssl.trustStore).
set -e
dir="${1:?usage: tls.sh BUILD_DIR}/stub-tls"
if [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.jks" ]; then
  exit 0
fi
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/truststore.jks" "$dir/server.pem"
keytool -genkeypair -alias api.example -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.example -ext san=dns:api.example -storetype PKCS12 \
  -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias api.example -keystore "$dir/server.p12" -storepass changeit \
  -file "$dir/server.pem"
keytool -importcert -noprompt -alias api.example -file "$dir/server.pem" -storetype JKS \
  -keystore "$dir/truststore.jks" -storepass changeit
rm -f "$dir/server.pem"
