package com.solnolix.etl.core.task.common;

import com.solnolix.config.SystemConfig;
import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.CommonEtlUtils;
import com.solnolix.etl.common.DataSet;
import com.solnolix.etl.common.IoProcessorCallable;
import com.solnolix.etl.common.Variable;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.etl.connector.json.JsonSplitProcessor;
import com.solnolix.etl.connector.text.TextSplitProcessor;
import com.solnolix.etl.connector.xml.XmlConnector;
import com.solnolix.etl.connector.xml.XmlMerger;
import com.solnolix.etl.connector.xml.XmlSplitProcessor;
import com.solnolix.etl.core.config.EtlConfig;
import com.solnolix.etl.core.engine.EtlMetricsTracker;
import com.solnolix.etl.core.engine.FileMetrics;
import com.solnolix.etl.core.engine.Scenario;
import com.solnolix.etl.core.engine.Task;
import com.solnolix.etl.core.engine.TaskRecorder;
import com.solnolix.etl.core.engine.TaskResult;
import com.solnolix.etl.core.task.OnTask;
import com.solnolix.etl.core.util.EtlUtils;
import com.solnolix.io.FileProcessor;
import com.solnolix.io.FileResource;
import com.solnolix.io.IoProcessor;
import com.solnolix.io.IoProcessorFactory;
import com.solnolix.io.IoStatus;
import com.solnolix.io.SplitProcessor;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.ListHashMap;
import com.solnolix.util.TypedKeyValue;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Works with files of a connection: reads, writes and deletes them for the REST service, and, as
 * a task, copies, moves, renames or deletes the files that match FILES in the folder of the task's
 * connection. A connection with no transport (or the file transport) is a local folder, its URL
 * the folder or a file in it; any other transport is reached through its IO processor.
 * <p>
 * Task variables: ACTION (copy, move, rename, delete, mkdir, split, merge; copy by default), FILES
 * (a name or a wildcard), TO (the connection to copy, move, split or merge to; the same one by
 * default), NEW_NAME (the name of the copy, moved, renamed or merged file; the same name by
 * default). Split cuts each file into files of the connector's format (XML, JSON, else text)
 * and merge joins XML files into NEW_NAME; the task's variables are their properties
 * (max.number.of.rows, repeating.segments.paths, keep.main.segment, merge.repeating.segment.path,
 * merge.keep.main.segment...). Every file handled is added to the file metrics of the run.
 */
public class FileManagerTask extends OnTask {
    public static final String ACTION_VAR = "ACTION";
    public static final String FILES_VAR = "FILES";
    public static final String TO_VAR = "TO";
    public static final String NEW_NAME_VAR = "NEW_NAME";

    public static final String COPY_ACTION = "copy";
    public static final String MOVE_ACTION = "move";
    public static final String RENAME_ACTION = "rename";
    public static final String DELETE_ACTION = "delete";
    public static final String MKDIR_ACTION = "mkdir";
    public static final String SPLIT_ACTION = "split";
    public static final String MERGE_ACTION = "merge";

    /**
     * Something to do with a connected IO processor and the folder of the connection.
     */
    private interface FileWork<T> {
        T run(IoProcessor processor, String folder) throws Exception;
    }

    /**
     * Deletes a file of the connection.
     *
     * @param fileName name in the connection's folder, or an absolute path on a local connection
     * @return true if it was deleted
     */
    public static boolean delete(Alias alias, String fileName) throws Exception {
        return withProcessor(alias, (processor, folder) -> {
            TypedKeyValue<String, String> path = split(folder, fileName);

            return processor.delete(path.getKey(), path.getValue());
        });
    }

    /**
     * @return the full name of the file in the connection's folder; the folder is made first when
     * createFolder is set and the connection is local
     */
    public static String getFileName(Alias alias, String fileName, boolean createFolder) throws Exception {
        if (!isLocal(alias)) {
            TypedKeyValue<String, String> path = split(getRemoteFolder(alias), fileName);

            return path.getKey() + path.getValue();
        }

        TypedKeyValue<String, String> path = split(getLocalFolder(alias), fileName);

        if (createFolder)
            FileUtils.mkDir(path.getKey());

        return path.getKey() + path.getValue();
    }

