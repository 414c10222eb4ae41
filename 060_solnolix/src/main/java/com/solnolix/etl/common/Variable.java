package com.solnolix.etl.common;

import com.solnolix.util.LinkedCaseInsensitiveMap;

import java.io.Serializable;
import java.util.Map;

/**
 * A variable of a scenario or task: a name and a value, with what the scenario declares about it
 * (a label to ask the user for it, code that computes it, the field and table it is evaluated
 * from, a linked variable, whether a failure is tolerated, and further attributes by name).
 */
public class Variable implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String _name;
    private String _value;
    private String _label;
    private String _code;
    private String _evalName;
    private String _tableName;
    private String _param;
    private String _linkedVarName;
    private boolean _tolerate;
    private boolean _global;
    private transient Object _object;
    private final Map<String, String> _attrs = new LinkedCaseInsensitiveMap<String>();

    /**
     * Creates a variable without a name.
     */
    public Variable() {
    }

    /**
     * Creates a variable with a name and a value.
     */
    public Variable(final String name, final String value) {
        _name = name;
        _value = value;
    }

    /**
     * @return a copy of the variable, with a map of attributes of its own.
     */
    public Variable copy() {
        final Variable var = new Variable();

        var._name = _name;
        var._value = _value;
        var._label = _label;
        var._code = _code;
        var._evalName = _evalName;
        var._tableName = _tableName;
        var._param = _param;
        var._linkedVarName = _linkedVarName;
        var._tolerate = _tolerate;
        var._global = _global;
        var._object = _object;
        var._attrs.putAll(_attrs);

        return var;
    }

    public String getName() {
        return _name;
    }

    public void setName(final String value) {
        _name = value;
    }

    public String getValue() {
        return _value;
    }

    public void setValue(final String value) {
        _value = value;
    }

    /**
     * @return the label the variable is asked for under, or null when it is not asked for.
     */
    public String getLabel() {
        return _label;
    }

    public void setLabel(final String value) {
        _label = value;
    }

    /**
     * @return code that computes the value, or null.
     */
    public String getCode() {
        return _code;
    }

    public void setCode(final String value) {
        _code = value;
    }

    /**
     * @return the field the value is taken from, or the name when none is set.
     */
    public String getEvalName() {
        return _evalName != null ? _evalName : _name;
    }

    public void setEvalName(final String value) {
        _evalName = value;
    }

    /**
     * @return the table the variable refers to, or null.
     */
    public String getTableName() {
        return _tableName;
    }

    public void setTableName(final String value) {
        _tableName = value;
    }

    /**
     * @return the parameter of the function that computes the variable, or null.
     */
    public String getParam() {
        return _param;
    }

    public void setParam(final String value) {
        _param = value;
    }

    /**
     * @return the name of the variable this one is linked to, or null.
     */
    public String getLinkedVarName() {
        return _linkedVarName;
    }

    public void setLinkedVarName(final String value) {
        _linkedVarName = value;
    }

    /**
     * @return true if a failure computing the variable is tolerated.
     */
    public boolean isTolerate() {
        return _tolerate;
    }

    public void setTolerate(final boolean value) {
        _tolerate = value;
    }

    /**
     * @return true for a variable set for the whole scenario rather than one task.
     */
    public boolean isGlobal() {
        return _global;
    }

    public void setGlobal(final boolean value) {
        _global = value;
    }

    /**
     * @return an object kept with the variable (e.g. the control that edits it), or null.
     */
    public Object getObject() {
        return _object;
    }

    public void setObject(final Object value) {
        _object = value;
    }

    /**
     * @return the variable with the name (exact, then ignoring case), null if none.
     */
    public static Variable find(final Map<String, Variable> variables, final String name) {
        if (variables == null || name == null)
            return null;

        final Variable var = variables.get(name);

        if (var != null)
            return var;

        for (Variable candidate : variables.values())
            if (name.equalsIgnoreCase(candidate.getName()))
                return candidate;

        return null;
    }

    /**
     * @return the attribute of the name (case ignored), or null.
     */
    public String getAttrValue(final String name) {
        return _attrs.get(name);
    }

    public void setAttrValue(final String name, final String value) {
        _attrs.put(name, value);
    }

    /**
     * @return the attributes by name (case ignored); changes go to the variable.
     */
    public Map<String, String> getAttrs() {
        return _attrs;
    }

    /**
     * @return "name=value".
     */
    @Override
    public String toString() {
        return _name + "=" + _value;
    }
}
