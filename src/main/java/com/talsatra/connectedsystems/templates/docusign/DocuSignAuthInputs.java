/*
 * Holds the instance URL, account ID and integration key read from a connected-system
 * configuration, and normalizes some of them as they are stored or read. Objects are built through
 * fromConnectedSystem. The URL is stored raw and cleaned on every read by getInstanceURL.
 */
package com.talsatra.connectedsystems.templates.docusign;

import static com.talsatra.connectedsystems.templates.docusign.DocuSignConstant.ConnectedSystem.ACCOUNT_ID_KEY;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignConstant.ConnectedSystem.INSTANCE_URL_KEY;
import static com.talsatra.connectedsystems.templates.docusign.DocuSignConstant.ConnectedSystem.INTEGRATIONKEY_KEY;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;

public class DocuSignAuthInputs{

	protected String integrationKey;
	
	private String instanceURL;
	private String accountID;

	/**
	 * Each configuration value is cast to String, so a non-string value throws ClassCastException
	 * here, while a null value passes through the setters unchanged.
	 */
	public static DocuSignAuthInputs fromConnectedSystem(SimpleConfiguration configuration) {
		DocuSignAuthInputs inputs = new DocuSignAuthInputs();
		inputs .setInstanceURL((String) configuration.getValue(INSTANCE_URL_KEY));
		inputs.setAccountID((String) configuration.getValue(ACCOUNT_ID_KEY));
		inputs.setIntegrationKey((String) configuration.getValue(INTEGRATIONKEY_KEY));
		return inputs;
	}

	public String getInstanceURL() {
		return instanceURL == null ? instanceURL : sanitizeURL(instanceURL);
	}

	private String sanitizeURL(String url) {
		String tmp = url.trim();
		if (tmp.startsWith("http://")) {
			return tmp.replaceFirst("http://", "https://");
		}
		return tmp;
	}

	protected void setInstanceURL(final String instanceURL) {
		this.instanceURL = instanceURL;
	}

	public String getAccountID() {
		return accountID;
	}

	protected void setAccountID(String accountID) {
		this.accountID = accountID;
	}

	public String getIntegrationKey() {
		return integrationKey;
	}

	public void setIntegrationKey(final String integrationKey) {
		// Trims the key so the stored and returned value has no surrounding whitespace; null stays
		// null.
		this.integrationKey = integrationKey != null ? integrationKey.trim() : null;
	}
}
