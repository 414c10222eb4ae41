/*
 * Stores data migration scenarios as one XML file per scenario in an "etlexportimport/" subfolder
 * of the root data folder. list returns each file's raw XML text keyed by the file's base name.
 * open parses one file into a model, and save writes a model back. Each file has a "params" root
 * that holds the action and two groups, extract and load. save and open must use the same element
 * names for a value to round-trip. Both the read in open and the write in save run inside a
 * FileLocker, which gets a lock file name only when not running as a client.
 */
package com.solnolix.ide.plugin.etlexportimport.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.ide.plugin.etlexportimport.config.EtlExportImportConfig;
import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportModel;
import com.solnolix.util.FileUtils;
import com.solnolix.util.FilenameUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.XmlUtils;
import com.solnolix.util.concurrent.FileLocker;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.w3c.dom.Node;

public class EtlExportImportServiceImpl implements EtlExportImportService
{
    /**
     * Element names of the scenario XML; open looks up exactly what save wrote, so changing a name
     * breaks the match with files already saved.
     */
    private final static String ROOT = "params";
    private final static String EXTRACT = "extract";
    private final static String LOAD = "load";
    private final static String ACTION = "action";

    private final static String DBOBJECTS = "objects";
    private final static String DESTINATION = "destination";

    private final static String DELETE_BEFORE = "delete";
    private final static String PARALLEL = "parallel";
    private final static String STREAM = "stream";
    private final static String COMMIT = "commit";
    private final static String PERSIST = "persist";
    private final static String GENERIC_DRIVER = "generic";
    private final static String INDEXES = "indexes";
    private final static String ON_ERROR = "onerror";
    private final static String SUFFIX = "suffix";

    private String getFolderName()
    {
        // The path is built by plain concatenation, so the root data folder path is expected to
        // end with a separator.
        return SystemConfig.instance().getRootDataFolderPath() + "etlexportimport/";
    }

    @Override
    public Map<String, String> list() throws Exception
    {
        String folderName = getFolderName();

        File[] files = FileUtils.getFilesInFolder(folderName, "*.xml");

        // With no XML files this returns null rather than an empty map, so callers must check for
        // null.
        if (files == null || files.length == 0)
            return null;

        // A LinkedHashMap keeps entries in the order of the file array; values are raw XML text,
        // not parsed models.
        Map<String, String> map = new LinkedHashMap<>();

        String fileName;

        for (File file : files)
        {
            fileName = file.getName();

            String xml = FileUtils.loadTextFile(folderName + fileName);

            // Keys drop the extension, so "daily.xml" becomes "daily", the same name that open and
            // save take.
            map.put(FilenameUtils.getBaseName(fileName), xml);
        }

        return map;
    }

    @Override
    public EtlExportImportModel open(String name) throws Exception
    {
        String folderName = getFolderName();

        File folder = new File(folderName);

        // A missing folder or file gives null rather than an exception.
        if (!folder.exists())
            return null;

        String fileName = folderName + name + ".xml";

        final File file = new File(fileName);

        if (!file.exists())
            return null;

        // The file is parsed inside the locker, with the configured retry count and sleep time;
        // the final flag is false here and true for the write in save.
        FileLocker<XmlUtils> locker = new FileLocker<>();

        XmlUtils xml = locker.execute(new Callable<XmlUtils>()
        {
            public XmlUtils call() throws Exception
            {
                return new XmlUtils(file);
            }
        }, SystemConfig.instance().isClient() ? null : FileLocker.getDefaultLockFileName(fileName),
                EtlExportImportConfig.RETRY, EtlExportImportConfig.SLEEP_TIME, false);

        Node rootNode = xml.getFirstNodeNamed(ROOT);

        // A file without a "params" root gives null.
        if (rootNode == null)
            return null;

        EtlExportImportModel model = new EtlExportImportModel();

        model.setName(name);
        // The model's initial action is passed as the second argument to str2Int.
        model.setAction(Utils.str2Int(xml.getNodeValue(rootNode, ACTION), model.getAction()));

        //extract
        Node extractNode = xml.getFirstNodeNamed(rootNode, EXTRACT);

        // If the extract or load group is absent, the model keeps its initial values for that
        // group.
        if (extractNode != null)
        {
            model.setObjects(xml.getNodeValue(extractNode, DBOBJECTS));
            // Parallel extract and the generic-driver flag read with true as the second argument,
            // while the other load flags pass false.
            model.setParallelExtract(Utils.str2Boolean(xml.getNodeValue(extractNode, PARALLEL), true));
        }

        //load
        Node loadNode = xml.getFirstNodeNamed(rootNode, LOAD);

        if (loadNode != null)
        {
            model.setDestination(xml.getNodeValue(loadNode, DESTINATION));
            model.setDeleteBefore(Utils.str2Boolean(xml.getNodeValue(loadNode, DELETE_BEFORE), false));
            model.setStreamData(Utils.str2Boolean(xml.getNodeValue(loadNode, STREAM), false));
            model.setCommitEachBlock(Utils.str2Boolean(xml.getNodeValue(loadNode, COMMIT), false));
            model.setAlwaysPersist(Utils.str2Boolean(xml.getNodeValue(loadNode, PERSIST), false));
            model.setDoNotUseSp(Utils.str2Boolean(xml.getNodeValue(loadNode, GENERIC_DRIVER), true));
            model.setCreateIndexes(Utils.str2Boolean(xml.getNodeValue(loadNode, INDEXES), false));
            model.setIndexSuffix(xml.getNodeValue(loadNode, SUFFIX));
            model.setIgnoreError(Utils.str2Boolean(xml.getNodeValue(loadNode, ON_ERROR), false));
        }

        return model;
    }

