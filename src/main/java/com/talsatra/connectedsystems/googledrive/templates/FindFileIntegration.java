/*
 * Searches Google Drive for files whose full text contains a given string, as a subclass of
 * AbstractQueryIntegration. This class contributes only the search-text field and the query
 * string; form assembly and running the query come from the base class. For example, the input
 * report becomes fullText contains 'report' after sanitizeInput processes it.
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

@TemplateId(name = "FindFileIntegration")
public final class FindFileIntegration extends AbstractQueryIntegration {

  /**
   * The field key and localizer key for the search text.
   */
  static String FULL_TEXT_KEY = "fullText";
  /**
   * The %s lands between single quotes, which is why the value passes through sanitizeInput first.
   */
  static String QUERY_TEMPLATE = "fullText contains '%s'";

  public FindFileIntegration() {
    // The default client runs QueryExecutor and yields a Drive FileList.
    super(new DriveClient<QueryConfiguration, FileList, QueryExecutor>(QueryExecutor::create), GoogleDriveLocalizer::createInstance);
  }

  /**
   * Package-private constructor for tests that inject a client and localizer factory.
   */
  @VisibleForTesting
  FindFileIntegration(DriveClient<QueryConfiguration, FileList, QueryExecutor> driveClient,
      Function<Locale, GoogleDriveLocalizer> localizerFactory) {
    super(driveClient, localizerFactory);
  }

  /**
   * Returns one required, expression-capable text field for the search string.
   */
  @Override
  protected List<PropertyDescriptor> getOperationSpecificPropertyDescriptors(GoogleDriveLocalizer localizer) {
    final PropertyDescriptor queryDescriptor =
            textProperty(FULL_TEXT_KEY)
                    .label(localizer.getIntLabel(FULL_TEXT_KEY))
                    .description(localizer.getIntDescription(FULL_TEXT_KEY))
                    .isExpressionable(true)
                    .isRequired(true)
                    .build();

    return Collections.singletonList(queryDescriptor);
  }

  @Override
  protected String buildQueryToExecute(SimpleConfiguration integrationConfiguration) {
    // This value comes from the required full-text field defined above.
    String value = integrationConfiguration.getValue(FULL_TEXT_KEY);
    return String.format(QUERY_TEMPLATE, sanitizeInput(value));
  }
}
