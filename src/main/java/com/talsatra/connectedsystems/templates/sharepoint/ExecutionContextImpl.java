/*
 * Delegates every ExecutionContext query to a wrapped context except the access token, which it
 * replaces with the one given at construction. Code that takes an ExecutionContext then sees the
 * new token with unchanged locales, proxy settings and services.
 */
package com.talsatra.connectedsystems.templates.sharepoint;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;

import java.util.Locale;
import java.util.Optional;

/**
 * Overridden api class wrapping ExecutionContext allowing for customized access token at dynamic
 * template execution time
 */
public class ExecutionContextImpl implements ExecutionContext {

  private final ExecutionContext executionContext;
  private final String accessToken;

  public ExecutionContextImpl(ExecutionContext executionContext, String accessToken) {
    this.executionContext = executionContext;
    this.accessToken = accessToken;
  }

  @Override
  public Locale getDesignerLocale() {
    return executionContext.getDesignerLocale();
  }

  @Override
  public Locale getExecutionLocale() {
    return executionContext.getExecutionLocale();
  }

  @Override
  public boolean isDiagnosticsEnabled() {
    return executionContext.isDiagnosticsEnabled();
  }

  @Override
  public boolean hasAccessToConnectedSystem() {
    return executionContext.hasAccessToConnectedSystem();
  }

  @Override
  public ProxyConfigurationData getProxyConfigurationData() {
    return executionContext.getProxyConfigurationData();
  }

  @Override
  public Optional<String> getAccessToken() {
    // Optional.of throws NullPointerException when the stored token is null, so the constructor
    // must receive a non-null token.
    return Optional.of(accessToken);
  }

  /**
   * Not one of the delegated calls: always reports zero without asking the wrapped context.
   */
  public int getAttemptNumber() {
    return 0;
  }

  @Override
  public DocumentDownloadService getDocumentDownloadService() {
    return executionContext.getDocumentDownloadService();
  }
}
