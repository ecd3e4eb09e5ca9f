/*
 * Base for steps that write item metadata. It takes the JSON text stored under the metadata key
 * and sends it as a UTF-8 body with method MERGE and the configured eTag through the request
 * factory, then builds a request tab that shows the string body. Subclasses supply only the
 * endpoint. The incoming context must be a RequiresDigestStepContext, and mapResponse returns it
 * unchanged.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.sharepoint.HttpWriteRequestContext;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.StringBodyRequestTabFormatter;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public abstract class AbstractUpdateMetadataRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {

  protected final StringBodyRequestTabFormatter requestTabFormatter = new StringBodyRequestTabFormatter();

  protected final SharePointRequestFactory sharePointRequestFactory;
  /**
   * Configuration key that holds the JSON metadata body.
   */
  public static final String METADATA = "metadata";

  public AbstractUpdateMetadataRequestStep(SharePointRequestFactory sharePointRequestFactory) {
    this.sharePointRequestFactory = sharePointRequestFactory;
  }

  @Override
  public Request createRequest(RequestStepContext stepContext) throws URISyntaxException {
    // A context of any other type fails here with ClassCastException.
    RequiresDigestStepContext digestStepContext = (RequiresDigestStepContext) stepContext;
    HttpPost requestWithBody = createHttpRequest(digestStepContext);
    Map<String, Object> requestTab = createRequestTab(digestStepContext, requestWithBody);
    return new Request(requestWithBody, requestTab);
  }

  private HttpPost createHttpRequest(RequiresDigestStepContext digestStepContext) throws URISyntaxException {
    String baseRequestUrl = createUpdateMetadataEndpoint(digestStepContext);
    SimpleConfiguration integration = digestStepContext.getIntegration();
    String metadata = integration.getValue(METADATA);
    // UTF-8 keeps non-ASCII property values intact; a null metadata value makes the StringEntity
    // constructor throw IllegalArgumentException.
    HttpEntity body = new StringEntity(metadata, StandardCharsets.UTF_8);
    // The eTag value is read without checking the ETag option; the factory receives the method
    // name MERGE together with this body and the endpoint.
    HttpWriteRequestContext httpWriteRequestContext = new HttpWriteRequestContext(baseRequestUrl, digestStepContext)
        .etag(integration.getValue("eTag"))
        .method("MERGE")
        .body(body);
    return sharePointRequestFactory.createWriteRequest(httpWriteRequestContext);
  }

  /**
   * Returns the item-specific URL; the digest context gives access to the integration
   * configuration.
   */
  protected abstract String createUpdateMetadataEndpoint(RequiresDigestStepContext digestStepContext) throws URISyntaxException;

  private Map<String, Object> createRequestTab(RequiresDigestStepContext context, HttpPost requestWithBody) {
    SharePointLocalizer localizer = new SharePointLocalizer(context.getExecutionContext().getDesignerLocale());
    // The tab is built from the finished HttpPost, after the factory has applied the method, eTag
    // and body.
    return requestTabFormatter.createRequestTab(requestWithBody, localizer);
  }


  /**
   * Returns the context unchanged.
   */
  @Override
  public RequestStepContext mapResponse(RequestStepContext context, IntegrationResponse response) {
    return context;
  }
}
