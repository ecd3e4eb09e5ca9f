/*
 * Selects the saslplain message bundle and passes it, with the target locale, to the shared
 * localizer base.
 */
package com.talsatra.connectedsystems.templates.kafka.saslplain;

import com.talsatra.connectedsystems.templates.kafka.shared.AbstractKafkaLocalizer;

import java.util.Locale;

class KafkaSaslPlaintextLocalizer extends AbstractKafkaLocalizer {

    /**
     * Resolves to "kafka.saslplain.resources".
     */
    private static final String BUNDLE_KEY = "kafka.%s.resources".formatted("saslplain");

    public KafkaSaslPlaintextLocalizer(Locale targetLocale) {
        super(targetLocale, BUNDLE_KEY);
    }
}
