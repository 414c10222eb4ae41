/*
 * Base for a pluggable data set function: subclasses give their name, supply their parameter
 * object and compute a result string from a data set and driver.
 */
package com.solnolix.ide.plugin.function.model;

import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.driver.Driver;
import com.solnolix.ext.ExtensionModule;

import java.io.Serializable;

/**
 * Any function should extend this class.
 *
 * @param <P> Parameters.
 */
public abstract class FunctionExecutor<P extends FunctionParams> implements ExtensionModule, Serializable {
  public abstract String getName();

  public abstract String calculate(DataSet dataSet, Driver driver, P params) throws Exception;

  public abstract P getFunctionParams();

  public String getIconPath() {
    return null;
  }

  /**
   * FunctionUnit sorts its selection list by this rank in ascending order.
   */
  public abstract int getRank();

  public String getType() {
    return "Data Set Functions";
  }

  public String getLocalUnitClassPath() {
    return null;
  }

  public String getLicensePropertyName() {
    return null;
  }
}
