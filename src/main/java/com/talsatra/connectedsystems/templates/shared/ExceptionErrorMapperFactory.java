package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

import java.util.Locale;
import java.util.function.Function;

/**
 * Utility class for creating {@link ExceptionErrorMapper} instances. Each template provides a
 * localizing function so that the mapper receives localizers for both the execution and the
 * designer locale.
 */
public final class ExceptionErrorMapperFactory {

  /**
   * Static methods only, so this class is never instantiated.
   */
  private ExceptionErrorMapperFactory() {
    // utility class constructor
  }

  /**
   * Creates a new {@link ExceptionErrorMapper}.
   *
   * @param executionContext    execution context providing the locales and the proxy configuration
   *                            of the current execution.
   * @param localizationFactory localization factory which creates localization instances based on
   *                            supplied Locale.
   * @return mapper
   */
  public static ExceptionErrorMapper<IntegrationError> createMapper(
      ExecutionContext executionContext,
      Function<Locale, Localizer> localizationFactory
  ) {
    // The localizing function runs twice, once for the execution locale and once for the designer
    // locale, so each audience gets its own language. The proxy-enabled flag and the shared
    // ErrorBuilder go to the mapper as given.
    return new ExceptionErrorMapper<>(localizationFactory.apply(executionContext.getExecutionLocale()),
        localizationFactory.apply(executionContext.getDesignerLocale()),
        executionContext.getProxyConfigurationData().isEnabled(),
        ErrorBuilder.getInstance());
  }
}
