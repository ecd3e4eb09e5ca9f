/*
 * Holds the outcome of one call as a success flag, a result value and an error value. It is
 * registered with both the platform's type system and JAXB under one namespace-qualified name.
 * JAXB reads and writes the three fields directly, in the order success, result, error, and equals
 * and hashCode are built from those same three fields.
 */
package com.talsatra.integration.sap.datatype;

import com.appiancorp.suiteapi.type.Hidden;
import com.appiancorp.suiteapi.type.Type;
import com.appiancorp.suiteapi.type.TypedValue;
import com.google.common.base.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = SapResult.LOCAL_PART, namespace = SapResult.NAMESPACE_URI, propOrder = { "success", "result", "error" })
@Type(namespace = SapResult.NAMESPACE_URI, name = SapResult.LOCAL_PART)
@Hidden
public class SapResult {
    
    // Shared by the XmlType and Type annotations, so the XML type name and the platform type name
    // stay the same.
    public static final String NAMESPACE_URI = "http://www.talsatra.com/ae/types/2009";

    public static final String LOCAL_PART = "SapResult";

    @XmlElement
    private boolean success;

    @XmlElement
    private TypedValue result;

    @XmlElement
    private TypedValue error;
    
    public boolean isSuccess() {
        return success;
    }
    
    public void setSuccess(boolean success) {
        this.success = success;
    }
    
    public TypedValue getResult() {
        return result;
    }
    
    public void setResult(TypedValue result) {
        this.result = result;
    }
    
    public TypedValue getError() {
        return error;
    }
    
    public void setError(TypedValue error) {
        this.error = error;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // SapResult.
        if (o == null || getClass() != o.getClass()) return false;
        SapResult sapResult = (SapResult) o;
        return (success == sapResult.success) && (Objects.equal(result, sapResult.result)) && Objects.equal(error, sapResult.error); 
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[] { success, result, error });
    }

}
