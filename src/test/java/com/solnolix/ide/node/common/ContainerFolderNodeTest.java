package com.solnolix.ide.node.common;

import com.solnolix.ide.node.alias.AliasFolderNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.ConnectionFixture;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A folder that groups connections is renamed and saved in its editor; the container above lists
 * its children in a grid.
 */
class ContainerFolderNodeTest {

    @Test
    void folderIsRenamedSavedAndListedByItsContainer() throws Exception {
        final File file = new File(System.getProperty("app.home"), "config/folder_editor_ide_config.xml");
        Files.deleteIfExists(file.toPath());

        try (ConnectionFixture ide = ConnectionFixture.start(file.getName())) {
            final AliasNode alias = ide.addConnection("orders", "org.h2.Driver", "jdbc:h2:mem:orders", "sa");
            final AliasFolderNode folder = new AliasFolderNode();
            run(() -> alias.getParent().addChild(folder));

            final Container editor = ide.open(folder);
            assertFalse(edt(() -> find(editor, "savecontainerfoldernode").isEnabled()), "nothing to save yet");
            run(() -> type(find(editor, "nodename"), "Reports"));
            assertTrue(edt(() -> find(editor, "savecontainerfoldernode").isEnabled()));
            run(() -> ((AbstractButton) find(editor, "savecontainerfoldernode")).doClick());

            assertFalse(edt(folder::isDirty));
            assertTrue(Files.readString(file.toPath()).contains("nodename=\"Reports\""));

            final Container container = ide.open(alias.getParent());
            assertEquals(List.of("orders|Connection|org.h2.Driver|jdbc:h2:mem:orders", "Reports|Folder||"),
                    edt(() -> {
                        final JTable table = find(container, "currentnode");
                        final List<String> rows = new ArrayList<>();
                        for (int row = 0; row < table.getRowCount(); row++) {
                            final List<String> cells = new ArrayList<>();
                            for (int col = 0; col < table.getColumnCount(); col++)
                                cells.add(String.valueOf(table.getValueAt(row, col)));
                            rows.add(String.join("|", cells));
                        }
                        return rows;
                    }));
        }
    }
}
