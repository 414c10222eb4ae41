package com.solnolix.ide.plugin.describe;

import com.solnolix.etl.common.FieldDef;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.driver.GenericJdbcDriver;
import com.solnolix.etl.metadata.MetadataProvider;
import com.solnolix.etl.parser.GenericSqlParser;
import com.solnolix.etl.sql.connection.AliasConnectionProvider;
import com.solnolix.etl.sql.service.SqlRequest;
import com.solnolix.etl.sql.service.SqlService;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.plugin.PluginTestSupport.Grid;
import com.solnolix.ide.plugin.describe.view.swing.DescribeDialogSwing;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.swing.table.TTable;
import org.junit.jupiter.api.Test;

import javax.swing.table.TableModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.solnolix.ide.plugin.PluginTestSupport.answer;
import static com.solnolix.ide.plugin.PluginTestSupport.find;
import static com.solnolix.ide.plugin.PluginTestSupport.h2;
import static com.solnolix.ide.plugin.PluginTestSupport.later;
import static com.solnolix.ide.plugin.PluginTestSupport.onEdt;
import static com.solnolix.ide.plugin.PluginTestSupport.query;
import static com.solnolix.ide.plugin.PluginTestSupport.window;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * "Describe Data Set" lists the fields of a grid; "Describe Database Object" fetches the fields
 * of the object named in the SQL editor from the database.
 */
class DescribePluginTest {

    private static List<String> rows(final DescribeDialogSwing dialog) throws Exception {
        return onEdt(() -> {
            final TableModel model = ((TTable) find(dialog, c -> c instanceof TTable)).getModel();
            final List<String> ret = new ArrayList<>();
            for (int row = 0; row < model.getRowCount(); row++) {
                final StringBuilder b = new StringBuilder();
                for (int col = 0; col < 4; col++)
                    b.append(col > 0 ? "|" : "").append(model.getValueAt(row, col));
                ret.add(b.toString());
            }
            dialog.dispose();
            return ret;
        });
    }

    @Test
    void describeDataSetListsTheGridsFields() throws Exception {
        query("describe", "create table item(id int not null, title varchar(40), price decimal(8, 2))");
        final Grid grid = onEdt(() -> new Grid(query("describe", "select * from item")));

        later(() -> new DescribeAction().invokeAction(null, null, null, grid));

        assertEquals(List.of("ID|INTEGER|not null|32", "TITLE|CHARACTER VARYING(40)|null|40", "PRICE|DECIMAL(8,2)|null|8"),
                rows(window(DescribeDialogSwing.class)));
    }

    /** The SQL editor's part in it: the word at the cursor and the columns on its connection. */
    static class SqlEditor extends PluginControllerAdapter implements MetadataProvider {
        String word;

        public boolean isReady() { return true; }
        public String getDatabaseObjectName() { return word; }
        public Driver getDriver() { return new GenericJdbcDriver(); }
        public Map<String, FieldDef> getMetaData(final String objectName) throws Exception {
            return ServiceFactory.getService(SqlService.class).getMetaData(new SqlRequest(new AliasConnectionProvider(),
                    () -> h2("describeobject"), new GenericSqlParser(), getDriver(), null, objectName, false, false, false, 0));
        }
    }

    @Test
    void describeObjectFetchesTheColumnsOfTheNamedTable() throws Exception {
        query("describeobject", "create table client(code varchar(5) not null, born date)");
        final SqlEditor editor = new SqlEditor();

        later(() -> new DescribeObjectAction().invokeAction(null, null, null, editor));
        assertEquals("Please select object to describe.", answer("OK"));

        editor.word = "CLIENT";
        later(() -> new DescribeObjectAction().invokeAction(null, null, null, editor));
        final DescribeDialogSwing dialog = window(DescribeDialogSwing.class);

        assertEquals("CLIENT", onEdt(dialog::getTitle));
        assertEquals(List.of("CODE|CHARACTER VARYING(5)|not null|5", "BORN|DATE|null|10"), rows(dialog));
    }
}
