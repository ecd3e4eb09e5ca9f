/*
 * Turns exceptions into integration errors. Exceptions that implement ErrorMappable build their
 * own error, using localizers for both the designer and the execution locale. Every other
 * exception goes to a fallback mapper. The public constructor derives both localizers and the
 * fallback from one execution context. The other constructor takes them ready-made.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.mappers;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.connectedsystems.rpa.v2.shared.TalsatraRPALocalizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ErrorMappable;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ExceptionErrorMapperFactory;
import com.talsatra.invocation.interfaces.ExceptionMapper;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

public class TalsatraRPAExceptionMapper implements ExceptionMapper {

    private final TalsatraRPALocalizer designerLocalizer;
    private final TalsatraRPALocalizer executionLocalizer;
    private final ExceptionErrorMapper<IntegrationError> fallback;

    @VisibleForTesting
    public TalsatraRPAExceptionMapper(TalsatraRPALocalizer designerLocalizer,
                                    TalsatraRPALocalizer executionLocalizer,
                                    ExceptionErrorMapper<IntegrationError> fallback) {
        this.designerLocalizer = designerLocalizer;
        this.executionLocalizer = executionLocalizer;
        this.fallback = fallback;
    }

    /**
     * Both localizers come from the same factory and differ only by locale: one is for the
     * designer, one for the execution.
     */
    public TalsatraRPAExceptionMapper(ExecutionContext executionContext, Function<Locale, TalsatraRPALocalizer> localizerFactory) {
        this.designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
        this.executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
        // The fallback shares the same localizer factory, so errors it produces follow the same
        // localization as the ErrorMappable path.
        this.fallback = ExceptionErrorMapperFactory.createMapper(executionContext, localizerFactory::apply);
    }

    /**
     * Returns false for every exception, so nothing is ever treated as an expired token.
     */
    public boolean isExpiredTokenException(Exception e) {
        return false;
    }

    @Override
    public ErrorTuple<IntegrationError> mapException(Exception e) {
        // An exception that implements ErrorMappable gets both localizers and decides its own
        // error content; only the remaining exceptions reach the generic fallback.
        return e instanceof ErrorMappable ? ((ErrorMappable) e).mapToError(designerLocalizer, executionLocalizer) : fallback.getErrorForException(e);
    }

}
