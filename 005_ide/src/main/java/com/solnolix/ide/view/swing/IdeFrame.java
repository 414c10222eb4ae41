/*
 * Main IDE window: `init` loads local units, puts the model, unit loader and master controller
 * into session storage, builds the view and controller adapter, lays out a node tree over an app
 * panel on the left and tabbed app panels on the right, then shows the frame and starts login.
 * `showLogin` and `showUi` swap the content pane between the login dialog and the prepared UI, and
 * `prepareUi` (re)builds the toolbar. Toolbar buttons, popup items and plugin buttons are
 * registered in `_view` under string names. `updateControls` later finds them by those names to
 * enable or hide them for the selected node. `init` must run first, since most methods dereference
 * `_view`, `_controllerAdapter` or the panels it creates.
 */
package com.solnolix.ide.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ext.loader.LocalUnitLoader;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.plugin.Command;
import com.solnolix.ide.plugin.CommandAction;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.security.view.LoginDialog;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.view.IdeView;
import com.solnolix.ide.widget.nodeselector.view.swing.NodesTree;
import com.solnolix.ide.widget.nodeselector.view.swing.NodesTreePanelSwing;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerImpl;
import com.solnolix.mvc.view.View;
import com.solnolix.mvc.view.swing.SwingViewImpl;
import com.solnolix.resource.Resource;
import com.solnolix.security.SecurityContext;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.ImageLocator;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.JHyperlink;
import com.solnolix.ui.swing.common.OsxAdapter;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TPopupMenu;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;
import com.solnolix.util.filter.FilterContext;
import com.solnolix.util.log.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class IdeFrame extends JFrame implements IdeView {

    /**
     * Registry of named UI components. `getComponent`, `setComponentEnabled` and
     * `setComponentVisible` find the buttons and menu items through it by the names given in
     * `getToolBar` and `getTreeMenu`.
     */
    private View _view;
    /**
     * Receives the frame's UI actions and is the source of navigation, paste and tab state. It is
     * created in `init` before any panel, because the panel constructors and `getTreeMenu`
     * register components through it.
     */
    private IdeControllerAdapter _controllerAdapter;
    private JPanel _ui;
    private TToolBar _toolBar;
    /**
     * Kept after `showLogin` so that `showUi` can remove the same dialog from the content pane.
     */
    private LoginDialog<?> _loginDialog;

    /**
     * Horizontal split holding `_leftPanel` and `_rightPanel`. Its divider location is saved as
     * "ui.navdivider".
     */
    private TSplitPane _splitPane;
    private LeftPanel _leftPanel;
    private RightPanel _rightPanel;

    /**
     * Resolved through `ObjectFactory` in `init`. It is used only for the icons of the add-node
     * menu items.
     */
    private ImageLocator<Icon> _imageLocator;

    // key is _view component name
    private Map<String, CommandAction> _pluginCommands;

    /**
     * Plugin toolbar buttons, keyed by the same generated "cmd…" names as `_pluginCommands`, so
     * `updatePlugins` can pair each action with its button.
     */
    private Map<String, Component> _pluginComps;

    /**
     * Cache of add-node menu items keyed by "addnode" plus the web form of the node class name.
     * Repeated `updateControls` calls reuse the same item objects. `prepareUi` clears the cache
     * when the toolbar is rebuilt.
     */
    private Map<String, JMenuItem> _addMenuItems;

    /**
     * Vertical split with the node tree on top and the app panel below. Its divider is saved as
     * "ui.appdivider". It is built in `init` after `_view` and `_controllerAdapter` exist, because
     * `getTreeMenu` and `registerControls` both use them.
     */
    @SuppressWarnings("serial")
    private class LeftPanel extends TSplitPane {

        private final NodesTreePanelSwing _treePanel;

        private final AppPanelSwing _appPanel;

        /**
         * Popup menu of node operations for the tree. `updateControls` re-evaluates it and
         * detaches it when it is disabled.
         */
        private final TPopupMenu _treeMenu;

        public LeftPanel() {
            super(JSplitPane.VERTICAL_SPLIT);

            setBorder(null);
            setContinuousLayout(true);
            setDividerLocation(IdeConfig.APP_DIVEDER_VALUE);
            setDividerSize(5);

            _treePanel = new NodesTreePanelSwing();
            _treeMenu = getTreeMenu();

            // The popup is attached here and may later be replaced by null in `updateControls`.
            // The tree therefore loses its popup whenever the menu reports itself disabled.
            _treePanel.getTree().setComponentPopupMenu(_treeMenu);
            _treePanel.registerControls(_view);

            _appPanel = new AppPanelSwing();
            _appPanel.registerControls(_view);

            setTopComponent(_treePanel);
            setBottomComponent(_appPanel);
        }
    }

    /**
     * Tab pane of app panels, where the tab title serves as the key. `selectApp` reuses any
     * existing tab whose title matches, so two panels with the same title share one tab.
     */
    @SuppressWarnings("serial")
    private class RightPanel extends TTabbedPane {
        RightPanel() {
            // Each selection change, including ones caused by adding or removing tabs, reports the
            // selected panel to the controller. A placeholder or any tab that is not an `IdePanel`
            // is reported as null.
            addChangeListener(new ChangeListener() {

                @Override
                public void stateChanged(final ChangeEvent evt) {
                    final Component selected = RightPanel.this.getSelectedComponent();
                    _controllerAdapter.changeTab(_view,
                            selected instanceof IdePanel ? (IdePanel) selected : null);
                }

            });
        }

        /**
         * Removes the app from the controller before removing the tab. Both are addressed by the
         * same index, so the controller's app list has to stay in step with the tab order.
         */
        public void requesTabClose(final int index) {
            _controllerAdapter.removeApp(index, _view);
            removeTabAt(index);
        }

        public void selectApp(final IdePanel.IdePanelInfo info) {

            // A negative result means no tab has this title yet. The panel is then appended as a
            // new tab, and its index is the last one, getTabCount() - 1.
            int tabIndex = indexOfTab(info.getTitle());

            if (tabIndex < 0) {
                // The "general.showicons" setting (default true) decides whether the panel's
                // resource is cast to an `Icon` and shown on the tab.
                final boolean showIcon = StorageManager
                        .instance().getBooleanProperty("general.showicons",
                                true);

                addTab(info.getTitle(), showIcon ? (Icon) info.getResource()
                        : null, (Component) info.getPanel(), info.getTitle(),
                        true);

                tabIndex = getTabCount() - 1;
            }

            setSelectedIndex(tabIndex);

            // `display` runs every time the app is selected, not only when its tab is first
            // created.
            info.getPanel().display();
        }

        /**
         * Rebuilds every tab from the list. Tabs are inserted in list order at increasing indexes.
         * The first tab gets false for the last flag and every later tab gets true. The first
         * panel is displayed.
         */
        public void updatePanels(final List<IdePanel.IdePanelInfo> panels) {
            removeAll();

            if (panels != null && panels.size() > 0) {
                final boolean showIcon = StorageManager
                        .instance().getBooleanProperty("general.showicons",
                                true);

                int index = 0;

                for (final IdePanel.IdePanelInfo info : panels) {
                    insertTab(info.getTitle(), showIcon ? (Icon) info
                            .getResource() : null,
                            (Component) info.getPanel(), info.getTitle(),
                            index, index > 0);
                    index++;
                }

                panels.get(0).getPanel().display();
            } else {
                // placeholder tab when there are no panels
                insertTab(IdeFrame.this.getTitle(), null, new JPanel(), null,
                        0, false);
            }
        }
    }

    /**
     * The frame starts at 1024x768, then is requested maximized. Plugin maps and the toolbar stay
     * null until `prepareUi` runs.
     */
    public IdeFrame() {
        super(IdeConfig.instance().getTitle());

        setSize(new Dimension(1024, 768));

        _pluginCommands = null;

        _pluginComps = null;

        _addMenuItems = null;

        _toolBar = null;

        setExtendedState(getExtendedState() | MAXIMIZED_BOTH);
    }

    /**
     * Finds the about plugin by its action class name and runs it with a null controller. It does
     * nothing when no such command is configured. `init` also binds this method by name as the
     * macOS About handler.
     */
    @Override
    public void about() {
        final CommandAction action = getCommandAction("com.solnolix.ide.plugin.about.AboutAction");

        if (action == null) {
            return;
        }

        action.invokeAction(null, this, null, null);
    }

    @Override
    public void addNode(final IdeNode nodeValue, final int position) {
        // The "nodes" component is the tree registered by the tree panel. Tree operations here go
        // through that lookup rather than through a field.
        final NodesTree tree = (NodesTree) getComponent("nodes");

        tree.addNode(nodeValue, position);
    }

    /**
     * Registers one plugin command as a toolbar button under a fresh "cmd" + UUID name. The same
     * key goes into `_pluginCommands` and `_pluginComps`. `getToolBar` must have created both maps
     * first.
     */
    private void addPlugIn(final Command command, final TToolBar toolBar,
            final int position) {
        final String cmd = "cmd" + Utils.getUUIDName();

        _pluginCommands.put(cmd, command.getAction());

        _pluginComps.put(
                cmd,
                (Component) _controllerAdapter.addComponent(
                        _view,
                        toolBar.addButton(
                                cmd,
                                command.getIconPath() == null ? command
                                        .getDisplayName() : "",
                                "button",
                                command.getIconPath() != null ? ImageLocatorSwing
                                        .getIcon(command.getIconPath()) : null,
                                command.getDisabledIconPath() != null ? ImageLocatorSwing
                                        .getIcon(command.getDisabledIconPath())
                                        : null, command.getDisplayName(), null,
                                position, true)));
    }

    @Override
    public void closeNode() {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.closeNode();
    }

    @Override
    public void closeNode(final IdeNode nodeValue) {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.closeNode(nodeValue);
    }

    @Override
    public void confirmCutNode(final IdeNode nodeValue) {
        // `JOptionPane.YES_OPTION` is 0, so the cut is passed to the controller only when the user
        // confirms. No, or closing the dialog, does nothing.
        if (0 == JOptionPane
                .showConfirmDialog(
                        this,
                        Utils.format(
                                IdeResource.CONFIRM_CUT_NODE.getValue(),
                                new String[] { nodeValue.getName() }),
                        SystemConfig.instance().getTitle(
                                "Data Explorer"),
                        JOptionPane.YES_NO_OPTION)) {
            _controllerAdapter.cutNode(nodeValue);
        }
    }

    @Override
    public void confirmDeleteNode(final IdeNode nodeValue) {
        // Same confirmation pattern as `confirmCutNode`. Only the YES answer (0) reaches
        // `deleteNode` on the controller.
        if (0 == JOptionPane.showConfirmDialog(this, Utils.format(
                IdeResource.CONFIRM_DELETE_NODE.getValue(), new String[] { nodeValue
                        .getName() }), SystemConfig.instance().getTitle(
                "Data Explorer"),
                JOptionPane.YES_NO_OPTION)) {
            _controllerAdapter.deleteNode(nodeValue);
        }
    }

    /**
     * Copy and cut change nothing in the tree here. They only re-evaluate the controls for the
     * current node, so that paste can become enabled once the controller reports something to
     * paste.
     */
    @Override
    public void copyNode() {
        updateControls(_controllerAdapter.getCurrentNode());
    }

    @Override
    public void cutNode() {
        updateControls(_controllerAdapter.getCurrentNode());
    }

    @Override
    public void deleteNode() {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.deleteNode();
    }

    @Override
    public void displayNode() {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.displayNode();
    }

    /**
     * Divider positions are saved before logout, because `dispose` and `System.exit(0)` end the
     * process. A storage failure is only logged inside `saveUiSettings`, so it does not stop the
     * exit. This method is also the window-closing and macOS Quit handler.
     */
    @Override
    public void exit() {
        saveUiSettings();

        _controllerAdapter.logout();

        dispose();

        System.exit(0);
    }

    /**
     * Builds the add-node menu for a list of node class names. It reuses cached items from
     * `_addMenuItems`. Unless the user counts as admin, node types whose `isAddChangesModel()` is
     * true are skipped. The result can be empty even when the class list is not.
     */
    private List<JMenuItem> getAddMenuItems(
            final List<String> classesOfNodeToAdd,
            final SecurityContext securityContext,
            final com.solnolix.security.SecurityManager securityManager) {
        if (_addMenuItems == null) {
            _addMenuItems = new HashMap<String, JMenuItem>();
        }

        final List<JMenuItem> menuItems = new ArrayList<JMenuItem>();

        // A missing security manager or missing security context counts as admin. So does an
        // administrator, or a holder of the "node_administrator" role. This is the same rule as in
        // `updateControls`.
        boolean isAdmin = securityManager == null || securityContext == null
                || securityContext.isAdministrator()
                || securityManager.hasRole(
                        "node_administrator",
                        securityContext);

        for (final String className : classesOfNodeToAdd) {
            final IdeNode ideNode = IdeConfig.instance()
                    .getIdeNodes().get(className);

            if (!isAdmin && ideNode.isAddChangesModel()) {
                continue;
            }

            final String name = "addnode"
                    + ClassUtils.className2Web(className);

            // The cache keeps item identity stable across calls. This lets `updateControls`
            // unregister the previous items from `_view` and register the new ones without
            // duplicates.
            JMenuItem comp = _addMenuItems.get(name);

            if (comp == null) {
                comp = new JMenuItem(
                        IdeResource.ADD_PREFIX.getValue()
                                + ideNode.getDisplayName(),
                        _imageLocator.get(ideNode.getIconPath()));
                comp.setName(name);

                _addMenuItems.put(name, comp);
            }

            menuItems.add(comp);
        }

        return menuItems;
    }

    /**
     * Scans all configured apps and returns the action of the first `Command` whose action's
     * runtime class name equals `className`. It returns null when none matches, and callers then
     * do nothing.
     */
    private CommandAction getCommandAction(final String className) {
        final List<App> commands = IdeConfig.instance().getAllApps();

        for (final App app : commands) {
            if (app instanceof Command
                    && ((Command) app).getAction().getClass().getName()
                            .equals(className)) {
                return ((Command) app).getAction();
            }
        }

        return null;
    }

    /**
     * The name must have been registered in `_view`. The value is the Swing component wrapped by
     * the view's entry.
     */
    private Component getComponent(final String name) {
        return (Component) _view.getComponent(name).getComponent();
    }

    /**
     * Builds a fresh toolbar and registers each button with the controller under its name. Those
     * names ("addnode", "delnode", "refreshnode" and so on) are the keys that `updateControls`
     * uses, so renaming one here breaks its enable logic. The fourth argument is "menu" only for
     * the add button, whose items `updateControls` fills.
     */
    private TToolBar getToolBar() {
        final TToolBar toolbar = new TToolBar();
        // The toolbar cannot be dragged off under the QuaQua look and feel. Under any other it is
        // floatable.
        toolbar.setFloatable(!SwingUtils.isQuaQuaLaf());

        // add nodes menu
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "addnode",
                                "",
                                "menu",
                                ImageLocatorSwing
                                        .getIcon(IdeResource.ADD_SOMETHING_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.ADD_SOMETHING_DISABLED_ICON
                                                .getValue()),
                                IdeResource.ADD_NODE_TOOLTIP.getValue(), null,
                                5, true));

        // delete node
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "delnode",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.DEL_SOMETHING_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.DEL_SOMETHING_DISABLED_ICON
                                                .getValue()),
                                IdeResource.DEL_NODE_TOOLTIP.getValue(), null,
                                0, true));

        toolbar.addSeparator();

        // refresh node
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "refreshnode",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.REFRESH_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.REFRESH_DISABLED_ICON
                                                .getValue()),
                                IdeResource.REFRESH_NODE_TOOLTIP.getValue(),
                                null, 5, true));

        // close node
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "closenode",
                                "",
                                null,
                                ImageLocatorSwing.getIcon(IdeResource.CLOSE_ICON
                                        .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.CLOSE_DISABLED_ICON
                                                .getValue()),
                                IdeResource.CLOSE_NODE_TOOLTIP.getValue(),
                                null, 0, true));

        toolbar.addSeparator();

        // cut node
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "cutnode",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.CUT_NODE_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.CUT_NODE_DISABLED_ICON
                                                .getValue()),
                                IdeResource.CUT_NODE_TOOLTIP.getValue(), null,
                                5, true));

        // copy node
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "copynode",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.COPY_NODE_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.COPY_NODE_DISABLED_ICON
                                                .getValue()),
                                IdeResource.COPY_NODE_TOOLTIP.getValue(), null,
                                5, true));

        // paste node
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "pastenode",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.PASTE_NODE_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.PASTE_NODE_DISABLED_ICON
                                                .getValue()),
                                IdeResource.PASTE_NODE_TOOLTIP.getValue(), null,
                                0, true));

        toolbar.addSeparator();

        // refresh model
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "refreshmodel",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.REFRESH_ALL_ICON
                                                .getValue()),
                                null,
                                IdeResource.REFRESH_TOOLTIP.getValue(), null,
                                0, true));

        toolbar.addSeparator();

        // go back
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "goback",
                                "",
                                null,
                                ImageLocatorSwing.getIcon(IdeResource.BACK_ICON
                                        .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.BACK_DISABLED_ICON
                                                .getValue()),
                                IdeResource.GO_BACK_TOOLTIP.getValue(), null,
                                5, true));

        // go forward
        _controllerAdapter
                .addComponent(
                        _view,
                        toolbar.addButton(
                                "goforward",
                                "",
                                null,
                                ImageLocatorSwing
                                        .getIcon(IdeResource.FORWARD_ICON
                                                .getValue()),
                                ImageLocatorSwing
                                        .getIcon(IdeResource.FORWARD_DISABLED_ICON
                                                .getValue()),
                                IdeResource.GO_FORWARD_TOOLTIP.getValue(),
                                null, 5, true));

        // go home
        _controllerAdapter.addComponent(
                _view,
                toolbar.addButton("gohome", "",
                        null, ImageLocatorSwing
                                .getIcon(IdeResource.HOME_ICON
                                        .getValue()), null,
                        IdeResource.GO_HOME_TOOLTIP.getValue(), null,
                        0, true));

        // Plugin maps are created only when commands exist. Otherwise they stay null, and
        // `updatePlugins` returns early.
        final List<Command> commands = IdeConfig.instance().getCommands();

        if (commands != null && commands.size() > 0) {
            _pluginCommands = new HashMap<String, CommandAction>();
            _pluginComps = new HashMap<String, Component>();

            for (final Command command : commands) {
                // Left-side plugins come right after the built-in buttons, each preceded by a
                // separator. Right-side plugins follow the spacer.
                if (command.isVisible() && command.isOnTheLeft()) {
                    toolbar.addSeparator();
                    addPlugIn(command, toolbar, 0);
                }
            }

        }

        toolbar.addSpacer();

        if (commands != null && commands.size() > 0) {
            for (final Command command : commands) {
                if (command.isVisible() && !command.isOnTheLeft()) {
                    // For right-side plugins with a separator, the button gets position 0 and a
                    // separator follows it. Without a separator, the button gets 5.
                    addPlugIn(command, toolbar,
                            command.hasSeparator() ? 0
                                    : 5);

                    if (command.hasSeparator()) {
                        toolbar.addSeparator();
                    }
                }
            }

            // The controller receives the same map that the buttons are keyed by, so it can
            // resolve a clicked "cmd…" name to its action.
            _controllerAdapter.setPluginCommands(_pluginCommands);
        }

        // sign out
        _controllerAdapter.addComponent(
                _view,
                toolbar.addButton("signoutcmd", "",
                        null, ImageLocatorSwing
                                .getIcon(IdeResource.LOGOUT_ICON
                                        .getValue()), null,
                        IdeResource.LOGOUT_TOOLTIP.getValue(), null,
                        3, true));

        return toolbar;
    }

    /**
     * Builds the tree popup. Each item's name carries the "menu" prefix plus the matching toolbar
     * name, so `updateControls` can show or hide it on its own. Items are registered with the
     * controller so their clicks reach it.
     */
    private TPopupMenu getTreeMenu() {
        final TPopupMenu treeMenu = new TPopupMenu();

        // cut node
        JMenuItem comp = new JMenuItem(IdeResource.CUT_NODE_TOOLTIP.getValue(),
                ImageLocatorSwing.getIcon(IdeResource.CUT_NODE_ICON.getValue()));
        comp.setName("menucutnode");
        treeMenu.add(comp);
        _controllerAdapter.addComponent(_view, comp);

        // copy node
        comp = new JMenuItem(IdeResource.COPY_NODE_TOOLTIP.getValue(),
                ImageLocatorSwing
                        .getIcon(IdeResource.COPY_NODE_ICON.getValue()));
        comp.setName("menucopynode");
        treeMenu.add(comp);
        _controllerAdapter.addComponent(_view, comp);

        // paste node
        comp = new JMenuItem(IdeResource.PASTE_NODE_TOOLTIP.getValue(),
                ImageLocatorSwing.getIcon(IdeResource.PASTE_NODE_ICON
                        .getValue()));
        comp.setName("menupastenode");
        treeMenu.add(comp);
        _controllerAdapter.addComponent(_view, comp);

        treeMenu.addSeparator();

        // delete node
        comp = new JMenuItem(IdeResource.DEL_NODE_TOOLTIP.getValue(),
                ImageLocatorSwing.getIcon(IdeResource.DEL_SOMETHING_ICON
                        .getValue()));
        comp.setName("menudelnode");
        treeMenu.add(comp);
        _controllerAdapter.addComponent(_view, comp);

        // refresh node
        comp = new JMenuItem(IdeResource.REFRESH_NODE_TOOLTIP.getValue(),
                ImageLocatorSwing.getIcon(IdeResource.REFRESH_ICON.getValue()));
        comp.setName("menurefreshnode");
        treeMenu.add(comp);
        _controllerAdapter.addComponent(_view, comp);

        // close node
        comp = new JMenuItem(IdeResource.CLOSE_NODE_TOOLTIP.getValue(),
                ImageLocatorSwing.getIcon(IdeResource.CLOSE_ICON.getValue()));
        comp.setName("menuclosenode");
        treeMenu.add(comp);
        _controllerAdapter.addComponent(_view, comp);

        return treeMenu;
    }

    @Override
    public void goHome() {
        // Selecting row 0 picks the tree's top row. `goToSelectedNode(true)` then navigates to it.
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.setSelectionRow(0);
        tree.goToSelectedNode(true);
    }

    @Override
    public void init() throws Exception {

        // Order matters here. The model and loader go into session storage first, plugin units are
        // loaded next, and only then are the view, controller adapter and panels built, since
        // later steps read configuration and storage filled by earlier ones.
        final FilterContext filterContext = IdeConfig.instance()
                .getFilterContext();

        final IdeModel model = new IdeModel();

        StorageManager.instance().setProperty(IdeModel.class.getName(),
                new StorageProvider.StorageObject("session", model));

        final LocalUnitLoader loader = new LocalUnitLoader();

        StorageManager
                .instance()
                .setProperty(LocalUnitLoader.class.getName(),
                        new StorageProvider.StorageObject("session", loader));

        StorageManager.instance().setProperty(IdeModel.class.getName(),
                new StorageProvider.StorageObject("session", model));

        final Set<String> localUnits = IdeConfig.instance().getLocalUnits();

        // Each configured local unit path is registered together with the plugins path and every
        // jar under the libs path. Nothing is loaded until `load` runs after the loop.
        if (localUnits != null) {
            for (final String localPath : localUnits) {
                loader.registerAll(
                        SystemConfig.instance().getPluginsPath(),
                        SystemConfig.instance().getLibsPath()
                                + "*.jar", localPath,
                        filterContext);
            }
        }

        loader.load(filterContext);

        // Extra classpath entries come from the deployment property "local.classpath", with null
        // as the default.
        loader.loadOthers(SystemConfig.instance().getSystemPropertyForDeployment(
                "local.classpath", null), filterContext);

        // These two must exist before `LeftPanel` and `getTreeMenu` run below, since those
        // register components through them.
        _view = new SwingViewImpl();
        _controllerAdapter = new IdeControllerAdapter(this);

        _controllerAdapter.addControllerAdapters(_view);

        _imageLocator = (ImageLocator<Icon>) ObjectFactory.instance().get(
                ImageLocator.class.getName(), null, ImageLocator.class, true);

        final List<Image> icons = new ArrayList<Image>();

        // With no "app.frame.icon" property, the built-in icons are used. Otherwise the value is a
        // base name, and four sizes are derived from it. For example, a value of "x" loads
        // x_16.png, x_32.png, x_64.png and x_128.png.
        final String iconName = SystemConfig.instance().getSystemProperty(
                "app.frame.icon");

        if (Utils.isNothing(iconName)) {
            icons.add(ImageLocatorSwing
                    .getImage(IdeResource.TOOLVERSE_ICON.getValue()));
            icons.add(ImageLocatorSwing
                    .getImage(IdeResource.TOOLVERSE32_ICON.getValue()));
            icons.add(ImageLocatorSwing
                    .getImage(IdeResource.TOOLVERSE64_ICON.getValue()));
            icons.add(ImageLocatorSwing
                    .getImage(IdeResource.TOOLVERSE128_ICON.getValue()));
        } else {
            icons.add(ImageLocatorSwing.getImage(iconName + "_16.png"));
            icons.add(ImageLocatorSwing.getImage(iconName + "_32.png"));
            icons.add(ImageLocatorSwing.getImage(iconName + "_64.png"));
            icons.add(ImageLocatorSwing.getImage(iconName + "_128.png"));
        }

        setIconImages(icons);

        getContentPane().setLayout(new BorderLayout());

        _leftPanel = new LeftPanel();

        _rightPanel = new RightPanel();

        _splitPane = new TSplitPane(JSplitPane.HORIZONTAL_SPLIT);

        _splitPane.setDividerLocation(IdeConfig.NAV_DIVEDER_VALUE);
        _splitPane.setDividerSize(5);
        _splitPane.setBorder(null);

        _splitPane.setLeftComponent(_leftPanel);
        _splitPane.setRightComponent(_rightPanel);

        _ui = new JPanel(new BorderLayout());

        final JPanel panel = new JPanel(new BorderLayout());

        panel.setBorder(new EmptyBorder(2, 0, 2, 0));

        // The separator above the split pane is added unless the look and feel sets
        // "TToolBar.horizontal.separator" to true. A missing value counts as "false".
        if (!Utils.str2Boolean(SwingUtils.getLafPropValue(
                "TToolBar.horizontal.separator", "false"), false)) {
            panel.add(new JSeparator(), BorderLayout.NORTH);
        }

        panel.add(_splitPane, BorderLayout.CENTER);
        _ui.add(panel, BorderLayout.CENTER);

        // The master controller is stored in session storage under its class name. `preference`
        // fetches it from there to pass to the settings action.
        final Controller controller = new ControllerImpl();
        controller.setMasterModel(model);
        controller.setMasterView(_view);

        StorageManager.instance().setProperty(Controller.class.getName(),
                new StorageProvider.StorageObject("session", controller));

        // Closing the window goes through `exit`, so settings are saved and the session is logged
        // out before the process ends.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                exit();
            }

        });

        // OS X specific stuff
        if (Utils.isMac()) {
            // These handlers are bound by reflection through `getDeclaredMethod` on the runtime
            // class. Renaming `about`, `preference` or `exit`, or running as a subclass that does
            // not declare them, makes `init` throw `NoSuchMethodException`.
            OsxAdapter.setAboutHandler(this, getClass().getDeclaredMethod(
                    "about", (Class[]) null));
            OsxAdapter.setPreferencesHandler(this, getClass()
                    .getDeclaredMethod("preference", (Class[]) null));
            OsxAdapter.setQuitHandler(this,
                    getClass().getDeclaredMethod("exit", (Class[]) null));
            OsxAdapter.setFullScreen(this, true);
        }

        // The frame becomes visible before login starts. The login flow then replaces the content
        // through `showLogin`.
        setVisible(true);

        _controllerAdapter.login();
    }

    /**
     * Without a real security provider, logging out quits the application. Otherwise the settings
     * are saved, the session ends, and login restarts in the same frame.
     */
    @Override
    public void logout() {
        if (com.solnolix.security.SecurityManager.instance().isNullProvider()) {
            exit();
        } else {
            saveUiSettings();
            _controllerAdapter.logout();
            _controllerAdapter.login();
        }
    }

    @Override
    public void notify(final String message, final String url) {
        // The message is shown on the event dispatch thread, so this method can be called from any
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Object content = message;

                // With a non-empty url, the content becomes a two-row panel: the message label on
                // top, and a hyperlink below it with a 5-pixel gap. Otherwise the plain message
                // string is passed on.
                if (!Utils.isNothing(url)) {
                    content = new JPanel(new GridBagLayout());
                    ((JPanel) content).add(new JLabel(message),
                            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.HORIZONTAL,
                                    new Insets(0, 0, 0, 0), 0, 0));
                    ((JPanel) content).add(new JHyperlink(url, url),
                            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                                    GridBagConstraints.NORTHWEST,
                                    GridBagConstraints.BOTH, new Insets(5, 0,
                                            0, 0), 0, 0));
                }

                DefaultOptionsHandler.instance().handleOptions(null, content,
                        1, null);
            }

        });
    }

    @Override
    public void pasteNode() {
    }

    @Override
    public void preference() {
        // Like `about`, but the settings action also receives the master controller stored in
        // `init`. It is also the macOS Preferences handler.
        final CommandAction action = getCommandAction("com.solnolix.ide.plugin.settings.SettingsAction");

        if (action == null) {
            return;
        }

        action.invokeAction(
                (Controller) StorageManager.instance().getProperty(
                        Controller.class.getName()), this, null, null);
    }

    /**
     * On the first call the toolbar is only built. On later calls (after each login) the plugin
     * maps and add-menu cache are cleared, and the old toolbar is removed before a new one is
     * built and added at the top of `_ui`.
     */
    @Override
    public void prepareUi() {
        if (_toolBar != null) {
            _pluginCommands = null;
            _pluginComps = null;
            _addMenuItems = null;
            _ui.remove(_toolBar);
        }

        _toolBar = getToolBar();

        _ui.add(_toolBar, BorderLayout.NORTH);
    }

    @Override
    public void refreshNode() {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.refreshNode();
    }

    /**
     * The tab is found by its old title through the controller. It is renamed to the node's
     * current title only when the controller finds it, which means a non-negative index.
     */
    @Override
    public void refreshNode(final IdeNode nodeValue, final String title) {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.refreshNode(nodeValue);

        final int index = _controllerAdapter.getIndexByTitle(title);

        if (index >= 0) {
            _rightPanel.setTitleAt(index, nodeValue.getTitle());
        }
    }

    /**
     * Registering makes the current add-node items known to `_view` under their "addnode…" names.
     * Null lists are ignored.
     */
    private void registerAddMenuItems(final List<JMenuItem> addMenuItems) {
        if (addMenuItems == null) {
            return;
        }

        for (final JMenuItem comp : addMenuItems) {
            _view.addComponent(comp);
        }
    }

    /**
     * The first tab (index 0) is never closed here.
     */
    @Override
    public void removeCurrentApp() {
        final int index = _rightPanel.getSelectedIndex();

        if (index == 0) {
            return;
        }

        _rightPanel.requesTabClose(index);
    }

    /**
     * Reads the saved divider positions, falling back to the configured defaults. It runs in
     * `showUi` after the panels are in the content pane.
     */
    private void restoreUiSettings() {
        _splitPane.setDividerLocation(StorageManager.instance()
                .getIntProperty("ui.navdivider", IdeConfig.NAV_DIVEDER_VALUE));

        _leftPanel.setDividerLocation(StorageManager.instance()
                .getIntProperty("ui.appdivider", IdeConfig.APP_DIVEDER_VALUE));
    }

    /**
     * Both dividers are written as strings in "local" scope under the same keys that
     * `restoreUiSettings` reads as ints. Any storage error is logged and swallowed.
     */
    private void saveUiSettings() {
        final Map<String, StorageProvider.StorageObject> changedValues = new HashMap<String, StorageProvider.StorageObject>();

        changedValues.put("ui.navdivider", new StorageProvider.StorageObject(
                "local", String.valueOf(_splitPane.getDividerLocation())));

        changedValues.put("ui.appdivider", new StorageProvider.StorageObject(
                "local", String.valueOf(_leftPanel.getDividerLocation())));

        try {
            StorageManager.instance().store(changedValues);
        } catch (final Exception ex) {
            Logger.log(4, this, Resource.ERROR_GENERAL.getValue(),
                    ex);
        }
    }

    @Override
    public void selectApp(final IdePanel.IdePanelInfo model) {
        _rightPanel.selectApp(model);
    }

    @Override
    public void selectNode(final IdeNode nodeValue) {
        final NodesTree tree = (NodesTree) getComponent("nodes");
        tree.selectNode(nodeValue);
    }

    /**
     * Skips names whose component resolves to null, so a component that is not present does not
     * stop the other updates.
     */
    private void setComponentEnabled(final String name, final boolean enabled) {
        final Component component = getComponent(name);

        if (component != null) {
            component.setEnabled(enabled);
        }
    }

    private void setComponentVisible(final String name, final boolean visible) {
        final Component component = getComponent(name);

        if (component != null) {
            component.setVisible(visible);
        }
    }

    /**
     * The login dialog replaces `_ui` in the content pane. Validation and repaint are queued on
     * the event thread so the swap becomes visible.
     */
    @Override
    public void showLogin(final LoginDialog<?> loginDialog) {
        _loginDialog = loginDialog;

        getContentPane().remove(_ui);
        getContentPane().add((JPanel) _loginDialog, BorderLayout.CENTER);

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                validate();
                repaint();
            }

        });

    }

    /**
     * Must follow `showLogin`, since it removes that dialog. It then restores `_ui`, initialises
     * the tree and app panels, and restores the dividers.
     */
    @Override
    public void showUi() {
        getContentPane().remove((JPanel) _loginDialog);
        getContentPane().add(_ui, BorderLayout.CENTER);

        _leftPanel._treePanel.init(_view);

        _leftPanel._appPanel.init();

        restoreUiSettings();

        final IdeModel model = (IdeModel) StorageManager.instance()
                .getProperty(IdeModel.class.getName());

        // A missing root or a root without children means there is no node to select. All node
        // controls are then evaluated for null, which disables them.
        if (model.getRootNode() == null
                || model.getRootNode().getChildren() == null
                || model.getRootNode().getChildren().isEmpty()) {
            updateControls(null);
        }

        SwingUtils.updateFrame(this);
    }

    /**
     * Removes the previous add-node items from `_view` before new ones are set, so stale items do
     * not stay registered.
     */
    private void unregisterAddMenuItems(final List<JMenuItem> addMenuItems) {
        if (addMenuItems == null) {
            return;
        }

        for (final JMenuItem comp : addMenuItems) {
            _view.removeComponent(comp);
        }
    }

    /**
     * Recomputes enabled and visible state of every node control for `nodeValue` (null means no
     * selection). It returns quietly before `init` has created the controller adapter.
     */
    @Override
    public void updateControls(final IdeNode nodeValue) {
        if (_controllerAdapter == null) {
            return;
        }

        final com.solnolix.security.SecurityManager securityManager = com.solnolix.security.SecurityManager
                .instance();

        final SecurityContext securityContext = (SecurityContext) StorageManager
                .instance().getProperty(SecurityContext.class.getName());

        final boolean isAdmin = securityManager == null
                || securityContext == null || securityContext.isAdministrator()
                || securityManager.hasRole(
                        "node_administrator",
                        securityContext);

        // Editing is allowed for admins, for editable nodes, or for nodes whose addition does not
        // change the model. For example, a non-admin on a node that is not editable and whose
        // `isAddChangesModel()` is true gets delete, copy, cut and paste disabled.
        final boolean isEditAllowed = nodeValue != null
                && (isAdmin || nodeValue.isEditable() || !nodeValue
                        .isAddChangesModel());

        final boolean isAddToAllowed = nodeValue != null
                && (isAdmin || !nodeValue.isAddToChangesModel());

        // Each remaining condition either starts with a check that is false for null, or, like
        // `isEditAllowed` and `isAddToAllowed`, is already false for null. The node methods are
        // therefore never called on null here.
        setComponentEnabled("gohome", nodeValue != null);
        setComponentEnabled("goback",
                _controllerAdapter.canGoBack());
        setComponentEnabled("goforward",
                _controllerAdapter.canGoForward());
        setComponentEnabled("delnode",
                isEditAllowed && nodeValue.canBeDeleted());

        // Close needs a closable, deletable, expandable node that currently has at least one
        // child. An empty expandable node keeps close disabled.
        final boolean canClose = nodeValue != null
                && nodeValue.isCloseAllowed() && nodeValue.canBeDeleted()
                && nodeValue.isExpandable() && nodeValue.getChildren() != null
                && nodeValue.getChildren().size() > 0;

        final boolean canRefresh = nodeValue != null
                && nodeValue.canBeRefreshed();

        setComponentEnabled("closenode", canClose);
        setComponentEnabled("refreshnode", canRefresh);

        setComponentEnabled("copynode", isEditAllowed
                && nodeValue != null && nodeValue.canBeDeleted()
                && nodeValue.isCopyAllowed());
        setComponentEnabled("cutnode",
                isEditAllowed && nodeValue != null
                        && nodeValue.canBeDeleted() && nodeValue.isCutAllowed());
        setComponentEnabled("pastenode", isEditAllowed
                && nodeValue != null && _controllerAdapter.canPasteNode());

        // The popup items follow the same rules as their toolbar buttons, but they are hidden
        // rather than disabled.
        setComponentVisible("menucopynode", isEditAllowed
                && nodeValue != null && nodeValue.canBeDeleted()
                && nodeValue.isCopyAllowed());
        setComponentVisible("menucutnode", isEditAllowed
                && nodeValue != null && nodeValue.canBeDeleted()
                && nodeValue.isCutAllowed());
        setComponentVisible("menupastenode", isEditAllowed
                && nodeValue != null && _controllerAdapter.canPasteNode());

        setComponentVisible("menudelnode", isEditAllowed
                && nodeValue != null && nodeValue.canBeDeleted());

        setComponentVisible("menuclosenode", canClose);
        setComponentVisible("menurefreshnode", canRefresh);

        // the popup menu is detached from the tree when it is disabled
        if (_leftPanel != null && _leftPanel._treeMenu != null) {
            _leftPanel._treeMenu.update();

            _leftPanel._treePanel.getTree().setComponentPopupMenu(
                    _leftPanel._treeMenu.isEnabled() ? _leftPanel._treeMenu
                            : null);
        }

        final TButton button = (TButton) getComponent("addnode");

        if (button != null) {
            // A null node makes `isAddToAllowed` false, so the short-circuit skips
            // `isAddAllowed()` in that case.
            if (!isAddToAllowed || !nodeValue.isAddAllowed()) {
                button.setEnabled(false);
            } else {
                final Map<String, List<String>> addNodeMap = IdeConfig
                        .instance().getAddNodeMap();

                List<String> classesOfNodeToAdd = null;

                // The add map goes from a node's runtime class name to the class names it may
                // contain. A missing or empty entry leaves the add button disabled.
                if (addNodeMap != null) {
                    classesOfNodeToAdd = addNodeMap
                            .get(nodeValue.getClass().getName());
                }

                button.setEnabled(classesOfNodeToAdd != null
                        && classesOfNodeToAdd.size() > 0);

                if (button.isEnabled()) {
                    unregisterAddMenuItems(button.getMenuItems());
                    final List<JMenuItem> items = getAddMenuItems(
                            classesOfNodeToAdd, securityContext, securityManager);

                    // Filtering can remove every candidate, for instance when a non-admin sees
                    // only types whose addition changes the model. The button is then disabled
                    // again.
                    if (items != null && items.size() > 0) {
                        button.setMenuItems(items);
                        registerAddMenuItems(button.getMenuItems());
                    } else {
                        button.setEnabled(false);
                    }

                }
            }
        }

        // The tree panel updates its own controls last, followed by the plugin buttons, so every
        // control reflects the same node.
        _leftPanel._treePanel.updateContols(nodeValue);

        updatePlugins();
    }

    @Override
    public void updatePanels(final List<IdePanel.IdePanelInfo> panels) {
        _rightPanel.updatePanels(panels);
    }

    @Override
    public void updatePlugins() {
        // There is nothing to update when no plugin commands were registered, or when the map is
        // still null before `prepareUi`.
        if (_pluginCommands == null || _pluginCommands.size() == 0) {
            return;
        }

        CommandAction action;
        Component comp;

        // Each plugin button is enabled according to its action's `isEnabled` against the
        // controller adapter. The loop returns at the first key without a button, and the
        // remaining keys are not updated.
        for (final String cmd : _pluginCommands.keySet()) {
            action = _pluginCommands.get(cmd);
            comp = _pluginComps.get(cmd);

            if (comp == null) {
                return;
            }

            comp.setEnabled(action.isEnabled(_controllerAdapter));
        }

    }

}
