/*
 * Lists the function dialog's user-facing texts and icon resource paths, with each constant
 * carrying built-in text.
 */
package com.solnolix.ide.plugin.function.resource;

import com.solnolix.config.SystemConfig;

public enum FunctionResource {
  FUNCTION_TITLE("Calculate Function"),
  CALCULATE_TITLE("Calculate"),
  PREPARING_DATA("Prepearing data for the function..."),
  NOTHING_TO_USE("There is no data for function to use. Try changing parameters."),
  NO_FIELDS_TO_USE("In the Web mode the \"Field(s)\" must be specified."),
  ERROR_PREPARING_DATA("Error preparing data."),
  ERROR_FIELDS_NOT_FOUND("Fields not found."),
  FUNCTION_ALREADY_EXISTS("Please close current 'Calculate Function' dialog window and try again."),
  FUNCTION_NAME_LABEL("Category:"),
  /**
   * The icon constants hold classpath-style resource paths, not display text.
   */
  FUNCTION_ICON("com/solnolix/ide/plugin/function/images/function.png"),
  FUNCTION_DISABLED_ICON("com/solnolix/ide/plugin/function/images/function_disabled.png"),
  ;

  private String _value;


  private FunctionResource(String value) {
    _value = value;
  }

  public String getValue() {
    // Looks the value up in SystemConfig keyed by the constant itself, so it can differ from the
    // built-in text.
    return SystemConfig.instance().getObjectProperty(this);
  }

  @Override
  public String toString() {
    // Returns the built-in text with no configuration lookup.
    return _value;
  }
}
