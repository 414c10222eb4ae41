package com.solnolix.ide.plugin.function.model;

import com.solnolix.util.ObjectStorage;

import java.io.Serializable;

/**
 * Interface for the function parameters.
 * All functions that have the same UI can share parameters.
 */
public interface FunctionParams extends Serializable {
  public static final String USE_SELECTED_PROP = "useselected";
  public static final String RESULT_PROP = "result";

  void init(ObjectStorage model);

  /**
   * On a client, empty fields are filled in by the controller before calculate runs.
   */
  String getFields();

  void setFields(String value);

  /**
   * The group name is prefixed to RESULT_PROP to name the attribute that receives the result.
   */
  String getGroupName();

  boolean useSelectedDataSet();
}
