package com.solnolix.codeformatter.xml;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.codeformatter.xml.config.XmlFormatterConfig;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.FileUtils;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Formats HTML or XML code.
 */
public abstract class HtmlBaseFormatterImpl implements Formatter {
    /**
     * The engine and invocable are static, so every instance and every subclass shares one script
     * engine. The script is evaluated once, when the class loads.
     */
    protected static Invocable invocable;

    protected static ScriptEngine engine;

    static {
        final ScriptEngineManager engineManager = new ScriptEngineManager();

        // When no JavaScript engine is available this returns null. The eval below then throws and
        // invocable is left null.
        engine = engineManager.getEngineByName("JavaScript");

        try {
            // A null script from getScript makes eval throw, which also leaves invocable null.
            // format then returns source unchanged through its catch.
            engine.eval(getScript());
            invocable = (Invocable) engine;
        } catch (Exception e) {
            invocable = null;
        }

    }

    /**
     * This is a compile-time constant, so it is already set when the static block above calls
     * getScript, even though it is declared later.
     */
    private static final String SCRIPT_FILE_NAME =
            "com/solnolix/codeformatter/xml/beautify-html.js";

    /**
     * Returns null instead of throwing when the resource cannot be read, so class loading does not
     * fail.
     */
    private static String getScript() {
        try {
            return FileUtils.loadTextFileFromResource(SCRIPT_FILE_NAME);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns options for the beautify-html.js
     *
     * @param indent indent spaces number
     * @return options string.
     */
    public abstract String getOptions(final int indent);

    /**
     * Returns configuration file name or null if there is no configuration file.
     *
     * @return configuration file name.
     */
    public String getConfigFileName() {
        return null;
    }

    /**
     * Returns license property name.
     *
     * @return license property name or null for open source
     * extensions.
     */
    public String getLicensePropertyName() {
        return null;
    }

    /**
     * Compares this extension with the provided extension.
     *
     * @param ext extension to compare to.
     * @return comparison result.
     */
    public int compareTo(final ExtensionModule ext) {
        return ExtUtils.compareTo(this, ext);
    }

    /**
     * Returns the rank of the extension.
     *
     * @return extension rank.
     */
    public int getExtensionRank() {
        return 10000;
    }

    /**
     * Returns the xml file name for the tool properties.
     *
     * @return xml properties file name.
     */
    public String getXmlConfigFileName() {
        return "com/solnolix/codeformatter/xml/config/xml_formatter_config.xml";
    }

    /**
     * Returns this extension vendor.
     *
     * @return extension vendor.
     */
    public String getVendor() {
        return "Solnolix";
    }

    /**
     * Returns extension version.
     *
     * @return extension version.
     */
    public String getVersion() {
        return "5.0";
    }

    /**
     * Returns extension type.
     *
     * @return extension type.
     */
    public String getType() {
        return "Code Formatter";
    }

    /**
     * Formats the source code according to properties configured
     * in the ObjectStorage.
     *
     * @param lang          source code language.
     * @param source        source code to format.
     * @param properties    ObjectStorage that contains formatter
     *                      properties.
     * @param reformatedXml not used.
     * @return formatted source or original source.
     */
    public String format(final String lang, final String source,
                         final ObjectStorage properties,
                         final AnyMessage<String> reformatedXml) {
        if (Utils.isNothing(source))
            return source;

        int indent =
                XmlFormatterConfig.DEF_XML_CODEFORMATTER_INDENT;

        if (properties != null) {
            // All three subclasses read the same key, so one indent setting covers HTML, XML and
            // ETL.
            indent = Utils.str2Int(properties.getString(
                    "xmlformatter.indentsize"), indent);
        }

        Object options;

        try {
            // getOptions returns JSON text. JSON.parse in the same engine turns it into a script
            // object that is passed to html_beautify.
            options = invocable.invokeMethod(engine.eval("JSON"), "parse",
                    getOptions(indent));

            return (String) invocable.invokeFunction("html_beautify", source,
                    options);
        } catch (Exception e) {
            return source;
        }
    }

    /**
     * Returns relative icon path for this extension.
     *
     * @return icon path.
     */
    public String getIconPath() {
        return "com/solnolix/codeformatter/xml/images/format-xml.gif";
    }

    /**
     * Returns path where the extension can find local jar files.
     *
     * @return path where the extension can find local jar files or null.
     */
    public String getLocalUnitClassPath() {
        return null;
    }
}
