/*
 * Checked exception that holds an HTTP status code, which mapToError turns into a localized
 * integration error under one fixed key.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ErrorMappable;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class HttpStatusCodeException extends TalsatraRPAException implements ErrorMappable {

    private static final String ERROR_KEY = "error.http.status";

    /**
     * Stored as a primitive int, so it cannot be null; the class has no getter, so the code is
     * read only inside mapToError.
     */
    private final int statusCode;

    public HttpStatusCodeException(final int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public ErrorTuple<IntegrationError> mapToError(final Localizer designerLocalizer, final Localizer executionLocalizer) {
        // The status code fills both the title and the message parameters, so 404 is passed twice;
        // ErrorTuple receives the localizers in execution-then-designer order.
        return new ErrorTuple<>(
            ERROR_KEY,
            ErrorBuilder.getInstance(),
            executionLocalizer,
            designerLocalizer,
            ErrorTuple.createErrorParameters().titleParameters(statusCode).messageParameters(statusCode)
        );
    }
}
