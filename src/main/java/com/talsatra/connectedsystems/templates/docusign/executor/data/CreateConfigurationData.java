/*
 * Groups the values one create call needs: a definition string, an action, an on-behalf-of value,
 * the documents to attach and the auth inputs. Everything is handed to the executor in one object
 * and read back only through getters.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

import java.util.List;

public class CreateConfigurationData {

    private final String definition;
    private final String action;
    private final String onBehalfOf;
    private final List<DocuSignDocument> documentsData;
    private DocuSignAuthInputs inputs;

    /**
     * inputs comes third, before onBehalfOf, unlike the field order; the documents list is kept as
     * passed, so later changes to that list show through getDocumentsData.
     */
    public CreateConfigurationData(String definition, String action, DocuSignAuthInputs inputs, String onBehalfOf,
                                   List<DocuSignDocument> documentsData) {
        this.definition = definition;
        this.action = action;
        this.onBehalfOf = onBehalfOf;
        this.inputs = inputs;
        this.documentsData = documentsData;
    }

    public String getDefinition() {
        return definition;
    }

    public String getAction() {
        return action;
    }

    public String getOnBehalfOf() {
        return onBehalfOf;
    }

    public List<DocuSignDocument> getDocumentsData() {
        return documentsData;
    }

    public DocuSignAuthInputs getInputs() {
        return inputs;
    }
}
