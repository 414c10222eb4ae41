/*
 * Creates an item table in an in-memory H2 database and adds a connection to it in the IDE. It
 * then opens the table node and the data viewer app. It checks the ids shown with no filter, with
 * a condition and an order, and with a row limit set in the grid defaults.
 */
package com.solnolix.ide.plugin.sqldeveloper;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.sqldeveloper.view.DataViewer;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import java.awt.Container;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static com.solnolix.ide.plugin.sqldeveloper.SqlEditorSwingTest.column;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The data viewer of a table: its rows, narrowed by conditions, sorted by an order-by and cut at
 * the most rows set in the grid defaults.
 */
class DataViewerSwingTest {

    @Test
    void showsTheTableWithConditionsOrderAndMostRows() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after the setup connection closes, so the
        // IDE's connection still sees the table.
        final String url = "jdbc:h2:mem:data_viewer;DB_CLOSE_DELAY=-1";
        try (Connection con = DriverManager.getConnection(url, "sa", ""); Statement st = con.createStatement()) {
            st.execute("create table item(id int primary key, name varchar(20), price int)");
            st.execute("insert into item values(1,'bolt',5),(2,'nut',2),(3,'screw',7),(4,'washer',1)");
        }

        try (ConnectionFixture ide = ConnectionFixture.start("data_viewer_ide_config.xml")) {
            // Expands the connection, catalog, schema, table type and table in turn; H2 reports
            // unquoted names in upper case.
            final IdeNode item = ide.expand(ide.expand(ide.expand(ide.expand(
                    ide.addConnection("parts", "org.h2.Driver", url, "sa"),
                    "DATA_VIEWER"), "PUBLIC"), "BASE TABLE"), "ITEM");
            ide.open(item);
            // The data viewer app is picked from the plugin's apps by class name; get() fails the
            // test if it is missing.
            final App app = new SqlDeveloperPlugin().getAllApps().stream()
                    .filter(a -> DataViewer.class.getName().equals(a.getClassName())).findFirst().get();
            final Container viewer = ide.openApp(app);
            assertEquals(List.of("1", "2", "3", "4"), edt(() -> column(viewer)));

            run(() -> {
                // price > 1 drops washer (1). price desc then orders screw 7, bolt 5 and nut 2,
                // giving ids 3, 1, 2.
                type(find(viewer, "conditionsdataviewer"), "price > 1");
                type(find(viewer, "orderbydataviewer"), "price desc");
                ((AbstractButton) find(viewer, "viewdatacmd")).doClick();
            });
            assertEquals(List.of("3", "1", "2"), edt(() -> column(viewer)));

            final JDialog defaults = ConnectionFixture.dialog(
                    () -> ((AbstractButton) find(viewer, "defaultsdataviewer")).doClick(), JDialog.class);
            run(() -> {
                // A limit of two rows keeps the first two of that order, 3 and 1, since the
                // condition and order still apply.
                type(find(defaults, "maxnumberofrows"), "2");
                ((AbstractButton) find(defaults, "griddefaultsok")).doClick();
            });
            run(() -> ((AbstractButton) find(viewer, "viewdatacmd")).doClick());
            assertEquals(List.of("3", "1"), edt(() -> column(viewer)));
        }
    }
}
