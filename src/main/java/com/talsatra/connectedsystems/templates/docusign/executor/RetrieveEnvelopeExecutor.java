/*
 * Builds the authenticated GET that reads one envelope, adding an include query parameter. Sending
 * and request details come from DocuSignHttpGetRequestExecutor. Inputs are validated before the
 * URI is built, and the URL pattern is read from the inherited configurationData.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.ConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.data.RetrieveConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;

public class RetrieveEnvelopeExecutor extends DocuSignHttpGetRequestExecutor {

  private RetrieveConfigurationData retrieveConfigurationData;

  private RetrieveEnvelopeExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      RetrieveConfigurationData configurationData, ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
    super(httpClientFactory, configurationData, executionContext, localizerFactory);

    this.retrieveConfigurationData = configurationData;
  }

  /**
   * Accepts the general ConfigurationData but casts it, so passing any other subtype throws
   * ClassCastException here.
   */
  public static RetrieveEnvelopeExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      ConfigurationData configurationData, ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {

    return new RetrieveEnvelopeExecutor(httpClientFactory,(RetrieveConfigurationData) configurationData,
        executionContext, localizerFactory);
  }

  @Override
  public HttpGet createHttpRequestBase()
      throws URISyntaxException, JsonProcessingException, ConnectedSystemBaseException, MalformedURLException {
    validateInput();
    DocuSignAuthInputs inputs = this.retrieveConfigurationData.getInputs();

    URI uri = buildUri(inputs, retrieveConfigurationData.getIncludeParam());
    HttpGet httpGet = new HttpGet(uri);

    AuthenticatorUtility.getAuthHeader(httpGet, inputs, this.executionContext);

    return httpGet;
  }

  private URI buildUri(DocuSignAuthInputs inputs, String includeParam) throws URISyntaxException {
    // The inherited resource URL is formatted with instance URL, account ID and envelope ID.
    // setParameter replaces any include parameter already in that URL, and the builder encodes the
    // value as UTF-8.
    URIBuilder uriBuilder = new URIBuilder(String
        .format(configurationData.getResourceUrl(), inputs.getInstanceURL(),
            inputs.getAccountID(), configurationData.getEnvelopeID()))
        .setParameter("include", includeParam)
        .setCharset(StandardCharsets.UTF_8);

    return uriBuilder.build();
  }

  @Override
  public DocuSignAuthInputs getAuthenticatorInputs() {
    return configurationData.getInputs();
  }
}
