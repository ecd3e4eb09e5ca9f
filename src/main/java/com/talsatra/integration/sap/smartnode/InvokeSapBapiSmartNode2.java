package com.talsatra.integration.sap.smartnode;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.datatype.SapResult;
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

import org.apache.log4j.Logger;

/**
 * Custom process model node for the SAP BAPI Invoke smart node. Calls the selected BAPI on the
 * given SAP system with the import and table parameters, and returns a SapResult holding either
 * the result or the error.
 */
@Deprecated
@PaletteInfo(paletteCategory = "#Deprecated#", palette = "#Deprecated#")
@Order({  "externalSystemKey", 
          "client", 
          "hostname", 
          "systemNumber", 
          "selectedBapi",
          "importParams", 
          "tableParams",
          "usePerUserCredentials", 
          "connectionProperties", 
          "result" })
public class InvokeSapBapiSmartNode2 extends TalsatraSmartService {
    private static final Logger LOG = Logger.getLogger(InvokeSapBapiSmartNode2.class);
    // This name is used in this node's error messages and debug logs.
    private static final String functionName = "invokeSapBapiSmartNode";
    private static final String ERROR_DESC = "the connectionProperties parameter was not a dictionary";
    private final ServiceContext serviceContext;
    private final SecureCredentialsStoreInternal secureCredentialStore;
    private String externalSystemKey;
    private String client;
    private String hostname;
    private String systemNumber;
    private String selectedBapi;
    private TypedValue importParams;
    private TypedValue tableParams;
    // Defaults to false, and the setter maps null to false, so run never sees null here.
    private boolean usePerUserCredentials = false;
    private TypedValue connectionProperties;

    // Stays null until run completes. Every path through run then sets it, either to a success or
    // to a failure.
    private SapResult result = null;

    /**
     * Create an instance of this class with the passed service context.
     * @param serviceContext the service context
     */
    public InvokeSapBapiSmartNode2(final SmartServiceContext serviceContext, final SecureCredentialsStoreInternal secureCredentialsStoreInternal) {
        // The service context is built from the running user's name. The credentials store is kept
        // for building the connection in run.
        this.secureCredentialStore = secureCredentialsStoreInternal;
        this.serviceContext = ServiceContextFactory.getServiceContext(serviceContext.getUsername());
    }

