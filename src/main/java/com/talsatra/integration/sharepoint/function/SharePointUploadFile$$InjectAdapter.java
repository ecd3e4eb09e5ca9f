/*
 * Creates SharePointUploadFile objects for Dagger and injects their fields. attach must run first:
 * it stores bindings for the service factory and for the superclass members, which get and
 * injectMembers then read. get builds with the no-argument constructor and injects. injectMembers
 * assigns serviceFactory and then delegates to the superclass binding.
 */
package com.talsatra.integration.sharepoint.function;

import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sharepoint.service.SharePointServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharePointUploadFile$$InjectAdapter extends Binding<SharePointUploadFile> implements Provider<SharePointUploadFile>, MembersInjector<SharePointUploadFile> {
  private Binding<SharePointServiceFactory> serviceFactory;
  private Binding<BaseModuleFunction> supertype;

  public SharePointUploadFile$$InjectAdapter() {
    // The members/ key serves field injection. False keeps the binding unscoped, so each get
    // builds a new object.
    super("com.talsatra.integration.sharepoint.function.SharePointUploadFile", "members/com.talsatra.integration.sharepoint.function.SharePointUploadFile", false, SharePointUploadFile.class);
  }

  @Override
  public void attach(Linker linker) {
    serviceFactory = (Binding<SharePointServiceFactory>) linker.requestBinding("com.talsatra.integration.sharepoint.service.SharePointServiceFactory", SharePointUploadFile.class, getClass().getClassLoader());
    // The superclass comes in only as a members binding, with false and true for the extra flags.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", SharePointUploadFile.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies; getBindings stays empty because the constructor takes no
    // arguments.
    injectMembersBindings.add(serviceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharePointUploadFile get() {
    SharePointUploadFile result = new SharePointUploadFile();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharePointUploadFile object) {
    object.serviceFactory = serviceFactory.get();
    supertype.injectMembers(object);
  }

}
