package com.solnolix.ide.plugin.etlexportimport.view;

import com.solnolix.ide.view.IdePanel;

public interface EtlExportImport extends IdePanel {

    public void confirmExecute(
            final String message);

    public void confirmNew(
            final String message);

    public void actionChanged(final int icon);

    /**
     * Unlike actionChanged, the icon here is a boxed Integer, so null is a legal argument.
     */
    public void updateInfoPanel(final Integer icon);

    public void updateLog(
            final String header,
            final boolean clear);

    public String getErrorMessage(final String message);

    public String getOkMessage(final String message);

    public String getRequiredMessage(final String message);

}
