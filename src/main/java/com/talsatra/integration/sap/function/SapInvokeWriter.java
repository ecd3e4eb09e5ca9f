/*
 * Deprecated expression function that returns a Writer which, when executed, runs a selected BAPI
 * through a SapService for its side effects and discards the output. Nothing is validated or
 * called until execute runs, since the arguments are only captured by the anonymous Writer. Inside
 * execute it checks connectionProperties, builds the service, checks that SAP is available and
 * executes the BAPI. Unlike SapInvoke, errors are handed to ConnectorRuntimeException.logAndThrow
 * rather than returned as a value.
 */
package com.talsatra.integration.sap.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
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
public class SapInvokeWriter {

    private static final Logger LOG = Logger.getLogger(SapInvokeWriter.class);
    /**
     * Used as the context in every error raised from execute.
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
            @Parameter(required = false) TypedValue connectionProperties) {

        // The Writer captures the method's parameters, so all work is deferred until execute is
        // called.
        return new Writer() {
            public void execute() {
                try {
                    // Throw an exception if an invalid TypedValue object is passed in as connectionProperties.
                    if (null != connectionProperties && null != connectionProperties.getValue()
                            && !SapFunctionUtils.isValidDictionary(connectionProperties)) {
                        // Thrown inside the try so the ConnectorRuntimeException handler passes it
                        // to logAndThrow; a null connectionProperties, or one with a null value,
                        // skips the check.
                        throw new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, ERROR_DESC);
                    }
                    SapService service = SapService.build(sc, secureCredentialStore, externalSystemKey, usePerUserCredentials, client, hostname,
                            systemNumber, connectionProperties);
                    SapBridge.ensureSapAvailable();
                    // The returned value is ignored, and the trailing argument is null, whereas
                    // SapInvokeWriter2 passes commitTransaction in that position.
                    service.execute(selectedBapi, importParams, importTables, usePerUserCredentials, null);
                } catch (IllegalArgumentException iae) {
                    // IllegalArgumentException and any other exception are passed on with the
                    // system key and function name as context.
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, iae);
                } catch (ConnectorRuntimeException cre) {
                    cre.logAndThrow(LOG);
                } catch (Exception e) {
                    ConnectorRuntimeException.logAndThrow(LOG, "Error calling " + functionName, externalSystemKey, functionName, e);
                }
            }
        };
    }

}
