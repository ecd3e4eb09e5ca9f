/*
 * Runs a BAPI call on a SAP system and turns the JCo result into Talsatra TypedValues. A service
 * is made only through one of the two build factories, which resolve a SapConnection from the
 * credentials store and then fix the connection and handler for the life of the instance. execute
 * wraps the BAPI name and import values in a SapInput, has the handler run the call, and passes
 * the returned JCoFunction to convertOutputToTalsatraTypedValue. That method reads export fields
 * and table rows into dictionaries and returns them as a two-element list. executeUpdateCache asks
 * the handler to refresh its cached template for one BAPI and logs rather than throws on failure.
 */
package com.talsatra.integration.sap.service;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.SapConnection;
import com.talsatra.integration.sap.SapInput;
import com.talsatra.integration.sap.SapIntegrationHandler;
import com.talsatra.integration.sap.util.SapFunctionUtils;
import com.talsatra.integration.sap.util.SapTypeUtil;
import com.appiancorp.services.ServiceContext;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;

import java.util.LinkedHashMap;

import org.apache.log4j.Logger;

public class SapService {

    /**
     * These public format strings are also used by SapBridge and the smart node; each takes a
     * method or node name first, then one or two values.
     */
    public static final String conversionFormat = "[SAP] %s converted from [%s] to [%s]";
    public static final String responseFormat = "[SAP] %s [response=%s]";
    public static final String requestFormat = "[SAP] %s [request=%s]";
    public static final String connectionFormat = "[SAP, external system key=%s] Connection established. [connection=%s]";
    public static final String bapiFormat = "[SAP] %s [selected BAPI=%s]";

    private static final Logger LOG = Logger.getLogger(SapService.class);

    /**
     * Both fields are set once by a private constructor and shared by every call on the instance.
     */
    private final SapIntegrationHandler handler;
    private final SapConnection connection;

    /**
     * The constructors are private, so instances come only from the build factories; this one
     * takes a handler from the caller, the other creates its own.
     */
    private SapService(SapConnection connection, SapIntegrationHandler handler) {
        this.handler = handler;
        this.connection = connection;
    }
    
    private SapService(SapConnection connection) {
        this.handler = new SapIntegrationHandler();
        this.connection = connection;
    }

    public static SapService build(ServiceContext sc, 
                                   SecureCredentialsStore scs, 
                                   String externalSystemKey, 
                                   boolean usePerUserCredentials, 
                                   String client,
                                   String hostname, 
                                   String systemNumber, 
                                   TypedValue connectionProperties) {

        // The connection is resolved up front from the credentials store, external system key and
        // connection settings, with the service context's user name passed along for the
        // credential lookup.
        SapConnection connection = SapFunctionUtils.getSAPConnection(scs, 
                                                                     externalSystemKey,
                                                                     usePerUserCredentials, 
                                                                     client, 
                                                                     hostname, 
                                                                     systemNumber, 
                                                                     sc.getName(), 
                                                                     connectionProperties);

        return new SapService(connection);
    }

    public static SapService build(ServiceContext sc, 
                                   SecureCredentialsStore scs, 
                                   String externalSystemKey, 
                                   Boolean usePerUserCredentials, 
                                   String client, 
                                   String hostname, 
                                   String systemNumber,
                                   SapIntegrationHandler handler,
                                   TypedValue connectionProperties) {

        // This overload takes a Boolean and treats null as false before resolving the connection,
        // and keeps the handler it is given instead of creating one.
        SapConnection connection = SapFunctionUtils.getSAPConnection(scs, 
                                                                     externalSystemKey,
                                                                     usePerUserCredentials == null ? false : usePerUserCredentials.booleanValue(), 
                                                                     client, 
                                                                     hostname, 
                                                                     systemNumber, 
                                                                     sc.getName(),
                                                                     connectionProperties);

        return new SapService(connection, handler);
    }

