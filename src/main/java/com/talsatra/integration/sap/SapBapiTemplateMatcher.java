/*
 * Checks whether a BAPI's cached JCo metadata still fits the caller's input before any values are
 * copied in. compareImportParameters and compareTableParams each walk an input dictionary and look
 * for a field with the same name, ignoring case, in the function's import or table parameter list.
 * They go into nested maps through the two private recursive helpers. Each returns false at the
 * first input name with no matching field, and true otherwise, including when the input or the
 * parameter list is null. SapIntegrationHandler.invokeHandle treats false as stale metadata: it
 * clears the repository cache and fetches the function again.
 */
package com.talsatra.integration.sap;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class SapBapiTemplateMatcher {
    private static final Logger LOG = Logger.getLogger(SapBapiTemplateMatcher.class);
	
	/**
	 * Only a dictionary-typed import value is checked; any other type leaves the result true. For
	 * example, input {HEADER: {MATNR: x}} matches when the function has a HEADER import field
	 * whose structure holds a MATNR field. An input key FOO with no such field returns false.
	 */
	public static boolean compareImportParameters(SapInput input, JCoFunction function) {
		boolean parametersMatched = true;
		
		JCoParameterList jcoParameterList = function.getImportParameterList();
			
		LinkedHashMap<TypedValue, TypedValue> dictIn = null;
		
		if ( input.getImportParams() != null )
		{		
			if ( input.getImportParams().getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY && jcoParameterList != null )
			{
				dictIn = (LinkedHashMap<TypedValue, TypedValue>) input.getImportParams().getValue();
				
				Iterator iterator = dictIn.entrySet().iterator();

			    while (iterator.hasNext()) {
			    	boolean keyMatched = false;
			        Map.Entry<TypedValue, TypedValue> entry = ( Map.Entry<TypedValue, TypedValue> ) iterator.next();
			        String currTypeName = entry.getKey().getValue().toString();
			        TypedValue currTypeVal = entry.getValue();
			        
			        // A dictionary value is a nested map, so matching the name is not enough: all of
			        // its keys must also appear in that field's structure.
			        if ( currTypeVal.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY )
					{
						LinkedHashMap<TypedValue, TypedValue> innermap = (LinkedHashMap<TypedValue, TypedValue>) currTypeVal.getValue();
						
						for (JCoField jCoField : jcoParameterList) {
							if ( currTypeName.equalsIgnoreCase(jCoField.getName()) ) 
							{
								keyMatched = true;
								// The structure check replaces the bare name match. If it fails,
								// the loop keeps looking for another field of the same name, and
								// keyMatched ends false if none fits.
								keyMatched = compareImportParamsStructure(innermap,jCoField.getStructure());
								if ( keyMatched )
									break;
							}
						}
						
						parametersMatched = keyMatched;
					}
					else
					{
						for (JCoField jCoField : jcoParameterList) {
							if ( currTypeName.equalsIgnoreCase(jCoField.getName())) 
							{ 
								keyMatched = true;
								break;
							}
						}
						
						parametersMatched = keyMatched;
					}
			        // Stops at the first unmatched name, so later entries are never inspected and
			        // the false result is final.
			        if ( parametersMatched == false )
			        	break;
			    }
			}	    
		}

		return parametersMatched;
	}
	
	
	
	/**
	 * Returns true for an empty map; otherwise every leaf key must name a field of jcoStructure,
	 * ignoring case. A nested dictionary is checked by recursing with the same jcoStructure, and
	 * its result decides whether the loop goes on.
	 */
	private static boolean compareImportParamsStructure(LinkedHashMap<TypedValue, TypedValue> talsatraStructure, JCoStructure jcoStructure) {
		boolean inputParamsMatched = true;
		Set<Map.Entry<TypedValue, TypedValue>>  st = talsatraStructure.entrySet();
		
		for (Map.Entry<TypedValue, TypedValue> currentStructure : st) {
			TypedValue key = currentStructure.getKey();
			String currTypeName = key.getValue().toString();
			TypedValue value = currentStructure.getValue();
					
			if (  value.getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY)
			{
				inputParamsMatched = compareImportParamsStructure((LinkedHashMap<TypedValue, TypedValue>) value.getValue(), jcoStructure);
			}
			else
			{
				boolean keyMatched = false;
				out: for (JCoField jCoField : jcoStructure) {
					
					if ( currTypeName.equalsIgnoreCase(jCoField.getName()) ) 
					{ 
						keyMatched = true;
						break out;
					}
				}
				inputParamsMatched = keyMatched;
			}
			if ( inputParamsMatched == false )
				break;
		}
		
		return inputParamsMatched;
	}


	/**
	 * Only a dictionary of tables is checked. Each key names a table parameter, and each value is
	 * either one row map or an array of row maps. A table name with no matching parameter returns
	 * false; a null input or parameter list returns true.
	 */
	public static boolean compareTableParams(SapInput input, JCoFunction function) {
      boolean parametersMatched = true;
      
      JCoParameterList jcoParameterList = function.getTableParameterList();
      

      Map<TypedValue, TypedValue> inTables = null;

      if (input.getImportTables() != null && input.getImportTables().getInstanceType().longValue() == TalsatraTypeLong.DICTIONARY && jcoParameterList != null) {
		inTables = (Map<TypedValue, TypedValue>) input.getImportTables().getValue();

		Iterator<Map.Entry<TypedValue, TypedValue>> itr = inTables.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<TypedValue, TypedValue> currentTable = itr.next();
			boolean keyMatched = false;
			String currTypeTabName = currentTable.getKey().getValue().toString();
			TypedValue currTypeTabVal = currentTable.getValue();
			
			for (JCoField jCoField : jcoParameterList) {
				if(currTypeTabName.equalsIgnoreCase(jCoField.getName())) {
					keyMatched = true;
					// A list of dictionaries is an array of row maps. The table matches when any one row
					// matches, and an empty array leaves the name match true.
					if ( currTypeTabVal.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY )
					{
						Map<TypedValue,TypedValue>[] currTabRows=(Map<TypedValue,TypedValue>[])currTypeTabVal.getValue();
						
						for(Map<TypedValue,TypedValue> currRow:currTabRows)
						{
							
							keyMatched = compareTableParamsStructure(currRow,jCoField.getTable());
							
							if ( keyMatched )
								break;
						}	
					}
					else
					{
						LinkedHashMap<TypedValue, TypedValue> innermap = (LinkedHashMap<TypedValue, TypedValue>) currTypeTabVal.getValue();
						
						// A single row map must match the table's columns, and the break leaves
						// the field loop as soon as it does.
						keyMatched = compareTableParamsStructure(innermap,jCoField.getTable());
						if ( keyMatched )
							break;
					}
				}
			}
			parametersMatched = keyMatched;
			
			if ( parametersMatched == false )
				break;
		}
	}
	return parametersMatched;
}

	
	/**
	 * Every entry key must name a column of jcoTable, ignoring case, so an empty map returns true.
	 * A list-of-dictionary value is instead checked row by row against the same table, and all of
	 * its rows must match. An empty list counts as a match.
	 */
	private static boolean compareTableParamsStructure(Map<TypedValue, TypedValue> importParameters, JCoTable jcoTable) {
		boolean tabParamMatched = true;
		
		Set<Map.Entry<TypedValue, TypedValue>>  st = importParameters.entrySet();
		
		Iterator<Map.Entry<TypedValue, TypedValue>> itr = st.iterator();
		
		
		while(itr.hasNext())
		{
			boolean keyMatched = false;
			Map.Entry<TypedValue, TypedValue> currentTable = itr.next();
			
			String currTypTabName = currentTable.getKey().getValue().toString();
			TypedValue currTypeTabVal = currentTable.getValue();
			
			if ( currTypeTabVal.getInstanceType().longValue() == TalsatraTypeLong.LIST_OF_DICTIONARY )
			{
				for (Map<TypedValue, TypedValue> innermap : (Map<TypedValue, TypedValue>[]) currTypeTabVal.getValue()) {
					tabParamMatched = compareTableParamsStructure(innermap, jcoTable);
					if ( tabParamMatched == false )
						break;
				}
			}
			else
			{
				keyMatched = false;
			inner: for ( JCoField jCoField : jcoTable ) { 
					if (currTypTabName.equalsIgnoreCase(jCoField.getName())  ) 
					{ 
						keyMatched = true;
						break inner;
					}
				}	
				tabParamMatched = keyMatched;
			}
			
			if ( tabParamMatched == false )
				break;
		}
		
		return tabParamMatched;
	}
	
}
