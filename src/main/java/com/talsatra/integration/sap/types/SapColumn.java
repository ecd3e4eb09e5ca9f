package com.talsatra.integration.sap.types;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class represents a column of a SAP function call table: its name and
 * its SAP type, so that the Talsatra user knows what each row of the table holds.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SapColumn", propOrder = {
		"name",
		"type"
})
public class SapColumn {

    @XmlElement(required = true, nillable = true)
    protected String name;
    @XmlElement(required = true, nillable = true)
    protected String type;

	/**
	 * Returns the value of the name property.
	 *
	 * @return String name of the column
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
	 * Returns the SAP type of the column, e.g. CHAR.
	 *
	 * @return String type
	 */
    public String getType() {
        return type;
    }

	/**
	 * Sets the value of the type property.
	 *
	 * @param value the type
	 */
    public void setType(String value) {
        this.type = value;
    }

}
