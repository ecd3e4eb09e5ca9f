package com.talsatra.connectedsystems.rpa.v1.shared.mappers;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.connectedsystems.rpa.v1.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v1.shared.contracts.ErrorMappable;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ExceptionErrorMapperFactory;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * Maps {@link Exception}'s into the {@link ErrorTuple} Objects accepted by the connected systems wrappers to provide well-formed errors for messaging to the end user.
 */
public class TalsatraRPAExceptionMapper implements ExceptionMapper {

  /**
   * Both localizers are handed to every ErrorMappable, one for the designer locale and one for the
   * execution locale.
   */
  private final TalsatraRPALocalizer designerLocalizer;
  private final TalsatraRPALocalizer executionLocalizer;
  private final ExceptionErrorMapper<IntegrationError> fallback;

  /**
   * Constructor provided for testing to quickly inject mocks/stub objects.
   * @param designerLocalizer - localizer for designer specific locale
   * @param executionLocalizer - localizer for execution specific locale 
   * @param fallback - mapper used as a default when an {@link ErrorMappable} not provided
   */
  @VisibleForTesting
  public TalsatraRPAExceptionMapper(TalsatraRPALocalizer designerLocalizer, TalsatraRPALocalizer executionLocalizer, ExceptionErrorMapper<IntegrationError> fallback) {
    this.designerLocalizer = designerLocalizer;
    this.executionLocalizer = executionLocalizer;
    this.fallback = fallback;
  }

  /**
   * Constructor for standard use case. Constructs mappers for both the designer and exceution locale and passes the relevant {@link IntegrationError} to the client
   * @param executionContext - {@link ExecutionContext} to extract locale and existing regional support
   * @param localizerFactory - factory for creating a name parameterized {@link TalsatraRPALocalizer} for a given {@link Locale}
   */
  public TalsatraRPAExceptionMapper(ExecutionContext executionContext, Function<Locale, TalsatraRPALocalizer> localizerFactory) {
    this.designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
    this.executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
    // Handles every exception that is not an ErrorMappable, built from the same context and
    // localizer factory.
    this.fallback = ExceptionErrorMapperFactory.createMapper(executionContext, localizerFactory::apply);
  }

  /**
   * Returns false for every exception, so nothing is treated as token expiry here.
   */
  public boolean isExpiredTokenException(Exception e) {
    /*
     * Placeholder. In a streamlined API key flow we should never encounter token expiry.
     */
    return false;
  }

  @Override
  public ErrorTuple<IntegrationError> mapException(Exception e) {
    // ErrorMappable exceptions build their own error tuple with both localizers. Anything else,
    // unchecked exceptions and a null argument included, goes to the fallback mapper.
    return e instanceof ErrorMappable
         ? ((ErrorMappable) e).mapToError(designerLocalizer, executionLocalizer)
         : fallback.getErrorForException(e);
  }

}
