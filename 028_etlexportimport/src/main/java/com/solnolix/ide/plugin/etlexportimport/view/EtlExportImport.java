package com.solnolix.ide.plugin.etlexportimport.view;

import com.solnolix.ide.view.IdePanel;

public interface EtlExportImport extends IdePanel {

    public void confirmExecute(
            final String message);

    public void confirmNew(
            final String message);

    public void actionChanged(final int action);

    /**
     * Unlike actionChanged, the limit here is a boxed Integer, so null is a legal argument.
     */
    public void updateInfoPanel(final Integer limit);

    public void updateLog(
            final String text,
            final boolean clear);

    public String getErrorMessage(final String message);

    public String getOkMessage(final String message);

    public String getRequiredMessage(final String message);

}
