/*
 * Pairs a framework Document with the ID and name it should carry. It is the element type of the
 * document lists in CreateConfigurationData and DocumentConfigurationData.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;

public class DocuSignDocument {
    private final String documentID;
    private final String documentName;
    private final Document document;

    /**
     * Nothing is checked here; a null Document or ID is stored as is.
     */
    public DocuSignDocument(String documentID, String documentName, Document document) {
        this.documentID = documentID;
        this.documentName = documentName;
        this.document = document;
    }

    public String getDocumentID() {
        return documentID;
    }

    public String getDocumentName() {
        return documentName;
    }

    public Document getDocument() {
        return document;
    }

}
