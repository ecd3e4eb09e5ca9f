/*
 * Builds a POST for a configured path, with an optional body, eTag and method, and returns it
 * together with a request-tab map that also shows the body. It expects a context that already
 * carries a request digest. createHttpRequest strips the resource URL prefix off "path", fills an
 * HttpWriteRequestContext and lets the factory build the POST. The tab is then formatted and the
 * body added to it, and mapResponse passes the context through unchanged.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.sharepoint.HttpWriteRequestContext;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.RequestTabFormatter;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class WriteRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {
  private SharePointRequestFactory requestFactory;
  private final RequestTabFormatter<HttpRequest> requestTabFormatter;

  public WriteRequestStep(SharePointRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
    this.requestTabFormatter = new RequestTabFormatter<>();
  }

  @Override
  public Request createRequest(RequestStepContext requestStepContext) throws URISyntaxException {
    SharePointLocalizer localizer = new SharePointLocalizer(requestStepContext.getExecutionContext().getDesignerLocale());

    // The caller must pass a RequiresDigestStepContext, such as the one
    // FetchDigestRequestStep.mapResponse returns; any other context makes this cast throw
    // ClassCastException.
    RequiresDigestStepContext digestStepContext = (RequiresDigestStepContext)requestStepContext;
    SimpleConfiguration integrationConfiguration = requestStepContext.getIntegration();

    HttpPost request = createHttpRequest(digestStepContext, integrationConfiguration);
    // The tab is formatted before the body is added, so the formatter must return a map that
    // accepts the put below.
    Map<String, Object> requestTab = requestTabFormatter.createRequestTab(request, localizer);

    String body = (String) integrationConfiguration.getValue("body");
    if (body != null) {
      // The body is keyed by the localized "request.body" label; with no body, the tab has no body
      // entry.
      requestTab.put(localizer.getText("request.body"), body);
    }
    return new Request(request, requestTab);
  }

  private HttpPost createHttpRequest(RequiresDigestStepContext stepContext, SimpleConfiguration integrationConfiguration) throws URISyntaxException {
    String stringBody = (String) integrationConfiguration.getValue("body");
    String path = removeInstanceUrl((String) integrationConfiguration.getValue("path"), stepContext.getResourceUrl());
    // The eTag and method values are passed on as read, null included. How they affect the request
    // is left to the factory.
    HttpWriteRequestContext httpWriteRequestContext = new HttpWriteRequestContext(path, stepContext)
            .etag((String) integrationConfiguration.getValue("eTag")).method((String) integrationConfiguration.getValue("method"));
    // With no "body" value no entity is set. Otherwise the text is encoded as UTF-8.
    if (stringBody != null) {
      httpWriteRequestContext.body(new StringEntity(stringBody, StandardCharsets.UTF_8));
    }
    return requestFactory.createWriteRequest(httpWriteRequestContext);
  }

  @Override
  public RequestStepContext mapResponse(RequestStepContext context,
                                        IntegrationResponse response) {
    return context;
  }

  /**
   * This strips the prefix as the read step does: with resource URL R, R + "/_api/x" becomes
   * "/_api/x", and other paths pass through unchanged. "path" must not be null.
   */
  private String removeInstanceUrl(String path, String instanceUrl) {
    if(path.startsWith(instanceUrl)) {
      return path.substring(instanceUrl.length());
    }
    return path;
  }
}
