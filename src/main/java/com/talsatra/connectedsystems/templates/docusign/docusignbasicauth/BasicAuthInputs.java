/*
 * Holds the values a DocuSign user ID and password connection needs. A static factory fills it in
 * one step by copying five configuration keys: the inherited instance URL, account ID and
 * integration key, plus this class's own user ID and password. The setters are private, so values
 * come in only through that factory.
 */
package com.talsatra.connectedsystems.templates.docusign.docusignbasicauth;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

/**
 * Basic authentication inputs
 */
public final class BasicAuthInputs extends DocuSignAuthInputs {
  private String userID;
  private String password;

  /**
   * Nothing is checked here: each field takes whatever getValue returns for its key. The connected
   * system and authenticator test for null or empty values afterwards.
   */
  public static BasicAuthInputs fromConnectedSystem(SimpleConfiguration configuration) {
    BasicAuthInputs inputs = new BasicAuthInputs();
    inputs.setInstanceURL(configuration.getValue("instanceURL"));
    inputs.setAccountID(configuration.getValue("accountID"));
    inputs.setUserID(configuration.getValue("userID"));
    inputs.setPassword(configuration.getValue("password"));
    inputs.setIntegrationKey(configuration.getValue("integrationKey"));
    return inputs;
  }
  public String getUserID() {
    return userID;
  }

  private void setUserID(String userID) {
    this.userID = userID;
  }

  public String getPassword() {
    return password;
  }

  private void setPassword(String password) {
    this.password = password;
  }
}
