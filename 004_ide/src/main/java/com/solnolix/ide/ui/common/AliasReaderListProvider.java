package com.solnolix.ide.ui.common;

import com.solnolix.etl.aliasreader.AliasReader;
import com.solnolix.etl.aliasreader.AliasReaderUnit;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ext.loader.UnitLoader;
import com.solnolix.ui.common.ListProvider;
import com.solnolix.util.KeyValue;

import java.util.List;

/**
 * Alias Reader List Provider. This list provider provides list of defined
 * Alias Readers.
 */
public class AliasReaderListProvider implements ListProvider {
  /**
   * If true then list contains all defined Alias Readers.
   */
  private boolean _selectAll = true;

  /**
   * Default constructor.
   */
  public AliasReaderListProvider() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<KeyValue> getList() {
    // The unit is fetched from the shared loader on every call rather than cached.
    final UnitLoader unitLoader = SharedUnitLoader.instance();

    // Assumes the unit registered for AliasReader is an AliasReaderUnit; any other type throws
    // ClassCastException.
    final AliasReaderUnit unit = (AliasReaderUnit) unitLoader
        .getUnit(AliasReader.class);

    if (_selectAll)
      return unit.getSelectAll();
    else
      return unit.getSelect();
  }

  /**
   * Turns off the "select all" mode. The value is ignored.
   * 
   * @param value
   *          ignored
   */
  public void setSelectAll(boolean value) {
    // One-way switch: once called, getList returns getSelect for the life of this provider.
    _selectAll = false;
  }

}
