/*
 * Joins the input data set with a second one taken from the DataSetTable in JoinParams. The actual
 * merge is done by CommonEtlUtils.join. The second set is either the table's selected rows or its
 * whole data set, depending on a flag. The key fields, the outer flag and the include/exclude
 * lists come straight from the params. The other methods return fixed extension metadata.
 */
package com.solnolix.ide.plugin.transformator.model.impl;

import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.ext.ExtUtils;
import com.solnolix.ext.ExtensionModule;
import com.solnolix.ide.plugin.transformator.model.Transformator;

public class JoinTransformator extends Transformator<JoinParams> {

    @Override
    public String getName() {
        return "Join";
    }

    @Override
    public JoinParams getTransformatorParams() {
        return new JoinParams();
    }

    @Override
    public int compareTo(ExtensionModule o) {
        return ExtUtils.compareTo(this, o);
    }

    @Override
    public String getConfigFileName() {
        return null;
    }

    @Override
    public String getXmlConfigFileName() {
        return "com/solnolix/ide/plugin/transformator/model/impl/join_config.xml";
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getVendor() {
        return "Solnolix";
    }

    @Override
    public String getVersion() {
        return "3.1";
    }

    @Override
    public DataSet transform(DataSet dataSet, JoinParams transformatorParams) throws Exception {
        // getDataSetTable() is dereferenced without a null check, so params whose validate()
        // reported a missing table fail here with a NullPointerException. With the flag set, only
        // the table's selected rows join; otherwise its whole data set does.
        return CommonEtlUtils.join(dataSet, transformatorParams.useSelectedSecondDataSet() ?
                transformatorParams.getDataSetTable().getSelectedDataSet() :
                transformatorParams.getDataSetTable().getDataSet(), transformatorParams
                .getKeysStr(), transformatorParams.isOuterJoin(),
                transformatorParams.getInclude(), transformatorParams.getExclude());
    }
}
