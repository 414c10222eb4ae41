/*
 * Tests exporting a grid to a delimited text file through the Export Data Set dialog. The test
 * selects the text connector, sets the file name and delimiter, persists, confirms the message and
 * closes the dialog. It then compares the file with the grid's rows.
 */
package com.solnolix.ide.plugin.connector;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.plugin.connector.view.swing.ConnectorDialogSwing;
import com.solnolix.ide.plugin.sqldeveloper.controller.SqlEditorControllerAdapter;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.click;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.set;
import static com.solnolix.ide.plugin.PluginTestSupport.sqlEditor;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * "Export Data Set" (licensed "connector": driven through its own action, behind the plugin's
 * check): the grid's data set is written through the connector the user picks.
 */
class ConnectorPluginTest {

    @Test
    void gridIsExportedToDelimitedTextFile() throws Exception {
        final SqlEditorControllerAdapter grid = sqlEditor("export", "select * from (values (1, 'ann'), (2, 'bob'))"
                + " as t(id, name) order by id");
        // The file sits under the system home. Its folder is created and any old copy deleted, so
        // the final read sees only this run's output.
        final File file = new File(SystemConfig.instance().getHome(), "export/people.csv");
        file.getParentFile().mkdirs();
        Files.deleteIfExists(file.toPath());

        later(() -> new ConnectorAction().invokeAction(null, null, null, grid));
        final ConnectorDialogSwing dialog = window(ConnectorDialogSwing.class);
        set(dialog, "connectors", "Text (delimited and fixed width)");
        set(dialog, "textfilename", file.getPath());
        set(dialog, "textdelimiter", ";");
        click(dialog, "connectorpersistcmd");
        // Persisting shows a message that must be confirmed with OK before the dialog can be
        // closed.
        answer("OK");
        click(dialog, "closeconnectordialog");

        // The header holds the upper-case column names from the query, and the rows follow its
        // order by id.
        assertEquals(List.of("ID;NAME", "1;ann", "2;bob"), Files.readAllLines(file.toPath()));
    }
}
