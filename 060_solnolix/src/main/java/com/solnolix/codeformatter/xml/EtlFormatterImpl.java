package com.solnolix.codeformatter.xml;

/**
 * Formats ETL code.
 */
@SuppressWarnings("unused")
public class EtlFormatterImpl extends HtmlBaseFormatterImpl {
    /**
     * Returns extension display name.
     *
     * @return extension display name.
     */
    public String getDisplayName() {
        return "ETL Code Formatter";
    }

    /**
     * The lang passed to format must equal "ETL" exactly for this formatter to apply.
     */
    private static final String[] LANGS = new String[]{"ETL"};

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
        // indent is the value resolved in HtmlBaseFormatterImpl.format. For example, indent 4
        // gives "indent_size": 4. The rest matches XmlFormatterImpl except format_style.
        return "{\"indent_size\": " + indent + "," +
                "\"format_style\": \"etl\"," +
                "\"unformatted\": []," +
                "\"wrap_line_length\": 0," +
                "\"indent_handlebars\": true," +
                "\"preserve_newlines\": false}";
    }
}
