package com.solnolix.ide.node.etl.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;

/**
 * Model of the scenario list dialog: the scenarios ((name, file), XML), the search text and the
 * XML of the selected scenario.
 */
public class ScenarioListModel extends ModelImpl {
    public static final String SCENARIO_LIST_DATA = "scenariolistdata";
    public static final String SCENARIO_LIST_SEARCH_STR = "scenariolistsearchstr";
    public static final String SCENARIO_LIST_SELECTED_XML = "scenariolistselectedxml";

    /**
     * The search text of the last match, so that the next search starts after the selected row.
     */
    private String _lastSearchStr = null;

    public ScenarioListModel() {
        setAttributeValue(SCENARIO_LIST_DATA,
                new IndexArrayList<TypedKeyValue<TypedKeyValue<String, String>, String>>());
    }

    /**
     * Remembers the search text of a match, so the next search with it continues after the match.
     */
    public void found() {
        _lastSearchStr = getSearchStr();
    }

    /**
     * @return the scenarios: (name, file name) with the XML
     */
    @SuppressWarnings("unchecked")
    @Getter(name = SCENARIO_LIST_DATA)
    public IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> getData() {
        return (IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>>) getAttributeValue(SCENARIO_LIST_DATA);
    }

    @Getter(name = SCENARIO_LIST_SEARCH_STR)
    public String getSearchStr() {
        return (String) getAttributeValue(SCENARIO_LIST_SEARCH_STR);
    }

    @Getter(name = SCENARIO_LIST_SELECTED_XML)
    public String getSelectedXml() {
        return (String) getAttributeValue(SCENARIO_LIST_SELECTED_XML);
    }

    /**
     * @return true unless the search text is the one of the last match (case ignored)
     */
    public boolean isNewSearch() {
        return getSearchStr() == null || !getSearchStr().equalsIgnoreCase(_lastSearchStr);
    }

    /**
     * Replaces the scenarios; the first one is selected.
     *
     * @param data the scenarios
     */
    public void setData(final IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> data) {
        setAttributeValue(SCENARIO_LIST_DATA, data);

        setSelectedIndex(data.isEmpty() ? -1 : 0);
    }

    @Setter(name = SCENARIO_LIST_SEARCH_STR)
    public void setSearchStr(final String value) {
        setAttributeValue(SCENARIO_LIST_SEARCH_STR, value);
    }

    /**
     * Selects a scenario and shows its XML. An index out of range selects none and shows "",
     * except while there are scenarios and one is selected: the list table clears its selection
     * each time the list is shown again, and then selects the row kept here.
     *
     * @param index row index
     */
    public void setSelectedIndex(final int index) {
        final IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> data = getData();

        if ((index < 0 || index >= data.size()) && data.getSelectedIndex() >= 0
                && data.getSelectedIndex() < data.size())
            return;

        data.setSelectedIndex(index);

        setSelectedXml(index >= 0 && index < data.size() ? data.get(index).getValue() : "");
    }

    @Setter(name = SCENARIO_LIST_SELECTED_XML)
    public void setSelectedXml(final String value) {
        setAttributeValue(SCENARIO_LIST_SELECTED_XML, value);
    }
}
