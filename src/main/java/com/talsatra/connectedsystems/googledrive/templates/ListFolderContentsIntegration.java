/*
 * Builds a Drive search that lists the items whose parents include one folder. The two overrides
 * are hooks of the shared query base class, which receives the Drive client and localizer factory
 * from the constructors: one hook adds the single folder-id field to the designer form, the other
 * turns the saved value into the query string.
 */
package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.QueryConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.QueryExecutor;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.TemplateId;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.google.api.services.drive.model.FileList;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

@TemplateId(name = "ListFolderContentsIntegration")
public final class ListFolderContentsIntegration extends AbstractQueryIntegration {

    /**
     * Serves as the form field's name, as the localization key for its label and instructions, and
     * as the lookup key in buildQueryToExecute, so renaming it changes all three.
     */
    static String PARENT_ID_KEY = "folderId";

    /**
     * query is 'parent_id' in parents
     */
    static String QUERY_TEMPLATE = "'%s' in parents";

    public ListFolderContentsIntegration() {
        super(new DriveClient<>(QueryExecutor::create), GoogleDriveLocalizer::createInstance);
    }

    @VisibleForTesting
    ListFolderContentsIntegration(final DriveClient<QueryConfiguration, FileList, QueryExecutor> driveClient,
                                  final Function<Locale, GoogleDriveLocalizer> localizerFactory) {
        super(driveClient, localizerFactory);
    }

    @Override
    protected List<PropertyDescriptor> getOperationSpecificPropertyDescriptors(
            final GoogleDriveLocalizer localizer) {

        // One required, expressionable text field; the base class supplies any fields shared with
        // other query integrations.
        return Collections.singletonList(
                textProperty(PARENT_ID_KEY)
                        .label(localizer.getIntLabel(PARENT_ID_KEY))
                        .instructionText(localizer.getIntInstructions(PARENT_ID_KEY))
                        .isExpressionable(true)
                        .isRequired(true)
                        .build()
        );
    }

    @Override
    protected String buildQueryToExecute(SimpleConfiguration integrationConfiguration) {
        String value = integrationConfiguration.getValue(PARENT_ID_KEY);
        // Only null falls back to the root folder; an empty string is not null and goes through
        // sanitizeInput. The id is placed between single quotes, so non-null input passes through
        // sanitizeInput first. Example: null gives "'root' in parents", and "abc" gives "'abc' in
        // parents" if sanitizing leaves it unchanged.
        value = value == null ? "root" : sanitizeInput(value);
        return String.format(QUERY_TEMPLATE, value);
    }
}
