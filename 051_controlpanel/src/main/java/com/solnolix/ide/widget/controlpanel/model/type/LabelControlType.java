package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;

/**
 * Represents a label control type.
 *
 * For example in xml it should looks like
 * <pre>
 * {@code
 *          &lt;control type="label" italic="false" bold="false" size="-1"&gt;
 &lt;![CDATA[&lt;hr&gt; In MySQL you must use back ticks (`) for table and column names. For example, SELECT `id` FROM t DB Browser always puts back ticks around table and column names while editing.
 [&lt;hr&gt;]]&gt;
 *          &lt;/control&gt;
 * }
 * </pre>
 *
 * Setting italic or bold properties to true in the control tag creates bold or italic font.
 * If size greater than zero creates a font of the given size.
 *
 */
public class LabelControlType extends StringControlType implements ControlTypeParser {
    public static final String LABEL_TYPE = "label";

    /**
     * Creates bold font if true.
     *
     * @see #LABEL_TYPE
     */
    public static final String BOLD = "bold";
    /**
     * Creates italic font if true.
     *
     * @see #LABEL_TYPE
     */
    public static final String ITALIC = "italic";
    /**
     * Font size.
     *
     * @see #LABEL_TYPE
     */
    public static final String SIZE = "size";

    private boolean _isBold = false;
    private boolean _isItalic = false;
    /**
     * A size of -1 means no explicit font size. Only sizes greater than zero create a sized font.
     */
    private int _size = -1;

    public LabelControlType() {
        super(LABEL_TYPE);
    }

    public int getSize() {
        return _size;
    }

    public boolean isBold() {
        return _isBold;
    }

    public boolean isItalic() {
        return _isItalic;
    }

    /**
     * {@inheritDoc}
     *
     * It reads bold, italic, size attributes from the control tag.
     */
    @Override
    public ControlType<?, ?> parse(ParserParams parserParams, ControlType<?, ?> ctrlType) throws Exception {
        // Only XML parsing is supported. Any other ParserParams type fails with
        // ClassCastException.
        XmlParserParams params = (XmlParserParams) parserParams;
        // Boolean.TRUE.equals makes an absent attribute mean false, and each parse resets both
        // flags.
        _isBold = Boolean.TRUE.equals(params.getXml().getBooleanAttribute(params.getNode(), BOLD));
        _isItalic = Boolean.TRUE.equals(params.getXml().getBooleanAttribute(params.getNode(), ITALIC));
        Number size = params.getXml().getNumberAttribute(params.getNode(), SIZE);
        // An absent size keeps the previous value. intValue truncates fractions, so 12.7 becomes
        // 12.
        if (size != null)
            _size = size.intValue();

        return this;
    }
}
