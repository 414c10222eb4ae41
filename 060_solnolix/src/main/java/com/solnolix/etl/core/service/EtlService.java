package com.solnolix.etl.core.service;

import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;
import com.solnolix.service.Service;

/**
 * Runs ETL requests for the IDE (the ETL runner and the export/import plugin); got from the
 * ServiceFactory.
 */
public interface EtlService extends Service {
    /**
     * Runs the scenarios of the request.
     *
     * @return the outcome: retCode 0 on success, else the exception
     */
    EtlResponse executeEtl(EtlRequest request) throws Exception;
}
