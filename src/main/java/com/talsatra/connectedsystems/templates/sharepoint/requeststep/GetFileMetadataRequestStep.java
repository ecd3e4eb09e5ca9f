/*
 * Builds the relative endpoint that reads a file's properties together with its list item fields,
 * for AbstractGetRequestStep to turn into a request. The server-relative path joins the optional
 * subsite, the encoded folder path and the encoded file name, as the file-contents step does.
 * Unlike that step, this one does not trim the joined path.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;

import java.net.URISyntaxException;

public class GetFileMetadataRequestStep extends AbstractGetRequestStep {
  /**
   * "$expand=ListItemAllFields" brings the file's list item fields into the same response.
   */
  public static final String GET_FILE_METADATA_ENDPOINT = "_api/web/GetFileByServerRelativePath(decodedurl='%s')?$expand=ListItemAllFields";

  public GetFileMetadataRequestStep(SharePointRequestFactory requestFactory) {
    super(requestFactory);
  }

  @Override
  protected String buildEndpoint(RequestStepContext stepContext) throws URISyntaxException {
    SimpleConfiguration integrationConfiguration = stepContext.getIntegration();
    String subsite = (String) integrationConfiguration.getValue("subsite");
    String folderPath = (String) integrationConfiguration.getValue("folderPath");
    String fileName = (String) integrationConfiguration.getValue("fileName");

    folderPath = PathEncoder.encodeAndReplace(folderPath);
    fileName = PathEncoder.encodeAndReplace(fileName);

    // The subsite is formatted after the other two are encoded, because it is only stripped, never
    // encoded.
    subsite = formatSubsite(stepContext, subsite);

    // ${subsite}/${folderPath}/${fileName}
    String path = subsite + "/" + folderPath + "/" + fileName;

    return String.format(GET_FILE_METADATA_ENDPOINT, path);
  }

  private String formatSubsite(RequestStepContext context, String subsite) {
    // A ticked box gives "/" + trimAndStrip(subsite) and an unticked one gives "", so the path
    // starts with "/" either way. For example, F and N give "/S/F/N" or "/F/N".
    return context.getUseSubsite() ? "/" + PathEncoder.trimAndStrip(subsite) : "";
}
}
