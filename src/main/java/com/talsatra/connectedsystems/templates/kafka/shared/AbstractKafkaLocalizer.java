/*
 * Base localizer for Kafka templates. It adds a bundle-name format for subclasses and getName,
 * which looks up a "<key>.name" text.
 */
package com.talsatra.connectedsystems.templates.kafka.shared;

import com.talsatra.bootstrap.localization.Localizer;

import java.util.Locale;

public abstract class AbstractKafkaLocalizer extends Localizer {
  protected static final String RESOURCE_BUNDLE_FORMAT = "kafka.%s.resources";

  private static final String NAME_FORMAT = "%s.name";

  protected AbstractKafkaLocalizer(Locale targetLocale, String textBundle) {
    super(targetLocale, textBundle);
  }

  /**
   * For example, key "saslMechanismPlain" reads the text stored under "saslMechanismPlain.name".
   */
  public String getName(String key) {
    return this.getText(NAME_FORMAT.formatted(key));
  }
}
