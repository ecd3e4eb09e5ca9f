#!/usr/bin/env bash
# Stand-in: runs one job on the Talsatra platform stand-in (stubs.host.PluginHost) against the stand-in
# servers and prints its JSON output: stubs/run.sh JOB.json
# stubs/run.sh --serve keeps the stand-in servers running, so later jobs read back what earlier ones made.
# STUBS_HOSTS names the hosts file (default stubs/hosts); the classes and class path are built with
# Maven when a source or the pom is newer than the cached class path (stubs/target/classpath.txt).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="$root/stubs/target"
classpath_file="$target/classpath.txt"
hosts=${STUBS_HOSTS:-$root/stubs/hosts}
bash "$root/stubs/keystore.sh" >&2
if [ ! -f "$classpath_file" ] || [ ! -d "$root/target/classes/stubs" ] || [ -n "$(find "$root/pom.xml" "$root/src/main" "$root/stubs/src/main" -newer "$classpath_file" -type f -print -quit)" ]; then
  mvn -B -q -f "$root/pom.xml" -o compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile="$classpath_file" >&2 \
    || mvn -B -q -f "$root/pom.xml" compile org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile="$classpath_file" >&2
fi
main=stubs.host.PluginHost
if [ "${1:-}" = "--serve" ]; then
  main=stubs.servers.StubServers
  shift
fi
exec java -Djdk.net.hosts.file="$hosts" \
  -Djavax.net.ssl.trustStore="$target/stubs-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
  -Dstubs.keystore="$target/stubs-keystore.p12" \
  -cp "$root/target/classes:$(cat "$classpath_file")" "$main" "$@"
