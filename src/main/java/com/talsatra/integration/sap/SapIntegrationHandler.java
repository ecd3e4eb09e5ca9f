/*
 * Runs one BAPI call end to end. connect resolves a pooled JCo destination, and createFunction
 * fetches the function from that destination's repository. The template matcher then checks the
 * input against that metadata, and executeBapi copies import values and table rows in and
 * executes. When the check fails, the repository cache is cleared and the function is fetched
 * again, so the next lookup reads metadata from the system instead of the cache.
 * mapOutputStructure walks result fields back into nested maps keyed by field name.
 */
package com.talsatra.integration.sap;

import com.talsatra.integration.core.converter.ObjectToTypedValueConverter;
import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.core.exception.ExceptionMessageFactory;
import com.talsatra.integration.sap.util.SAPProviderInfoUtils;
import com.talsatra.integration.sap.util.SapTypeUtil;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.sap.conn.jco.JCoContext;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Runs BAPIs through JCo and copies values between Talsatra typed values and JCo parameters.
 */
public class SapIntegrationHandler {
	private static final String JCO_PEAK_LIMIT = "50";
	private static final String JCO_POOL_CAPACITY = "10";
	private static final String JCO_LANG_EN = "en";
	private static final String COMMIT_TRANSACTION = "BAPI_TRANSACTION_COMMIT";
	
	private static final Logger LOG = Logger.getLogger(SapIntegrationHandler.class);
	

    /**
     * @param connection the connection parameters for this SAP system
     * @param input the inputs to this SAP call
     * @param commitTransaction whether to commit the transaction.
     * @return the BAPI response from the SAP system
     * @throws Exception
     * @throws Error
     */
    public JCoFunction invokeHandle(SapConnection connection, SapInput input, Boolean commitTransaction) throws Exception, Error { 	    	    	
    	 JCoDestination dest = null;
    	 JCoFunction   function = null;
    	
    	 dest = connect(connection);
         function = createFunction(input.getSelectedBapi().toUpperCase(), dest);
         
    	
    	 // Both checks must pass; compareTableParams runs only when the import parameters matched.
    	 if ( SapBapiTemplateMatcher.compareImportParameters(input, function) && SapBapiTemplateMatcher.compareTableParams(input,function) )
    	 {	
			function = executeBapi(connection, input, commitTransaction, function, dest);
		} 
		else
		{
			LOG.debug("Clearing cache.");
			// Clearing the cache forces the following createFunction to read the template from the
			// system again. The refetched function is executed without a second check.
			clearCache(dest);
			function = createFunction(input.getSelectedBapi().toUpperCase(), dest);
			
			function = executeBapi(connection, input, commitTransaction, function, dest);
		}

        return function;
    }

    
    
	/**
	 * Import parameters are written first, then table rows, and both before execution. With
	 * commitTransaction true, JCoContext.begin keeps the destination on one stateful session, so
	 * BAPI_TRANSACTION_COMMIT runs in the same session as the BAPI. The end call in the finally
	 * block releases the session even when execute or the commit throws. A null commitTransaction
	 * counts as false.
	 */
	public JCoFunction executeBapi(SapConnection connection, SapInput input, Boolean commitTransaction, JCoFunction function, JCoDestination dest) throws Exception, Error {
		setImportParameters(input, function);
		setTableParameters(input, function);
		if (commitTransaction != null && commitTransaction) {
			JCoContext.begin(dest);
			try {
				function.execute(dest);
				commitBapiTransaction(dest);
			} finally {
				JCoContext.end(dest);
			}
		} else {
			function.execute(dest);
		}
		return function;
	}
    
