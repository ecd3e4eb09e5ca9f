package com.talsatra.connectedsystems.rpa.v2.shared.model;

/** What type of variable is this parameter or response field? */
public enum VariableTypeCategory {

	/** Used for data types which correspond directly to internal data types. */
	INTERNAL_COMPLEX_TYPE,

	/** Used for primitive types */
	PRIMITIVE_TYPE,

	/** Used for custom data types created by connected systems. */
	CUSTOM_DATA_TYPE
}
