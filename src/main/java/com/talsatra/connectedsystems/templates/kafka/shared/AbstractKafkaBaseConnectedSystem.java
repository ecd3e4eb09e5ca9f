/*
 * Base for Kafka connected system templates that support connection testing. It keeps a
 * KafkaAuthenticator in a protected final field, either passed in by the caller or, with the
 * no-argument constructor, taken from KafkaAuthenticator.getInstance().
 */
package com.talsatra.connectedsystems.templates.kafka.shared;

import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templates.kafka.shared.auth.KafkaAuthenticator;

public abstract class AbstractKafkaBaseConnectedSystem extends SimpleTestableConnectedSystemTemplate {

  protected final KafkaAuthenticator connectionTester;

  protected AbstractKafkaBaseConnectedSystem(KafkaAuthenticator connectionTester) {
    this.connectionTester = connectionTester;
  }

  protected AbstractKafkaBaseConnectedSystem() {
    connectionTester = KafkaAuthenticator.getInstance();
  }
}
