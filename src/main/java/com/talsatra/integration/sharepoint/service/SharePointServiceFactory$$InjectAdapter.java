package com.talsatra.integration.sharepoint.service;

import com.talsatra.integration.core.content.ContentManager;
import com.talsatra.integration.core.converter.json.JsonToTypedValueConverter;
import com.talsatra.integration.sharepoint.SharepointIntegrationHandler;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** A {@code javax.inject.Provider}-binding for {@link SharePointServiceFactory} used internally
  * by Dagger for the purpose of linking and providing objects in the dependency graph. */
public final class SharePointServiceFactory$$InjectAdapter extends Binding<SharePointServiceFactory> implements Provider<SharePointServiceFactory> {
  /**
   * These are null until attach runs, so get only works after the linker has attached this
   * adapter.
   */
  private Binding<ContentManager> manager;
  private Binding<JsonToTypedValueConverter> converter;
  private Binding<SharepointIntegrationHandler> sharePointIntegrationHandler;
  private Binding<Lazy<SecureCredentialsStore>> secureCredentialsStore;

  /** Constructs a new instance but does not inject the fields. */
  public SharePointServiceFactory$$InjectAdapter() {
    // The provide key and the members key are both derived from the class name. The false flag
    // marks the binding as not a singleton, so every get builds a new factory.
    super("com.talsatra.integration.sharepoint.service.SharePointServiceFactory", "members/com.talsatra.integration.sharepoint.service.SharePointServiceFactory", false, SharePointServiceFactory.class);
  }

  /** Attaches itself to {@code linker} by requesting necessary types to be injected. */
  @Override
  public void attach(Linker linker) {
    // Keys are type names written as strings and must match what the providing modules register.
    // An unknown key fails when the graph is linked.
    manager = (Binding<ContentManager>) linker.requestBinding("com.talsatra.integration.core.content.ContentManager", SharePointServiceFactory.class, getClass().getClassLoader());
    converter = (Binding<JsonToTypedValueConverter>) linker.requestBinding("com.talsatra.integration.core.converter.json.JsonToTypedValueConverter", SharePointServiceFactory.class, getClass().getClassLoader());
    sharePointIntegrationHandler = (Binding<SharepointIntegrationHandler>) linker.requestBinding("com.talsatra.integration.sharepoint.SharepointIntegrationHandler", SharePointServiceFactory.class, getClass().getClassLoader());
    // The key wraps the store type in Lazy, so building the factory does not also build the store.
    secureCredentialsStore = (Binding<Lazy<SecureCredentialsStore>>) linker.requestBinding("dagger.Lazy<com.appiancorp.suiteapi.security.external.SecureCredentialsStore>", SharePointServiceFactory.class, getClass().getClassLoader());
  }

  /** Adds the dependencies necessary to instantiate this binding to {@code getBindings}. */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are constructor dependencies, so they go into getBindings and none into
    // injectMembersBindings.
    getBindings.add(manager);
    getBindings.add(converter);
    getBindings.add(sharePointIntegrationHandler);
    getBindings.add(secureCredentialsStore);
  }

  /** Returns a fully-injected instance of this binding. */
  @Override
  public SharePointServiceFactory get() {
    // Arguments follow the order of the constructor's parameters.
    SharePointServiceFactory result = new SharePointServiceFactory(manager.get(), converter.get(), sharePointIntegrationHandler.get(), secureCredentialsStore.get());
    return result;
  }

}
