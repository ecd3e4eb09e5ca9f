/*
 * Defines the integration that creates a Google Doc holding given text inside a chosen Drive
 * folder. When the form is built, getConfiguration declares three required, expression-capable
 * fields, with text looked up through a localizer created for the designer's locale. When the
 * integration runs, execute reads the file name, parent folder ID and input text from the saved
 * configuration. It builds a CreateGoogleDocConfiguration from them and passes it to a DriveClient
 * that uses CreateGoogleDocExecutor. Whatever IntegrationResponse the client produces is returned
 * as it is.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.CreateGoogleDocConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.CreateGoogleDocExecutor;
import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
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
 * This class is used to create Google Doc in specified folder.
 */
@TemplateId(name = "CreateGoogleDocIntegration")
public class CreateGoogleDocIntegration extends SimpleIntegrationTemplate {
    
    /**
     * These strings name the form fields and are also the localizer keys for their text. The
     * parent key is "parentId", not the "parentIdForFolder" used by the folder template, so the
     * two templates look up separate strings.
     */
    static final String INPUT_TEXT = "inputText";
    static final String FILE_NAME_KEY = "docFileName";
    static final String PARENT_ID_KEY = "parentId";

    /**
     * The generics tie the client to this operation: it takes a CreateGoogleDocConfiguration,
     * produces a Drive File and runs through a CreateGoogleDocExecutor.
     */
    private final DriveClient<CreateGoogleDocConfiguration, File, CreateGoogleDocExecutor> driveClient;
    private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

    public CreateGoogleDocIntegration() {
        // The executor factory passed here decides which Drive operation the shared client
        // performs.
        driveClient = new DriveClient<>(CreateGoogleDocExecutor::create);
        localizerFactory = GoogleDriveLocalizer::createInstance;
    }

    /**
     * Constructor for tests, so the Drive client and the localizer source can be replaced.
     */
    @VisibleForTesting
    public CreateGoogleDocIntegration(
            DriveClient<CreateGoogleDocConfiguration, File, CreateGoogleDocExecutor> driveClient,
            Function<Locale, GoogleDriveLocalizer> localizerFactory) {
        this.driveClient = driveClient;
        this.localizerFactory = localizerFactory;
    }

    @Override
    protected SimpleConfiguration getConfiguration(
            SimpleConfiguration integrationConfiguration,
            SimpleConfiguration connectedSystemConfiguration, PropertyPath updatedProperty,
            ExecutionContext executionContext) {
        // The localizer is resolved from the designer locale on every call.
        GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

        // The fields appear on the form in this order: document text, file name, parent folder ID.
        // The file name has only a label, and only the parent ID carries instruction text.
        return integrationConfiguration.setProperties(
            textProperty(INPUT_TEXT)
                .label(localizer.getIntLabel(INPUT_TEXT))
                .description(localizer.getIntDescription(INPUT_TEXT))
                .isExpressionable(true)
                .isRequired(true)
                .build(),
            textProperty(FILE_NAME_KEY)
                .label(localizer.getIntLabel(FILE_NAME_KEY))
                .isExpressionable(true)
                .isRequired(true)
                .build(),
            textProperty(PARENT_ID_KEY)
                .label(localizer.getIntLabel(PARENT_ID_KEY))
                .description(localizer.getIntDescription(PARENT_ID_KEY))
                .instructionText(localizer.getIntInstructions(PARENT_ID_KEY))
                .isExpressionable(true)
                .isRequired(true)
                .build()
        );
    }

    @Override
    protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
                                          SimpleConfiguration connectedSystemConfiguration, ExecutionContext executionContext) {
        // The values are read by the same keys used to declare the fields, so renaming a key means
        // changing both places.
        String fileName = integrationConfiguration.getValue(FILE_NAME_KEY);

        String parentId = integrationConfiguration.getValue(PARENT_ID_KEY);

        String inputText = integrationConfiguration.getValue(INPUT_TEXT);

        // The builder receives the text, name and parent exactly as stored, with no trimming or
        // checks here.
        CreateGoogleDocConfiguration createGoogleDocConfiguration = CreateGoogleDocConfiguration.builder()
            .setInputText(inputText)
            .setFileName(fileName)
            .setParentId(parentId)
            .build();

        // The two-argument overload is used, so response mapping is whatever DriveClient does by
        // default.
        return driveClient.executeIntegrationOperation(
                executionContext,
                createGoogleDocConfiguration
        );
    }

}
