/*
 * Dialog model whose control groups and selected function are exposed as the named attributes
 * functiongroups and function. Annotated getters and setters expose them, and the view actions
 * bind to those attributes.
 */
package com.solnolix.ide.plugin.function.model;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlModel;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexList;

/**
 *  Function controls model.
 */
public class FunctionControlModel extends ControlModel {
  public static final String FUNCTION_GROUPS = "functiongroups";
  public static final String FUNCTION = "function";

  public FunctionControlModel() {
    super(FUNCTION_GROUPS);
  }

  @Getter(name = FUNCTION_GROUPS)
  public IndexList<ControlGroup> getControlGroups() {
    return super.getControlGroups();
  }

  @Getter(name = FUNCTION)
  public String getFunctionExecutorClassName() {
    // Holds the selected FunctionExecutor class name, which the controller instantiates when
    // calculating.
    return (String) getAttributeValue(FUNCTION);
  }

  @Setter(name = FUNCTION_GROUPS)
  public void setControlGroups(IndexList<ControlGroup> value) {
    super.setControlGroups(value);
  }

  @Setter(name = FUNCTION)
  public void setFunctionExecutorClassName(String value) {
    setAttributeValue(FUNCTION, value);
  }

}