    @Override
    public EtlExportImportModel save(EtlExportImportModel model) throws Exception
    {
        // Without a name no file name can be built, so null is returned and nothing is written.
        if (model == null || Utils.isNothing(model.getName()))
            return null;

        String folderName = getFolderName();

        File folder = new File(folderName);

        // mkdirs also creates missing parent folders on the first save.
        if (!folder.exists())
            folder.mkdirs();

        // The name goes straight into the path, so saving under an existing name overwrites that
        // scenario's file.
        final String fileName = folderName + model.getName() + ".xml";

        // The whole document is built in memory first, so the lock taken below covers only the
        // file write.
        final XmlUtils xml = new XmlUtils(ROOT, null);

        //add to the xml
        Node rootNode = xml.getFirstNodeNamed("params");
        xml.addFieldUnder(rootNode, ACTION, String.valueOf(model.getAction()));

        //extract
        Node extractNode = xml.addFieldUnder(rootNode, EXTRACT);

        xml.addFieldUnder(extractNode, DBOBJECTS, model.getObjects());
        // toString is called on each Boolean getter here and below, so every one of these flags
        // must be non-null or save throws NullPointerException.
        xml.addFieldUnder(extractNode, PARALLEL, model.getParallelExtract().toString());

        //load
        Node loadNode = xml.addFieldUnder(rootNode, LOAD);

        xml.addFieldUnder(loadNode, DESTINATION, model.getDestination());
        xml.addFieldUnder(loadNode, DELETE_BEFORE, model.getDeleteBefore().toString());
        xml.addFieldUnder(loadNode, STREAM, model.getStreamData().toString());
        xml.addFieldUnder(loadNode, GENERIC_DRIVER, model.getDoNotUseSp().toString());
        xml.addFieldUnder(loadNode, COMMIT, model.getCommitEachBlock().toString());
        xml.addFieldUnder(loadNode, PERSIST, model.getAlwaysPersist().toString());
        xml.addFieldUnder(loadNode, INDEXES, model.getCreateIndexes().toString());
        xml.addFieldUnder(loadNode, SUFFIX, Utils.makeString(model.getIndexSuffix()));
        xml.addFieldUnder(loadNode, ON_ERROR, model.getIgnoreError().toString());

        FileLocker<Boolean> locker = new FileLocker<>();

        locker.execute(new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                xml.writeToFile(fileName);

                return true;
            }
        }, SystemConfig.instance().isClient() ? null : FileLocker.getDefaultLockFileName(fileName),
                EtlExportImportConfig.RETRY, EtlExportImportConfig.SLEEP_TIME, true);

        // This runs only after the locked write returns; if the write throws, the exception
        // propagates and the model's file name stays unchanged.
        model.setFileName(fileName);

        return model;
    }

}
