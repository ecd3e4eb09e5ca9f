package com.talsatra.integration.core.module;

import com.talsatra.integration.core.content.ContentManager;
import com.talsatra.integration.core.converter.json.JsonToTypedValueConverter;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

/**
 * 
 * <p>This module wires the objects all connectors share, and holds the platform services that each
 * function call hands in
 */
@Module(library = true)
public class CoreModule {

    // These stay null until setDependencies is called; the objects that need them get them lazily.
    private ContentService contentService;
    private SecureCredentialsStore secureCredentialsStore;

    /**
     * The type service is part of what every function call hands in; no object of this graph uses it.
     */
    public void setDependencies(
            final ContentService contentService,
            final TypeService typeService,
            final SecureCredentialsStore secureCredentialsStore
            ) {
        this.contentService = contentService;
        this.secureCredentialsStore = secureCredentialsStore;
    }

    @Provides
    ContentService provideContentService() {
        return contentService;
    }

    @Provides
    SecureCredentialsStore provideSecureCredentialsStore() {
        return secureCredentialsStore;
    }

    @Provides
    ContentManager provideContentManager(final Lazy<ContentService> contentService) {
        return new ContentManager(contentService);
    }

    @Provides
    JsonToTypedValueConverter provideJsonToTypedValueConverter() {
        return new JsonToTypedValueConverter();
    }
}
