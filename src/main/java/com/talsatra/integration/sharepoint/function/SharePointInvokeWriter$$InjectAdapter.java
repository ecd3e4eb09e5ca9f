/*
 * Builds SharePointInvokeWriter instances and injects their fields for Dagger. The linker must
 * call attach before get or injectMembers, because attach fills the two binding fields those
 * methods read. get constructs with the no-argument constructor and injects. injectMembers sets
 * serviceFactory and then hands the object to the superclass members binding.
 */
package com.talsatra.integration.sharepoint.function;

import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sharepoint.service.SharePointServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharePointInvokeWriter$$InjectAdapter extends Binding<SharePointInvokeWriter> implements Provider<SharePointInvokeWriter>, MembersInjector<SharePointInvokeWriter> {
  private Binding<SharePointServiceFactory> serviceFactory;
  private Binding<BaseModuleFunction> supertype;

  public SharePointInvokeWriter$$InjectAdapter() {
    // Provide key and members key differ only by the members/ prefix. False means a fresh instance
    // per get.
    super("com.talsatra.integration.sharepoint.function.SharePointInvokeWriter", "members/com.talsatra.integration.sharepoint.function.SharePointInvokeWriter", false, SharePointInvokeWriter.class);
  }

  @Override
  public void attach(Linker linker) {
    serviceFactory = (Binding<SharePointServiceFactory>) linker.requestBinding("com.talsatra.integration.sharepoint.service.SharePointServiceFactory", SharePointInvokeWriter.class, getClass().getClassLoader());
    // Asks only for the superclass members binding, with false and true for the extra flags the
    // factory request omits.
    supertype = (Binding<BaseModuleFunction>) linker.requestBinding("members/com.talsatra.integration.core.function.BaseModuleFunction", SharePointInvokeWriter.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing goes into getBindings because construction needs no injected arguments.
    injectMembersBindings.add(serviceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharePointInvokeWriter get() {
    SharePointInvokeWriter result = new SharePointInvokeWriter();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharePointInvokeWriter object) {
    object.serviceFactory = serviceFactory.get();
    supertype.injectMembers(object);
  }

}
