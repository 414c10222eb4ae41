/*
 * Builds the Swing editor for an ETL export/import scenario: a toolbar with new, open, save,
 * save-as and run buttons plus an action selector, a form of scenario options, and a log tab
 * underneath. The constructor assembles the toolbar and form first and only then creates the
 * controller adapter, handing it this panel. The adapter is the single channel to the rest of the
 * program: registerControls and unRegisterControls attach and detach every input control, and the
 * confirm, log and info methods are the callbacks through which it asks the view to show dialogs
 * or results. Visibility of the destination-side options is driven entirely by actionChanged.
 */
package com.solnolix.ide.plugin.etlexportimport.view.swing;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.plugin.etlexportimport.controller.EtlExportImportControllerAdapter;
import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportModel;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.plugin.etlexportimport.ui.swing.DbObjectsListEditor;
import com.solnolix.ide.plugin.etlexportimport.ui.swing.SelectAliasNameFieldSwing;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImport;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.ide.ui.swing.ContentPanel;
import com.solnolix.ide.view.swing.IdeContentPanel;
import com.solnolix.ide.widget.logviewer.ui.swing.LogViewerSwing;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.KeyValueComboBoxModel;
import com.solnolix.ui.common.TextConstraints;
import com.solnolix.ui.swing.codeeditor.RSyntaxTextAreaParserType;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.KeyValueComboBox;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TSplitPane;
import com.solnolix.ui.swing.common.TTabbedPane;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;
import com.solnolix.ui.swing.common.UiStyleSwing;
import com.solnolix.ui.swing.listeditor.ListEditor;
import com.solnolix.util.Utils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;

/**
 * The ETL export/import scenario editor
 */
