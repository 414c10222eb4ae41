/*
 * Builds and drives the Swing editor for an alias node: a toolbar with a save button above a
 * two-column form of labelled fields for name, driver pattern, JDBC, metadata and ETL drivers,
 * connector, connection parameters, properties, user, password, init SQL and a connection test
 * widget. The constructor creates the controller adapter, the toolbar and the form. init then
 * fills the combo models, binds the node, and subscribes this panel to the DriverPatternUnit held
 * by the LocalUnitLoader in StorageManager. From then on, property changes on that unit rebuild
 * the driver pattern combo until deactivate unsubscribes it. registerControls and
 * unRegisterControls hand the input fields and the save button to the controller adapter, and
 * updateControls enables saving from the adapter's dirty flag.
 */
package com.solnolix.ide.node.alias.view.swing;

import com.solnolix.etl.common.ConnectionParamsProvider;
import com.solnolix.ext.loader.LocalUnitLoader;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.driverpattern.DriverPatternUnit;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.controller.AliasControllerAdapter;
import com.solnolix.ide.node.alias.resource.AliasResource;
import com.solnolix.ide.node.alias.ui.swing.ConnectionParamsEditor;
import com.solnolix.ide.node.alias.view.AliasNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.common.ConnectorListProvider;
import com.solnolix.ide.ui.common.DriverListProvider;
import com.solnolix.ide.ui.common.MetadataListProvider;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.testconnection.ui.swing.TestConnectionSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.swing.codeeditor.CodeEditor;
import com.solnolix.ui.swing.codeeditor.CodeEditorPanel;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.KeyValueComboBox;
import com.solnolix.ui.swing.common.SwingUtils;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

