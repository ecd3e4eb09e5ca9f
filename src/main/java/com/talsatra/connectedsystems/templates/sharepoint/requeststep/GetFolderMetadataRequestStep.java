/*
 * Builds the relative endpoint that reads a folder's properties and list item fields, for
 * AbstractGetRequestStep to turn into a request. Only the "folderPath" value is used. Unlike the
 * file steps, no subsite prefix or leading slash is added, so the configured path must be complete
 * on its own.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;

import java.net.URISyntaxException;

public class GetFolderMetadataRequestStep extends AbstractGetRequestStep {
  public static final String GET_FOLDER_METADATA_ENDPOINT = "_api/web/GetFolderByServerRelativePath(decodedurl='%s')?$expand=ListItemAllFields";

  public GetFolderMetadataRequestStep(SharePointRequestFactory requestFactory) {
    super(requestFactory);
  }

  @Override
  protected String buildEndpoint(RequestStepContext stepContext) throws URISyntaxException {
    SimpleConfiguration integrationConfiguration = stepContext.getIntegration();
    String folderPath = (String) integrationConfiguration.getValue("folderPath");
    // The encoded path is placed as it is; encoded F gives
    // "...(decodedurl='F')?$expand=ListItemAllFields".
    folderPath = PathEncoder.encodeAndReplace(folderPath);
    String endpoint = String.format(GET_FOLDER_METADATA_ENDPOINT, folderPath);

    return endpoint;
  }
}
