package com.talsatra.integration.sap.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is required as it represents a SAP function call input or output variable.
 * As we may possibly not know the type of this field until runtime, this class is used
 * to pass this information back to Talsatra so that in the Talsatra user will know the structure
 * of valid inputs and outputs for the selected function.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SapField", propOrder = {
		"name",
		"type"
})
public class SapField {

    // Both elements are required but nillable, so a null name or type is written as a nil element
    // rather than left out.
    @XmlElement(required = true, nillable = true)
    protected String name;
    // Declared as Object because it holds either a String or a TypedValue; GenericConverterUtil
    // copies only those two kinds, so a type of any other class is dropped.
    @XmlElement(required = true, nillable = true)
    protected Object type;

	/**
	 * Returns the value of the name property.
	 *
	 * @return String name of the member
	 */
    public String getName() {
        return name;
    }

	/**
	 * Sets the value of the name property.
	 *
	 * @param value value to set
	 */
    public void setName(String value) {
        this.name = value;
    }

	/**
	 * Gets the type of this member.
	 *
	 * @return Object type
	 */
    public Object getType() {
        return type;
    }

	/**
	 * Sets the value of the type property.
	 *
	 * @param value the type
	 */
    public void setType(Object value) {
        this.type = value;
    }

}
