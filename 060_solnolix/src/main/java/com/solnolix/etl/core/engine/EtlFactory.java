/*
 * Turns scenario XML into a Scenario tree of inner scenarios, sources, destinations, tasks and
 * variables, and makes every driver the XML names along the way. The public parseScenario parses
 * the text, takes the first scenario element and hands it to the protected parseScenario, which
 * reads the scenario's own settings and then its children. Inner scenarios recurse, either inline
 * or by loading the file they name. Sources and destinations share parseBlock, which reads the
 * block element and then its extract or load element. Every driver is made through ObjectFactory
 * and registered in the configuration as it is met, so parsing also fills the configuration.
 */
package com.solnolix.etl.core.engine;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.task.common.CmdTask;
import com.solnolix.etl.core.task.common.FileManagerTask;
import com.solnolix.etl.core.task.common.Filter;
import com.solnolix.etl.core.task.common.Pivot;
import com.solnolix.etl.core.task.common.RemoveDuplicates;
import com.solnolix.etl.core.task.common.SqlTask;
import com.solnolix.etl.core.task.common.Transpose;
import com.solnolix.etl.driver.Driver;
import com.solnolix.util.FileUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.factory.ObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses scenario XML into a Scenario, and makes the drivers it names (kept in the
 * configuration). Subclasses may read more from a variable's element (parseVariableObject).
 * <p>
 * The elements (names of child elements may also be given as attributes):
 * <pre>
 * scenario [id, action, actions, parallel, loop*, condition*, any attribute]
 *   name, description, script, driver [name | text, parent]
 *   onsave|onpersist [action=save|skip], onexecute [action=commit]
 *   variables/variable [name, value, label, sql, code, lang, connection, table, param, linked,
 *                       eval, tolerate, global] (children value, sql, code)
 *   execute/scenario [file, parallel, loop, loopcount, maxloopiterations, loopthreads, loopretries,
 *                     loopdelay, loopvar, looppattern, loopfield, looplang, loopconnection,
 *                     condition, conditionlang, conditionconnection] (children loop, condition)
 *   sources/source [parallel, empty, enabled, metrics, noconnection, using]
 *     name, objectname, owner, tablename, variables, tasks, onexception
 *     extract [limit, fetchsize]: connection, driver, sql, reader [class, connector params], onexception
 *   destinations/destination [scope=single, parallel, empty, enabled, metrics, noconnection, using]
 *     name, source, objectname, owner, tablename, variables, tasks, onexception
 *     metadata [indexes, suffix, create, recreate, alter] (text true/yes: create)
 *     load [stream, commit]: connection, driver, sql, writer [class, connector params], onexception
 *   tasks/task [scope=before|inline|after, enabled, final, commit, using, noconnection, onexception,
 *               name, class, connection]
 *     name, class, connection, driver, code|sql|cmd, variables
 *   onexception [action=ignore|fail]: task*, tasks
 * </pre>
 */
public class EtlFactory {
    /**
     * Short names a task's class may be given by.
     */
    private static final Map<String, String> TASK_CLASSES = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    static {
        // The map ignores case, so "SQL" and "Sql" both resolve to SqlTask; parseTask uses any
        // class name not found here as a full class name.
        TASK_CLASSES.put("sql", SqlTask.class.getName());
        TASK_CLASSES.put("cmd", CmdTask.class.getName());
        TASK_CLASSES.put("file", FileManagerTask.class.getName());
        TASK_CLASSES.put("filter", Filter.class.getName());
        TASK_CLASSES.put("pivot", Pivot.class.getName());
        TASK_CLASSES.put("removeduplicates", RemoveDuplicates.class.getName());
        TASK_CLASSES.put("transpose", Transpose.class.getName());
    }

    /**
     * Makes the driver of the class and keeps it in the configuration.
     *
     * @param name   driver class; null or empty gives null
     * @param parent driver the first one works for (kept by the block, see Block.getParentDriverName)
     * @param config configuration that keeps the drivers of a run; may be null
     * @return the driver, null when no class is named
     */
    public Driver getDriver(String name, String parent, EtlConfig config) throws Exception {
        // Returns before touching the configuration, so a driver element with neither a name
        // attribute nor text registers nothing.
        if (Utils.isNothing(name))
            return null;

        // The cast throws ClassCastException when the named class is not a Driver.
        Driver driver = (Driver) ObjectFactory.instance().get(name.trim(), true);

        // With a null configuration the driver is still made and returned, just not registered.
        if (config != null)
            config.registerDriver(driver);

        return driver;
    }

