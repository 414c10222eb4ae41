/*
 * Carries a data set, the current record index and a name between the action, the controller and
 * the model provider. Only the index can change after construction: navigation updates it through
 * setIndex, and the data set reference stays fixed.
 */
package com.solnolix.ide.plugin.crud.model.provider;

import com.solnolix.etl.common.DataSet;
import com.solnolix.ide.widget.controlpanel.model.provider.ProviderData;

public class DataSetData implements ProviderData {
    private DataSet _dataSet;
    private int _index;
    private String _name;

    public DataSetData(DataSet dataSet, int index, String name) {
        super();
        this._dataSet = dataSet;
        this._index = index;
        this._name = name;
    }

    public DataSet getDataSet() {
        return _dataSet;
    }

    public int getIndex() {
        return _index;
    }

    public String getName() {
        return _name;
    }

    public void setIndex(int value) {
        _index = value;
    }
}
