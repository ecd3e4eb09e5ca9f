/*
 * Registers SharePointModule with Dagger's module machinery. It hands the base class the module
 * class, the member-injection keys of the four SharePoint function classes and empty
 * static-injection and include lists, and builds the module through its no-argument constructor.
 */
package com.talsatra.integration.sharepoint.module;

import dagger.internal.ModuleAdapter;

/** A manager of modules and its corresponding adapter. */
public final class SharePointModule$$ModuleAdapter extends ModuleAdapter<SharePointModule> {
  /**
   * Each "members/" key names a class whose fields the graph may inject, mirroring the injects
   * list declared on SharePointModule.
   */
  private static final String[] INJECTS = {
      "members/com.talsatra.integration.sharepoint.function.SharePointInvoke",
      "members/com.talsatra.integration.sharepoint.function.SharePointInvokeWriter",
      "members/com.talsatra.integration.sharepoint.function.SharePointDownloadFile",
      "members/com.talsatra.integration.sharepoint.function.SharePointUploadFile"
  };
  private static final Class<?>[] STATIC_INJECTIONS = {
  };
  private static final Class<?>[] INCLUDES = {
  };

  public SharePointModule$$ModuleAdapter() {
    super(SharePointModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, false);
  }

  @Override public SharePointModule newModule() {
    return new SharePointModule();
  }
}
