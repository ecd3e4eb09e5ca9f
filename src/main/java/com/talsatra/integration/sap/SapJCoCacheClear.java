/*
 * Runnable that refreshes the cached template of one BAPI by calling SapService.executeUpdateCache
 * with the BAPI name given at construction.
 */
package com.talsatra.integration.sap;

import com.talsatra.integration.sap.service.SapService;

import org.apache.log4j.Logger;

public class SapJCoCacheClear implements Runnable {
	private SapService service = null;
	private String selectedBapi = null;
	public static final String BAPI_FIELD_NOT_FOUND_ERR = "JCO_ERROR_FIELD_NOT_FOUND";

	private final Logger LOG = Logger.getLogger(SapJCoCacheClear.class);

	public SapJCoCacheClear(SapService service, String selectedBapi) {
		this.service = service;
		this.selectedBapi = selectedBapi;
	}

	public void run() {
		LOG.debug("Updating BAPI template in JCo Cache");

		service.executeUpdateCache(this.selectedBapi);

	}
}
