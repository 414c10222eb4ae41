/*
 * Describes the Test Connection widget to the extension framework through fixed metadata: display
 * name, version, vendor and the path of its properties file, with no icon, license property, local
 * unit class or XML config. Ordering against other extension modules is handed to ExtUtils.
 */
package com.solnolix.ide.widget.testconnection;

import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.widget.Widget;

public class TestConnectionWidget implements Widget {

  @Override
  public String getType() {

    return "Widget";
  }

  @Override
  public String getDisplayName() {

    return "Test Connection";
  }

  @Override
  public String getVersion() {

    return "3.1";
  }

  @Override
  public String getVendor() {

    return "Solnolix";
  }

  @Override
  public String getIconPath() {

    return null;
  }

  @Override
  public String getLicensePropertyName() {

    return null;
  }

  @Override
  public String getLocalUnitClassPath() {

    return null;
  }

  @Override
  public String getConfigFileName() {

    return "com/solnolix/ide/widget/testconnection/config/config.properties";
  }

  @Override
  public String getXmlConfigFileName() {

    return null;
  }

  @Override
  public int compareTo(ExtensionModule ext) {
    return ExtUtils.compareTo(this, ext);
  }

}
