/*
 * Expression function that runs a selected BAPI through a SapService and returns its output
 * converted to a TypedValue. It validates the optional connectionProperties and checks that SAP is
 * available. It then builds the service from the credential store and connection arguments,
 * executes the BAPI with the import parameters and tables, and converts the result with
 * GenericConverterUtil. Caught failures are logged and returned as an error value from
 * exception2GenericResponse; a failure whose text mentions JCO_ERROR_FIELD_NOT_FOUND also starts a
 * background SapJCoCacheClear for the BAPI.
 */
package com.talsatra.integration.sap.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sap.SapJCoCacheClear;
import com.talsatra.integration.sap.service.SapBridge;
import com.talsatra.integration.sap.service.SapService;
import com.talsatra.integration.sap.util.GenericConverterUtil;
import com.talsatra.integration.sap.util.SapFunctionUtils;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

@HiddenCategory
public class SapInvoke {

    private static final Logger LOG = Logger.getLogger(SapInvoke.class);
    private static final String functionName = "sapInvoke";

    private static final String ERROR_DESC = "the connectionProperties parameter was not a dictionary";

    @Function
    public TypedValue sapinvoke_talsatra_internal(ServiceContext sc, SecureCredentialsStoreInternal secureCredentialStore,
            @Parameter(required = true) String externalSystemKey,
            @Parameter(required = true) String client,
            @Parameter(required = true) String hostname,
            @Parameter(required = true) String systemNumber,
            @Parameter(required = true) String selectedBapi,
            @Parameter(required = true) TypedValue importParams,
            @Parameter(required = true) TypedValue importTables,
            @Parameter(required = false) Boolean usePerUserCredentials,
            @Parameter(required = false) TypedValue connectionProperties) {

        TypedValue result = null;
        // Declared outside the try so the generic handler can pass it to SapJCoCacheClear.
        SapService service = null;
        BaseModuleFunction.recordSapFunctionMetric(functionName);
        try {

            // Throw an exception if an invalid TypedValue object is passed in as connectionProperties.
            if (null != connectionProperties && null != connectionProperties.getValue()
                    && !SapFunctionUtils.isValidDictionary(connectionProperties)) {
                // Caught by the ConnectorRuntimeException handler below, which logs it and returns
                // it as an error value rather than letting it escape.
                throw new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, ERROR_DESC);
            }
            // Ensure that SAP is available.
            SapBridge.ensureSapAvailable();

            // Build the service for the given connection.
            service = SapService.build(sc, secureCredentialStore, externalSystemKey, Boolean.TRUE.equals(usePerUserCredentials), client, hostname, systemNumber,
                    connectionProperties);

            // Invoke the selected BAPI
            TypedValue execute = service.execute(selectedBapi, importParams, importTables, usePerUserCredentials, null);
            // execute receives the raw usePerUserCredentials, which may be null, while build above
            // was given Boolean.TRUE.equals of it, so a missing flag counts as false there; the
            // trailing null sits where SapInvokeWriter2 passes its commitTransaction flag.
            result = GenericConverterUtil.genericResult2TypedValue(execute);
            if(LOG.isDebugEnabled()) {
                LOG.debug(String.format("[SAP] %s converted from [%s] to [%s]", functionName, execute, result));
            }
        } catch (IllegalArgumentException e) {
            // Wrapped with the external system key and function name, the same context as the
            // generic handler.
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = GenericConverterUtil.exception2GenericResponse(cre);
        } catch (ConnectorRuntimeException cre) {
            cre.log(LOG);
            result = GenericConverterUtil.exception2GenericResponse(cre);

        } catch (Exception e) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = GenericConverterUtil.exception2GenericResponse(cre);

            // Only the exception's toString text is checked, so the marker must appear in its
            // class name or message; the clear runs on its own thread and the error response
            // returns without waiting for it.
            String exceptString = e.toString();
            if (exceptString.contains("JCO_ERROR_FIELD_NOT_FOUND")) {
                LOG.debug("Clearing cache.");
                SapJCoCacheClear sapJCoCacheClear = new SapJCoCacheClear(service, selectedBapi);
                Thread clearCacheThread = new Thread(sapJCoCacheClear);
                clearCacheThread.start();
            }
        }

        return result;
    }

}
