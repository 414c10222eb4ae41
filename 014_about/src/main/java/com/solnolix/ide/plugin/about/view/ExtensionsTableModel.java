/*
 * Read-only Swing table model that lists the extension modules returned by the shared unit loader,
 * one row per module. Its columns are type, name, vendor, version and a license-expiry text. The
 * expiry text is worked out for each cell from the license manager. Column widths are exposed
 * through getColumnWidth.
 */
package com.solnolix.ide.plugin.about.view;

import com.solnolix.ext.ExtensionModule;
import com.solnolix.ext.loader.SharedUnitLoader;
import com.solnolix.ide.plugin.about.resource.AboutResource;
import com.solnolix.license.License;
import com.solnolix.license.LicenseManager;
import com.solnolix.resource.Resource;
import com.solnolix.util.Utils;

import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ExtensionsTableModel extends AbstractTableModel
{
  private static final String[] COLS = new String[]
      {
          "Type", "Extension", "Vendor", "Version", "License Expires"
      };

  /**
   * Matched to COLS by index, so both arrays must keep the same length or getColumnWidth fails for
   * some column.
   */
  private static final int[] COL_WIDTHS = new int[]{50, 200, 100, 50, 50};

  /**
   * Fetched once when the model is created; row count and row lookup both index this list, so rows
   * follow its order.
   */
  private List<ExtensionModule> _global =
      SharedUnitLoader.instance().getExtensions();

  public ExtensionsTableModel()
  {
  }

  public Class<?> getColumnClass(int columnIndex)
  {
    return String.class;
  }

  public int getColumnCount()
  {
    return COLS.length;
  }

  public String getColumnName(int col)
  {
    return COLS[col];
  }

  public int getColumnWidth(int col)
  {
    return COL_WIDTHS[col];
  }

  public int getRowCount()
  {
    return _global.size();
  }

  public Object getValueAt(int row, int col)
  {
    ExtensionModule ext = null;

    // Only negative indices are screened here; any other index goes straight to List.get.
    if (row < 0)
      return null;

    ext = _global.get(row);

    if (ext == null)
      return null;

    // extensions without a license property never expire
    String expDate = AboutResource.NEVER_STATUS.getValue();

    // A module with a license property but no registered license shows the no-license text, a
    // license with a null expiration shows the never text, and any other expiry date is formatted
    // with the default date format.
    if (!Utils.isNothing(ext.getLicensePropertyName()))
    {
      License license =
          LicenseManager.instance().getLicense(ext.getLicensePropertyName());

      if (license == null)
        expDate = AboutResource.NO_LICENSE_STATUS.getValue();
      else
        expDate = license.getExpirationDate() == null ?
            AboutResource.NEVER_STATUS.getValue() :
            Utils.date2Str(license.getExpirationDate(),
                Resource.DEF_DATE_FORMAT.getValue());
    }

    if (col == 0)
      return ext.getType();

    if (col == 1)
      return ext.getDisplayName();

    if (col == 2)
      return ext.getVendor();

    if (col == 3)
      return ext.getVersion();

    // Any column index from 4 upward returns the expiry text.
    return expDate;
  }

  public boolean isCellEditable(int row, int col)
  {
    return false;
  }
}
