package com.solnolix.ide.plugin.texteditorsearch.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;

import java.io.Serializable;

/**
 * <p/>
 * Used to communicate with view and controller and means MVC model in
 * terms of Model View Controller pattern.
 */
public class GoToModel implements Serializable {
    /**
     * Key under which the Getter and Setter below are paired; both annotations must keep the same
     * name.
     */
    public final static String LINE_NUMBER = "editorgotolinenumber";

    /**
     * Starts null. No range check is made, so zero or negative numbers are stored as given.
     */
    private Number _lineNumber;

    @Getter(name = GoToModel.LINE_NUMBER)
    public Number getLineNumber() {
        return this._lineNumber;
    }

    @Setter(name = GoToModel.LINE_NUMBER)
    public void setLineNumber(final Number value) {
        this._lineNumber = value;
    }
}
