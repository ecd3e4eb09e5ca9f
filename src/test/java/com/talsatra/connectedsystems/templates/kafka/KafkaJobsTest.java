/*
 * Each test builds a testConnection job for a Kafka connected-system template, named relative to
 * PACKAGE, and runs it through PluginHost. The test then checks the testConnection result or the
 * hidden flags in the connected system's descriptor. brokerRuns first checks that port 19092
 * accepts a connection; if it does not, every test fails with the start instruction instead of
 * timing out. The tests use ports 19092 to 19095 for the plaintext, SASL plaintext, SSL and SASL
 * SSL templates respectively.
 */
package com.talsatra.connectedsystems.templates.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.host.PluginHost;

/**
 * The Kafka connected systems as the platform runs them, against the local broker
 * (stubs/kafka/start.sh).
 */
@SuppressWarnings("unchecked")
class KafkaJobsTest {

  /**
   * Ends with a dot so that run() can append "subpackage.ClassName"; KafkaRulesTest relies on it
   * too.
   */
  static final String PACKAGE = "com.talsatra.connectedsystems.templates.kafka.";
  /**
   * The relative path resolves against the JVM's working directory, so the job receives an
   * absolute file path.
   */
  private static final String TRUSTSTORE = Path.of("stubs/target/kafka/kafka-truststore.p12").toAbsolutePath().toString();
  /**
   * A successful connection test must equal this exactly, with an empty error list.
   */
  private static final Map<String, Object> SUCCESS = Map.of("success", true, "errors", List.of());

  @BeforeAll
  static void brokerRuns() {
    // Only the plaintext port is probed, with a 2000 ms connect timeout.
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress("localhost", 19092), 2000);
    } catch (IOException e) {
      fail("The Kafka broker is not running: start it with stubs/kafka/start.sh");
    }
  }

  @Test
  void plaintextConnects() {
    assertEquals(SUCCESS, run("plaintext.KafkaPlaintextConnectedSystem", "bootstrapServers", "localhost:19092").get("testConnection"));
  }

  @Test
  void saslPlaintextShowsTheCredentialsForPlainAndConnects() {
    final Map<String, Object> noMechanism = run("saslplain.KafkaSaslPlaintextConnectedSystem", "bootstrapServers", "localhost:19093");
    // Only fields that have a "hidden" key appear in the map, so both credential fields are hidden
    // while no mechanism is chosen.
    assertEquals(Map.of("saslUsername", true, "saslPassword", true), hidden(noMechanism));

    final Map<String, Object> plain = run("saslplain.KafkaSaslPlaintextConnectedSystem", "bootstrapServers", "localhost:19093",
        "saslMechanism", "PLAIN", "saslUsername", "talsatra", "saslPassword", "talsatra-secret");
    // With PLAIN chosen, no field carries a hidden key at all.
    assertEquals(Map.of(), hidden(plain));
    assertEquals(SUCCESS, plain.get("testConnection"));
    // Credentials that contain a double quote and a backslash still authenticate.
    assertEquals(SUCCESS, run("saslplain.KafkaSaslPlaintextConnectedSystem", "bootstrapServers", "localhost:19093",
        "saslMechanism", "PLAIN", "saslUsername", "quoted", "saslPassword", "quote\"and\\back").get("testConnection"));
  }

  @Test
  void sslConnectsWithTheTruststore() {
    assertEquals(SUCCESS, run("ssl.KafkaSslConnectedSystem", "bootstrapServers", "localhost:19094",
        "truststoreFile", TRUSTSTORE, "truststorePassword", "changeit").get("testConnection"));
  }

  @Test
  void saslSslConnects() {
    assertEquals(SUCCESS, run("saslssl.KafkaSaslSslConnectedSystem", "bootstrapServers", "localhost:19095",
        "truststoreFile", TRUSTSTORE, "truststorePassword", "changeit",
        "saslMechanism", "PLAIN", "saslUsername", "talsatra", "saslPassword", "talsatra-secret").get("testConnection"));
  }

  @Test
  void brokerRefusalsGiveTheirMessages() {
    assertEquals(List.of("The connection test failed: org.apache.kafka.common.errors.SaslAuthenticationException: "
            + "Authentication failed: Invalid username or password"),
        errors(run("saslplain.KafkaSaslPlaintextConnectedSystem", "bootstrapServers", "localhost:19093",
            "saslMechanism", "PLAIN", "saslUsername", "talsatra", "saslPassword", "wrong")));
    // A truststore path that does not exist gives the unreachable-broker error rather than an SSL
    // error.
    assertEquals(List.of("The broker could not be reached"), errors(run("ssl.KafkaSslConnectedSystem",
        "bootstrapServers", "localhost:19094", "truststoreFile", TRUSTSTORE + ".missing", "truststorePassword", "changeit")));
    // Without a truststore the JVM's own is used, which does not trust the broker.
    assertEquals(List.of("The connection test failed: org.apache.kafka.common.errors.SslAuthenticationException: SSL handshake failed"),
        errors(run("ssl.KafkaSslConnectedSystem", "bootstrapServers", "localhost:19094")));
  }

  @Test
  void unreachablePortTimesOut() {
    final long start = System.nanoTime();
    // Nothing is expected to listen on 19099, so the test produces exactly one timeout-type error.
    final List<String> errors = errors(run("plaintext.KafkaPlaintextConnectedSystem", "bootstrapServers", "localhost:19099"));
    assertEquals(1, errors.size());
    // The request and the wait for its answer both end after 15 seconds; either may end first.
    assertTrue(errors.get(0).equals("The broker did not answer within 15 seconds")
        || errors.get(0).startsWith("The connection test failed: org.apache.kafka.common.errors.TimeoutException"), errors.get(0));
    // 30_000_000_000 ns is 30 seconds, twice the 15-second limit, which allows for both timers.
    assertTrue(System.nanoTime() - start < 30_000_000_000L);
  }

  /**
   * Runs the connected system with the values entered in order, then tests its connection.
   */
  static Map<String, Object> run(final String template, final String... values) {
    // Keys and values alternate and insertion order is kept; an odd count throws
    // ArrayIndexOutOfBoundsException.
    final Map<String, Object> entered = new LinkedHashMap<>();
    for (int i = 0; i < values.length; i += 2) {
      entered.put(values[i], values[i + 1]);
    }
    final Map<String, Object> job = new LinkedHashMap<>();
    job.put("connectedSystem", PACKAGE + template);
    job.put("connectedSystemValues", entered);
    job.put("testConnection", true);
    return PluginHost.run(job);
  }

  /**
   * Asserts that the connection test failed and returns its errors in reported order.
   */
  static List<String> errors(final Map<String, Object> output) {
    final Map<String, Object> result = (Map<String, Object>) output.get("testConnection");
    assertEquals(false, result.get("success"));
    return (List<String>) result.get("errors");
  }

  /**
   * Maps each descriptor field that has a "hidden" key to its value; fields without the key are
   * left out.
   */
  private static Map<String, Object> hidden(final Map<String, Object> output) {
    final Map<String, Object> hidden = new LinkedHashMap<>();
    final Map<String, Object> descriptor = (Map<String, Object>) ((Map<String, Object>) output.get("connectedSystem")).get("descriptor");
    for (final Map<String, Object> field : (List<Map<String, Object>>) descriptor.get("fields")) {
      if (field.containsKey("hidden")) {
        hidden.put((String) field.get("key"), field.get("hidden"));
      }
    }
    return hidden;
  }
}
