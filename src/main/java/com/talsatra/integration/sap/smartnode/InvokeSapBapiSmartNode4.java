/*
 * Runs a named SAP function as a process smart service that can also be exposed as a reaction: the
 * platform fills the annotated setters, calls run, then reads success, result and error. run
 * records a usage metric and validates the optional connection properties. It then builds a
 * SapService from the credential key and connection fields and executes the function with the
 * import and table parameters and a commit flag. Exceptions become a failure result instead of
 * propagating. A wrapped failure whose text contains JCO_ERROR_FIELD_NOT_FOUND also starts a
 * background SapJCoCacheClear for the service and function.
 */
package com.talsatra.integration.sap.smartnode;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.SapJCoCacheClear;
import com.talsatra.integration.sap.service.SapBridge;
import com.talsatra.integration.sap.service.SapService;
import com.talsatra.integration.sap.util.GenericConverterUtil;
import com.talsatra.integration.sap.util.SapFunctionUtils;
import com.appiancorp.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.appiancorp.core.expr.reaction.ExposedAsReaction;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.services.ServiceContextFactory;
import com.appiancorp.suiteapi.common.Name;
import com.appiancorp.suiteapi.process.exceptions.SmartServiceException;
import com.appiancorp.suiteapi.process.framework.TalsatraSmartService;
import com.appiancorp.suiteapi.process.framework.Input;
import com.appiancorp.suiteapi.process.framework.Order;
import com.appiancorp.suiteapi.process.framework.Required;
import com.appiancorp.suiteapi.process.framework.SmartServiceContext;
import com.appiancorp.suiteapi.process.palette.ConnectivityServices;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

@ConnectivityServices
@Order({ //
		"scsExternalSystemKey", //
		"usePerUserCredentials", //
		"hostname", //
		"clientnumber", //
		"systemNumber", //
		"bapi", //
		"importParameters", //
		"tableParameters", //
		"connectionProperties", //
		"commitTransaction", //
		"success", //
		"result", //
		"error" //
})
public class InvokeSapBapiSmartNode4 extends TalsatraSmartService implements ExposedAsReaction {
	private static final Logger LOG = Logger.getLogger(InvokeSapBapiSmartNode4.class);

	// Passed as the function name to every ConnectorRuntimeException built in run and used in the
	// debug log line.
	private static final String functionName = "invokeSapBapiSmartNode";
	private static final String ERROR_DESC = "the connectionProperties parameter was not a dictionary";

	private final ServiceContext serviceContext;
	private final SecureCredentialsStoreInternal secureCredentialStore;

	// inputs
	private String scsExternalSystemKey;
	private boolean usePerUserCredentials = false;
	private String hostname, clientnumber, systemNumber, bapi;
	private TypedValue importParameters, tableParameters, connectionProperties;
	// Starts as true, and the setter maps a null input back to true, so the commit flag is on
	// unless the caller passes false.
	private boolean commitTransaction = true;

	// outputs
	private Boolean success;
	private TypedValue result, error;

	public InvokeSapBapiSmartNode4(SmartServiceContext serviceContext,
			SecureCredentialsStoreInternal secureCredentialsStoreInternal) {
		this.secureCredentialStore = secureCredentialsStoreInternal;

		// Resolved once, at construction, for the user the smart service runs as, and reused when
		// run builds the SapService.
		this.serviceContext = ServiceContextFactory.getServiceContext(serviceContext.getUsername());
	}