@SuppressWarnings("serial")
public class AliasNodeEditorSwing extends IdeContentPanel implements AliasNodeEditor,
        PropertyChangeListener {
    /**
     * Created disabled in createToolBar; only updateControls turns it on, when the controller
     * adapter reports unsaved changes.
     */
    private JButton _saveButton;
    private TTextField _nameField;
    /**
     * A plain JComboBox whose model is replaced from the DriverPatternUnit's select list in init
     * and again on every property change from that unit.
     */
    private JComboBox _driversComboBox;
    private KeyValueComboBox _etlDriverClassField;
    private TTextField _jdbcDriverField;
    private KeyValueComboBox _metadataDriverField;
    private KeyValueComboBox _connectorField;
    /**
     * Gives the form a label panel and a params panel, laid out in separate grid columns. Only its
     * URL field is registered with the controller adapter, and updateConnectionControl
     * re-initialises it from the current node.
     */
    private ConnectionParamsEditor _connectionField;
    private TTextField _propsField;
    private TTextField _userIdField;
    private JPasswordField _passwordField;
    /**
     * The editor inside the CodeEditorPanel built in getDetailsPanel; the panel is what gets laid
     * out, while this editor is what gets enabled and registered.
     */
    private CodeEditor _initSqlField;
    private TestConnectionSwing _testConnectionSwing;
    /**
     * updateConnectionControl and updateControls check this for null before using it.
     */
    private AliasControllerAdapter _controllerAdapter = null;

    /**
     * The toolbar goes in the NORTH slot and the form fills CENTER; the adapter is created first
     * and bound to this view.
     */
    public AliasNodeEditorSwing() {
        super(new BorderLayout());
        _controllerAdapter = new AliasControllerAdapter(this);
        add(createToolBar(), BorderLayout.NORTH);
        add(getDetailsPanel(), BorderLayout.CENTER);
    }

    @Override
    public TToolBar createToolBar() {
        TToolBar toolbar = new TToolBar();

        // Supplies both an enabled and a disabled icon, so the button keeps a distinct look while
        // it stays disabled.
        _saveButton = toolbar.addButton("savealias", "", null, ImageLocatorSwing
                        .getIcon(IdeResource.SAVE_ICON.getValue()),
                ImageLocatorSwing
                        .getIcon(IdeResource.SAVE_DISABLED_ICON.getValue()),
                AliasResource.SAVE_ALIAS.getValue(), null, 0, true);

        _saveButton.setEnabled(false);

        toolbar.addSeparator();

        toolbar.addSpacer();

        toolbar.addHorizSeparator(0);

        toolbar.setHasComponents(false);

        // Registers the toolbar with the parent panel and also returns it to the caller.
        setToolBar(toolbar);

        return toolbar;
    }

    /**
     * Undoes the subscription made in init, so the unit stops rebuilding this panel's combo after
     * it is put away, and clears the connection parameter editor. It expects init to have run
     * first, since _connectionField and the listener pairing come from there.
     */
    public void deactivate(View view) {
        DriverPatternUnit unit = getDriverPatternUnit(view);
        unit.removePropertyChangeListener(this);

        _connectionField.clear();
    }

    /**
     * Refreshes the UI before moving focus to the name field, so focus lands on current content.
     */
    public void display() {
        updateUi();

        SwingUtils.requestFocus(_nameField);
    }

    /**
     * Returns null: this editor names no common property.
     */
    public String getCommonPropertyName() {
        return null;
    }

    public PluginControllerAdapter getControllerAdapter() {
        return _controllerAdapter;
    }

    /**
     * Lays the fields out in a GridBagLayout. Labels sit in column 0 with weightx 0, and fields
     * sit in column 1 with weightx 1.0, so only the fields take up extra width. Each label uses
     * row and each field uses row++, which puts a pair on one line. For example, the name label
     * and field both go on row 0, and the driver pair then goes on row 1.
     */
    private JPanel getDetailsPanel() {
        JPanel detailsPanel = new JPanel(new GridBagLayout());

        JLabel nameLabel = new JLabel(AliasResource.ALIAS_NAME_LABEL.getValue());
        nameLabel.setFont(UiStyleSwing.LABEL_FONT);
        _nameField = new TTextField(new TextConstraints(false, -1, -1));
        _nameField.setName("nodename");

        JLabel driverLabel = new JLabel(AliasResource.DRIVER_LABEL.getValue());
        driverLabel.setFont(UiStyleSwing.LABEL_FONT);
        _driversComboBox = new JComboBox();
        _driversComboBox.setName("alldrivers");

        JLabel jdbcDriverLabel = new JLabel(AliasResource.JDBC_DRIVER_LABEL.getValue());
        jdbcDriverLabel.setFont(UiStyleSwing.LABEL_FONT);
        _jdbcDriverField = new TTextField();
        _jdbcDriverField.setName("jdbc");

        JLabel metadataDriverLabel = new JLabel(AliasResource.METADATA_DRIVER_LABEL.getValue());
        metadataDriverLabel.setFont(UiStyleSwing.LABEL_FONT);
        _metadataDriverField = new KeyValueComboBox();
        _metadataDriverField.setName("metadata");

        JLabel etlDriverLabel = new JLabel(AliasResource.ETL_DRIVER_LABEL.getValue());
        etlDriverLabel.setFont(UiStyleSwing.LABEL_FONT);
        _etlDriverClassField = new KeyValueComboBox();
        _etlDriverClassField.setName("etl");

        JLabel connectorLabel = new JLabel(AliasResource.CONNECTOR_LABEL.getValue());
        connectorLabel.setFont(UiStyleSwing.LABEL_FONT);
        _connectorField = new KeyValueComboBox();
        _connectorField.setName("connector");

        _connectionField = new ConnectionParamsEditor();
        _connectionField.getUrlField().setName("url");

        JLabel propJLabel = new JLabel(AliasResource.PROPS_LABEL.getValue());
        propJLabel.setFont(UiStyleSwing.LABEL_FONT);
        _propsField = new TTextField();
        _propsField.setName("properties");

        JLabel userIdLabel = new JLabel(AliasResource.USER_LABEL.getValue());
        userIdLabel.setFont(UiStyleSwing.LABEL_FONT);
        _userIdField = new TTextField();
        _userIdField.setName("userid");

        JLabel passwordLabel = new JLabel(AliasResource.PASSWORD_LABEL.getValue());
        passwordLabel.setFont(UiStyleSwing.LABEL_FONT);
        _passwordField = new JPasswordField();
        _passwordField.setName("password");

        JLabel initSqlLabel = new JLabel(AliasResource.INIT_SQL_LABEL.getValue());
        initSqlLabel.setFont(UiStyleSwing.LABEL_FONT);
        // Builds an SQL-highlighting editor with a preferred size of 600 by 100. Antialiasing
        // comes from the stored "codeeditor.useantialiasing" property and defaults to false when
        // that property is unset.
        CodeEditorPanel editorPanel = new CodeEditorPanel("initsql",
                RSyntaxTextAreaParserType.SQL.getName(),
                new Dimension(600, 100), null, false, false, false, false,
                StorageManager.instance().getBooleanProperty("codeeditor.useantialiasing", false),
                false, false);
        _initSqlField = editorPanel.getCodeEditor();

        JLabel testConnectionLabel = new JLabel(AliasResource.TEST_CONNECTION_LABEL.getValue());
        testConnectionLabel.setFont(UiStyleSwing.LABEL_FONT);
        _testConnectionSwing = new TestConnectionSwing();

        // Shared row counter for the grid; it ends at the row after the test connection widget,
        // where the filler goes.
        int row = 0;

        detailsPanel.add(
                nameLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _nameField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                driverLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _driversComboBox,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                jdbcDriverLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _jdbcDriverField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                metadataDriverLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _metadataDriverField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                etlDriverLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _etlDriverClassField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                connectorLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _connectorField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        // The connection editor's label and params panels fill BOTH ways with no top inset, unlike
        // the other rows; the params panel also has no right inset.
        detailsPanel.add(
                _connectionField.getLabelPanel(),
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new java.awt.Insets(0, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _connectionField.getParamsPanel(),
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.BOTH,
                        new java.awt.Insets(0, 5, 0, 0), 0, 0));

        detailsPanel.add(
                propJLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _propsField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                userIdLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _userIdField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                passwordLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _passwordField,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        // Anchored NORTHWEST so the label stays level with the top of the taller SQL editor rather
        // than centred beside it.
        detailsPanel.add(
                initSqlLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                editorPanel,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                testConnectionLabel,
                new GridBagConstraints(0, row, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        detailsPanel.add(
                _testConnectionSwing,
                new GridBagConstraints(1, row++, 1, 1, 1.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new java.awt.Insets(5, 5, 0, 5), 0, 0));

        // filler that takes up the remaining vertical space
        detailsPanel.add(new JPanel(), new GridBagConstraints(0, row, 2, 1, 1.0,
                1.0, GridBagConstraints.SOUTHWEST,
                GridBagConstraints.BOTH, new java.awt.Insets(5, 5, 0, 5), 0, 0));

        return detailsPanel;
    }

    /**
     * Ignores the view argument. It reads the LocalUnitLoader stored in the StorageManager
     * singleton under that class's name and asks it for the DriverPattern unit. A value of another
     * type under that key would throw ClassCastException at the cast.
     */
    private DriverPatternUnit getDriverPatternUnit(View view) {
        LocalUnitLoader unitLoader = (LocalUnitLoader) StorageManager.instance()
                .getProperty(LocalUnitLoader.class.getName());

        return unitLoader.getUnit(DriverPattern.class);
    }

    /**
     * This editor always presents exactly one panel.
     */
    public int getNumberOfPanels() {
        return 1;
    }

    /**
     * Binds the editor to a node. The IDE controller adapter is set first so the alias adapter can
     * reach the current node later. The node is cast both to ConnectionParamsProvider and to
     * AliasNode, so it must be both, or a ClassCastException stops init partway through. The
     * listener is added only after the combo models are in place.
     */
    public void init(View view, IdeNode ideNode,
                     IdeControllerAdapter ideControllerAdapter) throws Exception {
        _controllerAdapter.setIdeControllerAdapter(ideControllerAdapter);

        DriverPatternUnit unit = getDriverPatternUnit(view);

        _driversComboBox.setModel(new KeyValueComboBoxModel(unit.getSelect()));
        // Index -1 leaves no driver pattern selected at first, whatever the model's list holds.
        _driversComboBox.setSelectedIndex(-1);

        // The ETL driver, metadata driver and connector combos each get a fresh model from their
        // own list provider on every init.
        _etlDriverClassField.setModel(new KeyValueComboBoxModel(new DriverListProvider()));

        _metadataDriverField.setModel(new KeyValueComboBoxModel(new MetadataListProvider()));

        _connectorField.setModel(new KeyValueComboBoxModel(new ConnectorListProvider()));

        // The test widget reads its connection parameters straight from the node through this
        // interface.
        _testConnectionSwing.setConnectionParamsProvider((ConnectionParamsProvider) ideNode);

        _connectionField.init((AliasNode) ideNode, this);

        // Matched by removePropertyChangeListener in deactivate; skipping that call would keep
        // this panel subscribed to the shared unit.
        unit.addPropertyChangeListener(this);

        // Every input, including the driver pattern combo, follows the node's editable flag; the
        // save button and test widget are not touched here.
        _nameField.setEnabled(ideNode.isEditable());
        _etlDriverClassField.setEnabled(ideNode.isEditable());
        _jdbcDriverField.setEnabled(ideNode.isEditable());
        _metadataDriverField.setEnabled(ideNode.isEditable());
        _connectorField.setEnabled(ideNode.isEditable());
        _connectionField.setEnabled(ideNode.isEditable());
        _propsField.setEnabled(ideNode.isEditable());
        _userIdField.setEnabled(ideNode.isEditable());
        _passwordField.setEnabled(ideNode.isEditable());
        _initSqlField.setEnabled(ideNode.isEditable());
        _driversComboBox.setEnabled(ideNode.isEditable());
    }

    /**
     * Returns false, so the editor does not ask to be kept once it is no longer shown.
     */
    public boolean keepAlive() {
        return false;
    }

    /**
     * Casts the event source to DriverPatternUnit, the only source this panel subscribes to, and
     * swaps in a new model built from its current select list. Unlike init, it does not reset the
     * selected index afterwards.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        DriverPatternUnit unit = (DriverPatternUnit) evt.getSource();

        _driversComboBox.setModel(new KeyValueComboBoxModel(unit.getSelect()));
    }

    /**
     * Hands each input and the save button to the controller adapter after the parent's
     * registration. The connection editor is represented only by its URL field, and the test
     * connection widget is not registered. The adapter's own adapters are added last.
     */
    @Override
    public void registerControls(View view) {
        super.registerControls(view);
        _controllerAdapter.addComponent(view, _nameField);
        _controllerAdapter.addComponent(view, _etlDriverClassField);
        _controllerAdapter.addComponent(view, _jdbcDriverField);
        _controllerAdapter.addComponent(view, _metadataDriverField);
        _controllerAdapter.addComponent(view, _connectorField);
        _controllerAdapter.addComponent(view, _connectionField.getUrlField());
        _controllerAdapter.addComponent(view, _propsField);
        _controllerAdapter.addComponent(view, _userIdField);
        _controllerAdapter.addComponent(view, _passwordField);
        _controllerAdapter.addComponent(view, _initSqlField);
        _controllerAdapter.addComponent(view, _saveButton);
        _controllerAdapter.addComponent(view, _driversComboBox);
        _controllerAdapter.addControllerAdapters(view);
    }

    /**
     * Removes the same set of components that registerControls adds, then the adapter's adapters;
     * only the order of the drivers combo and save button differs.
     */
    @Override
    public void unRegisterControls(View view) {
        super.unRegisterControls(view);
        _controllerAdapter.removeComponent(view, _nameField);
        _controllerAdapter.removeComponent(view, _etlDriverClassField);
        _controllerAdapter.removeComponent(view, _jdbcDriverField);
        _controllerAdapter.removeComponent(view, _metadataDriverField);
        _controllerAdapter.removeComponent(view, _connectorField);
        _controllerAdapter.removeComponent(view, _connectionField.getUrlField());
        _controllerAdapter.removeComponent(view, _propsField);
        _controllerAdapter.removeComponent(view, _userIdField);
        _controllerAdapter.removeComponent(view, _passwordField);
        _controllerAdapter.removeComponent(view, _initSqlField);
        _controllerAdapter.removeComponent(view, _driversComboBox);
        _controllerAdapter.removeComponent(view, _saveButton);
        _controllerAdapter.removeControllerAdapters(view);
    }

    /**
     * Re-initialises the connection parameter editor from the IDE controller's current node, cast
     * to AliasNode, and re-applies that node's editable flag. invalidate and revalidate then make
     * Swing recompute the layout, since the params panel may now hold different components.
     */
    public void updateConnectionControl() {
        if (_controllerAdapter != null) {
            AliasNode node = (AliasNode) _controllerAdapter
                    .getIdeControllerAdapter().getCurrentNode();

            _connectionField.init(node, this);
            _connectionField.setEnabled(node.isEditable());

            invalidate();
            revalidate();
        }
    }

    /**
     * Save is enabled only when an adapter exists and it reports unsaved changes; otherwise it is
     * disabled.
     */
    public void updateControls() {
        _saveButton.setEnabled(_controllerAdapter != null
                && _controllerAdapter.isDirty());
    }

    /**
     * Returns the given node unchanged, so callers always get their input back with no checks
     * applied.
     */
    public IdeNode validate(IdeNode ideNode) {
        // Nothing to validate
        return ideNode;
    }
}