public class EtlExportImportSwing extends IdeContentPanel
   implements EtlExportImport
{
   private TButton _runButton;
   private TButton _openButton;
   private TButton _newButton;
   private TButton _saveButton;
   private TButton _saveAsEtlButton;
   private TTextField _scenarioNameField;
   /**
    * Filled from EtlExportImportModel.getActions() in createToolBar; its selection is the action
    * code that actionChanged later receives.
    */
   private KeyValueComboBox _actionCb;
   private ListEditor _dbObjectsList;
   private SelectAliasNameFieldSwing _destinationField;
   private JCheckBox _doNotUseSpCb;
   private JLabel _dLabel;
   private JCheckBox _createIndexesCb;
   private JLabel _suffixLabel;
   private TTextField _suffixField;
   private JCheckBox _deleteBeforeCb;
   private JCheckBox _ignoreErrorCb;
   private JCheckBox _parallelExtractCb;
   private JCheckBox _streamCb;
   private JCheckBox _persistCb;
   private JCheckBox _commitEachBlockCb;
   private LogViewerSwing _log;
   private JPanel _infoPanel;
   private JLabel _infoLabel;
   /**
    * Separator captured right after the run button so updateInfoPanel can show or hide it in step
    * with _infoPanel.
    */
   private Component _infoSeparator;

   /**
    * Final and assigned last in the constructor, so every control field above is already non-null
    * by the time the adapter is built around this view.
    */
   private final EtlExportImportControllerAdapter _controllerAdapter;

   /**
    * Constructor.
    */
   public EtlExportImportSwing()
   {
      // The toolbar must be built before the main panel only in the sense that both must exist
      // before the adapter below; createToolBar also registers the toolbar through setToolBar.
      super(new BorderLayout());

      add(createToolBar(), BorderLayout.NORTH);
      add(createMainPanel(), BorderLayout.CENTER);
      // Created after both add calls, so if the adapter reads any control while it is constructed
      // it finds it already set.
      _controllerAdapter = new EtlExportImportControllerAdapter(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void actionChanged(int action)
   {
      // the destination options are shown only for action 2
      _createIndexesCb.setVisible(action == 2);
      // Every destination-side control, labels included, follows the same action == 2 test; for
      // example action 1 hides all eleven of them, while _parallelExtractCb is never touched here
      // and stays visible for every action. Swing components start visible, so until this method
      // is first called these controls show whatever the combo holds.
      _suffixLabel.setVisible(action == 2);
      _suffixField.setVisible(action == 2);
      _destinationField.setVisible(action == 2);
      _deleteBeforeCb.setVisible(action == 2);
      _ignoreErrorCb.setVisible(action == 2);
      _dLabel.setVisible(action == 2);
      _streamCb.setVisible(action == 2);
      _persistCb.setVisible(action == 2);
      _doNotUseSpCb.setVisible(action == 2);
      _commitEachBlockCb.setVisible(action == 2);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void close(View view)
   {
      // Releasing the view is left entirely to the adapter; the panel itself keeps no per-view
      // state to clear.
      _controllerAdapter.free(view);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void confirmExecute(String question)
   {
      // The dialog is modal, so this blocks until answered; only YES runs the scenario, while NO
      // or closing the window (CLOSED_OPTION) returns without doing anything.
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, question,
         SystemConfig.instance().getTitle("Data Explorer"),
         JOptionPane.YES_NO_OPTION))
         _controllerAdapter.execute();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void confirmNew(String question)
   {
      // Same pattern as confirmExecute: the adapter starts a new scenario only on YES, so a NO or
      // a closed dialog keeps the current one untouched.
      if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, question,
         SystemConfig.instance().getTitle("Data Explorer"),
         JOptionPane.YES_NO_OPTION))
         _controllerAdapter.createNew();
   }

   /**
    * Creates the main panel.
    *
    * @return the main panel
    */
   private TSplitPane createMainPanel()
   {
      // Created first so that _log is set before it is placed in the tab and before updateLog can
      // be called.
      _log = new LogViewerSwing("etlexportimport", RSyntaxTextAreaParserType.NONE.getName());

      // Wrapper panel that exists to carry the matte border set further down around the form.
      final JPanel panel = new JPanel(new BorderLayout());
      panel.add(createModelPanel(), BorderLayout.CENTER);

      final TSplitPane splitPanel = new TSplitPane(JSplitPane.VERTICAL_SPLIT);
      splitPanel.setContinuousLayout(true);
      // The form gets the top 400 pixels and the log tab takes the remainder; continuous layout
      // repaints both while the divider is dragged.
      splitPanel.setDividerLocation(400);
      splitPanel.setDividerSize(5);
      splitPanel.setBorder(new EmptyBorder(3, 5, 3, 5));

      final TTabbedPane tabbedPane = new TTabbedPane();
      // The log viewer is the only tab, so the bottom half shows just the scenario log.
      tabbedPane.addTab(EtlExportImportResource.LOG_TITLE.getValue(), _log);

      splitPanel.setTopComponent(panel);
      splitPanel.setBottomComponent(tabbedPane);

      // The border is set after the panel is placed in the split pane; Swing applies it either
      // way, so the order here does not matter.
      panel.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, UiStyleSwing.BORDER_COLOR));

      return splitPanel;
   }

   /**
    * Creates the model's panel.
    *
    * @return the model's panel
    */
   private TSplitPane createModelPanel()
   {
      // Left side holds what is exported, right side where it goes; the divider starts 500 pixels
      // from the left.
      final TSplitPane splitPanel = new TSplitPane(JSplitPane.HORIZONTAL_SPLIT);
      splitPanel.setContinuousLayout(true);
      splitPanel.setDividerLocation(500);
      splitPanel.setDividerSize(5);

      // A null border avoids a second frame inside the matte border of the enclosing panel.
      splitPanel.setBorder(null);

      final ContentPanel leftPanel = new ContentPanel(new GridBagLayout());
      final ContentPanel rightPanel = new ContentPanel(new GridBagLayout());

      final JLabel sLabel = new JLabel(EtlExportImportResource.NAME_LABEL.getValue());
      sLabel.setFont(UiStyleSwing.LABEL_FONT);

      _scenarioNameField = new TTextField();
      _scenarioNameField.setName("etlexportimportname");

      final JLabel oLabel = new JLabel(EtlExportImportResource.OBJECTS_LABEL.getValue());
      oLabel.setFont(UiStyleSwing.LABEL_FONT);

      _dbObjectsList = new DbObjectsListEditor();
      _dbObjectsList.setName("etlexportimportdbobjects");

      _parallelExtractCb = new JCheckBox(EtlExportImportResource.PARALLEL_EXTRACT_LABEL.getValue());
      _parallelExtractCb.setName("etlexportimportparallelextract");

      _dLabel = new JLabel(EtlExportImportResource.DESTINATION_LABEL.getValue());
      _dLabel.setFont(UiStyleSwing.LABEL_FONT);

      _destinationField = new SelectAliasNameFieldSwing();
      _destinationField.setName("etlexportimportdestination");

      _doNotUseSpCb = new JCheckBox(EtlExportImportResource.DO_NOT_USE_SP_LABEL.getValue());
      _doNotUseSpCb.setName("etlexportimportdonotusesp");

      _deleteBeforeCb = new JCheckBox(EtlExportImportResource.DELETE_DATA_LABEL.getValue());
      _deleteBeforeCb.setName("etlexportimportdeletebefore");

      _ignoreErrorCb = new JCheckBox(EtlExportImportResource.IGNORE_ERROR_LABEL.getValue());
      _ignoreErrorCb.setName("etlexportimportignorerror");

      _streamCb = new JCheckBox(EtlExportImportResource.STREAM_LABEL.getValue());
      _streamCb.setName("etlexportimportstream");

      _commitEachBlockCb = new JCheckBox(EtlExportImportResource.COMMIT_EACH_BLOCK_LABEL.getValue());
      _commitEachBlockCb.setName("etlexportimportcommit");

      _persistCb = new JCheckBox(EtlExportImportResource.SAVE_SOURCE_LABEL.getValue());
      _persistCb.setName("etlexportimportalwayssave");

      _createIndexesCb = new JCheckBox(EtlExportImportResource.CREATE_INDEXES_LABEL.getValue());
      _createIndexesCb.setName("etlexportimportcreateindexes");

      _suffixLabel = new JLabel(EtlExportImportResource.SUFFIX_LABEL.getValue());
      _suffixLabel.setFont(UiStyleSwing.LABEL_FONT);

      _suffixField = new TTextField();
      _suffixField.setName("etlexportimportindexsuffix");
      // With fill NONE in its grid cell the field keeps this 50 by 21 preferred size instead of
      // stretching with the column.
      _suffixField.setPreferredSize(new Dimension(50, 21));
      _suffixField.setConstraints(new TextConstraints(true, -1, 5));

      // Left column uses a two-column grid: labels in column 0 with no horizontal weight, inputs
      // in column 1 with weightx 1 so they take the spare width.
      leftPanel.add(sLabel,
         new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 0), 0, 0));
      leftPanel.add(_scenarioNameField,
         new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 0), 0, 0));
      leftPanel.add(oLabel,
         new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 0), 0, 0));
      // The objects list is the only left-side cell with weighty 1 and fill BOTH, so it absorbs
      // all extra height when the panel grows.
      leftPanel.add(_dbObjectsList,
         new GridBagConstraints(1, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
            new Insets(5, 5, 5, 0), 0, 0));
      // Grid row 2 has no component, and GridBagLayout gives an empty row zero height, so the
      // checkbox sits directly below the list while spanning both columns.
      leftPanel.add(_parallelExtractCb,
         new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

      // Column 0 of the right side is a vertical separator spanning all ten rows; it carries the
      // only vertical weight on this side, so it stretches to the panel's height and the option
      // rows stay packed at their preferred sizes.
      rightPanel.add(new JSeparator(JSeparator.VERTICAL),
         new GridBagConstraints(0, 0, 1, 10, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL,
            new Insets(0, 0, 0, 0), 0, 0));
      rightPanel.add(_dLabel,
         new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 0), 0, 0));
      rightPanel.add(_destinationField,
         new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 5), 0, 0));
      // The option checkboxes span columns 1 and 2 so their text can use the full width under the
      // destination label and field.
      rightPanel.add(_doNotUseSpCb,
         new GridBagConstraints(1, 1, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      rightPanel.add(_deleteBeforeCb,
         new GridBagConstraints(1, 2, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      rightPanel.add(_ignoreErrorCb,
         new GridBagConstraints(1, 3, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      rightPanel.add(_streamCb,
         new GridBagConstraints(1, 4, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      rightPanel.add(_commitEachBlockCb,
         new GridBagConstraints(1, 5, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      rightPanel.add(_persistCb,
         new GridBagConstraints(1, 6, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      rightPanel.add(_createIndexesCb,
         new GridBagConstraints(1, 7, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(5, 0, 0, 0), 0, 0));
      // The suffix row is the only right-side row besides the destination that splits into label
      // and field columns.
      rightPanel.add(_suffixLabel,
         new GridBagConstraints(1, 8, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 0), 0, 0));
      rightPanel.add(_suffixField,
         new GridBagConstraints(2, 8, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
            new Insets(5, 5, 0, 5), 0, 0));
      // Empty filler in the last row of the right-side grid; it takes part of the horizontal
      // weight but has no height of its own.
      rightPanel.add(new JPanel(),
         new GridBagConstraints(1, 9, 2, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

      splitPanel.setLeftComponent(leftPanel);
      splitPanel.setRightComponent(rightPanel);

      return splitPanel;
   }

   /**
    * Creates the toolbar.
    *
    * @return toolbar
    */
   public TToolBar createToolBar()
   {
      // Public, but it also calls setToolBar and reassigns every toolbar field, so calling it
      // again after construction replaces the buttons the adapter registered.
      final TToolBar toolbar = new TToolBar();

      // Each button gets a command string, an icon and a tooltip; the new button passes no
      // disabled icon, unlike the others.
      _newButton = toolbar.addButton("newexportimportscenariocmd", "", null,
         ImageLocatorSwing.getIcon(IdeResource.NEW_OBJ_ICON.getValue()), null,
         EtlExportImportResource.NEW_TOOLTIP.getValue(), null,
         5, true);

      _openButton = toolbar.addButton("openexportimportscenariocmd",
         "", null,
         ImageLocatorSwing.getIcon(IdeResource.OPEN_ICON.getValue()),
         ImageLocatorSwing.getIcon(IdeResource.OPEN_DISABLED_ICON.getValue()),
         EtlExportImportResource.OPEN_TOOLTIP.getValue(), null,
         5, true);

      _saveButton = toolbar.addButton("saveexportimportscenariocmd",
         "", null,
         ImageLocatorSwing.getIcon(IdeResource.SAVE_ICON.getValue()),
         ImageLocatorSwing.getIcon(IdeResource.SAVE_DISABLED_ICON.getValue()),
         EtlExportImportResource.SAVE_TOOLTIP.getValue(), null,
         0, true);

      toolbar.addSeparator();

      _saveAsEtlButton = toolbar.addButton("saveexportimportetlscenariocmd",
         "", null,
         ImageLocatorSwing.getIcon(IdeResource.SAVE_AS_ICON.getValue()),
         ImageLocatorSwing.getIcon(IdeResource.SAVE_AS_DISABLED_ICON.getValue()),
         EtlExportImportResource.SAVE_AS_ETL_TOOLTIP.getValue(), null,
         0, true);

      toolbar.addSeparator();

      _runButton = toolbar.addButton("runexportimportscenariocmd",
         "", null,
         ImageLocatorSwing.getIcon(EtlExportImportResource.EXECUTE_EXPORT_IMPORT_ICON.getValue()),
         ImageLocatorSwing.getIcon(EtlExportImportResource.EXECUTE_EXPORT_IMPORT_DISABLED_ICON.getValue()),
         EtlExportImportResource.RUN_TOOLTIP.getValue(), null,
         0, true);

      // Must be read right after the run button and before the info panel is added, so the
      // separator kept is the one preceding the info panel.
      _infoSeparator = toolbar.getSeparator();

      // Holds a fixed title label and a value label; updateInfoPanel fills the value and toggles
      // the whole panel.
      _infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

      _infoLabel = new JLabel();

      final JLabel l1 = new JLabel(EtlExportImportResource.INFO_LABEL_TITLE.getValue());
      l1.setFont(UiStyleSwing.LABEL_FONT);

      _infoPanel.add(l1);
      _infoPanel.add(_infoLabel);

      toolbar.addComp(_infoPanel);

      toolbar.addSeparator();

      final JLabel aLabel = new JLabel(EtlExportImportResource.ACTION_LABEL.getValue());
      aLabel.setFont(UiStyleSwing.LABEL_FONT);

      _actionCb = new KeyValueComboBox();
      _actionCb.setName("etlexportimportaction");
      _actionCb.setModel(new KeyValueComboBoxModel(EtlExportImportModel.getActions()));
      // Selects the first action so the combo never starts empty of a selection; this does not by
      // itself call actionChanged.
      _actionCb.setSelectedIndex(0);

      toolbar.addComp(aLabel, 0.0, 5);
      toolbar.addComp(_actionCb);

      toolbar.addSpacer();
      toolbar.addHorizSeparator(FlowLayout.LEFT);

      setToolBar(toolbar);

      return toolbar;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void display()
   {
      // nothing to do
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getCommonPropertyName()
   {
      // No common property is shared with other views, so null is returned.
      return null;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public PluginControllerAdapter getControllerAdapter()
   {
      // Exposes the adapter created in the constructor; the same instance is returned for the
      // panel's whole lifetime.
      return _controllerAdapter;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getErrorMessage(String value)
   {
      // Error, OK and required messages are passed through unchanged, so the caller's text is
      // shown exactly as given.
      return value;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getNumberOfPanels()
   {
      // The editor is one panel: the split form and log count as a single unit.
      return 1;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getOkMessage(String value)
   {
      return value;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getRequiredMessage(String value)
   {
      // Like getErrorMessage, no decoration is added to the required-field message.
      return value;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void init(View view, IdeNode ideNode, IdeControllerAdapter ideControllerAdapter) throws Exception
   {
      // The adapter is initialised only when it has no model yet, so a second init for the same
      // panel keeps the current scenario; the node and IDE adapter arguments are not used.
      if (_controllerAdapter.getModel() == null)
         _controllerAdapter.init(view);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean keepAlive()
   {
      // Returning false marks the view as not to be kept alive.
      return false;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void registerControls(View view)
   {
      // The superclass registers first; the controls below follow, and the controller adapters are
      // added last, after every component is known to the adapter.
      super.registerControls(view);

      // Every input control listed here must also appear in unRegisterControls; the labels, info
      // panel and log are display-only and are never registered.
      _controllerAdapter.addComponent(view, _newButton);
      _controllerAdapter.addComponent(view, _openButton);
      _controllerAdapter.addComponent(view, _saveButton);
      _controllerAdapter.addComponent(view, _saveAsEtlButton);
      _controllerAdapter.addComponent(view, _runButton);
      _controllerAdapter.addComponent(view, _scenarioNameField);
      _controllerAdapter.addComponent(view, _actionCb);
      _controllerAdapter.addComponent(view, _dbObjectsList);
      _controllerAdapter.addComponent(view, _parallelExtractCb);
      _controllerAdapter.addComponent(view, _destinationField);
      _controllerAdapter.addComponent(view, _deleteBeforeCb);
      _controllerAdapter.addComponent(view, _ignoreErrorCb);
      _controllerAdapter.addComponent(view, _streamCb);
      _controllerAdapter.addComponent(view, _persistCb);
      _controllerAdapter.addComponent(view, _createIndexesCb);
      _controllerAdapter.addComponent(view, _suffixField);
      _controllerAdapter.addComponent(view, _doNotUseSpCb);
      _controllerAdapter.addComponent(view, _commitEachBlockCb);
      // Done after all addComponent calls so the adapters see the complete set of controls for
      // this view.
      _controllerAdapter.addControllerAdapters(view);

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void unRegisterControls(View view)
   {
      // Mirrors registerControls control for control, so a control added there without a matching
      // removeComponent here stays attached to the view.
      super.unRegisterControls(view);

      _controllerAdapter.removeComponent(view, _newButton);
      _controllerAdapter.removeComponent(view, _openButton);
      _controllerAdapter.removeComponent(view, _saveButton);
      _controllerAdapter.removeComponent(view, _saveAsEtlButton);
      _controllerAdapter.removeComponent(view, _runButton);
      _controllerAdapter.removeComponent(view, _scenarioNameField);
      _controllerAdapter.removeComponent(view, _actionCb);
      _controllerAdapter.removeComponent(view, _dbObjectsList);
      _controllerAdapter.removeComponent(view, _parallelExtractCb);
      _controllerAdapter.removeComponent(view, _destinationField);
      _controllerAdapter.removeComponent(view, _deleteBeforeCb);
      _controllerAdapter.removeComponent(view, _ignoreErrorCb);
      _controllerAdapter.removeComponent(view, _streamCb);
      _controllerAdapter.removeComponent(view, _persistCb);
      _controllerAdapter.removeComponent(view, _createIndexesCb);
      _controllerAdapter.removeComponent(view, _suffixField);
      _controllerAdapter.removeComponent(view, _doNotUseSpCb);
      _controllerAdapter.removeComponent(view, _commitEachBlockCb);

      // Removed last, after each component is detached, in the reverse role of
      // addControllerAdapters.
      _controllerAdapter.removeControllerAdapters(view);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateControls()
   {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateInfoPanel(Integer limit)
   {
      // A null or negative limit hides the panel; the null test comes first so intValue is never
      // called on null. For example null or -1 hides it, 0 shows "0" and 250 shows "250".
      _infoPanel.setVisible(limit != null && limit.intValue() >= 0);
      // Reads back the visibility just set, so the separator is always in the same state as the
      // panel.
      _infoSeparator.setVisible(_infoPanel.isVisible());

      // Text is written only when visible, which also keeps toString from being called on a null
      // limit.
      if (_infoPanel.isVisible()) _infoLabel.setText(limit.toString());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateLog(String text, boolean clear)
   {
      // With clear the log is replaced by text; otherwise the current text, passed through
      // Utils.makeString, is followed by text, so each append rewrites the whole log content.
      if (clear)
         _log.setText(text);
      else
         _log.setText(Utils.makeString(_log.getText()) + text);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IdeNode validate(IdeNode node)
   {
      // No validation is done; the node passed in is returned unchanged.
      return node;
   }
}
