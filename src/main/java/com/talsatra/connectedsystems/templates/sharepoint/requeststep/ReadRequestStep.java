/*
 * Builds a GET for a configured path and returns it together with its request-tab map. The "path"
 * value may be relative or a full URL that begins with the resource URL. removeInstanceUrl strips
 * that prefix, and the factory then builds the request from an HttpReadRequestContext. mapResponse
 * passes the context through unchanged.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.sharepoint.HttpReadRequestContext;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.RequestTabFormatter;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public class ReadRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {
  private SharePointRequestFactory requestFactory;
  private final RequestTabFormatter requestTabFormatter;

  public ReadRequestStep(SharePointRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
    this.requestTabFormatter = new RequestTabFormatter<>();
  }

  @Override
  public Request createRequest(RequestStepContext stepContext) throws URISyntaxException {
    // The localizer takes the designer locale from the execution context, and the tab formatter
    // below is given it.
    SharePointLocalizer localizer = new SharePointLocalizer(stepContext.getExecutionContext().getDesignerLocale());
    HttpGet request = createHttpGet(stepContext);
    Map<String, Object> requestTab = requestTabFormatter.createRequestTab(request, localizer);
    return new Request(request, requestTab);
  }

  private HttpGet createHttpGet(RequestStepContext stepContext) throws URISyntaxException {
    SimpleConfiguration integration = stepContext.getIntegration();
    // The "path" value must not be null, since removeInstanceUrl calls startsWith on it.
    String endpoint = removeInstanceUrl((String) integration.getValue("path"), stepContext.getResourceUrl());
    HttpReadRequestContext readContext = new HttpReadRequestContext(endpoint, stepContext);
    return requestFactory.createHttpReadRequest(readContext);
  }

  @Override
  public RequestStepContext mapResponse(RequestStepContext context, IntegrationResponse response) {
    // A read gives later steps no new state, so the same context is returned.
    return context;
  }

  /**
   * This is a plain string prefix match. With resource URL R, the path R + "/_api/web" becomes
   * "/_api/web". A path that does not start with R, such as "_api/web", is returned unchanged.
   */
  private String removeInstanceUrl(String path, String instanceUrl) {
    if(path.startsWith(instanceUrl)) {
      return path.substring(instanceUrl.length());
    }
    return path;
  }
}