    /**
     * Same as parseScenario(config, code, 2): extract and load unless the scenario says otherwise.
     */
    public Scenario parseScenario(EtlConfig config, String code) throws Exception {
        return parseScenario(config, code, EtlConfig.EXTRACT_AND_LOAD_ACTION);
    }

    /**
     * Parses scenario XML.
     *
     * @param action the action (0 extract, 1 load, 2 extract and load) unless the scenario's action
     *               attribute names one
     */
    public Scenario parseScenario(EtlConfig config, String code, int action) throws Exception {
        if (Utils.isNothing(code))
            throw new Exception("The scenario is empty");

        // The text is trimmed before being encoded, because an XML declaration preceded by
        // whitespace is rejected by XML parsers.
        XmlUtils xml = new XmlUtils(new ByteArrayInputStream(code.trim().getBytes(StandardCharsets.UTF_8)));

        // The first scenario element is taken; it need not be the document's root element.
        Node root = xml.getFirstNodeNamed("scenario");

        if (root == null)
            throw new Exception("The XML is not a scenario: it has no scenario element");

        // The whole text, not just the element, becomes the scenario's code.
        return parseScenario(config, xml, root, action, code);
    }

    /**
     * Reads more from a variable's element; does nothing here.
     */
    public void parseVariableObject(XmlUtils xml, Node variableNode, Variable var) {
    }

    /**
     * Parses a scenario element.
     */
    protected Scenario parseScenario(EtlConfig config, XmlUtils xml, Node node, int action, String code)
            throws Exception {
        Scenario scenario = new Scenario();

        scenario.setCode(code);
        // The argument is only a default: a non-empty action attribute replaces it further down.
        scenario.setAction(action);

        // Every attribute is copied as is, including the ones also read into fields below (id,
        // action, parallel, loop...).
        for (Map.Entry<String, String> attr : getAttributes(node).entrySet())
            scenario.setAttribute(attr.getKey(), attr.getValue());

        // The id is set only when the attribute is non-empty, so otherwise the Scenario keeps its
        // own id.
        if (!Utils.isNothing(attr(node, "id")))
            scenario.setId(attr(node, "id"));

        // A non-empty child element wins over the attribute of the same name.
        scenario.setName(first(text(xml, node, "name"), attr(node, "name")));
        scenario.setDescription(first(text(xml, node, "description"), attr(node, "description")));
        scenario.setScript(first(text(xml, node, "script"), scenario.getName()));
        scenario.setAllowedActions(attr(node, "actions"));

        // str2Int falls back to the passed action, so action="1" gives 1 while action="x" keeps
        // the argument.
        if (!Utils.isNothing(attr(node, "action")))
            scenario.setAction(Utils.str2Int(attr(node, "action"), action));

        // Only the names end up on the scenario; the driver made here is not stored on it, only
        // registered in the configuration.
        Node driver = xml.getFirstNodeNamed(node, "driver");

        if (driver != null) {
            scenario.setDriverName(getDriverName(driver));
            scenario.setParentDriverName(attr(driver, "parent"));

            getDriver(scenario.getDriverName(), scenario.getParentDriverName(), config);
        }

        // attr returns null for a missing element, so an absent onsave or onpersist element, or
        // one without an action attribute, gives SKIP_ACTION.
        scenario.setOnSave(first(attr(xml.getFirstNodeNamed(node, "onsave"), "action"), Scenario.SKIP_ACTION));
        scenario.setOnPersist(first(attr(xml.getFirstNodeNamed(node, "onpersist"), "action"), Scenario.SKIP_ACTION));
        // Unlike onsave, onexecute has no default and stays null when absent.
        scenario.setOnExecute(attr(xml.getFirstNodeNamed(node, "onexecute"), "action"));

        parseLoopAndCondition(xml, node, scenario);

        scenario.setVariables(parseVariables(xml, node));

        // The list is created even when there is no execute element, so getExecute is not null
        // after parsing.
        scenario.setExecute(new ArrayList<Scenario>());

        for (Node execute : children(node, "execute")) {
            for (Node inner : children(execute, "scenario")) {
                // Inner scenarios take the outer action as their default, after any action
                // attribute has been applied.
                Scenario innerScenario = parseInnerScenario(config, xml, inner, scenario.getAction());

                scenario.getExecute().add(innerScenario);

                // Each inner scenario marked parallel is also registered on the outer scenario.
                if (innerScenario.isParallelInnerScenario())
                    scenario.addParallelInnerScenario();
            }
        }

        ListHashMap<String, Source> sources = new ListHashMap<String, Source>();

        for (Node sourcesNode : children(node, "sources"))
            for (Node sourceNode : children(sourcesNode, "source")) {
                Source source = parseSource(config, xml, sourceNode);

                sources.put(source.getName(), source);
            }

        ListHashMap<String, Destination> destinations = new ListHashMap<String, Destination>();

        for (Node destinationsNode : children(node, "destinations"))
            for (Node destinationNode : children(destinationsNode, "destination")) {
                Destination destination = parseDestination(config, xml, destinationNode);

                destinations.put(destination.getName(), destination);
            }

        // An empty map becomes null, so a scenario with no sources or destinations reports null
        // rather than an empty map.
        scenario.setSources(sources.isEmpty() ? null : sources);
        scenario.setDestinations(destinations.isEmpty() ? null : destinations);

        return scenario;
    }

