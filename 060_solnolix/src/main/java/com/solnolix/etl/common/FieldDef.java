package com.solnolix.etl.common;

import com.solnolix.util.Utils;

import java.io.Serializable;
import java.sql.Types;
import java.util.Map;

/**
 * Definition of a field (column) of a {@link DataSet}: its name, its JDBC type (java.sql.Types)
 * and native type, size and scale, and the flags the file connectors use when they write it
 * (attribute, CDATA, JSON array...).
 */
public class FieldDef implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _realName;
    /**
     * -777 until a type is set: the JSON connector types such a field from its first value.
     */
    private int _sqlDataType = -777;
    private String _nativeDataType;
    private int _fieldSize = -1;
    private int _precision = -1;
    private int _scale = -1;
    private boolean _hasDecimal;
    private boolean _key;
    private boolean _nullable = true;
    private boolean _visible = true;
    private boolean _autoIncrement;
    private boolean _attribute;
    private boolean _cdata;
    private boolean _jsonArray;
    private boolean _tagValueField;
    private boolean _hiddenIfEmpty;
    private boolean _hiddenInNested;
    private boolean _hasNoParentRowTag;
    private int _dataTypeInArray = Types.VARCHAR;
    private String _data;
    private Map<Object, Object> _displayValues;

    /**
     * Creates a field without a name and not typed yet.
     */
    public FieldDef() {
    }

    /**
     * Creates a field of the JDBC type with the native type (may be null).
     */
    public FieldDef(final int sqlDataType, final String nativeDataType) {
        _sqlDataType = sqlDataType;
        _nativeDataType = nativeDataType;
    }

    /**
     * @return a copy of the definition.
     */
    public FieldDef copy() {
        try {
            return (FieldDef) clone();
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return the name of the field in the data set.
     */
    public String getName() {
        return _name;
    }

    public void setName(final String value) {
        _name = value;
    }

    /**
     * @return the name as the source spells it (e.g. a JSON key), null if it is the name.
     */
    public String getRealName() {
        return _realName;
    }

    public void setRealName(final String value) {
        _realName = value;
    }

    /**
     * @return the name used in SQL and in the program: the name, or the real name when there is
     * no name.
     */
    public String getNameToUse() {
        return !Utils.isNothing(_name) ? _name : _realName;
    }

    /**
     * @return the name written to a file: the real name when there is one, else the name.
     */
    public String getNameToPersist() {
        return !Utils.isNothing(_realName) ? _realName : _name;
    }

    /**
     * @return the JDBC type (java.sql.Types).
     */
    public int getSqlDataType() {
        return _sqlDataType;
    }

    public void setSqlDataType(final int value) {
        _sqlDataType = value;
    }

    /**
     * Sets the JDBC type; null leaves VARCHAR.
     */
    public void setSqlDataType(final Integer value) {
        _sqlDataType = value != null ? value : Types.VARCHAR;
    }

    /**
     * @return the type as the database or file names it, e.g. "VARCHAR(30)".
     */
    public String getNativeDataType() {
        return _nativeDataType;
    }

    public void setNativeDataType(final String value) {
        _nativeDataType = value;
    }

    /**
     * @return the size (display size or length), -1 if unknown.
     */
    public int getFieldSize() {
        return _fieldSize;
    }

    public void setFieldSize(final int value) {
        _fieldSize = value;
    }

    /**
     * @return the precision, -1 if unknown.
     */
    public int getPrecision() {
        return _precision;
    }

    public void setPrecision(final int value) {
        _precision = value;
    }

    /**
     * @return the scale, -1 if unknown.
     */
    public int getScale() {
        return _scale;
    }

    public void setScale(final int value) {
        _scale = value;
    }

    /**
     * @return true if the native type states precision and scale that must be kept as they are.
     */
    public boolean getHasDecimal() {
        return _hasDecimal;
    }

    public void setHasDecimal(final boolean value) {
        _hasDecimal = value;
    }

    public boolean isKey() {
        return _key;
    }

    public void setKey(final boolean value) {
        _key = value;
    }

    public boolean isNullable() {
        return _nullable;
    }

    public void setNullable(final boolean value) {
        _nullable = value;
    }

    /**
     * @return false for a field that is read but neither shown nor written.
     */
    public boolean isVisible() {
        return _visible;
    }

    public void setVisible(final boolean value) {
        _visible = value;
    }

    public boolean isAutoIncrement() {
        return _autoIncrement;
    }

    public void setAutoIncrement(final boolean value) {
        _autoIncrement = value;
    }

    /**
     * @return true if an XML writer puts the field as an attribute of the record element.
     */
    public boolean isAttribute() {
        return _attribute;
    }

    public void setAttribute(final boolean value) {
        _attribute = value;
    }

    /**
     * @return true if an XML writer puts the value in a CDATA section.
     */
    public boolean isCdata() {
        return _cdata;
    }

    public void setCdata(final boolean value) {
        _cdata = value;
    }

    /**
     * @return true if a JSON writer keeps a nested data set of one row an array.
     */
    public boolean isJsonArray() {
        return _jsonArray;
    }

    public void setJsonArray(final boolean value) {
        _jsonArray = value;
    }

    /**
     * @return true if an XML writer puts the value as the text of the record element.
     */
    public boolean isTagValueField() {
        return _tagValueField;
    }

    public void setTagValueField(final boolean value) {
        _tagValueField = value;
    }

    /**
     * @return true if a writer leaves out an empty value.
     */
    public boolean isHiddenIfEmpty() {
        return _hiddenIfEmpty;
    }

    public void setHiddenIfEmpty(final boolean value) {
        _hiddenIfEmpty = value;
    }

    /**
     * @return true if an XML writer leaves out the element around a nested data set.
     */
    public boolean isHiddenInNested() {
        return _hiddenInNested;
    }

    public void setHiddenInNested(final boolean value) {
        _hiddenInNested = value;
    }

    /**
     * @return true if a writer writes the only field of a data set without a record element (an
     * XML element, a JSON object): e.g. the values of a JSON array of plain values.
     */
    public boolean isHasNoParentRowTag() {
        return _hasNoParentRowTag;
    }

    public void setHasNoParentRowTag(final boolean value) {
        _hasNoParentRowTag = value;
    }

    /**
     * @return the JDBC type of the elements of an array field.
     */
    public int getDataTypeInArray() {
        return _dataTypeInArray;
    }

    public void setDataTypeInArray(final int value) {
        _dataTypeInArray = value;
    }

    /**
     * @return free data a connector keeps with the field (e.g. the last key of a key/value pair).
     */
    public String getData() {
        return _data;
    }

    public void setData(final String value) {
        _data = value;
    }

    /**
     * @return the texts shown for values of the field (value to text), or null.
     */
    public Map<Object, Object> getDisplayValues() {
        return _displayValues;
    }

    public void setDisplayValues(final Map<Object, Object> value) {
        _displayValues = value;
    }

    public boolean isBlob() {
        switch (_sqlDataType) {
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return true;
            default:
                return false;
        }
    }

    public boolean isClob() {
        switch (_sqlDataType) {
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.SQLXML:
                return true;
            default:
                return false;
        }
    }

    public boolean isChar() {
        switch (_sqlDataType) {
            case Types.CHAR:
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return true for DATE, TIME and TIMESTAMP (with or without time zone).
     */
    public boolean isDate() {
        switch (_sqlDataType) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return true;
            default:
                return false;
        }
    }

    public boolean isNumeric() {
        switch (_sqlDataType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return true;
            default:
                return false;
        }
    }

    /**
     * @return the name.
     */
    @Override
    public String toString() {
        return _name;
    }
}
