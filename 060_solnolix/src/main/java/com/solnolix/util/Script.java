package com.solnolix.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * Compiles and runs scripts through JSR-223 (JavaScript is served by the Nashorn engine). A
 * Script holds one engine per language and the scripts compiled with it, by name (whatever the
 * owner given to compile and eval).
 * <p>
 * JavaScript gets the Rhino compatibility functions (importPackage, importClass) that the scripts
 * written for this program use.
 */
public class Script {
    private static final String JS_PRELUDE =
            "if (typeof importPackage == 'undefined') load('nashorn:mozilla_compat.js');";

    private final Map<String, ScriptEngine> _engines = new ConcurrentHashMap<String, ScriptEngine>();
    private final Map<String, CompiledScript> _scripts = new ConcurrentHashMap<String, CompiledScript>();
    private final Map<String, String> _sources = new ConcurrentHashMap<String, String>();

    /**
     * Compiles the code and keeps it under the name.
     *
     * @param owner   who the script runs for (null allowed); not part of the name the script is kept by
     * @param name    name of the script
     * @param code    source
     * @param lang    language (engine name), e.g. "JavaScript"
     * @param noCompat optional; true leaves out the JavaScript compatibility functions
     */
    public void compile(final Object owner, final String name, final String code, final String lang,
                        final Boolean... noCompat) throws ScriptException {
        final ScriptEngine engine = getEngine(lang);
        final boolean compat = isJavaScript(lang) && (noCompat.length == 0 || !Boolean.TRUE.equals(noCompat[0]));
        final String source = (compat ? JS_PRELUDE : "") + Utils.makeString(code);

        if (engine instanceof Compilable)
            _scripts.put(name, ((Compilable) engine).compile(source));
        else
            _sources.put(name, source);
    }

    /**
     * @return new, empty bindings of the language's engine (the engine's global names stay
     * visible through them).
     */
    public Bindings getBindings(final Object owner, final String lang) throws ScriptException {
        return getEngine(lang).createBindings();
    }

    /**
     * Runs a script compiled before under the name, with the bindings as its names.
     *
     * @return what the script returned.
     */
    public Object eval(final Object owner, final Bindings bindings, final String name, final String lang)
            throws ScriptException {
        final ScriptEngine engine = getEngine(lang);
        final CompiledScript script = _scripts.get(name);

        if (script != null)
            return bindings != null ? script.eval(bindings) : script.eval();

        final String source = _sources.get(name);

        if (source == null)
            throw new ScriptException("Script is not compiled: " + name);

        return bindings != null ? engine.eval(source, bindings) : engine.eval(source);
    }

    private ScriptEngine getEngine(final String lang) throws ScriptException {
        final String theLang = Utils.isNothing(lang) ? "JavaScript" : lang;
        ScriptEngine engine = _engines.get(theLang);

        if (engine == null) {
            // The engine resolves Java classes through the context class loader it is created
            // under, so scripts see the application's classes, including those added at run time.
            final Thread thread = Thread.currentThread();
            final ClassLoader old = thread.getContextClassLoader();

            try {
                thread.setContextClassLoader(ClassUtils.getClassLoader());

                final ScriptEngineManager manager = new ScriptEngineManager(ClassUtils.getClassLoader());

                engine = manager.getEngineByName(theLang);

                if (engine == null && isJavaScript(theLang))
                    engine = manager.getEngineByName("nashorn");
            } finally {
                thread.setContextClassLoader(old);
            }

            if (engine == null)
                throw new ScriptException("No script engine for " + theLang);

            _engines.put(theLang, engine);
        }

        return engine;
    }

    private static boolean isJavaScript(final String lang) {
        return lang == null || "javascript".equalsIgnoreCase(lang) || "js".equalsIgnoreCase(lang)
                || "nashorn".equalsIgnoreCase(lang) || "ecmascript".equalsIgnoreCase(lang);
    }
}
