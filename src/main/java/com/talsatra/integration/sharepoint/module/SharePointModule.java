/*
 * Dagger module that extends CoreModule's graph and lists the four SharePoint function classes as
 * injection targets. It also holds three platform services that setDependencies stores and that
 * plain getters return. The getters carry no @Provides annotation, so they just return whatever
 * setDependencies last stored, or null before it is called.
 */
package com.talsatra.integration.sharepoint.module;

import com.talsatra.integration.core.module.CoreModule;
import com.talsatra.integration.sharepoint.function.SharePointDownloadFile;
import com.talsatra.integration.sharepoint.function.SharePointInvoke;
import com.talsatra.integration.sharepoint.function.SharePointInvokeWriter;
import com.talsatra.integration.sharepoint.function.SharePointUploadFile;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypeService;

import dagger.Module;

/**
 * 
 * <p>This module is responsible for wiring SharePoint objects using Dependency Injection
 */
@Module(
		addsTo = CoreModule.class,
        injects = {
            SharePointInvoke.class,
            SharePointInvokeWriter.class,
            SharePointDownloadFile.class,
            SharePointUploadFile.class,
          
        })
public class SharePointModule {

    // These three references stay null until setDependencies runs. No constructor or injection in
    // this class fills them.
    private ContentService contentService;
    private TypeService typeService;
    private SecureCredentialsStore secureCredentialsStore;
    
    public ContentService contentService() {
        return contentService;
    }
    
    public TypeService typeService() {
        return typeService;
    }

    public SecureCredentialsStore secureCredentialsStore() {
        return secureCredentialsStore;
    }
    
    // Replaces all three references in one call. A null argument is stored as is, and the matching
    // getter then returns null.
    public void setDependencies(
    		final ContentService contentService,
            final TypeService typeService,
            final SecureCredentialsStore secureCredentialsStore
    		) {
        	this.contentService = contentService;
        	this.typeService = typeService;
            this.secureCredentialsStore = secureCredentialsStore;
    }
}
