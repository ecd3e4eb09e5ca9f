/*
 * Builds the designer form for a Kafka connection over SASL_PLAINTEXT and checks such a
 * connection. getConfiguration uses a localizer for the designer's locale and sets four fields:
 * the bootstrap server first, then the SASL mechanism, username and password. testConnection wraps
 * the configuration in KafkaSaslPlaintextInputs and runs both the common and the SASL validators.
 * All of their messages are gathered into one error result. Only when neither validator reports
 * anything are the inputs and localizer passed to the inherited connectionTester.
 */
package com.talsatra.connectedsystems.templates.kafka.saslplain;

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

@TemplateId(name = "KafkaSaslPlaintextConnectedSystem")
public class KafkaSaslPlaintextConnectedSystem extends AbstractKafkaBaseConnectedSystem {
    public KafkaSaslPlaintextConnectedSystem() {
        super();
    }

    /**
     * Package-private so a test can inject its own KafkaAuthenticator, which is passed directly to
     * the superclass.
     */
    @VisibleForTesting
    KafkaSaslPlaintextConnectedSystem(final KafkaAuthenticator connectionTester) {
        super(connectionTester);
    }

    @Override
    protected SimpleConfiguration getConfiguration(final SimpleConfiguration properties, final ExecutionContext executionContext) {
        final KafkaSaslPlaintextLocalizer localizer = new KafkaSaslPlaintextLocalizer(executionContext.getDesignerLocale());

        final KafkaLocalTypeFactory typeFactory = new KafkaLocalTypeFactory(localizer, properties);

        // Array order is field order: the connection address first, then the three SASL fields.
        properties.setProperties(new PropertyDescriptor[]{
                typeFactory.bootstrapServerField(),

                typeFactory.saslMechanismField(),
                typeFactory.saslUsernameField(),
                typeFactory.saslPasswordField()});

        return properties;
    }

    @Override
    public TestConnectionResult testConnection(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
        final KafkaSaslPlaintextInputs inputs = new KafkaSaslPlaintextInputs(configuration);

        final KafkaSaslPlaintextLocalizer localizer = new KafkaSaslPlaintextLocalizer(executionContext.getDesignerLocale());

        // Starts empty so that the messages from both validators can be appended to it.
        final List<String> errors = new ArrayList<>();

        errors.addAll(KafkaPropertiesValidator.validateCommonProperties(inputs.getCommonProperties(), localizer));
        // Runs even when the common check has already failed, so the user sees every problem at
        // once, with common messages listed first.
        errors.addAll(KafkaPropertiesValidator.validateSaslProperties(inputs.getSaslProperties(), localizer));

        if (!errors.isEmpty()) {
            // Returns before any network check whenever either validator reported a problem.
            return TestConnectionResult.error(errors);
        }

        return connectionTester.testConnection(inputs, localizer);
    }

}
