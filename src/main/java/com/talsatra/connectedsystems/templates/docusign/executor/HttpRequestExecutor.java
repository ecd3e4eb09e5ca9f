package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.executor.data.EnvelopeDocument;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ToBinaryUnits;
import com.talsatra.connectedsystems.templates.docusign.interfaces.Executor;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.shared.HttpResponseParser;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.invocation.exceptions.InvocationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Base implementation of Docusign execute http calls
 */
public abstract class HttpRequestExecutor implements Executor<FormattedHttpResponse> {

  protected final ExecutionContext  executionContext;
  protected final Function<Locale, Localizer> localizerFactory;

  private final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  private String requestBody;

  /**
   * Package-private, so only executors in this package can extend it.
   */
  HttpRequestExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory, ExecutionContext executionContext, Function<Locale, Localizer> localizerFactory) {
    this.httpClientFactory = httpClientFactory;
    this.executionContext = executionContext;
    this.localizerFactory = localizerFactory;
  }

  @Override
  public FormattedHttpResponse execute() throws InvocationException {
    // The localizer is built before the client opens and uses the execution locale for the parsed
    // response.
    Localizer localizer = localizerFactory.apply(executionContext.getExecutionLocale());
    try (InternalHttpClient client = this.httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
      HttpResponse httpResponse = client.execute(createHttpRequestBase());
      // The parsed response is returned for every status code. isValidHttpStatus is not consulted
      // here.
      return new HttpResponseParser().parseHttpResponse(httpResponse, localizer);
    } catch (IOException | URISyntaxException | ConnectedSystemBaseException e) {
      throw new InvocationException(e);
    }
  }

  // All DocuSign http calls are 200 if successful so this method is only overridden if any API comes back with different valid code
  @Override
  public boolean isValidHttpStatus(int statusCode) {
    return statusCode == 200;
  }

  /**
   * Create the HttpRequestBase for the specific http request
   * @return HttpRequestBase
   */
  abstract HttpRequestBase createHttpRequestBase() throws IOException, URISyntaxException, ConnectedSystemBaseException;

  /**
   * Save the request body
   * @param requestBody the JSON request body
   */
  void setRequestBody(String requestBody) {
    // The saved body is read only by getRequestDetails, and only when displayBodyInRequest returns
    // true.
    this.requestBody = requestBody;
  }

  /**
   * Replaces the base64 content of each document with a localized notice of its size to reduce the size of the output
   * @param requestBody the JSON request body
   * @param designerLocalizer localizer for the designer locale
   * @return a formatted request body
   * @throws IOException
   */
  private String getformattedRequestBody(String requestBody, Localizer designerLocalizer) throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();

    //Read request body into map
    Map<String, Object> requestMap = objectMapper.readValue(requestBody,
        new TypeReference<Map<String, Object>>() {});

    //Check if request body contains documents
    if(requestMap.containsKey("documents")) {
      // Assumes "documents" holds a JSON array of objects.
      List<Map<String, Object>> documents = (List<Map<String, Object>>) requestMap.get("documents");

      //For every document, if the documentbase64 is not null, replace it with its size in binary units
      documents = documents.stream().map(d -> {
        EnvelopeDocument envelopeDocument = objectMapper.convertValue(d, EnvelopeDocument.class);
        if (envelopeDocument.getDocumentBase64() != null) {
          // The size is measured from the length of the base64 text, not the decoded bytes. Base64
          // is about 4/3 of the raw size, so a 3000-byte file counts as 4000 characters.
          String binaryUnits = ToBinaryUnits.toBinaryUnits(
              envelopeDocument.getDocumentBase64().length(), designerLocalizer);
          // A name "contract" with extension "pdf" gives "contract.pdf". A null part appears as
          // "null".
          String documentName = envelopeDocument.getName() + "."
              + envelopeDocument.getFileExtension();
          String binaryContentNotShown = designerLocalizer.getText("binaryContentNotShown", documentName, binaryUnits);
          envelopeDocument.setDocumentBase64(binaryContentNotShown);
          return  objectMapper.convertValue(envelopeDocument, new TypeReference<Map<String, Object>>() {});
        }
        // Entries without base64 content pass through unchanged.
        return d;
      }).collect(Collectors.toList());
      requestMap.put("documents", documents);
    }

    // Pretty-printed because the result is shown to the designer, not sent.
    return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(requestMap);
  }

  /**
   * Gets the details of the HTTP request: protocol, method, URI, headers, body
   * @return A map of each HTTP request component
   */
  public Map<String, Object> getRequestDetails() {

    // The map is created before the try, so a failure returns whatever entries were added up to
    // that point and nothing is thrown.
    Map<String, Object> requestTab = new LinkedHashMap<>();

    try {

      HttpRequestBase httpRequestBase = createHttpRequestBase();

      RequestLine requestLine = httpRequestBase.getRequestLine();
      String decodedURL = URLDecoder.decode(requestLine.getUri(), StandardCharsets.UTF_8.toString());

      requestTab.put("URI", decodedURL);
      requestTab.put("Method", requestLine.getMethod());
      requestTab.put("Protocol", requestLine.getProtocolVersion().toString());

      Arrays.stream(httpRequestBase.getAllHeaders()).forEach(h -> requestTab.put(h.getName(), h.getValue()));
      AuthenticatorUtility.updateAuthorizationHeader(requestTab, getAuthenticatorInputs());

      if(displayBodyInRequest()) {
        Localizer designerLocalizer = localizerFactory.apply(executionContext.getDesignerLocale());
        requestTab.put("Body", getformattedRequestBody(this.requestBody, designerLocalizer));
      }
    } catch (IOException | URISyntaxException | ConnectedSystemBaseException e) {}

    return requestTab;
  }

  /**
   * If true, include the request body in the request details.
   * @return whether the request body is shown
   */
  public abstract boolean displayBodyInRequest();

  /**
   * Retrieve the authenticator inputs for this executor
   * @return DocusignAuthInputs
   */
  public abstract DocuSignAuthInputs getAuthenticatorInputs();
}
