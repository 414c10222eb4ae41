package com.solnolix.ide.widget.controlpanel.model.type;

import com.solnolix.ide.widget.controlpanel.model.parser.ControlTypeParser;
import com.solnolix.ide.widget.controlpanel.model.parser.ParserParams;
import com.solnolix.ide.widget.controlpanel.model.parser.XmlParserParams;

/**
 * Represents code control type.
 *
 *
 * For example in xml it should looks like
 * <pre>
 * {@code
 *      <control type="code" lang="xml" langpanel="true" prefY="-1" minX="-1" maxX="-1" height="200">
 &lt;![CDATA[
 &nbsp;&lt;?xml version="1.0" encoding="UTF-8"?&gt;
 &nbsp;&lt;project xmlns="http://maven.apache.org/POM/4.0.0"
 &nbsp;xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
 &nbsp;xsi:schemaLocation="http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd"&gt;
 &nbsp;&nbsp;&lt;modelVersion&gt;4.0.0&lt;/modelVersion&gt;
 &nbsp;&nbsp;&lt;groupId&gt;webdbbrowser&lt;/groupId&gt;
 &nbsp;&nbsp;&lt;artifactId&gt;webdbbrowser&lt;/artifactId&gt;
 &nbsp;&nbsp;&lt;name&gt;Web DB Browser&lt;/name&gt;
 &nbsp;&nbsp;&lt;packaging&gt;war&lt;/packaging&gt;
 &nbsp;&nbsp;&lt;version&gt;1.0-SNAPSHOT&lt;/version&gt;
 ]]&gt;
 *              <hint>
 *                  <![CDATA[
 *  Any valid Java Code
 *  ]]
 *              </hint>
 *              <label>Code</label>
 *          </control>
 * }
 * </pre>
 */
public class CodeControlType extends StringControlType implements ControlTypeParser {
    public static final String CODE_TYPE = "code";

    /**
     * Language attribute used in the control tag.
     * Default is null.
     *
     * For example see {@link #CodeControlType}
     */
    public static final String LANG = "lang";
    /**
     * When true shows combobox to switch between different languages.
     * Default is false.
     *
     * @see #LANG
     */
    public static final String LANG_PANEL = "langpanel";

    /**
     * When true it displays line numbers in the code control.
     * Default is false.
     *
     * @see #LANG
     */
    public static final String SHOW_LINE_NUMBERS = "linenumbers";

    /**
     * Turn on/off text wrap.
     * Default is false.
     *
     * @see #LANG
     */
    public static final String TEXT_WRAP = "textwrap";

    /**
     * These defaults hold until parse reads the control tag.
     */
    private String _lang = null;
    private boolean _hasLangPanel = false;
    private boolean _showLineNumbers = false;
    private boolean _textWrap = false;

    public CodeControlType() {
        super(CODE_TYPE);
    }

    /**
     * {@inheritDoc}
     *
     * Here it returns -1.
     */
    @Override
    public int getDefaultPrefY() {
        return -1;
    }

    public String getLang() {
        return _lang;
    }

    public boolean hasLangPanel() {
        return _hasLangPanel;
    }

    public boolean isShowLineNumbers() {
        return _showLineNumbers;
    }

    public boolean isTextWrap() {
        return _textWrap;
    }

    /**
     * {@inheritDoc}
     *
     * It reads lang, langpanel, linenumbers and textwrap attributes from the control tag.
     */
    @Override
    public ControlType<?, ?> parse(ParserParams parserParams, ControlType<?, ?> ctrlType) throws Exception {
        // Only XML parsing is supported. Any other ParserParams type fails with
        // ClassCastException.
        XmlParserParams params = (XmlParserParams) parserParams;

        setLang(params.getXml().getStringAttribute(params.getNode(), LANG));

        Boolean hasLangPanel = params.getXml().getBooleanAttribute(params.getNode(), LANG_PANEL);
        // An absent boolean attribute means false. Every parse call resets all three flags, so
        // values given to the setters before parse are overwritten.
        setHasLangPanel(hasLangPanel != null ? hasLangPanel.booleanValue() : false);

        Boolean showLineNumbers = params.getXml().getBooleanAttribute(params.getNode(), SHOW_LINE_NUMBERS);
        setShowLineNumbers(showLineNumbers != null ? showLineNumbers.booleanValue() : false);

        Boolean textWrap = params.getXml().getBooleanAttribute(params.getNode(), TEXT_WRAP);
        setTextWrap(textWrap != null ? textWrap.booleanValue() : false);

        // Configures and returns this instance; the ctrlType argument is not used.
        return this;
    }

    public void setHasLangPanel(boolean hasLangPanel) {
        _hasLangPanel = hasLangPanel;
    }

    public void setLang(String lang) {
        _lang = lang;
    }

    public void setShowLineNumbers(boolean value) {
        _showLineNumbers = value;
    }

    public void setTextWrap(boolean textWrap) {
        _textWrap = textWrap;
    }
}
