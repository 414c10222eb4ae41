package com.solnolix.util;

import java.util.LinkedHashMap;

/**
 * A map of string properties that keeps the order in which they were put.
 */
public class PropsMap extends LinkedHashMap<String, String> {
    private static final long serialVersionUID = 1L;
}
