/*
 * Builds the dictionary-shaped TypedValue responses handed back to callers, where both success and
 * failure responses carry the keys success, result and error in that order. A success wraps any
 * TypedValue as its result, and a SapFunction is first flattened into a dictionary whose inputs,
 * outputs and tables become lists of dictionaries. A failure holds a null result and an error
 * dictionary built from the exception message, a title and the generic error code split into three
 * integers.
 */
package com.talsatra.integration.sap.util;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.types.SapColumn;
import com.talsatra.integration.sap.types.SapField;
import com.talsatra.integration.sap.types.SapFunction;
import com.talsatra.integration.sap.types.SapTable;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This Utility class is used to transform data from java to TypedValue cdt shapes
 *
 */
public class GenericConverterUtil {
	
	public static TypedValue genericResult2TypedValue(TypedValue param) {
		
		// LinkedHashMap keeps insertion order, so the keys come out as success, result, error.
		final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		// The boolean is carried as a Long, 1 for true here and 0 for false in the failure
		// response.
		map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, Long.valueOf(1L)));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), param);
		// The error key is kept with a NULL-typed value rather than left out, so success and
		// failure dictionaries share one shape.
		map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.NULL, null));

		return (new TypedValue(TalsatraTypeLong.DICTIONARY, map));
	}

	public static TypedValue genericResult2TypedValue(SapFunction param) {

		final Map<TypedValue, TypedValue> functionMap = new LinkedHashMap<TypedValue, TypedValue>();
		// A null function still yields a success response, with an empty dictionary as its result.
		if (param != null) {
			functionMap.put(new TypedValue(TalsatraTypeLong.STRING, "description"), new TypedValue(TalsatraTypeLong.STRING, param.getDescription()));
			functionMap.put(new TypedValue(TalsatraTypeLong.STRING, "name"), new TypedValue(TalsatraTypeLong.STRING, param.getName()));
			functionMap.put(new TypedValue(TalsatraTypeLong.STRING, "inputs"), sapFieldList2TypedValue(param.getInputs()));
			functionMap.put(new TypedValue(TalsatraTypeLong.STRING, "outputs"), sapFieldList2TypedValue(param.getOutputs()));
			functionMap.put(new TypedValue(TalsatraTypeLong.STRING, "tables"), sapTableList2TypedValue(param.getTables()));
		}

        // Wrap the function dictionary in a generic result
		return genericResult2TypedValue(new TypedValue(TalsatraTypeLong.DICTIONARY, functionMap));
	}

	/**
	 * Each field becomes a name/type dictionary; a null list gives an empty LIST_OF_DICTIONARY
	 * rather than null.
	 */
	private static TypedValue sapFieldList2TypedValue(ImmutableList<SapField> params) {
		ArrayList<LinkedHashMap<TypedValue, TypedValue>> result = new ArrayList<>();
		if(params != null) {
	        for (SapField field : params) {
	            LinkedHashMap<TypedValue, TypedValue> fieldMap = new LinkedHashMap<TypedValue, TypedValue>();
	            fieldMap.put(new TypedValue(TalsatraTypeLong.STRING, "name"), new TypedValue(TalsatraTypeLong.STRING, field.getName()));
	            // SAP field type could be one of the following:
	            //      the TypedValue CDT instance type
	            //      the String value of the TypedValue CDT instance type
				Object type = field.getType();
				// A type that is neither a String nor a TypedValue, null included, puts no type
				// key in the map, so that field's dictionary holds only its name.
				if(type instanceof String) {
					fieldMap.put(new TypedValue(TalsatraTypeLong.STRING, "type"), new TypedValue(TalsatraTypeLong.STRING, (String) type));
				}else if (type instanceof TypedValue) {
					// must be a TypedValue
					fieldMap.put(new TypedValue(TalsatraTypeLong.STRING, "type"),  (TypedValue) type);
				}
	            result.add(fieldMap);
	        }
		}

        // The list is turned into an array of maps, since the LIST_OF_DICTIONARY value is passed
        // as an array.
        return (new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, result.toArray(new LinkedHashMap[0])));
	}

	private static TypedValue sapTableList2TypedValue(ImmutableList<SapTable> params) {
		ArrayList<LinkedHashMap<TypedValue, TypedValue>> result = new ArrayList<>();
		if(params != null) {
	        for (SapTable field : params) {
	            LinkedHashMap<TypedValue, TypedValue> tableMap = new LinkedHashMap<TypedValue, TypedValue>();
	            tableMap.put(new TypedValue(TalsatraTypeLong.STRING, "name"), new TypedValue(TalsatraTypeLong.STRING, field.getName()));
	            
	            // SapTable.getColumns creates an empty list when none is set, so a table without
	            // columns gets an empty columns list here rather than no columns key.
	            List<SapColumn> columns = field.getColumns();
	            if(columns != null) {
		            ArrayList<LinkedHashMap<TypedValue, TypedValue>> columnList = new ArrayList<>();
		            for(SapColumn column : columns) {
		            	LinkedHashMap<TypedValue, TypedValue> columnMap = new LinkedHashMap<TypedValue, TypedValue>();
		            	columnMap.put(new TypedValue(TalsatraTypeLong.STRING, "name"), new TypedValue(TalsatraTypeLong.STRING, column.getName()));
		            	columnMap.put(new TypedValue(TalsatraTypeLong.STRING, "type"), new TypedValue(TalsatraTypeLong.STRING, column.getType()));
		            	columnList.add(columnMap);
		            }
		            tableMap.put(new TypedValue(TalsatraTypeLong.STRING, "columns"), new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, columnList.toArray(new LinkedHashMap[0])));
	            }
	            result.add(tableMap);
	        }
		}

        return (new TypedValue(TalsatraTypeLong.LIST_OF_DICTIONARY, result.toArray(new LinkedHashMap[0])));
	}
	
	/**
	 * Returns null for a null exception; otherwise a failure response with success 0 and a NULL
	 * result.
	 */
	public static TypedValue exception2GenericResponse(Exception e, String title) {
		
		TypedValue response = null;
		if (e != null) {
			final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
			map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, Long.valueOf(0L)));
			map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), new TypedValue(TalsatraTypeLong.NULL, null));
			
			// Runs only inside the null check, because createErrorMap reads e.getMessage().
			final LinkedHashMap<TypedValue, TypedValue> errorMap = createErrorMap(e, title);
			map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorMap));
	
			response = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
		}
		return response;
	}

	/**
	 * The code is always GENERIC_ERROR whatever the exception, and detail is always NULL; only
	 * title and message vary. A null e throws NullPointerException at the message lookup.
	 */
	public static LinkedHashMap<TypedValue, TypedValue> createErrorMap(Exception e, String title) {
		LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(TalsatraTypeLong.STRING, "code"), errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "title"), new TypedValue(TalsatraTypeLong.STRING, title));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "message"), new TypedValue(TalsatraTypeLong.STRING, e.getMessage()));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.NULL, null));
		return map;
	}
	
	/**
	 * Uses the exception's own title; a null exception returns null without building anything.
	 */
	public static TypedValue exception2GenericResponse(ConnectorRuntimeException e) {
		
		TypedValue response = null;
		if (e != null) {
			response = exception2GenericResponse(e, e.getTitle());
		}
		return response;
	}
	
	/**
	 * Gives the same category/namespace/detail dictionary as
	 * SapFunctionUtils.exception2TypedValue, with each part wrapped as an INTEGER.
	 */
	public static TypedValue errorCode2TypedValue(ErrorCode errorCode) {
		TypedValue result = null;
	
		final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(TalsatraTypeLong.STRING, "category"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getCategory())));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "namespace"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getNamespace())));
		map.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.INTEGER, Integer.valueOf(errorCode.getDetail())));
	
		result = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
	
		return result;
	}
}