    public TypedValue execute(String selectedBapi, 
                              TypedValue importParams, 
                              TypedValue importTables,
                              Boolean usePerUserCredentials, 
                              Boolean commitTransaction) throws Exception {
     
        SapInput input = new SapInput(selectedBapi, importParams, importTables);

        // commitTransaction is passed to the handler as given and may be null; the smart node in
        // this code calls execute with null.
        JCoFunction responseResult = handler.invokeHandle(connection, input, commitTransaction);
        TypedValue convertedResult = convertOutputToTalsatraTypedValue(responseResult);

        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(requestFormat, "execute", input));
            LOG.debug(String.format(responseFormat, "execute", responseResult));
            LOG.debug(String.format(conversionFormat, "execute", responseResult, convertedResult));
        }

        return convertedResult;
    }
    
    
    public void executeUpdateCache(String selectedBapi) {
        try {
            // Any exception is wrapped with the BAPI name and logged but not rethrown, so the
            // caller gets no sign that the refresh failed.
            handler.clearCacheAndUpdateBapiTemplate(connection, selectedBapi);
        } catch (Exception e) {
            ConnectorRuntimeException cre = new ConnectorRuntimeException("Error calling " + selectedBapi, null, selectedBapi, e);
            cre.log(LOG);
        }
    }

    /**
     * Take the JCoFunction output and return the Talsatra equivalent: a list of
     * two dictionaries, the tables first and the exports second.
     */
    @VisibleForTesting
    TypedValue convertOutputToTalsatraTypedValue(JCoFunction output) {
        LinkedHashMap<TypedValue, TypedValue> talsatraExports = new LinkedHashMap<TypedValue, TypedValue>();
        JCoParameterList returnedExports = output.getExportParameterList();
        // Exports are read only when the list exists and its metadata has at least one field;
        // otherwise the exports dictionary stays empty.
        if (returnedExports != null && returnedExports.getMetaData().getFieldCount() > 0) {
            for (JCoField jCoField : returnedExports) {
                LinkedHashMap<TypedValue, TypedValue> currStructure = new LinkedHashMap<TypedValue, TypedValue>();
                // The handler fills currStructure with the field's contents, and the result is
                // stored under the export field's name, so export RETURN becomes {RETURN: {...}}.
                handler.mapOutputStructure(currStructure, jCoField);
                TypedValue currStructTyp = new TypedValue(TalsatraTypeLong.DICTIONARY, currStructure);
                TypedValue currStructName = new TypedValue(TalsatraTypeLong.STRING);
                currStructName.setValue(jCoField.getName());
                talsatraExports.put(currStructName, currStructTyp);
            }
        }

        LinkedHashMap<TypedValue, TypedValue> talsatraTables = new LinkedHashMap<TypedValue, TypedValue>();
        JCoParameterList returnedTables = output.getTableParameterList();
        JCoTable sapTable;
        if (returnedTables != null && returnedTables.getMetaData().getFieldCount() > 0) {
            // Each table parameter becomes an entry keyed by its name, whose value is an array of
            // row dictionaries.
            for (int i = 0; i < returnedTables.getFieldCount(); i++) {
                sapTable = returnedTables.getTable(i);
                // The array is sized by the row count, so a table with zero rows gives an empty
                // array, not null.
                LinkedHashMap<TypedValue, TypedValue>[] currTable = new LinkedHashMap[sapTable.getNumRows()];
                if (sapTable.getNumRows() > 0) {
                    // A do-while is used because nextRow moves the cursor after the current row is
                    // read and returns false once the last row is done; each row is stored at the
                    // index reported by getRow.
                    do {
                        LinkedHashMap<TypedValue, TypedValue> currRow = new LinkedHashMap<TypedValue, TypedValue>();
                        // Iterating the table yields the fields of the row under the cursor, one
                        // per column.
                        for (JCoField sapTableRow : sapTable) {
                            TypedValue currRowColTypName = new TypedValue(TalsatraTypeLong.STRING);
                            currRowColTypName.setValue(sapTableRow.getName());
                            TypedValue currentField = null;
                            
                            // Columns with a null value become NULL-typed TypedValues instead of
                            // going through SapTypeUtil.
                            if (null != sapTableRow.getValue()) {
                                currentField = SapTypeUtil.getTypedValueFromJCoField(sapTableRow);
                            } else {
                                currentField = new TypedValue(TalsatraTypeLong.NULL);
                            }
                            currRow.put(currRowColTypName, currentField);
                        }
                        currTable[sapTable.getRow()] = currRow;
                    } while (sapTable.nextRow());
                }
                TypedValue currTableTyp = new TypedValue();
                currTableTyp.setInstanceType(TalsatraTypeLong.LIST_OF_DICTIONARY);
                currTableTyp.setValue(currTable);
                TypedValue currTableName = new TypedValue(TalsatraTypeLong.STRING);
                currTableName.setValue(returnedTables.getMetaData().getName(i));
                talsatraTables.put(currTableName, currTableTyp);
            }
        }
        
        // The result is a list of two dictionaries, tables first and exports second; a BAPI with a
        // two-row table ITEMS and an export RETURN gives [{ITEMS: [row0, row1]}, {RETURN: {...}}].
        LinkedHashMap<TypedValue, TypedValue>[] sapReturn = new LinkedHashMap[2];
        sapReturn[0] = talsatraTables;
        sapReturn[1] = talsatraExports;
        TypedValue sapReturnTyp = new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY);
        sapReturnTyp.setValue(sapReturn);
        return sapReturnTyp;
    }
}
