/*
 * Adds documents to an existing DocuSign envelope with an HTTP PUT. createHttpRequestBase first
 * validates the envelope ID and connection inputs, then fills
 * DocuSignConstant.URL.ADD_DOCUMENT_URL with the instance URL, account ID and envelope ID in that
 * order. It sends a UTF-8 JSON body holding the envelope ID and a documents array built by
 * EnvelopeDocumentUtility. The body is built once and kept in requestEntity, and it is also handed
 * to setRequestBody, which fits displayBodyInRequest returning true. Only status 200 counts as
 * success.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DocumentConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.data.EnvelopeDocument;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.EnvelopeDocumentUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.docusign.interfaces.InputValidator;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

/**
 * Executor class for the PUT request that adds documents to the given envelope.
 */
public class AddDocumentExecutor extends HttpRequestExecutor implements InputValidator {

  private DocumentConfigurationData configurationData;
  private EnvelopeDocumentUtility documentUtility;
  /**
   * JSON body from the first createHttpRequestBase call; later calls reuse it instead of
   * rebuilding, so document data is converted only once per executor instance.
   */
  private String requestEntity;

  private AddDocumentExecutor(DocumentConfigurationData configurationData, final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory) {
    super(httpClientFactory, executionContext, localizerFactory);
    this.configurationData = configurationData;
    this.documentUtility = new EnvelopeDocumentUtility();
  }

  /**
   * Test-only entry point: it chains to the private constructor, which installs a default utility,
   * then replaces that utility with the given one so document conversion can be controlled.
   */
  @VisibleForTesting
  AddDocumentExecutor(
          DocumentConfigurationData configurationData, Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory, EnvelopeDocumentUtility documentUtility) {
    this(configurationData, httpClientFactory, executionContext, localizerFactory);
    this.documentUtility = documentUtility;
  }

  public static AddDocumentExecutor create(
          final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
          final DocumentConfigurationData configurationData, final ExecutionContext executionContext, final Function<Locale, Localizer> localizerFactory) {
    return new AddDocumentExecutor(configurationData, httpClientFactory, executionContext, localizerFactory);
  }

  @Override
  public HttpRequestBase createHttpRequestBase()
          throws IOException, URISyntaxException, ConnectedSystemBaseException {
    // Validation of the envelope ID and connection inputs runs before anything else, so a rejected
    // input stops the call before any URL or body is built.
    validateInput();
    final DocuSignAuthInputs inputs = configurationData.getInputs();
    final URI uri =
            new URIBuilder(String.format(DocuSignConstant.URL.ADD_DOCUMENT_URL, inputs.getInstanceURL(), inputs.getAccountID(),
                    configurationData.getEnvelopeID())).build();
    if (requestEntity == null) {
      requestEntity = getEnvelopeDefinition();
    }
    StringEntity stringEntity = new StringEntity(requestEntity, StandardCharsets.UTF_8);
    final HttpPut put = new HttpPut(uri);
    put.setEntity(stringEntity);
    // The request is handed to AuthenticatorUtility so it can attach authorization from the
    // connection inputs and execution context; the return value is not used.
    AuthenticatorUtility.getAuthHeader(put, inputs, executionContext);
    setRequestBody(requestEntity);
    return put;
  }

  @Override
  public boolean isValidHttpStatus(int statusCode) {
    return statusCode == 200;
  }

  /**
   * Produces JSON of the form {"envelopeId": ..., "documents": [...]}: the list from getDocuments
   * is converted to a JSON tree and its elements are copied into a new array. Unlike envelope
   * creation, the documents key is written even when the list is empty, giving "documents": [].
   */
  private String getEnvelopeDefinition() throws IOException, ConnectedSystemBaseException {
    final ObjectMapper mapper = new ObjectMapper();
    final ObjectNode root = mapper.createObjectNode();

    root.put("envelopeId", configurationData.getEnvelopeID());

    final List<EnvelopeDocument> documents = documentUtility.getDocuments(configurationData.getDocumentsData());
    root.putArray("documents").addAll((ArrayNode) mapper.valueToTree(documents));

    final String envelopeDefinitionJson = mapper.writeValueAsString(root);
    return envelopeDefinitionJson;
  }

  @Override
  public boolean displayBodyInRequest() {
    return true;
  }

  @Override
  public void validateInput()
          throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
    final Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    ValidateInputUtility.validateInputFields(
            localizer, configurationData.getEnvelopeID(), configurationData.getInputs());
  }

  @Override
  public DocuSignAuthInputs getAuthenticatorInputs() {
    return configurationData.getInputs();
  }
}
