package com.talsatra.connectedsystems.templates.docusign.integrations;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.diagnostics.IntegrationDesignerDiagnostic;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.DocuSignJWTGrantAuthenticator;
import com.talsatra.connectedsystems.templates.docusign.docusignjwt.JWTGrantInputs;
import com.talsatra.connectedsystems.templates.shared.JWTGrantAuthResponse;
import com.talsatra.connectedsystems.templates.sharepoint.ExecutionContextImpl;

/**
 * Gets an access token by the JWT grant before each run and hands it to the integration as the
 * context's access token, where the OAuth connected system has the platform's token.
 */
public class JwtDocuSignIntegrationTemplateHandlerImpl implements DocuSignIntegrationTemplateHandler {

  private final DocuSignJWTGrantAuthenticator authenticator;

  public JwtDocuSignIntegrationTemplateHandlerImpl(final DocuSignJWTGrantAuthenticator authenticator) {
    this.authenticator = authenticator;
  }

  /**
   * A failed grant ends the run with the grant's error; the integration is not called. A failed
   * grant without a design error gets an empty diagnostic.
   */
  @Override
  public IntegrationResponse execute(final DocuSignIntegrationTemplate template,
      final SimpleConfiguration integrationConfiguration, final SimpleConfiguration connectedSystemConfiguration,
      final ExecutionContext executionContext) {
    final JWTGrantAuthResponse<IntegrationError> authResponse = authenticator.getAuthResponse(
        JWTGrantInputs.fromConnectedSystem(connectedSystemConfiguration), executionContext);
    if (!authResponse.isSuccess()) {
      final IntegrationDesignerDiagnostic.IntegrationDesignerDiagnosticBuilder diagnostic = IntegrationDesignerDiagnostic.builder();
      if (authResponse.getDesignError() != null) {
        diagnostic.addErrorDiagnostic(authResponse.getDesignError());
      }
      return IntegrationResponse.forError(authResponse.getExecutionError()).withDiagnostic(diagnostic.build()).build();
    }
    return template.executeIntegration(integrationConfiguration, connectedSystemConfiguration,
        new ExecutionContextImpl(executionContext, authResponse.getAccessToken()));
  }
}
