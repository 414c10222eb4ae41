package com.solnolix.util.lang;

import java.util.Locale;

/**
 * Knows the languages of text files: which language a file extension stands for, and the
 * {@link ParserType} of a language name. Obtained through ObjectFactory, so a front end can map
 * its own subclass.
 */
public class ParserTypeFactory {
    /**
     * The known languages with the file extensions they are used for.
     */
    protected enum Lang implements ParserType {
        NONE("None", "txt", "text", "log", "csv", "tsv", "dat"),
        SQL("SQL", "sql", "ddl"),
        XML("XML", "xml", "xsd", "xsl", "xslt", "wsdl", "svg", "pom"),
        HTML("HTML", "html", "htm", "xhtml"),
        JSON("JSON", "json"),
        JAVASCRIPT("JavaScript", "js"),
        CSS("CSS", "css"),
        JAVA("Java", "java"),
        GROOVY("Groovy", "groovy"),
        PYTHON("Python", "py"),
        PROPERTIES("Properties", "properties", "ini", "cfg", "conf"),
        YAML("YAML", "yaml", "yml"),
        SHELL("Shell", "sh", "bash"),
        BATCH("Batch", "bat", "cmd");

        private final String _name;
        private final String[] _exts;

        Lang(final String name, final String... exts) {
            _name = name;
            _exts = exts;
        }

        public String getName() {
            return _name;
        }
    }

    /**
     * Finds the language of a file extension.
     *
     * @param ext extension without the dot, any case
     * @param def returned when the extension is not known
     * @return the language name (see {@link ParserType#getName()}) or def.
     */
    public String getLangByExt(final String ext, final String def) {
        if (ext == null)
            return def;

        final String theExt = ext.toLowerCase(Locale.ROOT);

        for (Lang lang : Lang.values())
            for (String e : lang._exts)
                if (e.equals(theExt))
                    return lang.getName();

        return def;
    }

    /**
     * @param name language name, any case
     * @return the parser type of the language; the plain text type when the name is not known.
     */
    public ParserType getParserType(final String name) {
        for (Lang lang : Lang.values())
            if (lang.getName().equalsIgnoreCase(name))
                return lang;

        return Lang.NONE;
    }
}