    private Scenario parseInnerScenario(EtlConfig config, XmlUtils xml, Node node, int action) throws Exception {
        // A file attribute chooses loading another scenario file over parsing the inner element in
        // place.
        String file = attr(node, "file");

        Scenario scenario;

        if (Utils.isNothing(file))
            scenario = parseScenario(config, xml, node, action, toString(node));
        else {
            String fileName = SystemConfig.instance().getPathUsingAppFolders(file);

            // Resolution is done first so the message names the full path that was looked for.
            if (!FileUtils.fileExists(fileName))
                throw new Exception(Utils.format("Scenario file %1 does not exist", new String[]{fileName}));

            // The file is parsed as a scenario text of its own, so its first scenario element is
            // used and its own action attribute can replace the inherited action.
            scenario = parseScenario(config, FileUtils.loadTextFile(fileName), action);
            scenario.setFile(file);

            // the loop, condition and parallel settings of the referring element win
            parseLoopAndCondition(xml, node, scenario);
        }

        return scenario;
    }

    /**
     * Each setter falls back to the scenario's current value, so absent attributes keep what is
     * already there; for a file whose scenario set loopcount="3", a referring element without
     * loopcount keeps 3, and loopcount="5" gives 5.
     */
    private void parseLoopAndCondition(XmlUtils xml, Node node, Scenario scenario) {
        // Tested with != null rather than isNothing, so even an empty parallel attribute is
        // applied (str2Bool then gives false).
        if (attr(node, "parallel") != null)
            scenario.setParallelInnerScenario(Utils.str2Bool(attr(node, "parallel"), false));

        String loop = first(text(xml, node, "loop"), attr(node, "loop"));

        // The loop code is replaced only when the element or attribute has text, keeping code read
        // from a file otherwise.
        if (loop != null)
            scenario.setLoopCode(loop);

        scenario.setLoopCount(Utils.str2Int(attr(node, "loopcount"), scenario.getLoopCount()));
        scenario.setMaxLoopIterations(Utils.str2Int(attr(node, "maxloopiterations"), scenario.getMaxLoopIterations()));
        scenario.setLoopThreads(Utils.str2Int(attr(node, "loopthreads"), scenario.getLoopThreads()));
        scenario.setLoopRetries(Utils.str2Int(attr(node, "loopretries"), scenario.getLoopRetries()));
        scenario.setLoopDelayBetweenRetries(Utils.str2Int(attr(node, "loopdelay"), scenario.getLoopDelayBetweenRetries()));
        scenario.setLoopVarName(first(attr(node, "loopvar"), scenario.getLoopVarName()));
        scenario.setLoopVarPattern(first(attr(node, "looppattern"), scenario.getLoopVarPattern()));
        scenario.setLoopField(first(attr(node, "loopfield"), scenario.getLoopField()));
        scenario.setLoopLang(first(attr(node, "looplang"), scenario.getLoopLang()));
        scenario.setLoopConnectionName(first(attr(node, "loopconnection"), scenario.getLoopConnectionName()));

        String condition = first(text(xml, node, "condition"), attr(node, "condition"));

        if (condition != null)
            scenario.setConditionCode(condition);

        scenario.setConditionLang(first(attr(node, "conditionlang"), scenario.getConditionLang()));
        scenario.setConditionConnectionName(first(attr(node, "conditionconnection"),
                scenario.getConditionConnectionName()));
    }

