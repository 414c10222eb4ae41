package com.solnolix.ide.view;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.security.view.LoginDialog;

import java.util.List;

/**
 * The interface IdeView defines the standard functionality for the IDE main
 * View.
 * 
 */
public interface IdeView {
  /**
   * Logout.
   */
  void logout();

  /**
   * Exit.
   */
  void exit();

  /**
   * Creates the UI.
   */
  void prepareUi();

  /**
   * Asks user to provide user name, password etc.
   * 
   * @param dialog
   *          the dialog object
   */
  void showLogin(LoginDialog<?> dialog);

  /**
   * Updates the panels with provided panel names.
   * 
   * @param panelNames
   *          the panel names
   */
  void updatePanels(List<IdePanel.IdePanelInfo> panelNames);

  /**
   * Selects the panel.
   * 
   * @param tab
   *          the panel
   */
  void selectApp(IdePanel.IdePanelInfo tab);

  /**
   * Updates the controls.
   * 
   * @param node
   *          the node
   */
  void updateControls(IdeNode node);

  /**
   * Puts the view back on the screen.
   * 
   */
  void showUi();

  /**
   * Goes to the default tree node.
   */
  void goHome();

  /**
   * Display node.
   */
  void displayNode();

  /**
   * Refresh node.
   */
  void refreshNode();

  /**
   * Refresh node.
   * 
   * @param node
   *          the node
   * @param pathId
   *          the path id
   */
  void refreshNode(IdeNode node, String pathId);

  /**
   * Select node.
   * 
   * @param node
   *          the node
   */
  void selectNode(IdeNode node);

  /**
   * Delete node.
   */
  void deleteNode();

  /**
   * Confirm delete node.
   * 
   * @param node
   *          the node
   */
  void confirmDeleteNode(IdeNode node);

  /**
   * Cut node.
   */
  void cutNode();

  /**
   * Confrim cut node.
   * 
   * @param node
   *          the node
   */
  void confirmCutNode(IdeNode node);

  /**
   * Copy node.
   */
  void copyNode();

  /**
   * Paste node.
   */
  void pasteNode();

  /**
   * Close node.
   */
  void closeNode();

  /**
   * Close node.
   * 
   * @param ideNode
   *          the ide node
   */
  void closeNode(IdeNode ideNode);

  /**
   * Adds the node.
   * 
   * @param ideNode
   *          the ide node
   * @param panelsToReplace
   *          the new panels to replace
   */
  void addNode(IdeNode ideNode, int panelsToReplace);

  /**
   * Notify.
   * 
   * @param title
   *          the title
   * @param text
   *          the text
   */
  void notify(String title, String text);

  /**
   * Remove current tab.
   */
  void removeCurrentApp();

  /**
   * Builds and shows the view, then starts the login.
   */
  void init() throws Exception;

  /**
   * Shows the about box.
   */
  void about();

  /**
   * Shows the settings.
   */
  void preference();

  /**
   * Updates the plugin commands of the tool bar.
   */
  void updatePlugins();
}
