/*
 * Drives the connection alias editor. It reacts to values bound from the editor's controls, marks
 * the open node dirty, fills connection settings from a chosen driver template, and saves the
 * node. All of this works on the IDE controller adapter's current node and on the AliasNodeEditor
 * passed in. setIdeControllerAdapter must be called before edits or saves arrive, because
 * convertForStorage (after initialization), driverSelected and saveAlias use that adapter without
 * a null check.
 */
package com.solnolix.ide.node.alias.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.IdeControllerAdapter;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.driverpattern.DriverPattern;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.alias.view.AliasNodeEditor;
import com.solnolix.ide.resource.IdeResource;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ConvertForStorage;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.util.KeyValue;

/**
 * Alias Controller adapter
 */
public class AliasControllerAdapter extends PluginControllerAdapter {

  public final static String SAVE_ALIAS = "savealias";
  public final static String DRIVERS = "alldrivers"; 
  private AliasNodeEditor _aliasNodeEditor;
  private IdeControllerAdapter _ideControllerAdapter;

  public AliasControllerAdapter(final AliasNodeEditor aliasNodeEditor) {
    _aliasNodeEditor = aliasNodeEditor;
  }
  
  @Override
  public Object convertForStorage(final Controller controller,
      final String attrName, final Object value) {
    
    // While initializing, values pass straight through, so loading a node into the editor neither
    // marks it dirty nor refreshes the UI.
    if (isInitializing())
      return value;

    // Only attributes the current node knows, or the driver list, count as an edit; any other
    // bound value still triggers the UI refresh below.
    if (_ideControllerAdapter.getCurrentNode() != null
        && (_ideControllerAdapter.getCurrentNode()
            .attributeExists(attrName) || "alldrivers".equalsIgnoreCase(attrName))) {
      _ideControllerAdapter.getCurrentNode().setDirty(true);
    }

    _aliasNodeEditor.updateUi();

    return value;
  }
  
  @ConvertForStorage(name = DRIVERS)
  public Object driverSelected(final Controller controller,
      final String attrName, final Object value) {

    // The value is a KeyValue whose key is the chosen DriverPattern; a null key leaves the node
    // untouched.
    DriverPattern driver = (DriverPattern) ((KeyValue) value).getKey();

    if (driver == null)
      return value;

    final AliasNode currentNode = (AliasNode) _ideControllerAdapter.getCurrentNode();
    currentNode.setJdbcDriver(driver.getJdbcDriver());
    currentNode.setMetadataDriver(driver.getMetadataDriver());
    currentNode.setEtlDriver(driver.getEtlDriver());
    currentNode.setConnectorClassName(driver.getConnectorClassName());
    // The URL and the URL pattern both start from the template's URL.
    currentNode.setUrl(driver.getUrl());
    currentNode.setUrlPattern(driver.getUrl());
    currentNode.setAliasReaderClassName(driver.getAliasReaderClassName());

    // Credentials and connection-specific settings from the previous template are cleared so they
    // don't carry over to the new driver.
    currentNode.setUrlParams("");
    currentNode.setUserId(null);
    currentNode.setPassword(null);
    currentNode.setProperties(null);
    currentNode.setInitSql(null);

    _aliasNodeEditor.updateConnectionControl();

    return value;

  }

  /**
   * @return ide controller adapter
   */
  public IdeControllerAdapter getIdeControllerAdapter() {
    return _ideControllerAdapter;
  }

  /**
   * True only when an IDE adapter and a current node exist and that node is both dirty and
   * editable; false while no adapter is set.
   */
  public boolean isDirty() {
    return (_ideControllerAdapter != null && _ideControllerAdapter
        .getCurrentNode() != null) ? _ideControllerAdapter
        .getCurrentNode().isDirty()
        && _ideControllerAdapter.getCurrentNode().isEditable() : false;
  }

  @ViewAction(name = SAVE_ALIAS)
  public boolean saveAlias(final Controller controller, final Object view,
      final String command) {
    try {
      
      IdeNode node = _ideControllerAdapter.getCurrentNode();
      
      // If persisting throws, the steps below are skipped, so the node stays open and dirty and
      // the error goes to the shared handler; the method returns true either way.
      node.persistNode(null);
      
      _ideControllerAdapter.closeNode();     
      
      node.setDirty(false);
      
      _aliasNodeEditor.updateUi();
    } catch (Exception e) {
      DefaultExceptionHandler.instance().handleException(
          3,
          this,
          IdeResource.ERROR_PERSISTING_NODE.getValue(), e);
    }

    return true;
  }

  /**
   * @param value
   *          ide controller adapter
   */
  public void setIdeControllerAdapter(final IdeControllerAdapter value) {
    this._ideControllerAdapter = value;
  }

}
