package com.solnolix.etl.core.engine;

import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A destination of a scenario: it loads the data set of its source into a table (creating or
 * altering the table when asked, inserting with prepared statements, or running its own SQL) or
 * writes it through a connector (writer).
 */
public class Destination extends Block {
    /**
     * Scope of a destination that runs its SQL once, with no source records.
     */
    public static final String SINGLE_SCOPE = "single";

    private String _sourceName;
    private Source _sourceToUse;
    private boolean _create;
    private boolean _reCreate;
    private boolean _alter;
    private boolean _createIndexes;
    private String _indexSuffix;
    private boolean _stream;
    private int _commitInterval = -1;
    private List<String> _missingFields = new ArrayList<String>();

    /**
     * @return rows loaded between two commits, -1 to use the configuration's interval.
     */
    public int getCommitInterval() {
        return _commitInterval;
    }

    public String getIndexSuffix() {
        return _indexSuffix;
    }

    /**
     * @return the columns of the data set the existing table lacked when it was altered.
     */
    public List<String> getMissingFields() {
        return _missingFields;
    }

    /**
     * @return the name of the source the destination loads, null for the source of the same name.
     */
    public String getSourceName() {
        return _sourceName;
    }

    /**
     * @return the source the destination loads: the one named by its source element, else the one
     * of the same name; null if there is none.
     */
    public Source getSourceToUse() {
        if (_sourceToUse != null)
            return _sourceToUse;

        Scenario scenario = getScenario();

        if (scenario == null || scenario.getSources() == null)
            return null;

        String name = !Utils.isNothing(_sourceName) ? _sourceName : getName();

        if (name == null)
            return null;

        Source source = scenario.getSources().get(name);

        if (source == null)
            for (Source candidate : scenario.getSources().values())
                if (name.equalsIgnoreCase(candidate.getName()))
                    return candidate;

        return source;
    }

    /**
     * @return true if the table is altered to take the columns of the data set it lacks.
     */
    public boolean isAlter() {
        return _alter;
    }

    /**
     * @return true if the table is created from the data set's fields when it does not exist.
     */
    public boolean isCreate() {
        return _create;
    }

    /**
     * @return true if the indexes of the source table are made on the table too.
     */
    public boolean isCreateIndexes() {
        return _createIndexes;
    }

    /**
     * @return true if the table is dropped and created again.
     */
    public boolean isReCreate() {
        return _reCreate;
    }

    /**
     * @return true if the destination runs its SQL once, with no source records.
     */
    public boolean isSingle() {
        return SINGLE_SCOPE.equalsIgnoreCase(getScope());
    }

    /**
     * @return true if records are loaded while the source extracts them.
     */
    public boolean isStream() {
        return _stream;
    }

    public void setAlter(boolean value) {
        _alter = value;
    }

    public void setCommitInterval(int value) {
        _commitInterval = value;
    }

    public void setCreate(boolean value) {
        _create = value;
    }

    public void setCreateIndexes(boolean value) {
        _createIndexes = value;
    }

    public void setIndexSuffix(String value) {
        _indexSuffix = value;
    }

    public void setReCreate(boolean value) {
        _reCreate = value;
    }

    public void setSourceName(String value) {
        _sourceName = value;
    }

    public void setSourceToUse(Source value) {
        _sourceToUse = value;
    }

    public void setStream(boolean value) {
        _stream = value;
    }
}
