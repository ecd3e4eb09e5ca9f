/*
 * Dagger binding that supplies SharepointIntegrationHandler by calling its no-argument
 * constructor; the super call registers the provide and members keys and marks the binding
 * non-singleton, so each get returns a new handler, with no members injected.
 */
package com.talsatra.integration.sharepoint;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code com.talsatra.integration.sharepoint.SharepointIntegrationHandler}
 */
public final class SharepointIntegrationHandler$$InjectAdapter extends Binding<SharepointIntegrationHandler> implements Provider<SharepointIntegrationHandler> {

  public SharepointIntegrationHandler$$InjectAdapter() {
    super("com.talsatra.integration.sharepoint.SharepointIntegrationHandler", "members/com.talsatra.integration.sharepoint.SharepointIntegrationHandler", false, SharepointIntegrationHandler.class);
  }

  @Override
  public SharepointIntegrationHandler get() {
    SharepointIntegrationHandler result = new SharepointIntegrationHandler();
    return result;
  }

}
