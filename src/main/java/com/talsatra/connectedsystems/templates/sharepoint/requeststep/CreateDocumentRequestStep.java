/*
 * Uploads the document held in the file configuration value to a folder. createRequest builds a
 * POST whose body streams the document to an AddUsingPath endpoint made from the encoded folder
 * URL, the chosen file name and the overwrite flag. The request tab shows a localized note with
 * the file's name and size in place of the binary body. The context must be a
 * RequiresDigestStepContext, and mapResponse returns it unchanged.
 */
package com.talsatra.connectedsystems.templates.sharepoint.requeststep;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templates.sharepoint.HttpWriteRequestContext;
import com.talsatra.connectedsystems.templates.sharepoint.PathEncoder;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointLocalizer;
import com.talsatra.connectedsystems.templates.sharepoint.SharePointRequestFactory;
import com.talsatra.connectedsystems.templates.sharepoint.requeststep.requesttab.RequestTabFormatter;

import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;

public class CreateDocumentRequestStep implements RequestStep<RequestStepContext, RequestStepContext> {

  /**
   * Placeholders in order: encoded folder path, encoded file name, then overwrite as true or
   * false.
   */
  public static final String CREATE_FILE_ENDPOINT =  "_api/web/GetFolderByServerRelativePath(decodedurl='%s')/Files/AddUsingPath(decodedurl='%s',overwrite=%s)";

  private final RequestTabFormatter requestTabFormatter;
  private SharePointRequestFactory requestFactory;

  public CreateDocumentRequestStep(SharePointRequestFactory requestFactory) {
    this.requestFactory = requestFactory;
    this.requestTabFormatter = new RequestTabFormatter();
  }

  @Override
  public Request createRequest(RequestStepContext stepContext) throws URISyntaxException {
    // Any other context type fails here with ClassCastException.
    RequiresDigestStepContext digestStepContext = (RequiresDigestStepContext) stepContext;
    HttpPost request = createHttpPost(digestStepContext);
    SharePointLocalizer localizer = new SharePointLocalizer(digestStepContext.getExecutionContext().getDesignerLocale());
    Map<String, Object> requestTab = requestTabFormatter.createRequestTab(request, localizer);
    SimpleConfiguration integrationConfiguraton = digestStepContext.getIntegration();
    Document file = integrationConfiguraton.getValue("file");
    // Binary content is not copied into the tab; the file name and its size, rendered by
    // toBinaryUnits, are put under the localized request.body key.
    if (file != null) {
      requestTab.put(localizer.getText("request.body"), localizer.getText(
          "binaryContentNotShown",
          file.getFileName(),
          RequestTabFormatter.toBinaryUnits(file.getFileSize().intValue(), localizer))
      );
    }
    return new Request(request, requestTab);
  }

  private HttpPost createHttpPost(RequiresDigestStepContext stepContext) throws URISyntaxException {
    HttpEntity entity = createFileEntity(stepContext);
    String endpoint = createEndpoint(stepContext.getIntegration());
    HttpWriteRequestContext httpWriteRequestContext = new HttpWriteRequestContext(endpoint, stepContext)
        .body(entity);
    return requestFactory.createWriteRequest(httpWriteRequestContext);
  }

  private HttpEntity createFileEntity(RequestStepContext stepContext) {
    Document document = stepContext.getIntegration().getValue("file");
    // The document stream is wrapped rather than read here, with the file size as the declared
    // content length and an octet-stream content type.
    return new InputStreamEntity(document.getInputStream(), document.getFileSize().intValue(), ContentType.APPLICATION_OCTET_STREAM);
  }

  private String createEndpoint(SimpleConfiguration integrationConfiguration) throws URISyntaxException {
    String folderName = integrationConfiguration.getValue("folderUrl");
    String fileName = integrationConfiguration.getValue("fileName");
    // Only the folder is encoded at this point; the file name is encoded once its final form has
    // been chosen.
    folderName = PathEncoder.encodeAndReplace(folderName);

    Document file = integrationConfiguration.getValue("file");

    boolean shouldOverwrite = shouldOverwrite(integrationConfiguration);

    fileName = determineFileNameToUse(fileName, file);
    fileName = PathEncoder.encodeAndReplace(fileName);
    // For folder Shared Documents, name Report, a docx file and no overwrite value, the name
    // argument is the encoded form of Report.docx and the last part reads overwrite=false.
    return String.format(CREATE_FILE_ENDPOINT, folderName, fileName, shouldOverwrite);
  }

  private boolean shouldOverwrite(SimpleConfiguration integrationConfiguration) {
    Boolean overwrite = integrationConfiguration.getValue("overwrite");
    // An unset overwrite value counts as false, which also avoids unboxing null.
    return overwrite != null && overwrite;
  }

  private String determineFileNameToUse(String fileName, Document file) {
    // If they have specified a file name, use that if it exists.
    // Otherwise, use the original full document name(extension included).
    // If a name was provided, ensure the same document extension exists.
    // Return value is not parsed out with PathEncoder at this point - leave that for the calling function.
    if (fileName != null && !fileName.isEmpty()) {
      // Exact, case-sensitive suffix check: with extension docx, Report becomes Report.docx and
      // Report.docx is kept as it is.
      String extension = "." + file.getExtension();
      fileName = fileName.endsWith(extension) ? fileName : fileName + extension;
    } else {
      // A null or empty name falls back to the uploaded document's own file name, extension
      // included.
      fileName = file.getFileName();
    }
    return fileName;
  }

  /**
   * Returns the context unchanged.
   */
  @Override
  public RequestStepContext mapResponse(RequestStepContext context, IntegrationResponse response) {
    return context;
  }
}
