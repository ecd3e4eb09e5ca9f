/*
 * Signals that a file is larger than allowed. The two sizes become parameters of the localized
 * error.fileSizeLimitExceeded message, built through the shared ErrorBuilder for both the
 * execution and designer localizers.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.exception;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

public class FileSizeLimitExceededException extends ConnectedSystemBaseException {

    private final int fileSizeInBytes;
    private final int maxFileSizeInBytes;

    public FileSizeLimitExceededException(int fileSizeInBytes, int maxFileSizeInBytes) {
        this.fileSizeInBytes = fileSizeInBytes;
        this.maxFileSizeInBytes = maxFileSizeInBytes;
    }

    @Override
    public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
        return new ErrorTuple<> ("error.fileSizeLimitExceeded", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, getErrorParameters());
    }

    /**
     * The actual size fills the message and the limit fills the detail. For a 30000000-byte file
     * against a 25000000-byte limit, the message gets 30000000 and the detail gets 25000000.
     */
    private ErrorTuple.ErrorParameters getErrorParameters() {
        return new ErrorTuple.ErrorParameters()
                .messageParameters(new Object[]{fileSizeInBytes})
                .detailParameters(new Object[]{maxFileSizeInBytes});
    }
}
