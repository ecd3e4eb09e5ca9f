// Stand-in: the execution context that the Talsatra platform hands to templates.
package stubs.host;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.PluginConfiguration;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * Designer and execution locale en_US, no proxy, diagnostics on, and what the job gives: the
 * access token, the attempt number, the plug-in properties and the document store.
 */
public final class HostExecutionContext implements ExecutionContext {

  private final Optional<String> accessToken;
  private final int attemptNumber;
  private final Map<String, Object> pluginProperties;
  private final HostDocuments documents;

  /**
   * @param accessToken the OAuth access token, or empty
   * @param attemptNumber 1, or 2 when the execution is run again after an expired token
   * @param pluginProperties what {@link #getPluginConfiguration()} answers
   * @param documents where downloaded documents go
   */
  public HostExecutionContext(final Optional<String> accessToken, final int attemptNumber,
                              final Map<String, Object> pluginProperties, final HostDocuments documents) {
    this.accessToken = accessToken;
    this.attemptNumber = attemptNumber;
    this.pluginProperties = pluginProperties;
    this.documents = documents;
  }

  @Override
  public Locale getDesignerLocale() {
    return Locale.US;
  }

  @Override
  public Locale getExecutionLocale() {
    return Locale.US;
  }

  @Override
  public boolean isDiagnosticsEnabled() {
    return true;
  }

  @Override
  public boolean hasAccessToConnectedSystem() {
    return true;
  }

  @Override
  public ProxyConfigurationData getProxyConfigurationData() {
    return NO_PROXY;
  }

  @Override
  public Optional<String> getAccessToken() {
    return accessToken;
  }

  @Override
  public int getAttemptNumber() {
    return attemptNumber;
  }

  @Override
  public DocumentDownloadService getDocumentDownloadService() {
    return documents;
  }

  @Override
  public PluginConfiguration getPluginConfiguration() {
    return pluginProperties::get;
  }

  /**
   * The platform's proxy settings when no proxy is configured.
   */
  private static final ProxyConfigurationData NO_PROXY = new ProxyConfigurationData() {
    @Override
    public boolean isEnabled() {
      return false;
    }

    @Override
    public String getHost() {
      return null;
    }

    @Override
    public int getPort() {
      return -1;
    }

    @Override
    public boolean isAuthRequired() {
      return false;
    }

    @Override
    public String getUsername() {
      return null;
    }

    @Override
    public String getPassword() {
      return null;
    }

    @Override
    public String[] getExcludedHosts() {
      return new String[0];
    }

    @Override
    public boolean isExcludedHost(final String url) {
      return false;
    }
  };
}
