/*
 * User-visible texts of the node selector. Each constant carries a default English text, which
 * toString returns. getValue instead looks up the displayed text in the system configuration,
 * keyed by the constant.
 */
package com.solnolix.ide.widget.nodeselector.resource;

import com.solnolix.config.SystemConfig;

public enum NodeSelectorResource {
  EXT_SEARCH_TITLE("Extended Search"),
  NODE_SELECTOR_TITLE("Select Node"),
  SEARCH_TITLE("Search"),

  EXPANDING_NODE("Expanding node..."),
  SEARCHING_NODE("Searching node..."),
  NODE_NOT_FOUND("Node not found. Please change conditions and try again."),
  ERROR_SEARCHING_NODE("Error searching node."),

  SEARCH_LABEL("Search"),
  SEARCH_FROM_START_LABEL("Search from Start"),
  DO_NOT_EXPAND_LABEL("Do Not Expand"),
  CASE_SENSITIVE_LABEL("Case Sensitive"),
  REGULAR_SEARCH_LABEL("Contains"),
  EXACT_MATCH_LABEL("Exact Match"),
  STARTS_WITH_LABEL("Starts With"),
  ENDS_WITH_LABEL("Ends With"),
  USE_REGEXP_LABEL("Use Regular Expressions"),
  EXTENDED_SEARCH_LABEL("Extended Search"),
  FILTER_LABEL("Set Filter"),

  EXTENDED_SEARCH_TOOLTIP("Extended Search"),
  SEARCH_TOOLTIP("Search");

  private String _value;

  private NodeSelectorResource(String value) {
    _value = value;
  }

  public String getValue() {
    // Unlike toString, this does not read _value; the text comes from the configuration lookup for
    // this constant.
    return SystemConfig.instance().getObjectProperty(this);
  }

  @Override
  public String toString() {
    return _value;
  }
}
