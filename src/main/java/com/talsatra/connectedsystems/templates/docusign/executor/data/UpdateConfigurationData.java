/*
 * Holds the envelope ID, a definition string and the auth inputs for one update call.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

public class UpdateConfigurationData {

    private final String envelopeID;
    private final String definition;
    private final DocuSignAuthInputs inputs;

    /**
     * The constructor takes envelope ID before definition, both Strings, so swapping them compiles
     * without error.
     */
    public UpdateConfigurationData(String envelopeID, String definition, DocuSignAuthInputs inputs) {
        this.definition = definition;
        this.envelopeID = envelopeID;
        this.inputs = inputs;
    }

    public String getEnvelopeID() {
        return envelopeID;
    }

    public String getDefinition() {
        return definition;
    }

    public DocuSignAuthInputs getInputs() {
        return inputs;
    }
}