    /**
     * @return the names of the files of the connection's folder that match the pattern (a name
     * or a wildcard), empty if none
     */
    public static List<String> listFiles(Alias alias, String pattern) throws Exception {
        return withProcessor(alias, (processor, folder) -> {
            TypedKeyValue<String, String> path = split(folder, pattern);

            List<String> ret = new ArrayList<String>();

            List<FileResource> list = processor.getList(path.getKey(), path.getValue(), false, -1);

            if (list != null)
                for (FileResource resource : list)
                    ret.add(resource.getName());

            return ret;
        });
    }

    /**
     * @return the content of the file; the caller closes it
     */
    public static InputStream readAsStream(Alias alias, String fileName) throws Exception {
        if (isLocal(alias))
            return new FileInputStream(getFileName(alias, fileName, false));

        // the processor is disconnected once the work is done, so the content is read at once
        return withProcessor(alias, (processor, folder) -> {
            TypedKeyValue<String, String> path = split(folder, fileName);

            InputStream in = processor.get(path.getKey(), path.getValue());

            if (in == null)
                throw new Exception(Utils.format("Cannot read %1", new String[]{fileName}));

            return new ByteArrayInputStream(Utils.readBytesFromInputStream(in, true));
        });
    }

    /**
     * Writes data (bytes, a stream, or anything else as its text in UTF-8) to the file.
     *
     * @return the full name of the file written
     */
    public static String write(Alias alias, String fileName, Object data, boolean createFolder) throws Exception {
        final String fullName = getFileName(alias, fileName, createFolder);

        withProcessor(alias, (processor, folder) -> {
            TypedKeyValue<String, String> path = split(folder, fileName);

            if (createFolder && !isLocal(alias))
                processor.mkDir(path.getKey());

            try (InputStream in = toStream(data)) {
                if (!processor.put(path.getKey(), path.getValue(), in).isContinue())
                    throw new Exception(Utils.format("Cannot write %1", new String[]{fileName}));
            }

            return processor.done();
        });

        return fullName;
    }

    @Override
    public TaskResult executePostTask(EtlConfig config, Task task, DataSet dataSet, Scenario scenario) throws Exception {
        Alias from = getAlias(config, task, task.getConnectionName());

        String action = EtlUtils.getVarValue(task.getVariables(), ACTION_VAR, COPY_ACTION).toLowerCase();
        String files = EtlUtils.mergeSqlWithVars(config, EtlUtils.getVarValue(task.getVariables(), FILES_VAR,
                task.getCode()), null, task.getVariables(), null);
        String newName = EtlUtils.mergeSqlWithVars(config, EtlUtils.getVarValue(task.getVariables(), NEW_NAME_VAR,
                null), null, task.getVariables(), null);
        String toName = EtlUtils.getVarValue(task.getVariables(), TO_VAR, null);

        Alias to = Utils.isNothing(toName) ? from : getAlias(config, task, toName);

        TaskRecorder.instance().recordStartTask(task, action + " " + files);

        if (MKDIR_ACTION.equals(action)) {
            withProcessor(from, (processor, folder) -> processor.mkDir(split(folder, files).getKey()
                    + Utils.makeString(split(folder, files).getValue())));

            return new TaskResult(dataSet);
        }

        if (Utils.isNothing(files))
            throw new Exception(Utils.format("Task %1 names no files", new String[]{task.getName()}));

        List<String> names = FileUtils.hasWildCard(FilenameUtils.getName(files)) ? listFiles(from, files) :
                Collections.singletonList(FilenameUtils.getName(files.replace('\\', '/')));

        SplitProcessor splitter = getSplitProcessor(action, from);

        if (splitter == null) {
            for (String name : names)
                handle(task, scenario, action, from, to, files, name, Utils.isNothing(newName) ? name : newName, null);

            return new TaskResult(dataSet);
        }

        Properties properties = new Properties();

        for (Variable var : task.getVariables().values())
            if (var.getValue() != null)
                properties.setProperty(var.getName(), var.getValue());

        splitter.configureSplit(properties, MERGE_ACTION.equals(action) ? newName : files);

        // the destination stays connected until the processor is closed: a merge writes one file
        withProcessor(to, (toProcessor, toFolder) -> {
            try {
                for (String name : names)
                    handle(task, scenario, action, from, to, files, name, MERGE_ACTION.equals(action) ? newName : name,
                            (processor, fromFolder) -> splitter.split(processor, toProcessor, fromFolder, toFolder, name));
            } finally {
                splitter.close();
            }

            return true;
        });

        return new TaskResult(dataSet);
    }

