/*
 * Builds the relative endpoint that reads a file's raw contents; AbstractGetRequestStep supplies
 * the rest of the step around buildEndpoint. The path is put together from three values in the
 * integration configuration: the optional subsite, the encoded folder path and the encoded file
 * name.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;

import java.net.URISyntaxException;

public class GetFileContentsRequestStep extends AbstractGetRequestStep {
  /**
   * The single placeholder takes the whole server-relative path, and "/$value" asks for the file
   * body rather than its properties.
   */
  public static final String GET_FILE_VALUE_TEMPLATE = "_api/web/GetFileByServerRelativePath(decodedurl='%s')/$value";

  public GetFileContentsRequestStep(SharePointRequestFactory requestFactory) {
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

    // Only the folder path and file name are encoded; the subsite goes through trimAndStrip alone.
    subsite = formatSubsite(stepContext, subsite);

    // ${subsite}/${folderPath}/${fileName}
    String path = subsite + "/" + folderPath + "/" + fileName;

    // trim removes whitespace only at the two ends of the joined path, not around its segments.
    String endpoint = String.format(GET_FILE_VALUE_TEMPLATE, path.trim());

    return endpoint;
  }

  private String formatSubsite(RequestStepContext context, String subsite) {
    // With the subsite box ticked, subsite S becomes "/" + trimAndStrip(S). Unticked, the value is
    // ignored and "" is used. So encoded folder F and file N give "/S/F/N" when ticked and "/F/N"
    // when not.
    return context.getUseSubsite() ? "/" + PathEncoder.trimAndStrip(subsite) : "";
}
}
