/*
 * Captures five SSL settings from the user configuration at construction and, on apply, copies
 * each one that is non-empty into Kafka Properties under the matching SslConfigs key. Null or
 * empty values are skipped, so those keys stay absent or keep whatever the Properties already
 * held.
 */
package com.talsatra.connectedsystems.templates.kafka.shared.properties;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

import com.google.common.base.Strings;

import java.util.Properties;

import org.apache.kafka.common.config.SslConfigs;

public class SslProperties implements AuthenticationProperties {

  /**
   * These are raw configuration values, and any of them may be null or empty; apply treats both
   * cases as not given.
   */
  private final String truststoreFile;
  private final String truststorePassword;
  private final String keystoreFile;
  private final String keystorePassword;
  private final String keyPassword;

  public SslProperties(SimpleConfiguration configuration) {
    this.truststoreFile = configuration.getValue("truststoreFile");
    this.truststorePassword = configuration.getValue("truststorePassword");
    this.keystoreFile = configuration.getValue("keystoreFile");
    this.keystorePassword = configuration.getValue("keystorePassword");
    this.keyPassword = configuration.getValue("keyPassword");
  }

  public String getTruststoreFile() {
    return truststoreFile;
  }

  public String getTruststorePassword() {
    return truststorePassword;
  }

  public String getKeystoreFile() {
    return keystoreFile;
  }

  public String getKeystorePassword() {
    return keystorePassword;
  }

  public String getKeyPassword() {
    return keyPassword;
  }

  @Override
  public void apply(Properties props) {
    // The truststore file is a path on the server; the optional values are set only when given.
    putIfPresent(props, SslConfigs.SSL_TRUSTSTORE_LOCATION_CONFIG, truststoreFile);
    putIfPresent(props, SslConfigs.SSL_TRUSTSTORE_PASSWORD_CONFIG, truststorePassword);
    putIfPresent(props, SslConfigs.SSL_KEYSTORE_LOCATION_CONFIG, keystoreFile);
    putIfPresent(props, SslConfigs.SSL_KEYSTORE_PASSWORD_CONFIG, keystorePassword);
    putIfPresent(props, SslConfigs.SSL_KEY_PASSWORD_CONFIG, keyPassword);
  }

  private static void putIfPresent(Properties props, String key, String value) {
    // Strings.isNullOrEmpty rejects both null and "", which also keeps Properties.put from
    // throwing on a null value. For example, if only truststoreFile and truststorePassword are
    // set, apply adds exactly two entries.
    if (!Strings.isNullOrEmpty(value)) {
      props.put(key, value);
    }
  }
}
