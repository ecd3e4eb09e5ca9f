#!/usr/bin/env bash
# Starts the real Apache Kafka broker (kafka_2.13 from Maven Central, the root pom's kafka.version)
# as one KRaft node in the background, for the Kafka connected systems' jobs and tests:
#   PLAINTEXT localhost:19092, SASL_PLAINTEXT localhost:19093, SSL localhost:19094,
#   SASL_SSL localhost:19095 (controller on 19096). PLAIN users: talsatra / talsatra-secret and
#   quoted / quote"and\back.
# Everything it makes lives in stubs/target/kafka: the class path, the keystore and the truststore
# (kafka-truststore.p12, password changeit: the SSL connected systems' truststoreFile), the server
# settings, the data and broker.log. It waits until the broker serves, then creates topic
# "talsatra-test" (the test connection fails on a broker with no topics). Stop it with stop.sh.
set -euo pipefail
root="$(cd "$(dirname "$0")/../.." && pwd)"
dir="$root/stubs/target/kafka"
mkdir -p "$dir"

if [[ -f "$dir/broker.pid" ]] && kill -0 "$(cat "$dir/broker.pid")" 2>/dev/null; then
  echo "Kafka broker already running (pid $(cat "$dir/broker.pid"))"
  exit 0
fi

if (: <"/dev/tcp/127.0.0.1/19092") 2>/dev/null; then
  echo "Port 19092 is taken: another Kafka broker runs (stop it with the stop.sh beside its start.sh)" >&2
  exit 1
fi

version="$(sed -n 's:.*<kafka.version>\(.*\)</kafka.version>.*:\1:p' "$root/pom.xml" | head -1)"
if [[ ! -f "$dir/classpath-$version.txt" ]]; then
  mvn -B -q -f "$root/stubs/kafka/pom.xml" -Dkafka.version="$version" \
    dependency:build-classpath -Dmdep.outputFile="$dir/classpath-$version.txt"
fi
cp="$(cat "$dir/classpath-$version.txt")"

if [[ ! -f "$dir/kafka-truststore.p12" ]]; then
  rm -f "$dir/kafka-keystore.p12" "$dir/kafka.crt"
  keytool -genkeypair -alias kafka -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$dir/kafka-keystore.p12" \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias kafka -keystore "$dir/kafka-keystore.p12" -storepass changeit \
    -file "$dir/kafka.crt"
  keytool -importcert -noprompt -alias kafka -file "$dir/kafka.crt" -storetype PKCS12 \
    -keystore "$dir/kafka-truststore.p12" -storepass changeit
fi

cat > "$dir/kafka_server_jaas.conf" <<EOF
KafkaServer {
  org.apache.kafka.common.security.plain.PlainLoginModule required
  user_talsatra="talsatra-secret"
  user_quoted="quote\"and\\\\back";
};
EOF

cat > "$dir/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:19096
listeners=PLAINTEXT://127.0.0.1:19092,SASL_PLAINTEXT://127.0.0.1:19093,SSL://127.0.0.1:19094,SASL_SSL://127.0.0.1:19095,CONTROLLER://127.0.0.1:19096
advertised.listeners=PLAINTEXT://localhost:19092,SASL_PLAINTEXT://localhost:19093,SSL://localhost:19094,SASL_SSL://localhost:19095
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,SASL_PLAINTEXT:SASL_PLAINTEXT,SSL:SSL,SASL_SSL:SASL_SSL,CONTROLLER:PLAINTEXT
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
sasl.enabled.mechanisms=PLAIN
ssl.keystore.location=$dir/kafka-keystore.p12
ssl.keystore.type=PKCS12
ssl.keystore.password=changeit
ssl.key.password=changeit
log.dirs=$dir/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
EOF

if [[ ! -f "$dir/data/meta.properties" ]]; then
  cluster_id="$(java -cp "$cp" kafka.tools.StorageTool random-uuid)"
  java -cp "$cp" kafka.tools.StorageTool format -t "$cluster_id" -c "$dir/server.properties" >/dev/null
fi

nohup java -Xms256m -Xmx512m -cp "$cp" -Djava.security.auth.login.config="$dir/kafka_server_jaas.conf" \
  kafka.Kafka "$dir/server.properties" >"$dir/broker.log" 2>&1 &
echo $! >"$dir/broker.pid"

for port in 19092 19093 19094 19095; do
  for _ in $(seq 120); do
    (: <"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    if ! kill -0 "$(cat "$dir/broker.pid")" 2>/dev/null; then
      tail -20 "$dir/broker.log" >&2
      echo "Kafka broker did not start; see $dir/broker.log" >&2
      exit 1
    fi
    sleep 0.5
  done
done

java -cp "$cp" org.apache.kafka.tools.TopicCommand --bootstrap-server 127.0.0.1:19092 --create \
  --if-not-exists --topic talsatra-test --partitions 1 --replication-factor 1
echo "Kafka broker running (pid $(cat "$dir/broker.pid")), topic talsatra-test; truststore $dir/kafka-truststore.p12"
