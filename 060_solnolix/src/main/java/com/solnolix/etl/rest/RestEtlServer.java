package com.solnolix.etl.rest;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.solnolix.config.SystemConfig;
import com.solnolix.util.ClassUtils;
import com.solnolix.util.Utils;
import com.solnolix.util.log.Logger;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Hosts the ETL REST service (RestEtlService under /v1) in an embedded Jetty with the Jersey servlet.
 * <p>
 * Settings come from SystemConfig: Java system properties, then the file etl_rest.properties in the
 * config folder of the application home (app.home, default ~/.solnolix/). Port: etl.rest.port (default
 * 8080); JWT: etl.framework.jwt.secret (none: every request passes) and etl.framework.jwt.auth.header
 * (default "Bearer "); Redis: spring.redis.host (none: no Redis) and spring.redis.port (default 6379);
 * kill request files go to the kill folder of the application home.
 */
public final class RestEtlServer {
    /**
     * Property of the port.
     */
    public static final String PORT_PROPERTY = "etl.rest.port";
    /**
     * Properties file read from the config folder of the application home.
     */
    public static final String CONFIG_FILE = "etl_rest.properties";

    private static final int DEFAULT_PORT = 8080;

    private RestEtlServer() {
    }

    /**
     * Loads the settings and serves until the process is stopped.
     */
    public static void main(final String[] args) throws Exception {
        final Server server = start(-1);

        Logger.log(1, RestEtlServer.class, "ETL REST service at " + getUrl(server) + "/v1, kill folder "
                + SystemConfig.instance().getKillFolder());

        server.join();
    }

    /**
     * Loads the settings file of the config folder and starts the service; the JWT and Redis settings
     * are read now.
     *
     * @param port port to listen on, 0 for a free one, -1 for the etl.rest.port setting
     * @return the started server
     */
    public static Server start(final int port) throws Exception {
        ClassUtils.addToClassPath(new File(SystemConfig.instance().getConfigFolderName()));
        SystemConfig.instance().loadProps(CONFIG_FILE);

        // an instance, so that the service reads the JWT and Redis settings now (Jersey logs that it is
        // not a provider, which is true and harmless: it is the resource)
        final ResourceConfig config = new ResourceConfig()
                .register(new RestEtlService())
                .register(JerseyEventListener.class)
                .register(JacksonJsonProvider.class);

        final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(new ServletHolder(new ServletContainer(config)), "/*");

        final Server server = new Server(port >= 0 ? port :
                Utils.str2Int(SystemConfig.instance().get(PORT_PROPERTY), DEFAULT_PORT));
        server.setHandler(context);
        server.start();

        return server;
    }

    /**
     * @return base URL of the started server (what RestEtlServiceClient takes), e.g. http://localhost:8080
     */
    public static String getUrl(final Server server) {
        return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
