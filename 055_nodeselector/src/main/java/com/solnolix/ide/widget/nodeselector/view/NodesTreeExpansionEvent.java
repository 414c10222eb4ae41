package com.solnolix.ide.widget.nodeselector.view;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.tree.TreePath;

/**
 * Extension of the tree expansion event.
 */
public class NodesTreeExpansionEvent extends TreeExpansionEvent {

  /**
   * This is set only in the constructor and has no setter, so it stays fixed for the life of the
   * event.
   */
  private boolean _concurrent;

  /**
   * Creates a new instance of the NodesTreeExpansionEvent.
   *
   * @param source the Object
   * @param path   the TreePath
   * @param concurrent whether this is a concurrent event
   */
  public NodesTreeExpansionEvent(Object source, TreePath path,
                                 boolean concurrent) {
    // The source and path go to TreeExpansionEvent; the concurrent flag is kept here alone.
    super(source, path);
    _concurrent = concurrent;
  }

  /**
   * Returns true if this is concurrent event.
   *
   * @return the boolean concurrent
   */
  public boolean isConcurrent() {
    return _concurrent;
  }
}
