package com.solnolix.util.filter;

/**
 * A filter context that holds its name.
 */
public class BaseFilterContext implements FilterContext {
    private String _context;

    public String getContext() {
        return _context;
    }

    /**
     * Sets the context name.
     */
    public void setContext(final String context) {
        _context = context;
    }
}
