package com.talsatra.connectedsystems.templates.kafka.ssl;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaInputs;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.CommonProperties;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.SslProperties;

import java.util.Properties;

import org.apache.kafka.common.security.auth.SecurityProtocol;

class KafkaSslInputs implements KafkaInputs {

  private final CommonProperties commonProperties;
  private final SslProperties sslProperties;

  /**
   * Both property groups read from the same configuration at construction.
   */
  public KafkaSslInputs(SimpleConfiguration simpleConfiguration) {
    this.commonProperties = new CommonProperties(simpleConfiguration);
    this.sslProperties = new SslProperties(simpleConfiguration);
  }

  public CommonProperties getCommonProperties() {
    return commonProperties;
  }

  public SslProperties getSslProperties() {
    return sslProperties;
  }

  /**
   * Converts the configuration parameters into a {@link Properties} object, setting the security protocol to {@code SSL},
   * and applying SSL authentication properties from {@link CommonProperties} and {@link SslProperties}.
   * This method consolidates Kafka connection settings into the required format for setting up a Kafka client.
   *
   * @return A {@link Properties} object containing the Kafka connection configuration, with SSL authentication applied.
   */
  @Override
  public Properties asProperties() {
    Properties props = new Properties();
    // Put first; apply calls after this write into the same object, so a later put of this key
    // would replace it.
    props.put("security.protocol", SecurityProtocol.SSL.name);
    // Common settings go in before SSL ones, so an SSL key with the same name would overwrite a
    // common one.
    commonProperties.apply(props);
    sslProperties.apply(props);
    return props;
  }
}
