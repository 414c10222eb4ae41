/*
 * Control type registered under the key "alias", holding an Alias value with default
 * ControlConstraints. Parsing returns the instance itself and ignores both the parameters and the
 * type passed in. String values and default values are dropped, so string settings have no effect.
 * The preferred height is reported as -1.
 */
package com.solnolix.ide.node.alias.model.type;

import com.solnolix.etl.common.Alias;
import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.type.ControlType;
import com.solnolix.ide.widget.controlpanel.model.type.ControlValue;
import com.solnolix.ui.common.ControlConstraints;

public class AliasControlType extends ControlType<Alias, ControlConstraints> implements ControlTypeParser {
	public static final String ALIAS_TYPE = "alias";
	
	public AliasControlType() {
		super(ALIAS_TYPE);
		setValue(new ControlValue());
		setControlConstraints(new ControlConstraints());
	}
	
	@Override
	public ControlType<?, ?> parse(ParserParams parserParams, ControlType<?, ?> controlType) throws Exception {
		return this;
	}

	@Override
	public int getDefaultPrefY() {
		return -1;
	}

	@Override
	public void setValue(String value) {
		
	}

	@Override
	public void setDefaultValue(String value) {
		
	}
	
}
