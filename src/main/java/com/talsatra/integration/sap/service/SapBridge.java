/*
 * Describes the parameter layout of a chosen BAPI by reading JCo function metadata rather than
 * call results. invokeSapBAPI asks the handler for the JCoFunction, then
 * convertOutputToSapFunction splits it into import, export and table parameter lists. Plain fields
 * are recorded as name and type string, structure fields as a nested dictionary built by
 * recursion, and table parameters as column definitions. The static ensureSapAvailable check is
 * separate and touches no instance state; each bridge owns its own handler.
 */
package com.talsatra.integration.sap.service;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.SapConnection;
import com.talsatra.integration.sap.SapIntegrationHandler;
import com.talsatra.integration.sap.types.SapColumn;
import com.talsatra.integration.sap.types.SapField;
import com.talsatra.integration.sap.types.SapFunction;
import com.talsatra.integration.sap.types.SapTable;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Bridge to the SAP JCo classes, which may not be on the classpath.
 */
public class SapBridge {
    
    private static final Logger LOG = Logger.getLogger(SapBridge.class);
    
    /**
     * Created once per bridge in the constructor and reused for every invokeSapBAPI call on it.
     */
    private final SapIntegrationHandler handler;
    
    public SapBridge() {
        this.handler = new SapIntegrationHandler();
    }
    
    /**
     * Verify that the SAP classes are available.  Throws a
     * ConnectorRuntimeException if the SAP classes are not available.
     */
    public static void ensureSapAvailable() {
        // Loading the class by name only tests that the JCo classes can be found; a
        // ClassNotFoundException becomes a ConnectorRuntimeException with a short message and a
        // longer description for the user.
        try {
            Class.forName("com.sap.conn.jco.JCoFunction");
        } catch (ClassNotFoundException e) {
            throw new ConnectorRuntimeException("SAP dependency not found",
                    "Could not find the SAP dependency for this connector.  "
                            + "Please ensure that you've provided the appropriate "
                            + "SAP JAR and native library files.");
        }
    }
    
