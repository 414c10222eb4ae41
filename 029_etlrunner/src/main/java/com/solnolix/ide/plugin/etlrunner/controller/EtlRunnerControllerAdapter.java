/*
 * Runs ETL scenarios chosen from the IDE tree and reports the results in the runner view's log.
 * Each opened scenario node gets a tab that holds its parsed Scenario, its allowed actions and a
 * control model. The nested node manager tracks the current node, and the run, refresh, validate
 * and parse-report paths all read through it. A run re-parses the current scenario file and fills
 * in the model's action, connections and variables. It then passes the request to the ETL service
 * on a concurrent adapter, which reports the outcome back to the view.
 */
package com.solnolix.ide.plugin.etlrunner.controller;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.service.EtlService;
import com.solnolix.etl.driver.Driver;
import com.solnolix.etl.resource.EtlResource;
import com.solnolix.ide.controller.PluginControllerAdapter;
import com.solnolix.ide.model.IdeModel;
import com.solnolix.ide.node.IdeNode;
import com.solnolix.ide.node.etl.EtlFolderNode;
import com.solnolix.ide.node.etl.EtlScenarioNode;
import com.solnolix.ide.node.etl.EtlScenariosNode;
import com.solnolix.ide.node.etl.service.EtlScenarioNodeService;
import com.solnolix.ide.node.root.RootNode;
import com.solnolix.ide.plugin.NodeManager;
import com.solnolix.ide.plugin.NodeTab;
import com.solnolix.ide.plugin.etlrunner.config.EtlRunnerConfig;
import com.solnolix.ide.plugin.etlrunner.model.EtlRunnerFactory;
import com.solnolix.ide.plugin.etlrunner.model.EtlScenarioModel;
import com.solnolix.ide.plugin.etlrunner.model.provider.EtlScenarioData;
import com.solnolix.ide.plugin.etlrunner.model.provider.EtlScenarioModelProvider;
import com.solnolix.ide.plugin.etlrunner.resource.EtlRunnerResource;
import com.solnolix.ide.plugin.etlrunner.view.EtlRunner;
import com.solnolix.ide.widget.nodeselector.controller.NodeSelectorCallback;
import com.solnolix.ide.widget.nodeselector.util.NodeSelectorUtils;
import com.solnolix.license.License;
import com.solnolix.license.LicenseManager;
import com.solnolix.mvc.controller.Controller;
import com.solnolix.mvc.controller.ViewAction;
import com.solnolix.service.ServiceFactory;
import com.solnolix.storage.StorageManager;
import com.solnolix.util.FileUtils;
import com.solnolix.util.KeyValue;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.concurrent.ConcurrentAdapter;
import com.solnolix.util.concurrent.ConcurrentFeature;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class EtlRunnerControllerAdapter extends PluginControllerAdapter implements NodeSelectorCallback
{
  public static final String ADD_SCENARIO_CMD = "addscenario";
  public static final String REFRESH_SCENARIO_CMD = "refreshscenariocmd";
  public static final String RUN_SCENARIO_CMD = "runscenariocmd";

  private final EtlScenarioNodeManager _nodeManager = new EtlScenarioNodeManager();
  private final EtlRunner _etlRunner;

  /**
   * Adding a node also makes it current, and the current-* getters return null when no node is
   * current. Otherwise they read from the tab mapped to that node.
   */
  public class EtlScenarioNodeManager extends NodeManager<EtlScenarioNode, EtlScenarioNodeTab>
  {
    public EtlScenarioNodeManager()
    {
    }

    public void addNode(EtlScenarioNode value) throws Exception
    {
      super.addNode(value);
      setCurrentNode(value);
    }

    public EtlScenarioNodeTab createNodeTab(EtlScenarioNode node) throws Exception
    {
      return new EtlScenarioNodeTab(node);
    }

    public List<KeyValue> getCurrentActions()
    {
      return _currentNode == null ? null : _mapping.get(_currentNode)._actions;
    }

    public EtlScenarioModel getCurrentModel()
    {
      return _currentNode == null ? null : _mapping.get(_currentNode)._model;
    }

    public Scenario getCurrentScenario()
    {
      return _currentNode == null ? null : _mapping.get(_currentNode)._scenario;
    }

    @Override
    public EtlScenarioNode getNode(IdeNode ideNode)
    {
      return ideNode instanceof EtlScenarioNode ? (EtlScenarioNode) ideNode : null;
    }

    @Override
    public boolean isNode(EtlScenarioNode node, EtlScenarioNode ideNode)
    {
      // Nodes match when they are the same object or both have equal non-null names. Two distinct
      // unnamed nodes never match.
      return node == ideNode
          || node.getName() != null && ideNode.getName() != null && node.getName().equals(ideNode.getName());
    }

    /**
     * Any node that is not a scenario node clears the current node, so the current-* getters then
     * return null.
     */
    public void setCurrentNode(IdeNode value)
    {
      if (value instanceof EtlScenarioNode)
      {
        _currentNode = (EtlScenarioNode) value;
      }
      else
      {
        _currentNode = null;
      }
    }
  }

  /**
   * Per-tab state, filled once when the tab is created and replaced by refresh.
   */
  private class EtlScenarioNodeTab extends NodeTab
  {
    Scenario _scenario;
    List<KeyValue> _actions;
    EtlScenarioModel _model;

    private EtlScenarioNodeTab(EtlScenarioNode ideNode) throws Exception
    {
      EtlConfig etlConfig = new EtlConfig();
      EtlFactory etlFactory = new EtlRunnerFactory();

      // A parse failure does not throw here, because loadScenario returns a Scenario that carries
      // the exception, and doneParsing reports it. Only a missing or empty file throws, and then
      // the tab is not created.
      _scenario = loadScenario(etlConfig, etlFactory, ideNode.getScenarioFileName());
      _actions = etlConfig.getActions(_scenario.getAllowedActions());

      EtlScenarioModelProvider provider = new EtlScenarioModelProvider();

      // The first allowed action becomes the initial action, so at least one allowed action is
      // needed; get(0) on an empty list throws.
      EtlScenarioData data = new EtlScenarioData(_scenario, (Integer) _actions.get(0).getKey());

      _model = provider.getControlModel(data);
    }

    public void free()
    {
    }
  }

  /**
   * The constructor builds the request and sets _request to null on any failure. execute makes the
   * service call and done reports the response.
   */
  private class EtlServiceAdapter extends ConcurrentAdapter
  {
    EtlService _service;
    EtlRequest _request;
    EtlResponse _response;

    EtlServiceAdapter()
    {
      try
      {
        _service = ServiceFactory.getService(EtlService.class);

        _request = new EtlRequest();
        _request.setLogLevel(EtlRunnerConfig.getLogLevel());
        EtlFactory etlFactory = new EtlRunnerFactory();
        // The scenario is parsed again with an initialised config, so a run uses the file's
        // current contents rather than the tab's cached Scenario.
        EtlConfig etlConfig = new EtlConfig();
        etlConfig.init();
        // The limit may be null when no license row limit is found.
        etlConfig.setGlobalRowLimit(getLimit());
        etlConfig.setLogStep(EtlRunnerConfig.getLogLines());
        etlConfig.setAliasesMap(_nodeManager.getCurrentModel().getConnections());

        Scenario scenario = loadScenario(etlConfig, etlFactory, _nodeManager
            .getCurrentNode().getScenarioFileName());

        // A parse error carried inside the Scenario is rethrown, so the catch below logs it and
        // the service is never called.
        if (scenario.getException() != null)
          throw scenario.getException();

        // The action chosen in the model replaces whatever the parsed scenario set.
        scenario.setAction(_nodeManager.getCurrentModel().getAction());

        if (etlConfig.getDrivers() != null)
        {
          // Stored values are copied into the config for each property name a driver lists. Names
          // with no stored value stay unset, and drivers with a null or empty property list are
          // skipped.
          for (Driver driver : etlConfig.getDrivers())
          {
            if (driver.getProperties() == null || driver.getProperties().length == 0)
              continue;

            for (String name : driver.getProperties())
            {
              Object value = StorageManager.instance().getProperty(name);
              if (value != null)
                etlConfig.setValue(name, value);
            }
          }
        }

        Map<String, String> varValues = _nodeManager.getCurrentModel().getVariables();

        // Defaults are added only when the scenario lacks the variable or leaves it blank, so a
        // value in the file wins over the default.
        Variable var = scenario.getVariable("DATA_FOLDER");
        if (var == null || Utils.isNothing(var.getValue()))
        {
          var = new Variable();
          var.setName("DATA_FOLDER");
          var.setValue(FileUtils.getUnixFolderName(SystemConfig.instance().getDataFolderName()));
          scenario.addVariable(var);
        }

        var = scenario.getVariable("DELIMETER");
        if (var == null || Utils.isNothing(var.getValue()))
        {
          var = new Variable();
          var.setName("DELIMETER");
          var.setValue("|");
          scenario.addVariable(var);
        }

        ListHashMap<String, Variable> vars = scenario.getVariables();

        // User values are applied after the defaults, so they override both. Only names the
        // scenario already defines are set: with model values {DATA_FOLDER=/tmp, X=1} and no X in
        // the scenario, DATA_FOLDER becomes /tmp and X is dropped.
        if (varValues != null && varValues.size() > 0)
        {
          for (String name : varValues.keySet())
          {
            var = vars.get(name);
            if (var == null)
              continue;

            var.setValue(varValues.get(name));
          }
        }

        _request.addScenario(scenario);
        _request.setEtlConfig(etlConfig);
      }
      catch (Throwable ex)
      {
        // A null request tells executeEtlScenario not to start the run.
        _request = null;
        onException(ex);
      }
    }

    public void canceled()
    {
    }

    public void done()
    {
      // Passing null lets getMessage pick the success or error text from _response alone.
      _etlRunner.updateLog(getMessage(null), true);

      // On a non-zero return code the view is pointed at the failing code and line; otherwise the
      // marker is cleared with -1.
      if (_response != null && _response.getRetCode() != 0)
      {
        _etlRunner.updateLastSql(_response.getCode(), _response.getLine());
      }
      else
      {
        _etlRunner.updateLastSql(null, -1);
      }
    }

    public void execute() throws Exception
    {
      // With no service, _response stays null, and done then logs the empty string that getMessage
      // returns for a null exception and a null response.
      if (_service != null)
      {
        _response = _service.executeEtl(_request);
      }
    }

    ConcurrentFeature getConcurrentFeature()
    {
      // Whether progress is shown comes from config, and the message names the current scenario.
      ConcurrentFeature concurrentFeature = new ConcurrentFeature(EtlRunnerConfig.isShowProgress());

      concurrentFeature.setMessage(Utils.format(EtlRunnerResource.SCENARIO_EXECUTING_MSG.getValue(),
          new String[]{_nodeManager.getCurrentScenario().getName()}));

      return concurrentFeature;
    }

    private String getMessage(Throwable ex)
    {
      String msg = "";

      // Without a response, start and end fall back to the current time and the duration is "0".
      String start = _response != null ? _response.getStartTime().toString() : (new Date()).toString();
      String end = _response != null && _response.getEndTime() != null ? _response.getEndTime().toString()
          : (new Date()).toString();

      String diff = _response != null ? String.valueOf(Utils.getDateDiff(_response.getEndTime(),
          _response.getStartTime(),
          13)) : "0";

      // Three cases: a zero return code gives the OK text plus any warnings, a non-zero code
      // appends the response's stack trace, and a passed exception appends its own. If none
      // applies the result is "".
      if (ex == null && _response != null && _response.getRetCode() == 0)
      {
        msg = Utils.format(_etlRunner.getOkMessage(EtlRunnerResource.SCENARIO_EXECUTED_MSG.getValue()),
            new String[]{_nodeManager.getCurrentScenario().getName(), start, end, diff});
        if (!Utils.isNothing(_response.getWarnings()))
        {
          msg += "\n" + _response.getWarnings();
        }
      }
      else if (ex == null && _response != null && _response.getRetCode() != 0)
      {
        msg = Utils.format(EtlRunnerResource.SCENARIO_EXECUTED_ERROR_MSG.getValue(),
            new String[]{_nodeManager.getCurrentScenario().getName(), start, end, diff}) + "\n" + Utils
            .getStackTraceAsString(_response.getException());
      }
      else if (ex != null)
      {
        msg = Utils.format(EtlRunnerResource.SCENARIO_EXECUTED_ERROR_MSG.getValue(),
            new String[]{_nodeManager.getCurrentScenario().getName(), start, end, diff}) + "\n" + Utils
            .getStackTraceAsString(ex);
      }

      return msg;
    }

    /**
     * Used for constructor failures: logs the error text and clears the last-SQL marker.
     */
    public void onException(Throwable ex)
    {
      _etlRunner.updateLog(getMessage(ex), true);
      _etlRunner.updateLastSql(null, -1);
    }

  }

  public EtlRunnerControllerAdapter(EtlRunner etlRunner)
  {
    _etlRunner = etlRunner;

    // The run action passes a null controller, which the run view action does not use.
    Action executeScenarioAction = new AbstractAction()
    {
      public void actionPerformed(ActionEvent e)
      {
        execute(null, this, RUN_SCENARIO_CMD);
      }
    };

    Action refreshScenarioAction = new AbstractAction()
    {

      public void actionPerformed(ActionEvent e)
      {
        refresh(_etlRunner.getView().getController(), this, REFRESH_SCENARIO_CMD);
      }
    };

    Action addScenarioAction = new AbstractAction()
    {

      public void actionPerformed(ActionEvent e)
      {
        addTab(_etlRunner.getView().getController(), this, ADD_SCENARIO_CMD);
      }
    };

    addKeyStroke(EtlRunnerConfig.getAddKeyStroke(), addScenarioAction);
    addKeyStroke(EtlRunnerConfig.getExecuteKeyStroke(), executeScenarioAction);
    addKeyStroke(EtlRunnerConfig.getRefreshKeyStroke(), refreshScenarioAction);
    // The row limit is read once here for the info panel.
    _etlRunner.updateInfoPanel(getLimit());
  }

  /**
   * Opens a node selector limited to root, scenario-list, folder and scenario nodes, with this
   * adapter as the callback, so the chosen node arrives through setNode. Always returns true.
   */
  @ViewAction(name = ADD_SCENARIO_CMD)
  public boolean addTab(Controller controller, Object source, String attributeName)
  {
    Map<Class<? extends IdeNode>, Boolean> allowedNodes = new HashMap<Class<? extends IdeNode>, Boolean>();

    allowedNodes.put(RootNode.class, true);
    allowedNodes.put(EtlScenariosNode.class, true);
    allowedNodes.put(EtlFolderNode.class, true);
    allowedNodes.put(EtlScenarioNode.class, true);

    IdeModel newIdeModel = NodeSelectorUtils.getIdeModel(allowedNodes, null, true);

    _etlRunner.addTab(newIdeModel, this);

    return true;
  }

  /**
   * Reports the parse outcome of the current tab's scenario and does nothing when there is none.
   * The error text includes the node name when the current node has one.
   */
  public void doneParsing()
  {
    if (_nodeManager.getCurrentScenario() != null)
    {
      if (_nodeManager.getCurrentScenario().getException() == null)
      {
        _etlRunner.updateLog(Utils.format(_etlRunner.getOkMessage(EtlRunnerResource.SCENARIO_PARSED_MSG.getValue()),
            new String[]{_nodeManager.getCurrentScenario().getName()}),
            true);
      }
      else
      {
        EtlScenarioNode node = _nodeManager.getCurrentNode();

        if (node != null && !Utils.isNothing(node.getName()))
        {
          _etlRunner.updateLog(Utils.format(EtlRunnerResource.SCENARIO_PARSING_WITH_NAME_ERROR_MSG.getValue(),
              new String[]{node.getName()}) + _nodeManager.getCurrentScenario().getException().getMessage(), true);
        }
        else
        {
          _etlRunner.updateLog(
              EtlRunnerResource.SCENARIO_PARSING_ERROR_MSG.getValue() + _nodeManager.getCurrentScenario().getException()
                  .getMessage(), true);
        }
      }
    }
  }

  /**
   * When prompting is enabled this only asks for confirmation; otherwise the scenario runs at
   * once.
   */
  private void execute()
  {
    Scenario scenario = _nodeManager.getCurrentScenario();

    if (scenario == null)
      return;

    if (EtlRunnerConfig.isShowPrompt())
    {
      _etlRunner.confirmExecute(Utils.format(EtlRunnerResource.EXECUTE_QUESTION.getValue(),
          new String[]{_nodeManager.getCurrentScenario().getName()}));
    }
    else
      executeEtlScenario();
  }

  /**
   * The run happens only after validation passes; the method returns true either way.
   */
  @ViewAction(name = RUN_SCENARIO_CMD)
  public boolean execute(Controller controller, Object source, String attributeName)
  {
    if (validate())
    {
      execute();
    }
    return true;
  }

  /**
   * If the constructor failed, its exception has already been logged and nothing is executed.
   */
  public void executeEtlScenario()
  {
    EtlServiceAdapter serviceAdapter = new EtlServiceAdapter();

    if (serviceAdapter._request != null)
      serviceAdapter.executeAndWait(serviceAdapter.getConcurrentFeature());

  }

  /**
   * Returns null when no license is found. Otherwise it returns what str2Integer gives for the
   * "rows" property, with null as the fallback.
   */
  public final Integer getLimit()
  {
    License license = LicenseManager.instance()
        .getLicense(EtlRunnerConfig.getLicensePropertyName());

    Integer limit = null;

    if (license != null)
    {
      limit = Utils.str2Integer(license.getProperties().getProperty("rows"), null);
    }
    return limit;
  }

  public EtlScenarioNodeManager getNodeManager()
  {
    return _nodeManager;
  }

  /**
   * Only scenario nodes are listed as selectable, each mapped to null.
   */
  public Map<Class<? extends IdeNode>, Object> getSelectable()
  {
    Map<Class<? extends IdeNode>, Object> selectable = new HashMap<Class<? extends IdeNode>, Object>();

    selectable.put(EtlScenarioNode.class, null);

    return selectable;
  }

  public String getTabName(EtlScenarioNode node)
  {
    return node.getName();
  }

  public String getTitle()
  {
    return EtlRunnerResource.SELECT_SCENARIO_TITLE.getValue();
  }

  public boolean isCloseOnOk()
  {
    return true;
  }

  public boolean isSelectable(IdeNode ideNode)
  {
    return true;
  }

  /**
   * An empty or missing file throws with the file name appended. Parse exceptions come back inside
   * a new Scenario, so callers must check getException.
   */
  private Scenario loadScenario(EtlConfig etlConfig, EtlFactory etlFactory, String fileName) throws Exception
  {
    EtlScenarioNodeService<?> service = (EtlScenarioNodeService<?>) ServiceFactory.getService(
        EtlScenarioNodeService.class);

    String text = service.open(fileName);

    if (Utils.isNothing(text))
      throw new Exception(EtlResource.SCENARIO_FILE_IS_MISSING_MSG.getValue() + fileName);

    try
    {
      return etlFactory.parseScenario(etlConfig, text, 2);
    }
    catch (Exception ex)
    {
      Scenario sc = new Scenario();
      sc.setException(ex);
      return sc;
    }
  }

  /**
   * Re-parses the current file and replaces the tab's scenario and actions, then resets the view
   * and action and rebuilds the control model. Errors are logged instead of thrown, and the method
   * always returns true.
   */
  @ViewAction(name = REFRESH_SCENARIO_CMD)
  public boolean refresh(Controller controller, Object source, String attributeName)
  {
    Scenario scenario = _nodeManager.getCurrentScenario();
    EtlScenarioModel model = _nodeManager.getCurrentModel();

    if (scenario == null || model == null)
      return true;

    EtlConfig etlConfig = new EtlConfig();
    EtlFactory etlFactory = new EtlRunnerFactory();

    try
    {
      Scenario newScenario = loadScenario(etlConfig,
          etlFactory,
          _nodeManager.getCurrentNode().getScenarioFileName());

      if (newScenario.getException() != null)
        throw newScenario.getException();

      // The new parse takes over the old scenario's id.
      newScenario.setId(scenario.getId());

      List<KeyValue> actions = etlConfig.getActions(newScenario.getAllowedActions());
      EtlScenarioNodeTab tab = _nodeManager.getCurrentTab();
      tab._scenario = newScenario;
      tab._actions = actions;

      try
      {
        // The silent flag is cleared in finally even when updating the view or action throws.
        model.setSilentUpdate(true);
        _etlRunner.updateView(newScenario.getName(), actions);
        // After a refresh the first allowed action is selected again.
        model.setAction((Integer) actions.get(0).getKey());
      }
      finally
      {
        model.setSilentUpdate(false);
      }

      _etlRunner.getEtlRunnerDataControllerAdapter().updateModel(controller);
    }
    catch (Exception ex)
    {
      // The scenario is non-null here because of the early return, so only its name picks the
      // message.
      if (scenario != null && !Utils.isNothing(scenario.getName()))
      {
        _etlRunner.updateLog(Utils.format(EtlRunnerResource.SCENARIO_PARSING_WITH_NAME_ERROR_MSG.getValue(),
            new String[]{scenario.getName()}) + ex.getMessage(), true);
      }
      else
      {
        _etlRunner.updateLog(EtlRunnerResource.SCENARIO_PARSING_ERROR_MSG.getValue() + ex.getMessage(), true);
      }
    }

    return true;
  }

  public void setNode(IdeNode ideNode)
  {
    _etlRunner.addTab(ideNode);
  }

  /**
   * Returns false when there is no current model or scenario. Otherwise it logs the model's
   * validation text and returns true only when the result key is Boolean.TRUE, so a null key
   * counts as failure.
   */
  private boolean validate()
  {
    EtlScenarioModel model = _nodeManager.getCurrentModel();
    Scenario scenario = _nodeManager.getCurrentScenario();

    if (model != null && scenario != null)
    {
      TypedKeyValue<Boolean, String> result = model.validate(scenario, _etlRunner);

      _etlRunner.updateLog(result.getValue(), true);

      return Boolean.TRUE.equals(result.getKey());
    }

    return false;
  }

}
