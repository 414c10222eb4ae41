/*
 * Provides the Swing editor for a folder node: a toolbar with a rename button, a sort button whose
 * drop-down menu holds four sort items, and a rename prompt. createToolBar creates these controls.
 * registerControls and unRegisterControls hand the same five controls to the controller adapter or
 * take them back, and rename collects a new name and passes it to the adapter's doRename. The
 * adapter is created without an IDE controller adapter; init supplies one when it is still
 * missing. createToolBar has to run before registerControls, otherwise the fields it passes are
 * still null.
 */
package com.solnolix.ide.node.file.view.swing;

import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.controller.CommonControllerAdapter;
import com.solnolix.ide.node.common.view.swing.ContainerNodeEditorSwing;
import com.solnolix.ide.node.file.controller.FolderNodeEditorControllerAdapter;
import com.solnolix.ide.node.file.resource.FileNodeResource;
import com.solnolix.ide.node.file.view.FolderNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.view.View;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.swing.common.ImageLocatorSwing;
import com.solnolix.ui.swing.common.TButton;
import com.solnolix.ui.swing.common.TTextField;
import com.solnolix.ui.swing.common.TToolBar;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;

/**
 * Implements {@link FolderNodeEditor}.
 */
public class FolderNodeEditorSwing extends ContainerNodeEditorSwing implements FolderNodeEditor
{
  /**
   * Sort by name menu item.
   */
  private JMenuItem _sortByNameMenuItem;

  /**
   * Sort by type menu item.
   */
  private JMenuItem _sortByTypeMenuItem;

  /**
   * Sort by size menu item.
   */
  private JMenuItem _sortBySizeMenuItem;

  /**
   * Sort by date menu item.
   */
  private JMenuItem _sortByDateMenuItem;

  /**
   * Rename button.
   */
  private TButton _renameButton;

  /**
   * Add post buttons.
   * <p>
   *
   * @param mainToolbar main tool bar.
   */
  public void addPostButtons(TToolBar mainToolbar)
  {
  }

  /**
   * Add pre buttons.
   *
   * @param mainToolbar main tool bar.
   */
  public void addPreButtons(TToolBar mainToolbar)
  {
    // standard controls for folders
    _renameButton = mainToolbar.addButton("renamefoldercmd", "", null,
                                          ImageLocatorSwing.getIcon(FileNodeResource.RENAME_ICON.getValue()), null,
                                          FileNodeResource.RENAME_FOLDER_TOOLTIP.getValue(), null,
                                          0, true);

    // The separator closes the pre-button group, so the sort button that createToolBar adds next
    // sits after it.
    mainToolbar.addSeparator();
  }

  /**
   * @see FolderNodeEditor
   */
  @Override
  public CommonControllerAdapter createControllerAdapter()
  {
    // The adapter is created with no arguments; init attaches the IDE controller adapter
    // afterwards.
    return new FolderNodeEditorControllerAdapter();
  }

  /**
   * Create tool bar.
   *
   * @return tool bar.
   */
  public TToolBar createToolBar()
  {
    final TToolBar mainToolbar = new TToolBar();

    // Collects the four sort items, which are later given to the sort button as its drop-down
    // menu.
    List<JMenuItem> menuItems = new ArrayList<JMenuItem>();

    _sortByNameMenuItem = new JMenuItem(FileNodeResource.SORT_BY_NAME_TITLE.getValue());
    _sortByNameMenuItem.setName("sortbynamecmd");
    menuItems.add(_sortByNameMenuItem);

    _sortByTypeMenuItem = new JMenuItem(FileNodeResource.SORT_BY_TYPE_TITLE.getValue());
    _sortByTypeMenuItem.setName("sortbytypecmd");
    menuItems.add(_sortByTypeMenuItem);

    _sortBySizeMenuItem = new JMenuItem(FileNodeResource.SORT_BY_SIZE_TITLE.getValue());
    _sortBySizeMenuItem.setName("sortbysizecmd");
    menuItems.add(_sortBySizeMenuItem);

    _sortByDateMenuItem = new JMenuItem(FileNodeResource.SORT_BY_DATE_TITLE.getValue());
    _sortByDateMenuItem.setName("sortbydatecmd");
    menuItems.add(_sortByDateMenuItem);

    // This call order sets the toolbar layout: pre buttons (rename and a separator), the sort
    // button, post buttons, a spacer and finally a horizontal separator.
    addPreButtons(mainToolbar);

    // The "menu" argument and the menuItems list attach the four sort items to this button.
    mainToolbar.addButton("sortbycmd", "", "menu",
                          ImageLocatorSwing.getIcon(IdeResource.SORT_ICON.getValue()),
                          null, FileNodeResource.SORT_BY_TOOLTIP.getValue(),
                          menuItems, 0, true);

    // addPostButtons adds nothing in this class; because it is public and called here, an override
    // places its buttons right after the sort button.
    addPostButtons(mainToolbar);

    mainToolbar.addSpacer();

    mainToolbar.addHorizSeparator(0);

    // The toolbar is installed on the editor and also returned to the caller.
    setToolBar(mainToolbar);

    return mainToolbar;
  }

