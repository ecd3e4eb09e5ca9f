/*
 * Turns exceptions raised during an integration call into localized error pairs for the designer
 * and the execution locale. An exception of the connected-system base type produces its own error
 * from both localizers. Any other exception goes to a fallback mapper that
 * ExceptionErrorMapperFactory makes from the same context and localizer factory.
 */
package com.talsatra.connectedsystems.templates.docusign;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.ExceptionErrorMapperFactory;
import com.talsatra.invocation.interfaces.ExceptionMapper;

import java.util.Locale;
import java.util.function.Function;

public class DocuSignExceptionToIntegrationErrorMapper implements ExceptionMapper {

    private final Localizer executionLocalizer;
    private final Localizer designerLocalizer;
    private final ExceptionErrorMapper<IntegrationError> fallback;

    /**
     * All three collaborators are built eagerly, so each new mapper calls the localizer factory at
     * least twice.
     */
    public DocuSignExceptionToIntegrationErrorMapper(ExecutionContext executionContext,
                                                     Function<Locale, Localizer> localizerFactory) {
        designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
        executionLocalizer = localizerFactory.apply(executionContext.getExecutionLocale());
        fallback = ExceptionErrorMapperFactory.createMapper(executionContext, localizerFactory);

    }

    /**
     * Always reports false, so this mapper treats no exception as an expired token.
     */
    public boolean isExpiredTokenException(Exception e) {
        return false;
    }

    public ErrorTuple<IntegrationError> mapException(Exception exception) {

        if (exception instanceof ConnectedSystemBaseException) {
            return ((ConnectedSystemBaseException) exception)
                    .getIntegrationError(executionLocalizer, designerLocalizer);
        }
        return fallback.getErrorForException(exception);
    }
}
