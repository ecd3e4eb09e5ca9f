/*
 * Exception with no state that reports one fixed localized error, keyed
 * error.contentdisposition.parse, through the shared ErrorBuilder.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.exception;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class ContentDispositionParseException extends ConnectedSystemBaseException {

    public ContentDispositionParseException() {
    }

    /**
     * No parameters are passed, so the message text comes from the key alone in both the execution
     * and designer localizers.
     */
    @Override
    public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
        return new ErrorTuple<>("error.contentdisposition.parse", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer);
    }
}