    private Source parseSource(EtlConfig config, XmlUtils xml, Node node) throws Exception {
        Source source = new Source();

        Node extract = xml.getFirstNodeNamed(node, "extract");

        // The extract element may be missing; parseBlock then reads only the source element.
        parseBlock(config, xml, node, extract, source, "reader");

        // attr gives null for a missing extract element, so the defaults apply: no limit (-1) and
        // fetch size 0.
        source.setLimit(Utils.str2Int(attr(extract, "limit"), -1));
        source.setFetchSize(Utils.str2Int(attr(extract, "fetchsize"), 0));

        return source;
    }

    private Destination parseDestination(EtlConfig config, XmlUtils xml, Node node) throws Exception {
        Destination destination = new Destination();

        Node load = xml.getFirstNodeNamed(node, "load");

        parseBlock(config, xml, node, load, destination, "writer");

        destination.setScope(attr(node, "scope"));
        // The source is read only from a child element, never from an attribute.
        destination.setSourceName(text(xml, node, "source"));

        Node metadata = xml.getFirstNodeNamed(node, "metadata");

        if (metadata != null) {
            boolean indexes = Utils.str2Bool(attr(metadata, "indexes"), false);

            // Any of three things turns creation on; for example <metadata indexes="yes"/> sets
            // both create and createIndexes, and <metadata>true</metadata> sets create alone.
            destination.setCreate(indexes || Utils.str2Bool(metadata.getTextContent().trim(), false)
                    || Utils.str2Bool(attr(metadata, "create"), false));
            destination.setCreateIndexes(indexes);
            destination.setIndexSuffix(attr(metadata, "suffix"));
            destination.setReCreate(Utils.str2Bool(attr(metadata, "recreate"), false));
            destination.setAlter(Utils.str2Bool(attr(metadata, "alter"), false));
        }

        // Without a load element the field defaults stay: no streaming and a commit interval of
        // -1.
        if (load != null) {
            destination.setStream(Utils.str2Bool(attr(load, "stream"), false));
            destination.setCommitInterval(Utils.str2Int(attr(load, "commit"), -1));
        }

        return destination;
    }

    /**
     * Reads what sources and destinations share: the block element and its extract or load
     * element.
     */
    private void parseBlock(EtlConfig config, XmlUtils xml, Node node, Node phase, Block block, String connectorTag)
            throws Exception {
        // Attributes are copied before anything else, so the block's own element attributes are
        // available through getAttribute.
        for (Map.Entry<String, String> attr : getAttributes(node).entrySet())
            block.setAttribute(attr.getKey(), attr.getValue());

        // Child element first, attribute second; the error message names the element, "source" or
        // "destination".
        block.setName(first(text(xml, node, "name"), attr(node, "name")));

        if (Utils.isNothing(block.getName()))
            throw new Exception("A " + node.getNodeName() + " of the scenario has no name");

        block.setParallel(Utils.str2Bool(attr(node, "parallel"), false));
        block.setIsEmpty(Utils.str2Bool(attr(node, "empty"), false));
        // Enabled and metrics default to true; the other flags default to false.
        block.setEnabled(Utils.str2Bool(attr(node, "enabled"), true));
        block.enableMetrics(Utils.str2Bool(attr(node, "metrics"), true));
        block.setNoConnection(Utils.str2Bool(attr(node, "noconnection"), false));
        block.setObjectName(text(xml, node, "objectname"));
        block.setOwnerName(text(xml, node, "owner"));
        block.setTableName(text(xml, node, "tablename"));
        block.setVariables(parseVariables(xml, node));

        // addTask makes the block the owner of each task.
        for (Task task : parseTasks(config, xml, node))
            block.addTask(task);

        // The block element's onexception is read first; the phase's, read at the end, is merged
        // into the same task map and its action, if any, replaces this one.
        parseOnException(config, xml, node, block);

        // Without an extract or load element the block has no connection, driver, SQL or connector
        // settings.
        if (phase == null)
            return;

        block.setConnectionName(text(xml, phase, "connection"));

        Node driver = xml.getFirstNodeNamed(phase, "driver");

        if (driver != null) {
            block.setDriverName(getDriverName(driver));
            block.setParentDriverName(attr(driver, "parent"));

            // Unlike the scenario's driver, a block's driver is also stored on the block.
            block.setDriver(getDriver(block.getDriverName(), block.getParentDriverName(), config));
        }

        block.setSql(text(xml, phase, "sql"));

        Node connector = xml.getFirstNodeNamed(phase, connectorTag);

        if (connector != null) {
            // getAttributes returns a new map, so removing class leaves the DOM untouched and the
            // params hold every other attribute of the reader or writer.
            Map<String, String> params = getAttributes(connector);

            block.setConnectorClassName(params.remove("class"));
            block.setConnectorParams(params);
        }

        parseOnException(config, xml, phase, block);
    }

