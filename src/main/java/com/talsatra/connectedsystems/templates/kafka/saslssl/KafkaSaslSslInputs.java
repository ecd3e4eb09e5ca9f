/*
 * Turns a saved SASL_SSL configuration into Kafka client properties. It holds common, SSL and SASL
 * property groups, all read from one configuration. asProperties builds a fresh Properties, sets
 * the protocol, then applies the common, SSL and SASL groups in that order. testConnection uses
 * the three getters to validate each group separately.
 */
package com.talsatra.connectedsystems.templates.kafka.saslssl;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaInputs;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.CommonProperties;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.SaslProperties;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.SslProperties;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;

class KafkaSaslSslInputs implements KafkaInputs {
    private final CommonProperties commonProperties;

    private final SslProperties sslProperties;

    private final SaslProperties saslProperties;

    public KafkaSaslSslInputs(SimpleConfiguration configuration) {
        this.commonProperties = new CommonProperties(configuration);
        this.sslProperties = new SslProperties(configuration);
        this.saslProperties = new SaslProperties(configuration);
    }

    public CommonProperties getCommonProperties() {
        return commonProperties;
    }

    public SslProperties getSslProperties() {
        return sslProperties;
    }

    public SaslProperties getSaslProperties() {
        return saslProperties;
    }

    @Override
    public Properties asProperties() {
        Properties properties = new Properties();

        // Stores SASL_SSL, the Kafka enum's string name, before the groups are applied.
        properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.SASL_SSL.name);

        commonProperties.apply(properties);
        // SSL entries go in after the common ones and before the SASL ones; because Properties
        // keeps the last put for a key, any clash resolves in favour of the later group.
        sslProperties.apply(properties);
        saslProperties.apply(properties);

        return properties;
    }
}
