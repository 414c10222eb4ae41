/*
 * Drives the Preferences of a running IDE to the code editor's page, types an indent unit of 4,
 * picks the second tab mode and saves, then checks both the stored properties and a code editor
 * built afterwards. The finally block saves 2 and the first mode through the same page, so the
 * last assertion can check that new editors emulate tabs again. Swing work goes through the
 * fixture's run and edt helpers, with edt used where a result is needed.
 */
package com.solnolix.ide.widget.codeeditor;

import com.solnolix.ide.node.alias.ConnectionFixture;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.swing.codeeditor.CodeEditor;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import java.awt.Component;
import java.awt.Container;
import java.util.function.Predicate;

import static com.solnolix.ide.node.alias.ConnectionFixture.edt;
import static com.solnolix.ide.node.alias.ConnectionFixture.find;
import static com.solnolix.ide.node.alias.ConnectionFixture.run;
import static com.solnolix.ide.node.alias.ConnectionFixture.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The code editor's page of the Preferences: what is saved there is what code editors made
 * afterwards use.
 */
class CodeEditorWidgetTest {

    @Test
    void savedIndentAndTabModeAreUsedByNewCodeEditors() throws Exception {
        try (ConnectionFixture ide = ConnectionFixture.start("code_editor_settings_ide_config.xml")) {
            final Container settings = openCodeEditorPage(ide);
            try {
                run(() -> {
                    type(find(settings, "codeeditorindentunit"), "4");
                    ((JComboBox<?>) find(settings, "codeeditortabmode")).setSelectedIndex(1);
                    ((AbstractButton) find(settings, "savesettings")).doClick();
                });
                // Saving writes to the StorageManager properties; the 0 and null fallbacks make a
                // missing property fail these checks instead of passing.
                assertEquals(4, StorageManager.instance().getIntProperty("codeeditor.indentunit", 0));
                assertEquals("tabs", StorageManager.instance().getStringProperty("codeeditor.tabmode", null));

                // The editor is built only after saving, because the test is about what editors
                // made afterwards read: tab mode index 1 is stored as "tabs", which turns tab
                // emulation off.
                final CodeEditor editor = edt(() -> new CodeEditor("sql", "sql", null, false, false, false, false));
                assertEquals(4, editor.getTabSize());
                assertFalse(editor.getTabsEmulated());
            } finally {
                // back to the defaults, the same way
                run(() -> {
                    // Restores the defaults even when an assertion above failed, so later tests
                    // see an indent of 2 and the first tab mode.
                    type(find(settings, "codeeditorindentunit"), "2");
                    ((JComboBox<?>) find(settings, "codeeditortabmode")).setSelectedIndex(0);
                    ((AbstractButton) find(settings, "savesettings")).doClick();
                });
            }
            // Checked after the reset: with index 0 saved, a new editor emulates tabs again.
            assertTrue(edt(() -> new CodeEditor("sql", "sql", null, false, false, false, false).getTabsEmulated()));
        }
    }

    /** Opens the Preferences and picks the code editor's page in its list of pages. */
    private static Container openCodeEditorPage(final ConnectionFixture ide) throws Exception {
        run(ide.frame::preference);
        // Lets the Preferences appear before they are searched for.
        ConnectionFixture.settle();
        // The Preferences panel is told apart from other IdePanels in the frame as the showing one
        // that holds the page list.
        final Container settings = edt(() -> find(ide.frame, (Predicate<Component>) c -> c instanceof IdePanel
                && c.isShowing() && find((Container) c, "ideconfigcontrolgroups") != null));
        run(() -> {
            final JList<?> pages = find(settings, "ideconfigcontrolgroups");
            // Pages are matched by their ControlGroup name; if none is named "Code Editor",
            // nothing gets selected.
            for (int i = 0; i < pages.getModel().getSize(); i++)
                if ("Code Editor".equals(((ControlGroup) pages.getModel().getElementAt(i)).getName()))
                    pages.setSelectedIndex(i);
        });
        return settings;
    }
}
