/*
 * Builds authenticator inputs from a connected-system configuration, copying four values under the
 * same keys that DynamicsClientCredentialAuthenticator reads back with getValue. The setters are
 * private and chainable, so fromConnectedSystem is the only way outside code can fill these
 * inputs.
 */
package com.talsatra.connectedsystems.templates.dynamics.authenticator;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.ConfigurationDescriptor;
import com.talsatra.connectedsystems.templates.common.ClientCredentialsInputs;

public final class DynamicsClientCredentialsInputs extends ClientCredentialsInputs {
  public static ClientCredentialsInputs fromConnectedSystem(
      ConfigurationDescriptor configDescriptor, ExecutionContext executionContext) {
    final SimpleConfiguration connectedSystem = SimpleConfiguration.from(configDescriptor, null, executionContext);
    return new DynamicsClientCredentialsInputs()
        .setApplicationId(connectedSystem.getValue("applicationId"))
        .setClientSecret(connectedSystem.getValue("clientSecret"))
        .setInstanceUrl(connectedSystem.getValue("instanceUrl"))
        .setDirectoryId(connectedSystem.getValue("directoryId"));
  }

  private DynamicsClientCredentialsInputs setApplicationId(String applicationId) {
    setValue("applicationId", applicationId);
    return this;
  }

  private DynamicsClientCredentialsInputs setClientSecret(String clientSecret) {
    setValue("clientSecret", clientSecret);
    return this;
  }

  private DynamicsClientCredentialsInputs setDirectoryId(String directoryId) {
    setValue("directoryId",directoryId);
    return this;
  }


  /**
   * Trimming keeps surrounding whitespace out of URL validation, the resource parameter and the
   * service-document URL. Null is stored unchanged.
   */
  private DynamicsClientCredentialsInputs setInstanceUrl(String domainUrl) {
    if (domainUrl != null) {
      domainUrl = domainUrl.trim();
    }
    setValue("instanceUrl",domainUrl);
    return this;
  }

}
