package com.solnolix.ide.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.common.view.AddNodeEditor;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.App;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.security.view.LoginDialog;
import com.solnolix.ide.view.AppList;
import com.solnolix.ide.view.IdePanel;
import com.solnolix.ide.view.IdeView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.view.ComponentAdapter;
import com.solnolix.mvc.view.View;
import com.solnolix.resource.Resource;
import com.solnolix.security.LoginCallback;
import com.solnolix.security.SecurityContext;
import com.solnolix.security.SecurityModel;
import com.solnolix.security.service.SecurityService;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.storage.StorageProvider;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.ImageLocator;
import com.solnolix.util.Utils;
import com.solnolix.util.factory.ObjectFactory;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Controller adapter of the IDE main view. It logs the user in and out, reacts to the selection of
 * a node in the tree (apps of the node, tabs, history, tool bar state), opens apps as tabs and runs
 * the node commands of the tool bar and the tree menu.
 * <p/>
 * Tabs: the first tab shows the editor of the current node (IdeNode.getEditorClass), the others
 * the apps opened for it. Only the selected tab is registered with the view; it is initialised and
 * activated when selected, and deactivated and unregistered when another tab is selected. When the
 * current node changes, tabs whose panel does not keep alive are closed. Panels are created
 * through ObjectFactory from the editor or app view class name and reused for later nodes, except
 * that a second instance is made while one is kept alive.
 */
public class IdeControllerAdapter extends PluginControllerAdapter implements DeleteNodeCallback {
    public static final String ADD_NODE_CMD = "addnode";
    public static final String DEL_NODE_CMD = "delnode";
    public static final String REFRESH_NODE_CMD = "refreshnode";
    public static final String CLOSE_NODE_CMD = "closenode";
    public static final String CUT_NODE_CMD = "cutnode";
    public static final String COPY_NODE_CMD = "copynode";
    public static final String PASTE_NODE_CMD = "pastenode";
    public static final String REFRESH_MODEL_CMD = "refreshmodel";
    public static final String GO_BACK_CMD = "goback";
    public static final String GO_FORWARD_CMD = "goforward";
    public static final String GO_HOME_CMD = "gohome";
    public static final String SIGN_OUT_CMD = "signoutcmd";
    /**
     * Prefix of the items of the tree popup menu.
     */
    public static final String MENU_PREFIX = "menu";
    /**
     * Fired by the node tree after a node was expanded.
     */
    public static final String NODE_EXPANDED = IdeModel.NODES + "expand";
    /**
     * Property fired when another tab is selected; the values are the controller adapters of the
     * panels.
     */
    public static final String CHANGE_TAB_PROPERTY = "changetab";
    /**
     * Login form used with the null security provider: it logs in without asking.
     */
    public static final String NULL_LOGIN_DIALOG = "com.solnolix.ide.security.view.swing.NullLoginDialogSwing";

    /**
     * A tab: the panel, its title and icon, the node it was opened for and its commands.
     */
    private static class PanelEntry {
        private final IdePanel _panel;
        private IdePanel.IdePanelInfo _info;
        private final IdeNode _node;
        private final List<App> _commands;
        private final boolean _editor;
        private boolean _registered = false;

        PanelEntry(final IdePanel panel, final String title, final Object icon, final IdeNode node,
                   final List<App> commands, final boolean editor) {
            _panel = panel;
            _info = new IdePanel.IdePanelInfo(panel, title, icon);
            _node = node;
            _commands = commands;
            _editor = editor;
        }
    }

    private final IdeView _ideView;

