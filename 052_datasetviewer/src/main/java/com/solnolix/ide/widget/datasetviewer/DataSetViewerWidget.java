/*
 * Registers the data set viewer as an IDE extension of type "Widget" and reports fixed metadata:
 * display name, vendor, version, icon path and the classpath locations of its properties and XML
 * configuration files. Ordering against other extension modules is delegated to
 * ExtUtils.compareTo.
 */
package com.solnolix.ide.widget.datasetviewer;

import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.widget.Widget;

public class DataSetViewerWidget implements Widget {
    public int compareTo(ExtensionModule extension) {
        return ExtUtils.compareTo(this, extension);
    }

    public String getConfigFileName() {
        return "com/solnolix/ide/widget/datasetviewer/config/config.properties"; //NON-NLS
    }

    public String getDisplayName() {
        return "Data Set Viewer";  //NON-NLS
    }

    public String getIconPath() {
        return "com/solnolix/ide/widget/datasetviewer/images/datasetviewer.gif"; //NON-NLS
    }

    /**
     * Returns null, as getLocalUnitClassPath does, so no license property or local unit class path
     * is given.
     */
    public String getLicensePropertyName() {
        return null;
    }

    public String getLocalUnitClassPath() {
        return null;
    }

    public String getType() {
        return "Widget";  //NON-NLS
    }

    public String getVendor() {
        return "Solnolix"; //NON-NLS
    }

    public String getVersion() {
        return "3.3"; //NON-NLS
    }

    public String getXmlConfigFileName() {
        return "com/solnolix/ide/widget/datasetviewer/config/data_set_viewer_config.xml";  //NON-NLS
    }
}
