package com.talsatra.connectedsystems.templates.kafka.shared;

import java.util.Properties;

/**
 * Encapsulator for the inputs of a Apache Kafka Connected System action.
 */
public interface KafkaInputs {
  /**
   * Converts the current Implementing class to a simple object containing all its member
   * variables, and required methods to be used as Kafka {@link Properties}.
   * @return {@link Properties} object created from the value of the Kafka Connected System inputs
   */
  Properties asProperties();
}
