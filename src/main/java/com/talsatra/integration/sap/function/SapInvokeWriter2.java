/*
 * Deprecated expression function that returns a Writer which, when executed, runs a selected BAPI
 * through a SapService and passes an optional commitTransaction flag to it. The metric, the
 * validation of connectionProperties, the service construction, the availability check and the
 * BAPI call all happen inside execute, in that order. Errors go to
 * ConnectorRuntimeException.logAndThrow; a failure whose text mentions JCO_ERROR_FIELD_NOT_FOUND
 * first starts a background SapJCoCacheClear for the BAPI.
 */
package com.talsatra.integration.sap.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sap.SapJCoCacheClear;
import com.talsatra.integration.sap.service.SapBridge;
import com.talsatra.integration.sap.service.SapService;
import com.talsatra.integration.sap.util.SapFunctionUtils;
import com.appiancorp.security.external.SecureCredentialsStoreInternal;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.expression.Writer;
import com.appiancorp.suiteapi.expression.annotations.Function;
import com.appiancorp.suiteapi.expression.annotations.HiddenCategory;
import com.appiancorp.suiteapi.expression.annotations.Parameter;
import com.appiancorp.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

@Deprecated
@HiddenCategory
public class SapInvokeWriter2 {

    private static final Logger LOG = Logger.getLogger(SapInvokeWriter2.class);
    /**
     * Same value as in SapInvokeWriter, so metrics and errors from both classes appear under one
     * name.
     */
    private static final String functionName = "sapInvokeWriter";

    private static final String ERROR_DESC = "the connectionProperties parameter was not a dictionary";

    @Function
    public Writer sapinvokewriter_talsatra_internal(ServiceContext sc, SecureCredentialsStoreInternal secureCredentialStore,
            @Parameter(required = true) String externalSystemKey,
            @Parameter(required = true) String client,
            @Parameter(required = true) String hostname,
            @Parameter(required = true) String systemNumber,
            @Parameter(required = true) String selectedBapi,
            @Parameter(required = true) TypedValue importParams,
            @Parameter(required = true) TypedValue importTables,
            @Parameter(required = true) boolean usePerUserCredentials,
            @Parameter(required = false) TypedValue connectionProperties,
            @Parameter(required = false) boolean commitTransaction) {

        return new Writer() {
            public void execute() {
                // Recorded each time the Writer executes, not when the function itself is
                // evaluated.
                BaseModuleFunction.recordSapFunctionMetric(functionName);
                // Declared before the try so the generic handler can hand it to SapJCoCacheClear.
                SapService service = null;
                try {
                    // Throw an exception if an invalid TypedValue object is passed in as connectionProperties.
                    if (null != connectionProperties && null != connectionProperties.getValue()
                            && !SapFunctionUtils.isValidDictionary(connectionProperties)) {
                        // Thrown inside the try so the ConnectorRuntimeException handler passes it
                        // to logAndThrow; a null connectionProperties, or one with a null value,
                        // skips the check.
                        throw new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, ERROR_DESC);
                    }
                    service = SapService.build(sc, secureCredentialStore, externalSystemKey, usePerUserCredentials, client, hostname, systemNumber,
                            connectionProperties);
                    SapBridge.ensureSapAvailable();
                    // commitTransaction is autoboxed into the last argument of service.execute,
                    // the position where SapInvoke and SapInvokeWriter pass null.
                    service.execute(selectedBapi, importParams, importTables, usePerUserCredentials, commitTransaction);
                } catch (IllegalArgumentException iae) {
                    // Wrapped with the same system key and function name context as the generic
                    // handler.
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, iae);
                } catch (ConnectorRuntimeException cre) {
                    cre.logAndThrow(LOG);
                } catch (Exception e) {
                    // The cache-clear thread is started before logAndThrow so that it is launched
                    // even though this handler then reports the error; only the exception's
                    // toString text is matched.
                    String exceptString = e.toString();
                    if (exceptString.contains("JCO_ERROR_FIELD_NOT_FOUND")) {
                        LOG.debug("Clearing cache.");
                        SapJCoCacheClear sapJCoCacheClear = new SapJCoCacheClear(service, selectedBapi);
                        Thread clearCacheThread = new Thread(sapJCoCacheClear);
                        clearCacheThread.start();
                    }
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
                }
            }
        };
    }

}
