package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;

/**
 * Represents a key stroke. For example SHIFT+CTRL+M
 *
 * For example in xml it looks like
 * <pre>
 * {@code
 *        <control type="keystroke" prefY="-1" minX="122" minWidth="100" maxWidth="150" maxX="-1">
 *              <label>Execute Selected SQL Statement</label>
 *              <value>SHIFT+CTRL+M</value>
 *        </control>
 * }
 * </pre>
 */
public class KeyStrokeControlType extends StringControlType implements ControlTypeParser {
    public static final String KEY_STROKE_TYPE = "keystroke";

    public KeyStrokeControlType() {
        super(KEY_STROKE_TYPE);
    }

    @Override
    public ControlType<?, ?> parse(ParserParams parserParams, ControlType<?, ?> ctrlType) throws Exception {
        // Reads no extra attributes, ignores ctrlType and returns this instance.
        return this;
    }
}
