/*
 * Property keys and defaults for the JavaScript formatter options; format reads each key and, when
 * it is absent, the matching default applies.
 */
package com.solnolix.codeformatter.javascript.config;

/**
 * JavaScript formatter configuration.
 *
 */
public interface JavaScriptFormatterConfig {
    public static final String JS_CODEFORMATTER_INDENT_PROP = "jsformatter.indentsize";
    public static final String JS_PRESERVER_NEW_LINE_PROP = "jsformatter.preserve_newlines";
    public static final String JS_BRACE_STYLE_PROP = "jsformatter.brace_style";
    public static final String JS_SPACE_BEFORE_COND_PROP = "jsformatter.space_before_conditional";
    public static final String JS_UNESCAPE_STRINGS_PROP = "jsformatter.unescape_strings";
    public static final String JS_WRAP_LINE_LENGTH_PROP = "jsformatter.wrap_line_length";
    /**
     * Defaults: indent 5, newlines preserved, collapse brace style, no space before conditionals,
     * unescape_strings off.
     */
    public static final Integer DEF_JS_CODEFORMATTER_INDENT = 5;
    public static final Boolean DEF_JS_PRESERVER_NEW_LINE = true;
    public static final String DEF_JS_BRACE_STYLE = "collapse";
    public static final Boolean DEF_JS_SPACE_BEFORE_COND = false;
    public static final Boolean DEF_UNESCAPE_STRINGS = false;
}
