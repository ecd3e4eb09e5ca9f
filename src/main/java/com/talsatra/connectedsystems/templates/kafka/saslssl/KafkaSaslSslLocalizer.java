/*
 * Selects the saslssl message bundle and passes it, with the target locale, to the shared
 * localizer base.
 */
package com.talsatra.connectedsystems.templates.kafka.saslssl;

import com.talsatra.connectedsystems.templates.kafka.shared.AbstractKafkaLocalizer;

import java.util.Locale;

class KafkaSaslSslLocalizer extends AbstractKafkaLocalizer {

    /**
     * Resolves to "kafka.saslssl.resources".
     */
    private static final String BUNDLE_KEY = "kafka.%s.resources".formatted("saslssl");

    public KafkaSaslSslLocalizer(Locale targetLocale) {
        super(targetLocale, BUNDLE_KEY);
    }
}
