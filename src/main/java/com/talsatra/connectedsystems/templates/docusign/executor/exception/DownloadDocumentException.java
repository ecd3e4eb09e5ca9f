/*
 * Wraps another ConnectedSystemBaseException together with the formatted HTTP response from a
 * failed download. Callers can report the wrapped error and still read the response.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.exception;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;

public class DownloadDocumentException extends ConnectedSystemBaseException {

    private final FormattedHttpResponse httpResponse;
    private final ConnectedSystemBaseException exception;

    /**
     * Both arguments are kept as given; exception must not be null, since getIntegrationError
     * calls it without a check.
     */
    public DownloadDocumentException(FormattedHttpResponse httpResponse, ConnectedSystemBaseException exception) {
        this.httpResponse = httpResponse;
        this.exception = exception;
    }

    /**
     * Delegates to the wrapped exception, so the key and parameters shown are the cause's, not
     * anything specific to downloading.
     */
    @Override
    public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
       return exception.getIntegrationError(executionLocalizer, designerLocalizer);
    }

    public FormattedHttpResponse getFormattedHttpResponse() {
        return httpResponse;
    }
}
