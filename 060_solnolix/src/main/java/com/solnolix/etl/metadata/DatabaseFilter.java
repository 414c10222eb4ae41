package com.solnolix.etl.metadata;

/**
 * What to look for when searching the objects of a database.
 */
public class DatabaseFilter {
    private String _objectType;
    private String _schema;
    private String _searchStr;
    private boolean _caseSensitive;
    private boolean _contains;
    private boolean _startsWith;
    private boolean _endsWith;

    /**
     * @return object type code to match, null or "All Types" for any.
     */
    public String getObjectType() {
        return _objectType;
    }

    public void setObjectType(final String value) {
        _objectType = value;
    }

    /**
     * @return schema to search, null for every schema.
     */
    public String getSchema() {
        return _schema;
    }

    public void setSchema(final String value) {
        _schema = value;
    }

    /**
     * @return text the object names are matched with.
     */
    public String getSearchStr() {
        return _searchStr;
    }

    public void setSearchStr(final String value) {
        _searchStr = value;
    }

    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    public void setCaseSensitive(final boolean value) {
        _caseSensitive = value;
    }

    /**
     * @return true if the name may hold the text anywhere.
     */
    public boolean isContains() {
        return _contains;
    }

    public void setContains(final boolean value) {
        _contains = value;
    }

    /**
     * @return true if the name must start with the text.
     */
    public boolean isStartsWith() {
        return _startsWith;
    }

    public void setStartsWith(final boolean value) {
        _startsWith = value;
    }

    /**
     * @return true if the name must end with the text.
     */
    public boolean isEndsWith() {
        return _endsWith;
    }

    public void setEndsWith(final boolean value) {
        _endsWith = value;
    }
}
