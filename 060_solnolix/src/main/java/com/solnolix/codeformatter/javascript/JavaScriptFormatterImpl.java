/*
 * Formats JavaScript with a beautifier script run in a JSR-223 script engine, loaded and evaluated
 * once when the class initializes and shared by every instance. format starts from the defaults in
 * JavaScriptFormatterConfig, overrides each from the given properties, builds a JSON options
 * string, parses it with the engine's JSON object and calls the script's js_beautify function.
 * Empty input, a missing engine or script, or any exception returns the source unchanged.
 */
package com.solnolix.codeformatter.javascript;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.codeformatter.javascript.config.JavaScriptFormatterConfig;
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
 * A Java Script Formatter implementation.
 *
 */

public class JavaScriptFormatterImpl implements Formatter {
    private static final String SCRIPT_FILE_NAME = "com/solnolix/codeformatter/javascript/beautify.js";
    private static final String[] LANGS = {"JavaScript"};
    private static ScriptEngine engine;
    private static Invocable invocable;

    static {
        ScriptEngineManager engineManager = new ScriptEngineManager();
        engine = engineManager.getEngineByName("JavaScript");

        // Evaluation sits inside the try so a missing engine or unreadable script leaves invocable
        // null rather than failing class initialization; format checks for that before doing any
        // work.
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
        // Guards against the static initializer having failed, in which case the source is
        // returned as is.
        if (Utils.isNothing(source) || engine == null || invocable == null)
            return source;

        int indentSize = JavaScriptFormatterConfig.DEF_JS_CODEFORMATTER_INDENT;
        Boolean preserveNewLine = JavaScriptFormatterConfig.DEF_JS_PRESERVER_NEW_LINE;
        String braceStyle = JavaScriptFormatterConfig.DEF_JS_BRACE_STYLE;
        Boolean spaceBeforeCond = JavaScriptFormatterConfig.DEF_JS_SPACE_BEFORE_COND;
        Boolean unescapeStrings = JavaScriptFormatterConfig.DEF_UNESCAPE_STRINGS;
        // Values of zero or below mean no wrap_line_length key is written, leaving the script's
        // own default in force.
        int wrapLineLength = -1;

        if (props != null) {
            // Each option passes its current value or its constant as the fallback, so a props
            // object lacking a key keeps that option's default.
            indentSize = Utils.str2Int(props.getString(JavaScriptFormatterConfig.JS_CODEFORMATTER_INDENT_PROP), indentSize);
            preserveNewLine = Utils.str2Boolean(props.getString(JavaScriptFormatterConfig.JS_PRESERVER_NEW_LINE_PROP), JavaScriptFormatterConfig.DEF_JS_PRESERVER_NEW_LINE);
            String braceStyleProp = props.getString(JavaScriptFormatterConfig.JS_BRACE_STYLE_PROP);
            // Only a present brace style replaces the default; its text is placed as-is between
            // quotes in the options string.
            if (braceStyleProp != null)
                braceStyle = braceStyleProp;
            spaceBeforeCond = Utils.str2Boolean(props.getString(JavaScriptFormatterConfig.JS_SPACE_BEFORE_COND_PROP), JavaScriptFormatterConfig.DEF_JS_SPACE_BEFORE_COND);
            unescapeStrings = Utils.str2Boolean(props.getString(JavaScriptFormatterConfig.JS_UNESCAPE_STRINGS_PROP), JavaScriptFormatterConfig.DEF_UNESCAPE_STRINGS);
            wrapLineLength = Utils.str2Int(props.getString(JavaScriptFormatterConfig.JS_WRAP_LINE_LENGTH_PROP), -1);
        }

        try {
            // With indent 4 and all other defaults this yields {"indent_size":
            // 4,"preserve_newlines": true,"space_before_conditional": false,"unescape_strings":
            // false,"brace_style": "collapse"}.
            String opts = "{\"indent_size\": " + indentSize
                    + ",\"preserve_newlines\": "
                    + (preserveNewLine ? "true" : "false")
                    + ",\"space_before_conditional\": "
                    + (spaceBeforeCond ? "true" : "false")
                    + ",\"unescape_strings\": "
                    + (unescapeStrings ? "true" : "false")
                    + ",\"brace_style\": \""
                    + braceStyle + "\""
                    + (wrapLineLength <= 0 ? "" : ",\"wrap_line_length\": " + wrapLineLength)
                    + "}";

            //convert string to json object
            Object o = invocable.invokeMethod(engine.eval("JSON"), "parse", opts);

            // The parsed options are a script object, which js_beautify receives in place of a
            // Java string.
            return (String) invocable.invokeFunction("js_beautify", source, o);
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
        return "com/solnolix/codeformatter/javascript/config/javascript_formatter_config.xml";
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getDisplayName() {
        return "JavaScirpt Code Formatter";
    }

    @Override
    public String getIconPath() {
        return "com/solnolix/codeformatter/javascript/images/format-js.gif";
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
