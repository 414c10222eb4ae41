package com.solnolix.ide.plugin.transformator.model;

import com.solnolix.etl.common.DataSet;
import com.solnolix.ext.ExtensionModule;

import java.io.Serializable;

/**
 * Base class for the extension modules which transform a data set.
 */
public abstract class Transformator<P extends TransformatorParams>
        implements ExtensionModule, Serializable {
    /**
     * All subclasses report this one type string, so every transformator is grouped as the same
     * kind of extension module.
     */
    @Override
    public String getType() {
        return "Transformator";
    }

    /**
     * Icon, local unit class path and license property are all null here; subclasses inherit these
     * nulls unless they override them.
     */
    @Override
    public String getIconPath() {
        return null;
    }

    @Override
    public String getLocalUnitClassPath() {
        return null;
    }

    @Override
    public String getLicensePropertyName() {
        return null;
    }

    /**
     * Gets a name of the transformator.
     *
     * @return transformator name
     */
    public abstract String getName();

    /**
     * Gets a Transformator params.
     *
     * @return transformator params.
     */
    public abstract P getTransformatorParams();

    /**
     * Perform work on a data set.
     *
     * @param dataSet     data set
     * @param transformatorParams transformator params
     * @return modified data set
     * @throws Exception in case of any error
     */
    public abstract DataSet transform(final DataSet dataSet,
                                      final P transformatorParams)
            throws Exception;
}