	@Override
	public void run() throws SmartServiceException {
		// Declared outside the try so the generic catch can hand it to SapJCoCacheClear. It stays
		// null if the failure happens before build returns.
		SapService service = null;
        
        // Recorded before the try, so every run is counted, including runs that end in a failure
        // result; an exception from this call is not caught by the handlers below.
        ProductMetricsAggregatedDataCollector.recordData("connector.execution.sap.invokeSapBapiSmartService");

		try {
			// Only a present, non-dictionary value fails; a null TypedValue or a null value skips
			// the check. The throw goes to the first catch, which never starts a cache clear.
			if ((null != connectionProperties) &&
					(null != connectionProperties.getValue()) &&
					!SapFunctionUtils.isValidDictionary(connectionProperties)) {
				throw new ConnectorRuntimeException("Error calling " + functionName, scsExternalSystemKey,
						functionName, ERROR_DESC);
			}

			SapBridge.ensureSapAvailable();
			service = SapService.build(serviceContext, secureCredentialStore,
					this.scsExternalSystemKey, usePerUserCredentials, this.clientnumber, this.hostname, this.systemNumber,
					connectionProperties);

			// commitTransaction is the final argument; it is true unless the input was explicitly
			// false.
			TypedValue execute = service.execute(this.bapi, this.importParameters, this.tableParameters,
					usePerUserCredentials, this.commitTransaction);

			createSuccessResult(execute);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("[SAP] %s converted from [%s] to [%s]", functionName, execute, this.result));
			}
		} catch (ConnectorRuntimeException cre) {
			cre.log(LOG);
			createFailureResult(cre);
		} catch (Exception e) {
			// Only this branch can start a cache clear. A ConnectorRuntimeException caught above,
			// such as the dictionary check, never does.
			ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, scsExternalSystemKey,
					functionName, e);
			cre.log(LOG);
			createFailureResult(cre);
			
			//CHECK FOR ERROR THAT REQUIRES CACHE UPDATE
			if (e.toString().contains("JCO_ERROR_FIELD_NOT_FOUND")){
				LOG.debug("Clearing cache.");
				SapJCoCacheClear sapJCoCacheClear = new SapJCoCacheClear(service, bapi);
				// The thread is started but not joined, so run returns without waiting for it and
				// the outputs set above are not changed by it.
				Thread clearCacheThread = new Thread(sapJCoCacheClear);
	 			clearCacheThread.start();
			}
		}

	}

	private void createSuccessResult(TypedValue value) {
		this.success = true;
		// The value is wrapped as a VARIANT, and error gets an explicit NULL TypedValue rather
		// than Java null.
		this.result = new TypedValue(TalsatraTypeLong.VARIANT, value);
		this.error = new TypedValue(TalsatraTypeLong.NULL, null);
	}

	private void createFailureResult(final ConnectorRuntimeException exception) {
		this.success = false;
		this.result = new TypedValue(TalsatraTypeLong.NULL, null);

		// The error map comes from the exception and its title, wrapped as a DICTIONARY inside a
		// VARIANT.
		this.error = new TypedValue(TalsatraTypeLong.VARIANT, new TypedValue(TalsatraTypeLong.DICTIONARY,
				GenericConverterUtil.createErrorMap(exception, exception.getTitle())));
	}

	//------------------------------------------------------
	// Inputs
	//------------------------------------------------------

	@Input(required = Required.ALWAYS)
	@Name("scsExternalSystemKey")
	public void setScsExternalSystemKey(String scsExternalSystemKey) {
		this.scsExternalSystemKey = scsExternalSystemKey;
	}

	@Input(required = Required.ALWAYS)
	@Name("clientnumber")
	public void setClientnumber(String clientnumber) {
		this.clientnumber = clientnumber;
	}

	@Input(required = Required.ALWAYS)
	@Name("hostname")
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	@Input(required = Required.ALWAYS)
	@Name("systemNumber")
	public void setSystemNumber(String systemNumber) {
		this.systemNumber = systemNumber;
	}

	@Input(required = Required.ALWAYS)
	@Name("bapi")
	public void setBapi(String bapi) {
		this.bapi = bapi;
	}

	@Input(required = Required.ALWAYS)
	@Name("importParameters")
	public void setImportParameters(TypedValue importParameters) {
		this.importParameters = importParameters;
	}

	@Input(required = Required.ALWAYS)
	@Name("tableParameters")
	public void setTableParameters(TypedValue tableParameters) {
		this.tableParameters = tableParameters;
	}

	@Input(required = Required.OPTIONAL)
	@Name("usePerUserCredentials")
	public void setUsePerUserCredentials(Boolean usePerUserCredentials) {
		// A missing optional input arrives as null and is mapped to false before it reaches the
		// primitive field.
		if (usePerUserCredentials == null) {
			this.usePerUserCredentials = false;
		} else {
			this.usePerUserCredentials = usePerUserCredentials;
		}
	}

	@Input(required = Required.OPTIONAL)
	@Name("connectionProperties")
	public void setConnectionProperties(TypedValue connectionProperties) {
		this.connectionProperties = connectionProperties;
	}

	// The declared default is true, and the body still maps a null input to true.
	@Input(required = Required.OPTIONAL, defaultValue = "true")
	@Name("commitTransaction")
	public void setCommitTransaction(Boolean commitTransaction) {
		if (commitTransaction == null) {
			this.commitTransaction = true;
		} else {
			this.commitTransaction = commitTransaction;
		}
	}

	//------------------------------------------------------
	// Outputs
	//------------------------------------------------------

	@Name("success")
	public Boolean getSuccess() {
		// Null until run returns normally; after that, success, result and error are always set
		// together.
		return success;
	}

	@Name("result")
	public TypedValue getResult() {
		return result;
	}

	@Name("error")
	public TypedValue getError() {
		return error;
	}

}