  /**
   * Initializes the view.
   *
   * @param parentView          parent view.
   * @param node                file node.
   * @param ide                 ide controller adapter.
   * @throws Exception if something goes wrong.
   */
  public void init(View parentView, final IdeNode node, final IdeControllerAdapter ide) throws Exception
  {
    super.init(parentView, node, ide);

    // The IDE adapter is set only when the controller adapter has none, so an adapter that already
    // holds one keeps it.
    if (((FolderNodeEditorControllerAdapter) getControllerAdapter()).getIdeControllerAdapter() == null)
      ((FolderNodeEditorControllerAdapter) getControllerAdapter()).setIdeControllerAdapter(ide);
  }

  /**
   * Register controls.
   *
   * @param parentView view which has this editor.
   */
  public void registerControls(View parentView)
  {
    // Each control registered here needs a matching removeComponent in unRegisterControls, and
    // both methods list the same five controls before calling the parent class.
    getControllerAdapter().addComponent(parentView, _renameButton);
    getControllerAdapter().addComponent(parentView, _sortByNameMenuItem);
    getControllerAdapter().addComponent(parentView, _sortByTypeMenuItem);
    getControllerAdapter().addComponent(parentView, _sortBySizeMenuItem);
    getControllerAdapter().addComponent(parentView, _sortByDateMenuItem);

    super.registerControls(parentView);
  }

  /**
   * Rename the node.
   */
  public void rename()
  {
    // A fresh input field, prefilled with the node's current name, is built on every call.
    final TTextField input = new TTextField();

    input.setText(((FolderNodeEditorControllerAdapter) getControllerAdapter()).getNode().getName());

    ActionListener feedback = new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Only the "OK" command renames, using the field text at that moment; any other command
        // leaves the node unchanged.
        if (e.getActionCommand().equals("OK"))
          ((FolderNodeEditorControllerAdapter) getControllerAdapter()).doRename(input.getText());

      }
    };

    // Hands the input field and the feedback listener to the shared handler in INPUT mode; the
    // rename itself happens only inside the listener.
    DefaultOptionsHandler.instance().handleOptions(null,
                                                   FileNodeResource.RENAME_TO_TITLE.getValue(),
                                                   DefaultOptionsHandler.INPUT,
                                                   input,
                                                   feedback);

  }

  /**
   * Unregister controls.
   *
   * @param parentView view which has this editor.
   */
  public void unRegisterControls(View parentView)
  {
    // Removes exactly the controls that registerControls added, before the parent class removes
    // its own.
    getControllerAdapter().removeComponent(parentView, _renameButton);
    getControllerAdapter().removeComponent(parentView, _sortByNameMenuItem);
    getControllerAdapter().removeComponent(parentView, _sortByTypeMenuItem);
    getControllerAdapter().removeComponent(parentView, _sortBySizeMenuItem);
    getControllerAdapter().removeComponent(parentView, _sortByDateMenuItem);

    super.unRegisterControls(parentView);
  }
}
