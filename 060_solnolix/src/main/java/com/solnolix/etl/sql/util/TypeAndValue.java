package com.solnolix.etl.sql.util;

/**
 * A value read from text with the JDBC type found for it.
 */
public class TypeAndValue {
    private final int _type;
    private final Object _value;
    private final boolean _decimal;

    /**
     * @param type    JDBC type (java.sql.Types)
     * @param value   the value converted to the type
     * @param decimal true if the value has decimals
     */
    public TypeAndValue(final int type, final Object value, final boolean decimal) {
        _type = type;
        _value = value;
        _decimal = decimal;
    }

    /**
     * @return JDBC type (java.sql.Types).
     */
    public int getType() {
        return _type;
    }

    /**
     * @return the value converted to the type.
     */
    public Object getValue() {
        return _value;
    }

    /**
     * @return true if the value has decimals.
     */
    public boolean isDecimal() {
        return _decimal;
    }
}
