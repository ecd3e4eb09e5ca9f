package com.talsatra.integration.sap.util;

import static com.sap.conn.jco.JCoMetaData.TYPE_BCD;
import static com.sap.conn.jco.JCoMetaData.TYPE_BYTE;
import static com.sap.conn.jco.JCoMetaData.TYPE_CHAR;
import static com.sap.conn.jco.JCoMetaData.TYPE_DATE;
import static com.sap.conn.jco.JCoMetaData.TYPE_DECF16;
import static com.sap.conn.jco.JCoMetaData.TYPE_DECF34;
import static com.sap.conn.jco.JCoMetaData.TYPE_FLOAT;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT1;
import static com.sap.conn.jco.JCoMetaData.TYPE_INT2;
import static com.sap.conn.jco.JCoMetaData.TYPE_INVALID;
import static com.sap.conn.jco.JCoMetaData.TYPE_NUM;
import static com.sap.conn.jco.JCoMetaData.TYPE_STRING;
import static com.sap.conn.jco.JCoMetaData.TYPE_TIME;
import static com.sap.conn.jco.JCoMetaData.TYPE_XSTRING;

import com.appiancorp.suiteapi.type.TypedValue;
import com.appiancorp.type.TalsatraTypeLong;
import com.sap.conn.jco.JCoField;

import java.util.Date;

import org.apache.log4j.Logger;

public class SapTypeUtil {
    private static final Logger LOG = Logger.getLogger(SapTypeUtil.class);

    /**
     * Returns the corresponding Talsatra TypedValue from SAP Table/Structure JCoField
     * Accepts directly the JCoField from JCoTable.getField() or JCoStructure.getField()
     *
     * @param field
     * @return TypedValue
     */
    public static TypedValue getTypedValueFromJCoField(JCoField field) {
        // Any JCo type not listed below ends in the IllegalArgumentException at the default
        // branch, so new types must get their own case.
        switch (field.getType()) {
            case TYPE_INVALID: //Invalid type -> typed value without a value
                // Uses the one-argument constructor, while the unsupported BYTE and XSTRING cases
                // pass an explicit null with the same type id 57.
                return new TypedValue(TalsatraTypeLong.NULL);
            case TYPE_CHAR: //ABAP Char -> Talsatra String
                return new TypedValue(TalsatraTypeLong.STRING, field.getValue());
            case TYPE_DATE:
            	//Convert to java.sql.Date for Talsatra
            	if(field.getValue() != null) {
            		// The value is copied into java.sql.Date by its millisecond count, so the
            		// instant is kept unchanged.
            		Date origDate = (Date) field.getValue();
            		return new TypedValue(TalsatraTypeLong.DATE, new java.sql.Date(origDate.getTime()));
            	} else {
            		return new TypedValue(TalsatraTypeLong.DATE, null);
            	}
            case TYPE_BCD: //ABAP BCD Package Decimal -> downcast to DOUBLE
                // This warning is logged on every BCD field read, not once per call.
                LOG.warn("SAP: SapTypeUtil.getTypedValueFromJCoField: Downsampled BCD value to double");
                // A double holds about 15 to 17 significant digits, so 12345678901234567.89
                // becomes 1.2345678901234568E16.
                return new TypedValue(TalsatraTypeLong.DOUBLE, field.getBigDecimal().doubleValue());
            // TIME is given the same type id 7 and conversion as DATE, so the result carries a
            // full timestamp, not a bare time.
            case TYPE_TIME:
            	//Convert to java.sql.Date for Talsatra
            	if(field.getValue() != null) {
            		Date origDate = (Date) field.getValue();
            		return new TypedValue(TalsatraTypeLong.DATE, new java.sql.Date(origDate.getTime()));
            	} else {
            		return new TypedValue(TalsatraTypeLong.DATE, null);
            	}
            case TYPE_BYTE: //ABAP raw bytes -> not supported, warn and return no value
                LOG.warn("SAP: SapTypeUtil.getTypedValueFromJCoField: Data Type Byte() mapped to ABAP Type 'x' not supported");
                return new TypedValue(TalsatraTypeLong.NULL, null);
            case TYPE_NUM: //ABAP NUMC -> Talsatra String
                return new TypedValue(TalsatraTypeLong.STRING, field.getValue());
            case TYPE_FLOAT: //ABAP Float -> Talsatra Double
                return new TypedValue(TalsatraTypeLong.DOUBLE, ((Double) field.getValue()).doubleValue());
            case TYPE_INT: //ABAP Integer -> Talsatra Integer
                return new TypedValue(TalsatraTypeLong.INTEGER, field.getValue());
            case TYPE_INT2: //ABAP Short -> convert to Talsatra Integer
                // This relies on JCo returning an Integer for INT2 and INT1; any other class
                // throws ClassCastException.
                return new TypedValue(TalsatraTypeLong.INTEGER, ((Integer) field.getValue()).intValue());
            case TYPE_INT1: //ABAP Byte integer -> convert to Talsatra Integer
                return new TypedValue(TalsatraTypeLong.INTEGER, ((Integer) field.getValue()).intValue());
            case TYPE_DECF16: //ABAP DECF16 Package Decimal -> downcast to DOUBLE
                LOG.warn("SAP: SapTypeUtil.getTypedValueFromJCoField: Downsampled DECF16 value to double");
                return new TypedValue(TalsatraTypeLong.DOUBLE, field.getBigDecimal().doubleValue());
            case TYPE_DECF34: //ABAP DECF34 Package Decimal -> downcast to DOUBLE
                LOG.warn("SAP: SapTypeUtil.getTypedValueFromJCoField: Downsampled DECF34 value to double");
                return new TypedValue(TalsatraTypeLong.DOUBLE, field.getBigDecimal().doubleValue());
            case TYPE_STRING: //ABAP String -> Talsatra String
                return new TypedValue(TalsatraTypeLong.STRING, field.getValue());
            case TYPE_XSTRING: //ABAP XString -> not supported, warn and return no value
                LOG.warn("SAP: SapTypeUtil.getTypedValueFromJCoField: Data Type XString() mapped to ABAP Type 'y' not supported");
                return new TypedValue(TalsatraTypeLong.NULL, null);
            default:
                throw new IllegalArgumentException("InvalidFieldType");
        }
    }
}
