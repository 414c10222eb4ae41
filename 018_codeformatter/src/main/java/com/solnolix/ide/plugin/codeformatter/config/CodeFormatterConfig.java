package com.solnolix.ide.plugin.codeformatter.config;

/**
 * Configuration property names
 */
public interface CodeFormatterConfig {
   /**
    * Code formatter key stroke property name
    */
   public final static String CODEFORMATTER_KEYSTROKE_PROP = "codeformatter.keystroke";

   /**
    * Default key stroke for code formatter
    */
   public final static String DEF_CODEFORMATTER_KEYSTROKE = "Shift F9";
}
