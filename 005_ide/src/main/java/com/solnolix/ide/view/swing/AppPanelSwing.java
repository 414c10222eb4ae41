/*
 * Shows a titled, scrollable single-selection list of App objects and turns a settled selection
 * into a view action. registerControls hands the list to the View, and the list, as a
 * ComponentAdapterProvider, creates one AppListComponentAdapter and returns it until dettach
 * clears it. That adapter fills the shared AppListModel in display and listens for selection
 * changes. init clears the selection.
 */
package com.solnolix.ide.view.swing;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.view.AppList;
import com.solnolix.ide.view.AppListModel;
import com.solnolix.ide.view.AppView;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.ComponentAdapterProvider;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingComponentAdapter;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The list of apps ("Tasks") of the current node, below the node tree. The list is named after the
 * IdeModel attribute "apps", which it displays; selecting an app fires the "apps" view action,
 * on which the IDE controller adapter opens the app.
 */
public class AppPanelSwing extends ContentPanel implements AppView {
    private static final long serialVersionUID = 1L;

    private final AppListSwing _appList;

    public AppPanelSwing() {
        super(new BorderLayout());

        final JLabel label = new JLabel(IdeResource.APPS_LABEL.getValue());
        label.setFont(UiStyleSwing.LABEL_FONT);
        label.setBorder(new EmptyBorder(3, 4, 3, 4));

        _appList = new AppListSwing();
        _appList.setName(IdeModel.APPS);

        add(label, BorderLayout.NORTH);
        // The scroll pane wraps only the list, so the label stays fixed above it while long lists
        // scroll.
        add(new JScrollPane(_appList), BorderLayout.CENTER);
    }

    /**
     * Clears the selection, so that the first click on any app opens it.
     */
    @Override
    public void init() {
        _appList.unselect();
    }

    @Override
    public void registerControls(final View view) {
        // The list itself is registered, not its scroll pane, since the list carries the name and
        // provides the adapter.
        view.addComponent(_appList);
    }

    @Override
    public void unRegisterControls(final View view) {
        view.removeComponent(_appList);
    }

    /**
     * The list itself; the controller adapter reaches it by the name "apps".
     */
    public static class AppListSwing extends JList<Object> implements AppList, ComponentAdapterProvider {
        private static final long serialVersionUID = 1L;

        /**
         * Owned by the list; only the adapter's display replaces its apps.
         */
        private final AppListModel _listModel = new AppListModel();

        /**
         * Created on the first getComponentAdapter call and reset to null by dettach, so the next
         * call builds a fresh adapter for the view it is given.
         */
        private AppListComponentAdapter _adapter = null;

        @SuppressWarnings("unchecked")
        public AppListSwing() {
            super();

            setModel(_listModel);
            // Single selection means getSelectedValue names at most one app.
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            setCellRenderer(new AppListCellRenderer());
        }

        @Override
        public ComponentAdapter getComponentAdapter(final View view) {
            // The view argument matters only on creation; a later call with another view still
            // gets the cached adapter until dettach.
            if (_adapter == null)
                _adapter = new AppListComponentAdapter(view, this);

            return _adapter;
        }

        @Override
        public App getSelectedApp() {
            final Object value = getSelectedValue();

            // No selection, or a selected entry that is not an App, gives null, which valueChanged
            // treats as nothing to open.
            return value instanceof App ? (App) value : null;
        }

        @Override
        public void unselect() {
            clearSelection();
        }

        /**
         * Shows the apps of IdeModel "apps"; anything else, null included, empties the list.
         */
        public class AppListComponentAdapter extends SwingComponentAdapter implements
                ListSelectionListener {

            public AppListComponentAdapter(final View view, final AppListSwing component) {
                super(view, component);

                component.addListSelectionListener(this);
            }

            @Override
            public void dettach() {
                // Removing the listener first stops selection changes from reaching a detached
                // adapter.
                AppListSwing.this.removeListSelectionListener(this);

                super.dettach();

                _adapter = null;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void display(final Object newValue) {
                // Clearing first keeps an old selection index from landing on a different app of
                // the new list. The resulting event has no selected app, so it fires no action.
                AppListSwing.this.clearSelection();

                // Any non-List value, such as null or a String, passes null to setApps. The
                // element types are not checked.
                _listModel.setApps(newValue instanceof List ? (List<App>) newValue : null);
            }

            /**
             * Only a settled selection of an app fires the view action.
             */
            @Override
            public void valueChanged(final ListSelectionEvent event) {
                // While the user drags, events arrive with valueIsAdjusting true and are skipped;
                // only the final event can fire.
                if (event.getValueIsAdjusting() || AppListSwing.this.getSelectedApp() == null)
                    return;

                actionOccured();
            }
        }
    }

    /**
     * Shows an app by its display name and icon.
     */
    private static class AppListCellRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(final JList<?> list, final Object value,
                                                      final int index, final boolean selected,
                                                      final boolean cellHasFocus) {
            final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                    selected, cellHasFocus);

            if (value instanceof App) {
                final App app = (App) value;

                label.setText(app.getDisplayName());
                label.setIcon(app.getIconPath() != null ? ImageLocatorSwing.getIcon(app.getIconPath())
                        : null);
            }

            // Set on every call, this replaces the focus border the default renderer gives the
            // focused cell, so all cells get the same 2-pixel padding.
            label.setBorder(new EmptyBorder(2, 2, 2, 2));

            return label;
        }
    }
}
