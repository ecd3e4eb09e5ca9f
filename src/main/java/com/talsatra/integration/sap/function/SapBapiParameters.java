/*
 * Expression function that fetches the SAP function object for a chosen BAPI and returns it
 * converted to a TypedValue. It first validates the optional connectionProperties, then builds a
 * SapConnection from the credential store and the call's arguments. It then checks that SAP is
 * available, asks a new SapBridge for the function and converts it with GenericConverterUtil.
 * Failures caught by the three handlers are logged and turned into an error value by
 * exception2GenericResponse instead of being propagated.
 */
package com.talsatra.integration.sap.function;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.function.BaseModuleFunction;
import com.talsatra.integration.sap.SapConnection;
import com.talsatra.integration.sap.service.SapBridge;
import com.talsatra.integration.sap.types.SapFunction;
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
public class SapBapiParameters {

    private static final Logger LOG = Logger.getLogger(SapBapiParameters.class);
    /**
     * Used both as the metric name and as the context in every ConnectorRuntimeException built
     * here.
     */
    private static final String functionName = "sapBapiParameters";

    private static final String ERROR_DESC = "the connectionProperties parameter was not a dictionary";

    @Function
    public TypedValue sapbapiparameters_talsatra_internal(ServiceContext sc, SecureCredentialsStoreInternal secureCredentialStore,
            @Parameter(required = true) String externalSystemKey,
            @Parameter(required = true) String client,
            @Parameter(required = true) String hostname,
            @Parameter(required = true) String systemNumber,
            @Parameter(required = true) String selectedBapi,
            @Parameter(required = true) boolean usePerUserCredentials,
            @Parameter(required = false) TypedValue connectionProperties) {

        TypedValue result = null;
        // Recorded before validation, so calls that fail are counted as well.
        BaseModuleFunction.recordSapFunctionMetric(functionName);
        try {

            // Throw an exception if an invalid TypedValue object is passed in as connectionProperties.
            if (null != connectionProperties && null != connectionProperties.getValue()
                    && !SapFunctionUtils.isValidDictionary(connectionProperties)) {
                // Thrown inside the try so the ConnectorRuntimeException handler below logs it and
                // converts it; a null connectionProperties, or one whose value is null, skips this
                // check.
                throw new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, ERROR_DESC);
            }
            // Get the connection object containing the parameters we need to connect to SAP.
            SapConnection connection = SapFunctionUtils.getSAPConnection(secureCredentialStore, externalSystemKey, usePerUserCredentials,
                    client, hostname, systemNumber, sc.getName(), connectionProperties);

            // Ensure that SAP is available.
            SapBridge.ensureSapAvailable();

            // Get the SAP function for the selected BAPI
            SapBridge sapBridge = new SapBridge();
            SapFunction function = sapBridge.invokeSapBAPI(connection, selectedBapi);
            result = GenericConverterUtil.genericResult2TypedValue(function);

            // The guard avoids building the format string, and calling toString on both objects,
            // when debug logging is off.
            if(LOG.isDebugEnabled()) {
                LOG.debug(String.format("[SAP] %s converted from [%s] to [%s]", functionName, function, result));
            }
        } catch (IllegalArgumentException e) {
            // Wrapped with the external system key and function name, so the logged and returned
            // error carry the same context as the other handlers.
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = GenericConverterUtil.exception2GenericResponse(cre);
        } catch (ConnectorRuntimeException cre) {
            // Already carries its own context, so it is logged and converted as is.
            cre.log(LOG);
            result = GenericConverterUtil.exception2GenericResponse(cre);
        } catch (Exception e) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + functionName, externalSystemKey, functionName, e);
            cre.log(LOG);
            result = GenericConverterUtil.exception2GenericResponse(cre);
        }

        return result;
    }

}
