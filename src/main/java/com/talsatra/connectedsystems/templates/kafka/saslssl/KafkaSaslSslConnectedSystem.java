/*
 * Builds the designer form for a Kafka connection over SASL_SSL and checks such a connection.
 * getConfiguration uses a localizer for the designer's locale. It lists the bootstrap server, then
 * five truststore, keystore and key fields, then the three SASL fields. testConnection wraps the
 * configuration in KafkaSaslSslInputs and runs three validators: common, SASL and SSL. All of
 * their messages are collected into one error result. The inherited connectionTester is reached
 * only when all three come back empty.
 */
package com.talsatra.connectedsystems.templates.kafka.saslssl;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;
import com.talsatra.connectedsystems.templates.kafka.shared.AbstractKafkaBaseConnectedSystem;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaLocalTypeFactory;
import com.talsatra.connectedsystems.templates.kafka.shared.KafkaPropertiesValidator;
import com.talsatra.connectedsystems.templates.kafka.shared.auth.KafkaAuthenticator;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

@TemplateId(name = "KafkaSaslSslConnectedSystem")
public class KafkaSaslSslConnectedSystem extends AbstractKafkaBaseConnectedSystem {

    public KafkaSaslSslConnectedSystem() {
        super();
    }

    /**
     * Package-private hook for tests: the given KafkaAuthenticator goes straight to the superclass
     * constructor.
     */
    @VisibleForTesting
    KafkaSaslSslConnectedSystem(final KafkaAuthenticator connectionTester) {
        super(connectionTester);
    }

    @Override
    protected SimpleConfiguration getConfiguration(final SimpleConfiguration properties, final ExecutionContext executionContext) {
        final KafkaSaslSslLocalizer localizer = new KafkaSaslSslLocalizer(executionContext.getDesignerLocale());

        final KafkaLocalTypeFactory typeFactory = new KafkaLocalTypeFactory(localizer, properties);

        // Nine descriptors in display order: the address first, then the store files with their
        // passwords, then the SASL credentials.
        properties.setProperties(new PropertyDescriptor[]{
                typeFactory.bootstrapServerField(),

                typeFactory.truststoreFileField(),
                typeFactory.truststorePasswordField(),
                typeFactory.keystoreFileField(),
                typeFactory.keystorePasswordField(),
                typeFactory.keyPasswordField(),

                typeFactory.saslMechanismField(),
                typeFactory.saslUsernameField(),
                typeFactory.saslPasswordField()});

        return properties;
    }

    @Override
    public TestConnectionResult testConnection(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
        final KafkaSaslSslInputs inputs = new KafkaSaslSslInputs(configuration);

        final KafkaSaslSslLocalizer localizer = new KafkaSaslSslLocalizer(executionContext.getDesignerLocale());

        // Starts empty and gathers messages from all three validators.
        final List<String> errors = new ArrayList<>();

        errors.addAll(KafkaPropertiesValidator.validateCommonProperties(inputs.getCommonProperties(), localizer));
        errors.addAll(KafkaPropertiesValidator.validateSaslProperties(inputs.getSaslProperties(), localizer));
        // The SSL check runs last, so its messages follow the common and SASL ones; no validator
        // is skipped because an earlier one failed.
        errors.addAll(KafkaPropertiesValidator.validateSslProperties(inputs.getSslProperties(), localizer));

        if (!errors.isEmpty()) {
            // Any message at all blocks the connection attempt.
            return TestConnectionResult.error(errors);
        }

        return connectionTester.testConnection(inputs, localizer);
    }

}
