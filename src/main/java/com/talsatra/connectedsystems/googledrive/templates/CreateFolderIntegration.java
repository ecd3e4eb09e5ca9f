/*
 * Defines the integration that creates a Google Drive folder under a parent folder. The designer
 * form is built in getConfiguration, with labels and help text looked up in the designer's locale
 * under the same keys that name the fields. At run time, execute reads the folder name and parent
 * ID from the saved configuration and packs them into an UploadFolderConfiguration. It hands that
 * configuration to a DriveClient built around UploadFolderExecutor, and the client's response is
 * returned unchanged.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.UploadFolderConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.UploadFolderExecutor;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.google.api.services.drive.model.File;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * This class is used to create a Google Drive folder under the given parent.
 */
@TemplateId(name = "CreateFolderIntegration")
public class CreateFolderIntegration extends SimpleIntegrationTemplate {

  /**
   * MIME type that Google Drive gives to folder items, exposed publicly for other code to use.
   */
  public static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";

  /**
   * Each key serves twice: as the configuration field name and as the lookup key for the localized
   * label, description and instructions.
   */
  static final String PARENT_ID_KEY = "parentIdForFolder";
  static final String FOLDER_NAME_KEY = "folderName";

  /**
   * The client is typed by the configuration it takes, the Drive File it yields and the executor
   * that runs the request.
   */
  private final DriveClient<UploadFolderConfiguration, File, UploadFolderExecutor> driveClient;
  private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

  public CreateFolderIntegration() {
    // The production client gets UploadFolderExecutor::create as the factory for the executor that
    // performs the upload.
    driveClient = new DriveClient<>(UploadFolderExecutor::create);
    localizerFactory = GoogleDriveLocalizer::createInstance;
  }

  /**
   * Lets tests inject a stubbed client and localizer factory instead of the real ones.
   */
  @VisibleForTesting
  public CreateFolderIntegration(DriveClient<UploadFolderConfiguration, File, UploadFolderExecutor> driveClient, Function<Locale, GoogleDriveLocalizer> localizerFactory) {
    this.driveClient = driveClient;
    this.localizerFactory = localizerFactory;
  }

  @Override
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext
  ) {
    // A localizer is created on each call, so the form text follows whatever locale the current
    // designer uses.
    final GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // Neither field sets isRequired, and only the parent ID gets instruction text; both fields
    // accept expressions.
    return integrationConfiguration.setProperties(
        textProperty(PARENT_ID_KEY)
            .label(localizer.getIntLabel(PARENT_ID_KEY))
            .description(localizer.getIntDescription(PARENT_ID_KEY))
            .instructionText(localizer.getIntInstructions(PARENT_ID_KEY))
            .isExpressionable(true)
            .build(),
        textProperty(FOLDER_NAME_KEY)
            .label(localizer.getIntLabel(FOLDER_NAME_KEY))
            .description(localizer.getIntDescription(FOLDER_NAME_KEY))
            .isExpressionable(true)
            .build()
    );
  }

  @Override
  protected IntegrationResponse execute(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext
  ) {
    // Either value can be null when the designer left the field empty, since neither is marked
    // required.
    String folderName = integrationConfiguration.getValue(FOLDER_NAME_KEY);

    String parentId = integrationConfiguration.getValue(PARENT_ID_KEY);

    UploadFolderConfiguration uploadFolderConfiguration = UploadFolderConfiguration.builder()
        .setFolderName(folderName)
        .setParentId(parentId)
        .build();

    // Any error handling and the shape of the response are left to the drive client.
    return driveClient.executeIntegrationOperation(
        executionContext,
        uploadFolderConfiguration
    );
  }
}
