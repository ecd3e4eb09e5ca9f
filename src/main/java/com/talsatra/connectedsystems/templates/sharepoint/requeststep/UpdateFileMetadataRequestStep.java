/*
 * Builds the relative endpoint for updating a file's list item fields.
 * AbstractUpdateMetadataRequestStep supplies the rest of the step and passes in a context that
 * already carries a request digest. The server-relative path joins the optional subsite, the
 * encoded folder path and the encoded file name, as the file read steps do.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;

import java.net.URISyntaxException;

public class UpdateFileMetadataRequestStep extends AbstractUpdateMetadataRequestStep {
  /**
   * The single placeholder takes the whole path, and the endpoint targets the file's
   * ListItemAllFields item.
   */
  public static final String UPDATE_FILE_METADATA_ENDPOINT_TEMPLATE = "_api/web/GetFileByServerRelativePath(decodedurl='%s')/ListItemAllFields";

  public UpdateFileMetadataRequestStep(SharePointRequestFactory sharePointRequestFactory) {
    super(sharePointRequestFactory);
  }

  @Override
  protected String createUpdateMetadataEndpoint(RequiresDigestStepContext context)
    throws URISyntaxException {
    SimpleConfiguration integrationConfiguration = context.getIntegration();
    String subsite = (String) integrationConfiguration.getValue("subsite");
    String folderPath = (String)integrationConfiguration.getValue("folderPath");
    String fileName = (String) integrationConfiguration.getValue("fileName");

    folderPath = PathEncoder.encodeAndReplace(folderPath);
    fileName = PathEncoder.encodeAndReplace(fileName);

    // The subsite is formatted after the other two are encoded, because it goes through
    // trimAndStrip only.
    subsite = formatSubsite(context, subsite);

    // ${subsite}/${folderPath}/${fileName}
    String path = subsite + "/" + folderPath + "/" + fileName;

    return String.format(UPDATE_FILE_METADATA_ENDPOINT_TEMPLATE, path);
  }

  private String formatSubsite(RequiresDigestStepContext context, String subsite) {
    // A ticked box gives "/" + trimAndStrip(subsite) and an unticked one gives "", so encoded
    // folder F and file N yield "/S/F/N" or "/F/N".
    return context.getUseSubsite() ? "/" + PathEncoder.trimAndStrip(subsite) : "";
  }
}
