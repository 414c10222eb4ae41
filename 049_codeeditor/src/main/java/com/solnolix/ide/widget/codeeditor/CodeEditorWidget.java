/*
 * Describes the code editor as a widget extension by returning fixed metadata strings and resource
 * paths, and hands ordering against other extension modules to ExtUtils.compareTo.
 */
package com.solnolix.ide.widget.codeeditor;

import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.widget.Widget;

public class CodeEditorWidget implements Widget {

  /**
   * Passes this widget and the other module to ExtUtils.compareTo, so the ordering rule lives in
   * that helper.
   */
  public int compareTo(ExtensionModule ext) {
    return ExtUtils.compareTo(this, ext);
  }

  public String getType() {
    return "Widget";
  }

  public String getVersion() {
    return "3.1";
  }

  public String getVendor() {
    return "Sample Software";
  }

  public String getDisplayName() {
    return "Code Text Editor";
  }

  public String getIconPath() {
    return "com/solnolix/ide/widget/codeeditor/images/codeeditor.gif";
  }

  /**
   * Declared final and returns null, so subclasses cannot supply a license property name.
   */
  public final String getLicensePropertyName() {
    return null;
  }

  public String getXmlConfigFileName() {
    return "com/solnolix/ide/widget/codeeditor/config/codeeditor_config.xml";

  }

  public String getConfigFileName() {
    return null;
  }

  public String getLocalUnitClassPath() {
    return null;
  }
}