    private final PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);

    /**
     * Master view; set by addControllerAdapters.
     */
    private View _view = null;

    /**
     * Open tabs, in tab order.
     */
    private List<PanelEntry> _entries = new ArrayList<PanelEntry>();

    private PanelEntry _active = null;

    /**
     * Panels by class name, reused for later nodes and apps.
     */
    private final Map<String, IdePanel> _panels = new HashMap<String, IdePanel>();

    private final List<IdeNode> _history = new ArrayList<IdeNode>();

    private int _historyIndex = -1;

    private boolean _navigating = false;

    private IdeNode _clipboard = null;

    private boolean _cut = false;

    /**
     * Models registered with the controller: the root (for "currentnode") and the current node (for
     * its attributes).
     */
    private Model _boundRoot = null;

    private Model _boundNode = null;

    /**
     * False until the tool bar and the tree are built after login.
     */
    private boolean _uiReady = false;

    private ImageLocator<?> _imageLocator = null;

    /**
     * @param ideView the IDE main view
     */
    public IdeControllerAdapter(final IdeView ideView) {
        super();

        _ideView = ideView;
    }

    // ------------------------------------------------------------------ view actions

    @ViewAction(name = ADD_NODE_CMD)
    public boolean addNode(final Controller controller, final Object source, final String attributeName) {
        final List<String> classes = getClassesToAdd(getCurrentNode());

        // The button opens the menu of node types; with a single type it adds that type directly.
        if (classes != null && classes.size() == 1)
            addNode(classes.get(0));

        return true;
    }

    @ViewAction(name = DEL_NODE_CMD)
    public boolean deleteNode(final Controller controller, final Object source, final String attributeName) {
        final IdeNode node = getCurrentNode();

        if (node != null && node.canBeDeleted())
            _ideView.confirmDeleteNode(node);

        return true;
    }

    @ViewAction(name = MENU_PREFIX + DEL_NODE_CMD)
    public boolean menuDeleteNode(final Controller controller, final Object source, final String attributeName) {
        return deleteNode(controller, source, attributeName);
    }

    @ViewAction(name = REFRESH_NODE_CMD)
    public boolean refreshNode(final Controller controller, final Object source, final String attributeName) {
        refreshNode();

        return true;
    }

    @ViewAction(name = MENU_PREFIX + REFRESH_NODE_CMD)
    public boolean menuRefreshNode(final Controller controller, final Object source, final String attributeName) {
        return refreshNode(controller, source, attributeName);
    }

    @ViewAction(name = CLOSE_NODE_CMD)
    public boolean closeNode(final Controller controller, final Object source, final String attributeName) {
        closeNode();

        return true;
    }

    @ViewAction(name = MENU_PREFIX + CLOSE_NODE_CMD)
    public boolean menuCloseNode(final Controller controller, final Object source, final String attributeName) {
        return closeNode(controller, source, attributeName);
    }

    @ViewAction(name = CUT_NODE_CMD)
    public boolean cutNode(final Controller controller, final Object source, final String attributeName) {
        final IdeNode node = getCurrentNode();

        if (node != null && node.canBeDeleted() && node.isCutAllowed())
            _ideView.confirmCutNode(node);

        return true;
    }

    @ViewAction(name = MENU_PREFIX + CUT_NODE_CMD)
    public boolean menuCutNode(final Controller controller, final Object source, final String attributeName) {
        return cutNode(controller, source, attributeName);
    }

    @ViewAction(name = COPY_NODE_CMD)
    public boolean copyNode(final Controller controller, final Object source, final String attributeName) {
        final IdeNode node = getCurrentNode();

        if (node != null && node.isCopyAllowed()) {
            _clipboard = node;
            _cut = false;

            _ideView.copyNode();
        }

        return true;
    }

    @ViewAction(name = MENU_PREFIX + COPY_NODE_CMD)
    public boolean menuCopyNode(final Controller controller, final Object source, final String attributeName) {
        return copyNode(controller, source, attributeName);
    }

    @ViewAction(name = PASTE_NODE_CMD)
    public boolean pasteNode(final Controller controller, final Object source, final String attributeName) {
        pasteNode();

        return true;
    }

    @ViewAction(name = MENU_PREFIX + PASTE_NODE_CMD)
    public boolean menuPasteNode(final Controller controller, final Object source, final String attributeName) {
        return pasteNode(controller, source, attributeName);
    }

    /**
     * Refresh All: closes the tabs and reloads the node tree from storage.
     */
    @ViewAction(name = REFRESH_MODEL_CMD)
    public boolean refreshModel(final Controller controller, final Object source, final String attributeName) {
        clearPanels();
        clearHistory();

        _clipboard = null;

        populateModel();

        if (getCurrentNode() == null)
            showCurrentNode(false);

        return true;
    }

    @ViewAction(name = GO_BACK_CMD)
    public boolean goBack(final Controller controller, final Object source, final String attributeName) {
        if (canGoBack())
            goTo(_historyIndex - 1);

        return true;
    }

    @ViewAction(name = GO_FORWARD_CMD)
    public boolean goForward(final Controller controller, final Object source, final String attributeName) {
        if (canGoForward())
            goTo(_historyIndex + 1);

        return true;
    }

    @ViewAction(name = GO_HOME_CMD)
    public boolean goHome(final Controller controller, final Object source, final String attributeName) {
        _ideView.goHome();

        return true;
    }

    @ViewAction(name = SIGN_OUT_CMD)
    public boolean signOut(final Controller controller, final Object source, final String attributeName) {
        _ideView.logout();

        return true;
    }

    /**
     * A node was selected in the tree; the tree has already made it the root's current node.
     */
    @ViewAction(name = IdeModel.NODES)
    public boolean nodeSelected(final Controller controller, final Object source, final String attributeName) {
        if (_uiReady)
            showCurrentNode(true);

        return true;
    }

    /**
     * A node was expanded in the tree; what may be done with it can have changed.
     */
    @ViewAction(name = NODE_EXPANDED)
    public boolean nodeExpanded(final Controller controller, final Object source, final String attributeName) {
        if (_uiReady)
            _ideView.updateControls(getCurrentNode());

        return true;
    }

    /**
     * An app was selected in the app list: it is opened (or its tab selected) and the list
     * selection cleared.
     */
    @ViewAction(name = IdeModel.APPS)
    public boolean appSelected(final Controller controller, final Object source, final String attributeName) {
        final ComponentAdapter adapter = _view != null ? _view.getComponent(IdeModel.APPS) : null;

        if (adapter == null || !(adapter.getComponent() instanceof AppList))
            return true;

        final AppList appList = (AppList) adapter.getComponent();
        final App app = appList.getSelectedApp();

        if (app != null) {
            selectApp(app, controller, source, attributeName);
            appList.unselect();
        }

        return true;
    }

    /**
     * Handles the items of the add-node menu, named "addnode" plus the web form of the node class
     * name; everything else goes to the plugin commands and the annotated handlers.
     */
    @Override
    public boolean viewAction(final Controller controller, final Object source, final String command) {
        if (command != null && command.startsWith(ADD_NODE_CMD) && command.length() > ADD_NODE_CMD.length()) {
            final Map<String, String> classMap = IdeConfig.instance().getNodesClassMap();
            final String className = classMap != null
                    ? classMap.get(command.substring(ADD_NODE_CMD.length())) : null;

            if (className != null)
                addNode(className);

            return true;
        }

        return super.viewAction(controller, source, command);
    }

    // ------------------------------------------------------------------ login

    /**
     * Registers this adapter with the master view and keeps the view.
     */
    @Override
    public void addControllerAdapters(final View view) {
        _view = view;

        super.addControllerAdapters(view);
    }

    /**
     * Shows the login form in the main view: LoginDialog from ObjectFactory, or the form that logs
     * in without asking when the security provider is the null provider. After a successful login
     * the security context is stored in the session, the node tree is loaded and the main UI is
     * built and shown.
     */
    public void login() {
        try {
            final boolean nullProvider = com.solnolix.security.SecurityManager.instance().isNullProvider();

            final LoginDialog<?> dialog = ObjectFactory.instance().get(
                    nullProvider ? NULL_LOGIN_DIALOG : LoginDialog.class.getName(), null,
                    LoginDialog.class, true);

            _ideView.showLogin(dialog);

            dialog.init(new LoginCallback() {
                @Override
                public void loginCalback(final SecurityModel model) {
                    loggedIn(model);
                }
            });

            dialog.display();
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(4, this,
                    Resource.ERROR_GENERAL.getValue(), ex);
        }
    }

    private void loggedIn(final SecurityModel securityModel) {
        final SecurityContext context = securityModel != null ? securityModel.getSecurityContext() : null;

        if (context != null)
            StorageManager.instance().setProperty(SecurityContext.class.getName(),
                    new StorageProvider.StorageObject("session", context));
        else
            StorageManager.instance().removeProperty(SecurityContext.class.getName());

        _uiReady = false;

        populateModel();

        _ideView.prepareUi();
        _ideView.showUi();

        _uiReady = true;

        // The tree may already have selected its first node while the model was loaded.
        showCurrentNode(true);
    }

    /**
     * Closes the tabs, forgets history, clipboard and models, and logs the security context out.
     */
    public void logout() {
        clearPanels();
        clearHistory();

        _clipboard = null;
        _uiReady = false;

        bindNode(null);
        bindRoot(null);

        final SecurityContext context = (SecurityContext) StorageManager.instance()
                .getProperty(SecurityContext.class.getName());

        try {
            if (context != null)
                ((SecurityService<?>) ServiceFactory.getService(SecurityService.class)).logout(context);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(2, this,
                    Resource.ERROR_GENERAL.getValue(), ex);
        }

        StorageManager.instance().removeProperty(SecurityContext.class.getName());
    }

    private void populateModel() {
        final IdeModel model = getIdeModel();

        bindNode(null);
        bindRoot(null);

        try {
            model.populate();
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    Resource.ERROR_POPULATE_MODEL.getValue(), ex);
        }

        // The tree needs a root with a child list.
        if (model.getRootNode() == null)
            model.setRootNode(new RootNode());

        bindRoot(model.getRootNode());
    }

    // ------------------------------------------------------------------ nodes

    /**
     * @return true if an earlier node of the history can be shown
     */
    public boolean canGoBack() {
        return _historyIndex > 0;
    }

    /**
     * @return true if a later node of the history can be shown
     */
    public boolean canGoForward() {
        return _historyIndex >= 0 && _historyIndex < _history.size() - 1;
    }

    /**
     * @return true if the cut or copied node may be added to the current node (see
     * IdeConfig.getAddNodeMap) and the current node is not the node itself or below it
     */
    public boolean canPasteNode() {
        final IdeNode target = getCurrentNode();

        if (_clipboard == null || target == null || _clipboard == target
                || IdeNodeUtils.isNodeChildOf(target, _clipboard))
            return false;

        final List<String> classes = getClassesToAdd(target);

        return classes != null && classes.contains(_clipboard.getClass().getName());
    }

    /**
     * Collapses the current node in the tree and drops its loaded children.
     */
    public void closeNode() {
        _ideView.closeNode();
        _ideView.updateControls(getCurrentNode());
    }

    /**
     * Cuts the node: it leaves the tree and its parent, and is added where it is pasted.
     */
    public void cutNode(final IdeNode node) {
        if (node == null)
            return;

        if (node.getParent() != null)
            node.getParent().deleteChild(node);

        _clipboard = node;
        _cut = true;

        removeFromHistory(node);

        _ideView.deleteNode();

        nodeRemoved(node);

        _ideView.cutNode();
    }

    /**
     * Deletes the node from storage and from the tree.
     */
    @Override
    public void deleteNode(final IdeNode node) {
        if (node == null)
            return;

        try {
            if (!node.deleteNode(null)) {
                DefaultOptionsHandler.instance().handleOptions(null,
                        Utils.format(IdeResource.CANNOT_DELETE_NODE_MSG.getValue(),
                                new String[]{node.getName()}), 0, null);
                return;
            }
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    IdeResource.ERROR_DELETING_NODE.getValue(), ex);
            return;
        }

        if (_clipboard == node)
            _clipboard = null;

        removeFromHistory(node);

        _ideView.deleteNode();

        nodeRemoved(node);
    }

    /**
     * Redraws the current node in the tree, for example after its name changed.
     */
    public void displayNode() {
        _ideView.displayNode();
    }

    /**
     * @return the node selected in the IDE, or null
     */
    public IdeNode getCurrentNode() {
        final IdeModel model = getIdeModel();

        return model != null && model.getRootNode() != null ? model.getRootNode().getCurrentNode() : null;
    }

    /**
     * Reloads the children of the current node and renames its editor tab when its title changed.
     */
    public void refreshNode() {
        final IdeNode node = getCurrentNode();

        if (node == null)
            return;

        final PanelEntry editor = findEditorEntry(node);

        if (editor != null) {
            _ideView.refreshNode(node, editor._info.getTitle());

            editor._info = new IdePanel.IdePanelInfo(editor._panel, node.getTitle(), editor._info.getResource());
        } else {
            _ideView.refreshNode();
        }

        _ideView.updateControls(node);
    }

    /**
     * Selects the node in the tree, which makes it the current node.
     */
    public void selectNode(final IdeNode node) {
        _ideView.selectNode(node);
    }

    /**
     * Makes the node the root's current node without changing the UI (commands use it to open an
     * app for another node).
     */
    public void setCurrentNode(final IdeNode node) {
        final IdeModel model = getIdeModel();

        if (model != null && model.getRootNode() != null)
            model.getRootNode().setCurrentNode(node);
    }

    private void addNode(final String className) {
        final IdeNode parent = getCurrentNode();

        if (parent == null || Utils.isNothing(className))
            return;

        try {
            final IdeNode node = ObjectFactory.instance().get(className, true);

            final String addEditorClass = node.getAddNodeEditorClass();

            // Nodes with an add dialog are added by the dialog.
            if (!Utils.isNothing(addEditorClass)) {
                final AddNodeEditor editor = ObjectFactory.instance().get(addEditorClass, true);

                editor.addNode(node, this);

                return;
            }

            parent.addChild(node);
            // Unsaved until its editor saves it.
            node.setDirty(true);

            _ideView.addNode(node, -1);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    IdeResource.ERROR_CREATING_NODE.getValue(), ex);
        }
    }

    private void pasteNode() {
        if (!canPasteNode())
            return;

        final IdeNode target = getCurrentNode();

        try {
            IdeNode node = _cut ? _clipboard : _clipboard.copy();

            if (node == null)
                return;

            node = node.paste(target);

            target.addChild(node);

            node.persistNode(null);

            if (_cut)
                _clipboard = null;

            _ideView.addNode(node, -1);
            _ideView.pasteNode();
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    IdeResource.ERROR_PERSISTING_NODE.getValue(), ex);
        }
    }

    /**
     * After a node left the tree: if it was still current, its parent is selected or, at the top,
     * nothing is.
     */
    private void nodeRemoved(final IdeNode node) {
        if (getCurrentNode() != node)
            return;

        final IdeNode parent = node.getParent();

        if (parent != null && !(parent instanceof RootNode))
            _ideView.selectNode(parent);

        if (getCurrentNode() == node) {
            setCurrentNode(null);
            showCurrentNode(false);
        }
    }

    /**
     * @return class names of the node types that may be added to the node
     */
    private List<String> getClassesToAdd(final IdeNode node) {
        if (node == null)
            return null;

        final Map<String, List<String>> addNodeMap = IdeConfig.instance().getAddNodeMap();

        return addNodeMap != null ? addNodeMap.get(node.getClass().getName()) : null;
    }

    /**
     * Shows what belongs to the current node: its apps, its editor tab (plus the tabs kept alive)
     * and the tool bar state.
     */
    private void showCurrentNode(final boolean addToHistory) {
        final IdeNode node = getCurrentNode();

        if (addToHistory)
            addToHistory(node);

        bindNode(node);

        getIdeModel().setApps(getApps(node));

        showPanels(node);

        _ideView.updateControls(node);
    }

    private List<App> getApps(final IdeNode node) {
        if (node == null)
            return null;

        final List<App> apps = IdeConfig.instance().getApps(node, App.APP);

        if (apps == null)
            return null;

        final List<App> visible = new ArrayList<App>();

        for (App app : apps) {
            if (app.isVisible())
                visible.add(app);
        }

        return visible;
    }

    // ------------------------------------------------------------------ history

    private void addToHistory(final IdeNode node) {
        if (node == null || _navigating)
            return;

        if (_historyIndex >= 0 && _history.get(_historyIndex) == node)
            return;

        while (_history.size() > _historyIndex + 1)
            _history.remove(_history.size() - 1);

        _history.add(node);

        final int size = Math.max(1, StorageManager.instance().getIntProperty(
                IdeConfig.IDE_NODES_HISTRORY_SIZE_PROPERTY, IdeConfig.IDE_NODES_HISTORY_SIZE_DEF));

        while (_history.size() > size)
            _history.remove(0);

        _historyIndex = _history.size() - 1;
    }

    private void clearHistory() {
        _history.clear();
        _historyIndex = -1;
    }

    private void goTo(final int index) {
        _historyIndex = index;
        _navigating = true;

        try {
            _ideView.selectNode(_history.get(index));
        } finally {
            _navigating = false;
        }

        _ideView.updateControls(getCurrentNode());
    }

    private void removeFromHistory(final IdeNode node) {
        for (int i = _history.size() - 1; i >= 0; i--) {
            if (_history.get(i) == node || IdeNodeUtils.isNodeChildOf(_history.get(i), node)) {
                _history.remove(i);

                if (i <= _historyIndex)
                    _historyIndex--;
            }
        }

        if (_historyIndex < 0 && !_history.isEmpty())
            _historyIndex = 0;
    }

    // ------------------------------------------------------------------ tabs

    /**
     * Called when another tab is selected: the panel of the previous tab is deactivated and
     * unregistered, the new one initialised with its node, given its commands, registered and
     * activated. Listeners get CHANGE_TAB_PROPERTY with the two panels' controller adapters.
     *
     * @param view  the view
     * @param panel panel of the selected tab, or null
     */
    public void changeTab(final View view, final IdePanel panel) {
        final PanelEntry entry = findEntry(panel);

        if (entry == _active)
            return;

        final Object oldAdapter = _active != null ? _active._panel.getControllerAdapter() : null;

        if (_active != null)
            deactivate(view, _active);

        _active = entry;

        if (entry != null)
            activate(view, entry);

        _changeSupport.firePropertyChange(CHANGE_TAB_PROPERTY, oldAdapter,
                entry != null ? entry._panel.getControllerAdapter() : null);
    }

    /**
     * @param title tab title
     * @return index of the tab with the title, or -1
     */
    public int getIndexByTitle(final String title) {
        for (int i = 0; i < _entries.size(); i++) {
            if (_entries.get(i)._info.getTitle() != null && _entries.get(i)._info.getTitle().equals(title))
                return i;
        }

        return -1;
    }

    /**
     * Called before the tab at the index is removed: its panel is deactivated if selected, and
     * closed.
     */
    public void removeApp(final int index, final View view) {
        if (index < 0 || index >= _entries.size())
            return;

        final PanelEntry entry = _entries.remove(index);

        if (entry == _active) {
            deactivate(view, entry);
            _active = null;
        }

        close(view, entry);
    }

    /**
     * Opens the app as a tab for the current node, or selects its tab when it is open already.
     *
     * @param app        the app; nothing happens for null
     * @param controller the controller
     * @param source     object which initiated the action
     * @param command    command name
     */
    public void selectApp(final App app, final Controller controller, final Object source,
                          final String command) {
        if (app == null || Utils.isNothing(app.getClassName()))
            return;

        final int index = getIndexByTitle(app.getDisplayName());

        PanelEntry entry = index >= 0 ? _entries.get(index) : null;

        if (entry == null) {
            final IdePanel panel = getPanel(app.getClassName());

            if (panel == null)
                return;

            entry = new PanelEntry(panel, app.getDisplayName(), getIcon(app.getIconPath()),
                    getCurrentNode(), app.getCommands(), false);

            _entries.add(entry);
        }

        _ideView.selectApp(entry._info);
    }

    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        _changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(listener);
    }

    private void activate(final View view, final PanelEntry entry) {
        try {
            entry._panel.init(view, entry._panel.validate(entry._node), this);
            entry._panel.setCommands(entry._commands);
            entry._panel.registerControls(view);

            entry._registered = true;

            entry._panel.activate(view);
            entry._panel.activateTab(view);
            entry._panel.updateUi();
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    IdeResource.ERROR_CREATING_PLUGIN.getValue(), ex);
        }
    }

    private void deactivate(final View view, final PanelEntry entry) {
        if (!entry._registered)
            return;

        entry._registered = false;

        try {
            entry._panel.deActivateTab(view);
            entry._panel.deactivate(view);
            entry._panel.unRegisterControls(view);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, this,
                    IdeResource.ERROR_REMOVING_PLUGIN.getValue(), ex);
        }
    }

    private void close(final View view, final PanelEntry entry) {
        try {
            entry._panel.close(view);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().logException(3, this,
                    IdeResource.ERROR_REMOVING_PLUGIN.getValue(), ex);
        }
    }

    /**
     * Closes every tab.
     */
    private void clearPanels() {
        final List<PanelEntry> old = _entries;

        _entries = new ArrayList<PanelEntry>();

        if (!old.isEmpty())
            _ideView.updatePanels(null);

        if (_active != null) {
            deactivate(_view, _active);
            _active = null;
        }

        for (PanelEntry entry : old) {
            close(_view, entry);
        }
    }

    /**
     * Replaces the tabs with the editor of the node followed by the tabs kept alive; the others are
     * closed.
     */
    private void showPanels(final IdeNode node) {
        final List<PanelEntry> entries = new ArrayList<PanelEntry>();

        final PanelEntry editor = getEditorEntry(node);

        if (editor != null)
            entries.add(editor);

        final List<PanelEntry> dropped = new ArrayList<PanelEntry>();

        for (PanelEntry entry : _entries) {
            if (entry != editor && entry._panel.keepAlive() && findEntry(entries, entry._panel) == null)
                entries.add(entry);
            else if (entry != editor)
                dropped.add(entry);
        }

        _entries = entries;

        final List<IdePanel.IdePanelInfo> infos = new ArrayList<IdePanel.IdePanelInfo>();

        for (PanelEntry entry : entries) {
            infos.add(entry._info);
        }

        _ideView.updatePanels(infos);

        for (PanelEntry entry : dropped) {
            if (entry == _active) {
                deactivate(_view, entry);
                _active = null;
            }

            // A panel reused for the new node stays open.
            if (findEntry(entries, entry._panel) == null)
                close(_view, entry);
        }
    }

    /**
     * The editor tab of the node: an open tab kept alive for it, or a new one.
     */
    private PanelEntry getEditorEntry(final IdeNode node) {
        if (node == null || Utils.isNothing(node.getEditorClass()))
            return null;

        final PanelEntry open = findEditorEntry(node);

        if (open != null && open._panel.keepAlive())
            return open;

        final IdePanel panel = getPanel(node.getEditorClass());

        if (panel == null)
            return null;

        return new PanelEntry(panel, node.getTitle(), getIcon(node.getIconPath()), node,
                getCommands(node), true);
    }

    /**
     * The node commands (plugin type 4) that belong to the node.
     */
    private List<App> getCommands(final IdeNode node) {
        final List<App> commands = IdeConfig.instance().getApps(node, App.NODE_PLUGIN);

        return commands != null && !commands.isEmpty() ? commands : null;
    }

    /**
     * The panel for the class name: the one made before, or a new one while that is kept alive in
     * an open tab.
     */
    private IdePanel getPanel(final String className) {
        IdePanel panel = _panels.get(className);

        if (panel != null && !(panel.keepAlive() && findEntry(_entries, panel) != null))
            return panel;

        try {
            final IdePanel newPanel = ObjectFactory.instance().get(className, null, IdePanel.class, true);

            if (panel == null)
                _panels.put(className, newPanel);

            return newPanel;
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(3, this,
                    IdeResource.ERROR_CREATING_PLUGIN.getValue(), ex);

            return null;
        }
    }

    private PanelEntry findEditorEntry(final IdeNode node) {
        for (PanelEntry entry : _entries) {
            if (entry._editor && entry._node == node)
                return entry;
        }

        return null;
    }

    private PanelEntry findEntry(final IdePanel panel) {
        return panel != null ? findEntry(_entries, panel) : null;
    }

    private static PanelEntry findEntry(final List<PanelEntry> entries, final IdePanel panel) {
        for (PanelEntry entry : entries) {
            if (entry._panel == panel)
                return entry;
        }

        return null;
    }

    // ------------------------------------------------------------------ helpers

    private Object getIcon(final String path) {
        if (Utils.isNothing(path))
            return null;

        if (_imageLocator == null)
            _imageLocator = ObjectFactory.instance().get(ImageLocator.class.getName(), null,
                    ImageLocator.class, false);

        return _imageLocator != null ? _imageLocator.get(path) : null;
    }

    private IdeModel getIdeModel() {
        return (IdeModel) StorageManager.instance().getProperty(IdeModel.class.getName());
    }

    /**
     * Registers the root node with the controller, so that views show its current node.
     */
    private void bindRoot(final Model root) {
        _boundRoot = rebind(_boundRoot, root);
    }

    /**
     * Registers the current node with the controller, so that its editor shows and edits its
     * attributes.
     */
    private void bindNode(final Model node) {
        _boundNode = rebind(_boundNode, node);
    }

    private Model rebind(final Model oldModel, final Model newModel) {
        if (oldModel == newModel || _view == null || _view.getController() == null)
            return oldModel == newModel ? oldModel : null;

        final Controller controller = _view.getController();
        final Model master = controller.getMasterModel();

        if (oldModel != null) {
            if (master != null)
                master.removeSubModel(oldModel);

            controller.unRegisterModel(oldModel);
        }

        if (newModel != null) {
            if (master != null)
                master.addSubModel(newModel);

            controller.registerModel(newModel);
        }

        return newModel;
    }
}
