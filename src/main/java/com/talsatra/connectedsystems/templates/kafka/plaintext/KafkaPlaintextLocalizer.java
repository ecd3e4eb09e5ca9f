/*
 * Picks the plaintext message bundle and hands it, with the target locale, to the shared localizer
 * base.
 */
package com.talsatra.connectedsystems.templates.kafka.plaintext;

import com.talsatra.connectedsystems.templates.kafka.shared.AbstractKafkaLocalizer;

import java.util.Locale;

class KafkaPlaintextLocalizer extends AbstractKafkaLocalizer {

    /**
     * Resolves to "kafka.plaintext.resources".
     */
    private static final String BUNDLE_KEY = "kafka.%s.resources".formatted("plaintext");

    public KafkaPlaintextLocalizer(Locale targetLocale) {
        super(targetLocale, BUNDLE_KEY);
    }
}
