#!/usr/bin/env bash
# Stand-in: makes the stand-in servers' self-signed certificate (keystore) and the trust store holding it,
# with one DNS name per host name in stubs/hosts. Run by the build (generate-resources) and by
# stubs/run.sh; does nothing while the keystore is newer than stubs/hosts.
set -euo pipefail
dir=$(cd "$(dirname "$0")" && pwd)
out="$dir/target"
keystore="$out/stubs-keystore.p12"
truststore="$out/stubs-truststore.p12"
if [ -f "$keystore" ] && [ -f "$truststore" ] && [ "$keystore" -nt "$dir/hosts" ]; then
  exit 0
fi
keytool=keytool
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then
  keytool="$JAVA_HOME/bin/keytool"
fi
san=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$dir/hosts")
mkdir -p "$out"
rm -f "$keystore" "$truststore" "$out/stubs-cert.pem"
"$keytool" -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Talsatra stand-in servers" -ext "SAN=$san,ip:127.0.0.1" \
  -keystore "$keystore" -storetype PKCS12 -storepass changeit -keypass changeit
"$keytool" -exportcert -rfc -alias stubs -keystore "$keystore" -storepass changeit -file "$out/stubs-cert.pem"
"$keytool" -importcert -noprompt -alias stubs -file "$out/stubs-cert.pem" \
  -keystore "$truststore" -storetype PKCS12 -storepass changeit
