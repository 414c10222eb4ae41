/*
 * Implemented by a control type that configures itself from parser params and returns the type to
 * use.
 */
package com.solnolix.ide.widget.controlpanel.model.parser;

import com.solnolix.ide.widget.controlpanel.model.type.ControlType;

public interface ControlTypeParser {

    public ControlType<?, ?> parse(ParserParams params, ControlType<?, ?> controlType) throws Exception;

}
