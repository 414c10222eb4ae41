package com.solnolix.ide.node.etl;

import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.common.RegularNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.Setter;
import com.solnolix.security.SecuritySubject;
import com.solnolix.service.Service;
import com.solnolix.ui.common.ICode;
import com.solnolix.util.TypedKeyValue;

import java.util.ArrayList;
import java.util.List;

/**
 * An ETL scenario: a name in the node tree and the file that holds the scenario XML. A relative
 * file name is kept in the scenarios folder of the data folder (see EtlScenarioNodeService).
 */
public class EtlScenarioNode extends RegularNode implements SecuritySubject, ICode {
    /**
     * Attribute of the scenario file name.
     */
    public static final String SCENARIO_FILE_NAME = "scenariofilename"; // NON-NLS

    private static final String ICON_PATH = "com/solnolix/ide/node/etl/images/scenario.gif";
    private static final String EDITOR_CLASS_NAME = "com.solnolix.ide.node.etl.view.EtlScenarioNodeEditor";

    private static final List<TypedKeyValue<Class<? extends IdeNode>, Integer>> NODE_CAN_BE_ADDED_TO =
            new ArrayList<TypedKeyValue<Class<? extends IdeNode>, Integer>>();

    static {
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(EtlScenariosNode.class, EXACT_MATCH));
        NODE_CAN_BE_ADDED_TO.add(new TypedKeyValue<Class<? extends IdeNode>, Integer>(EtlFolderNode.class, EXACT_MATCH));
    }

    public EtlScenarioNode() {
        super();
        setName("New Scenario");
    }

    public List<TypedKeyValue<Class<? extends IdeNode>, Integer>> canBeAddedTo() {
        return NODE_CAN_BE_ADDED_TO;
    }

    public boolean canBeDeleted() {
        return true;
    }

    public boolean canBePersisted() {
        return true;
    }

    public String getActions() {
        return "view";
    }

    public String getDisplayName() {
        return "ETL Scenario";
    }

    public int getDistanceToRoot() {
        return -1;
    }

    public String getEditorClass() {
        return EDITOR_CLASS_NAME;
    }

    public String[] getFields() {
        return EtlScenariosNode.FIELDS;
    }

    public String getIconPath() {
        return ICON_PATH;
    }

    /**
     * The scenario nodes name no licence; running a scenario is the licensed ETL runner's job.
     */
    public String getLicensePropertyName() {
        return null;
    }

    public String[] getRow() {
        return new String[]{getName(), "Scenario", getScenarioFileName()};
    }

    /**
     * @return the file of the scenario XML, null while the scenario was never saved
     */
    @Getter(name = SCENARIO_FILE_NAME)
    public String getScenarioFileName() {
        return (String) getAttributeValue(SCENARIO_FILE_NAME);
    }

    public Class<? extends Service> getServiceClass(final String serviceName) {
        return EtlScenarioNodeService.class;
    }

    public String getTitle() {
        return "Edit ETL Scenario";
    }

    public String getVendor() {
        return "Solnolix";
    }

    public String getVersion() {
        return "3.3";
    }

    public boolean isAddAllowed() {
        return false;
    }

    /**
     * A copy would share the scenario file of this node, so scenarios are not copied (they can
     * be moved).
     */
    public boolean isCopyAllowed() {
        return false;
    }

    /**
     * A scenario has no children.
     */
    public boolean isExpandable() {
        return false;
    }

    /**
     * @param value the file of the scenario XML
     */
    @Setter(name = SCENARIO_FILE_NAME)
    public void setScenarioFileName(final String value) {
        setAttributeValue(SCENARIO_FILE_NAME, value);
    }

    public boolean supportsFilter() {
        return true;
    }

    public boolean supportsFilterForChildren() {
        return false;
    }
}
