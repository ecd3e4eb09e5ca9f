/*
 * Downloads one document of an envelope with an HTTP GET and streams the response body into a
 * folder through the platform's DocumentDownloadService. create first makes sure every client the
 * executor builds is a DownloadDocumentInternalHttpClient. execute checks the inputs, builds the
 * authenticated request through createHttpRequestBase and sends it. A 200 becomes a
 * DownloadResult, and any other status becomes an InvocationException carrying the parsed
 * response. getRequestDetails builds the same request without sending it, so its URI, method,
 * protocol and headers can be shown.
 */
package com.talsatra.connectedsystems.templates.docusign.executor;

import com.talsatra.bootstrap.http.InternalHttpClient;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.talsatra.connectedsystems.templates.docusign.DocuSignAuthInputs;
import com.talsatra.connectedsystems.templates.docusign.DocuSignConstant;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DownloadDocumentConfigurationData;
import com.talsatra.connectedsystems.templates.docusign.executor.data.DownloadResult;
import com.talsatra.connectedsystems.templates.docusign.executor.exception.DownloadDocumentException;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.AuthenticatorUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.DocumentDownloadUtility;
import com.talsatra.connectedsystems.templates.docusign.executor.utility.ValidateInputUtility;
import com.talsatra.connectedsystems.templates.docusign.integrations.DownloadDocumentInternalHttpClient;
import com.talsatra.connectedsystems.templates.docusign.interfaces.Executor;
import com.talsatra.connectedsystems.templates.docusign.interfaces.InputValidator;
import com.talsatra.connectedsystems.templates.shared.FormattedHttpResponse;
import com.talsatra.connectedsystems.templates.shared.HttpResponseParser;
import com.talsatra.connectedsystems.templates.shared.exceptions.ConnectedSystemBaseException;
import com.talsatra.connectedsystems.templates.shared.exceptions.HttpErrorCodeException;
import com.talsatra.connectedsystems.templates.shared.exceptions.ProxyAuthenticationRequiredException;
import com.talsatra.invocation.exceptions.InvocationException;
import com.talsatra.connectedsystems.templates.shared.ProxyDataConverter;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;

public class DownloadDocumentExecutor implements Executor<DownloadResult>, InputValidator {

  /**
   * After create, this factory is either the caller's factory, kept because a probe call returned
   * a DownloadDocumentInternalHttpClient, or a replacement that builds one on every call.
   */
  protected final Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory;
  protected final ExecutionContext executionContext;
  protected final Function<Locale, Localizer> localizerFactory;
  private final DownloadDocumentConfigurationData configurationData;

  /**
   * Private so that instances come only through create, which checks the client factory first.
   */
  private DownloadDocumentExecutor(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      DownloadDocumentConfigurationData configurationData, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory) {
    this.httpClientFactory = httpClientFactory;
    this.executionContext = executionContext;
    this.localizerFactory = localizerFactory;
    this.configurationData = configurationData;

  }

  public static DownloadDocumentExecutor create(Function<ProxyConfigurationData, InternalHttpClient> httpClientFactory,
      DownloadDocumentConfigurationData configurationData, ExecutionContext executionContext,
      Function<Locale, Localizer> localizerFactory) {

    // Check first if the httpClientFactory does not produce a DownloadDocumentInternalHttpClient
    InternalHttpClient probeClient = httpClientFactory.apply(executionContext.getProxyConfigurationData());
    // The probe client is built only so its type can be tested, and it is closed right away;
    // execute builds its own client for each call.
    boolean producesDownloadClient = probeClient instanceof DownloadDocumentInternalHttpClient;
    try {
      probeClient.close();
    } catch (Exception e) {
      // The probe client is only used for its type, so a failure to close it does not stop creation.
    }
    // The replacement factory converts the platform proxy settings with ProxyDataConverter on
    // every call, so proxy use is kept even though the caller's factory is dropped.
    if (!producesDownloadClient) {

      // Set the DownloadDocumentInternalHttpClient as the custom InternalHttpClient for the factory
      return new DownloadDocumentExecutor(
          (proxyConfig -> new DownloadDocumentInternalHttpClient(ProxyDataConverter.convert(proxyConfig))),
          configurationData, executionContext, localizerFactory);
    }

    return new DownloadDocumentExecutor(httpClientFactory, configurationData, executionContext, localizerFactory);
  }

  /**
   * Shared by execute and getRequestDetails, so the request that is sent and the request that is
   * shown are built the same way.
   */
  private HttpGet createHttpRequestBase()
      throws URISyntaxException, JsonProcessingException, MalformedURLException, ConnectedSystemBaseException {

    DocuSignAuthInputs inputs = this.configurationData.getInputs();

    // Validation runs before the URL is formatted, so bad envelope or auth inputs fail with a
    // localized ConnectedSystemBaseException instead of producing a malformed URI.
    validateInput();

    // The format takes the instance URL, account ID, envelope ID and the document ID. The document
    // ID is converted with Integer.valueOf, so it must be a decimal integer string such as "1".
    URI uri = new URIBuilder(String.format(DocuSignConstant.URL.DOWNLOAD_DOCUMENT_URL,
        inputs.getInstanceURL(), inputs.getAccountID(), configurationData.getEnvelopeID(),
        Integer.valueOf(configurationData.getDocumentID()))).build();
    HttpGet httpGet = new HttpGet(uri);

    // Adds the authorization header to httpGet in place, using the auth inputs and the execution
    // context.
    AuthenticatorUtility.getAuthHeader(httpGet, inputs, executionContext);

    return httpGet;
  }

