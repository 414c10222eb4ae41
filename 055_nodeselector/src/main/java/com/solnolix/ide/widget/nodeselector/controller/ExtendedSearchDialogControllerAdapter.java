/*
 * Handles the two buttons of the extended search dialog. Confirm reads the filter passed in
 * through setFilter, closes the dialog and hands the filter, with the IDE model, to the tree
 * adapter's search. Close only disposes the dialog.
 */
package com.solnolix.ide.widget.nodeselector.controller;

import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.NodeFilter;
import com.solnolix.ide.widget.nodeselector.view.ExtendedSearchDialogView;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.util.Utils;

public class ExtendedSearchDialogControllerAdapter extends ControllerAdapterImpl {
  public static final String EXTENDED_NODE_SEARCH_CMD = "extendednodesearch";
  public static final String CLOSE_EXTENDED_SEARCH_CMD = "closeextendedsearch";

  private ExtendedSearchDialogView _dialog;
  private IdeModel _ideModel;
  private TreeControllerAdapter _adapter;
  private NodeFilter _filter;

  public ExtendedSearchDialogControllerAdapter(final ExtendedSearchDialogView dialog,
                                               final IdeModel ideModel,
                                               final TreeControllerAdapter adapter) {
    super();
    _dialog = dialog;
    _ideModel = ideModel;
    _adapter = adapter;
  }

  @ViewAction(name = EXTENDED_NODE_SEARCH_CMD)
  public boolean confirm(final Controller controller,
                         final Object source, final String attributeName) {

    // A blank search string keeps the dialog open and starts no search, yet the action still
    // returns true as handled.
    if (Utils.isNothing(_filter.getSearchStr()))
      return true;

    _dialog.dispose();
    _adapter.search(_filter, _ideModel);

    return true;
  }

  @ViewAction(name = CLOSE_EXTENDED_SEARCH_CMD)
  public boolean discard(final Controller controller,
                         final Object source, final String attributeName) {
    _dialog.dispose();

    return true;
  }

  /**
   * Must be called before the confirm action fires, since confirm reads the search string from
   * this filter.
   */
  public void setFilter(NodeFilter filter) {
    _filter = filter;
  }
}
