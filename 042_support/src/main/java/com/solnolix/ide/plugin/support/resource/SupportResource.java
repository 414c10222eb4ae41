/*
 * Names the support plugin's titles, page locations, error texts and icon paths as enum constants.
 */
package com.solnolix.ide.plugin.support.resource;

import com.solnolix.config.SystemConfig;

public enum SupportResource {
  SUPPORT_TITLE("Online Resources"),
  DOC_TITLE("User Guide"),
  SUPPORT_URL("http://www.product-site.example/support/"),
  GUIDE_URL("/doc/data-explorer-user-guide.pdf"),
  ERROR_OPENING_SUPPORT_PAGE("Error opening support page."),
  ERROR_OPENING_USER_GUIDE("Error opening user guide."),
  SUPPORT_ICON("com/solnolix/ide/plugin/support/images/support.gif"),
  DOC_ICON("com/solnolix/ide/plugin/support/images/guide.gif");

  private String _value;

  SupportResource(String value) {
    _value = value;
  }

  public String getValue() {
    // The lookup is keyed by the constant itself, so the literal stored in the constant is
    // returned only by toString.
    return SystemConfig.instance().getObjectProperty(this);
  }

  public String toString() {
    return _value;
  }
}
