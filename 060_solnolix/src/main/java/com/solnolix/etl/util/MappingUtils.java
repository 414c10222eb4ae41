/*
 * Converts between the REST service model and the ETL engine model in both directions. Inbound,
 * getEtlRequest turns an EtlServiceRequest into an EtlRequest: it builds a fresh EtlConfig,
 * registers each connection as an Alias through getAlias and updateAliasMap, and calls
 * populateScenario, which parses the request code and recurses into nested requests while
 * gathering their final tasks into one list shared across the recursion. Outbound,
 * getEtlServiceResponse copies an EtlResponse and its metrics into an EtlServiceResponse, then
 * fills the response body and HTTP code from the aliases held in that same EtlConfig. The key
 * methods build Base64 url-safe identifiers from connection attributes.
 */
package com.solnolix.etl.util;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.Block;
import com.solnolix.etl.core.engine.Destination;
import com.solnolix.etl.core.engine.EtlFactory;
import com.solnolix.etl.core.engine.EtlMetrics;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.etl.core.engine.FileMetrics;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Source;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.model.ConnectionAlias;
import com.solnolix.etl.model.EtlServiceFileMetrics;
import com.solnolix.etl.model.EtlServiceMetrics;
import com.solnolix.etl.model.EtlServiceRequest;
import com.solnolix.etl.model.EtlServiceResponse;
import com.solnolix.util.Base64UrlSafe;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public final class MappingUtils {

    /**
     * Copies the connection settings field by field into a new Alias. A blank name leaves the name
     * blank but gives the alias a random UUID as its unique id, so two unnamed connections never
     * share an id; a named connection uses its name as the id.
     */
    public static Alias getAlias(final ConnectionAlias connection) {
        final Alias alias = new Alias();

        alias.setName(connection.getName());
        alias.setUniqueId(Utils.isNothing(connection.getName()) ?
                Utils.getUUID() : connection.getName());
        alias.setJdbcDriverClass(connection.getJdbcDriverClass());
        alias.setUrl(connection.getUrl());
        alias.setUserId(connection.getUserId());
        alias.setPassword(connection.getPassword());
        alias.setParams(connection.getParams());
        alias.setInitSql(connection.getInitSql());
        alias.setConnectorClassName(connection.getConnectorClassName());
        alias.setTransport(connection.getTransport());
        alias.setCatalog(connection.getCatalog());
        alias.setDatabase(connection.getDatabase());
        alias.setSchema(connection.getSchema());
        alias.setAutoCommit(connection.isAutoCommit());
        alias.setCurrentOnly(connection.isCurrentOnly());
        alias.setNoOwner(connection.isNoOwner());
        alias.setCData(connection.getCDataObject());
        alias.setEtlDriverClassname(connection.getEtlDriverClassName());
        alias.setMetadataDriverClassname(connection.getMetadataClassName());
        alias.setDefaultFields(connection.getDefaultFields());
        alias.setResponseFileName(connection.getResponseFileName());
        alias.setResponseHttpCodeVariable(connection.getResponseHttpCodeVariable());
        alias.setMaxRows(connection.getMaxRows());
        alias.setFetchSize(connection.getFetchSize());
        alias.setMaxFieldSize(connection.getMaxFieldSize());
        alias.setAlwaysEncloseTableAndColumnsInQuotes(connection.isAlwaysEncloseTableAndColumnsInQuotes());
        alias.setStringFieldSizeMultiplier(connection.getStringFieldSizeMultiplier());
        alias.setParentJdbcDriverClass(connection.getParentJdbcDriverClass());
        alias.setParentMetadataDriverClassname(connection.getParentMetadataDriverClassname());
        alias.setParentUrlPattern(connection.getParentUrlPattern());
        alias.setParentEtlDriverClassname(connection.getParentEtlDriverClassname());
        alias.setParentConnectorClassname(connection.getParentConnectorClassname());
        alias.setParentTransport(connection.getParentTransport());
        alias.setVarcharOnly(connection.isVarcharOnly());

        return alias;
    }

    /**
     * Builds the alias as getAlias does and returns the parent alias it reports, falling back to
     * the alias itself when it reports none.
     */
    public static Alias getAliasToUse(final ConnectionAlias connection) {
        final Alias alias = getAlias(connection);

        final Alias parentAlias = alias.getParentAlias();

        return parentAlias != null ? parentAlias : alias;
    }

    /**
     * The object name is appended to the plain key with no separator. For example, a url of
     * "jdbc:x" with every other attribute null and object "orders" encodes
     * "jdbc:x.not_set.not_set.not_set.not_set.not_set.not_set.not_setorders".
     */
    public static String getConnectionAliasAndObjectKey(final ConnectionAlias connection,
                                                        final String objectName) {
        return Base64UrlSafe.encodeBase64(getPlainConnectionAliasKey(connection) + getValue(objectName));
    }

    public static String getConnectionAliasKey(final ConnectionAlias connection) {
        return Base64UrlSafe.encodeBase64(getPlainConnectionAliasKey(connection));
    }

    /**
     * A blank name or a null alias registers nothing and returns the alias as given. Otherwise an
     * alias already stored under the name wins, and is returned, only when it has a connector
     * class name; in every other case the new alias replaces or joins the map. Because
     * getEtlRequest and populateScenario both register the same connections, the second pass keeps
     * the first alias only under that connector rule.
     */
    public static Alias updateAliasMap(final EtlConfig etlConfig,
                                        final String name,
                                        final Alias alias) {
        if (Utils.isNothing(name) || alias == null)
            return alias;

        if (etlConfig.getAliasesMap() == null) {
            etlConfig.addAliasToMap(name, alias);
        } else {
            final Alias existingAlias = etlConfig.getAliasesMap().get(name);

            if (existingAlias != null && !Utils.isNothing(existingAlias.getConnectorClassName()))
                return existingAlias;

            etlConfig.addAliasToMap(name, alias);
        }

        return alias;
    }

    /**
     * Builds the engine request in a fixed order: the config is initialized before tenant, user
     * and log step are set on it, and connections are registered before the scenario is parsed so
     * the parser can resolve them by name.
     */
    public static EtlRequest getEtlRequest(final EtlServiceRequest etlServiceRequest) throws Exception {
        final EtlRequest request = new EtlRequest();

        request.setRequestId(etlServiceRequest.getRequestId());
        request.setFlowId(etlServiceRequest.getFlowId());
        request.setEnableRequestIdLog(etlServiceRequest.isEnableRequestIdLog());

        final EtlFactory etlFactory = new EtlFactory();
        final EtlConfig etlConfig = new EtlConfig();

        etlConfig.init();

        etlConfig.setTenant(etlServiceRequest.getTenant());
        etlConfig.setUser(etlServiceRequest.getUser());
        etlConfig.setLogStep(etlServiceRequest.getLogStep());

        // Only a positive row count sets the global limit; zero or a negative value leaves the
        // limit set by init in place.
        if (etlServiceRequest.getMaxRows() > 0)
            etlConfig.setGlobalRowLimit(etlServiceRequest.getMaxRows());

        if (etlServiceRequest.getConnections() != null) {
            for (Map.Entry<String, ConnectionAlias> entry : etlServiceRequest.getConnections().entrySet()) {
                updateAliasMap(etlConfig, entry.getKey(), getAlias(entry.getValue()));
            }
        }

        final List<Task> onFinalTasks = new ArrayList<>();
        final Scenario scenario =
                populateScenario(etlServiceRequest, etlConfig, etlFactory, onFinalTasks, true);

        //keep only the destination named by the transformation name enabled,
        //also trying the uppercase form of the name
        if (!Utils.isNothing(etlServiceRequest.getTransformationName()) && scenario != null &&
                scenario.getDestinations() != null) {
            Destination theDestination =
                    scenario.getDestinations().get(etlServiceRequest.getTransformationName());

            if (theDestination == null)
                theDestination =
                        scenario.getDestinations().get(etlServiceRequest.getTransformationName().toUpperCase());

            if (theDestination != null) {
                for (int index = 0; index < scenario.getDestinations().size(); index++) {
                    final Destination destination = scenario.getDestinations().get(index);

                    final Source source = destination.getSourceToUse();

                    if (destination != theDestination) {
                        destination.setEnabled(false);

                        if (source != null)
                            source.setEnabled(false);
                    }
                }
            }
        }

        // Final tasks pulled out of nested scenarios are moved onto the top scenario's "After
        // tasks" destination, so they run after everything else. When that destination is missing
        // it is created as an empty, connectionless, sequential after-block with metrics off, and
        // a destinations map is created too if the scenario had none.
        if (!onFinalTasks.isEmpty()) {
            Destination finalDest = scenario.getDestinations() != null ?
                    scenario.getDestinations().get("After tasks") : null;

            if (finalDest == null) {
                finalDest = new Destination();
                finalDest.setNoConnection(true);
                finalDest.setName("After tasks");
                finalDest.setScope("single");
                finalDest.setIsEmpty(true);
                finalDest.setBlockType(Block.BlockType.AFTER_BLOCK);
                finalDest.setParallel(false);
                finalDest.enableMetrics(false);

                ListHashMap<String, Destination> destinations = scenario.getDestinations();

                if (destinations == null) {
                    destinations = new ListHashMap<>();
                    scenario.setDestinations(destinations);
                }

                destinations.put(finalDest.getName(), finalDest);
            }

            // The tasks are stored as on-exception tasks keyed by task name, with the map created
            // on first use.
            ListHashMap<String, Task> onExceptionTasks = finalDest.getOnExceptionTasks();

            if (onExceptionTasks == null) {
                onExceptionTasks = new ListHashMap<>();
                finalDest.setOnExceptionTasks(onExceptionTasks);
            }

            for (Task task : onFinalTasks) {
                onExceptionTasks.put(task.getName(), task);
            }
        }

        // The request always carries exactly one top-level scenario; nested requests live inside
        // it as its execute list.
        final List<Scenario> scenarios = new ArrayList<>();

        scenarios.add(scenario);

        request.setEtlConfig(etlConfig);
        request.setScenarios(scenarios);

        return request;
    }

    /**
     * A field-by-field copy of one file's metrics into the service model.
     */
    public static EtlServiceFileMetrics getEtlServiceFileMetrics(final FileMetrics fileMetrics) {
        final EtlServiceFileMetrics etlServiceFileMetrics = new EtlServiceFileMetrics();

        etlServiceFileMetrics.setName(fileMetrics.getName());
        etlServiceFileMetrics.setNewName(fileMetrics.getNewName());
        etlServiceFileMetrics.setAction(fileMetrics.getAction());
        etlServiceFileMetrics.setStatus(fileMetrics.getStatus());
        etlServiceFileMetrics.setSource(fileMetrics.getSource());
        etlServiceFileMetrics.setDestination(fileMetrics.getDestination());

        etlServiceFileMetrics.setStarted(fileMetrics.getStarted());
        etlServiceFileMetrics.setFinished(fileMetrics.getFinished());
        etlServiceFileMetrics.setException(fileMetrics.getException());

        etlServiceFileMetrics.setOriginalFile(fileMetrics.getOriginalFile());
        etlServiceFileMetrics.setReportFile(fileMetrics.getReportFile());
        etlServiceFileMetrics.setRequestId(fileMetrics.getRequestId());
        etlServiceFileMetrics.setNumberOfRecords(fileMetrics.getNumberOfRecords());
        etlServiceFileMetrics.setNumberOfFiles(fileMetrics.getNumberOfFiles());
        etlServiceFileMetrics.setFlow(fileMetrics.getFlow());

        return etlServiceFileMetrics;
    }

    /**
     * The name comes from Utils.smartConcat over the metric name and the bare file names
     * (directories removed by FilenameUtils.getName) of the last read and last created files, with
     * " TO " as its last argument. Both watermarks are passed through Utils.makeString so the
     * service model holds them as strings.
     */
    public static EtlServiceMetrics getEtlServiceMetrics(final EtlMetrics etlMetrics) {
        final EtlServiceMetrics etlServiceMetrics = new EtlServiceMetrics();

        etlServiceMetrics.setName(Utils.smartConcat(etlMetrics.getName(), FilenameUtils.getName(etlMetrics.getLastReadFile()),
                FilenameUtils.getName(etlMetrics.getLastCreatedFile()), " TO "));
        etlServiceMetrics.setExtractStarted(etlMetrics.getExtractStarted());
        etlServiceMetrics.setExtractFinished(etlMetrics.getExtractFinished());
        etlServiceMetrics.setNumberOfExtractedRecords(etlMetrics.getNumberOfExtractedRecords());
        etlServiceMetrics.setLoadStarted(etlMetrics.getLoadStarted());
        etlServiceMetrics.setLoadFinished(etlMetrics.getLoadFinished());
        etlServiceMetrics.setNumberOfLoadedRecords(etlMetrics.getNumberOfLoadedRecords());
        etlServiceMetrics.setExceptionDuringExtract(etlMetrics.getExceptionDuringExtract());
        etlServiceMetrics.setExceptionDuringLoad(etlMetrics.getExceptionDuringLoad());
        etlServiceMetrics.setLastSuccessfulExtractStarted(etlMetrics.getLastSuccessfulExtractStarted());
        etlServiceMetrics.setLastSuccessfulExtractFinished(etlMetrics.getLastSuccessfulExtractFinished());
        etlServiceMetrics.setLastSuccessfulLoadStarted(etlMetrics.getLastSuccessfulLoadStarted());
        etlServiceMetrics.setLastSuccessfulLoadFinished(etlMetrics.getLastSuccessfulLoadFinished());

        etlServiceMetrics.setHighWatermarkOnExtract(Utils.makeString(etlMetrics.getHighWatermarkOnExtract()));
        etlServiceMetrics.setHighWatermarkOnLoad(Utils.makeString(etlMetrics.getHighWatermarkOnLoad()));
        etlServiceMetrics.setFlow(etlMetrics.getFlow());
        etlServiceMetrics.setWarning(etlMetrics.getWarning());

        return etlServiceMetrics;
    }

    /**
     * The error location is always cleared, and the exception is sent as stack-trace text. The
     * metrics and file metrics lists are created only when the engine returned entries, so an
     * empty or null map leaves the field unset rather than an empty list.
     */
    public static EtlServiceResponse getEtlServiceResponse(final EtlResponse etlResponse, final EtlConfig config) throws Exception {
        final EtlServiceResponse etlServiceResponse = new EtlServiceResponse();

        etlServiceResponse.setCode(etlResponse.getCode());
        etlServiceResponse.setFileName(etlResponse.getFileName());

        etlServiceResponse.setErrorLocationInSql(null);
        etlServiceResponse.setException(Utils.getStackTraceAsString(etlResponse.getException()));

        etlServiceResponse.setStartTime(etlResponse.getStartTime());
        etlServiceResponse.setEndTime(etlResponse.getEndTime());
        etlServiceResponse.setRetCode(etlResponse.getRetCode());
        etlServiceResponse.setWarnings(etlResponse.getWarnings());
        etlServiceResponse.setDebugInfo(etlResponse.getDebugInfo());

        if (etlResponse.getMetrics() != null && !etlResponse.getMetrics().isEmpty()) {
            etlServiceResponse.setMetrics(new ArrayList<>());

            final Collection<EtlMetrics> metrics = etlResponse.getMetrics().values();

            for (final EtlMetrics etlMetrics : metrics)
                etlServiceResponse.getMetrics().add(getEtlServiceMetrics(etlMetrics));
        }

        if (etlResponse.getFileMetrics() != null && !etlResponse.getFileMetrics().isEmpty()) {
            etlServiceResponse.setFileMetrics(new ArrayList<>());

            final Collection<FileMetrics> fileMetrics = etlResponse.getFileMetrics().values();

            for (final FileMetrics file : fileMetrics)
                etlServiceResponse.getFileMetrics().add(getEtlServiceFileMetrics(file));
        }

        // Aliases are visited in map order, and a later alias can overwrite the response or HTTP
        // code set by an earlier one. An alias with non-empty data sets the response last for
        // itself and ends the loop, so any later alias adds neither a response nor an HTTP code.
        if (config != null && config.getAliasesMap() != null && !config.getAliasesMap().isEmpty()) {
            //etl configuration may have multiple aliases and each of them may include
            //response file name and response http code variable name

            for (final Alias alias : config.getAliasesMap().values()) {
                //if response file name attribute is set, we need to read the file, get the response

                if (!Utils.isNothing(alias.getResponseFileName())) {
                    // The path is resolved against the application folders, so a relative name is
                    // looked up there. A missing file is skipped without error.
                    String responseFileName =
                            SystemConfig.instance().getPathUsingAppFolders(alias.getResponseFileName());

                    if (FileUtils.fileExists(responseFileName)) {
                        // The file text, taken as the key of the read result, becomes the
                        // response, and the file is then deleted so a later run does not return it
                        // again.
                        etlServiceResponse.setResponse(FileUtils.readTextFile(responseFileName, -1).getKey());

                        try {
                            FileUtils.deleteFile(responseFileName);
                        } catch (Exception ex) {
                            Logger.log(3, EtlLogger.class, "Error deleting response " +
                                    "file " + responseFileName, ex);
                        }
                    }
                }

                //if response http code variable name is set, we need to try to read the variable from
                //system properties. this variable might have been set by scenario

                if (!Utils.isNothing(alias.getResponseHttpCodeVariable())) {
                    final Map<String, String> props = SystemConfig.instance().getProperties();

                    // The variable is looked up in system properties, which the scenario may have
                    // set while it ran. An absent or non-numeric value falls back to null and
                    // leaves the HTTP code as it was.
                    final Integer httpCode =
                            Utils.str2Integer(props.get(alias.getResponseHttpCodeVariable()), null);

                    if (httpCode != null)
                        etlServiceResponse.setResponseHttpCode(httpCode);
                }

                //if the data attribute is not empty, it becomes the response

                if (alias.getData() != null && alias.getData().length() > 0) {
                    etlServiceResponse.setResponse(alias.getData());
                    break;
                }
            }
        }

        // Response headers are copied whenever a config is given, even when no alias produced a
        // response.
        if (config != null)
            etlServiceResponse.setResponseHeaders(config.getResponseHeaders());

        return etlServiceResponse;
    }

    /**
     * Joins eight connection attributes with dots, each normalized by getValue, so a null and a
     * blank attribute give the same key. The password, schema and database take no part, so
     * connections that differ only in those produce the same key.
     */
    private static String getPlainConnectionAliasKey(final ConnectionAlias connection) {
        return getValue(connection.getUrl()) + "." +
                getValue(connection.getUserId()) + "." +
                getValue(connection.getParams()) + "." +
                getValue(connection.getDriverClassName()) + "." +
                getValue(connection.getConnectorClassName()) + "." +
                getValue(connection.getMetadataClassName()) + "." +
                getValue(connection.getTransport()) + "." +
                getValue(connection.getCatalog());
    }

    /**
     * A null or whitespace-only value becomes "not_set"; any other value is trimmed, so "  abc "
     * becomes "abc".
     */
    private static String getValue(final String value) {
        String val = value;

        if (val == null)
            val = "not_set";
        else {
            val = val.trim();

            if (val.equals(""))
                val = "not_set";
        }

        return val;
    }

    /**
     * Parses one request level into a scenario and recurses into nested requests. Every level
     * registers its connections into the one shared EtlConfig, so a connection defined in a nested
     * request is visible to the whole run. isTop is true only for the outermost call.
     */
    private static Scenario populateScenario(final EtlServiceRequest etlServiceRequest,
                                             final EtlConfig etlConfig,
                                             final EtlFactory etlFactory,
                                             final List<Task> onFinalTasks,
                                             final boolean isTop) throws Exception {
        if (etlServiceRequest.getConnections() != null) {
            for (Map.Entry<String, ConnectionAlias> entry : etlServiceRequest.getConnections().entrySet()) {
                updateAliasMap(etlConfig, entry.getKey(), getAlias(entry.getValue()));
            }
        }

        final Scenario scenario = etlFactory.parseScenario(etlConfig, etlServiceRequest.getCode());

        // Only nested scenarios give up their final tasks: tasks flagged final are taken from
        // their "After tasks" on-exception list and added to the shared onFinalTasks list. They
        // are collected first and removed afterwards so the list is not changed while it is being
        // iterated.
        if (!isTop && scenario.getDestinations() != null) {
            final Destination finalDest = scenario.getDestinations().get("After tasks");

            if (finalDest != null && finalDest.getOnExceptionTasks() != null &&
                    !finalDest.getOnExceptionTasks().isEmpty()) {
                final List<Task> toDelete = new ArrayList<>();

                for (final Task task : finalDest.getOnExceptionTasks().getList()) {
                    if (task.isFinal()) {
                        onFinalTasks.add(task);
                        toDelete.add(task);
                    }
                }

                for (final Task taskToDelete : toDelete) {
                    finalDest.getOnExceptionTasks().remove(taskToDelete);
                }
            }
        }

        //apply nested requests
        if (etlServiceRequest.getNestedRequests() != null && !etlServiceRequest.getNestedRequests().isEmpty()) {
            // The parsed execute list is replaced by scenarios built from the nested requests.
            // Each nested scenario is paired by position with the inner scenario parsed from the
            // parent code and copies its parallel, loop and condition settings. For example, three
            // nested requests against two parsed inner scenarios give the third nested scenario no
            // inherited settings.
            final List<Scenario> executeActual = scenario.getExecute();

            //nested requests are executed in the specified order,
            //taking loop and condition attributes from the original inner scenarios
            scenario.setExecute(new ArrayList<>());

            int index = 0;

            for (final EtlServiceRequest nestedRequest : etlServiceRequest.getNestedRequests()) {
                final Scenario nestedScenario =
                        populateScenario(nestedRequest, etlConfig, etlFactory, onFinalTasks, false);

                final Scenario inner = index < executeActual.size() ? executeActual.get(index) : null;

                if (inner != null) {
                    nestedScenario.setParallelInnerScenario(inner.isParallelInnerScenario());

                    // The parent counts each parallel inner scenario once, as it is paired.
                    if (inner.isParallelInnerScenario())
                        scenario.addParallelInnerScenario();

                    nestedScenario.setLoopCode(inner.getLoopCode());
                    nestedScenario.setLoopCount(inner.getLoopCount());
                    nestedScenario.setMaxLoopIterations(inner.getMaxLoopIterations());
                    nestedScenario.setLoopThreads(inner.getLoopThreads());
                    nestedScenario.setLoopRetries(inner.getLoopRetries());
                    nestedScenario.setLoopDelayBetweenRetries(inner.getLoopDelayBetweenRetries());
                    nestedScenario.setLoopVarName(inner.getLoopVarName());
                    nestedScenario.setLoopVarPattern(inner.getLoopVarPattern());
                    nestedScenario.setLoopField(inner.getLoopField());
                    nestedScenario.setLoopLang(inner.getLoopLang());
                    nestedScenario.setLoopConnectionName(inner.getLoopConnectionName());

                    nestedScenario.setConditionCode(inner.getConditionCode());
                    nestedScenario.setConditionLang(inner.getConditionLang());
                    nestedScenario.setConditionConnectionName(inner.getConditionConnectionName());
                }

                // Nested scenarios are appended in the order of the nested requests, which is the
                // order they execute.
                scenario.getExecute().add(nestedScenario);

                index++;
            }
        }

        return scenario;
    }
}
