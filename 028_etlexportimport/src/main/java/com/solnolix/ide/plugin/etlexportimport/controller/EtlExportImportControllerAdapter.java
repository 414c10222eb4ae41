/*
 * Builds an ETL scenario as XML text from the export/import model, then runs it in the background
 * or saves it. Keystroke actions and @ViewAction handlers route user commands to createNew, open,
 * save, saveAsEtl and execute; execute and saveAsEtl first call validate, which checks the model
 * against alias nodes in the IDE master model and writes the outcome to the view's log. getCode
 * joins a header, one source block per selected object, destination blocks only when the action is
 * 2, and a footer, registering each alias in the EtlConfig as it goes. getEtlRequest parses that
 * text into a Scenario, and EtlServiceAdapter runs it and logs the timing. init must run before
 * any command, because it creates the model and stores the view that every alias lookup goes
 * through.
 */
package com.solnolix.ide.plugin.etlexportimport.controller;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.connector.DataSetConnector;
import com.solnolix.etl.connector.DataSetConnectorParams;
import com.solnolix.etl.connector.xml.XmlConnector;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.service.EtlService;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.etl.sql.util.SqlUtils;
import com.solnolix.exception.DefaultExceptionHandler;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNodeUtils;
import com.solnolix.ide.node.alias.AliasNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.plugin.etlexportimport.config.EtlExportImportConfig;
import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportModel;
import com.solnolix.ide.plugin.etlexportimport.resource.EtlExportImportResource;
import com.solnolix.ide.plugin.etlexportimport.service.EtlExportImportService;
import com.solnolix.ide.plugin.etlexportimport.util.EtlExportImportUtil;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImport;
import com.solnolix.ide.plugin.etlexportimport.view.EtlExportImportListDialog;
import com.solnolix.license.License;
import com.solnolix.license.LicenseManager;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.mvc.view.View;
import com.solnolix.service.ServiceFactory;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;
import com.solnolix.util.factory.ObjectFactory;

import java.awt.event.ActionEvent;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * ETL Export Import Controller Adapter.
 *
 */
public class EtlExportImportControllerAdapter extends PluginControllerAdapter {
    public static final String NEW_SCENARIO_CMD = "newexportimportscenariocmd";
    public static final String OPEN_SCENARIO_CMD = "openexportimportscenariocmd";
    public static final String SAVE_SCENARIO_CMD = "saveexportimportscenariocmd";
    public static final String SAVE_AS_ETL_SCENARIO_CMD = "saveexportimportetlscenariocmd";
    public static final String RUN_SCENARIO_CMD = "runexportimportscenariocmd";

    /**
     * Set only in init; getAliasNode reaches the IDE master model through it.
     */
    private View _view;
    /**
     * Null until init creates a fresh model and registers it; createNew() later resets this same
     * instance with copyFrom, so the registered object never changes.
     */
    private EtlExportImportModel _model;
    /**
     * View component that receives log text, shows confirmation questions, formats
     * ok/error/required messages and receives the row limit and action changes.
     */
    private final EtlExportImport _etlExportImport;

    /**
     * Runs one EtlRequest through EtlService on a ConcurrentAdapter; both done and onException
     * write a timing summary built by getMessage to the view's log.
     */
    private class EtlServiceAdapter extends ConcurrentAdapter {

        EtlService _service;
        EtlRequest _request;
        EtlResponse _response;

        public EtlServiceAdapter(EtlRequest request) {
            _request = request;

            // A failed service lookup is logged at once through onException and leaves _service
            // null, so execute runs nothing; with no response, that message uses the current time
            // for start and end and "0" for the duration.
            try {
                _service = ServiceFactory.getService(EtlService.class);
            } catch (Throwable ex) {
                onException(ex);
            }
        }

        /**
         * Cancellation writes nothing to the log.
         */
        public void canceled() {

        }

        /**
         * Logs with no exception, so the response's return code picks the message; if the request
         * never ran, no branch of getMessage matches and an empty string is logged.
         */
        public void done() {
            _etlExportImport.updateLog(getMessage(null), true);
        }

