/*
 * Contract for a list dialog shown with a controller adapter, whose display may throw any
 * exception, plus search focus, option selection and closing.
 */
package com.solnolix.ide.plugin.etlexportimport.view;

import com.solnolix.ide.plugin.etlexportimport.controller.EtlExportImportControllerAdapter;

public interface EtlExportImportListDialog {
    public void display(final EtlExportImportControllerAdapter adapter) throws Exception;

    public void focusSearch();

    public void dispose();

    public void select(final int option);

    public void close();
}
