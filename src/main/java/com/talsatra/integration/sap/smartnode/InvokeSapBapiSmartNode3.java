/*
 * Runs a named SAP function as a process smart service: the platform fills the annotated setters,
 * calls run, then reads the three annotated getters. run validates the optional connection
 * properties and builds a SapService from the stored credential key and the host, client and
 * system fields. It then executes the function with the import and table parameters and stores the
 * outcome. Any Exception is caught and turned into success false, a NULL result and an error
 * dictionary, so failures are reported through the outputs rather than by throwing.
 */
package com.talsatra.integration.sap.smartnode;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.service.SapBridge;
import com.talsatra.integration.sap.service.SapService;
import com.talsatra.integration.sap.util.GenericConverterUtil;
import com.talsatra.integration.sap.util.SapFunctionUtils;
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
import com.appiancorp.suiteapi.process.palette.PaletteInfo;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import org.apache.log4j.Logger;

@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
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
		"success", //
		"result", //
		"error" //
})
@Deprecated
public class InvokeSapBapiSmartNode3 extends TalsatraSmartService {
	private static final Logger LOG = Logger.getLogger(InvokeSapBapiSmartNode3.class);

	// Used in the log and error text, and passed as the function name to every
	// ConnectorRuntimeException built in run.
	private static final String functionName = "invokeSapBapiSmartNode";
	private static final String ERROR_DESC = "the connectionProperties parameter was not a dictionary";

	private final ServiceContext serviceContext;
	private final SecureCredentialsStoreInternal secureCredentialStore;

	// inputs
	private String scsExternalSystemKey;
	// Primitive, so it is never null; the setter maps a null input to false.
	private boolean usePerUserCredentials = false;
	private String hostname, clientnumber, systemNumber, bapi;
	private TypedValue importParameters, tableParameters, connectionProperties;

	// outputs
	private Boolean success;
	private TypedValue result, error;

	public InvokeSapBapiSmartNode3(SmartServiceContext serviceContext,
			SecureCredentialsStoreInternal secureCredentialsStoreInternal) {
		this.secureCredentialStore = secureCredentialsStoreInternal;

		// Resolved once, at construction, for the user the smart service runs as; run reuses it
		// for every SapService it builds.
		this.serviceContext = ServiceContextFactory.getServiceContext(serviceContext.getUsername());
	}

	@Override
	public void run() throws SmartServiceException {

		try {
			// Only a value that is present and is not a dictionary fails. A null TypedValue, or
			// one whose value is null, skips the check and is passed on to build unchanged.
			// Throwing here lands in the first catch, so the error keeps ERROR_DESC instead of a
			// wrapped cause.
			if ((null != connectionProperties) &&
					(null != connectionProperties.getValue()) &&
					!SapFunctionUtils.isValidDictionary(connectionProperties)) {
				throw new ConnectorRuntimeException("Error calling " + functionName, scsExternalSystemKey,
						functionName, ERROR_DESC);
			}

			// Runs before build, so if it throws, build is never called and the generic catch
			// reports the failure.
			SapBridge.ensureSapAvailable();
			SapService service = SapService.build(serviceContext, secureCredentialStore,
					this.scsExternalSystemKey, usePerUserCredentials, this.clientnumber, this.hostname, this.systemNumber,
					connectionProperties);

			// The raw return is kept in execute so the debug line below can log it next to the
			// wrapped result.
			TypedValue execute = service.execute(this.bapi, this.importParameters, this.tableParameters,
					usePerUserCredentials, null);

			createSuccessResult(execute);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("[SAP] %s converted from [%s] to [%s]", functionName, execute, this.result));
			}
		} catch (ConnectorRuntimeException cre) {
			// A ConnectorRuntimeException is caught first so it keeps its own title and
			// description. Any other Exception is wrapped below with scsExternalSystemKey and
			// functionName. Throwables that are not Exceptions are not caught and leave the
			// outputs as they were.
			cre.log(LOG);
			createFailureResult(cre);
		} catch (Exception e) {
			ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, scsExternalSystemKey,
					functionName, e);
			cre.log(LOG);
			createFailureResult(cre);
		}

	}

	private void createSuccessResult(TypedValue value) {
		this.success = true;
		// The executed value is nested inside a VARIANT TypedValue, and error is set to an
		// explicit NULL TypedValue rather than Java null.
		this.result = new TypedValue(TalsatraTypeLong.VARIANT, value);
		this.error = new TypedValue(TalsatraTypeLong.NULL, null);
	}

	private void createFailureResult(final ConnectorRuntimeException exception) {
		this.success = false;
		this.result = new TypedValue(TalsatraTypeLong.NULL, null);

		// The error map is built from the exception and its title, wrapped as a DICTIONARY and
		// then again as a VARIANT, matching the VARIANT wrapping of result on success.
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
		// An optional input that was not supplied arrives as null; it is mapped to false so the
		// primitive field is never assigned by unboxing null.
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

	//------------------------------------------------------
	// Outputs
	//------------------------------------------------------

	@Name("success")
	public Boolean getSuccess() {
		// Null until run returns normally; after that, success, result and error are always set
		// together by one of the two result methods.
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
