/*
 * Holds the settings of one ETL export/import scenario as named attributes in the ModelImpl store.
 * Each getter and setter pair reads or writes one string key, and the @Getter/@Setter annotations
 * expose that same key to the MVC binding layer. The constructor seeds defaults, and the Boolean
 * getters substitute a default when an attribute is missing. getActions supplies the choices for
 * the action code, and getDbObjects splits the stored object list into separate names.
 */
package com.solnolix.ide.plugin.etlexportimport.model;

import com.solnolix.mvc.model.Getter;
import com.solnolix.mvc.model.ModelImpl;
import com.solnolix.mvc.model.Setter;
import com.solnolix.util.KeyValue;
import com.solnolix.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class EtlExportImportModel extends ModelImpl
{
    /**
     * Each key below names one attribute in the ModelImpl store and is shared by the annotated
     * getter and setter that read and write it.
     */
    public static final String NAME = "etlexportimportname";
    public static final String DBOBJECTS = "etlexportimportdbobjects";
    public static final String ACTION = "etlexportimportaction";
    public static final String DESTINATION = "etlexportimportdestination";
    public static final String DO_NOT_USE_SP = "etlexportimportdonotusesp";
    public static final String DELETE_BEFORE = "etlexportimportdeletebefore";
    public static final String PARALLEL_EXTRACT = "etlexportimportparallelextract";
    public static final String CREATE_INDEXES = "etlexportimportcreateindexes";
    public static final String IGNORE_ERROR = "etlexportimportignorerror";
    public static final String INDEX_SUFFIX = "etlexportimportindexsuffix";
    public static final String STREAM_DATA = "etlexportimportstream";
    public static final String ALWAYS_PERSIST = "etlexportimportalwayssave";
    public static final String FILE_NAME = "etlexportimportfilename";
    public static final String COMMIT_EACH_BLOCK = "etlexportimportcommit";
    /**
     * Delimiter for the database objects stored together in one string under DBOBJECTS, which
     * getDbObjects splits on.
     */
    public static final String SEPARATOR = ";";
    /**
     * Name the constructor gives a new scenario until setName replaces it.
     */
    public static final String DEFAULT_NAME = "Unknown";

    /**
     * Builds a new list on each call, pairing each action code with its label. Code 2 is also the
     * constructor's default action, so it comes first.
     */
    public static List<KeyValue> getActions()
    {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValue(Integer.valueOf(2), "Extract and Load"));
        list.add(new KeyValue(Integer.valueOf(0), "Extract"));

        return list;
    }

    /**
     * Destination, file name, index suffix and ignore-error are left unset here. Their getters
     * therefore yield null, except getIgnoreError, which yields false.
     */
    public EtlExportImportModel()
    {
        setObjects("");
        setAction(2);
        setName(DEFAULT_NAME);
        setDeleteBefore(false);
        setParallelExtract(true);
        setStreamData(false);
        setAlwaysPersist(false);
        setCreateIndexes(false);
        setDoNotUseSp(true);
        setCommitEachBlock(false);
    }

    @Getter(name = ACTION)
    public int getAction()
    {
        // Casts to Integer and unboxes the result, so this relies on the attribute holding an
        // Integer, as the constructor and setAction store.
        return (Integer) getAttributeValue(ACTION);
    }

    @Getter(name = ALWAYS_PERSIST)
    public Boolean getAlwaysPersist()
    {
        Boolean ret = (Boolean) getAttributeValue(ALWAYS_PERSIST);

        // A missing attribute reads as false. Most of the other Boolean getters follow the same
        // pattern.
        return ret != null ? ret : false;
    }

    @Getter(name = COMMIT_EACH_BLOCK)
    public Boolean getCommitEachBlock()
    {
        Boolean ret = (Boolean) getAttributeValue(COMMIT_EACH_BLOCK);

        return ret != null ? ret : false;
    }

    @Getter(name = CREATE_INDEXES)
    public Boolean getCreateIndexes()
    {
        Boolean ret = (Boolean) getAttributeValue(CREATE_INDEXES);

        return ret != null ? ret : false;
    }

    public String[] getDbObjects()
    {
        // Returns null, not an empty array, when Utils.isNothing judges the objects string to be
        // nothing.
        if (Utils.isNothing(getObjects()))
            return null;

        // The limit of -1 keeps trailing empty entries. For example, "a;b;" yields three elements:
        // "a", "b" and "".
        return getObjects().split(SEPARATOR, -1);
    }

    @Getter(name = DELETE_BEFORE)
    public Boolean getDeleteBefore()
    {
        Boolean ret = (Boolean) getAttributeValue(DELETE_BEFORE);

        return ret != null ? ret : false;
    }

    @Getter(name = DESTINATION)
    public String getDestination()
    {
        return (String) getAttributeValue(DESTINATION);
    }

    @Getter(name = DO_NOT_USE_SP)
    public Boolean getDoNotUseSp()
    {
        Boolean ret = (Boolean) getAttributeValue(DO_NOT_USE_SP);

        // Unlike most flags, a missing value here reads as true, which matches the constructor's
        // default.
        return ret != null ? ret : true;
    }

    @Getter(name = FILE_NAME)
    public String getFileName()
    {
        return (String) getAttributeValue(FILE_NAME);
    }

    @Getter(name = IGNORE_ERROR)
    public Boolean getIgnoreError()
    {
        Boolean ret = (Boolean) getAttributeValue(IGNORE_ERROR);

        return ret != null ? ret : false;
    }

    @Getter(name = INDEX_SUFFIX)
    public String getIndexSuffix()
    {
        return (String) getAttributeValue(INDEX_SUFFIX);
    }

    @Getter(name = NAME)
    public String getName()
    {
        return (String) getAttributeValue(NAME);
    }

    @Getter(name = DBOBJECTS)
    public String getObjects()
    {
        return (String) getAttributeValue(DBOBJECTS);
    }

    @Getter(name = PARALLEL_EXTRACT)
    public Boolean getParallelExtract()
    {
        Boolean ret = (Boolean) getAttributeValue(PARALLEL_EXTRACT);

        // A missing value reads as true, which matches the constructor's parallel-extract default.
        return ret != null ? ret : true;
    }

    @Getter(name = STREAM_DATA)
    public Boolean getStreamData()
    {
        Boolean ret = (Boolean) getAttributeValue(STREAM_DATA);

        return ret != null ? ret : false;
    }

    @Setter(name = ACTION)
    public void setAction(int value)
    {
        // The int is autoboxed to the Integer that getAction casts back to.
        setAttributeValue(ACTION, value);
    }

    @Setter(name = ALWAYS_PERSIST)
    public void setAlwaysPersist(Boolean value)
    {
        setAttributeValue(ALWAYS_PERSIST, value);
    }

    @Setter(name = COMMIT_EACH_BLOCK)
    public void setCommitEachBlock(Boolean value)
    {
        setAttributeValue(COMMIT_EACH_BLOCK, value);
    }

    @Setter(name = CREATE_INDEXES)
    public void setCreateIndexes(Boolean value)
    {
        setAttributeValue(CREATE_INDEXES, value);
    }

    @Setter(name = DELETE_BEFORE)
    public void setDeleteBefore(Boolean value)
    {
        setAttributeValue(DELETE_BEFORE, value);
    }

    @Setter(name = DESTINATION)
    public void setDestination(String value)
    {
        setAttributeValue(DESTINATION, value);
    }

    @Setter(name = DO_NOT_USE_SP)
    public void setDoNotUseSp(Boolean value)
    {
        setAttributeValue(DO_NOT_USE_SP, value);
    }

    @Setter(name = FILE_NAME)
    public void setFileName(String value)
    {
        setAttributeValue(FILE_NAME, value);
    }

    @Setter(name = IGNORE_ERROR)
    public void setIgnoreError(Boolean value)
    {
        setAttributeValue(IGNORE_ERROR, value);
    }

    @Setter(name = INDEX_SUFFIX)
    public void setIndexSuffix(String value)
    {
        setAttributeValue(INDEX_SUFFIX, value);
    }

    @Setter(name = NAME)
    public void setName(String value)
    {
        setAttributeValue(NAME, value);
    }

    @Setter(name = DBOBJECTS)
    public void setObjects(String value)
    {
        setAttributeValue(DBOBJECTS, value);
    }

    @Setter(name = PARALLEL_EXTRACT)
    public void setParallelExtract(Boolean value)
    {
        setAttributeValue(PARALLEL_EXTRACT, value);
    }

    @Setter(name = STREAM_DATA)
    public void setStreamData(Boolean value)
    {
        setAttributeValue(STREAM_DATA, value);
    }
}