  /**
   * This implementation is similar to {@link HttpResponseParser#parseHttpResponse} except that the response entity
   * is not consumed. Instead, the response content is streamed directly using {@link DocumentDownloadService}
   */
  @Override
  public DownloadResult execute() throws InvocationException {
    // try-with-resources closes the client only after the return or throw below. This is why
    // downloadDocument must read the whole entity stream inside this block.
    try (InternalHttpClient client = this.httpClientFactory.apply(executionContext.getProxyConfigurationData())) {
      validateInput();
      HttpResponse httpResponse = client.execute(createHttpRequestBase());

      int statusCode = httpResponse.getStatusLine().getStatusCode();
      // Only 200 counts as success, so a 204 or 206 takes the error path below.
      if (isValidHttpStatus(statusCode)) {
        DocumentDownloadService documentDownloadService = this.executionContext.getDocumentDownloadService();
        // The entity is handed over as a raw stream rather than parsed, and the stored file is
        // named from the response by DocumentDownloadUtility.getFilename.
        Document downloadedDocument = documentDownloadService.downloadDocument(
            httpResponse.getEntity().getContent(), configurationData.getFolderID(),
            DocumentDownloadUtility.getFilename(httpResponse));

        return new DownloadResult(DocumentDownloadUtility.getFilename(httpResponse),downloadedDocument,
            httpResponse.getStatusLine(), httpResponse.getAllHeaders());
      }

      // A 407 still has its response parsed for display, but the cause is set to
      // ProxyAuthenticationRequiredException so callers can tell proxy-auth failures apart from
      // other HTTP errors.
      if (HttpStatus.SC_PROXY_AUTHENTICATION_REQUIRED == statusCode) {
        Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        FormattedHttpResponse formattedHttpResponse = new HttpResponseParser()
            .parseHttpResponse(httpResponse, localizer);

        throw new InvocationException(
            new DownloadDocumentException(formattedHttpResponse,
                new ProxyAuthenticationRequiredException()));
      }

      // Any other non-200 status reaches this point, and its error code and message are taken from
      // the parsed body by buildDownloadDocumentHttpErrorCodeException.
      Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
      FormattedHttpResponse formattedHttpResponse = new HttpResponseParser().parseHttpResponse(httpResponse, localizer);
      throw new InvocationException(
          buildDownloadDocumentHttpErrorCodeException(formattedHttpResponse));

    } catch (IOException | URISyntaxException | ConnectedSystemBaseException e) {
      // JsonProcessingException and MalformedURLException are IOException subclasses, so this
      // catch wraps every checked failure that the request building and sending declare.
      throw new InvocationException(e);
    }
  }

  /**
   * Never throws for those checked failures. If building the request fails, it returns a
   * single-entry map whose "Error occurred" key holds the exception message.
   */
  public Map<String, Object> getRequestDetails() {

    try {

      HttpRequestBase httpRequestBase = createHttpRequestBase();
      Map<String, Object> requestTab = new LinkedHashMap<>();

      RequestLine requestLine = httpRequestBase.getRequestLine();
      // The URI is URL-decoded for display only, so %20 in the request shows as a space.
      String decodedURL = URLDecoder.decode(requestLine.getUri(), StandardCharsets.UTF_8.toString());

      requestTab.put("URI", decodedURL);
      requestTab.put("Method", requestLine.getMethod());
      requestTab.put("Protocol", requestLine.getProtocolVersion().toString());

      // Headers are added after URI, Method and Protocol, and the LinkedHashMap keeps that order.
      // A header name that repeats keeps only its last value. updateAuthorizationHeader then
      // rewrites the auth entry in this map using the inputs.
      Arrays.stream(httpRequestBase.getAllHeaders()).forEach(h -> requestTab.put(h.getName(), h.getValue()));
      AuthenticatorUtility.updateAuthorizationHeader(requestTab, configurationData.getInputs());

      return requestTab;

    } catch (IOException | URISyntaxException | ConnectedSystemBaseException e) {

      Map<String, Object> exceptionMap = new HashMap<>();
      exceptionMap.put("Error occurred", e.getMessage());
      return exceptionMap;
    }
  }

  // On the execute for this method, 200 is the only valid status code return
  @Override
  public boolean isValidHttpStatus(int statusCode) {
    return statusCode == 200;
  }

  @Override
    public void validateInput() throws ConnectedSystemBaseException, URISyntaxException, MalformedURLException {
      // Uses the designer locale for messages. Only the envelope ID and the auth inputs are passed
      // in, so the document ID and folder ID are not checked here.
      Localizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
      ValidateInputUtility.validateInputFields(localizer, configurationData.getEnvelopeID(), configurationData.getInputs());
    }

  /**
   * With an empty or absent response map, both code and text come from the status; a 404 gives
   * error code "404" and message "". Otherwise "errorCode" and "message" are read from the body,
   * and a missing key becomes the string "null" through Objects.toString.
   */
  private DownloadDocumentException buildDownloadDocumentHttpErrorCodeException(FormattedHttpResponse httpResponse) {
      Map<String, Object> errorMap = httpResponse.getResponseMap();

      //Without a response body, fall back to the status code
      if(errorMap == null || errorMap.isEmpty()) {
        return new DownloadDocumentException(
            httpResponse,
            new HttpErrorCodeException(
                httpResponse.getStatusLine().getStatusCode(),
                Integer.toString(httpResponse.getStatusLine().getStatusCode()),
                ""
            )
        );
      }

      return new DownloadDocumentException(
          httpResponse,
          new HttpErrorCodeException(
              httpResponse.getStatusLine().getStatusCode(),
              Objects.toString(errorMap.get("errorCode")),
              Objects.toString(errorMap.get("message"))
          )
      );
    }
}
