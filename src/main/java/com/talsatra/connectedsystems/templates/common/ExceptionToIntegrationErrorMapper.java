package com.talsatra.connectedsystems.templates.common;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.dynamics.DynamicsLocalizer;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;
import com.talsatra.connectedsystems.templates.shared.ExceptionErrorMapperFactory;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.exceptions.ClientCredentialsBaseException;
import com.google.common.annotations.VisibleForTesting;

import java.net.MalformedURLException;
import java.util.Locale;
import java.util.function.Function;

/**
 * This class maps an Exception to a specific localized {@link ErrorTuple<IntegrationError>} to be returned
 * to Talsatra to help with troubleshooting and communication.
 * <p>
 * The mapper will first try to match any exceptions that are converted to an ClientCredentialsBaseException which
 * will directly return an {@link ErrorTuple<IntegrationError>} that are defined in the exception, if not, it will
 * use {@link ExceptionErrorMapper} to map other more generic Exceptions.
 */
public class ExceptionToIntegrationErrorMapper {

  /**
   * Localizer for text snippets shown during a smart service execution
   */
  private final Localizer executionLocalizer;

  /**
   * Localizer for text snippets shown in the designer experience
   */
  private final Localizer designerLocalizer;

  /**
   * Mapper used to supply generic, protocol-agnostic error messages - typically used when an error cannot be handled
   */
  private final ExceptionErrorMapper<IntegrationError> fallback;

  /**
   * Default constructor
   *
   * @param executionContext   Shared context available for smart services
   * @param executionLocalizer Localizer for execution errors
   * @param designerLocalizer  Localizer used to improve the user experience while assigning nodes
   */
  public ExceptionToIntegrationErrorMapper(final ExecutionContext executionContext, final Localizer executionLocalizer,
      final Localizer designerLocalizer) {
    // The default fallback builds a DynamicsLocalizer for each Locale the fallback mapper asks
    // for. Tests use the other constructor to inject a different factory.
    this(executionContext, executionLocalizer, designerLocalizer, DynamicsLocalizer::new);
  }
  /**
   * Custom constructor to specify fallback localizer factory
   * @param executionContext   Shared context available for smart services
   * @param executionLocalizer Localizer for execution errors
   * @param designerLocalizer  Localizer used to improve the user experience while assigning nodes
   * @param fallbackLocalizerFactory  Factory for a fallback localizer
   */
  @VisibleForTesting
  ExceptionToIntegrationErrorMapper(final ExecutionContext executionContext, final Localizer executionLocalizer,
      final Localizer designerLocalizer, Function<Locale, Localizer> fallbackLocalizerFactory) {
    this.designerLocalizer = designerLocalizer;
    this.executionLocalizer = executionLocalizer;
    // The fallback mapper is built once here and reused for every exception that no specific
    // branch below handles.
    this.fallback = ExceptionErrorMapperFactory.createMapper(executionContext, fallbackLocalizerFactory);
  }

  /**
   * Flattens an ClientCredentialsBaseException to return the relevant IntegrationError
   *
   * @param exception Exception being thrown by a smart service
   * @return IntegrationError that wraps the original, handled exception
   */
  public ErrorTuple<IntegrationError> getIntegrationErrorForException(final Exception exception) {
    // Specific types are checked before the generic fallback. Exceptions from the
    // client-credentials hierarchy then keep their own error key and parameters, while the two
    // plain JDK exceptions get fixed keys.
    if (exception instanceof ClientCredentialsBaseException) {
      ClientCredentialsBaseException clientCredentialsBaseException = (ClientCredentialsBaseException) exception;
      // Both localizers are handed over so the exception itself produces the runtime text and the
      // designer text.
      return clientCredentialsBaseException.getIntegrationError(executionLocalizer, designerLocalizer);
    } else if (exception instanceof IllegalArgumentException) {
      // Fixed key with no message parameters, so the exception's own message never reaches the
      // user.
      return getIllegalArgumentError();
    } else if (exception instanceof MalformedURLException) {
        return getMalformedURLError();
      }
    // A null exception also ends up here, because instanceof is false for null.
    return fallback.getErrorForException(exception);
  }

  private ErrorTuple<IntegrationError> getIllegalArgumentError() {
    return new ErrorTuple<>("error.illegalArgument", ErrorBuilder.getInstance(),
        executionLocalizer, designerLocalizer);
  }

  /**
   * If the URL in the designer is malformed, return the Malformed URL error message.
   * @return ErrorTuple
   */

  private ErrorTuple<IntegrationError> getMalformedURLError() {
    return new ErrorTuple<>("error.malformedURLException", ErrorBuilder.getInstance(),
        executionLocalizer, designerLocalizer);
  }
}
