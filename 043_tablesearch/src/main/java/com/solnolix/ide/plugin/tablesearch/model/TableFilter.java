package com.solnolix.ide.plugin.tablesearch.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Table filter input data model.
 */
public class TableFilter implements Serializable {
    /**
     * Input search property name
     */
    public static final String TABLE_SEARCH_STR = "tablesearchstr";
    /**
     * Exact search property name
     */
    public static final String EXACT = "exact";
    /**
     * Start from the begining of the table property name
     */
    public static final String START = "start";
    /**
     * Regular expression search property name
     */
    public static final String REGEXP = "regexp";

    /**
     * Only the keys matter; every value is null, and the map acts as a set of modifier names.
     */
    private Map<String, Object> _modifiers = new HashMap<>();
    private String _searchStr;

    public TableFilter() {
        super();
    }

    /**
     * Creates Table filter with a specified search filter.
     *
     * @param searchStr {@link String}
     */
    public TableFilter(String searchStr) {
        this();
        setSearchStr(searchStr);
    }

    /**
     * @return Search expression
     */
    @Getter(name = TableFilter.TABLE_SEARCH_STR)
    public String getSearchStr() {
        return _searchStr;
    }

    /**
     * parse stores keys lowercased, and the constants are lowercase, so lookups match either
     * source.
     */
    private boolean hasModifier(String modifier) {
        return modifier != null && _modifiers.containsKey(modifier);
    }

    /**
     * @return true if exact search needs to be performed
     */
    @Getter(name = EXACT)
    public boolean isExactSearch() {
        return hasModifier(EXACT);
    }

    /**
     * Checks if the input string matched current Table filter.
     *
     * @param compareTo String to compare against the filter
     * @return true if the input string matched current Table filter.
     */
    public boolean isFound(String compareTo) {
        if (compareTo == null)
            return false;

        // Exact wins over regexp, and regexp wins over substring. Exact and substring ignore case.
        // Regexp is case-sensitive and must match the whole cell text, as String.matches does.
        if (hasModifier(EXACT))
            return compareTo.equalsIgnoreCase(_searchStr);
        else if (hasModifier(REGEXP))
            return compareTo.matches(_searchStr);
        else
            return compareTo.toLowerCase().indexOf(_searchStr.toLowerCase()) >= 0;
    }

    /**
     * @return true if regular expressions should be used
     */
    @Getter(name = REGEXP)
    public boolean isRegexpSearch() {
        return hasModifier(REGEXP);
    }

    /**
     * @return true if search needs to start from the beginning of the Table.
     */
    @Getter(name = START)
    public boolean isSearchFromStart() {
        return hasModifier(START);
    }

    private String parse(String find) {
        if (find == null)
            return null;

        // The limit -1 keeps trailing empty parts, so "exact:" gives an empty search string rather
        // than being treated as having no colon.
        String[] params = find.split(":", -1);

        // Without a colon, the whole text is the search string and the current modifiers are kept.
        if (params.length < 2)
            return find;

        // join all parts after the first one, which holds the modifiers
        String context = "";

        // Parts are trimmed and joined with no separator, so "exact: a : b" yields "ab".
        for (int i = 1; i < params.length; i++) {
            context += params[i].trim();
        }

        // A colon prefix replaces every modifier, including those set through the setters. Unknown
        // names are stored but have no effect. For example, "Exact, Start:abc" gives {exact,
        // start} and "abc".
        _modifiers.clear();

        String[] modifiers = params[0].split(",", -1);

        for (String modifier : modifiers) {
            _modifiers.put(modifier.trim().toLowerCase(), null);
        }

        return context;
    }

    /**
     * Makes exact search
     *
     * @param value If true then search for an exact match
     */
    @Setter(name = EXACT)
    public void setExactSearch(boolean value) {
        if (value)
            _modifiers.put(EXACT, null);
        else
            _modifiers.remove(EXACT);
    }

    /**
     * Uses regular expressions
     *
     * @param value If true then treat filter as a regular expression
     */
    @Setter(name = REGEXP)
    public void setRegexpSearch(boolean value) {
        if (value)
            _modifiers.put(REGEXP, null);
        else
            _modifiers.remove(REGEXP);
    }

    /**
     * Sets search start flag
     *
     * @param value If true then search from the beginning of the table, otherwise search from the current cursor position
     */
    @Setter(name = START)
    public void setSearchFromStart(boolean value) {
        if (value)
            _modifiers.put(START, null);
        else
            _modifiers.remove(START);
    }

    /**
     * Sets the search pattern
     *
     * @param value Search string. This string can start with a list of modifiers separated by commas. Search string
     *              itself should be separated from modifiers by a colon.
     */
    @Setter(name = TABLE_SEARCH_STR)
    public void setSearchStr(String value) {
        // Because parse can reset the modifiers, a prefixed string overrides earlier
        // setExactSearch, setRegexpSearch or setSearchFromStart calls.
        _searchStr = parse(value);
    }
}
