/*
 * Fixed HTTP header names paired with default values for SharePoint requests; headers whose value
 * is set per request, such as the digest or method override, carry an empty string, and callers
 * read the pair through getName and getField.
 */
package com.talsatra.integration.sharepoint;

public enum SharepointHeaders {
	ACCEPT_JSON("Accept", "application/json;odata=verbose"),
	CONTENT_TYPE_JSON("content-type", "application/json;odata=verbose"),
	X_REQUESTDIGEST("X-RequestDigest"),
	IF_MATCH("IF-MATCH","*"),
	X_HTTP_METHOD("X-HTTP-Method"),
	AUTH_BEARER("Authorization","Bearer "),
	CONTENT_DISPOSITION("Content-Disposition"),
	X_UPLOAD_CONTENT_TYPE("X-Upload-Content-Type"),
	LOCATION("Location");
	
	private String field;
	private String name;
	
	SharepointHeaders(String headerName, String headerField){
		this.name = headerName;
		this.field = headerField;
	}
	
	SharepointHeaders(String headerName) {
		this.name = headerName;
		this.field = "";
	}
	
	public String getField(){
		return this.field;
	}
	
	public String getName(){
		return this.name;
	}
	
}
