/*
 * Creates SharePointDownloadFile objects and fills their injected fields for Dagger. The linker
 * calls attach first, which looks up the factory binding and the superclass members binding. Then
 * get builds an object with the no-argument constructor and hands it to injectMembers. That sets
 * serviceFactory and then lets the superclass binding inject its own fields.
 */
package com.talsatra.integration.sharepoint.function;

import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sharepoint.service.SharePointServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharePointDownloadFile$$InjectAdapter extends Binding<SharePointDownloadFile> implements Provider<SharePointDownloadFile>, MembersInjector<SharePointDownloadFile> {
  private Binding<SharePointServiceFactory> serviceFactory;
  private Binding<BaseModuleFunction> supertype;

  public SharePointDownloadFile$$InjectAdapter() {
    // The second key, prefixed members/, serves field injection only. False marks the binding as
    // not a singleton, so every get call builds a fresh object.
    super("com.talsatra.integration.sharepoint.function.SharePointDownloadFile", "members/com.talsatra.integration.sharepoint.function.SharePointDownloadFile", false, SharePointDownloadFile.class);
  }

  @Override
  public void attach(Linker linker) {
    serviceFactory = (Binding<SharePointServiceFactory>) linker.requestBinding("com.talsatra.integration.sharepoint.service.SharePointServiceFactory", SharePointDownloadFile.class, getClass().getClassLoader());
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", SharePointDownloadFile.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies. getBindings stays empty because construction takes no injected
    // arguments.
    injectMembersBindings.add(serviceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharePointDownloadFile get() {
    SharePointDownloadFile result = new SharePointDownloadFile();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharePointDownloadFile object) {
    object.serviceFactory = serviceFactory.get();
    supertype.injectMembers(object);
  }

}