    @VisibleForTesting
    void setTableParameters(SapInput input, JCoFunction function) { 
          JCoParameterList inputTables = function.getTableParameterList();

          Map<TypedValue, TypedValue> inTables = null;

		if (input.getImportTables() != null && input.getImportTables().getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY) {
			inTables = (Map<TypedValue, TypedValue>) input.getImportTables().getValue();

			Iterator<Map.Entry<TypedValue, TypedValue>> itr = inTables.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry<TypedValue, TypedValue> currentTable = itr.next();
				String currTypTabName = currentTable.getKey().getValue().toString();
				TypedValue currTypTabVal = currentTable.getValue();

				// Each entry's key is the table name and its value is either one row map or an
				// array of rows (a list of dictionaries).
				JCoTable sapTable = inputTables.getTable(currTypTabName);

				if (currTypTabVal.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY) {
					Map<TypedValue, TypedValue>[] currTabRows = (Map<TypedValue, TypedValue>[]) currTypTabVal
							.getValue();
					for (Map<TypedValue, TypedValue> currRow : currTabRows) {
						// addRowToSapTable reads its row from a TypedValue, so each raw row map in
						// the array is wrapped by the converter first.
						TypedValue value = new ObjectToTypedValueConverter().convert(currRow);
						addRowToSapTable(sapTable, value);
					}
				} else {
					addRowToSapTable(sapTable, currTypTabVal);
				}
			}
		}
    }

	/**
	 * A dictionary value fills the import structure of the same name through mapInputStructure;
	 * any other value is set directly under its name. A null or non-dictionary importParams sets
	 * nothing.
	 */
	private void setImportParameters(SapInput input, JCoFunction function) {
		LinkedHashMap<TypedValue, TypedValue> dictIn = null;
		if (input.getImportParams() != null && input.getImportParams().getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY) {
			dictIn = (LinkedHashMap<TypedValue, TypedValue>) input.getImportParams().getValue();

			for (Map.Entry<TypedValue, TypedValue> entry : dictIn.entrySet()) {
				String currTypName = entry.getKey().getValue().toString();
				TypedValue currTypVal = entry.getValue();
				if (SapIntegrationHandler.isSapStructure(currTypVal)) {
					mapInputStructure((LinkedHashMap<TypedValue, TypedValue>) currTypVal.getValue(),
							function.getImportParameterList().getStructure(currTypName));
				} else {
					function.getImportParameterList().setValue(currTypName, currTypVal.getValue());
				}
			}
		}
	}

	private void addRowToSapTable(JCoTable sapTable, TypedValue currRow) {
		// appendRow moves the table cursor to the new empty row, so the setValue calls below fill
		// that row; each map key must be a column name.
		sapTable.appendRow();
		for (Map.Entry<TypedValue, TypedValue> cell : ((Map<TypedValue, TypedValue>) currRow.getValue()).entrySet()) {
			String currentCellKey = cell.getKey().getValue().toString();
			TypedValue currentCellValue = cell.getValue();
			sapTable.setValue(currentCellKey, currentCellValue.getValue());
		}
	}

    public JCoFunction bapiParametersHandle(SapConnection connection, String selectedBapi) throws Exception {    	    	
    	 JCoDestination dest = null;
         JCoFunction   function = null;
         dest = connect(connection);
         function = createFunction( selectedBapi , dest);
         
         return function;
       
    }

	/**
	 * Clearing before the lookup makes the returned function reflect metadata read from the system
	 * rather than the cached template.
	 */
	public JCoFunction clearCacheAndUpdateBapiTemplate(SapConnection connection, String selectedBapi) throws Exception {
		 JCoDestination dest = connect(connection);
		 clearCache(dest);
		 JCoFunction function = createFunction(selectedBapi, dest);

		return function;
	}
	

    /**
     * Resolves the destination for the pool name and pings it, so a bad host or login fails here
     * instead of at execute time. A JCoException is wrapped in a ConnectorRuntimeException, with a
     * message built from the system key and the per-user flag.
     */
    public static JCoDestination connect(SapConnection connection) {
    	JCoDestination dest = null;
    	
    	try
		{
    		// Per-user pools are named "<talsatraUsername>_<externalSystemKey>", for example
    		// "jdoe_SAP1"; shared pools use the key alone.
    		String poolName = null;
    		
    		if ( !connection.isUsePerUserCredentials() )
    		{
    			poolName = connection.getExternalSystemKey();
    		}
    		else
    		{
    			poolName = connection.getTalsatraUsername() + "_" + connection.getExternalSystemKey();
    		}
    		
    		// Provider info must be registered under poolName before getDestination looks that
    		// name up.
    		SAPProviderInfoUtils.setProviderInfo(connection, poolName);
    		
            dest = JCoDestinationManager.getDestination(poolName);
            dest.ping();
			LOG.debug(String.format("[SAP, external system key=%s] Connection established. [connection=%s]", connection.getExternalSystemKey(), connection));

		} 
    	catch (JCoException e ) {
    		String message = ExceptionMessageFactory.generateConnectionExceptionMessage(connection.getExternalSystemKey(), e.getMessage(), connection.isUsePerUserCredentials());
    		throw new ConnectorRuntimeException("Could not connect" , message , e);
		}
    	return dest;
    }

    /**
     * Throws RuntimeException when the destination or its repository is null, or when no template
     * exists for the upper-cased name. Otherwise it returns a function from the template.
     */
    public static JCoFunction createFunction(String name , JCoDestination mConnection) throws Exception {
    	final JCoRepository jcoRepository;
        if ( (mConnection != null) && (mConnection.getRepository() != null) ) {
        	jcoRepository = mConnection.getRepository();
        }
        else {
            throw new RuntimeException("Connection failed");
        }

        final JCoFunctionTemplate ft = jcoRepository.getFunctionTemplate(name.toUpperCase());
        
		if ((ft != null) && (ft.getFunction() != null)) 
			return ft.getFunction();
		else {
			throw new RuntimeException("Remote function not found: [" + name + "]");
		}						
    }
    
    public static boolean isSapStructure(TypedValue obj) {
        return (obj.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY) ? true : false;
    }
    
    /**
     * Walks the map in insertion order. A nested dictionary recurses into the sub-structure of the
     * same name, and any other value is set on the field of that name. For example, {ADDRESS:
     * {CITY: x}} writes x to field CITY of sub-structure ADDRESS.
     */
    public static void mapInputStructure(LinkedHashMap<TypedValue, TypedValue> talsatraStructure, JCoStructure sapStructure) {
    	Set<Map.Entry<TypedValue, TypedValue>>  st = talsatraStructure.entrySet();
    	for (Map.Entry<TypedValue, TypedValue> currentStructure : st) {
			TypedValue key = currentStructure.getKey();
			String currTypName = key.getValue().toString();
			TypedValue value = currentStructure.getValue();    			
			if (SapIntegrationHandler.isSapStructure(value)) {
				mapInputStructure((LinkedHashMap<TypedValue, TypedValue>) value.getValue(), sapStructure.getStructure(currTypName));
			}
			else {
				sapStructure.setValue(currTypName, value.getValue()); 
			}
    	}
    	
    }
    
    /**
     * Adds one entry per call, keyed by a type 3 TypedValue that holds the field name. A structure
     * field recurses over its sub-fields into a new map, which is stored as a type 94 value. Any
     * other field, including a table, is converted by SapTypeUtil.getTypedValueFromJCoField.
     */
    public  void mapOutputStructure(LinkedHashMap<TypedValue, TypedValue> talsatraStructure, JCoField jCoField){
    	if (jCoField.isStructure()){
    		LinkedHashMap<TypedValue, TypedValue> currStructure = new LinkedHashMap<TypedValue, TypedValue>();
    		JCoStructure jCoStructure = jCoField.getStructure();
    		for (JCoField jCoSubField : jCoStructure) {
    			mapOutputStructure(currStructure, jCoSubField);
    		}
    		
    		TypedValue currStructTyp = new TypedValue((long)94);
    		currStructTyp.setValue(currStructure);
    		
    		TypedValue structName = new TypedValue((long)3);
    		structName.setValue(jCoField.getName());
    		
    		talsatraStructure.put(structName, currStructTyp);
    			
    		
    	}
    	else{
    		TypedValue  currParamTyp = SapTypeUtil.getTypedValueFromJCoField(jCoField);
    		
    		TypedValue leafName = new TypedValue((long)3);
    		leafName.setValue(jCoField.getName());
    		talsatraStructure.put(leafName, currParamTyp);
    	}
     }
    
    /**
     * Empties the repository's metadata cache, so later template lookups go to the system again.
     */
    public static void clearCache(JCoDestination connection) throws Exception {
        connection.getRepository().clear();
    }
    
    /**
     * Runs BAPI_TRANSACTION_COMMIT on the same destination. It relies on the JCoContext that
     * executeBapi opened, so it commits the BAPI's work in that session.
     */
    private static void commitBapiTransaction(JCoDestination dest)throws Exception, Error {
		JCoFunction function = createFunction(COMMIT_TRANSACTION, dest);
		function.execute(dest);		
	}

    
}