    private void parseOnException(EtlConfig config, XmlUtils xml, Node node, Block block) throws Exception {
        Node onException = xml.getFirstNodeNamed(node, "onexception");

        if (onException == null)
            return;

        // The action is replaced only when the attribute is present, so a phase onexception
        // without one keeps the block's action.
        if (attr(onException, "action") != null)
            block.setOnExceptionAction(attr(onException, "action"));

        // Tasks inside onexception/tasks come first, then task elements placed directly under
        // onexception.
        List<Task> tasks = parseTasks(config, xml, onException);

        for (Node task : children(onException, "task"))
            tasks.add(parseTask(config, xml, task));

        if (tasks.isEmpty())
            return;

        // An existing map is reused so the tasks of the block element and of its phase both stay.
        ListHashMap<String, Task> onExceptionTasks = block.getOnExceptionTasks() != null ?
                block.getOnExceptionTasks() : new ListHashMap<String, Task>();

        for (Task task : tasks)
            onExceptionTasks.put(task.getName(), task);

        // Setting the map again makes the block the owner of every task in it.
        block.setOnExceptionTasks(onExceptionTasks);
    }

    private List<Task> parseTasks(EtlConfig config, XmlUtils xml, Node node) throws Exception {
        List<Task> tasks = new ArrayList<Task>();

        for (Node tasksNode : children(node, "tasks"))
            for (Node taskNode : children(tasksNode, "task"))
                tasks.add(parseTask(config, xml, taskNode));

        return tasks;
    }

    private Task parseTask(EtlConfig config, XmlUtils xml, Node node) throws Exception {
        Task task = new Task();

        for (Map.Entry<String, String> attr : getAttributes(node).entrySet())
            task.setAttribute(attr.getKey(), attr.getValue());

        task.setName(first(text(xml, node, "name"), attr(node, "name")));

        // Child element first, attribute second, as for the name.
        String className = first(text(xml, node, "class"), attr(node, "class"));

        if (Utils.isNothing(className))
            throw new Exception(Utils.format("Task %1 names no class", new String[]{task.getName()}));

        // The trimmed class is looked up in the short names; "Filter" becomes the Filter class
        // name, while an unknown value is kept as the full class name.
        task.setClassName(TASK_CLASSES.containsKey(className.trim()) ? TASK_CLASSES.get(className.trim()) :
                className.trim());

        // A nameless task is named from the class as written (short name or full), an underscore
        // and Utils.getUUIDName().
        if (Utils.isNothing(task.getName()))
            task.setName(className.trim() + "_" + Utils.getUUIDName());

        // Block's phase lists match the scope exactly, so a task with no or another scope is in
        // none of the before, inline or after lists, though getTasks still returns it.
        task.setScope(attr(node, "scope"));
        task.setEnabled(Utils.str2Bool(attr(node, "enabled"), true));
        task.setFinal(Utils.str2Bool(attr(node, "final"), false));
        // Commit defaults to true, unlike the other flags.
        task.setCommit(Utils.str2Bool(attr(node, "commit"), true));
        task.setNoConnection(Utils.str2Bool(attr(node, "noconnection"), false));
        task.setUsing(attr(node, "using"));
        task.setOnExceptionAction(attr(node, "onexception"));
        task.setConnectionName(first(text(xml, node, "connection"), attr(node, "connection")));
        // The code comes from the code child, else sql, else cmd.
        task.setCode(first(text(xml, node, "code"), first(text(xml, node, "sql"), text(xml, node, "cmd"))));
        task.setVariables(parseVariables(xml, node));

        Node driver = xml.getFirstNodeNamed(node, "driver");

        if (driver != null) {
            task.setDriverName(getDriverName(driver));
            task.setDriver(getDriver(task.getDriverName(), attr(driver, "parent"), config));
        }

        return task;
    }

