/*
 * Holds one signer's identity and embedded-signing details for JSON. A signer is built either
 * field by field through chaining setters or in one step from a SimpleConfiguration. Fields marked
 * NON_NULL are left out of the JSON when null, while email, recipientId and authenticationMethod
 * carry no such annotation.
 */
package com.talsatra.connectedsystems.templates.docusign.integrations.data;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Signer data as a Java POJO
 *
 */
public class Signer {
  @JsonProperty("userName")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String userName;
  @JsonProperty("name")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String name = null;
  @JsonProperty("email")
  private String email;
  @JsonProperty("recipientId")
  private String recipientId;
  @JsonProperty("clientUserId")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String clientUserId;
  @JsonProperty("returnUrl")
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private String returnUrl;
  @JsonProperty("authenticationMethod")
  private String authenticationMethod;

  /**
   * Maps the configuration keys recipientName to userName, recipientID to recipientId,
   * recipientEmail to email, clientID to clientUserId, returnURL to returnUrl and name to name.
   * authenticationMethod is fixed to email rather than read from the configuration. Each setter
   * returns the same instance, so the chain yields the built signer.
   */
  public static Signer from(SimpleConfiguration simpleConfiguration) {
    return new Signer()
        .setUserName(simpleConfiguration.getValue("recipientName"))
        .setRecipientId(simpleConfiguration.getValue("recipientID"))
        .setEmail(simpleConfiguration.getValue("recipientEmail"))
        .setClientUserId(simpleConfiguration.getValue("clientID"))
        .setReturnUrl(simpleConfiguration.getValue("returnURL"))
        .setAuthenticationMethod("email")
        .setName(simpleConfiguration.getValue("name"));
  };
  public String getUserName() { return userName; }
  /**
   * Setters return this instead of void so that calls can be chained as they are in from.
   */
  public Signer setUserName(String userName) { this.userName = userName; return this;}
  public String getEmail() { return email; }
  public Signer setEmail(String email) { this.email = email; return this; }
  public String getRecipientId() { return recipientId; }
  public Signer setRecipientId(String recipientId) { this.recipientId = recipientId; return this; }
  public String getClientUserId() { return clientUserId; }
  public Signer setClientUserId(String clientUserId) { this.clientUserId = clientUserId; return this; }
  public String getReturnUrl() { return returnUrl; }
  public Signer setReturnUrl(String returnUrl) { this.returnUrl = returnUrl; return this; }
  public String getAuthenticationMethod() { return authenticationMethod; }
  public Signer setAuthenticationMethod(String authenticationMethod) { this.authenticationMethod = authenticationMethod; return this; }
  public String getName() { return name; }
  public Signer setName(String name) { this.name = name; return this; }
}
