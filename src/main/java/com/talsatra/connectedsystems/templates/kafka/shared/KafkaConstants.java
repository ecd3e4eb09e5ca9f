/*
 * Holds the configuration keys shared by the Kafka template: the bootstrap server list, SSL
 * truststore and keystore entries, and SASL settings. Each string serves both as a descriptor key
 * and as the localization lookup key for that field.
 */
package com.talsatra.connectedsystems.templates.kafka.shared;

public final class KafkaConstants {

  public static final String BOOTSTRAP_SERVERS_KEY = "bootstrapServers";

  public static final String TRUSTSTORE_FILE_KEY = "truststoreFile";
  public static final String TRUSTSTORE_PASSWORD_KEY = "truststorePassword";
  public static final String KEYSTORE_FILE_KEY = "keystoreFile";
  public static final String KEYSTORE_PASSWORD_KEY = "keystorePassword";
  public static final String KEY_PASSWORD_KEY = "keyPassword";

  public static final String SASL_MECHANISM_KEY = "saslMechanism";
  public static final String SASL_USERNAME_KEY = "saslUsername";
  public static final String SASL_PASSWORD_KEY = "saslPassword";

  /**
   * The private constructor means this class is never instantiated.
   */
  private KafkaConstants() {
  }
}
