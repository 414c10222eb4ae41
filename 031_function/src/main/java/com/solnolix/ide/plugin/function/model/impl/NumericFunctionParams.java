/*
 * Parameters for the numeric functions that add a format string, read from storage under a key
 * prefixed by the group name.
 */
package com.solnolix.ide.plugin.function.model.impl;

import com.solnolix.util.ObjectStorage;

public class NumericFunctionParams extends DefaultFunctionParams {

  private static final String FORMAT_PROP = "format";

  private String _format;

  @Override
  public String getGroupName() {
    return "numeric";
  }

  public String getNumericFormat() {
    return _format;
  }

  @Override
  public void init(ObjectStorage data) {
    super.init(data);

    // The key is "numeric" + "format", read after the parent's init has run.
    _format = data.getString(getGroupName() + FORMAT_PROP);
  }
}
