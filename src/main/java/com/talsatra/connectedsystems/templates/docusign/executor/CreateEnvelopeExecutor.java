/*
 * Creates a DocuSign envelope with an HTTP POST to
 * {instanceURL}/restapi/v2.1/accounts/{accountID}/envelopes. The body starts from the user's
 * envelope definition JSON, gets its status field set to the configured action, and gains a
 * documents array only when some document entry has content. The body is built once, cached in
 * requestEntity and also passed to setRequestBody, matching displayBodyInRequest returning true.
 * Authorization is attached together with the on-behalf-of value, and only status 201 is treated
 * as success.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.CreateConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DocuSignDocument;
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
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;

/**
 * Executor to create an envelope using POST API.
 */
public class CreateEnvelopeExecutor extends HttpRequestExecutor implements InputValidator {

  private CreateConfigurationData configurationData;
  private EnvelopeDocumentUtility documentUtility;
  /**
   * JSON body from the first createHttpRequestBase call; it is kept so later calls send the same
   * body without re-reading the definition or re-converting documents.
   */
  private String requestEntity;

  private CreateEnvelopeExecutor(
          Function<ProxyConfigurationData, InternalHttpClient>
                  httpClientFactory,
          CreateConfigurationData configurationData,
          ExecutionContext executionContext,
          Function<Locale, Localizer> localizerFactory) {
    super(httpClientFactory, executionContext, localizerFactory);
    this.configurationData = configurationData;
    this.documentUtility = new EnvelopeDocumentUtility();
  }

  /**
   * Test-only constructor: the private constructor sets a default EnvelopeDocumentUtility, which
   * this one then replaces with the supplied instance.
   */
  @VisibleForTesting
  CreateEnvelopeExecutor(
          Function<ProxyConfigurationData, InternalHttpClient>
                  httpClientFactory,
          CreateConfigurationData configurationData,
          ExecutionContext executionContext,
          Function<Locale, Localizer> localizerFactory,
          EnvelopeDocumentUtility documentUtility) {
    this(httpClientFactory, configurationData, executionContext, localizerFactory);
    this.documentUtility = documentUtility;
  }

  public static CreateEnvelopeExecutor create(
          Function<ProxyConfigurationData, InternalHttpClient>
                  httpClientFactory,
          CreateConfigurationData configurationData,
          ExecutionContext executionContext,
          Function<Locale, Localizer> localizerFactory) {
    return new CreateEnvelopeExecutor(
            httpClientFactory, configurationData, executionContext, localizerFactory);
  }

  /**
   * Creates a {@link HttpRequestBase} with the actual request details.
   */
  @Override
  HttpRequestBase createHttpRequestBase()
          throws IOException, URISyntaxException, ConnectedSystemBaseException {
    validateInput();
    DocuSignAuthInputs inputs = configurationData.getInputs();
    final URI uri =
            new URIBuilder(
                    String.format(
                            "%s/restapi/v2.1/accounts/%s/envelopes",
                            inputs.getInstanceURL(), inputs.getAccountID()))
                    .build();

    HttpPost post = new HttpPost(uri);
    if (requestEntity == null) {
      requestEntity = createJsonBody();
    }
    setRequestBody(requestEntity);
    post.setEntity(new StringEntity(requestEntity, StandardCharsets.UTF_8));

    // Unlike the add-document request, the on-behalf-of value from the configuration is passed
    // along with the connection inputs and execution context; the return value is not used.
    AuthenticatorUtility.getAuthHeader(
            post, inputs, configurationData.getOnBehalfOf(), executionContext);
    return post;
  }

  /**
   * The definition is parsed as a JSON object and edited in place. status is overwritten with the
   * action even when the definition already has one, and putArray replaces any documents array the
   * definition carried. Example: definition {"emailSubject":"S"} with action A and no filled
   * document entries yields {"emailSubject":"S","status":"A"}.
   */
  private String createJsonBody() throws IOException, ConnectedSystemBaseException {
    final String definitionValue = configurationData.getDefinition();
    // read an object from JSON
    final ObjectMapper mapper = new ObjectMapper();
    final ObjectNode root = (ObjectNode)mapper.readTree(definitionValue != null ? definitionValue : "");

    final List<DocuSignDocument> documentsData = configurationData.getDocumentsData();
    final List<EnvelopeDocument> documents =
            isEnvelopeDocumentPresent() ?
            documentUtility.getDocuments(documentsData) : Collections.emptyList();

    root.put("status", configurationData.getAction());

    if(null != documents && !documents.isEmpty()) {
      root.putArray("documents").addAll((ArrayNode) mapper.valueToTree(documents));
    }

    final String envelopeDefinitionJson = mapper.writeValueAsString(root);
    return envelopeDefinitionJson;
  }

  /**
   * True when at least one entry sets a document, a document ID or a name. A list made only of
   * entries with all three null counts as no documents, which keeps an empty documents array out
   * of the body. When true, the whole list, including any empty entries, goes to getDocuments.
   */
  private boolean isEnvelopeDocumentPresent() {
    return configurationData.getDocumentsData().stream().anyMatch(docuSignDocument ->
            docuSignDocument.getDocument() != null || docuSignDocument.getDocumentID() != null ||
            docuSignDocument.getDocumentName() != null);
  }

  @Override
  public boolean isValidHttpStatus(int statusCode) {
    return statusCode == 201;
  }

  /**
   * Only the connection inputs are validated, with no envelope ID, because the envelope is being
   * created by this request.
   */
  @Override
  public void validateInput()
          throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
    final Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
    ValidateInputUtility.validateConnectedSystemInputFields(localizer, configurationData.getInputs());
  }

  @Override
  public boolean displayBodyInRequest() {
    return true;
  }

  @Override
  public DocuSignAuthInputs getAuthenticatorInputs() {
    return configurationData.getInputs();
  }
}
