/*
 * Reads the bootstrapServers configuration value once at construction, then on each apply call
 * writes it into a Kafka Properties object under bootstrap.servers, replacing any entry already
 * stored there.
 */
package com.talsatra.connectedsystems.templates.kafka.shared.properties;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

import java.util.Properties;

public class CommonProperties implements AuthenticationProperties {

  private final String bootstrapServer;

  public CommonProperties(SimpleConfiguration configuration) {
    this.bootstrapServer = configuration.getValue("bootstrapServers");
  }

  public String getBootstrapServer() {
    return bootstrapServer;
  }

  @Override
  public void apply(Properties props) {
    props.put("bootstrap.servers", bootstrapServer);
  }
}
