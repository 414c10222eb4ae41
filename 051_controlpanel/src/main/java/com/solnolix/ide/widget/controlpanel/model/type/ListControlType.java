/*
 * Describes a list control that holds a string value like StringControlType and adds a separator,
 * four button hints (add, delete, up, down) and an input label. Each setting starts from a
 * default: ";" for the separator and UiResource values for the texts. parse reads the attributes
 * of an XML node and overrides only those that Utils.isNothing does not reject. For the hints and
 * the label, the word "none" in any case, ignoring surrounding spaces, sets the text to null.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;
import com.solnolix.ui.resource.UiResource;
import com.solnolix.util.Utils;

public class ListControlType extends StringControlType implements
		ControlTypeParser {
	public static final String LIST_TYPE = "list";
	public static final String NONE = "none";
	public static final String SEPARATOR = "separator";
	public static final String ADD_HINT = "add";
	public static final String DEL_HINT = "del";
	public static final String UP_HINT = "up";
	public static final String DOWN_HINT = "down";
	public static final String INPUT_LABEL = "inputlabel";

	/**
	 * Default separator, kept unless the node's separator attribute supplies another value.
	 */
	private String _separator = ";";
	private String _addHint = UiResource.ADD_HINT.getValue();
	private String _delHint = UiResource.DEL_HINT.getValue();
	private String _upHint = UiResource.UP_HINT.getValue();
	private String _downHint = UiResource.DOWN_HINT.getValue();
	private String _inputLabel = UiResource.DEFAULT_INPUT_LABEL
			.getValue();

	public ListControlType() {
		super(LIST_TYPE);
	}

	public String getAddHint() {
		return _addHint;
	}

	@Override
	public int getDefaultPrefY() {
		return -1;
	}

	public String getDelHint() {
		return _delHint;
	}

	public String getDownHint() {
		return _downHint;
	}

	public String getInputLabel() {
		return _inputLabel;
	}

	public String getSeparator() {
		return _separator;
	}

	public String getUpHint() {
		return _upHint;
	}

	@Override
	public ControlType<?, ?> parse(final ParserParams parserParams,
			final ControlType<?, ?> controlType) throws Exception {
		// The parser must be handed XmlParserParams; any other ParserParams type makes this cast
		// throw ClassCastException.
		final XmlParserParams params = (XmlParserParams) parserParams;

		String value = params.getXml().getStringAttribute(params.getNode(),
				SEPARATOR);

		// The separator is stored exactly as written, with no trimming and no "none" check, so
		// separator="none" gives the literal separator "none".
		if (!Utils.isNothing(value))
			setSeparator(value);

		value = params.getXml().getStringAttribute(params.getNode(),
				ADD_HINT);

		if (!Utils.isNothing(value)) {
			// The trim only affects the comparison and the stored text keeps its spaces: add="
			// None " sets the hint to null, while add=" Add " stores " Add ".
			if (!NONE.equalsIgnoreCase(value.trim()))
				setAddHint(value);
			else
				setAddHint(null);
		}

		value = params.getXml().getStringAttribute(params.getNode(),
				DEL_HINT);

		if (!Utils.isNothing(value)) {
			if (!NONE.equalsIgnoreCase(value.trim()))
				setDelHint(value);
			else
				setDelHint(null);
		}

		value = params.getXml().getStringAttribute(params.getNode(),
				UP_HINT);

		if (!Utils.isNothing(value)) {
			if (!NONE.equalsIgnoreCase(value.trim()))
				setUpHint(value);
			else
				setUpHint(null);
		}

		value = params.getXml().getStringAttribute(params.getNode(),
				DOWN_HINT);

		if (!Utils.isNothing(value)) {
			if (!NONE.equalsIgnoreCase(value.trim()))
				setDownHint(value);
			else
				setDownHint(null);
		}

		value = params.getXml().getStringAttribute(params.getNode(),
				INPUT_LABEL);

		if (!Utils.isNothing(value)) {
			if (!NONE.equalsIgnoreCase(value.trim()))
				setInputLabel(value);
			else
				setInputLabel(null);
		}

		// The controlType argument is not used; the attributes are applied to this instance, which
		// is also returned.
		return this;
	}

	public void setAddHint(final String value) {
		_addHint = value;
	}

	public void setDelHint(final String value) {
		_delHint = value;
	}

	public void setDownHint(final String value) {
		_downHint = value;
	}

	public void setInputLabel(final String value) {
		_inputLabel = value;
	}

	public void setSeparator(final String value) {
		_separator = value;
	}

	public void setUpHint(final String value) {
		_upHint = value;
	}
}
