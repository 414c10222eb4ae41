package com.solnolix.ide.plugin.etlexportimport.controller;

import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportListModel;
import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportModel;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.plugin.etlexportimport.service.EtlExportImportService;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImportListDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.mvc.pojo.PojoWrapper;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

import java.util.Map;

/**
 * Represents a controller adapter (part of the MVC pattern) used in ETL
 * Export/Import Scenario List View Dialog.
 */
public class EtlExportImportListControllerAdapter extends ControllerAdapterImpl
{
    public static final String SCENARIOS_SEARCH = "etlexportimportscenariossearch";
    public static final String SCENARIOS_SEARCH_CONT = "etlexportimportscenariossearchcont";
    public static final String SELECT_SCENARIO = "etlexportimportselectscenario";
    public static final String SCNERIOS_LIST_CLOSE = "etlexportimportscenariolistclose";

    /**
     * Stays null until setScenariosListDialog is called, and closeDialog, search and select all
     * call it, so it must be set before any view action can fire.
     */
    private EtlExportImportListDialog _scenariosListDialog;
    private PojoWrapper<EtlExportImportListModel> _model;
    private EtlExportImportControllerAdapter _etlExportImportControllerAdapter;

    /**
     * Initialize a new EtlExportImportListControllerAdapter
     */
    public EtlExportImportListControllerAdapter(EtlExportImportControllerAdapter etlExportImportControllerAdapter)
    {
        _etlExportImportControllerAdapter = etlExportImportControllerAdapter;
        _scenariosListDialog = null;
        // Wraps a pojo of this class so the MVC layer binds to its @Getter/@Setter members.
        _model = new PojoWrapper<EtlExportImportListModel>(
                EtlExportImportListModel.class);
    }

    /**
     * View action. Closes the ETL Scenario List dialog.
     * 
     * @param controller
     *            current controller
     * @param source
     *            event sender
     * @param attributeName
     *            event key
     * @return true
     */
    @ViewAction(name = SCNERIOS_LIST_CLOSE)
    public boolean closeDialog(Controller controller, Object source, String attributeName)
    {
        _scenariosListDialog.dispose();

        // View actions here always return true, even when the work inside fails and is logged.
        return true;
    }

    /**
     * Search for a given search term.
     * 
     * @param item
     *            scenario keyValue pair represented by a TypedKeyValue object
     * @param searchStr
     *            given search term
     * @return true if the search term is found; false otherwise
     */
    private boolean found(TypedKeyValue<String, String> item, String searchStr)
    {
        // search by name
        if (item.getKey().toLowerCase().indexOf(searchStr) >= 0)
            return true;

        // search by scenario
        if (item.getValue().toLowerCase().indexOf(searchStr) >= 0)
            return true;

        // searchStr must already be lowercase, since only the item is lowercased here. The value
        // is the scenario XML, so text inside the scenario also matches. A null key or value would
        // throw.
        return false;
    }

    /**
     * Get the model.
     * 
     * @return _model
     */
    @Override
    public Model getModel()
    {
        return _model;
    }

    /**
     * Get underlying EtlExportImport list model
     * 
     * @return EtlExportImportList model
     */
    public EtlExportImportListModel getScenarioListModel()
    {
        return _model.getPojo();
    }

    /**
     * Populate the search coincidence list model with data.
     * 
     * @throws Exception
     *             thrown if the method fails during the population
     */
    public void populateModel() throws Exception
    {
        // try to get the etlexportimport srevice
        EtlExportImportService service = ServiceFactory
                .getService(EtlExportImportService.class);

        // get the list of coincidence
        Map<String, String> map = service.list();

        // A null or empty result leaves the current list untouched.
        if (map == null || map.size() == 0)
            return;

        // Entries are appended to whatever the list already holds, in the map's iteration order.
        IndexList<TypedKeyValue<String, String>> data = getScenarioListModel()
                .getData();

        // for each element in the map
        for (String name : map.keySet())
        {
            // get the current element present in the iterator
            String xml = map.get(name);

            // try to add the current element to the coincidences list data
            // if any exceptions occur
            try
            {
                // add the current element to the coincidences list data
                data.add(new TypedKeyValue<String, String>(name, xml));
            } catch (Exception e)
            {
                // log the exception in case of reading the scenarios fails
                DefaultExceptionHandler.instance().logException(
                        3,
                        this,
                        EtlExportImportResource.ERROR_READING_SCENARIOS
                                .getValue(), e);
            }
        }

    }

