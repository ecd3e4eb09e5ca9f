package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.copy.CopyConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.copy.CopyExecutor;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.api.services.drive.model.File;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * Copies one Drive file. Only the file ID field is marked required. The folder and the new name
 * may be left empty and are passed through as they are.
 */
@TemplateId(name = "CopyFileIntegration")
public class CopyFileIntegration extends SimpleIntegrationTemplate {

  public static final String FOLDER_ID_COPY_KEY = "folderIdCopy";
  public static final String FILE_ID_COPY_KEY = "fileIdCopy";
  public static final String FILE_NAME_COPY_KEY = "fileNameCopy";
  private final DriveClient<CopyConfiguration, File, CopyExecutor> driveClient;
  private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

  @SuppressWarnings("unused")
  public CopyFileIntegration() {
    // Delegates to the test constructor so both paths share one body. The client builds a
    // CopyExecutor through CopyExecutor::create.
    this(new DriveClient<>(CopyExecutor::create), GoogleDriveLocalizer::createInstance);
  }

  /**
   * Restricted visibility constructor to support testing of CopyFileIntegration
   */
  @VisibleForTesting
  public CopyFileIntegration(DriveClient<CopyConfiguration, File, CopyExecutor> driveClient,
      Function<Locale, GoogleDriveLocalizer> localizerFactory) {
    this.driveClient = driveClient;
    this.localizerFactory = localizerFactory;
  }

  /**
   * Provides available properties for designers to use for performing the copy operation
   */
  @Override
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
      ExecutionContext executionContext
  ) {
    // Labels, instructions and the folder description use the designer's locale.
    GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // Fields appear in this order. Only the folder field carries a description, and only the file
    // ID is required.
    return integrationConfiguration.setProperties(
        textProperty(FOLDER_ID_COPY_KEY)
            .label(localizer.getIntLabel(FOLDER_ID_COPY_KEY))
            .instructionText(localizer.getIntInstructions(FOLDER_ID_COPY_KEY))
            .description(localizer.getIntDescription(FOLDER_ID_COPY_KEY))
            .isExpressionable(true)
            .build(),
        textProperty(FILE_ID_COPY_KEY)
            .label(localizer.getIntLabel(FILE_ID_COPY_KEY))
            .instructionText(localizer.getIntInstructions(FILE_ID_COPY_KEY))
            .isExpressionable(true)
            .isRequired(true)
            .build(),
        textProperty(FILE_NAME_COPY_KEY)
            .label(localizer.getIntLabel(FILE_NAME_COPY_KEY))
            .instructionText(localizer.getIntInstructions(FILE_NAME_COPY_KEY))
            .isExpressionable(true)
            .build()
    );
  }

  /**
   * When a user defined configuration for the copy operation has been provided for the integration,
   * this method will be called with the details of that configuration as well as an appropriate
   * context for control and information about the active execution. This method defines how to
   * utilize the customized configuration in order to make a call to the external system's API to
   * carry out an "action".
   * <p>
   * The ExecutionContext provides access the to the current execution environment to pass along
   * information such as correlation ids, the Connected System configuration, or other information
   * utilized by the execute method, eg, for invoking the external system's API.
   *
   * @param integrationConfiguration        User defined configuration for the copy operation
   * @param connectedSystemConfiguration    Configuration for the connected system
   * @param executionContext Target, correlation and other information about the current execution
   * @return Successful integration response with information about the executed copy operation
   */
  @Override
  protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {

    // Values are read as entered. The optional fields may be null, and nothing is trimmed or
    // validated before they reach the builder.
    String folderCopyId = integrationConfiguration.getValue(FOLDER_ID_COPY_KEY);
    String fileCopyId = integrationConfiguration.getValue(FILE_ID_COPY_KEY);
    String fileName = integrationConfiguration.getValue(FILE_NAME_COPY_KEY);

    CopyConfiguration copyConfiguration = CopyConfiguration
        .builder().setFolderId(folderCopyId)
        .setFileId(fileCopyId)
        .setFileName(fileName)
        .build();

    // Calling Drive, mapping the copied file and handling errors are all left to the client.
    return driveClient.executeIntegrationOperation(executionContext, copyConfiguration);
  }
}
