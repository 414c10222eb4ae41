/*
 * Tests the Format Code action and the formatters it uses for each language. The format helper
 * gets the FormatterUnit from the shared unit loader and formats source text by language name,
 * with no editor involved. The action tests check that the editor text changes only after a Yes
 * answer, and that a stored keyword-case setting is applied. They also check that the ETL scenario
 * editor offers the command. A storage property set by one test is removed in its finally block,
 * so it does not reach the other tests.
 */
package com.solnolix.ide.plugin.codeformatter;

import com.solnolix.codeformatter.Formatter;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ide.IdeWindow;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.ext.loader.shared.FormatterUnit;
import com.solnolix.ide.node.etl.view.swing.EtlScenarioNodeEditorSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.util.AnyMessage;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import java.util.Map;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The "Format Code" command and the formatters it picks by the editor's language.
 */
class CodeFormatterPluginTest {

    /**
     * Formats without any editor: the unit picks a formatter by language name, passing null as its
     * second argument and null options. A fresh AnyMessage is created for each call.
     */
    private static String format(final String lang, final String source) {
        // Called only for its side effect, since the result is discarded, before the shared unit
        // loader is used.
        IdeConfig.instance();
        final FormatterUnit unit = SharedUnitLoader.instance().getUnit(Formatter.class);
        return unit.getFormatter(lang, null).format(lang, source, null, new AnyMessage<String>());
    }

    @Test
    void formatCommandRewritesEditorTextOnlyWhenTheUserAgrees() throws Exception {
        IdeConfig.instance();
        // The keyword case is stored before the editor exists, and the finally block removes it so
        // later tests see the default.
        StorageManager.instance().store(Map.of("sqlformatter.keywordcase", new StorageProvider.StorageObject("local", "lower")));
        try {
            final SqlEditorControllerAdapter sql = sqlEditor("format", "SELECT a,b FROM t WHERE a=1");
            final CodeFormatterAction action = new CodeFormatterAction();
            // The action must report itself enabled for an SQL editor before it is invoked.
            assertTrue(action.isEnabled(sql));

            later(() -> action.invokeAction(null, null, null, sql));
            // Answering No must leave the text exactly as typed, including the missing spaces
            // around "=".
            answer("No");
            assertEquals("SELECT a,b FROM t WHERE a=1", onEdt(sql::getText));

            later(() -> action.invokeAction(null, null, null, sql));
            // The same action is invoked a second time, and only this Yes answer rewrites the
            // editor.
            answer("Yes");
            // the stored formatter setting (keywords in lower case) is applied
            assertEquals("select\n    a,\n    b\nfrom\n    t\nwhere\n    a = 1", onEdt(sql::getText));
        } finally {
            StorageManager.instance().removeProperty("sqlformatter.keywordcase");
        }
    }

    @Test
    void etlScenarioTabOffersFormatCodeAndCodeSnippetsAndFormatsItsXml() throws Exception {
        final IdeWindow ide = IdeWindow.start("codeformatter_ide_config.xml", "<root><nodes>"
                + "<node class=\"com.solnolix.ide.node.etl.EtlScenariosNode\" persistedid=\"s\"><nodes>"
                + "<node class=\"com.solnolix.ide.node.etl.EtlScenarioNode\" nodename=\"Tidy\"/></nodes></node></nodes></root>");
        try {
            ide.select(IdeWindow.model().getRootNode().getChildren().get(0).getChildren().get(0));
            final EtlScenarioNodeEditorSwing editor = IdeWindow.find(ide.frame, EtlScenarioNodeEditorSwing.class);
            // The Format Code button is found by its tooltip text, not by a component name.
            final AbstractButton format = (AbstractButton) find(editor, c -> c instanceof AbstractButton
                    && "Format Code".equals(((AbstractButton) c).getToolTipText()));
            // The null check sits inside the lambda, so a missing button fails this assertion
            // instead of throwing outside it.
            assertTrue(onEdt(() -> format != null && format.isEnabled() && find(editor,
                    c -> c instanceof AbstractButton && "Code Snippets".equals(((AbstractButton) c).getToolTipText()))
                    .isEnabled()));

            onEdt(() -> { editor.setText("<scenario><name>Tidy</name><sources/></scenario>"); return null; });
            // The click is queued with later because it opens a prompt that answer must then reply
            // to.
            later(format::doClick);
            answer("Yes");
            // The XML formatter indents by five spaces and writes the empty element as "<sources
            // />".
            assertEquals("<scenario>\n     <name>Tidy</name>\n     <sources />\n</scenario>", onEdt(editor::getText));
        } finally {
            ide.close();
        }
    }

    @Test
    void scriptFormattersIndentJavaScriptCssHtmlAndXml() {
        // Checks that the js-beautify script is on the classpath, so a missing library fails here
        // rather than inside the script formatters.
        assertNotNull(getClass().getClassLoader().getResource("META-INF/resources/webjars/js-beautify/1.15.4/js/lib/beautify.js"),
                "the js-beautify WebJar (org.webjars.npm:js-beautify:1.15.4) is on the classpath");

        // JavaScript is also indented by five spaces, and "if(a)" keeps no space before its
        // parenthesis.
        assertEquals("function f(a) {\n     if(a) {\n          return 1;\n     }\n}",
                format("JavaScript", "function f(a){if(a){return 1;}}"));
        // Only the start of the CSS output is compared, so anything after the closing brace is not
        // checked.
        assertTrue(format("CSS", "a{color:red;margin:0}").startsWith("a {\n     color: red;\n     margin: 0\n}"));
        // HTML rules: <br> is void, <b> inline, the script body is formatted as JavaScript
        assertEquals("<div>\n     <p>x<br><b>y</b></p>\n     <script>\n          var a = 1;\n     </script>\n</div>",
                format("HTML", "<div><p>x<br><b>y</b></p><script>var a=1;</script></div>"));
        // XML has none of them: <source> and <b> are plain elements, the script body stays as written
        assertEquals("<scenario>\n     <source connection=\"a\">\n          <b>y</b>\n          <script>if(a){b}</script>\n"
                        + "     </source>\n</scenario>",
                format("XML", "<scenario><source connection=\"a\"><b>y</b><script>if(a){b}</script></source></scenario>"));
    }

    @Test
    void jsonIsIndentedAndStatementsAreSplitOutsideQuotes() {
        // JSON uses two-space indentation, unlike the five spaces of the other formatters, and
        // keeps no space after the colon.
        assertEquals("{\n  \"a\":1,\n  \"b\":[\n    2\n  ]\n}", format("json", "{\"a\":1,\"b\":[2]}"));
        // Input that is not JSON comes back unchanged instead of failing.
        assertEquals("not json", format("json", "not json"));
        // The semicolon inside ';' is not a split point, and the last statement, which has no
        // semicolon, gets none added.
        assertEquals("select 1;\nselect ';' from t;\nselect 2", format("split", "select 1; select ';' from t;select 2"));
    }
}
