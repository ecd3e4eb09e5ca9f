/*
 * Each case runs a connection test through KafkaJobsTest.run and compares the complete error list,
 * so both the wording and the order of the validation errors are fixed.
 */
package com.talsatra.connectedsystems.templates.kafka;

import static com.talsatra.connectedsystems.templates.kafka.KafkaJobsTest.errors;
import static com.talsatra.connectedsystems.templates.kafka.KafkaJobsTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The checks the Kafka connected systems make before they contact a broker.
 */
class KafkaRulesTest {

  /**
   * '|' is the delimiter because the values contain commas; '' gives an empty string, and unquoted
   * padding is trimmed.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "''                          | Bootstrap Servers is required",
      "localhost:19092, b:9092     | Bootstrap Servers must not contain spaces",
      "localhost                   | Bootstrap Servers is not valid: Invalid url in bootstrap.servers: localhost",
      "nosuchhost.invalid:9092     | Bootstrap Servers is not valid: No resolvable bootstrap urls given in bootstrap.servers"})
  void bootstrapServersAreChecked(final String bootstrapServers, final String error) {
    assertEquals(List.of(error), errors(run("plaintext.KafkaPlaintextConnectedSystem", "bootstrapServers", bootstrapServers)));
  }

  @Test
  void saslNeedsAMechanismAndPlainItsCredentials() {
    assertEquals(List.of("SASL Mechanism is required"),
        errors(run("saslplain.KafkaSaslPlaintextConnectedSystem", "bootstrapServers", "localhost:19093")));
    // All failed checks are reported together in field order: Bootstrap Servers first, then
    // username, then password.
    assertEquals(List.of("Bootstrap Servers is required", "SASL Username is required", "SASL Password is required"),
        errors(run("saslssl.KafkaSaslSslConnectedSystem", "bootstrapServers", "", "saslMechanism", "PLAIN")));
  }
}
