package com.talsatra.integration.sap.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class wraps the return value from a SAP function call. This is needed
 * as the return value could be an object or value.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SapReturn", propOrder = "sapReturn")
public class SapReturn {

    /**
     * Held as Object so that either a plain value or a structured value can be returned; nillable
     * makes a null return a nil element instead of a missing one.
     */
    @XmlElement(required = true, nillable = true)
    protected Object sapReturn;
	
	/**
	 * Gets the value of the sapReturn property.
     *
	 * @return the return value
	 */
    public Object getSapReturn() {
        return sapReturn;
    }

	/**
	 * Sets the value of the sapReturn property.
 *	 
	 * @param value value to set the return property
	 */
    public void setSapReturn(Object value) {
        this.sapReturn = value;
    }

}
