package com.solnolix.etl.core.service;

import com.solnolix.etl.core.engine.EtlEngine;
import com.solnolix.etl.core.engine.EtlRequest;
import com.solnolix.etl.core.engine.EtlResponse;

/**
 * Runs ETL requests in this process, with the ETL engine.
 */
public class EtlServiceImpl implements EtlService {
    private static final long serialVersionUID = 1L;

    @Override
    public EtlResponse executeEtl(EtlRequest request) throws Exception {
        return EtlEngine.instance().getEtlProcess().execute(request);
    }
}
