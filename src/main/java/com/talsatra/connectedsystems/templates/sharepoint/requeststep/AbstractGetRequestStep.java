/*
 * Base for request steps that issue a GET. createRequest asks the subclass for the endpoint URL,
 * wraps it with the step context in an HttpReadRequestContext, lets the request factory build the
 * HttpGet and pairs it with a localized request summary. mapResponse passes the context through,
 * so a GET step leaves nothing new for later steps.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.sharepoint.HttpReadRequestContext;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.RequestTabFormatter;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;

public abstract class AbstractGetRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {

  private final RequestTabFormatter requestTabFormatter;
  private SharePointRequestFactory requestFactory;

  public AbstractGetRequestStep(SharePointRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
    this.requestTabFormatter = new RequestTabFormatter();
  }

  @Override
  public Request createRequest(RequestStepContext stepContext) throws URISyntaxException {
    SharePointLocalizer localizer = new SharePointLocalizer(stepContext.getExecutionContext().getDesignerLocale());
    HttpGet httpGet = createHttpGet(stepContext);
    // The summary is built from the finished HttpGet, so it reflects whatever the factory set on
    // it.
    Map<String, Object> requestSummary = requestTabFormatter.createRequestTab(httpGet, localizer);
    return new Request(httpGet, requestSummary);
  }

  private HttpGet createHttpGet(RequestStepContext stepContext) throws URISyntaxException {
    String baseRequestUrl = buildEndpoint(stepContext);
    HttpReadRequestContext httpReadRequestContext = new HttpReadRequestContext(baseRequestUrl, stepContext);
    return requestFactory.createHttpReadRequest(httpReadRequestContext);
  }

  /**
   * Subclasses return the base URL to read from; a URISyntaxException propagates out of
   * createRequest.
   */
  protected abstract String buildEndpoint(RequestStepContext stepContext) throws URISyntaxException;

  /**
   * Returns the context unchanged.
   */
  @Override
  public RequestStepContext mapResponse(RequestStepContext context, IntegrationResponse response) {
    return context;
  }
}
