package com.solnolix.ide.node.etl.controller;

import com.solnolix.ide.node.etl.model.ScenarioListModel;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.node.etl.view.ScenarioListDialog;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ControllerAdapterImpl;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.model.Model;
import com.solnolix.service.ServiceFactory;
import com.solnolix.ui.common.TextEditor;
import com.solnolix.util.IndexArrayList;
import com.solnolix.util.IndexList;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;

/**
 * Controller adapter of the scenario list dialog: lists the scenarios of the scenarios folder,
 * searches them, and puts the XML of the chosen one into the editor that opened the dialog.
 */
public class ScenarioListControllerAdapter extends ControllerAdapterImpl {
    public static final String SCENARIOS_SEARCH = "scenariossearch";
    public static final String SELECT_SCENARIO = "selectscenario";
    public static final String SCENARIOS_LIST_CLOSE = "scenariolistclose";

    private final TextEditor _editor;

    private final ScenarioListModel _model = new ScenarioListModel();

    /**
     * Must be set before the dialog fires any command.
     */
    private ScenarioListDialog _scenariosListDialog = null;

    /**
     * @param editor the editor the chosen scenario goes to
     */
    public ScenarioListControllerAdapter(final TextEditor editor) {
        _editor = editor;
    }

    @ViewAction(name = SCENARIOS_LIST_CLOSE)
    public boolean closeDialog(final Controller controller, final Object source, final String attributeName) {
        _scenariosListDialog.dispose();

        return true;
    }

    /**
     * @return the editor the chosen scenario goes to
     */
    public TextEditor getEditor() {
        return _editor;
    }

    @Override
    public Model getModel() {
        return _model;
    }

    public ScenarioListModel getScenarioListModel() {
        return _model;
    }

    /**
     * Fills the list with the scenarios of the scenarios folder.
     *
     * @throws Exception if they cannot be read
     */
    public void populateModel() throws Exception {
        final EtlScenarioNodeService<?> service = ServiceFactory.getService(EtlScenarioNodeService.class);

        _model.setData(new IndexArrayList<TypedKeyValue<TypedKeyValue<String, String>, String>>(service.list()));
    }

    /**
     * Selects the next scenario whose name, file name or XML holds the search text (case
     * ignored): from the top for a new search text, else after the selected row. An empty text
     * puts the focus back into the search field.
     */
    @ViewAction(name = SCENARIOS_SEARCH)
    public boolean search(final Controller controller, final Object source, final String attributeName) {
        final String searchStr = _model.getSearchStr();

        if (Utils.isNothing(searchStr)) {
            _scenariosListDialog.focusSearch();
            return true;
        }

        final String str = searchStr.toLowerCase();
        final IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> data = _model.getData();

        for (int i = _model.isNewSearch() ? 0 : data.getSelectedIndex() + 1; i < data.size(); i++) {
            final TypedKeyValue<TypedKeyValue<String, String>, String> item = data.get(i);

            if (contains(item.getKey().getKey(), str) || contains(item.getKey().getValue(), str)
                    || contains(item.getValue(), str)) {
                _scenariosListDialog.select(i);
                _model.found();

                return true;
            }
        }

        return true;
    }

    /**
     * Puts the XML of the selected scenario into the editor and closes the dialog.
     */
    @ViewAction(name = SELECT_SCENARIO)
    public boolean select(final Controller controller, final Object source, final String attributeName) {
        final IndexList<TypedKeyValue<TypedKeyValue<String, String>, String>> data = _model.getData();
        final int index = data.getSelectedIndex();

        if (index < 0 || index >= data.size())
            return true;

        _editor.setText(data.get(index).getValue());

        _scenariosListDialog.dispose();

        return true;
    }

    /**
     * @param value the dialog the adapter works for
     */
    public void setScenariosListDialog(final ScenarioListDialog value) {
        _scenariosListDialog = value;
    }

    private static boolean contains(final String text, final String str) {
        return text != null && text.toLowerCase().contains(str);
    }
}
