#!/usr/bin/env bash
# Stops the Kafka broker that start.sh started (by the pid it wrote); its data stays in
# stubs/target/kafka for the next start.
set -euo pipefail
dir="$(cd "$(dirname "$0")/../.." && pwd)/stubs/target/kafka"
[[ -f "$dir/broker.pid" ]] || exit 0
pid="$(cat "$dir/broker.pid")"
if kill "$pid" 2>/dev/null; then
  for _ in $(seq 60); do
    kill -0 "$pid" 2>/dev/null || break
    sleep 0.5
  done
  kill -9 "$pid" 2>/dev/null || true
fi
rm -f "$dir/broker.pid"
echo "Kafka broker stopped"
