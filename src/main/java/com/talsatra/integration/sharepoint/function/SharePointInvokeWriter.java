/*
 * Exposes the same SharePoint request as a Writer, so the request is sent only when execute is
 * called, and its response is discarded. The function call only sets the content, type and
 * credential services on coreModule. Execute records a metric, builds a service for the external
 * system, and joins host, subsite, port and query path into a URI. It then calls sharepointInvoke
 * with the HTTP method and optional parameters. Failures go to
 * ConnectorRuntimeException.logAndThrow rather than being returned as a value.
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
import com.appiancorp.suiteapi.type.TypedValue;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class SharePointInvokeWriter extends BaseModuleFunction<SharePointModule> {
	private static final Logger LOG = Logger.getLogger(SharePointInvokeWriter.class);
	private static final String functionName = "shpInvokeWriter";
	/**
	 * Filled by the injection adapter, and null on an instance that was never injected.
	 */
	@Inject SharePointServiceFactory serviceFactory;
	
	public SharePointInvokeWriter() {
		// Null becomes the modules array itself, so no extra modules reach the base class.
		this(null);
	}
	
	public SharePointInvokeWriter(Object... modules) {
		super(new SharePointModule(), modules);
	}

	@Function
	public Writer sharepointinvokewriter_talsatra_internal(ContentService cs, 
			SecureCredentialsStoreInternal secureCredentialStore, 
			TypeService ts,
			@Parameter(required=true) String externalSystemKey,
			@Parameter(required=true) String hostname,
			@Parameter(required=true) String subsitePath,
			@Parameter(required=true) int port,
			@Parameter(required=true) String queryUrl,
			@Parameter(required=true) String httpMethod,
			@Parameter(required=true) int timeout,
			@Parameter(required=true) int retries,
			@Parameter(required=false) TypedValue importParams,
			@Parameter(required=false) Boolean usePerUserCredentials)
	throws Exception
	{
		// Done at call time, so execute can rely on these services later.
		coreModule.setDependencies(cs, ts, secureCredentialStore);
		return new Writer() {
			@Override
			public void execute() {
				try {
					// Inside the try, so a failure while recording the metric is wrapped like any
					// other error.
					recordSharepointFunctionMetric(functionName);
					// A new service is built each time execute runs. The optional per-user flag
					// may be null.
					SharePointService service = serviceFactory.createSharePointService(externalSystemKey,timeout, retries, usePerUserCredentials);
					String fullQueryPath = GenericConverterUtil.createFullUri(hostname, subsitePath, port, queryUrl);
					// The returned TypedValue is ignored; this path exists only for the request's
					// effect on SharePoint.
					service.sharepointInvoke(fullQueryPath, subsitePath, httpMethod, importParams);
				}
				catch(ConnectorRuntimeException cre) {
					// Connector exceptions are logged and passed on unchanged.
					cre.logAndThrow(LOG);
				}
				catch(Exception e) {
					// Other exceptions are wrapped with the external system key and function name
					// before being logged and passed on.
					ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
				}
			}
		};
	}	
	
}
