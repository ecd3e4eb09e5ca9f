/*
 * Gives one view of the credential fields a SharePoint client-credentials connected system can
 * hold, and picks the concrete input type from the connected system's template key. Subclasses
 * implement only the getters for fields they carry; the secret-based subclass throws for the
 * certificate-only fields.
 */
package com.talsatra.connectedsystems.templates.sharepoint.authenticator;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templates.sharepoint.authenticator.certcreds.CertificateCredentialsInput;

public abstract class AbstractClientCredentialInputs {
  public abstract String getApplicationId();

  public abstract String getDirectoryId();

  public abstract String getThumbprint();

  public abstract String getPrivateKey();

  public abstract String getInstanceUrl();

  public abstract String getClientSecret();

  public abstract String getPassword();

  /**
   * The template key is compared ignoring case against the certificate template name; any other
   * key, including an unknown one, falls back to secret-based ClientCredentialsInputs.
   */
  public static AbstractClientCredentialInputs fromConnectedSystem(ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
    boolean isCertificateCredentials = configDescriptor.getConnectedSystemTemplateKey().equalsIgnoreCase("SharePointClientCredentialsCertificate");

    if (isCertificateCredentials) {
      return CertificateCredentialsInput.fromConnectedSystem(configDescriptor, executionContext);
    }

    return ClientCredentialsInputs.fromConnectedSystem(configDescriptor, executionContext);
  }
}
