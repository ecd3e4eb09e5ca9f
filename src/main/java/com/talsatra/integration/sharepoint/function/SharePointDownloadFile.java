/*
 * Exposes an expression function that fetches a SharePoint file into a directory given by its
 * internal id. It returns a Writer, so the transfer runs only when execute is called. The call
 * itself only hands the content, type and credential services to the inherited coreModule. Execute
 * records a metric, builds a service from serviceFactory, builds a URI without a subsite and calls
 * sharepointDownload. Failures go to ConnectorRuntimeException.logAndThrow.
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
public class SharePointDownloadFile extends BaseModuleFunction<SharePointModule> {

	private static final Logger LOG = Logger.getLogger(SharePointDownloadFile.class);
	/**
	 * Used both as the metric name and inside error messages.
	 */
	private static final String functionName = "shpCopyDocumentToTalsatra";

	/**
	 * Filled by the injection adapter. It stays null on an instance made with new that never
	 * passed through the adapter.
	 */
	@Inject SharePointServiceFactory serviceFactory;
	
	public SharePointDownloadFile() {
		// Null is taken as the modules array itself, so the base class receives no extra modules.
		this(null);
	}
	
	public SharePointDownloadFile(Object... modules) {
		super(new SharePointModule(), modules);
	}

	@Function
	public Writer sharepointdownloadfile_talsatra_internal(ContentService cs, SecureCredentialsStoreInternal secureCredentialStore, TypeService ts,
			@Parameter(required=true) String externalSystemKey,
			@Parameter(required=true) String hostname,
			@Parameter(required=true) int port,
			@Parameter(required=true) int timeout,
			@Parameter(required=true) int retries,
            @Parameter(required=true) String queryUrl,
            @Parameter(required=true) String dirInternalId,
            @Parameter(required=true) String fileName,
            @Parameter(required=false) Boolean usePerUserCredentials) throws Exception
	{
		
		// Runs at call time, not in execute, so the services are in place before the Writer is
		// handed back.
		coreModule.setDependencies(cs, ts, secureCredentialStore);
		
	    return new Writer() {
	        @Override
	        public void execute() {
	            // Sits outside the try block, so an exception thrown here is not wrapped by the
	            // handlers below.
	            recordSharepointFunctionMetric(functionName);
	            
	            try {
	        		// A new service is built on every execute. usePerUserCredentials is optional
	        		// and may arrive as null.
	        		SharePointService service = serviceFactory.createSharePointService(externalSystemKey,timeout, retries, usePerUserCredentials);
                    // Null fills the subsite slot, so the download URI is built without a subsite.
                    String fullQueryPath = GenericConverterUtil.createFullUri(hostname, null, port, queryUrl);
                    service.sharepointDownload(fullQueryPath, dirInternalId, fileName);
	            }
	            catch(ConnectorRuntimeException cre) {
	                // This is already a connector exception, so it is logged and passed on without
	                // being wrapped again.
	                cre.logAndThrow(LOG);
	            }
	            catch(Exception e) {
	                // Any other failure is wrapped together with the external system key and
	                // function name, so the log shows which call failed.
	                ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
	            }
	        }
	    };

	}
	
}
