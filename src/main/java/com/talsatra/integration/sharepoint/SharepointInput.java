/*
 * Immutable carrier for one SharePoint call: the target URL, the optional subsite path used for
 * the digest lookup, the HTTP method name and the request body, each handed back unchanged.
 */
package com.talsatra.integration.sharepoint;

public class SharepointInput {
	
	private final String queryUrl;
	private final String subsitePath;
	private final String httpMethod;
	private final String dataIn;
	
	public SharepointInput(String queryUrl, String subsitePath, String httpMethod, String data) {
		this.queryUrl = queryUrl;
		this.subsitePath = subsitePath;
		this.httpMethod = httpMethod;
		this.dataIn = data;
	}

	public String getQueryUrl() {
		return queryUrl;
	}

	public String getSubsitePath() {
		return subsitePath;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public String getInputData() {
		return this.dataIn;
	}

	
}
