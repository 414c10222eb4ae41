/*
 * Drives the node tree view: quick and extended searches, filtering of the current node's subtree,
 * jumping to a top-level node by index, and a search key binding. A search builds a NodeFilter and
 * starts from the root or from the current node, as the filter says. It runs the lookup through a
 * ConcurrentAdapter, then selects the found node in the tree or shows a not-found message. init
 * creates the key mapping on its first call; until then getKeyMapping returns null.
 */
package com.solnolix.ide.widget.nodeselector.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.config.IdeConfig;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.NodeFilter;
import com.solnolix.ide.widget.nodeselector.resource.NodeSelectorResource;
import com.solnolix.ide.widget.nodeselector.view.NodesTreeView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.storage.StorageManager;
import com.solnolix.ui.common.DefaultOptionsHandler;
import com.solnolix.ui.common.KeyMapping;
import com.solnolix.ui.common.KeyStrokeModel;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;

public class TreeControllerAdapter extends ControllerAdapterImpl {
  /**
   * One search run: execute stores the match, and done then selects it or reports that none was
   * found.
   */
  private class SearchAdapter extends ConcurrentAdapter {
    IdeNode _node = null;
    IdeNode _startNode;
    NodeFilter _filter;

    SearchAdapter(final NodeFilter filter, final IdeModel model) {
      _filter = filter;

      // The start node is fixed when the adapter is built, so a later change of the current node
      // does not move this search.
      if (_filter.isRootSearch())
        _startNode = model.getRootNode();
      else
        _startNode = model.getRootNode().getCurrentNode();
    }

    public void canceled() {
    }

    public void done() {
      if (_node != null) {
        // The tree selects from the root when the search started at the root or the match lies
        // outside the start node's subtree. For example, starting at node X and matching under a
        // sibling of X gives fromRoot true.
        boolean fromRoot = _filter.isRootSearch() || !IdeNodeUtils.isNodeChildOf(_node, _startNode);

        _treePanel.selectNode(_node, fromRoot);
      } else
        DefaultOptionsHandler.instance().handleOptions(null,
            NodeSelectorResource.NODE_NOT_FOUND.getValue(), JOptionPane.INFORMATION_MESSAGE, null);
    }

    /**
     * Only stores the result; selection and messages are left to done.
     */
    public void execute() throws Exception {
      _node = _startNode.searchNode(_filter);
    }

    ConcurrentFeature getConcurrentFeature() {
      // Whether progress is shown comes from the stored general.showsearchprogress setting, which
      // defaults to false.
      final ConcurrentFeature concurrentFeature = new ConcurrentFeature(
          StorageManager.instance().getBooleanProperty("general.showsearchprogress", false));
      concurrentFeature.setMessage(NodeSelectorResource.SEARCHING_NODE.getValue());

      return concurrentFeature;
    }

    public void onException(final Throwable ex) {
      DefaultExceptionHandler.instance().handleException(
          3, this, NodeSelectorResource.ERROR_SEARCHING_NODE.getValue(), ex);
    }
  }

  public static final String SEARCH_NODE_CMD = "searchnode";
  public static final String SUBMIT_SEARCH_NODE_CMD = "submitsearchnode";
  public static final String JUMP_TO_NODE_CMD = "jumptonode";
  public static final String EXTENDED_SEARCH_NODE_CMD = "extendedsearchnode";
  public static final String FILTER_NODES_CMD = "filternodes";

  private final NodesTreeView _treePanel;
  private KeyMapping _keyMapping;

  public TreeControllerAdapter(final NodesTreeView treePanel) {
    super();
    _treePanel = treePanel;

    _keyMapping = null;
  }

  @ViewAction(name = EXTENDED_SEARCH_NODE_CMD)
  public boolean extendedSearch(final Controller controller,
                                final Object source, final String attributeName) {
    IdeModel model = (IdeModel) controller.getMasterModel();
    _treePanel.extendedSearch(model, this);

    return true;
  }

