#!/usr/bin/env bash
# Starts the backend stand-in (BackendServer.java) on 127.0.0.1:443 with the data dir given
# (default target/backend). On first use it makes the server's certificate with keytool, naming
# every host in ./hosts, and trust.p12, the trust store that the app's JVM is pointed at.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-$here/../../target/backend}
mkdir -p "$dir"
if [ ! -f "$dir/trust.p12" ]; then
  san=$(awk '{printf "%sdns:%s", (NR > 1 ? "," : ""), $2}' "$here/hosts")
  rm -f "$dir/server.p12" "$dir/server.crt"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.docfinder.example" \
    -ext "SAN=$san" -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit > /dev/null 2>&1
  keytool -exportcert -alias backend -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt" > /dev/null 2>&1
  keytool -importcert -noprompt -alias backend -file "$dir/server.crt" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit > /dev/null 2>&1
fi
exec java "$here/BackendServer.java" "$dir" "${BACKEND_PORT:-443}" "$here/catalogue.tsv"
