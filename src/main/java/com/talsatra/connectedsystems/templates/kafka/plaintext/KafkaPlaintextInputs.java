/*
 * Turns a saved plaintext configuration into Kafka client properties. Only common properties are
 * read. Each asProperties call builds a fresh Properties, sets the security protocol first and
 * then lets CommonProperties add its entries.
 */
package com.talsatra.connectedsystems.templates.kafka.plaintext;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaInputs;
import com.talsatra.connectedsystems.templates.kafka.shared.properties.CommonProperties;

import java.util.Properties;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.security.auth.SecurityProtocol;

class KafkaPlaintextInputs implements KafkaInputs {
    private final CommonProperties commonProperties;

    public KafkaPlaintextInputs(SimpleConfiguration configuration) {
        this.commonProperties = new CommonProperties(configuration);
    }

    public CommonProperties getCommonProperties() {
        return commonProperties;
    }

    @Override
    public Properties asProperties() {
        Properties properties = new Properties();

        // Stores the Kafka enum's protocol string, PLAINTEXT; because apply runs afterwards, any
        // same key it wrote would replace this one.
        properties.put(CommonClientConfigs.SECURITY_PROTOCOL_CONFIG, SecurityProtocol.PLAINTEXT.name);

        commonProperties.apply(properties);

        return properties;
    }
}
