/*
 * Builds the POST that creates a folder under a parent folder and returns it together with its
 * request-tab map. It expects a context that already carries a request digest. createRequest casts
 * the context, and createHttpPost wraps the endpoint from createEndpoint in an
 * HttpWriteRequestContext for the factory. The tab is then formatted from the finished request,
 * and mapResponse hands the context on unchanged.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templates.sharepoint.HttpWriteRequestContext;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.RequestTabFormatter;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;

public class CreateFolderRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {
  /**
   * The two placeholders are filled in order: first the encoded parent folder path, then the
   * encoded new folder name. For example, parent P and name N give
   * ".../GetFolderByServerRelativePath(decodedurl='P')/Folders/AddUsingPath(decodedurl='N')".
   */
  public static final String FOLDER_ENDPOINT = "_api/web/GetFolderByServerRelativePath(decodedurl='%s')/Folders/AddUsingPath(decodedurl='%s')";
  private SharePointRequestFactory requestFactory;
  private final RequestTabFormatter requestTabFormatter;

  public CreateFolderRequestStep(SharePointRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
    this.requestTabFormatter = new RequestTabFormatter<>();
  }

  @Override
  public Request createRequest(RequestStepContext requestStepContext) throws URISyntaxException {
    // The caller must pass a RequiresDigestStepContext, such as the one
    // FetchDigestRequestStep.mapResponse returns; any other RequestStepContext makes this cast
    // throw ClassCastException.
    RequiresDigestStepContext digestStepContext = (RequiresDigestStepContext) requestStepContext;
    HttpPost request = createHttpPost(digestStepContext);

    SharePointLocalizer localizer = new SharePointLocalizer(digestStepContext.getExecutionContext().getDesignerLocale());
    // The tab is formatted from the request the factory built, so it shows whatever the factory
    // put on that request.
    Map<String, Object> requestTab = requestTabFormatter.createRequestTab(request, localizer);
    return new Request(request, requestTab);
  }

  private HttpPost createHttpPost(RequiresDigestStepContext digestStepContext) throws URISyntaxException {
    String endpoint = createEndpoint(digestStepContext);
    // The whole digest context is passed in, so the factory receives it along with the relative
    // endpoint.
    HttpWriteRequestContext httpWriteRequestContext = new HttpWriteRequestContext(endpoint, digestStepContext);
    return requestFactory.createWriteRequest(httpWriteRequestContext);
  }

  private String createEndpoint(RequiresDigestStepContext digestStepContext) throws URISyntaxException {
    SimpleConfiguration integration = digestStepContext.getIntegration();
    String folderName = (String) integration.getValue("folderName");
    String parentFolderUrl = (String) integration.getValue("parentFolderUrl");

    // Both values are encoded before formatting. The parent comes from the "parentFolderUrl" key,
    // not from the "subsite" or "folderPath" keys the other steps read.
    parentFolderUrl = PathEncoder.encodeAndReplace(parentFolderUrl);
    folderName = PathEncoder.encodeAndReplace(folderName);

    return String.format(FOLDER_ENDPOINT, parentFolderUrl, folderName);
  }

  @Override
  public RequestStepContext mapResponse(RequestStepContext context,
                                        IntegrationResponse response) {
    // Creating a folder gives later steps no new state, so the context is returned as is.
    return context;
  }
}
