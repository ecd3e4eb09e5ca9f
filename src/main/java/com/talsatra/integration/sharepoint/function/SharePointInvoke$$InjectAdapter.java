/*
 * Supplies and injects SharePointInvoke objects for Dagger. attach resolves two bindings: one for
 * the service factory and one for the superclass members. get builds the object with the
 * no-argument constructor and then runs injectMembers. That assigns serviceFactory first and then
 * delegates to the superclass binding for inherited fields.
 */
package com.talsatra.integration.sharepoint.function;

import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sharepoint.service.SharePointServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharePointInvoke$$InjectAdapter extends Binding<SharePointInvoke> implements Provider<SharePointInvoke>, MembersInjector<SharePointInvoke> {
  private Binding<SharePointServiceFactory> serviceFactory;
  private Binding<BaseModuleFunction> supertype;

  public SharePointInvoke$$InjectAdapter() {
    // Passing false here means each get call builds a new SharePointInvoke rather than reusing
    // one.
    super("com.talsatra.integration.sharepoint.function.SharePointInvoke", "members/com.talsatra.integration.sharepoint.function.SharePointInvoke", false, SharePointInvoke.class);
  }

  @Override
  public void attach(Linker linker) {
    serviceFactory = (Binding<SharePointServiceFactory>) linker.requestBinding("com.talsatra.integration.sharepoint.service.SharePointServiceFactory", SharePointInvoke.class, getClass().getClassLoader());
    // The superclass is requested only as a members binding. It passes false and true for the two
    // extra flags that the factory request leaves at their defaults.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", SharePointInvoke.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are listed, since the no-argument constructor needs nothing injected.
    injectMembersBindings.add(serviceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharePointInvoke get() {
    SharePointInvoke result = new SharePointInvoke();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharePointInvoke object) {
    object.serviceFactory = serviceFactory.get();
    supertype.injectMembers(object);
  }

}
