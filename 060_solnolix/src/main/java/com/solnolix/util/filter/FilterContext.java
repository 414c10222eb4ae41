package com.solnolix.util.filter;

/**
 * Names the context the program runs in (e.g. "Ide"), so that extensions and settings meant for
 * another context can be left out.
 */
public interface FilterContext {
    /**
     * @return the context name.
     */
    String getContext();
}
