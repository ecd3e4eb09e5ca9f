/*
 * Extends ConfigurationData with an include parameter string, so a retrieve call gets envelope ID,
 * resource URL and auth inputs from the base class.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

public final class RetrieveConfigurationData extends ConfigurationData {

    private String includeParam;

    /**
     * includeParam sits between resourceUrl and inputs, so the base constructor gets only the
     * other three.
     */
    public RetrieveConfigurationData(String envelopeID, String resourceUrl, String includeParam, DocuSignAuthInputs inputs) {
        super(envelopeID, resourceUrl, inputs);
        this.includeParam = includeParam;
    }

    public String getIncludeParam() {
        return includeParam;
    }
}
