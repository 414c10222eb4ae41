package com.solnolix.ide.plugin.etlexportimport.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;

import java.io.Serializable;

/**
 * Pojo behind the scenario list: rows of name to XML, the search text, and the selected row's XML.
 */
public class EtlExportImportListModel implements Serializable
{
    public static final String SCENARIO_LIST_DATA = "extexportimportlistdata";
    public static final String SCENARIO_LIST_SELECTED_XML = "extexportimportlistselectedxml";
    public static final String SCENARIO_LIST_SEARCH_STR = "extexportimportsearchstr";

    private IndexList<TypedKeyValue<String, String>> _data = new IndexArrayList<TypedKeyValue<String, String>>();
    private String _searchStr = null;
    private String _selectedText = null;

    // stores last search string, thus the method knows whether it is a first
    // search (needed to start from zero instead from one after current row)
    private String _lastSearchStr = null;

    /**
     * After this, isNewSearch returns false until the search text changes, so the next search
     * starts after the selected row.
     */
    public void found()
    {
        // use this method to tell the model where was a first match (to be able
        // to start search for the next one from the next row
        _lastSearchStr = _searchStr;
    }

    @Getter(name = SCENARIO_LIST_DATA)
    public IndexList<TypedKeyValue<String, String>> getData()
    {
        return _data;
    }

    @Getter(name = SCENARIO_LIST_SEARCH_STR)
    public String getSearchStr()
    {
        return _searchStr;
    }

    public String getSelectedName()
    {
        // Assumes a valid selected index; there is no range check here.
        return _data.get(_data.getSelectedIndex()).getKey();
    }

    @Getter(name = SCENARIO_LIST_SELECTED_XML)
    public String getSelectedXml()
    {
        return _selectedText;
    }

    public boolean isNewSearch()
    {
        // A null search text, or any text other than the last matched one, starts from row 0. Case
        // is ignored, so changing only the case continues the search instead.
        return (_searchStr == null || !_searchStr
                .equalsIgnoreCase(_lastSearchStr));
    }

    public void setData(IndexArrayList<TypedKeyValue<String, String>> data)
    {
        this._data = data;

        // A non-empty list gets row 0 selected, which also fills the selected XML. A null argument
        // would throw here.
        if (_data.size() > 0)
            setSelectedIndex(0);
    }

    @Setter(name = SCENARIO_LIST_SEARCH_STR)
    public void setSearchStr(String value)
    {
        _searchStr = value;
    }

    public void setSelectedIndex(int index)
    {
        _data.setSelectedIndex(index);

        // An out-of-range index yields an empty XML rather than an exception: index -1, or 5 on a
        // 5-row list, gives "".
        setSelectedXml((_data.size() > 0 && index >= 0 && index < _data.size() ? _data
                .get(index).getValue()
                : ""));
    }

    @Setter(name = SCENARIO_LIST_SELECTED_XML)
    public void setSelectedXml(String value)
    {
        _selectedText = value;
    }
}