    @Override
    public String getTitle(Task task) {
        return "Managing files";
    }

    @Override
    public void init(EtlConfig config, Task task) throws Exception {
        if (task.getVariables() == null)
            task.setVariables(new ListHashMap<String, Variable>());

        EtlUtils.addVar(task.getVariables(), ACTION_VAR, COPY_ACTION, false);
    }

    private void handle(Task task, Scenario scenario, String action, Alias from, Alias to, String files,
                        String name, String newName, FileWork<IoStatus> splitWork) throws Exception {
        FileMetrics metrics = new FileMetrics();

        metrics.setName(name);
        metrics.setNewName(newName);
        metrics.setAction(action);
        metrics.setSource(from.getName());
        metrics.setDestination(to.getName());
        metrics.setStarted(new Date());

        try {
            boolean ok = withProcessor(from, (processor, folder) -> {
                String fromFolder = split(folder, files).getKey();

                switch (action) {
                    case DELETE_ACTION:
                        return processor.delete(fromFolder, name);
                    case RENAME_ACTION:
                        return processor.rename(fromFolder, fromFolder, name, newName);
                    case COPY_ACTION:
                    case MOVE_ACTION:
                        boolean done = withProcessor(to, (toProcessor, toFolder) -> {
                            try (InputStream in = processor.get(fromFolder, name)) {
                                return in != null && toProcessor.put(toFolder, newName, in).isContinue()
                                        && toProcessor.done();
                            }
                        });

                        return done && (COPY_ACTION.equals(action) || processor.done() && processor.delete(fromFolder, name));
                    case SPLIT_ACTION:
                    case MERGE_ACTION:
                        IoStatus status = splitWork.run(processor, fromFolder);

                        if (status.getNewFile() != null)
                            metrics.setNewName(FilenameUtils.getName(status.getNewFile()));

                        metrics.setNumberOfFiles(status.getNumberOfFiles());
                        metrics.setNumberOfRecords(status.getNumberOfRecords());

                        return status.isContinue();
                    default:
                        throw new Exception(Utils.format("Unknown file action %1", new String[]{action}));
                }
            });

            metrics.setStatus(ok ? "success" : "failed");

            if (!ok)
                throw new Exception(Utils.format("Cannot %1 %2", new String[]{action, name}));
        } catch (Exception ex) {
            metrics.setException(Utils.isNothing(ex.getMessage()) ? ex.toString() : ex.getMessage());

            throw ex;
        } finally {
            metrics.setFinished(new Date());

            EtlMetricsTracker tracker = scenario != null ? scenario.getEtlMetricsTracker() : null;

            if (tracker != null)
                tracker.addFileMetrics(metrics);

            Logger.log(0, EtlLogger.class, Utils.format("Task %1: %2 %3 %4",
                    new String[]{task.getName(), action, name, metrics.getStatus()}));
        }
    }

    private static Alias getAlias(EtlConfig config, Task task, String name) throws Exception {
        String theName = !Utils.isNothing(name) ? name : task.getOwner() != null ?
                task.getOwner().getConnectionName() : null;

        Alias alias = config.getAlias(Utils.isNothing(theName) ? EtlConfig.SOURCE_CONNECTION_NAME : theName);

        if (alias == null)
            throw new Exception(Utils.format("Connection %1 is not defined", new String[]{theName}));

        return alias;
    }

