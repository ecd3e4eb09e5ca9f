/*
 * Immutable request for one BAPI call: the BAPI name, a dictionary of import parameters and a
 * dictionary of tables. The matcher and the handler read these, and both skip a null or
 * non-dictionary value rather than reject it.
 */
package com.talsatra.integration.sap;

import com.appiancorp.suiteapi.type.TypedValue;

public class SapInput {

	private final String selectedBapi;
	private final TypedValue importParams;
	private final TypedValue importTables;

	public SapInput(String selectedBapi, TypedValue importParams, TypedValue importTables) {
		this.selectedBapi = selectedBapi;
		this.importParams = importParams;
		this.importTables = importTables;
	}

	public String getSelectedBapi() {
		return this.selectedBapi;
	}

	public TypedValue getImportParams() {
		return this.importParams;
	}

	public TypedValue getImportTables() {
		return this.importTables;
	}
	
    @Override
    public String toString() {
        return "SapInput [selectedBapi=" + selectedBapi + ", importParams=" + importParams + ", importTables=" + importTables + "]";
    }
}