    /**
     * Search the scenario list for the search string, starting after the
     * current selection unless it is a new search.
     * 
     */
    public void search()
    {
        // get the text to be searched
        String searchStr = getScenarioListModel().getSearchStr();

        // check whether the text is not empty or zero length
        if (Utils.isNothing(searchStr))
        {
            // focus it
            _scenariosListDialog.focusSearch();

            // An empty search string is never searched, because indexOf("") would match every row.
            return;
        }

        // make the text to the search to lowercase
        searchStr = searchStr.toLowerCase();

        // get the coincidences list data
        IndexList<TypedKeyValue<String, String>> data = getScenarioListModel()
                .getData();

        // if there's no elements in the coincidences list, then return
        if (data == null || data.size() == 0)
            return;

        // get the start index value
        int startIndex = -1;

        // if it is a new search, then the start index value will be zero
        if (getScenarioListModel().isNewSearch())
            startIndex = 0;
        else
            // if the search has already been made, then the start index is one
            // more than the index of the selected element
            startIndex = data.getSelectedIndex() + 1;

        // for each remaining element in the list
        for (int i = startIndex; i < data.size(); i++)
        {
            // get the current element
            TypedKeyValue<String, String> item = data.get(i);

            // check if the current element is found with the search string
            if (found(item, searchStr))
            {
                // select it
                _scenariosListDialog.select(i);

                // remember the search string so the next search continues
                getScenarioListModel().found();
                // The search does not wrap. With 5 rows and row 3 selected, a continued search
                // checks rows 4 and 5 only, and with no match the selection stays where it was.
                // Because found() is not called on a miss, the next click continues from the same
                // row rather than restarting at row 0.
                return;
            }
        }
    }

    /**
     * View action. Handles Etl Export Import Search button click.
     * 
     * @param controller
     *            instance of the controller
     * @param source
     *            event sender;
     * @param attributeName
     *            event key.
     * @return true
     */
    @ViewAction(name = SCENARIOS_SEARCH)
    public boolean search(Controller controller, Object source,
            String attributeName)
    {
        // Both the button handler and direct callers share the new-or-continue logic in search().
        search();

        return true;
    }

    /**
     * View action. Opens an ETL Scenario selected in the list.
     * 
     * @param controller
     *            instance of the controller
     * @param source
     *            event sender;
     * @param attributeName
     *            event key.
     * @return true
     */
    @ViewAction(name = SELECT_SCENARIO)
    public boolean select(Controller controller, Object source,
            String attributeName)
    {
        // close the dialog
        _scenariosListDialog.close();

        // try to load the scenario
        try
        {
            // get the etlexportimport service
            EtlExportImportService service = ServiceFactory
                    .getService(EtlExportImportService.class);

            // get the scenario as a model
            EtlExportImportModel newModel = service.open(getScenarioListModel()
                    .getSelectedName());

            // copy from the new scenario to the current model
            _etlExportImportControllerAdapter.getModel().copyFrom(newModel);

            // validate the new generated model
            _etlExportImportControllerAdapter.validate();
        } catch (Exception e)
        {
            // if there are any errors parsing the scenario handle them
            DefaultExceptionHandler.instance().handleException(3,
                    this, EtlExportImportResource.ERROR_PARSING_SCENARIO.getValue(), e);
        }

        // The dialog is closed before loading, so a failed open is reported via handleException
        // with the list already gone. A successful open copies into the existing model, so the
        // parent controller keeps its model instance, and validate runs on the copied state.
        return true;
    }

    public void setScenariosListDialog(EtlExportImportListDialog value)
    {
        // Must be called before the dialog shows any action, since the handlers use this field
        // without a null check.
        _scenariosListDialog = value;
    }
}
