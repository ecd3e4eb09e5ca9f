/*
 * Carries the filters, held as a single String, and the auth inputs that a list call needs.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

public class ListEnvelopesConfigurationData {

    private final String filters;
    private final DocuSignAuthInputs inputs;

    /**
     * Neither argument is checked; a null filters string is stored as is.
     */
    public ListEnvelopesConfigurationData(String filters, DocuSignAuthInputs inputs) {
        this.filters = filters;
        this.inputs = inputs;
    }

    public String getFilters() {
        return filters;
    }

    public DocuSignAuthInputs getInputs() {
        return inputs;
    }
}
