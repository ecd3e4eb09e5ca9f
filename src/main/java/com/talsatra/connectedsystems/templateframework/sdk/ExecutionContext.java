package com.talsatra.connectedsystems.templateframework.sdk;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.services.DataSourceConnectionTester;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;

import java.beans.Transient;
import java.io.InputStream;
import java.util.Locale;
import java.util.Optional;

/**
 * This interface represents a Designer {@link ExecutionContext}.
 * It is passed into the {@link ConnectedSystemTemplate#getConfigurationDescriptor} method when a
 * Plugin Configuration Descriptor is being fetched.
 */
public interface ExecutionContext {

  /**
   * Gets the {@link Locale} of the current user's design-time session to be used for
   * internationalization where necessary.
   *
   * @return the current Designer {@link Locale} instance
   */
  Locale getDesignerLocale();

  /**
   * Gets the {@link Locale} on which this integration is executed to be used for
   * internationalization where necessary.
   *
   * @return the execution {@link Locale} instance
   */
  Locale getExecutionLocale();

  /**
   * Whether diagnostic logging is enabled for this connected system.
   *
   * @return A boolean indicating whether diagnostic logging is enabled
   */
  boolean isDiagnosticsEnabled();

  /**
   * Whether the execution context has access to the connected system.
   *
   * @return boolean indicating whether the connected system can be accessed
   */
  boolean hasAccessToConnectedSystem();

  /**
   * Get proxy configuration data.
   *
   * @return Proxy configuration data
   */
  ProxyConfigurationData getProxyConfigurationData();

  /**
   * Returns the authentication token.
   * For OAuth2 flow, this will be an access token.
   * This will be empty for all other authentication methods.
   * @return the authentication token.
   */
  Optional<String> getAccessToken();

  /**
   * Returns the attempt number of current execution.
   * @return the attempt number for current execution. 1 for first execution.
   */
  int getAttemptNumber();

  /**
   * Returns the service used to download a document into a folder.
   * The default implementation does not support downloads.
   *
   * @return a {@link DocumentDownloadService}
   */
  @Transient
  default DocumentDownloadService getDocumentDownloadService() {
    // A new anonymous service is returned on every call. A context that supports downloads must
    // override this method.
    return new DocumentDownloadService() {
      @Override
      public Document downloadDocument(final InputStream inputStream, final Long folder, final String filename) {
        // This fails for every stream, folder and file name, so nothing is ever downloaded through
        // this default.
        throw new UnsupportedOperationException("Document download not supported");
      }
    };
  }

  /**
   * Returns the configuration used to retrieve plugin property values.
   * The default implementation gives no access to any property.
   *
   * @return a {@link PluginConfiguration}
   */
  @Transient
  default PluginConfiguration getPluginConfiguration() {
    // A new anonymous configuration is returned on every call. Property access only works where
    // the context overrides this method.
    return new PluginConfiguration() {
      @Override
      public Object getProperty(final String key) {
        // Every key throws, so no property can be read through this default.
        throw new UnsupportedOperationException("Plugin configuration not accessible.");
      }
    };
  }

  /**
   * Returns the service used to test data source connections.
   * The default implementation gives no access to a tester.
   *
   * @return a {@link DataSourceConnectionTester}
   */
  @Transient
  default DataSourceConnectionTester getDataSourceConnectionTester() {
    // A new anonymous tester is returned on every call. Connection tests only work where the
    // context overrides this method.
    return new DataSourceConnectionTester() {
      @Override
      public String testConnection(final String url, final String username, final String password, final String reservedDriverClass) {
        // This throws for any URL, credentials and driver class, and no connection is ever
        // attempted.
        throw new UnsupportedOperationException("Data source connection tester not accessible.");
      }
    };
  }

}
