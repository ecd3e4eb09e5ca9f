package com.talsatra.connectedsystems.templates.kafka.ssl;

import com.talsatra.connectedsystems.templates.kafka.shared.AbstractKafkaLocalizer;

import java.util.Locale;

class KafkaSslLocalizer extends AbstractKafkaLocalizer {

  /**
   * Resolves to "kafka.ssl.resources", the bundle name handed to the base localizer.
   */
  private static final String BUNDLE_KEY = "kafka.%s.resources".formatted("ssl");

  /**
   * Constructs a new {@link KafkaSslLocalizer} instance for SSL with the specified locale.
   *
   * @param targetLocale the {@link Locale} to use for message localization for SSL authentication.
   */
  public KafkaSslLocalizer(Locale targetLocale) {
    super(targetLocale, BUNDLE_KEY);
  }
}
