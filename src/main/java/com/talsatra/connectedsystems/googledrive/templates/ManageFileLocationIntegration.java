/*
 * Collects a file id and two folder-id texts and passes them to a Drive client operation built
 * from ManageFileLocationExecutor::create. getConfiguration defines the three designer fields,
 * with labels localized for the designer's locale. execute refuses to run when both folder fields
 * are empty and returns a localized error response instead of throwing. Otherwise it packs all
 * three raw values into a ManageFileLocationConfiguration and returns whatever the client
 * produces.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.ManageFileLocationConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.ManageFileLocationExecutor;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.google.api.services.drive.model.File;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.Locale;
import java.util.function.Function;

@TemplateId(name = "ManageFileLocationIntegration")
public class ManageFileLocationIntegration extends SimpleIntegrationTemplate {
    /**
     * Each key names a form field, serves as its localization key, and is the key execute reads
     * the value back with.
     */
    public static final String PARENT_FOLDER_ID_KEY = "parentFoldersIds";
    public static final String DESTINATION_FOLDER_ID_KEY = "destinationFoldersIds";
    public static final String FILE_ID_KEY = "fileId";
    /**
     * Localization key for both the title and the message of the error returned when neither
     * folder field is filled.
     */
    public static final String FOLDER_IDS_INPUT_VALIDATION_ERROR = "error.folderIDsInputValidationError";

    /**
     * The client is typed to this operation's configuration, executor and Drive File result, so it
     * accepts only a ManageFileLocationConfiguration.
     */
    private final DriveClient<ManageFileLocationConfiguration, File, ManageFileLocationExecutor> driveClient;
    private final Function<Locale, GoogleDriveLocalizer> localizerFactory;
    
    /**
     * Constructor used by Talsatra
     */
    public ManageFileLocationIntegration() {
        this.driveClient = new DriveClient<>(ManageFileLocationExecutor::create);
        this.localizerFactory = GoogleDriveLocalizer::createInstance;
    }

    /**
     * Alternative constructor used during testing to allow for mocks
     */
    @VisibleForTesting
    public ManageFileLocationIntegration(
            final DriveClient<ManageFileLocationConfiguration, File, ManageFileLocationExecutor> driveClient,
            final Function<Locale, GoogleDriveLocalizer> localizerFactory) {
        this.driveClient = driveClient;
        this.localizerFactory = localizerFactory;
    }

    @Override
    protected SimpleConfiguration getConfiguration(
            final SimpleConfiguration integrationConfiguration,
            final SimpleConfiguration connectedSystemConfiguration,
            final PropertyPath updatedProperty,
            final ExecutionContext executionContext) {
        // The localizer is built on each call from the designer's locale rather than stored, so
        // labels follow whoever is editing.
        final GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        // Only the file id is marked required; either folder field may be left blank here, but
        // execute rejects a run where both are blank.
        return integrationConfiguration.setProperties(
                textProperty(FILE_ID_KEY)
                        .label(localizer.getIntLabel(FILE_ID_KEY))
                        .instructionText(localizer.getIntInstructions(FILE_ID_KEY))
                        .isRequired(true)
                        .isExpressionable(true)
                        .build(),
                textProperty(PARENT_FOLDER_ID_KEY)
                        .label(localizer.getIntLabel(PARENT_FOLDER_ID_KEY))
                        .instructionText(localizer.getIntInstructions(PARENT_FOLDER_ID_KEY))
                        .isExpressionable(true)
                        .build(),
                textProperty(DESTINATION_FOLDER_ID_KEY)
                        .label(localizer.getIntLabel(DESTINATION_FOLDER_ID_KEY))
                        .instructionText(localizer.getIntInstructions(DESTINATION_FOLDER_ID_KEY))
                        .isExpressionable(true)
                        .build());
    }

    @Override
    protected IntegrationResponse execute(
            final SimpleConfiguration integrationConfiguration,
            final SimpleConfiguration connectedSystemConfiguration,
            final ExecutionContext executionContext) {
        final String parentFolderIds = integrationConfiguration.getValue(PARENT_FOLDER_ID_KEY);
        final String destinationFolderIds = integrationConfiguration.getValue(DESTINATION_FOLDER_ID_KEY);
        // The check runs before any configuration is built, so the client is never called when
        // both folder fields are null or empty.
        if (areBothFolderIdTextFieldsEmpty(parentFolderIds, destinationFolderIds)) {
            return getInputValidationError(executionContext);
        }
        
        // These lookups use the same keys as above and yield the same values. Nulls and empty
        // strings pass to the builder unchanged: with parent "" and destination "x", the check
        // passes and the builder receives "" and "x". The file id is not checked here.
        final ManageFileLocationConfiguration.Builder builder = ManageFileLocationConfiguration.builder();
        final String parentFolderId = integrationConfiguration.getValue(PARENT_FOLDER_ID_KEY);
        builder.setParentFolderIds(parentFolderId);
        final String destinationFolderId = integrationConfiguration.getValue(DESTINATION_FOLDER_ID_KEY);
        builder.setDestinationFolderIds(destinationFolderId);
        final String fileId = integrationConfiguration.getValue(FILE_ID_KEY);
        builder.setFileId(fileId);
        final ManageFileLocationConfiguration manageFileLocationConfiguration = builder.build();
        return driveClient.executeIntegrationOperation(executionContext, manageFileLocationConfiguration);
    }

    /**
     * Null and "" both count as empty, but whitespace such as "  " does not, so a blank-looking
     * field passes the check.
     */
    private boolean areBothFolderIdTextFieldsEmpty(final String parentFolderIds, final String destinationFolderIds) {
        return Strings.isNullOrEmpty(parentFolderIds) && Strings.isNullOrEmpty(destinationFolderIds);
    }

    /**
     * Builds a localized error response with no Drive call, using the designer's locale like
     * getConfiguration.
     */
    private IntegrationResponse getInputValidationError(final ExecutionContext executionContext) {
        final GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        final IntegrationError error = IntegrationError.builder()
                .title(localizer.getTitle(FOLDER_IDS_INPUT_VALIDATION_ERROR))
                .message(localizer.getMessage(FOLDER_IDS_INPUT_VALIDATION_ERROR))
                .build();
        return IntegrationResponse.forError(error).build();
    }

}
