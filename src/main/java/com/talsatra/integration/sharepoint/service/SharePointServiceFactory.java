/*
 * Creates a new SharePointService for each request. It combines collaborators shared across
 * requests, injected once, with the per-request settings: system key, timeout, retries and the
 * per-user flag.
 */
package com.talsatra.integration.sharepoint.service;

import com.talsatra.integration.core.content.ContentManager;
import com.talsatra.integration.core.converter.json.JsonToTypedValueConverter;
import com.talsatra.integration.sharepoint.SharepointIntegrationHandler;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import dagger.Lazy;

import javax.inject.Inject;

public class SharePointServiceFactory {
  private final ContentManager manager;
  private final JsonToTypedValueConverter converter;
  private final SharepointIntegrationHandler sharePointIntegrationHandler;
  /**
   * Wrapping the store in Lazy delays fetching it from the graph until the first
   * createSharePointService call. Later get calls return the same instance.
   */
  private final Lazy<SecureCredentialsStore> secureCredentialsStore;

  @Inject
public SharePointServiceFactory(ContentManager manager, JsonToTypedValueConverter converter,
	  SharepointIntegrationHandler sharePointIntegrationHandler, Lazy<SecureCredentialsStore> secureCredentialsStore) {
    this.manager = manager;
    this.converter = converter;
    this.sharePointIntegrationHandler = sharePointIntegrationHandler;
    this.secureCredentialsStore = secureCredentialsStore;
  }

  /**
   * Each call builds a new service, and that service's constructor resolves credentials, so
   * credentials are looked up again on every call.
   */
  public SharePointService createSharePointService(String externalSystemKey, int timeout, int retries, Boolean usePerUserCredentials) {
    return new SharePointService(secureCredentialsStore.get(), manager, converter,
    		sharePointIntegrationHandler, externalSystemKey, timeout, retries, usePerUserCredentials);
  }
  
}
