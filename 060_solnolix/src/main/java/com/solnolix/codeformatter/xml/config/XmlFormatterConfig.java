/*
 * Defines the property key and default indent size for XML formatting.
 */
package com.solnolix.codeformatter.xml.config;

public interface XmlFormatterConfig {
    public static final String XML_CODEFORMATTER_INDENT_PROP = "xmlformatter.indentsize";
    public static final Integer DEF_XML_CODEFORMATTER_INDENT = 5;
}
