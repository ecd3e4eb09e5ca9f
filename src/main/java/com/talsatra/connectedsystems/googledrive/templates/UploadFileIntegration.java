/*
 * Uploads one document to Drive through a client whose executor comes from
 * UploadFileExecutor::create. getConfiguration defines three designer fields: an optional parent
 * id, an optional file name, and a required document, with text localized for the designer's
 * locale. execute reads those values, fills in a missing name from the document itself, and packs
 * everything into an UploadFileConfiguration. It returns the client's response without changing
 * it.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.UploadFileConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.UploadFileExecutor;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.google.api.services.drive.model.File;
import com.google.common.annotations.VisibleForTesting;

import java.util.Locale;
import java.util.function.Function;

/**
 * Integration for uploading a new file to Google Drive
 *
 */
@TemplateId(name = "UploadFileIntegration")
public class UploadFileIntegration extends SimpleIntegrationTemplate {
    /**
     * Each key names a form field, serves as its localization key, and is the key execute reads
     * the value back with.
     */
    static final String PARENT_ID_KEY = "parentId";
    static final String FILE_NAME_KEY = "fileName";
    static final String FILE_KEY = "file";

    /**
     * Typed to the upload configuration, executor and Drive File result, so this client only
     * accepts UploadFileConfiguration.
     */
    private final DriveClient<UploadFileConfiguration, File, UploadFileExecutor> driveClient;
    private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

    /**
     * Constructor used by Talsatra
     */
    public UploadFileIntegration() {
        this.driveClient = new DriveClient<>(UploadFileExecutor::create);
        this.localizerFactory = GoogleDriveLocalizer::createInstance;
    }

    /**
     * Alternative constructor used during testing to allow for mocks
     */
    @VisibleForTesting
    public UploadFileIntegration(
            final DriveClient<UploadFileConfiguration, File, UploadFileExecutor> driveClient,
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

        // The localizer is built per call from the designer's locale, so labels and descriptions
        // follow whoever is editing.
        final GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());
        // Only the document is required. The parent id and file name may be left empty, which is
        // why execute handles a missing name.
        return integrationConfiguration.setProperties(
                textProperty(PARENT_ID_KEY)
                        .label(localizer.getIntLabel(PARENT_ID_KEY))
                        .description(localizer.getIntDescription(PARENT_ID_KEY))
                        .instructionText(localizer.getIntInstructions(PARENT_ID_KEY))
                        .isExpressionable(true)
                        .build(),
                textProperty(FILE_NAME_KEY)
                        .label(localizer.getIntLabel(FILE_NAME_KEY))
                        .description(localizer.getIntDescription(FILE_NAME_KEY))
                        .isExpressionable(true)
                        .build(),
                documentProperty(FILE_KEY)
                        .label(localizer.getIntLabel(FILE_KEY))
                        .isExpressionable(true)
                        .isRequired(true)
                        .build());
    }

    @Override
    protected IntegrationResponse execute(
            final SimpleConfiguration integrationConfiguration,
            final SimpleConfiguration connectedSystemConfiguration,
            final ExecutionContext executionContext) {

        // The document field is read as a framework Document. It is marked required, and its file
        // name is the fallback below.
        final Document document = integrationConfiguration.getValue(FILE_KEY);

        // Only null triggers the fallback. An empty string is kept as the name, so a blank but
        // non-null field does not inherit the document's name.
        String fileName = integrationConfiguration.getValue(FILE_NAME_KEY);
        fileName = fileName == null ? document.getFileName() : fileName; // Use framework's file name if not specified

        // Passed on as read, null included; no default folder is chosen here, unlike the
        // folder-listing integration's fallback to root.
        final String parentId = integrationConfiguration.getValue(PARENT_ID_KEY);

        // All three values go into one immutable configuration that the client hands to the upload
        // executor.
        final UploadFileConfiguration uploadFileConfiguration = UploadFileConfiguration.builder()
                .setDocument(document)
                .setFileName(fileName)
                .setParentId(parentId)
                .build();

        // Any success or error is whatever the client returns; this method adds no handling of its
        // own.
        return driveClient.executeIntegrationOperation(executionContext, uploadFileConfiguration);
    }
}
