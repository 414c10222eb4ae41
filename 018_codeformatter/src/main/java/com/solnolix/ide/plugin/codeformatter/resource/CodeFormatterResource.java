/*
 * Holds the plugin's display texts and icon paths as enum constants, each with a built-in string;
 * getValue reads the actual value from the system configuration, keyed by the constant itself.
 */
package com.solnolix.ide.plugin.codeformatter.resource;

import com.solnolix.config.SystemConfig;

public enum CodeFormatterResource {
   CODE_FORMATTER_TITLE("Code Formatter"),

   CODE_FORMATTER_TOOLTIP("Format Code"),

   CODE_FORMATTER_ICON(
         "com/solnolix/ide/plugin/codeformatter/images/codeformatter.gif"),

   CODE_FORMATTER_DISABLED_ICON(
         "com/solnolix/ide/plugin/codeformatter/images/codeformatter_disabled.gif"),

   CODE_FORMAT_PROMPT("Are you sure you want to format code?");

   private String _value;

   private CodeFormatterResource(String value) {
      _value = value;
   }

   /**
    * @return resource value
    */
   public String getValue() {
      return SystemConfig.instance().getObjectProperty(this);
   }

   /**
    * String value.
    */
   public String toString() {
      // Returns the built-in string, not the configured value that getValue gives.
      return _value;
   }

}
