/*
 * Property key and default for the indent size read by the CSS formatter.
 */
package com.solnolix.codeformatter.css.config;

/**
 * CSS formatter configuration.
 *
 */
public interface CssFormatterConfig {
    public static final String CSS_CODEFORMATTER_INDENT_PROP = "cssformatter.indentsize";
    public static final Integer DEF_CSS_CODEFORMATTER_INDENT = 5;
}
