package com.talsatra.connectedsystems.googledrive.templates;

import com.talsatra.connectedsystems.googledrive.shared.DriveClient;
import com.talsatra.connectedsystems.googledrive.shared.GoogleDriveLocalizer;
import com.talsatra.connectedsystems.googledrive.shared.QueryConfiguration;
import com.talsatra.connectedsystems.googledrive.shared.QueryExecutor;
import com.talsatra.connectedsystems.simplified.sdk.SimpleIntegrationTemplate;
import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationResponse;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanDisplayMode;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.BooleanPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.IntegerPropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyPath;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.RefreshPolicy;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TextPropertyDescriptor;
import com.google.api.services.drive.model.FileList;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * This integration is narrowly tailored for an implementation which leverages the QueryExecutor.
 */
abstract class AbstractQueryIntegration extends SimpleIntegrationTemplate {

  /**
   * The following values are used throughout QueryConfig as well as for the pagination property
   * descriptors.
   */
  public static final int DEFAULT_PAGE_SIZE = 100;
  /**
   * Used only as the input hint of the page token field and never sent to Drive.
   */
  public static final String PAGE_TOKEN_PLACEHOLDER = "~!!~AI9FV7Qu36ZDI7zc...6ZyJ8-tX7g==";
  /**
   * Also serves as the default per-file field list, which FIELDS_TEMPLATE wraps into
   * DEFAULT_FIELDS.
   */
  public static final String FILE_METADATA_PLACEHOLDER = "id, name, mimeType";
  static final String FILE_METADATA_KEY = "fileMetadata";
  static final String PAGING_CONFIG_KEY = "pagingConfig";
  static final String PAGE_SIZE_KEY = "pageSize";
  static final String PAGE_TOKEN_KEY = "pageToken";
  /**
   * The Drive fields mask. nextPageToken and incompleteSearch are always requested so callers can
   * page and detect partial results, and %s takes the per-file fields. For example, "id, name"
   * gives "nextPageToken, incompleteSearch, files(id, name)".
   */
  static final String FIELDS_TEMPLATE = "nextPageToken, incompleteSearch, files(%s)";
  /**
   * Computed once when the class loads, giving "nextPageToken, incompleteSearch, files(id, name,
   * mimeType)".
   */
  static final String DEFAULT_FIELDS = String.format(FIELDS_TEMPLATE, FILE_METADATA_PLACEHOLDER);
  private final DriveClient<QueryConfiguration, FileList, QueryExecutor> driveClient;
  /**
   * Kept as a function so a localizer is built per designer locale, and tests can supply their
   * own.
   */
  private final Function<Locale, GoogleDriveLocalizer> localizerFactory;

  @SuppressWarnings("unused")
  protected AbstractQueryIntegration() {
    // The client builds a QueryExecutor through QueryExecutor::create for each configured query.
    driveClient = new DriveClient<>(QueryExecutor::create);
    localizerFactory = GoogleDriveLocalizer::createInstance;
  }

  /**
   * Restricted visibility constructor to support testing of AbstractQueryIntegration
   */
  @VisibleForTesting
  protected AbstractQueryIntegration(
      DriveClient<QueryConfiguration, FileList, QueryExecutor> driveClient,
      Function<Locale, GoogleDriveLocalizer> localizerFactory) {
    this.driveClient = driveClient;
    this.localizerFactory = localizerFactory;
  }

  /**
   * Provides available properties for designers to use for performing the list files operation
   */
  @Override
  protected SimpleConfiguration getConfiguration(
      SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      PropertyPath updatedProperty,
      ExecutionContext executionContext) {
    // Labels and instructions use the designer's locale.
    GoogleDriveLocalizer localizer = localizerFactory.apply(executionContext.getDesignerLocale());

    // Read on every configuration pass. Because the checkbox refreshes ALWAYS, toggling it
    // immediately shows or hides the page size and token fields.
    boolean isPagingEnabled = isPagingEnabled(integrationConfiguration);

    return integrationConfiguration.setProperties(
        compilePropertyDescriptors(isPagingEnabled, localizer));
  }

  /**
   * Returns the array of property descriptors required for the query operations
   * (query/listFiles/listChildren).
   *
   * @param isPagingEnabled Are paging configuration options enabled
   * @return array of property descriptors representing required configuration options
   */
  @VisibleForTesting
  PropertyDescriptor[] compilePropertyDescriptors(boolean isPagingEnabled,
      GoogleDriveLocalizer localizer) {

    // Build up property descriptor list from described options
    List<PropertyDescriptor> propertyDescriptors = getAbstractQueryPropertyDescriptors(
        isPagingEnabled, localizer);

    // Insert operation specific descriptors into the first position of the abstract descriptors
    propertyDescriptors.addAll(0, getOperationSpecificPropertyDescriptors(localizer));

    return propertyDescriptors.toArray(new PropertyDescriptor[propertyDescriptors.size()]);
  }

  /**
   * Returns a list of property descriptors for the concrete operation.
   *
   * @param localizer Translation Localizer
   * @return list of property descriptors
   */
  protected abstract List<PropertyDescriptor> getOperationSpecificPropertyDescriptors(
      GoogleDriveLocalizer localizer);

