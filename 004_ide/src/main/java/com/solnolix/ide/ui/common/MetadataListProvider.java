/*
 * Supplies the key/value list for the Metadata unit, fetched from the shared unit loader on each
 * call. Because _selectAll starts true and this class has no setter, getSelectAll is the branch
 * taken.
 */
package com.solnolix.ide.ui.common;

import com.solnolix.etl.metadata.Metadata;
import com.solnolix.etl.metadata.MetadataUnit;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ui.common.ListProvider;
import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Metadata List Provider.
 */
public class MetadataListProvider implements ListProvider {
  /**
   * If true then list contains all defined Metadata.
   */
  private boolean _selectAll = true;

  /**
   * Default constructor.
   */
  public MetadataListProvider() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<KeyValue> getList() {
    final UnitLoader unitLoader = SharedUnitLoader.instance();

    // The cast assumes the loader registers a MetadataUnit for the Metadata class; any other unit
    // type throws ClassCastException.
    final MetadataUnit unit = (MetadataUnit) unitLoader
        .getUnit(Metadata.class);

    if (_selectAll)
      return unit.getSelectAll();
    else
      return unit.getSelect();
  }
}
