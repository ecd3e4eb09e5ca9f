/*
 * Exposes an expression function that sends one HTTP request to SharePoint and returns the
 * response as a TypedValue straight away, with no Writer involved. It sets the platform services
 * on coreModule and records a metric. It then joins host, subsite, port and query path into a URI
 * and calls sharepointInvoke on a service built from serviceFactory. Errors are not thrown: both
 * catch branches log a ConnectorRuntimeException and turn it into a response value for the caller.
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
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypeService;
import com.appiancorp.suiteapi.type.TypedValue;

import javax.inject.Inject;

import org.apache.log4j.Logger;

@HiddenCategory
public class SharePointInvoke extends BaseModuleFunction<SharePointModule> {

	private final static String functionName = "shpInvoke";
	
	private static final Logger LOG = Logger.getLogger(SharePointInvoke.class);
	
	/**
	 * Set by the injection adapter after construction, and null until then.
	 */
	@Inject SharePointServiceFactory serviceFactory;
	public SharePointInvoke() {
		this(null);
	}
	
	public SharePointInvoke(Object... modules) {
		super(new SharePointModule(), modules);
	}

	@Function
	public TypedValue sharepointinvoke_talsatra_internal(ContentService cs, 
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
			@Parameter(required=false) Boolean usePerUserCredentials) throws Exception {
		
		// Every path below assigns this: the converted response on success, or a converted error
		// otherwise.
		TypedValue result = null;
		coreModule.setDependencies(cs, ts, secureCredentialStore);
		// Recorded before the try, so a failure here leaves the function as an exception instead
		// of becoming an error response.
		recordSharepointFunctionMetric(functionName);
		try {
			// subsitePath is used twice: here inside the URI, and again as its own argument to
			// sharepointInvoke.
			final String fullQueryPath = GenericConverterUtil.createFullUri(hostname, subsitePath, port, queryUrl);
			SharePointService service = serviceFactory.createSharePointService(externalSystemKey,timeout, retries, usePerUserCredentials);
			TypedValue responseResult = service.sharepointInvoke(fullQueryPath, subsitePath, httpMethod, importParams);
			// The raw response is converted before return. The debug line logs both forms for
			// comparison.
			result = GenericConverterUtil.genericResult2TypedValue(responseResult);
			LOG.debug(String.format("[SharePoint] %s converted from [%s] to [%s]", functionName, responseResult, result));
		}
		catch(ConnectorRuntimeException cre) {
			cre.log(LOG);
			// Connector errors are converted without an extra description.
			result = GenericConverterUtil.exception2GenericResponse(cre);
		}
		catch(Exception e) {
			// Other exceptions are first wrapped, so the external system key and function name
			// reach both the log and the response.
			final ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
			cre.log(LOG);
			// Unlike the branch above, this conversion adds a fixed description of the failure.
			result = GenericConverterUtil.exception2GenericResponse(cre,"sharepointinvoke function error");
		}
		
		return result;
	}
	
}