  // Conditionally shows paging related property descriptors based on whether
  // pagingConfig is enabled
  private List<PropertyDescriptor> getAbstractQueryPropertyDescriptors(boolean isPagingEnabled,
      GoogleDriveLocalizer localizer) {
    // Wrapped in an ArrayList because the caller inserts operation-specific descriptors at index
    // 0. The fixed-size list from Arrays.asList would throw UnsupportedOperationException on
    // addAll.
    return new ArrayList<>(
        Arrays.asList(
            textProperty(FILE_METADATA_KEY)
                .label(localizer.getIntLabel(FILE_METADATA_KEY))
                .instructionText(localizer.getIntInstructions(FILE_METADATA_KEY))
                .placeholder(FILE_METADATA_PLACEHOLDER)
                .isExpressionable(true).build(),
            // Pagination controls
            booleanProperty(PAGING_CONFIG_KEY)
                .label(localizer.getIntLabel(PAGING_CONFIG_KEY))
                .displayMode(BooleanDisplayMode.CHECKBOX)
                .isExpressionable(false)
                .refresh(RefreshPolicy.ALWAYS)
                .build(),
            integerProperty(PAGE_SIZE_KEY)
                .label(localizer.getIntLabel(PAGE_SIZE_KEY))
                .instructionText(localizer.getIntInstructions(PAGE_SIZE_KEY))
                .placeholder(String.valueOf(DEFAULT_PAGE_SIZE))
                .isExpressionable(true)
                .refresh(RefreshPolicy.ALWAYS)
                .isHidden(!isPagingEnabled)
                .build(),
            textProperty(PAGE_TOKEN_KEY)
                .label(localizer.getIntLabel(PAGE_TOKEN_KEY))
                .instructionText(localizer.getIntInstructions(PAGE_TOKEN_KEY))
                .description(localizer.getIntDescription(PAGE_TOKEN_KEY))
                .placeholder(PAGE_TOKEN_PLACEHOLDER)
                .isRequired(false)
                .isExpressionable(true)
                .refresh(RefreshPolicy.ALWAYS)
                .isHidden(!isPagingEnabled)
                .build())
    );
  }

  /**
   * Boolean.TRUE.equals treats an unset (null) checkbox as disabled without a separate null check.
   */
  private boolean isPagingEnabled(SimpleConfiguration integrationConfiguration) {
    return Boolean.TRUE.equals(integrationConfiguration.getValue(PAGING_CONFIG_KEY));
  }

  /**
   * Returns the query necessary for the concrete class.
   *
   * @param integrationConfiguration User defined configuration for the list files operation
   * @return Query to pass to Google Drive.
   */
  protected abstract String buildQueryToExecute(SimpleConfiguration integrationConfiguration);

  /**
   * Escapes backslashes and single quotes in the search input string.
   *
   * @param searchTerm Value to be sanitized
   * @return Value after sanitization
   */
  protected String sanitizeInput(String searchTerm) {
    // Backslashes must be escaped before quotes. Otherwise the backslash added in front of each
    // quote would itself be doubled. For example, O'Brien\x becomes O\'Brien\\x. A null term
    // throws NullPointerException.
    return searchTerm.replace("\\", "\\\\").replace("'", "\\'");
  }

  /**
   * When a user defined configuration for the list files operation has been provided for the
   * integration, this method will be called with the details of that configuration as well as an
   * appropriate context for control and information about the active execution. This method defines
   * how to utilize the customized configuration in order to make a call to the external system's
   * API to carry out an "action".
   * <p>
   * The ExecutionContext provides access the to the current execution environment to pass along
   * information such as correlation ids, the Connected System configuration, or other information
   * utilized by the execute method, eg, for invoking the external system's API.
   *
   * @param integrationConfiguration        User defined configuration for the list files operation
   * @param connectedSystemConfiguration    Configuration for the connected system
   * @param executionContext Target, correlation and other information about the current execution
   * @return Successful integration response with information about the executed list files
   * operation
   */
  @Override
  protected IntegrationResponse execute(SimpleConfiguration integrationConfiguration,
      SimpleConfiguration connectedSystemConfiguration,
      ExecutionContext executionContext) {

    String query = buildQueryToExecute(integrationConfiguration);

    // The default page size is set first and overridden only when paging is enabled. With the
    // checkbox off, every query uses 100 and no page token.
    QueryConfiguration.Builder queryConfigBuilder = QueryConfiguration.builder()
        .setPageSize(DEFAULT_PAGE_SIZE)
        .setQuery(query)
        .setFields(getFieldsToReturnOrDefault(integrationConfiguration));

    // Paging values are only applied when paging is enabled
    if (isPagingEnabled(integrationConfiguration)) {
      queryConfigBuilder.setPageSize(getPageSize(integrationConfiguration));
      // Passed exactly as entered, with no trimming or validation here.
      queryConfigBuilder.setPageToken(
          (String) integrationConfiguration.getValue(PAGE_TOKEN_KEY));
    }

    // Executor creation, the Drive call and response building are all handed to the client.
    return driveClient.executeIntegrationOperation(executionContext, queryConfigBuilder.build());
  }

  /**
   * The page size field is an integer property, so the stored value is an Integer or null. No
   * range check happens here.
   */
  private int getPageSize(SimpleConfiguration config) {
    Integer pageSize = (Integer) config.getValue(PAGE_SIZE_KEY);

    // Fall back to the default page size when none is configured
    return pageSize == null ? DEFAULT_PAGE_SIZE : pageSize;
  }

  /**
   * Ensures that the user-provided metadata fields are properly formatted to be sent to the Google
   * Drive API. Metadata fields are comma-separated and are contained within a parent JsonPath
   * "files".
   */
  private String getFieldsToReturnOrDefault(SimpleConfiguration config) {
    // Whitespace-only input counts as empty, so "  " gives DEFAULT_FIELDS. Other text is inserted
    // as typed, so "id,size" becomes "nextPageToken, incompleteSearch, files(id,size)".
    String fields = (String) config.getValue(FILE_METADATA_KEY);

    boolean isNullEmptyOrWhitespace = Strings.isNullOrEmpty(fields) || fields.trim().isEmpty();

    return isNullEmptyOrWhitespace ? DEFAULT_FIELDS : String.format(FIELDS_TEMPLATE, fields);
  }
}
