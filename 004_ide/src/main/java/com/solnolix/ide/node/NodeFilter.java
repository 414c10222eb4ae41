package com.solnolix.ide.node;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.Utils;

import java.io.Serializable;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Criteria for finding and filtering nodes: a search text matched against the node name (contains,
 * exact, starts with, ends with or regular expression; case-insensitive unless asked otherwise),
 * and/or a node class name. The extended search dialog binds it through PojoWrapper, so the
 * attribute names below are the names of the dialog's components.
 */
public class NodeFilter implements Serializable {
    public static final String SEARCH_STR = "nodesearchstr";
    public static final String ROOT_SEARCH = "root";
    public static final String NO_EXPAND = "noexpand";
    public static final String CASE_SENSITIVE = "case";
    public static final String EXACT = "exact";
    public static final String STARTS_WITH = "start";
    public static final String ENDS_WITH = "end";
    public static final String REGEXP = "regexp";

    private String _searchStr;
    private String _className;
    private boolean _rootSearch;
    private boolean _noExpand;
    private boolean _caseSensitive;
    private boolean _exactSearch;
    private boolean _startsWith;
    private boolean _endsWith;
    private boolean _regexp;

    public NodeFilter() {
    }

    /**
     * @param searchStr text the node name must contain
     */
    public NodeFilter(final String searchStr) {
        _searchStr = searchStr;
    }

    public String getClassName() {
        return _className;
    }

    @Getter(name = SEARCH_STR)
    public String getSearchStr() {
        return _searchStr;
    }

    @Getter(name = CASE_SENSITIVE)
    public boolean isCaseSensitive() {
        return _caseSensitive;
    }

    /**
     * @return true when there is neither a search text nor a class name
     */
    public boolean isEmpty() {
        return Utils.isNothing(_searchStr) && Utils.isNothing(_className);
    }

    @Getter(name = ENDS_WITH)
    public boolean isEndsWith() {
        return _endsWith;
    }

    @Getter(name = EXACT)
    public boolean isExactSearch() {
        return _exactSearch;
    }

    /**
     * @param name      node name
     * @param className node class name
     * @return true if the node meets every criterion that is set
     */
    public boolean isFound(final String name, final String className) {
        if (isEmpty())
            return false;

        if (!Utils.isNothing(_className) && !_className.equals(className))
            return false;

        if (Utils.isNothing(_searchStr))
            return true;

        if (name == null)
            return false;

        if (_regexp) {
            try {
                return Pattern.compile(_searchStr, _caseSensitive ? 0
                        : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(name).find();
            } catch (PatternSyntaxException ex) {
                return false;
            }
        }

        final String text = _caseSensitive ? name : name.toLowerCase();
        final String search = _caseSensitive ? _searchStr : _searchStr.toLowerCase();

        if (_exactSearch)
            return text.equals(search);

        if (_startsWith)
            return text.startsWith(search);

        if (_endsWith)
            return text.endsWith(search);

        return text.contains(search);
    }

    @Getter(name = NO_EXPAND)
    public boolean isNoExpand() {
        return _noExpand;
    }

    @Getter(name = REGEXP)
    public boolean isRegexp() {
        return _regexp;
    }

    @Getter(name = ROOT_SEARCH)
    public boolean isRootSearch() {
        return _rootSearch;
    }

    @Getter(name = STARTS_WITH)
    public boolean isStartsWith() {
        return _startsWith;
    }

    @Setter(name = CASE_SENSITIVE)
    public void setCaseSensitive(final boolean value) {
        _caseSensitive = value;
    }

    /**
     * @param value class name the node must have, null for any
     */
    public void setClassName(final String value) {
        _className = value;
    }

    @Setter(name = ENDS_WITH)
    public void setEndsWith(final boolean value) {
        _endsWith = value;
    }

    @Setter(name = EXACT)
    public void setExactSearch(final boolean value) {
        _exactSearch = value;
    }

    @Setter(name = NO_EXPAND)
    public void setNoExpand(final boolean value) {
        _noExpand = value;
    }

    @Setter(name = REGEXP)
    public void setRegexp(final boolean value) {
        _regexp = value;
    }

    @Setter(name = ROOT_SEARCH)
    public void setRootSearch(final boolean value) {
        _rootSearch = value;
    }

    @Setter(name = SEARCH_STR)
    public void setSearchStr(final String value) {
        _searchStr = value;
    }

    @Setter(name = STARTS_WITH)
    public void setStartsWith(final boolean value) {
        _startsWith = value;
    }
}
