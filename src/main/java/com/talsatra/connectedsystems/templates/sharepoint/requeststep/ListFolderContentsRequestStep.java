/*
 * Builds the relative endpoint that lists a folder's subfolders and files, each with its list item
 * fields, for AbstractGetRequestStep to turn into a request. The encoded "folderPath" value is its
 * only input.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;

import java.net.URISyntaxException;

public class ListFolderContentsRequestStep extends AbstractGetRequestStep {
  /**
   * $select limits the result to the Folders and Files collections. The two $expand terms add
   * ListItemAllFields to every entry in both.
   */
  public static final String GET_FOLDER_CONTENTS_ENDPOINT = "_api/web/GetFolderByServerRelativePath(decodedurl='%s')?$select=Folders,Files&$expand=Folders/ListItemAllFields,Files/ListItemAllFields";

  public ListFolderContentsRequestStep(SharePointRequestFactory requestFactory) {
    super(requestFactory);
  }

  @Override
  protected String buildEndpoint(RequestStepContext stepContext) throws URISyntaxException {
    String folderPath = (String)stepContext.getIntegration().getValue("folderPath");
    folderPath = PathEncoder.encodeAndReplace(folderPath);
    return String.format(GET_FOLDER_CONTENTS_ENDPOINT, folderPath);
  }
}
