/*
 * Builds the response dictionary shared by the SharePoint functions and assembles request URIs.
 * Success and failure dictionaries use the same three keys in the same order (success, result and
 * error), and one of result or error is always a NULL-typed value. Failure dictionaries nest an
 * error dictionary holding code, title, message and detail, with code built by
 * errorCode2TypedValue. createFullUri stands apart and joins host, optional subsite, port and
 * query path into one string.
 */
package com.talsatra.integration.sharepoint.util;

import com.talsatra.integration.core.exception.ConnectorRuntimeException;
import com.appiancorp.suiteapi.common.exceptions.ErrorCode;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

public class GenericConverterUtil {
  
  /**
   * Wraps any value, null included, as a successful result. The error key is still written, as a
   * NULL-typed value, so consumers find all three keys.
   */
  public static TypedValue genericResult2TypedValue(final TypedValue param) {    
    LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
    map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, true));
    map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), param);
    map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.NULL, null));
    return new TypedValue(TalsatraTypeLong.DICTIONARY, map);   
  }
  
  /**
   * Returns null instead of a dictionary when e is null, so callers must handle a null response.
   */
  public static TypedValue exception2GenericResponse(final Exception e, final String title) {
  	TypedValue response = null;
  	if (e != null) {
  		LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
  		map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, false));
  		map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), new TypedValue(TalsatraTypeLong.NULL, null));
  		
  		LinkedHashMap<TypedValue,TypedValue> errorMap = new LinkedHashMap<TypedValue,TypedValue>();
  		// The code is GENERIC_ERROR whatever the type of the exception.
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "code"), errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "title"), new TypedValue(TalsatraTypeLong.STRING, title));
  		// If getMessage returns null, message holds a STRING-typed null rather than being omitted.
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "message"), new TypedValue(TalsatraTypeLong.STRING, e.getMessage()));
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.NULL, null));
  		
  		map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorMap));
  		response = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
  	}
  	return response;
  }

  /**
   * Copies the category, namespace and detail numbers into an INTEGER-valued dictionary. Both
   * callers here pass GENERIC_ERROR.
   */
  public static TypedValue errorCode2TypedValue(final ErrorCode errorCode) {    
    TypedValue result = null;
    LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
    map.put(new TypedValue(TalsatraTypeLong.STRING, "category"),
    	new TypedValue(TalsatraTypeLong.INTEGER, errorCode.getCategory()));
    map.put(new TypedValue(TalsatraTypeLong.STRING, "namespace"),
    	new TypedValue(TalsatraTypeLong.INTEGER, errorCode.getNamespace()));
    map.put(new TypedValue(TalsatraTypeLong.STRING, "detail"),
    	new TypedValue(TalsatraTypeLong.INTEGER, errorCode.getDetail()));
    
    result = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
    return result;
  }
  
  /**
   * Same layout as the two-argument overload, but the title comes from the exception itself.
   * Overloads are chosen by the declared type at compile time, so a ConnectorRuntimeException held
   * in a variable typed Exception still goes to the two-argument version.
   */
  public static TypedValue exception2GenericResponse(final ConnectorRuntimeException e) {
  	TypedValue response = null;
  	if (e != null) {
  		LinkedHashMap<TypedValue,TypedValue> map = new LinkedHashMap<TypedValue,TypedValue>();
  		map.put(new TypedValue(TalsatraTypeLong.STRING, "success"), new TypedValue(TalsatraTypeLong.BOOLEAN, false));
  		map.put(new TypedValue(TalsatraTypeLong.STRING, "result"), new TypedValue(TalsatraTypeLong.NULL, null));
  		
  		LinkedHashMap<TypedValue,TypedValue> errorMap = new LinkedHashMap<TypedValue,TypedValue>();
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "code"), errorCode2TypedValue(ErrorCode.GENERIC_ERROR));
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "title"), new TypedValue(TalsatraTypeLong.STRING, e.getTitle()));
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "message"), new TypedValue(TalsatraTypeLong.STRING, e.getMessage()));
  		errorMap.put(new TypedValue(TalsatraTypeLong.STRING, "detail"), new TypedValue(TalsatraTypeLong.NULL, null));
  		
  		map.put(new TypedValue(TalsatraTypeLong.STRING, "error"), new TypedValue(TalsatraTypeLong.DICTIONARY, errorMap));
  		response = new TypedValue(TalsatraTypeLong.DICTIONARY, map);
  	}
  	return response;
  }
  
  public static String createFullUri(String hostname, String subsitePath, int port, String queryUrl) throws URISyntaxException {
  	URI uri;
  	if (StringUtils.isEmpty(subsitePath)) {
  		uri = URI.create(hostname);
  	} else {
  		uri = URI.create(hostname + subsitePath);
  	}
  	// default to http when no scheme was given
  	if (!uri.isAbsolute()) {
  		// The whole relative string is reparsed with the scheme in front, so its first path
  		// segment becomes the authority.
  		uri = URI.create("http://" + uri.toString());
  	} 
  	// setPort overrides any port already in hostname. queryUrl is then appended as raw text
  	// without encoding, so it needs its own leading slash.
  	String hostUri = new URIBuilder(uri).setPort(port).build().toString();	
  	return hostUri + queryUrl;
  }
}
