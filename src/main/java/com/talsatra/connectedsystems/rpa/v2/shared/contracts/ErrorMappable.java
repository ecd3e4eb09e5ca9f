package com.talsatra.connectedsystems.rpa.v2.shared.contracts;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

/**
 * Interface to be implemented on exceptions to facilitate handling of them as errors
 */
public interface ErrorMappable {
    /**
     * Generates a set of error info, to be used for Template Framework handling of errors.  Errors may be created statically
     * or built up by components if they make sense.
     *
     * @param designerLocalizer used to localize error information in the designer.
     * @param executionLocalizer used to localize error information in integration execution contexts.
     * @return the error tuple representing the information about this exception.
     */
    ErrorTuple<IntegrationError> mapToError(Localizer designerLocalizer, Localizer executionLocalizer);
}
