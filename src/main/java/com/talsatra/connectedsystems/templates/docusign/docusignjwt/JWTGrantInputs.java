package com.talsatra.connectedsystems.templates.docusign.docusignjwt;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

/**
 * JWT grant inputs: the user the token acts for, the integration key's private RSA key and the
 * domain of the account server that signs the token.
 */
public final class JWTGrantInputs extends DocuSignAuthInputs {
  private String userID;
  private String privateRsaKey;
  private String environment;

  /**
   * Reads the values by the keys declared in DocuSignJWTGrantConnectedSystem.getConfiguration.
   */
  public static JWTGrantInputs fromConnectedSystem(SimpleConfiguration configuration) {
    JWTGrantInputs inputs = new JWTGrantInputs();
    inputs.setInstanceURL(configuration.getValue("instanceURL"));
    inputs.setAccountID(configuration.getValue("accountID"));
    inputs.setIntegrationKey(configuration.getValue("integrationKey"));
    inputs.userID = configuration.getValue("userID");
    inputs.privateRsaKey = configuration.getValue("privateRsaKey");
    inputs.environment = configuration.getValue("environmentKey");
    return inputs;
  }

  public String getUserID() {
    return userID;
  }

  public String getPrivateRsaKey() {
    return privateRsaKey;
  }

  /**
   * @return the account server's domain, such as account-d.docusign.com
   */
  public String getEnvironment() {
    return environment;
  }
}
