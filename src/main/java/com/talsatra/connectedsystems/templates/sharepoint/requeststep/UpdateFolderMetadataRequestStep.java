/*
 * Builds the relative endpoint for updating a folder's list item fields.
 * AbstractUpdateMetadataRequestStep supplies the rest of the step and hands in a context carrying
 * the request digest. Only "folderPath" is read, so no subsite prefix or leading slash is added.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;

import java.net.URISyntaxException;

public class UpdateFolderMetadataRequestStep extends AbstractUpdateMetadataRequestStep {
  public static final String UPDATE_FOLDER_METADATA_ENDPOINT_TEMPLATE = "_api/web/GetFolderByServerRelativePath(decodedurl='%s')/ListItemAllFields";

  public UpdateFolderMetadataRequestStep(SharePointRequestFactory sharePointRequestFactory) {
    super(sharePointRequestFactory);
  }

  @Override
  protected String createUpdateMetadataEndpoint(RequiresDigestStepContext context)
    throws URISyntaxException {
    SimpleConfiguration integrationConfiguration = context.getIntegration();
    String folderPath = (String)integrationConfiguration.getValue("folderPath");
    // The path is encoded once and placed whole; encoded F gives
    // "_api/web/GetFolderByServerRelativePath(decodedurl='F')/ListItemAllFields".
    folderPath = PathEncoder.encodeAndReplace(folderPath);

    return String.format(UPDATE_FOLDER_METADATA_ENDPOINT_TEMPLATE, folderPath);
  }
}
