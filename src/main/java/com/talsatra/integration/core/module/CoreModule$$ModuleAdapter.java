/*
 * Tells Dagger's object graph how to build each type CoreModule provides. getBindings registers
 * one binding per provides method, keyed by the type's full name, and each binding's get calls the
 * matching method on the module instance it was handed. Until setDependencies runs, the content
 * service and credentials store bindings hand out null.
 */
package com.talsatra.integration.core.module;

import com.talsatra.integration.core.content.ContentManager;
import com.talsatra.integration.core.converter.json.JsonToTypedValueConverter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;

import dagger.Lazy;
import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/** A manager of modules and its corresponding adapter. */
public final class CoreModule$$ModuleAdapter extends ModuleAdapter<CoreModule> {
  /**
   * Empty, as are the two arrays below: the module names no injection targets, static injections
   * or included modules of its own.
   */
  private static final String[] INJECTS = {
  };
  private static final Class<?>[] STATIC_INJECTIONS = {
  };
  private static final Class<?>[] INCLUDES = {
  };

  public CoreModule$$ModuleAdapter() {
    // The flags say the module overrides no other bindings, is complete, and is a library,
    // matching library = true on CoreModule.
    super(CoreModule.class, INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
  }

  @Override public CoreModule newModule() {
    return new CoreModule();
  }

  /** Contributes a binding for each of the module's provides methods. */
  @Override public void getBindings(BindingsGroup bindings, CoreModule module) {
    // Each key must equal the fully qualified type name, because that is the key a dependent
    // binding asks the linker for.
    bindings.contributeProvidesBinding("com.appiancorp.suiteapi.content.ContentService", new ProvideContentServiceProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.appiancorp.suiteapi.security.external.SecureCredentialsStore", new ProvideSecureCredentialsStoreProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.talsatra.integration.core.content.ContentManager", new ProvideContentManagerProvidesAdapter(module));
    bindings.contributeProvidesBinding("com.talsatra.integration.core.converter.json.JsonToTypedValueConverter", new ProvideJsonToTypedValueConverterProvidesAdapter(module));
  }

  public static final class ProvideContentServiceProvidesAdapter extends ProvidesBinding<ContentService> implements Provider<ContentService> {
    private final CoreModule module;

    public ProvideContentServiceProvidesAdapter(CoreModule module) {
      // The false marks the binding as not a singleton, so every get calls the provides method
      // again and rereads the module's current field.
      super("com.appiancorp.suiteapi.content.ContentService", false, "com.talsatra.integration.core.module.CoreModule", "provideContentService");
      this.module = module;
      setLibrary(true);
    }

    @Override public ContentService get() {
      return module.provideContentService();
    }
  }

  public static final class ProvideSecureCredentialsStoreProvidesAdapter extends ProvidesBinding<SecureCredentialsStore> implements Provider<SecureCredentialsStore> {
    private final CoreModule module;

    public ProvideSecureCredentialsStoreProvidesAdapter(CoreModule module) {
      super("com.appiancorp.suiteapi.security.external.SecureCredentialsStore", false, "com.talsatra.integration.core.module.CoreModule", "provideSecureCredentialsStore");
      this.module = module;
      // A library binding is not reported as an error when nothing in the graph asks for it.
      setLibrary(true);
    }

    @Override public SecureCredentialsStore get() {
      return module.provideSecureCredentialsStore();
    }
  }

  public static final class ProvideContentManagerProvidesAdapter extends ProvidesBinding<ContentManager> implements Provider<ContentManager> {
    private final CoreModule module;
    /**
     * Null until attach has run during linking, so get must not be called before the graph is
     * linked.
     */
    private Binding<Lazy<ContentService>> contentService;

    public ProvideContentManagerProvidesAdapter(CoreModule module) {
      super("com.talsatra.integration.core.content.ContentManager", false, "com.talsatra.integration.core.module.CoreModule", "provideContentManager");
      this.module = module;
      setLibrary(true);
    }

    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      // Asking for a Lazy rather than ContentService itself delays reading the service until
      // ContentManager first uses it. A manager built before setDependencies therefore still gets
      // the service, as long as its first use comes after that call.
      contentService = (Binding<Lazy<ContentService>>) linker.requestBinding("dagger.Lazy<com.appiancorp.suiteapi.content.ContentService>", CoreModule.class, getClass().getClassLoader());
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the Lazy binding as a dependency lets the graph check that it can be satisfied.
      getBindings.add(contentService);
    }

    @Override public ContentManager get() {
      // Each call builds a new ContentManager, since the binding is not a singleton.
      return module.provideContentManager(contentService.get());
    }
  }

  public static final class ProvideJsonToTypedValueConverterProvidesAdapter extends ProvidesBinding<JsonToTypedValueConverter> implements Provider<JsonToTypedValueConverter> {
    private final CoreModule module;

    public ProvideJsonToTypedValueConverterProvidesAdapter(CoreModule module) {
      super("com.talsatra.integration.core.converter.json.JsonToTypedValueConverter", false, "com.talsatra.integration.core.module.CoreModule", "provideJsonToTypedValueConverter");
      this.module = module;
      setLibrary(true);
    }

    @Override public JsonToTypedValueConverter get() {
      // Likewise, every request gets a new converter.
      return module.provideJsonToTypedValueConverter();
    }
  }
}
