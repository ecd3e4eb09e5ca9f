/*
 * Reports a field whose value failed the GUID or email format check. It fills the localized
 * error.invalidGUIDorEmailID.format entry with the field name and the bad value.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.exception;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class InvalidGUIDOrEmailIDFormatException extends ConnectedSystemBaseException {

    private final String fieldName;
    private final String value;

    public InvalidGUIDOrEmailIDFormatException(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    /**
     * The field name fills both the title and the detail, and the value fills the message. For
     * field envelopeID with value abc, the title and detail get envelopeID and the message gets
     * abc.
     */
    private ErrorTuple.ErrorParameters getErrorParameters() {
        return new ErrorTuple.ErrorParameters()
                .titleParameters(new Object[]{fieldName})
                .messageParameters(new Object[]{value})
                .detailParameters(new Object[]{fieldName});
    }

    @Override
    public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
        return new ErrorTuple<>("error.invalidGUIDorEmailID.format", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, getErrorParameters());
    }
}
