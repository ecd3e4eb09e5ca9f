package com.talsatra.connectedsystems.templates.kafka.shared.properties;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

import java.util.Properties;

/**
 * Holds the five SSL store settings, read once at construction; the getters expose them to
 * validation.
 */
public class SslProperties implements AuthenticationProperties {

  private final String truststoreFile;
  private final String truststorePassword;
  private final String keystoreFile;
  private final String keystorePassword;
  private final String keyPassword;

  /**
   * Values are captured here, so later changes to the configuration are not reflected in this
   * object.
   */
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
    throw new UnsupportedOperationException("SSL is not yet supported");
  }
}
