/*
 * Contract for running an authentication attempt from DocuSign auth inputs in an execution
 * context, reporting the outcome with IntegrationError values.
 */
package com.talsatra.connectedsystems.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;

public interface DocuSignAuthenticator {

  BasicAuthResponse<IntegrationError> getAuthResponse(DocuSignAuthInputs authInputs, ExecutionContext context);
}
