package com.solnolix.ide.widget.datasetviewer.ui.swing;

import com.solnolix.ide.widget.controlpanel.model.ControlGroup;
import com.solnolix.ide.widget.controlpanel.model.ControlItem;
import com.solnolix.ide.widget.controlpanel.ui.common.ControlConfigurator;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTable;
import com.solnolix.ide.widget.datasetviewer.view.DataSetTableProvider;
import com.solnolix.ui.swing.common.SelectFieldSwing;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

/**
 * Control-panel field whose value is a data set grid: the button takes the grid its provider
 * offers (e.g. the grid of the tab selected in the IDE) and the field shows its name.
 */
public class SelectDataSetTableFieldSwing extends SelectFieldSwing<DataSetTable>
        implements ControlConfigurator<SelectDataSetTableFieldSwing, Component> {
    private static final long serialVersionUID = 1L;

    private transient DataSetTableProvider _provider = null;

    @Override
    public void configure(final SelectDataSetTableFieldSwing component, final ControlGroup controlGroup,
                          final ControlItem controlItem) {
        component.setName(controlGroup.getKey() + controlItem.getKey());
    }

    @Override
    public List<Component> getNamedComponents() {
        final List<Component> comps = new ArrayList<Component>();

        comps.add(this);

        return comps;
    }

    @Override
    public boolean isFillArea() {
        return false;
    }

    /**
     * Takes the grid of the provider as the value; nothing happens without a provider or grid.
     */
    @Override
    public void selectValue() {
        final DataSetTable table = _provider != null ? _provider.getDataSetTable() : null;

        if (table != null)
            setValue(table);
    }

    /**
     * @param provider offers the grid to take; null while the field is not in use
     */
    public void setProvider(final DataSetTableProvider provider) {
        _provider = provider;
    }

    /**
     * @return the name of the grid's data set (its table name when the data set has none)
     */
    @Override
    public String value2Str(final DataSetTable value) {
        if (value == null)
            return null;

        if (value.getDataSet() != null && value.getDataSet().getName() != null)
            return value.getDataSet().getName();

        return value.getTableName();
    }
}
