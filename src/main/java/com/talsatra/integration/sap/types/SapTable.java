package com.talsatra.integration.sap.types;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class is required as it represents a SAP function call table.
 * this class is used pass back this information back to Talsatra so that in the Talsatra 
 * user will know the structure and the columns required for inserting rows into a SAP table.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SapTable", propOrder = {
		"name",
		"columns"
})
public class SapTable {

    @XmlElement(required = true, nillable = true)
    protected String name;
    // Unlike name, columns is not required, so an absent element leaves the field null until
    // getColumns is first called.
    @XmlElement(nillable = true)
    protected List<SapColumn> columns;
	
	/**
	 * Returns the value of the name property.
     *
	 * @return String name value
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
	 * Gets the value of the columns property.
     *
	 * @return List of SapColumn objects
	 */
	public List<SapColumn> getColumns() {
	    // Creating the list here means callers always get a non-null, live list they can add to,
	    // so converter code that reads columns never sees null.
	    if (columns == null) {
	        columns = new ArrayList<SapColumn>();
	    }
	    return this.columns;
	}
	
}
