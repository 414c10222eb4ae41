package com.solnolix.ext;

/**
 * A module loaded as an extension: it describes itself and may bring its own properties file,
 * settings XML, license property and local unit class path.
 */
public interface ExtensionModule extends Comparable<ExtensionModule> {
    /**
     * @return classpath resource of the module's properties, or null.
     */
    String getConfigFileName();

    /**
     * @return name shown to the user.
     */
    String getDisplayName();

    /**
     * @return name of the module; its display name unless overridden.
     */
    default String getName() {
        return getDisplayName();
    }

    /**
     * @return icon resource, or null.
     */
    String getIconPath();

    /**
     * @return name of the license property the module needs, or null if it needs none.
     */
    String getLicensePropertyName();

    /**
     * @return package prefix scanned for local units, or null.
     */
    String getLocalUnitClassPath();

    /**
     * @return type of the module.
     */
    String getType();

    /**
     * @return vendor of the module.
     */
    String getVendor();

    /**
     * @return version of the module.
     */
    String getVersion();

    /**
     * @return classpath resource (or file) of the module's settings XML, or null.
     */
    String getXmlConfigFileName();

    /**
     * @return rank used to order modules, lower first; 0 unless overridden.
     */
    default int getExtensionRank() {
        return 0;
    }
}
