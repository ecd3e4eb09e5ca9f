/*
 * Turns a saved SASL plaintext configuration into Kafka client properties. It reads common and
 * SASL properties from the same configuration. asProperties builds a fresh Properties on each
 * call, sets the security protocol, then applies the common entries and then the SASL entries.
 */
package com.talsatra.connectedsystems.templates.kafka.saslplain;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaInputs;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.CommonProperties;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.SaslProperties;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;

class KafkaSaslPlaintextInputs implements KafkaInputs {
    private final CommonProperties commonProperties;

    private final SaslProperties saslProperties;

    public KafkaSaslPlaintextInputs(SimpleConfiguration configuration) {
        this.commonProperties = new CommonProperties(configuration);
        this.saslProperties = new SaslProperties(configuration);
    }

    /**
     * Exposed so testConnection can pass it to the SASL validator.
     */
    public SaslProperties getSaslProperties() {
        return saslProperties;
    }

    public CommonProperties getCommonProperties() {
        return commonProperties;
    }

    @Override
    public Properties asProperties() {
        Properties properties = new Properties();

        // Stores SASL_PLAINTEXT, the string name of the Kafka enum constant.
        properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_PLAINTEXT.name);

        commonProperties.apply(properties);
        // Applied after the common properties, so if both set the same key the SASL value is kept,
        // since a later put replaces an earlier one.
        saslProperties.apply(properties);

        return properties;
    }
}