        /**
         * When the service lookup failed, the request is skipped and _response stays null.
         */
        public void execute() throws Exception {
            if (_service != null)
                _response = _service.executeEtl(_request);
        }


        /**
         * The config decides whether progress is shown; the executing message is attached either
         * way.
         */
        ConcurrentFeature getConcurrentFeature() {
            ConcurrentFeature concurrentFeature = new ConcurrentFeature(EtlExportImportConfig.isShowProgress());

            concurrentFeature.setMessage(EtlExportImportResource.SCENARIO_EXECUTING_MSG.getValue());

            return concurrentFeature;
        }

        /**
         * Fills start, end and duration into the formatted message: with no response, start and
         * end are the current time and the duration is "0"; with a response but no end time, only
         * the end falls back to the current time.
         */
        private String getMessage(Throwable ex) {
            String msg = "";

            String start = _response != null ? _response.getStartTime()
                    .toString() : new Date().toString();
            String end = _response != null && _response.getEndTime() != null ?
                    _response.getEndTime().toString() : new Date().toString();
            String diff = _response != null ?
                    String.valueOf(Utils.getDateDiff(_response.getEndTime(),
                            _response.getStartTime(), 13)) : "0";


            // Three outcomes: return code 0 gives the ok message; a non-zero code gives the error
            // message plus the response's exception stack trace; a thrown exception gives the
            // error message plus that exception's trace. Any other case leaves the empty string.
            if (ex == null && _response != null && _response.getRetCode() == 0) {
                msg = Utils.format(_etlExportImport.getOkMessage(EtlExportImportResource.SCENARIO_EXECUTED_MSG.getValue()),
                        new String[]{start, end, diff});
            } else if (ex == null && _response != null && _response.getRetCode() != 0) {
                msg = Utils.format(_etlExportImport.getErrorMessage(EtlExportImportResource.SCENARIO_EXECUTED_ERROR_MSG.getValue()),
                        new String[]{start, end, diff}) + "\n" +
                        Utils.getStackTraceAsString(_response.getException());
            } else if (ex != null) {
                msg = Utils.format(_etlExportImport.getErrorMessage(EtlExportImportResource.SCENARIO_EXECUTED_ERROR_MSG.getValue()),
                        new String[]{start, end, diff}) + "\n" +
                        Utils.getStackTraceAsString(ex);
            }

            return msg;
        }

        /**
         * Logs the error form of the message, including the thrown exception's stack trace.
         */
        public void onException(Throwable ex) {
            _etlExportImport.updateLog(getMessage(ex), true);
        }
    }


