/*
 * Static checks for Kafka connection inputs. Each check returns a list of localized error
 * messages, and the list is empty when the input passes. The common check covers the bootstrap
 * server list, and the SASL check covers the mechanism and, for PLAIN, its credentials. The SSL
 * check adds no errors. Each message is built from an error text key, with the field's localized
 * label as an argument.
 */
package com.talsatra.connectedsystems.templates.kafka.shared;

import com.talsatra.connectedsystems.templates.kafka.shared.properties.CommonProperties;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.SaslProperties;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.SslProperties;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.ClientDnsLookup;
import org.apache.kafka.clients.ClientUtils;
import org.apache.kafka.common.config.ConfigException;

/**
 * Validates inputs to the Kafka Connected System.
 */
public final class KafkaPropertiesValidator {

  private KafkaPropertiesValidator() {
  }

  /**
   * Reports at most one error: the value is empty, contains a space, or fails Kafka's address
   * parsing. The checks run in that order, so the split and parse only ever see non-empty,
   * space-free input.
   */
  public static List<String> validateCommonProperties(CommonProperties commonProperties,
                                                      AbstractKafkaLocalizer localizer) {
    List<String> errors = new ArrayList<>();
    String bootstrapServer = commonProperties.getBootstrapServer();

    if (Strings.isNullOrEmpty(bootstrapServer)) {
      errors.add(getEmptyFieldErrorTitle(localizer, KafkaConstants.BOOTSTRAP_SERVERS_KEY));
    } else if (bootstrapServer.contains(" ")) {
      errors.add(getBootstrapServerContainsSpacesErrorTitle(localizer));
    } else {
      try {
        // For example, "a:9092,b:9093" becomes ["a:9092", "b:9093"]. Kafka's ClientUtils throws
        // ConfigException for entries it cannot accept, and that exception's message is put into
        // the error text.
        List<String> urls = List.of(bootstrapServer.split(","));

        ClientUtils.parseAndValidateAddresses(urls, ClientDnsLookup.USE_ALL_DNS_IPS);
      } catch (ConfigException e) {
        errors.add(getUrlValidationErrorTitle(localizer, KafkaConstants.BOOTSTRAP_SERVERS_KEY, e.getMessage()));
      }
    }

    return errors;
  }

  /**
   * A missing mechanism yields one error. For PLAIN, the username and password are checked
   * separately, so there can be up to two errors. Any other mechanism gets no further checks.
   */
  public static List<String> validateSaslProperties(SaslProperties saslProperties,
                                                     AbstractKafkaLocalizer localizer) {
    List<String> errors = new ArrayList<>();

    if (saslProperties.getSaslMechanism() == null) {
      errors.add(getEmptyFieldErrorTitle(localizer, KafkaConstants.SASL_MECHANISM_KEY));
    } else if (saslProperties.getSaslMechanism() == SaslMechanism.PLAIN) {
      if (Strings.isNullOrEmpty(saslProperties.getSaslUsername())) {
        errors.add(getEmptyFieldErrorTitle(localizer, KafkaConstants.SASL_USERNAME_KEY));
      }

      if (Strings.isNullOrEmpty(saslProperties.getSaslPassword())) {
        errors.add(getEmptyFieldErrorTitle(localizer, KafkaConstants.SASL_PASSWORD_KEY));
      }
    }

    return errors;
  }

  public static List<String> validateSslProperties(SslProperties sslProperties,
                                                    AbstractKafkaLocalizer localizer) {
    return List.of();
  }

  /**
   * Fills "error.emptySingular.title" with the field's localized label. The other two helpers
   * below do the same, and the URL helper also passes the parser's message.
   */
  private static String getEmptyFieldErrorTitle(AbstractKafkaLocalizer localizer, String fieldName) {
    return localizer.getText("error.emptySingular.title", localizer.getLabel((fieldName)));
  }

  private static String getBootstrapServerContainsSpacesErrorTitle(AbstractKafkaLocalizer localizer) {
    return localizer.getText("error.bootstrapServerContainsSpaces.title", localizer.getLabel(KafkaConstants.BOOTSTRAP_SERVERS_KEY));
  }

  private static String getUrlValidationErrorTitle(AbstractKafkaLocalizer localizer, String fieldName, String message) {
    return localizer.getText("error.urlValidation.title", localizer.getLabel(fieldName), message);
  }
}
