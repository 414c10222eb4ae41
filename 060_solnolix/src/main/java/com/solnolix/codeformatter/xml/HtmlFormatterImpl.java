package com.solnolix.codeformatter.xml;

/**
 * Formats HTML code.
 */
@SuppressWarnings("unused")
public class HtmlFormatterImpl extends HtmlBaseFormatterImpl {
    /**
     * Returns extension display name.
     *
     * @return extension display name.
     */
    public String getDisplayName() {
        return "HTML Code Formatter";
    }

    /**
     * "HTML Mixed" must also match the lang argument exactly to be routed here.
     */
    private static final String[] LANGS = new String[]{"HTML", "HTML Mixed"};

    /**
     * Returns languages implemented by this formatter.
     * <p/>
     * The valid value must match exactly the lang parameter
     * passed to the format function.
     *
     * @return languages.
     */
    public String[] getLangs() {
        return LANGS;
    }

    /**
     * Returns options for the beautify-html.js
     *
     * @param indent indent spaces number
     * @return html options string.
     */
    public String getOptions(final int indent) {
        // The boolean false is concatenated as the text false. For example, indent 2 gives
        // {"indent_size": 2,"format_style": "html","preserve_newlines": false}.
        return "{\"indent_size\": " + indent + "," +
                "\"format_style\": \"html\"," +
                "\"preserve_newlines\": " + false + "}";
    }
}