    /**
     * Binds the configured keystrokes to actions that call the command handlers, then shows the
     * licensed row limit in the info panel. The model stays null here, so init must be called
     * before any keystroke command is used.
     */
    public EtlExportImportControllerAdapter(EtlExportImport etlExportImport) {
        _etlExportImport = etlExportImport;

        _model = null;

        // Each action passes null as controller and itself as source; none of the handlers read
        // their three arguments, so these calls behave the same as view-dispatched ones.
        Action saveScenarioAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                save(null, this, SAVE_SCENARIO_CMD);
            }
        };

        Action saveAsEtlAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                saveAsEtl(null, this, SAVE_AS_ETL_SCENARIO_CMD);
            }
        };

        Action openScenarioAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                open(null, this, OPEN_SCENARIO_CMD);
            }
        };

        Action executeScenarioAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                execute(null, this, RUN_SCENARIO_CMD);
            }
        };

        Action newScenarioAction = new AbstractAction() {
            public void actionPerformed(final ActionEvent e) {
                createNew(null, this, NEW_SCENARIO_CMD);
            }
        };

        addKeyStroke(EtlExportImportConfig.getNewKeyStroke(), newScenarioAction);
        addKeyStroke(EtlExportImportConfig.getSaveKeyStroke(), saveScenarioAction);
        addKeyStroke(EtlExportImportConfig.getSaveAsEtlKeyStroke(), saveAsEtlAction);
        addKeyStroke(EtlExportImportConfig.getOpenKeyStroke(), openScenarioAction);
        addKeyStroke(EtlExportImportConfig.getExecuteKeyStroke(), executeScenarioAction);

        // The limit is null when no license is found or it has no rows value.
        _etlExportImport.updateInfoPanel(getLimit());
    }

    /**
     * Resets the model by copying a fresh default model into the existing instance, so the object
     * added to the master model in init stays the one in use. Failures are reported with the
     * scenario parsing error text.
     */
    public void createNew() {
        try {
            _model.copyFrom(new EtlExportImportModel());
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    EtlResource.SCENARIO_PARSING_ERROR_MSG.getValue(),
                    ex);
        }
    }

    /**
     * Creates new model.
     *
     * @param controller controller
     * @param source     source
     * @param actionCmd  action command
     * @return true if command was handled
     */
    @ViewAction(name = "newexportimportscenariocmd")
    public boolean createNew(final Controller controller,
                             final Object source, final String actionCmd) {

        // Only asks the view for confirmation; this method does not reset the model itself, that
        // is done by createNew().
        _etlExportImport.confirmNew(EtlExportImportResource.NEW_QUESTION.getValue());

        return true;
    }

    /**
     * getEtlRequest returns null when building or parsing the scenario failed (the error is
     * already reported) or when the code is empty, and nothing runs then.
     */
    public void execute() {
        EtlRequest request = getEtlRequest();

        if (request == null)
            return;

        EtlServiceAdapter serviceAdapter = new EtlServiceAdapter(request);

        // The progress feature built from config is passed so the run can show its executing
        // message.
        serviceAdapter.executeAndWait(serviceAdapter.getConcurrentFeature());
    }

    /**
     * Executes etl.
     *
     * @param controller controller
     * @param source     source
     * @param actionCmd  action command
     * @return true if command was handled
     */
    @ViewAction(name = "runexportimportscenariocmd")
    public boolean execute(final Controller controller,
                           final Object source, final String actionCmd) {

        // validate logs its own result; when prompting is enabled, confirmExecute asks the user
        // instead of running here, otherwise the run starts immediately. The handler returns true
        // even when validation fails.
        if (validate()) {
            if (EtlExportImportConfig.isShowPrompt())
                _etlExportImport.confirmExecute(EtlExportImportResource.EXECUTE_QUESTION.getValue());
            else
                execute();
        }

        return true;
    }

    /**
     * Reverses init: removes the controller adapters, detaches the model from the master model and
     * unregisters it, using the passed view rather than _view.
     */
    public void free(final View view) {
        removeControllerAdapters(view);

        view.getController().getMasterModel().removeSubModel(_model);
        view.getController().unRegisterModel(_model);

    }

    /**
     * Returns the first node with that name in the IDE model cast to AliasNode, or null when there
     * is none; null makes getSource and getDestination return "" and makes validate report an
     * error.
     */
    private AliasNode getAliasNode(String name) {
        return (AliasNode) IdeNodeUtils.getFirstNodeByName((IdeModel) _view.getController().getMasterModel(),
                name);
    }

    /**
     * Concatenation order for two objects with action 2: header, <sources>, two source blocks,
     * </sources>, <destinations>, two destination blocks, </destinations>, </scenario>; with any
     * other action the destinations element is left out. Blocks for unresolved nodes are "" and
     * disappear silently. As a side effect each block registers its alias in etlConfig, the same
     * config later handed to parseScenario.
     */
    private String getCode(EtlConfig etlConfig, EtlFactory etlFactory) throws Exception {
        String code = getHeader()
                + getSources(true);

        for (String dbObject : _model.getDbObjects())
            code = code + getSource(EtlExportImportUtil.getDbObjectName(dbObject), etlConfig, etlFactory);

        code = code + getSources(false);

        if (_model.getAction() == 2) {
            code = code + getDestinations(true);

            for (String dbObject: _model.getDbObjects()) {
                String tName = EtlExportImportUtil.getDestinationName(dbObject);
                String dbObjectName = EtlExportImportUtil.getDbObjectName(dbObject);

                // A blank target name becomes null so getDestination falls back to the block name.
                if (Utils.isNothing(tName))
                    tName = null;

                code = code + getDestination(dbObjectName, tName, etlConfig, etlFactory);

            }

            code = code + getDestinations(false);

        }

        code = code + getFooter();

        return code;
    }

    /**
     * Resolves the object's own node to get the source driver for naming, and the model's
     * destination node for loading; returns "" when either node is missing or the object has no
     * base name.
     */
    private String getDestination(String name, String tName, EtlConfig etlConfig, EtlFactory etlFactory) throws Exception {
        String sourceNodeName = SqlUtils.fullName2NodeName(name);
        AliasNode sourceNode = getAliasNode(sourceNodeName);

        if (sourceNode == null)
            return "";

        Driver sourceDriver = etlFactory.getDriver(sourceNode.getEtlDriver(), null, null);

        String nodeName = _model.getDestination();
        AliasNode destNode = getAliasNode(nodeName);

        if (destNode == null)
            return "";

        Driver destDriver = etlFactory.getDriver(destNode.getEtlDriver(), null, null);

        String baseName = SqlUtils.fullName2BaseName(name);

        if (Utils.isNothing(baseName))
            return "";

        Alias destAlias = destNode.getConnectionParams();

        String block = "";

        String blockName = SqlUtils.baseName2Name(baseName);


        // Block name derivation mirrors getSource's database branch, with the source driver
        // converting the name when one exists.
        blockName = sourceDriver != null ? sourceDriver.tableName2Name(blockName) :
                blockName;

        // The stream attribute is added to each load element written below.
        String stream = _model.getStreamData() ? " stream=\"yes\"" : "";

        // Database destinations get a table-based load; any other alias gets a connector-based
        // writer.
        if (destAlias.isDbConnection()) {
            // The target name, or the block name when none was given, passed through the
            // destination driver's getTableName when that driver exists.
            String tableName = destDriver != null ? destDriver.getTableName(
                    tName == null ? blockName : tName) : tName == null ? blockName : tName;

            String driver = "";

            // A driver element is written only when the destination node names an ETL driver. With
            // the do-not-use-SP option on and the driver either unresolved or supporting both
            // callable statements and a parent driver, the generic JDBC driver is used with the
            // node's driver as parent; otherwise the node's driver name is written directly.
            if (!Utils.isNothing(destNode.getEtlDriver())) {
                if (_model.getDoNotUseSp() &&
                        (destDriver == null ||
                                (destDriver.supportsCallableStatement() && destDriver.supportsParentDriver()))
                ) {
                    driver = "<driver name=\"com.solnolix.etl.driver.GenericJdbcDriver\" parent=\"" +
                            destNode.getEtlDriver() + "\"/>\n";
                } else
                    driver = "<driver>" + destNode.getEtlDriver() + "</driver>\n";
            }

            // When delete-before is set, a separate single-scope destination named with a
            // "_delete" suffix (block "orders" gives "orders_delete") is appended before the main
            // destination, with its exceptions set to ignore.
            if (_model.getDeleteBefore()) {
                block = block + "<destination scope=\"single\">\n";

                block = block + "<name>" + blockName + "_delete</name>\n";

                block = block + "<load>\n";

                block = block + driver;

                block = block + "<connection>" + nodeName + "</connection>\n";

                String delSql = "delete from " + tableName;

                // Without the do-not-use-stored-procedures option, the delete is wrapped in the
                // driver's object check and safe SQL; with it, or when the destination names no
                // ETL driver, the plain delete statement is sent.
                block = block + "<sql>" +
                        (!_model.getDoNotUseSp() && destDriver != null ?
                                destDriver.getObjectCheckSql(tableName) +
                                        destDriver.getSafeSql(delSql) : delSql) +
                        (destDriver != null ? destDriver.getDelimiter() : "") + "</sql>\n";


                block = block + "<onexception action=\"ignore\" />\n";

                block = block + "</load>\n";

                block = block + "</destination>\n";
            }

            block = block + "<destination>\n";

            block = block + "<name>" + blockName + "</name>\n";
            block = block + "<tablename>" + tableName + "</tablename>\n";

            // With index creation on, the metadata element asks for indexes and adds the suffix
            // when one is set, e.g. suffix "_ix" gives suffix="_ix"; a blank suffix leaves only a
            // space.
            if (_model.getCreateIndexes()) {
                String suffix = Utils.isNothing(_model.getIndexSuffix()) ?
                        " " : " suffix=\"" + _model.getIndexSuffix() + "\"";

                block = block + "<metadata indexes=\"true\"" + suffix + "/>\n";
            } else
                block = block + "<metadata>yes</metadata>\n";

            block = block + "<load" + stream + ">\n";

            block = block + driver;

            block = block + "<connection>" + nodeName + "</connection>\n";

            // The ignore action on the main load is written only when the ignore-error option is
            // set; otherwise none is written.
            if (_model.getIgnoreError())
                block = block + "<onexception action=\"ignore\" />\n";

            block = block + "</load>\n";

            block = block + "</destination>\n";
        } else {
            // Uses the node's connector class, defaulting to XmlConnector when the node names
            // none; the instance only supplies the params that build the writer's attributes.
            String connectorClass = !Utils.isNothing(
                    destNode.getConnectorClassName()) ?
                    destNode.getConnectorClassName() :
                    XmlConnector.class.getName();

            DataSetConnector<?, ?> connector =
                    (DataSetConnector) ObjectFactory.instance().get(
                            connectorClass, true);

            DataSetConnectorParams params = connector.getDataSetConnectorParams();

            block = block + "<destination>\n";

            // The source element points the writer at the source block by its block name, while
            // the name uses the target name when one was given.
            block = block + "<source>" + blockName + "</source>\n";

            block = block + "<name>" + (tName == null ? blockName : tName) + "</name>\n";

            block = block + "<load" + stream + ">\n";

            if (!Utils.isNothing(destNode.getEtlDriver())) {
                block = block + "<driver>" + destNode.getEtlDriver() + "</driver>\n";
            }

            block = block + "<connection>" + nodeName + "</connection>\n";

            // Writer attributes come from the connector params built for this block name and the
            // destination alias.
            block = block + "<writer class=\"" + connectorClass + "\" " + params.getInitStr(blockName, destAlias) + "/>\n";

            block = block + "</load>\n";

            block = block + "</destination>\n";
        }

        // Registers the destination alias under its node name; getCode reaches this once per
        // object, always with the same node name.
        etlConfig.addAliasToMap(nodeName, destAlias);

        return block;
    }

    /**
     * true gives "<destinations>\n", false gives "</destinations>\n".
     */
    private String getDestinations(boolean start) {
        return "<" + (!start ? "/" : "") + "destinations>\n";
    }

    /**
     * Gets EtlExportImport.
     *
     * @return {@link EtlExportImport}
     */
    public EtlExportImport getEtlExportImport() {
        return _etlExportImport;
    }

    /**
     * Builds a fresh config and factory for each run, applies the licensed row limit, generates
     * the code and parses it; any exception is reported with the parsing error text and null is
     * returned.
     */
    private EtlRequest getEtlRequest() {
        EtlRequest etlRequest = new EtlRequest();

        try {
            EtlConfig etlConfig = new EtlConfig();
            etlConfig.init();

            etlConfig.setGlobalRowLimit(getLimit());

            EtlFactory etlFactory = new EtlFactory();

            String code = getCode(etlConfig, etlFactory);

            if (Utils.isNothing(code))
                return null;

            Scenario scenario = etlFactory.parseScenario(etlConfig,
                    code, 0);

            // The scenario also carries the model's action; the code already reflects it through
            // the empty attribute and the destinations section.
            scenario.setAction(_model.getAction());

            etlRequest.setEtlConfig(etlConfig);
            etlRequest.addScenario(scenario);

            etlRequest.setLogLevel(EtlExportImportConfig.getLogLevel());
            etlConfig.setLogStep(EtlExportImportConfig.getLogLines());

            return etlRequest;
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    EtlResource.SCENARIO_PARSING_ERROR_MSG.getValue(),
                    ex);
        }

        return null;
    }

    private String getFooter() {
        return "</scenario>";
    }

    /**
     * Opens the scenario element, using the model name as both name and script; the persist action
     * is save or skip depending on the always-persist option, and the commit element is added only
     * when committing each block. getFooter closes the element.
     */
    private String getHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<scenario>\n" +
                "<name>" + _model.getName() + "</name>\n" +
                "<script>" + _model.getName() + "</script>\n" +
                "<onsave action=\"skip\"/>\n" +
                (_model.getAlwaysPersist() ?
                        "<onpersist action=\"save\"/>\n" :
                        "<onpersist action=\"skip\"/>\n") +
                (_model.getCommitEachBlock() ?
                        "<onexecute action=\"commit\"/>\n" : "");
    }

    /**
     * Reads the "rows" property of the license named in config; the result stays null when there
     * is no license, and null is the default given to str2Integer.
     */
    public final Integer getLimit() {
        License license = LicenseManager.instance().getLicense(EtlExportImportConfig.getLicensePropertyName());

        Integer limit = null;

        if (license != null)
            limit = Utils.str2Integer(license.getProperties().getProperty("rows"), null);

        return limit;
    }

    /**
     * Gets etl export import model.
     *
     * @return {@link EtlExportImportModel}
     */
    public EtlExportImportModel getModel() {
        return _model;
    }

    /**
     * Returns "" when the node is missing, the name has no base part, or a non-database node names
     * no connector class.
     */
    private String getSource(String name, EtlConfig etlConfig, EtlFactory etlFactory) throws Exception {

        String nodeName = SqlUtils.fullName2NodeName(name);
        AliasNode node = getAliasNode(nodeName);

        if (node == null)
            return "";

        Driver driver =
                etlFactory.getDriver(node.getEtlDriver(), null, null);

        String baseName = SqlUtils.fullName2BaseName(name);

        if (Utils.isNothing(baseName))
            return "";

        // Parallel extraction is requested only when the option is on and the driver is unresolved
        // or supports it.
        String paralel = _model.getParallelExtract() &&
                (driver == null ||
                        driver.supportsParallelExtract()) ? " parallel=\"yes\"" : "";

        // Action 0 marks every source with empty="yes".
        String empty = _model.getAction() == 0 ?
                " empty=\"yes\"" : "";

        String block = "<source" + paralel + empty + ">\n";

        Alias alias = node.getConnectionParams();

        String blockName = SqlUtils.baseName2Name(baseName);

        // Database sources select every column from the table; e.g. base name "orders" with no
        // driver gives "select * from orders". The tablename element is written only when index
        // creation is on.
        if (alias.isDbConnection()) {
            blockName = driver != null ? driver.tableName2Name(blockName) :
                    blockName;

            String tableName = driver != null ? driver.getTableName(
                    baseName) : baseName;

            block = block + "<name>" + blockName + "</name>\n";

            if (_model.getCreateIndexes())
                block = block + "<tablename>" + tableName + "</tablename>\n";

            block = block + "<extract>\n";

            block = block + "<connection>" + nodeName + "</connection>\n";

            // Writes the resolved driver's class name, not the node's driver string as
            // destinations do, and adds no newline after it.
            if (driver != null)
                block = block + "<driver>" + driver.getClass().getName() + "</driver>";

            block = block + "<sql>select * from " + tableName + "</sql>\n";

            block = block + "</extract>\n";
        } else {
            if (Utils.isNothing(node.getConnectorClassName()))
                return "";

            // For non-database sources, the alias URL is set to the owner part of the full name
            // before the reader's attributes are built from that alias.
            alias.setUrl(SqlUtils.fullName2OwnerName(name));

            DataSetConnector<DataSetConnectorParams, ?> connector =
                    (DataSetConnector<DataSetConnectorParams, ?>)
                            ObjectFactory.instance().get(node.getConnectorClassName(), true);

            DataSetConnectorParams params = connector.getDataSetConnectorParams();

            block = block + "<name>" + blockName + "</name>\n";

            block = block + "<extract>\n";

            block = block + "<connection>" + nodeName + "</connection>\n";

            block = block + "<reader class=\"" + node.getConnectorClassName() + "\" " +
                    params.getInitStr(blockName, alias) + "/>\n";

            block = block + "</extract>\n";
        }

        block = block + "</source>\n";

        // Registers the source alias under its node name in the config that is later used for
        // parsing.
        etlConfig.addAliasToMap(nodeName, alias);

        return block;
    }

    /**
     * true gives "<sources>\n", false gives "</sources>\n".
     */
    private String getSources(boolean start) {
        return "<" + (!start ? "/" : "") + "sources>\n";
    }


    /**
     * Initializes controller.
     *
     * @param view the view
     */
    public void init(final View view) {
        // Creates the model, stores the view for alias lookups, attaches the model to the master
        // model, registers it and this adapter, then initializes the controller with both.
        _model = new EtlExportImportModel();

        _view = view;

        view.getController().getMasterModel().addSubModel(_model);

        view.getController().registerModel(_model);
        view.registerControllerAdapter(this);
        view.getController().init(_model, this);
    }

    /**
     * Performs action when action changes
     *
     * @param controller controller
     * @param source     source
     * @param actionCmd  action command
     * @return true if command was handled
     */
    @ViewAction(name = "etlexportimportaction")
    public boolean onActionChange(final Controller controller, final Object source, final String actionCmd) {
        // Passes the current action to the view so it can adjust to the choice.
        _etlExportImport.actionChanged(_model.getAction());

        return true;
    }

    /**
     * Opens scenario.
     *
     * @param controller controller
     * @param source     source
     * @param actionCmd  action command
     * @return true if command was handled
     */
    @ViewAction(name = "openexportimportscenariocmd")
    public boolean open(final Controller controller,
                        final Object source, final String actionCmd) {
        // The scenario list dialog comes from ObjectFactory and is shown with this controller; any
        // failure is reported with the reading-scenarios error text.
        try {
            EtlExportImportListDialog dialog =
                    (EtlExportImportListDialog) ObjectFactory.instance().get(
                            EtlExportImportListDialog.class.getName());

            dialog.display(this);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    EtlExportImportResource.ERROR_READING_SCENARIOS.getValue(), ex);
        }

        return true;
    }

    /**
     * Saves scenario.
     *
     * @param controller controller
     * @param source     source
     * @param actionCmd  action command
     * @return true if command was handled
     */
    @ViewAction(name = "saveexportimportscenariocmd")
    public boolean save(final Controller controller, final Object source, final String actionCmd) {
        // The file name returned by the service's save call is filled into the saved message; any
        // failure is reported with the saving error text.
        try {
            EtlExportImportService service = ServiceFactory.getService(
                    EtlExportImportService.class);

            _etlExportImport.updateLog(Utils.format(EtlExportImportResource.SCENARIO_SAVED_MSG.getValue(),
                    new String[]{service.save(_model).getFileName()}), false);
        } catch (Exception ex) {
            DefaultExceptionHandler.instance().handleException(
                    3, this,
                    EtlExportImportResource.ERROR_SAVING_SCENARIO.getValue(), ex);
        }

        return true;
    }

    /**
     * Saves scenario as a ETL scenario.
     *
     * @param controller controller
     * @param source     source
     * @param actionCmd  action command
     * @return true if command was handled
     */
    @ViewAction(name = "saveexportimportetlscenariocmd")
    public boolean saveAsEtl(final Controller controller, final Object source, final String actionCmd) {
        // Runs only after validation passes; builds the code with a fresh config and factory but,
        // unlike getEtlRequest, sets no row limit and does not parse it, and saves the text under
        // the model name. The log is written only when code was produced.
        if (validate()) {
            try {
                EtlScenarioNodeService<?> service = ServiceFactory.getService(
                        EtlScenarioNodeService.class);

                EtlConfig etlConfig = new EtlConfig();
                etlConfig.init();

                EtlFactory etlFactory = new EtlFactory();

                String code = getCode(etlConfig, etlFactory);

                if (!Utils.isNothing(code)) {
                    String fileName = service.save(_model.getName(), code);

                    _etlExportImport.updateLog(Utils.format(_etlExportImport.getOkMessage(EtlExportImportResource.SCENARIO_SAVED_AS_ETL_MSG.getValue()),
                            new String[]{fileName}), false);
                }
            } catch (Exception ex) {
                DefaultExceptionHandler.instance().handleException(
                        3, this,
                        EtlExportImportResource.ERROR_SAVING_ETL_SCENARIO.getValue(), ex);
            }
        }

        return true;
    }


    /**
     * Collects every error instead of stopping at the first, and the finally block always writes
     * either the ok message or the error header plus the collected messages. Example: a blank name
     * and no objects add two required messages and return false.
     */
    public boolean validate() {
        String[] dbObjects = _model.getDbObjects();

        String log = EtlExportImportResource.SCENARIO_VALIDATING_MSG.getValue();
        String errors = "";

        boolean isValid = true;

        try {

            if (Utils.isNothing(_model.getName())) {
                errors = errors + _etlExportImport.getRequiredMessage(EtlExportImportResource.VALIDATION_ERROR_NO_NAME.getValue());
                isValid = false;
            }

            if (dbObjects == null || dbObjects.length == 0) {
                errors = errors + _etlExportImport.getRequiredMessage(EtlExportImportResource.VALIDATION_ERROR_NO_OBJECTS.getValue());
                isValid = false;
            } else {
                // Each object must resolve to an alias node; an unknown node name is added to the
                // errors by name.
                for (String dbObject: dbObjects) {
                    String nodeName = SqlUtils.fullName2NodeName(dbObject);

                    if (getAliasNode(nodeName) == null) {
                        errors = errors + Utils.format(_etlExportImport.getRequiredMessage(EtlExportImportResource.VALIDATION_ERROR_EXTRACT_WRONG_NODE_NAME.getValue()),
                                new String[]{nodeName});
                        isValid = false;
                    }
                }
            }

            // The destination is checked only for action 2, the same case in which getCode writes
            // destinations.
            if (_model.getAction() == 2 &&
                    Utils.isNothing(_model.getDestination())) {
                errors = errors + _etlExportImport.getRequiredMessage(EtlExportImportResource.VALIDATION_ERROR_NO_DESTINATION.getValue());
                isValid = false;
            } else if (_model.getAction() == 2) {
                String nodeName = SqlUtils.fullName2NodeName(_model.getDestination());

                if (getAliasNode(nodeName) == null) {
                    errors = errors + Utils.format(_etlExportImport.getRequiredMessage(EtlExportImportResource.VALIDATION_ERROR_LOAD_WRONG_NODE_NAME.getValue()),
                            new String[]{nodeName});
                    isValid = false;
                }
            }
        } finally {
            if (isValid)
                log = log + _etlExportImport.getOkMessage(EtlExportImportResource.SCENARIO_VALIDATED_MSG.getValue());
            else
                log = log + _etlExportImport.getErrorMessage(EtlExportImportResource.VALIDATION_ERROR.getValue()) + errors;

            _etlExportImport.updateLog(log, true);
        }

        return isValid;
    }

}
