package com.solnolix.etl.common;

import com.solnolix.util.ListHashMap;

import java.util.Locale;
import java.util.Map;

/**
 * The fields of a {@link DataSet} by name, in order; the list ({@link #getList()}) gives them by
 * position. A name is found as written first, then ignoring case.
 */
public class DataSetFields extends ListHashMap<String, FieldDef> {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an empty list of fields.
     */
    public DataSetFields() {
    }

    /**
     * Creates a list holding the fields of the map, in its order.
     */
    public DataSetFields(final Map<String, FieldDef> fields) {
        if (fields != null)
            putAll(fields);
    }

    /**
     * @return the field of the name (case ignored when there is no exact match), or null.
     */
    @Override
    public FieldDef get(final Object name) {
        final FieldDef field = super.get(name);

        if (field != null || !(name instanceof String))
            return field;

        for (Map.Entry<String, FieldDef> entry : entrySet())
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase((String) name))
                return entry.getValue();

        return null;
    }

    /**
     * @return the name under which a field of the name is held (case ignored), or null.
     */
    public String getKey(final String name) {
        if (name == null || super.containsKey(name))
            return name;

        final String upper = name.toUpperCase(Locale.ROOT);

        for (String key : keySet())
            if (key != null && key.toUpperCase(Locale.ROOT).equals(upper))
                return key;

        return null;
    }

    /**
     * @return the position of the field, -1 if it is not in the list.
     */
    public int indexOf(final FieldDef field) {
        return getList().indexOf(field);
    }

    /**
     * @return the position of the field of the name (case ignored when there is no exact match),
     * -1 if there is none.
     */
    public int indexOf(final String name) {
        final FieldDef field = get(name);

        return field != null ? indexOf(field) : -1;
    }
}
