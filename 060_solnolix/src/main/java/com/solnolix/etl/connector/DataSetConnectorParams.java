package com.solnolix.etl.connector;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.ObjectStorage;
import com.solnolix.util.Utils;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Settings of one connector call plus the state of that call. The settings come from a connection
 * (init(Alias)), from name/value pairs such as the attributes of a scenario's reader or writer
 * element (init(Map)) or from a settings dialog (init(ObjectStorage)).
 */
public abstract class DataSetConnectorParams {
    /**
     * Message of the exception a connector throws to stop reading when max rows is reached.
     */
    public static final String MAX_ROWS_EXCEEDED_MSG = "Maximum allowed number of rows exceeded";

    private boolean _silent;
    private int _logStep;
    private int _maxRows = -1;

    private InputStream _inputStream;

    private AddRecordCallback _addRecordCallback;
    private AddFieldValueCallback _addFieldValueCallback;
    private BeforeCallback _beforeCallback;
    private AfterCallback _afterCallback;

    private String _crudAction;
    private String _target;

    private boolean _ignoreEmpty;
    private boolean _ignoreNoRecords;
    private boolean _fireListenersOnAddRecord = true;
    private boolean _useSelectedDataSet;

    private Set<String> _readTracker = new HashSet<String>();

    /**
     * Silent, no progress messages.
     */
    protected DataSetConnectorParams() {
        this(true, -1);
    }

    /**
     * @param silent  true to print no messages while the connector runs
     * @param logStep print a progress message every logStep records; -1 or less for none
     */
    protected DataSetConnectorParams(final boolean silent, final int logStep) {
        _silent = silent;
        _logStep = logStep;
    }

    /**
     * Turns the connection into the one the connector works with.
     *
     * @param source the connection
     * @return the connection to use
     */
    public abstract Alias alias2alias(Alias source) throws Exception;

    /**
     * @return the connection the connector works with.
     */
    public abstract Alias getAlias();

    /**
     * @return new parameters with the same settings (not the state of a call).
     */
    public abstract DataSetConnectorParams copy();

    /**
     * Builds the attributes of a scenario's reader or writer element that carry these settings.
     *
     * @param name  name of the block (data set) the element is written for
     * @param alias the connection of the block
     * @return the attributes (name="value" separated by blanks), or null if there are none
     */
    public abstract String getInitStr(String name, Alias alias);

    /**
     * @return hint for the properties field of the connection editor.
     */
    public abstract String getPropsHint();

    /**
     * @return the classpath resource describing the properties of the connection, or null.
     */
    public abstract String getPropsWizardResource(Driver driver, String connectionDriver);

    /**
     * Takes the settings from a connection.
     */
    public abstract void init(Alias alias);

    /**
     * Takes the settings from name/value pairs (the property names of the connection).
     */
    public abstract void init(Map<String, String> props);

    /**
     * Takes the settings from a storage (a settings dialog).
     */
    public abstract void init(ObjectStorage storage);

    /**
     * @return true if the exception (or one of its causes) was thrown to stop reading because
     * max rows was reached.
     */
    public boolean isMaxRowsExceededException(final Exception ex) {
        for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
            if (cause.getMessage() != null && cause.getMessage().contains(MAX_ROWS_EXCEEDED_MSG))
                return true;

            if (cause.getCause() == cause)
                break;
        }

        return false;
    }

    /**
     * Builds name="value" attributes from the properties of the connection, for getInitStr.
     *
     * @return the attributes, or an empty string.
     */
    protected static String toInitStr(final String properties) {
        final StringBuilder ret = new StringBuilder();

        for (Map.Entry<String, String> entry : Utils.getPropertiesMap(properties).entrySet()) {
            if (ret.length() > 0)
                ret.append(' ');

            ret.append(entry.getKey()).append("=\"").append(escapeAttr(entry.getValue())).append('"');
        }

        return ret.toString();
    }

    private static String escapeAttr(final String value) {
        return Utils.makeString(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")
                .replace(">", "&gt;");
    }

    public AddFieldValueCallback getAddFieldValueCallback() {
        return _addFieldValueCallback;
    }

    public void setAddFieldValueCallback(final AddFieldValueCallback value) {
        _addFieldValueCallback = value;
    }

    public AddRecordCallback getAddRecordCallback() {
        return _addRecordCallback;
    }

    public void setAddRecordCallback(final AddRecordCallback value) {
        _addRecordCallback = value;
    }

    public AfterCallback getAfterCallback() {
        return _afterCallback;
    }

    public void setAfterCallback(final AfterCallback value) {
        _afterCallback = value;
    }

    public BeforeCallback getBeforeCallback() {
        return _beforeCallback;
    }

    public void setBeforeCallback(final BeforeCallback value) {
        _beforeCallback = value;
    }

    /**
     * @return the action (create, update, delete...) that came with the current record of a
     * streaming source, or null.
     */
    public String getCrudAction() {
        return _crudAction;
    }

    public void setCrudAction(final String value) {
        _crudAction = value;
    }

    /**
     * @return the destination name that came with the current record of a streaming source, or
     * null.
     */
    public String getTarget() {
        return _target;
    }

    public void setTarget(final String value) {
        _target = value;
    }

    /**
     * @return the stream to read from instead of the connection, or null.
     */
    public InputStream getInputStream() {
        return _inputStream;
    }

    public void setInputStream(final InputStream value) {
        _inputStream = value;
    }

    /**
     * @return the most records to read; negative for no limit.
     */
    public int getMaxRows() {
        return _maxRows;
    }

    public void setMaxRows(final int value) {
        _maxRows = value;
    }

    /**
     * @return print a progress message every getLogStep records; 0 or less for none.
     */
    public int getLogStep() {
        return _logStep;
    }

    public void setLogStep(final int value) {
        _logStep = value;
    }

    /**
     * @return true to print no messages while the connector runs.
     */
    public boolean isSilent() {
        return _silent;
    }

    public void setSilent(final boolean value) {
        _silent = value;
    }

    /**
     * @return true if a missing source is not an error (populate returns VALIDATION_FAILED_CODE
     * instead of ACTION_FAILED_CODE).
     */
    public boolean isIgnoreEmpty() {
        return _ignoreEmpty;
    }

    public void setIgnoreEmpty(final boolean value) {
        _ignoreEmpty = value;
    }

    /**
     * @return true if reading no records fails validation.
     */
    public boolean isIgnoreNoRecords() {
        return _ignoreNoRecords;
    }

    public void setIgnoreNoRecords(final boolean value) {
        _ignoreNoRecords = value;
    }

    /**
     * @return true if the data set tells its listeners of every record added.
     */
    public boolean isFireListenetersOnAddRecord() {
        return _fireListenersOnAddRecord;
    }

    public void setFireListenetersOnAddRecord(final boolean value) {
        _fireListenersOnAddRecord = value;
    }

    /**
     * @return true to write only the selected rows of a data set shown to the user.
     */
    public boolean useSelectedDataSet() {
        return _useSelectedDataSet;
    }

    public void setUseSelectedDataSet(final boolean value) {
        _useSelectedDataSet = value;
    }

    /**
     * @return the names of the files already read through these parameters (so that a file name
     * with wildcards resolves to the next file not read yet).
     */
    public Set<String> getReadTracker() {
        return _readTracker;
    }

    public void setReadTracker(final Set<String> value) {
        _readTracker = value;
    }
}