    public SapFunction invokeSapBAPI(SapConnection connection, String selectedBapi) throws Exception {
        // The returned JCoFunction is read only for its metadata (parameter names, types and
        // structure layouts); no row or field values are copied into the result.
        JCoFunction responseResult = handler.bapiParametersHandle(connection, selectedBapi);
        SapFunction convertedResult = convertOutputToSapFunction(responseResult);
        // The guard skips all three String.format calls, and the string conversion of the JCo
        // objects, unless debug logging is on.
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format(SapService.bapiFormat, "invokeSapBAPI", selectedBapi));
            LOG.debug(String.format(SapService.responseFormat, "invokeSapBAPI", responseResult));
            LOG.debug(String.format(SapService.conversionFormat, "invokeSapBAPI", responseResult, convertedResult));
        }
        return convertedResult;
    }

    /*
     * Converts the JCo Parameters into a SapFunction object
     */
    private SapFunction convertOutputToSapFunction(JCoFunction jcoFunction) throws Exception {

        // INPUT PARAMETERS
        JCoParameterList jcoInputParameterList = jcoFunction.getImportParameterList();
        // Each list starts as an empty immutable list and is replaced only when JCo returns a
        // non-null list with at least one field, so the SapFunction gets empty lists rather than
        // null for a BAPI that has no parameters of that kind.
        ImmutableList<SapField> inputMap = ImmutableList.of();
        if (jcoInputParameterList != null && jcoInputParameterList.getFieldCount() > 0) {
            inputMap = retrieveParams(jcoInputParameterList);
        }

        // OUTPUT PARAMETERS
        JCoParameterList jcoOutputParameterList = jcoFunction.getExportParameterList();
        ImmutableList<SapField> outputMap = ImmutableList.of();
        if (jcoOutputParameterList != null && jcoOutputParameterList.getFieldCount() > 0) {
            outputMap = retrieveParams(jcoOutputParameterList);
        }

        // TABLES INFORMATION
        JCoParameterList tables = jcoFunction.getTableParameterList();
        ImmutableList<SapTable> tableMap = ImmutableList.of();
        if (tables != null && tables.getFieldCount() > 0) {
            tableMap = retrieveTableParams(tables);
        }

        // SapFunction
        return new SapFunction(jcoFunction.getName(), null, inputMap, outputMap, tableMap);
    }

    /*
     * Retrieve the non-table parameters as a list of SapFields holding the
     * name of each parameter and its type.
     */
    private ImmutableList<SapField> retrieveParams(final JCoParameterList list) throws Exception {
        List<SapField> inputMap = Lists.newArrayList();
        // Fields are read by position, so the result keeps the order of the JCo parameter list.
        for (int j = 0; j < list.getFieldCount(); j++) {
            SapField currField = new SapField();
            currField.setName(list.getMetaData().getName(j));
            // A structure-typed parameter gets the nested dictionary from retrieveTableStructure
            // as its type; any other parameter gets its JCo type name as a string.
            if (list.getMetaData().isStructure(j)) {
                currField.setType(retrieveTableStructure(list.getStructure(j)));
            } else {
                currField.setType(list.getMetaData().getTypeAsString(j));
            }
            inputMap.add(currField);
        }
        return ImmutableList.copyOf(inputMap);
    }

    /*
     * Retrieve table type function parameters as a list of SapTables, each
     * holding the name of the table parameter and its column definitions.
     */
    private ImmutableList<SapTable> retrieveTableParams(final JCoParameterList list) {

        List<SapTable> allTables = Lists.newArrayList();
        // Builds one SapTable per table parameter; only column names and type strings from the
        // table metadata are read, not the rows.
        for (int i = 0; i < list.getMetaData().getFieldCount(); i++) {
            SapTable currTable = new SapTable();
            JCoTable t = list.getTable(i);

            // Extract out the table column defs into SapColumn objects.
            for (int j = 0; j < t.getFieldCount(); j++) {
                SapColumn currCol = new SapColumn();
                currCol.setName(t.getMetaData().getName(j));
                currCol.setType(t.getMetaData().getTypeAsString(j));
                currTable.getColumns().add(currCol);
            }
            currTable.setName(list.getMetaData().getName(i));
            allTables.add(currTable);
        }
        return ImmutableList.copyOf(allTables);
    }
    
    /*
     * Takes a JCo structure and returns a dictionary mapping each field name
     * to its datatype, with nested structures as nested dictionaries.
     */
    private TypedValue retrieveTableStructure(JCoStructure structure) {
        // LinkedHashMap keeps the SAP field order in the dictionary; keys and values are STRING
        // TypedValues except for nested structures.
        LinkedHashMap<TypedValue, TypedValue> currStructure = new LinkedHashMap<TypedValue, TypedValue>();
        for (int j = 0; j < structure.getFieldCount(); j++) {
            if (structure.getMetaData().isStructure(j)) {
                // Recurses into a nested structure and stores the inner map again as a DICTIONARY,
                // so a structure with field A and a substructure B holding C becomes {A: typeOfA,
                // B: {C: typeOfC}}.
                TypedValue currStruct = new TypedValue();
                currStruct.setInstanceType(TalsatraTypeLong.DICTIONARY);
                currStruct.setValue(retrieveTableStructure(structure.getStructure(j)).getValue());
                currStructure.put(new TypedValue(TalsatraTypeLong.STRING, structure.getMetaData().getName(j)), currStruct);
            } else {
                currStructure.put(new TypedValue(TalsatraTypeLong.STRING, structure.getMetaData().getName(j)),
                        new TypedValue(TalsatraTypeLong.STRING, structure.getMetaData().getTypeAsString(j)));
            }
        }
        // Wraps the finished map as a DICTIONARY TypedValue, which the recursive call above
        // unwraps with getValue.
        TypedValue structTyp = new TypedValue();
        structTyp.setInstanceType(TalsatraTypeLong.DICTIONARY);
        structTyp.setValue(currStructure);
        return structTyp;
    }
}