    /**
     * @return the processor of a split or merge, null for the other actions: a merge joins XML
     * files; a split cuts files of the connection's connector (XML, JSON, else text).
     */
    private static SplitProcessor getSplitProcessor(String action, Alias alias) {
        if (MERGE_ACTION.equals(action))
            return new XmlMerger();

        if (!SPLIT_ACTION.equals(action))
            return null;

        String connector = Utils.makeString(alias.getConnectorClassName());

        return connector.startsWith(XmlConnector.class.getPackage().getName() + ".") ? new XmlSplitProcessor() :
                connector.startsWith(JsonConnector.class.getPackage().getName() + ".") ? new JsonSplitProcessor() :
                        new TextSplitProcessor();
    }

    /**
     * @return the folder of a local connection, ending with "/": its URL when the URL is a folder,
     * else the URL's folder; the data folder when it has no URL.
     */
    private static String getLocalFolder(Alias alias) {
        String url = alias.getUrl();

        if (Utils.isNothing(url))
            return SystemConfig.instance().getDataFolderName();

        url = SystemConfig.instance().getPathUsingAppFolders(url).replace('\\', '/');

        if (url.endsWith("/") || new File(url).isDirectory())
            return FileUtils.addLastSeparator(url);

        String name = FilenameUtils.getName(url);

        return FileUtils.hasWildCard(name) || !Utils.isNothing(FilenameUtils.getExtension(name)) ?
                FilenameUtils.getFullPath(url) : FileUtils.addLastSeparator(url);
    }

    private static String getRemoteFolder(Alias alias) throws Exception {
        return withProcessor(alias, (processor, folder) -> folder);
    }

    private static boolean isLocal(Alias alias) {
        String transport = alias.getTransport();

        return Utils.isNothing(transport) || IoProcessorFactory.FILE.equalsIgnoreCase(transport)
                || FileProcessor.class.getName().equals(transport);
    }

    /**
     * Splits a name into its folder (the connection's folder unless the name is an absolute local
     * path) and its last part.
     */
    private static TypedKeyValue<String, String> split(String folder, String fileName) {
        String name = Utils.makeString(fileName).replace('\\', '/');

        String theFolder = folder;

        if (new File(name).isAbsolute() || name.contains("/")) {
            String path = FilenameUtils.getFullPath(name);

            theFolder = new File(name).isAbsolute() ? path : FileUtils.addLastSeparator(folder) + path;

            name = FilenameUtils.getName(name);
        }

        return new TypedKeyValue<String, String>(FileUtils.addLastSeparator(theFolder), name);
    }

    private static InputStream toStream(Object data) throws Exception {
        if (data instanceof byte[])
            return new ByteArrayInputStream((byte[]) data);

        if (data instanceof InputStream)
            return (InputStream) data;

        return new ByteArrayInputStream(Utils.makeString(data).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs the work with the connection's IO processor connected: a file processor on the local
     * folder, or the transport's processor on the folder of the URL.
     */
    @SuppressWarnings("unchecked")
    private static <T> T withProcessor(Alias alias, FileWork<T> work) throws Exception {
        if (isLocal(alias)) {
            FileProcessor processor = new FileProcessor();

            processor.connect(alias.getUrl(), alias.getUserId(), alias.getPassword(), true, alias.getParams(), null);

            return work.run(processor, getLocalFolder(alias));
        }

        final Object[] result = new Object[1];

        IoProcessorCallable callable = new IoProcessorCallable() {
            @Override
            public Boolean call() throws Exception {
                TypedKeyValue<String, String> urlPath = getUrlPath();

                String path = urlPath != null ? Utils.makeString(urlPath.getValue()) : "";

                String name = FilenameUtils.getName(path);

                String folder = FileUtils.hasWildCard(name) || !Utils.isNothing(FilenameUtils.getExtension(name)) ?
                        FilenameUtils.getFullPath(path) : FileUtils.addLastSeparator(path);

                result[0] = work.run(getIoProcessor(), folder);

                return false;
            }
        };

        try {
            CommonEtlUtils.processFiles(alias, callable, false, null);
        } finally {
            if (callable.getIoProcessor() != null)
                callable.getIoProcessor().disconnect();
        }

        return (T) result[0];
    }
}
