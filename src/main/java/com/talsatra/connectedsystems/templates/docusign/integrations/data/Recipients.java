/*
 * Wraps the list of signers written under the JSON name signers. The list starts empty, and
 * setSigners returns this so calls can chain.
 */
package com.talsatra.connectedsystems.templates.docusign.integrations.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipients data mapped to a Java Object
 *
 */
public class Recipients{
  @JsonProperty("signers")
  private List<Signer> signers = new ArrayList<>();
  public List<Signer> getSigners() { return signers; }
  public Recipients setSigners(List<Signer> signers) { this.signers = signers; return this; }
}
