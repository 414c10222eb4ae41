/*
 * Formats CSS by running a JavaScript beautifier script in a JSR-223 script engine that the static
 * initializer loads and evaluates once, shared by every instance. format wraps the source in style
 * tags, calls the script's css_beautify with an indent size taken from the properties, then strips
 * the tags from the result; any failure returns the source unchanged. The other methods give fixed
 * metadata for the extension framework.
 */
package com.solnolix.codeformatter.css;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.codeformatter.css.config.CssFormatterConfig;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.util.AnyMessage;
import com.solnolix.util.FileUtils;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.util.StringTokenizer;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * A CSS Formatter implementation.
 *
 */

public class CssFormatterImpl implements Formatter {
    private static final String SCRIPT_FILE_NAME = "com/solnolix/codeformatter/css/beautify-css.js";
    private static final String[] LANGS = {"CSS"};
    private static ScriptEngine engine;
    /**
     * Stays null when no engine is found or the script fails to evaluate; a call through it then
     * throws inside format's try, which returns the source unchanged.
     */
    private static Invocable invocable;

    static {
        ScriptEngineManager engineManager = new ScriptEngineManager();
        engine = engineManager.getEngineByName("JavaScript");

        // Evaluation sits inside the try so a missing engine or a null script from getScript is
        // caught here rather than failing class initialization.
        try {
            engine.eval(getScript());
            invocable = (Invocable) engine;
        } catch (Exception ex) {
            invocable = null;
        }
    }

    private static String getScript() {
        try {
            return FileUtils.loadTextFileFromResource(SCRIPT_FILE_NAME);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public int compareTo(ExtensionModule ext) {
        return ExtUtils.compareTo(this, ext);
    }

    @Override
    public String format(String lang, String source, ObjectStorage props, AnyMessage<String> message) {
        if (Utils.isNothing(source))
            return source;

        int indentSize = CssFormatterConfig.DEF_CSS_CODEFORMATTER_INDENT;

        // The default is passed as the fallback, so missing props or an absent key keep an indent
        // of 5.
        if (props != null)
            indentSize = Utils.str2Int(props.getString("cssformatter.indentsize"), indentSize);

        try {
            // JSON.parse in the engine turns this text into a script object that the beautifier
            // takes as its options.
            String opts = "{\"indent_size\": " + indentSize + "}";

            //convert string to json object
            Object o = invocable.invokeMethod(engine.eval("JSON"), "parse", opts);

            String result = (String) invocable.invokeFunction("css_beautify", "<style>" + source + "</style>", o);

            StringBuffer buffer = new StringBuffer();

            // Newline delimiters come back as tokens so line breaks survive; e.g., a token
            // "<style>a {" becomes "a {" and a token "}</style>" becomes "}".
            StringTokenizer tokenizer = new StringTokenizer(result, "\n", true);

            while (tokenizer.hasMoreElements()) {
                String next = tokenizer.nextToken();

                if (next.contains("<style>")) {
                    next = next.replaceFirst("<style>", "");
                    next = next.trim();
                } else if (next.contains("</style>"))
                    next = next.replaceFirst("</style>", "");

                buffer.append(next);
            }

            return buffer.toString();
        } catch (Exception ex) {
            return source;
        }
    }

    @Override
    public String[] getLangs() {
        return LANGS;
    }

    @Override
    public String getConfigFileName() {
        return null;
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    @Override
    public String getXmlConfigFileName() {
        return "com/solnolix/codeformatter/css/config/css_formatter_config.xml";
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getDisplayName() {
        return "CSS Code Formatter";
    }

    @Override
    public String getIconPath() {
        return "com/solnolix/codeformatter/css/images/format-css.gif";
    }

    @Override
    public int getExtensionRank() {
        return 10000;
    }

    @Override
    public String getVersion() {
        return "5.0";
    }

    @Override
    public String getType() {
        return "Code Formatter";
    }

    @Override
    public String getLocalUnitClassPath() {
        return null;
    }
}