  @ViewAction(name = FILTER_NODES_CMD)
  public boolean filter(final Controller controller,
                        final Object source, final String attributeName) {

    final IdeModel model = (IdeModel) controller.getMasterModel();

    final IdeNode node = model.getRootNode().getCurrentNode();
    if (node == null)
      return true;

    // A blank search string removes the node's filter and marks the view as unfiltered.
    if (Utils.isNothing(model.getSearchStr())) {
      node.clearFilter();
      _treePanel.setFilter(false);

      return true;
    }

    final NodeFilter filter = new NodeFilter(model.getSearchStr());
    // The filter stays on the node only while the view's setFilter(true) runs and is cleared right
    // after, so the node keeps no filter once this action returns.
    node.setFilter(filter, true);

    _treePanel.setFilter(true);

    node.clearFilter();

    return true;
  }

  public KeyMapping getKeyMapping() {
    return _keyMapping;
  }

  public List<IdeNode> getTopNodes(final View view) {
    final IdeModel model = (IdeModel) view.getController().getMasterModel();
    return model.getRootNode().getChildren();
  }

  public void init(final Controller controller) {
    // Runs its setup at most once per adapter; later calls keep the existing mapping.
    if (_keyMapping != null)
      return;

    final Action searchAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        requestSearch();
      }
    };

    _keyMapping = new KeyMapping();
    // The key stroke text from the IDE config serves as the map key and, once parsed, as the
    // stroke bound to the search action.
    final String keyStroke = IdeConfig.instance().getSearchKeyStroke();
    _keyMapping.put(keyStroke,
        new TypedKeyValue(new KeyStrokeModel().str2KeyStroke(keyStroke), searchAction));

    _treePanel.updateKeyMapping();
  }

  /**
   * attributeName is the command prefix plus a decimal index, so "jumptonode2" selects the third
   * top node. A suffix that is not a number throws NumberFormatException.
   */
  private void jumpToNode(final Controller controller, final String attributeName) {
    final List<IdeNode> nodes = getTopNodes(controller.getMasterView());
    if (nodes == null || nodes.size() < 0)
      return;

    // the index of the top node follows the command prefix
    int nodeIndex = Integer.valueOf(attributeName.substring(JUMP_TO_NODE_CMD.length()));

    // An index outside the list does nothing, and on an empty list every index does.
    if (nodeIndex < 0 || nodeIndex >= nodes.size())
      return;

    _treePanel.selectNode(nodes.get(nodeIndex), true);
  }

  public void requestSearch() {
    _treePanel.requestSearch();
  }

  @ViewAction(name = SEARCH_NODE_CMD)
  public boolean search(final Controller controller,
                        final Object source, final String attributeName) {
    final IdeModel model = (IdeModel) controller.getMasterModel();

    // With no search string there is nothing to look for, but the action still counts as handled.
    if (Utils.isNothing(model.getSearchStr())) return true;

    search(new NodeFilter(model.getSearchStr()), (IdeModel) controller.getMasterModel());

    return true;
  }

  /**
   * Shared by the search action and the extended search dialog; a null filter starts nothing.
   */
  public void search(final NodeFilter filter, final IdeModel model) {
    if (filter == null)
      return;

    final SearchAdapter searchAdapter = new SearchAdapter(filter, model);
    searchAdapter.executeAndWait(searchAdapter.getConcurrentFeature());
  }

  @ViewAction(name = SUBMIT_SEARCH_NODE_CMD)
  public boolean submitSearch(final Controller controller,
                              final Object source, final String attributeName) {
    // Behaves exactly like the search action, using the model's current search string.
    return search(controller, source, attributeName);
  }

  public boolean viewAction(final Controller controller, final Object source, final String attributeName) {
    if (attributeName.indexOf(JUMP_TO_NODE_CMD) == 0) {
      jumpToNode(controller, attributeName);

      return true;
    }

    return false;
  }
}
