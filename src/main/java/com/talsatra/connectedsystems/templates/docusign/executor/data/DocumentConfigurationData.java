/*
 * Holds an envelope ID, the list of DocuSignDocument entries to work on for it, and the auth
 * inputs, as one value passed to an executor.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

import java.util.List;

public class DocumentConfigurationData {

    private final String envelopeID;
    private final List<DocuSignDocument> documentsData;
    private final DocuSignAuthInputs inputs;

    /**
     * The list is stored by reference, not copied, so changes the caller makes to it later are
     * visible through getDocumentsData.
     */
    public DocumentConfigurationData(String envelopeID, List<DocuSignDocument> documentsData,
                                     DocuSignAuthInputs inputs) {
        this.envelopeID = envelopeID;
        this.documentsData = documentsData;
        this.inputs = inputs;
    }

    public String getEnvelopeID() {
        return envelopeID;
    }

    public List<DocuSignDocument> getDocumentsData() {
        return documentsData;
    }

    public DocuSignAuthInputs getInputs() {
        return inputs;
    }
}