    private ListHashMap<String, Variable> parseVariables(XmlUtils xml, Node node) throws Exception {
        // Stays null when there is no variable element, so callers get null rather than an empty
        // map.
        ListHashMap<String, Variable> vars = null;

        for (Node variables : children(node, "variables")) {
            for (Node varNode : children(variables, "variable")) {
                Variable var = new Variable();

                for (Map.Entry<String, String> attr : getAttributes(varNode).entrySet())
                    var.setAttrValue(attr.getKey(), attr.getValue());

                // For variables the attribute wins over the child element, the opposite of the
                // other names.
                var.setName(first(attr(varNode, "name"), text(xml, varNode, "name")));

                if (Utils.isNothing(var.getName()))
                    throw new Exception("A variable of the scenario has no name");

                // The value element is read through getNodeValue, without the trimming text
                // applies.
                var.setValue(first(attr(varNode, "value"), xml.getNodeValue(varNode, "value")));
                var.setLabel(attr(varNode, "label"));
                var.setTableName(attr(varNode, "table"));
                var.setParam(attr(varNode, "param"));
                var.setLinkedVarName(attr(varNode, "linked"));
                var.setTolerate(Utils.str2Bool(attr(varNode, "tolerate"), false));
                var.setGlobal(Utils.str2Bool(attr(varNode, "global"), false));

                if (attr(varNode, "eval") != null)
                    var.setEvalName(attr(varNode, "eval"));

                String sql = first(text(xml, varNode, "sql"), attr(varNode, "sql"));

                // An SQL body sets lang to "sql" only when no lang attribute was given; <variable
                // name="n" sql="select 1"/> gets lang "sql", and lang="js" is kept.
                if (sql != null) {
                    var.setCode(sql);

                    if (var.getAttrValue("lang") == null)
                        var.setAttrValue("lang", "sql");
                } else
                    var.setCode(first(text(xml, varNode, "code"), attr(varNode, "code")));

                // Runs after the standard fields are set, so subclasses see them.
                parseVariableObject(xml, varNode, var);

                if (vars == null)
                    vars = new ListHashMap<String, Variable>();

                vars.put(var.getName(), var);
            }
        }

        return vars;
    }

    private static String attr(Node node, String name) {
        // DOM's getAttribute returns an empty string for a missing attribute, so hasAttribute
        // keeps absent (null) apart from empty; a null node or one that is not an element also
        // gives null.
        if (!(node instanceof Element) || !((Element) node).hasAttribute(name))
            return null;

        return ((Element) node).getAttribute(name);
    }

    private static List<Node> children(Node parent, String name) {
        List<Node> ret = new ArrayList<Node>();

        if (parent == null)
            return ret;

        // Only direct element children are scanned, and names are compared ignoring case.
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equalsIgnoreCase(child.getNodeName()))
                ret.add(child);

        return ret;
    }

    private static String first(String value, String def) {
        // An empty value counts as missing, so the default is used for it too.
        return !Utils.isNothing(value) ? value : def;
    }

    private static Map<String, String> getAttributes(Node node) {
        Map<String, String> ret = new LinkedHashMap<String, String>();

        NamedNodeMap attrs = node.getAttributes();

        // DOM returns null attributes for nodes that are not elements; the map is then empty.
        if (attrs != null)
            for (int index = 0; index < attrs.getLength(); index++)
                ret.put(attrs.item(index).getNodeName(), attrs.item(index).getNodeValue());

        return ret;
    }

    /**
     * @return the class of a driver element: its name attribute, else its text.
     */
    private static String getDriverName(Node driver) {
        String name = attr(driver, "name");

        // The name attribute wins; otherwise the element's trimmed text is used, null when empty.
        return !Utils.isNothing(name) ? name.trim() : Utils.isNothing(driver.getTextContent()) ? null :
                driver.getTextContent().trim();
    }

    /**
     * @return the trimmed text of the first child element of that name, null if there is none or
     * it is empty.
     */
    private static String text(XmlUtils xml, Node node, String name) {
        String value = xml.getNodeValue(node, name);

        // Whitespace-only text counts as missing, so callers can fall back with first.
        return Utils.isNothing(value) || value.trim().isEmpty() ? null : value.trim();
    }

    private static String toString(Node node) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        // Without the declaration the serialized inner scenario starts with its own element.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

        StringWriter out = new StringWriter();

        transformer.transform(new DOMSource(node), new StreamResult(out));

        return out.toString();
    }
}
