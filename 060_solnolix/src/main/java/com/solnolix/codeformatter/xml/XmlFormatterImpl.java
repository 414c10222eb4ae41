package com.solnolix.codeformatter.xml;

/**
 * Formats XML code.
 */
@SuppressWarnings("unused")
public class XmlFormatterImpl extends HtmlBaseFormatterImpl {
    /**
     * Returns extension display name.
     *
     * @return extension display name.
     */
    public String getDisplayName() {
        return "XML Code Formatter";
    }

    /**
     * "XML and HTML" content is routed to this formatter, not to HtmlFormatterImpl.
     */
    private static final String[] LANGS = new String[]{"XML", "XML and HTML"};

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
     * @return options string.
     */
    public String getOptions(final int indent) {
        // These are the same options as EtlFormatterImpl except format_style. wrap_line_length 0
        // and an empty unformatted list are passed as they are to html_beautify.
        return "{\"indent_size\": " + indent + "," +
                "\"format_style\": \"xml\"," +
                "\"unformatted\": []," +
                "\"wrap_line_length\": 0," +
                "\"indent_handlebars\": true," +
                "\"preserve_newlines\": false}";
    }
}
