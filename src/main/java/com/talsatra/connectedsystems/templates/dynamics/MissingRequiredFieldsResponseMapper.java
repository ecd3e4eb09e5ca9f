package com.talsatra.connectedsystems.templates.dynamics;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Checks that the required fields of an integration have values before anything is sent, and
 * builds the error response naming those that do not.
 */
public final class MissingRequiredFieldsResponseMapper {

  private final List<String> requiredFieldKeys;

  private MissingRequiredFieldsResponseMapper(final List<String> requiredFieldKeys) {
    this.requiredFieldKeys = requiredFieldKeys;
  }

  /**
   * @param requiredFieldKeys Keys of the integration's required fields
   */
  public static MissingRequiredFieldsResponseMapper createInstance(final List<String> requiredFieldKeys) {
    return new MissingRequiredFieldsResponseMapper(requiredFieldKeys);
  }

  /**
   * A field is missing when its value is null or empty text. Fields are named by their labels, in
   * the order of the keys; a field the configuration does not describe is named by its key.
   *
   * @return The error response, or null when no required field is missing
   */
  public IntegrationResponse getMissingFieldsResponse(final SimpleConfiguration integrationConfiguration,
      final ExecutionContext executionContext) {
    final List<String> missingFields = requiredFieldKeys.stream()
        .filter(key -> isEmpty(integrationConfiguration.getValue(key)))
        .map(key -> getFieldName(integrationConfiguration, key))
        .collect(Collectors.toList());
    if (missingFields.isEmpty()) {
      return null;
    }
    final ErrorTuple<IntegrationError> errors = new ErrorTuple<>("error.missingRequiredFields",
        ErrorBuilder.getInstance(),
        new DynamicsLocalizer(executionContext.getExecutionLocale()),
        new DynamicsLocalizer(executionContext.getDesignerLocale()),
        ErrorTuple.createErrorParameters().messageParameters(String.join(", ", missingFields)));
    return IntegrationResponse.forError(errors.getExecutionError())
        .withDiagnostic(IntegrationDesignerDiagnostic.builder().addErrorDiagnostic(errors.getDesignerError()).build())
        .build();
  }

  private static boolean isEmpty(final Object value) {
    return value == null || (value instanceof String && ((String) value).isEmpty());
  }

  private static String getFieldName(final SimpleConfiguration integrationConfiguration, final String key) {
    final PropertyDescriptor property = integrationConfiguration.getProperty(key);
    return property == null || property.getLabel() == null ? key : property.getLabel();
  }
}
