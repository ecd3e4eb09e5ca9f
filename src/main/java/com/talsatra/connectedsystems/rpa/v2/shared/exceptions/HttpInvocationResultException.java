/*
 * Checked exception that carries an invocation result string and turns it into a localized
 * integration error. Code throws it with the result, and a handler later calls mapToError with a
 * designer localizer and an execution localizer to build the ErrorTuple.
 */
package com.talsatra.connectedsystems.rpa.v2.shared.exceptions;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.rpa.v2.shared.contracts.ErrorMappable;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class HttpInvocationResultException extends TalsatraRPAException implements ErrorMappable {

    /**
     * Localization key passed to ErrorTuple; every instance maps to this one key and differs only
     * in its parameters.
     */
    private static final String ERROR_KEY = "error.http.invocation.result";

    private final String invocationResult;

    public HttpInvocationResultException(final String invocationResult) {
        this.invocationResult = invocationResult;
    }

    @Override
    public ErrorTuple<IntegrationError> mapToError(final Localizer designerLocalizer, final Localizer executionLocalizer) {
        // The same invocation result string fills both the title and the message parameters, so a
        // result such as "FAILED" appears in each; ErrorTuple receives the execution localizer
        // before the designer localizer, the reverse of this method's parameter order.
        return new ErrorTuple<>(
            ERROR_KEY,
            ErrorBuilder.getInstance(),
            executionLocalizer,
            designerLocalizer,
            ErrorTuple.createErrorParameters().titleParameters(invocationResult).messageParameters(invocationResult)
        );
    }

    public String getInvocationResult() {
        return invocationResult;
    }
}
