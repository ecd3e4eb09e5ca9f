/*
 * Exposes an expression function that sends a file, identified by its internal id, to a SharePoint
 * location. It returns a Writer, so the transfer happens only when execute is called. Calling the
 * function only hands the content, type and credential services to coreModule. Execute records a
 * metric, builds a service from serviceFactory, and joins host, subsite, port and query path into
 * a URI. It then calls sharepointUpload with the subsite and file id. Failures go to
 * ConnectorRuntimeException.logAndThrow.
 */
package com.talsatra.integration.sharepoint.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sharepoint.module.SharePointModule;
import com.talsatra.integration.sharepoint.service.SharePointService;
import com.talsatra.integration.sharepoint.service.SharePointServiceFactory;
import com.talsatra.integration.sharepoint.util.GenericConverterUtil;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.suiteapi.content.ContentService;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypeService;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class SharePointUploadFile extends BaseModuleFunction<SharePointModule> {

	
	private static final Logger LOG = Logger.getLogger(SharePointUploadFile.class);
	private static final String functionName = "shpCopyDocumentFromTalsatra";
	
	/**
	 * Filled by the injection adapter after construction, and null before that.
	 */
	@Inject SharePointServiceFactory serviceFactory;
	
	public SharePointUploadFile() {
		// The cast makes null the modules array itself, the same result as this(null) in the other
		// functions.
		this((Object[]) null);
	}
	
	public SharePointUploadFile(Object... modules) {
		super(new SharePointModule(), modules);
	}
	

	/**
	 * The Writer below reads these parameters only when it runs, so they must stay unchanged for
	 * the rest of this method.
	 */
	@Function
	public Writer sharepointuploadfile_talsatra_internal(final ContentService cs, SecureCredentialsStoreInternal secureCredentialStore, TypeService ts,
			@Parameter(required=true) final String externalSystemKey,
			@Parameter(required=true) final String hostname,
			@Parameter(required=true) final String subsitePath,
			@Parameter(required=true) final int port,
			@Parameter(required=true) final int timeout,
			@Parameter(required=true) final int retries,
            @Parameter(required=true) final String queryUrl,
            @Parameter(required=true) final String fileInternalId,
            @Parameter(required=false) final Boolean usePerUserCredentials) throws Exception
	{
	    
		// Set here at call time, so the services are ready before the Writer is returned.
		coreModule.setDependencies(cs, ts, secureCredentialStore);
		
	    return new Writer() {
	        @Override
	        public void execute() {
	            
	            // Outside the try block, so an exception from recording the metric escapes without
	            // the wrapping below.
	            recordSharepointFunctionMetric(functionName);

	            try {
	        		// A new service is built on each execute. usePerUserCredentials is optional
	        		// and may be null.
	        		final SharePointService service = serviceFactory.createSharePointService(externalSystemKey, timeout, retries, usePerUserCredentials);
                    final String fullQueryPath = GenericConverterUtil.createFullUri(hostname, subsitePath, port, queryUrl);
                    // subsitePath is passed both inside the URI and as its own argument.
                    service.sharepointUpload(fullQueryPath, subsitePath, fileInternalId);
	            }
	            catch(ConnectorRuntimeException cre) {
	                // Connector exceptions are logged and passed on without another wrap.
	                cre.logAndThrow(LOG);
	            }
	            catch(Exception e) {
                    // Other failures are wrapped with the external system key and function name
                    // before being logged and passed on.
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
	            }
	        }
	    };

	}
	

	
}
