/*
 * Builds the localized integration error for one rejected filter parameter: the stored name
 * becomes the sole message parameter, joined with a fixed error key and the two localizers the
 * caller supplies.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.exception;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.ErrorBuilder;

/**
 * Reports an invalid filter parameter by name.
 */
public class InvalidFilterParametersException extends ConnectedSystemBaseException {


        private final String parameterName;

        public InvalidFilterParametersException(String fieldName) {
            // The argument called fieldName is kept as the parameter name; a null is stored
            // unchanged and later placed in the message parameters.
            this.parameterName = fieldName;
        }

        /**
         * The field name is the only message parameter. Title and detail get no parameters.
         */
        private ErrorTuple.ErrorParameters getErrorParameters() {
            return new ErrorTuple.ErrorParameters()
                    .messageParameters(new Object[]{parameterName});
        }

        @Override
        public ErrorTuple<IntegrationError> getIntegrationError(Localizer executionLocalizer, Localizer designerLocalizer) {
            // The parameters object is built anew on each call, so repeated calls share no mutable
            // state.
            return new ErrorTuple<>("error.invalid.filter.parameters", ErrorBuilder.getInstance(), executionLocalizer, designerLocalizer, getErrorParameters());
        }
    }
