/*
 * Runs a Drive search whose query text the designer writes in full. Like the folder-listing
 * integration, it passes its client and localizer factory to the shared query base class and fills
 * that class's two hooks: one adds a single query field to the form, the other hands the saved
 * value back as the query string.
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

/**
 * Integration for running a query against Google Drive
 */
@TemplateId(name = "QueryIntegration")
public final class QueryIntegration extends AbstractQueryIntegration {

    /**
     * Names the form field, keys its label and description in the localizer, and is the lookup key
     * in buildQueryToExecute.
     */
    static final String QUERY_KEY = "query";
    DriveClient<QueryConfiguration, FileList, QueryExecutor> driveClient;

    public QueryIntegration() {
        super(new DriveClient<>(QueryExecutor::create), GoogleDriveLocalizer::createInstance);
    }

    @VisibleForTesting
    QueryIntegration(final DriveClient<QueryConfiguration, FileList, QueryExecutor> driveClient,
                     final Function<Locale, GoogleDriveLocalizer> localizerFactory) {
        super(driveClient, localizerFactory);
    }

    @Override
    protected List<PropertyDescriptor> getOperationSpecificPropertyDescriptors(
            final GoogleDriveLocalizer localizer) {

        // One required, expressionable text field. The placeholder shows Drive's query syntax as a
        // full example clause rather than a bare search term.
        return Collections.singletonList(
                textProperty(QUERY_KEY)
                        .label(localizer.getIntLabel(QUERY_KEY))
                        .description(localizer.getIntDescription(QUERY_KEY))
                        .isRequired(true)
                        .placeholder("fullText contains 'QuarterlyReport'")
                        .isExpressionable(true)
                        .build()
        );
    }

    @Override
    protected String buildQueryToExecute(SimpleConfiguration integrationConfiguration) {
        // The value is returned exactly as entered, without sanitizeInput, because it is the whole
        // query and not a piece embedded in a template.
        return integrationConfiguration.getValue(QUERY_KEY);
    }
}
