/*
 * Defines the SSL variant of the Kafka connected system, which declares the six fields shown in
 * the designer and runs a connection test. testConnection builds KafkaSslInputs from the
 * configuration and validates the common properties, then the SSL properties. Only when neither
 * validator reports an error does it pass the inputs and a locale-specific localizer to
 * connectionTester. All user-facing text is resolved in the designer's locale.
 */
package com.talsatra.connectedsystems.templates.kafka.ssl;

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

@TemplateId(name = "KafkaSslConnectedSystem")
public class KafkaSslConnectedSystem extends AbstractKafkaBaseConnectedSystem {

  /**
   * Package level constructor that exists strictly for testing.
   *
   * @param connectionTester Instance of a connection tester.
   */
  @VisibleForTesting
  KafkaSslConnectedSystem(KafkaAuthenticator connectionTester) {
    // Passes the given authenticator up to the base class, so tests can substitute one whose admin
    // client factory is stubbed.
    super(connectionTester);
  }

  public KafkaSslConnectedSystem() {
  }

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration simpleConfiguration, ExecutionContext executionContext) {
    // A fresh localizer is built on each call, so labels follow the current designer locale rather
    // than a cached one.
    final KafkaSslLocalizer localizer = new KafkaSslLocalizer(executionContext.getDesignerLocale());
    final KafkaLocalTypeFactory typeFactory = new KafkaLocalTypeFactory(localizer, simpleConfiguration);

    // The array order fixes the order of the fields passed to setProperties: bootstrap server
    // first, then the truststore pair, the keystore pair and the key password.
    simpleConfiguration.setProperties(new PropertyDescriptor[] {
        typeFactory.bootstrapServerField(),
        typeFactory.truststoreFileField(),
        typeFactory.truststorePasswordField(),
        typeFactory.keystoreFileField(),
        typeFactory.keystorePasswordField(),
        typeFactory.keyPasswordField()
    });

    return simpleConfiguration;
  }

  @Override
  public TestConnectionResult testConnection(SimpleConfiguration simpleConfiguration, ExecutionContext executionContext) {
    final KafkaSslInputs inputs = new KafkaSslInputs(simpleConfiguration);
    final KafkaSslLocalizer localizer = new KafkaSslLocalizer(executionContext.getDesignerLocale());
    // Errors from both validators go into one list, so a single test reports every invalid field
    // at once instead of stopping at the first.
    final List<String> errors = new ArrayList<>();

    errors.addAll(KafkaPropertiesValidator.validateCommonProperties(inputs.getCommonProperties(), localizer));
    errors.addAll(KafkaPropertiesValidator.validateSslProperties(inputs.getSslProperties(), localizer));

    // Any validation error returns here before a Kafka client is created, so malformed input never
    // reaches the broker.
    if (!errors.isEmpty()) {
      return TestConnectionResult.error(errors);
    }

    // This line is reached only when the error list is empty; the returned result is whatever
    // success or localized failure the tester produces.
    return connectionTester.testConnection(inputs, localizer);
  }
}
