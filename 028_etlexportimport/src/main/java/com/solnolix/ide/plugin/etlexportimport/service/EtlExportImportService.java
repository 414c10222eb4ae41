package com.solnolix.ide.plugin.etlexportimport.service;

import com.solnolix.ide.plugin.etlexportimport.model.EtlExportImportModel;
import com.solnolix.service.Service;

import java.util.Map;

/**
 * Stores and reads data migration scenarios by name. The shown implementation's list maps each
 * scenario name to that scenario's stored XML text.
 */
public interface EtlExportImportService extends Service
{

    /**
     * Gets the list of scenarios.
     *
     * @return list of scenarios
     * @throws Exception
     */
    Map<String, String> list() throws Exception;

    /**
     * Opens EtlExportImportModel.
     *
     * @param name name of an etlExportImportModel.
     * @throws Exception
     */
    EtlExportImportModel open(String name) throws Exception;

    /**
     * Saves EtlExportImportModel.
     *
     * @param etlExportImportModel model to be saved.
     * @throws Exception
     */
    EtlExportImportModel save(EtlExportImportModel etlExportImportModel) throws Exception;

}
