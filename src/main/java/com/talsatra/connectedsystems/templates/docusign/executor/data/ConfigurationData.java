/*
 * Immutable holder for the envelope ID, resource URL and auth inputs that an executor call needs;
 * RetrieveConfigurationData extends it to add an include parameter.
 */
package com.talsatra.connectedsystems.templates.docusign.executor.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

public class ConfigurationData {

  private final String envelopeID;
  private final DocuSignAuthInputs inputs;
  private final String resourceUrl;

  /**
   * Argument order is envelope ID, then resource URL, both Strings, so swapping them still
   * compiles.
   */
  public ConfigurationData(String envelopeID, String resourceUrl, DocuSignAuthInputs inputs) {
    this.envelopeID = envelopeID;
    this.inputs = inputs;
    this.resourceUrl = resourceUrl;
  }

  public String getEnvelopeID() {
    return envelopeID;
  }

  public DocuSignAuthInputs getInputs() {
    return inputs;
  }

  public String getResourceUrl() {
    return resourceUrl;
  }
}
