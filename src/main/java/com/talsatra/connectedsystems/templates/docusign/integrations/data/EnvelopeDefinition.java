/*
 * Holds an envelope's subject, blurb, status, documents and recipients as a Jackson-mapped object
 * whose fields are read and written under the JSON names in their annotations. The auth inputs
 * travel with the object but are kept out of the JSON and out of equality.
 */
package com.talsatra.connectedsystems.templates.docusign.integrations.data;

import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.EnvelopeDocument;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * DocuSign Model that represents the data from a given envelope.
 */

public class EnvelopeDefinition{
  @JsonProperty("emailSubject")
  private String emailSubject = null;
  @JsonProperty("documents")
  private List<EnvelopeDocument> envelopeDocuments = new ArrayList<>();
  @JsonProperty("recipients")
  private Recipients recipients = null;
  @JsonProperty("status")
  private String status = null;
  @JsonProperty("emailBlurb")
  private String emailBlurb = null;
  /**
   * Kept out of the JSON by the annotation and left out of hashCode and equals, so two envelopes
   * that differ only in inputs compare equal.
   */
  @JsonIgnore
  private DocuSignAuthInputs inputs;

  public String getEmailSubject() { return emailSubject; }

  public void setEmailSubject(String emailSubject) { this.emailSubject = emailSubject; }

  public List<EnvelopeDocument> getEnvelopeDocuments() { return envelopeDocuments; }

  public void setEnvelopeDocuments(List<EnvelopeDocument> envelopeDocuments) { this.envelopeDocuments = envelopeDocuments; }

  public Recipients getRecipients() { return recipients; }

  public void setRecipients(Recipients recipients) { this.recipients = recipients; }

  public String getStatus() { return status; }

  public void setStatus(String status) { this.status = status; }

  public DocuSignAuthInputs getInputs() { return inputs; }

  public void setInputs(DocuSignAuthInputs inputs) { this.inputs = inputs; }

  public String getEmailBlurb() {
    return emailBlurb;
  }

  public void setEmailBlurb(String emailBlurb) {
    this.emailBlurb = emailBlurb;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so objects that are equal also get equal
    // hashes.
    return Objects.hash(emailSubject, envelopeDocuments, recipients, status, emailBlurb);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals an
    // EnvelopeDefinition, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    EnvelopeDefinition envelopeDefinition = (EnvelopeDefinition) o;
    return Objects.equals(emailSubject, envelopeDefinition.emailSubject) && Objects.equals(envelopeDocuments, envelopeDefinition.envelopeDocuments) && Objects.equals(recipients, envelopeDefinition.recipients) && Objects.equals(status, envelopeDefinition.status) && Objects.equals(emailBlurb, envelopeDefinition.emailBlurb);
  }
}
