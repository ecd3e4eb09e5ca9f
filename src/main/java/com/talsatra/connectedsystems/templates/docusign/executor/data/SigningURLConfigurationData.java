/*
 * Bundles an envelope ID, the Signer it concerns and the auth inputs into one value for an
 * executor.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.integrations.data.Signer;

public class SigningURLConfigurationData {

    private final String envelopeID;
    private final Signer signer;
    private final DocuSignAuthInputs inputs;

    /**
     * The Signer is stored by reference; nothing here checks that it or the envelope ID is set.
     */
    public SigningURLConfigurationData(String envelopeID, Signer signer, DocuSignAuthInputs inputs) {
        this.envelopeID = envelopeID;
        this.signer = signer;
        this.inputs = inputs;
    }

    public String getEnvelopeID() {
        return envelopeID;
    }

    public Signer getSigner() {
        return signer;
    }

    public DocuSignAuthInputs getInputs() {
        return inputs;
    }
}
