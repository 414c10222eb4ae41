/*
 * Helpers that order IDE nodes. One builds an empty TreeSet whose comparator ranks nodes by
 * distance to root, one sorts a list in place by rank, and one copies a set's iteration order into
 * a new list. Filling the first set and passing it to the third gives a list ordered by distance.
 */
package com.solnolix.ide.util;

import com.solnolix.ide.node.IdeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/**
 * Contains ide utility methods.
 * 
 */
public class IdeUtils {
  /**
   * Returns ordered nodes.
   * 
   * @return ordered nodes
   */
  public static TreeSet<IdeNode> getOrderedNodes() {
    final TreeSet<IdeNode> orderedNodes = new TreeSet<IdeNode>(
        new Comparator<Object>() {

          public int compare(Object o1, Object o2) {
            if ((o1 instanceof IdeNode) && (o2 instanceof IdeNode)) {
              IdeNode ideNode1 = (IdeNode) o1;
              IdeNode ideNode2 = (IdeNode) o2;

              // Nodes with a non-negative distance come before those with a negative one;
              // distances 2 and -1 give -1, so the first node goes first.
              if (ideNode1.getDistanceToRoot() >= 0
                  && ideNode2.getDistanceToRoot() < 0)
                return -1;

              if (ideNode2.getDistanceToRoot() >= 0
                  && ideNode1.getDistanceToRoot() < 0)
                return 1;

              if (ideNode1.getDistanceToRoot() > ideNode2.getDistanceToRoot())
                return 1;

              if (ideNode2.getDistanceToRoot() > ideNode1.getDistanceToRoot())
                return -1;

              // Equal distances return 1 rather than 0, so two nodes at the same depth are both
              // kept instead of one being dropped as a duplicate.
              return 1;
            }

            // Arguments that are not IdeNode instances compare as equal.
            return 0;
          }
        });

    return orderedNodes;
  }
  
  /**
   * Gets ordered ide nodes.
   * 
   * @param ideNodes
   *            the ide nodes
   * 
   * @return ordered ide nodes
   */
  public static List<IdeNode> getOrdredNodes(List<IdeNode> ideNodes) {
    // Null or empty input is returned as is; otherwise the same list is sorted in place and
    // returned.
    if (ideNodes == null || ideNodes.size() == 0)
      return ideNodes;

    Collections.sort(ideNodes, new Comparator<IdeNode>() {
      public int compare(IdeNode o1, IdeNode o2) {
        // Null entries sort before non-null ones.
        if (o1 == null && o2 != null) {
          return -1;
        } else if (o1 != null && o2 == null) {
          return 1;
        } else if (o1 == null && o2 == null) {
          return 0;
        } else {
          // Ascending by rank: ranks 3 and 5 give -2, so the rank 3 node comes first.
          return o1.getRank() - o2.getRank();
        }
      }
    });
    
    return ideNodes;
  }
  
  /**
   * Gets ordered ide nodes.
   * 
   * @param orderedNodes
   *            ordered nodes
   * 
   * @return list of ordered ide nodes
   */
  public static List<IdeNode> getOrdreredNodes(TreeSet<IdeNode> orderedNodes) {
    final List<IdeNode> nodes = new ArrayList<IdeNode>();

    // A null or empty set gives a new empty list, never null.
    if (orderedNodes != null && orderedNodes.size() > 0) {
      for (IdeNode ideNode : orderedNodes) {
        nodes.add(ideNode);
      }
    }

    return nodes;
  }
}
