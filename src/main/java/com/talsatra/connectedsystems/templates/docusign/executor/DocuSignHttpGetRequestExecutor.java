/*
 * Shared base for executors that work on an existing envelope identified in ConfigurationData:
 * subclasses supply the request itself through createHttpRequestBase. This class fixes success to
 * status 200 and validates the envelope ID together with the connection inputs. It reports that no
 * request body should be displayed, and it exposes the same inputs for authentication.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.docusign.interfaces.InputValidator;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Function;

public abstract class DocuSignHttpGetRequestExecutor extends HttpRequestExecutor implements InputValidator {

  /**
   * Package-private and final, so subclasses in this package read the same envelope ID and inputs
   * that validateInput checks.
   */
  final ConfigurationData configurationData;

  DocuSignHttpGetRequestExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, ConfigurationData configurationData, ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
    super(httpClientFactory, executionContext, localizerFactory);
    this.configurationData = configurationData;
  }

  @Override
  public boolean isValidHttpStatus(int statusCode) {
    return statusCode == 200;
  }

  @Override
  public void validateInput()
          throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
    final Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    ValidateInputUtility.validateInputFields(localizer, configurationData.getEnvelopeID(), configurationData.getInputs());
  }

  /**
   * Returns false, so unlike the add and create executors no request body is offered for display.
   */
  @Override
  public boolean displayBodyInRequest() {
    return false;
  }

  @Override
  public DocuSignAuthInputs getAuthenticatorInputs() {
    return configurationData.getInputs();
  }
}
