package com.solnolix.ui.swing.codeeditor;

import com.solnolix.util.lang.ParserType;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Languages the code editor can colour. Each constant pairs the language name that callers pass
 * around (the name shown in the language combo box, and the name code formatters register under)
 * with the syntax style of the underlying text area.
 */
public enum RSyntaxTextAreaParserType implements ParserType {
    NONE("None", SyntaxConstants.SYNTAX_STYLE_NONE),

    SQL("SQL", SyntaxConstants.SYNTAX_STYLE_SQL),

    XML("XML", SyntaxConstants.SYNTAX_STYLE_XML),

    HTML("HTML", SyntaxConstants.SYNTAX_STYLE_HTML),

    JAVA("Java", SyntaxConstants.SYNTAX_STYLE_JAVA),

    JAVASCRIPT("JavaScript", SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT),

    JSON("JSON", SyntaxConstants.SYNTAX_STYLE_JSON),

    CSS("CSS", SyntaxConstants.SYNTAX_STYLE_CSS),

    PROPERTIES("Properties", SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE),

    GROOVY("Groovy", SyntaxConstants.SYNTAX_STYLE_GROOVY),

    PYTHON("Python", SyntaxConstants.SYNTAX_STYLE_PYTHON),

    SHELL("Shell", SyntaxConstants.SYNTAX_STYLE_UNIX_SHELL),

    BATCH("Batch", SyntaxConstants.SYNTAX_STYLE_WINDOWS_BATCH),

    YAML("YAML", SyntaxConstants.SYNTAX_STYLE_YAML),

    CSV("CSV", SyntaxConstants.SYNTAX_STYLE_CSV);

    /**
     * Language name.
     */
    private final String _name;

    /**
     * Syntax style of the text area.
     */
    private final String _style;

    RSyntaxTextAreaParserType(final String name, final String style) {
        _name = name;
        _style = style;
    }

    /**
     * Returns the language name.
     *
     * @return language name
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the syntax style the text area uses for this language.
     *
     * @return syntax style
     */
    public String getStyle() {
        return _style;
    }

    /**
     * Finds the type by language name, ignoring case; an unknown or empty name gives NONE.
     *
     * @param name language name
     * @return parser type, never null
     */
    public static RSyntaxTextAreaParserType getByName(final String name) {
        for (RSyntaxTextAreaParserType type : values())
            if (type._name.equalsIgnoreCase(name))
                return type;

        return NONE;
    }

    /**
     * Returns the language name.
     *
     * @return language name
     */
    @Override
    public String toString() {
        return _name;
    }
}
