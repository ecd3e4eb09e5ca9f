/*
 * Builds the designer form for a Kafka connection over the plaintext security protocol and checks
 * such a connection on request. getConfiguration gets its labels from a localizer made for the
 * designer's locale and sets a single field, the bootstrap server, on the configuration it was
 * given. testConnection wraps the saved configuration in KafkaPlaintextInputs and runs the
 * common-property validator. If that returns any message, the messages come back as an error; only
 * an empty result lets the inputs and localizer go on to the inherited connectionTester.
 */
package com.talsatra.connectedsystems.templates.kafka.plaintext;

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

@TemplateId(name = "KafkaPlaintextConnectedSystem")
public class KafkaPlaintextConnectedSystem extends AbstractKafkaBaseConnectedSystem {
    public KafkaPlaintextConnectedSystem() {
        super();
    }

    /**
     * Package-private so a test can supply its own KafkaAuthenticator, which is handed straight to
     * the superclass constructor.
     */
    @VisibleForTesting
    KafkaPlaintextConnectedSystem(final KafkaAuthenticator connectionTester) {
        super(connectionTester);
    }

    @Override
    protected SimpleConfiguration getConfiguration(final SimpleConfiguration properties, final ExecutionContext executionContext) {
        final KafkaPlaintextLocalizer localizer = new KafkaPlaintextLocalizer(executionContext.getDesignerLocale());

        final KafkaLocalTypeFactory typeFactory = new KafkaLocalTypeFactory(localizer, properties);

        // Only the bootstrap server is asked for, since KafkaPlaintextInputs reads nothing but
        // common properties.
        properties.setProperties(new PropertyDescriptor[]{
                typeFactory.bootstrapServerField()});

        // The same configuration object that came in is returned, now carrying the descriptor
        // array.
        return properties;
    }

    @Override
    public TestConnectionResult testConnection(final SimpleConfiguration configuration, final ExecutionContext executionContext) {
        final KafkaPlaintextInputs inputs = new KafkaPlaintextInputs(configuration);

        final KafkaPlaintextLocalizer localizer = new KafkaPlaintextLocalizer(executionContext.getDesignerLocale());

        // The validator's result is copied into a new list; an empty list means the common
        // properties passed.
        final List<String> errors = new ArrayList<>(KafkaPropertiesValidator.validateCommonProperties(inputs.getCommonProperties(), localizer));

        if (!errors.isEmpty()) {
            // Stops here, so no connection attempt is made while any common property is invalid.
            return TestConnectionResult.error(errors);
        }

        return connectionTester.testConnection(inputs, localizer);
    }

}
