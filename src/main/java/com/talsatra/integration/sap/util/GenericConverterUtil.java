package com.talsatra.integration.sap.util;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.talsatra.integration.sap.types.SapColumn;
import com.talsatra.integration.sap.types.SapField;
import com.talsatra.integration.sap.types.SapFunction;
import com.talsatra.integration.sap.types.SapTable;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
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
	
	/**
	 * Builds the generic success shape, a dictionary with keys success, result and error in that
	 * insertion order. Success holds 1 and error a null value; exception2GenericResponse builds
	 * the failure form.
	 */
	public static TypedValue genericResult2TypedValue(TypedValue param) {
		
		final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(Long.valueOf(3L), "success"), new TypedValue(Long.valueOf(26L), Long.valueOf(1L)));
		map.put(new TypedValue(Long.valueOf(3L), "result"), param);
		map.put(new TypedValue(Long.valueOf(3L), "error"), new TypedValue(Long.valueOf(57L), null));

		return (new TypedValue(Long.valueOf(94L), map));
	}

	/**
	 * A null function still gives a successful result, with an empty dictionary as its payload
	 * rather than a null result.
	 */
	public static TypedValue genericResult2TypedValue(SapFunction param) {

		final Map<TypedValue, TypedValue> functionMap = new LinkedHashMap<TypedValue, TypedValue>();
		if (param != null) {
			functionMap.put(new TypedValue(Long.valueOf(3L), "description"), new TypedValue(Long.valueOf(3L), param.getDescription()));
			functionMap.put(new TypedValue(Long.valueOf(3L), "name"), new TypedValue(Long.valueOf(3L), param.getName()));
			functionMap.put(new TypedValue(Long.valueOf(3L), "inputs"), sapFieldList2TypedValue(param.getInputs()));
			functionMap.put(new TypedValue(Long.valueOf(3L), "outputs"), sapFieldList2TypedValue(param.getOutputs()));
			functionMap.put(new TypedValue(Long.valueOf(3L), "tables"), sapTableList2TypedValue(param.getTables()));
		}

        // Wrap the function dictionary in a generic result
		return genericResult2TypedValue(new TypedValue(Long.valueOf(94L), functionMap));
	}

	private static TypedValue sapFieldList2TypedValue(ImmutableList<SapField> params) {
		ArrayList<LinkedHashMap<TypedValue, TypedValue>> result = new ArrayList<>();
		if(params != null) {
	        for (SapField field : params) {
	            LinkedHashMap<TypedValue, TypedValue> fieldMap = new LinkedHashMap<TypedValue, TypedValue>();
	            fieldMap.put(new TypedValue(Long.valueOf(3L), "name"), new TypedValue(Long.valueOf(3L), field.getName()));
	            // SAP field type could be one of the following:
	            //      the TypedValue CDT instance type
	            //      the String value of the TypedValue CDT instance type
				Object type = field.getType();
				// A type of any other class, null included, leaves the entry without a type key
				// instead of failing.
				if(type instanceof String) {
					fieldMap.put(new TypedValue(Long.valueOf(3L), "type"), new TypedValue(Long.valueOf(3L), (String) type));
				}else if (type instanceof TypedValue) {
					// must be a TypedValue
					fieldMap.put(new TypedValue(Long.valueOf(3L), "type"),  (TypedValue) type);
				}
	            result.add(fieldMap);
	        }
		}

        // A null or empty list gives an empty array, never a null value.
        return (new TypedValue(Long.valueOf(194L), result.toArray(new LinkedHashMap[0])));
	}

	private static TypedValue sapTableList2TypedValue(ImmutableList<SapTable> params) {
		ArrayList<LinkedHashMap<TypedValue, TypedValue>> result = new ArrayList<>();
		if(params != null) {
	        for (SapTable field : params) {
	            LinkedHashMap<TypedValue, TypedValue> tableMap = new LinkedHashMap<TypedValue, TypedValue>();
	            tableMap.put(new TypedValue(Long.valueOf(3L), "name"), new TypedValue(Long.valueOf(3L), field.getName()));
	            
	            List<SapColumn> columns = field.getColumns();
	            // getColumns never returns null, so every table gets a columns key, possibly an
	            // empty array.
	            if(columns != null) {
		            ArrayList<LinkedHashMap<TypedValue, TypedValue>> columnList = new ArrayList<>();
		            for(SapColumn column : columns) {
		            	LinkedHashMap<TypedValue, TypedValue> columnMap = new LinkedHashMap<TypedValue, TypedValue>();
		            	columnMap.put(new TypedValue(Long.valueOf(3L), "name"), new TypedValue(Long.valueOf(3L), column.getName()));
		            	columnMap.put(new TypedValue(Long.valueOf(3L), "type"), new TypedValue(Long.valueOf(3L), column.getType()));
		            	columnList.add(columnMap);
		            }
		            tableMap.put(new TypedValue(Long.valueOf(3L), "columns"), new TypedValue(Long.valueOf(194L), columnList.toArray(new LinkedHashMap[0])));
	            }
	            result.add(tableMap);
	        }
		}

        return (new TypedValue(Long.valueOf(194L), result.toArray(new LinkedHashMap[0])));
	}
	
	/**
	 * The failure form of genericResult2TypedValue: success is 0, result is null and error holds
	 * the map from createErrorMap. A null exception returns null rather than a response.
	 */
	public static TypedValue exception2GenericResponse(Exception e, String title) {
		
		TypedValue response = null;
		if (e != null) {
			final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
			map.put(new TypedValue(Long.valueOf(3L), "success"), new TypedValue(Long.valueOf(26L), Long.valueOf(0L)));
			map.put(new TypedValue(Long.valueOf(3L), "result"), new TypedValue(Long.valueOf(57L), null));
			
			final LinkedHashMap<TypedValue, TypedValue> errorMap = createErrorMap(e, title);
			map.put(new TypedValue(Long.valueOf(3L), "error"), new TypedValue(Long.valueOf(94L), errorMap));
	
			response = new TypedValue(Long.valueOf(94L), map);
		}
		return response;
	}

	/**
	 * The code is always GENERIC_ERROR whatever the exception. The message comes from getMessage
	 * and may be null, and detail is always null.
	 */
	public static LinkedHashMap<TypedValue, TypedValue> createErrorMap(Exception e, String title) {
		LinkedHashMap<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(Long.valueOf(3L), "code"), errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
		map.put(new TypedValue(Long.valueOf(3L), "title"), new TypedValue(Long.valueOf(3L), title));
		map.put(new TypedValue(Long.valueOf(3L), "message"), new TypedValue(Long.valueOf(3L), e.getMessage()));
		map.put(new TypedValue(Long.valueOf(3L), "detail"), new TypedValue(Long.valueOf(57L), null));
		return map;
	}
	
	/**
	 * Uses the exception's own title; a null exception gives a null response.
	 */
	public static TypedValue exception2GenericResponse(ConnectorRuntimeException e) {
		
		TypedValue response = null;
		if (e != null) {
			response = exception2GenericResponse(e, e.getTitle());
		}
		return response;
	}
	
	/**
	 * Same layout as SapFunctionUtils.exception2TypedValue; change both together.
	 */
	public static TypedValue errorCode2TypedValue(ErrorCode errorCode) {
		TypedValue result = null;
	
		final Map<TypedValue, TypedValue> map = new LinkedHashMap<TypedValue, TypedValue>();
		map.put(new TypedValue(Long.valueOf(3L), "category"), new TypedValue(Long.valueOf(1L), Integer.valueOf(errorCode.getCategory())));
		map.put(new TypedValue(Long.valueOf(3L), "namespace"), new TypedValue(Long.valueOf(1L), Integer.valueOf(errorCode.getNamespace())));
		map.put(new TypedValue(Long.valueOf(3L), "detail"), new TypedValue(Long.valueOf(1L), Integer.valueOf(errorCode.getDetail())));
	
		result = new TypedValue(Long.valueOf(94L), map);
	
		return result;
	}
}