    // The order is: validate connectionProperties, check that JCo is present, then connect and
    // call. A null connectionProperties, or one with a null value, skips the dictionary check.
    @Override
    public void run() throws SmartServiceException {
        try {

            // First, ensure that the connectionProperties is a dictionary, if there's a value in it.
            if (null != this.connectionProperties && null != this.connectionProperties.getValue()) {
                // A non-dictionary value fails before the JCo check, so this error is reported
                // even when the SAP jars are absent.
                if (!SapFunctionUtils.isValidDictionary(this.connectionProperties)) {
                    throw new ConnectorRuntimeException("Error calling " + functionName,
                            this.externalSystemKey,
                            functionName,
                            ERROR_DESC);
                }
            } 
                
            // Ensure that SAP dependencies are available.
            SapBridge.ensureSapAvailable();
            
            // A new service and connection are built on every run; nothing is cached on the node.
            final SapService service = SapService.build(this.serviceContext, this.secureCredentialStore, this.externalSystemKey,
                this.usePerUserCredentials, this.client, this.hostname, this.systemNumber, this.connectionProperties);
            // commitTransaction is passed as null; the handler decides what that means.
            final TypedValue execute = service.execute(this.selectedBapi, this.importParams, this.tableParams, this.usePerUserCredentials, null);
            
            // The raw list of two dictionaries is converted before it is stored as the result.
            this.result = createSuccessResult(GenericConverterUtil.genericResult2TypedValue(execute));

            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format(SapService.conversionFormat, functionName, execute, result));
            }
            
        } catch (ConnectorRuntimeException cre) {
            // Connector errors keep their own message. Any other exception is wrapped with the
            // node's name and system key. Both become a failure result, so run does not rethrow
            // them.
            cre.log(LOG);
            result = createFailureResult(GenericConverterUtil.exception2GenericResponse(cre));
        } catch (Exception e) {
            final ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, 
                    this.externalSystemKey, functionName, e);
            cre.log(LOG);

            result = createFailureResult(GenericConverterUtil.exception2GenericResponse(cre));
        }
    }

    /**
     * Create a SapResult for a Success scenario for the value passed
     */
    private SapResult createSuccessResult(TypedValue value) {
        // Exactly one of result and error is set: here the result, while the failure variant below
        // sets only the error.
        SapResult result = new SapResult();
        result.setSuccess(true);
        result.setResult(value);
        result.setError(null);
        return result;
    }

    /**
     * Create a SapResult for a Failure scenario for the error passed
     */
    private SapResult createFailureResult(TypedValue value) {
        SapResult result = new SapResult();
        result.setSuccess(false);
        result.setResult(null);
        result.setError(value);
        return result;
    }

    /////////////////// smart node input parameter functions ///////////////////
    /**
     * Sets the external system name key for the ERP configured.
     *
     * @param externalSystemKey
     *            The external system name.
     */
    @Input(required = Required.ALWAYS)
    @Name("externalSystemKey")
    public void setExternalSystemKey(final String externalSystemKey) {
        this.externalSystemKey = externalSystemKey;
    }

    /**
     * Sets the client for the ERP system instance.
     * 
     * @param client
     *            The client name.
     */
    @Input(required = Required.ALWAYS)
    @Name("client")
    public void setClient(final String client) {
        this.client = client;
    }

    /**
     * Sets the hostname or IP address of the ERP system.
     * 
     * @param hostname
     *            The hostname or IP address of the ERP system.
     */
    @Input(required = Required.ALWAYS)
    @Name("hostname")
    public void setHostname(final String hostname) {
        this.hostname = hostname;
    }

    /**
     * Sets the SAP instance's system number.
     * 
     * @param systemNumber
     *            The system number.
     */
    @Input(required = Required.ALWAYS)
    @Name("systemNumber")
    public void setSystemNumber(final String systemNumber) {
        this.systemNumber = systemNumber;
    }

    /**
     * Sets the BAPI to be executed.
     * 
     * @param selectedBapi
     *            The selected BAPI.
     */
    @Input(required = Required.ALWAYS)
    @Name("selectedBapi")
    public void setSelectedBapi(final String selectedBapi) {
        this.selectedBapi = selectedBapi;
    }

    /**
     * Sets the import parameters for the BAPI.
     * 
     * @param importParams
     *            The import parameters for the BAPI.
     */
    @Input(required = Required.ALWAYS)
    @Name("importParams")
    public void setImportParams(final TypedValue importParams) {
        this.importParams = importParams;
    }
    
    /**
     * Sets the tables that should be on import for the BAPI.
     * 
     * @param tableParams
     *            The table parameters for the BAPI.
     */
    @Input(required = Required.ALWAYS)
    @Name("tableParams")
    public void setTableParams(final TypedValue tableParams) {
        this.tableParams = tableParams;
    }

    /**
     * Sets whether the connector should use the calling user's credentials
     * to perform actions in SAP, instead of the default credentials
     * 
     * @param usePerUserCredentials
     *            Whether to use per-user credentials; null means false
     */
    @Input(required = Required.OPTIONAL)
    @Name("usePerUserCredentials")
    public void setUsePerUserCredentials(
            final Boolean usePerUserCredentials) {
        if (usePerUserCredentials == null) {
            this.usePerUserCredentials = false;
        } else {
            this.usePerUserCredentials = usePerUserCredentials;
        }
    }

    /**
     * Sets the connection properties of the SAP connection.
     * 
     * @param connectionProperties
     *          Connection properties, as a dictionary.
     */
    @Input(required = Required.OPTIONAL)
    @Name("connectionProperties")
    public void setConnectionProperties(TypedValue connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    ///////////////// smart node output parameter functions /////////////////
    @Name("result")
    public SapResult getResult() {
        return result;
    }
}
