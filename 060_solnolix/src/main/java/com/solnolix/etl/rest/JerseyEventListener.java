/*
 * Warms up shared singletons when the Jersey application starts: once initialization finishes, it
 * touches the EtlEngine and ResourceUtils instances so their setup runs before the first request
 * arrives.
 */
package com.solnolix.etl.rest;

import com.solnolix.etl.core.engine.EtlEngine;
import com.solnolix.etl.util.ResourceUtils;

import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

public class JerseyEventListener implements ApplicationEventListener {

    @Override
    public void onEvent(ApplicationEvent event) {
        switch (event.getType()) {
            case INITIALIZATION_FINISHED:
                //preinitialize default etl engine
                EtlEngine.instance();
                //preinitialize resource utils
                ResourceUtils.instance();
                break;
            default:
                break;
        }
    }

    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
        // Returning null tells Jersey that no per-request events are wanted from this listener.
        return null;
    }
}
