package com.talsatra.connectedsystems.templates.kafka.shared.properties;

import java.util.Properties;

/**
 * Each implementation writes its own keys into a shared Properties object, so several can be
 * applied in turn.
 */
public interface AuthenticationProperties {

  /**
   * This method applies properties to a Kafka Properties instance based on the configuration provided by the user. The specific properties set depend on the
   * authentication method configured.
   *
   * @param props The Properties object to which connection properties should be applied.
   */
  void apply(Properties props);
}
