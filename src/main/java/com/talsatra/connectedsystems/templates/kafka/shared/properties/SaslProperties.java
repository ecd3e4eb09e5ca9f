package com.talsatra.connectedsystems.templates.kafka.shared.properties;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaConstants;
import com.talsatra.connectedsystems.templates.kafka.shared.SaslMechanism;

import java.util.Properties;

import org.apache.kafka.common.config.SaslConfigs;

/**
 * Holds the SASL mechanism and credentials, read once at construction; the getters expose them to
 * validation.
 */
public class SaslProperties implements AuthenticationProperties {

  /**
   * JAAS line of Kafka's PLAIN login module, filled with the username and password.
   */
  private static final String PLAIN_JAAS_CONFIG_FORMAT =
      "org.apache.kafka.common.security.plain.PlainLoginModule required username=\"%s\" password=\"%s\";";

  private final SaslMechanism saslMechanism;
  private final String saslUsername;
  private final String saslPassword;

  /**
   * A stored mechanism name that matches no constant gives a null mechanism, as does no choice.
   */
  public SaslProperties(SimpleConfiguration configuration) {
    final String mechanismName = configuration.getValue(KafkaConstants.SASL_MECHANISM_KEY);
    this.saslMechanism = mechanismName != null ? SaslMechanism.fromMechanismName(mechanismName) : null;
    this.saslUsername = configuration.getValue(KafkaConstants.SASL_USERNAME_KEY);
    this.saslPassword = configuration.getValue(KafkaConstants.SASL_PASSWORD_KEY);
  }

  public SaslMechanism getSaslMechanism() {
    return saslMechanism;
  }

  public String getSaslUsername() {
    return saslUsername;
  }

  public String getSaslPassword() {
    return saslPassword;
  }

  @Override
  public void apply(Properties props) {
    props.put(SaslConfigs.SASL_MECHANISM, saslMechanism.getMechanismName());
    // PLAIN sends the username and password as they are given to its login module.
    if (saslMechanism == SaslMechanism.PLAIN) {
      props.put(SaslConfigs.SASL_JAAS_CONFIG,
          PLAIN_JAAS_CONFIG_FORMAT.formatted(quoteJaasValue(saslUsername), quoteJaasValue(saslPassword)));
    }
  }

  /**
   * Escapes backslashes and double quotes, so the value stays one quoted JAAS option value.
   */
  private static String quoteJaasValue(final String value) {
    return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
