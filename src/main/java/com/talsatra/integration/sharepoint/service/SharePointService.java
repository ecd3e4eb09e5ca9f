/*
 * Runs SharePoint calls for the function classes over one connection built at construction from
 * the credentials stored for an external system key. Each public method passes that connection and
 * its own arguments to the SharepointIntegrationHandler. sharepointInvoke turns the typed
 * parameters into JSON on the way in and turns the JSON reply back into a TypedValue on the way
 * out. The download and upload methods pass the ContentManager along and wrap the handler's string
 * reply as a STRING value. Because the connection is final, picking up different credentials, a
 * different timeout or a different retry count takes a new instance.
 */
package com.talsatra.integration.sharepoint.service;

import com.talsatra.integration.core.content.ContentManager;
import com.talsatra.integration.core.converter.json.JsonToTypedValueConverter;
import com.talsatra.integration.core.credentials.CredentialsConfiguration;
import com.talsatra.integration.sharepoint.SharepointConnection;
import com.talsatra.integration.sharepoint.SharepointInput;
import com.talsatra.integration.sharepoint.SharepointIntegrationHandler;
import com.appiancorp.suiteapi.security.external.SecureCredentialsStore;
import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;

public class SharePointService {	
  public static final String conversionFormat = "[SharePoint] %s converted from [%s] to [%s]";
  public SharepointIntegrationHandler handler;
  public JsonToTypedValueConverter converter;
  /**
   * Every call on this instance shares the credentials, timeout and retry count captured here.
   */
  public final SharepointConnection connection;
  public ContentManager contentManager;
  /**
   * These attribute names are requested from the credential store and then read back from the
   * returned map under the same keys.
   */
  private static final String USERNAME_ATTRIBUTE_KEY = "username"; 
  private static final String PASSWORD_ATTRIBUTE_KEY = "password";
  private static final String DOMAIN_ATTRIBUTE_KEY="domain";
  
  public SharePointService(
	  SecureCredentialsStore secureCredentialStore,
      ContentManager manager,
      JsonToTypedValueConverter converter,
      SharepointIntegrationHandler handler,
      String externalSystemKey,
      int timeout,
      int retries,
      Boolean usePerUserCredentials
  ) {
  	// A null usePerUserCredentials is unboxed as false, so the lookup falls back to non-per-user
  	// credentials instead of throwing on unboxing.
  	this.connection = getSharepointConnection(secureCredentialStore, externalSystemKey, usePerUserCredentials == null ? false : usePerUserCredentials, timeout, retries);
    this.handler = handler;
    this.converter = converter;
    this.contentManager = manager;
    this.converter = converter;
  }
  
  public TypedValue sharepointInvoke(
		String queryUrl,
	    String subsitePath,
	    String httpMethod,
	    TypedValue importParams
	) throws Exception {			
		TypedValue result = null;
		TypedValue params = null;
		// A null TypedValue, a null inner value, or an empty-string value all become an empty
		// dictionary. The handler therefore gets JSON for an empty dictionary rather than a null
		// parameter set.
		if (importParams == null || importParams.getValue() == null || "".equals(importParams.getValue())) {
			params = new TypedValue(TalsatraTypeLong.DICTIONARY, new LinkedHashMap<TypedValue, TypedValue>());
		} else {
			params = importParams;
		}
		SharepointInput input = getSharepointInputFromData(queryUrl, subsitePath, httpMethod, params, converter);
		String output = handler.invokeHandle(connection, input);     
		
		// A null, empty or whitespace-only reply skips the converter entirely.
		if (!StringUtils.isBlank(output)) {
			result = (TypedValue) converter.convert(output);
		} else {
			// A null-typed value carries no value
			result = new TypedValue(TalsatraTypeLong.NULL);
		}
			 
		return result;	  
	}
  
  /**
   * Static and package-visible so tests can build a connection without a handler or converter.
   * ImmutableMap.get returns null for an absent key, so a missing attribute reaches
   * SharepointConnection as a null string.
   */
  @VisibleForTesting
  static SharepointConnection getSharepointConnection(SecureCredentialsStore scs, String externalSystemKey, boolean usePerUserCredentials, int timeout, int retries) {
  	ImmutableMap<String, String> secureCredentials = CredentialsConfiguration.getCredentialsForSystem(scs, externalSystemKey, usePerUserCredentials, USERNAME_ATTRIBUTE_KEY, PASSWORD_ATTRIBUTE_KEY, DOMAIN_ATTRIBUTE_KEY);
		String username = secureCredentials.get(USERNAME_ATTRIBUTE_KEY);
		String password = secureCredentials.get(PASSWORD_ATTRIBUTE_KEY);
		String domain = secureCredentials.get(DOMAIN_ATTRIBUTE_KEY);
  	return new SharepointConnection(username, password, domain, timeout, retries);
  }
  
  /**
   * Serializes the parameter value to JSON with the converter it is given. Its only caller passes
   * the instance's own converter.
   */
  private SharepointInput getSharepointInputFromData(
	    String queryUrl,
	    String subsitePath,
	    String httpMethod,
	    TypedValue sharepointInputTv,
	    JsonToTypedValueConverter converter
	  ) throws Exception{    
	  return new SharepointInput(
	    		queryUrl,
			    subsitePath,
			    httpMethod,
			    converter.convertToJson(sharepointInputTv));
  }
  
  public TypedValue sharepointDownload(
	  String downloadUri,
	  String dirInternalId,
	  String fileName
	) throws Exception {
	  String response = null;
	  // The handler gets contentManager along with the folder id and file name. Whatever string it
	  // returns, null included, is wrapped unchanged as a STRING value.
	  response = handler.downloadFileHandle(connection, downloadUri, dirInternalId, fileName, contentManager);
	  return new TypedValue(TalsatraTypeLong.STRING, response);
	}
  
  public TypedValue sharepointUpload(
	  String queryUrl,
	  String subsitePath,
	  String fileInternalId
	) throws Exception {
	  String response = null;
	  // Same shape as the download path: the handler gets the query URL, subsite and file id plus
	  // contentManager, and its reply is wrapped as a STRING value.
	  response = handler.uploadFileHandle(connection, queryUrl, subsitePath, fileInternalId, contentManager);
	 
	  return new TypedValue(TalsatraTypeLong.STRING, response);
	}

@Override
public String toString() {
	return "SharePointService [handler=" + handler + ", converter=" + converter + ", connection=" + connection
			+ ", contentManager=" + contentManager + "]";
}
}
