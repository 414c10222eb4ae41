/*
 * Describes a string control that also carries an editor type and a config string. Both are read
 * from the node's "editor" and "config" attributes by parse, which casts its params to
 * XmlParserParams and returns this instance.
 */
package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;

public class RichTextControlType extends StringControlType implements
		ControlTypeParser {
	public static final String RICH_TEXT_TYPE = "richtext";
	public static final String EDITOR_TYPE = "editor";
	public static final String CONFIG = "config";

	private String _editorType = null;
	private String _config = null;

	public RichTextControlType() {
		super(RICH_TEXT_TYPE);

	}

	public String getConfig() {
		return _config;
	}

	@Override
	public int getDefaultPrefY() {
		return -1;
	}

	public String getEditorType() {
		return _editorType;
	}

	@Override
	public ControlType<?, ?> parse(final ParserParams parserParams,
			final ControlType<?, ?> controlType) throws Exception {
		final XmlParserParams params = (XmlParserParams) parserParams;

		// Both setters run on every parse whether or not the attribute is present, so an earlier
		// value is replaced by whatever getStringAttribute returns.
		setEditorType(params.getXml().getStringAttribute(params.getNode(),
				EDITOR_TYPE));

		setConfig(params.getXml().getStringAttribute(params.getNode(), CONFIG));

		return this;
	}

	public void setConfig(final String value) {
		_config = value;
	}

	public void setEditorType(final String value) {
		_editorType = value;
	}
}
