/*
 * Exposes an ETL engine over JAX-RS under the /v1 path, with each endpoint a thin wrapper that
 * hands its work to one shared EtlService instance. Every endpoint except health, metrics and info
 * first checks the Authorization header through validateToken. Calls that carry a tenant and user
 * then register a ThreadContext through SystemConfig, call the service with the raw bearer token
 * and the request body, and remove the context in a finally block. Failures are logged and mapped
 * to WebApplicationException: an existing one, such as the 401 from validateToken, is rethrown
 * unchanged, and anything else becomes a 500 carrying the exception message.
 */
package com.solnolix.etl.rest;

import com.solnolix.config.SystemConfig;
import com.solnolix.config.ThreadContext;
import com.solnolix.etl.model.ConnectionAlias;
import com.solnolix.etl.model.DataElement;
import com.solnolix.etl.model.DataRequest;
import com.solnolix.etl.model.DataResponse;
import com.solnolix.etl.model.DataSetObject;
import com.solnolix.etl.model.DataSetObjectResponse;
import com.solnolix.etl.model.DeleteRequest;
import com.solnolix.etl.model.EtlServiceRequest;
import com.solnolix.etl.model.EtlServiceResponse;
import com.solnolix.etl.model.ExportRequest;
import com.solnolix.etl.model.Field;
import com.solnolix.etl.model.FieldsRequest;
import com.solnolix.etl.model.FormatRequest;
import com.solnolix.etl.model.FormatResponse;
import com.solnolix.etl.model.Message;
import com.solnolix.etl.model.RunningTask;
import com.solnolix.etl.model.SaveRequest;
import com.solnolix.etl.model.ScriptRequest;
import com.solnolix.etl.model.ScriptResponse;
import com.solnolix.etl.resource.RestEtlResource;
import com.solnolix.etl.security.JwtAuthService;
import com.solnolix.etl.service.EtlService;
import com.solnolix.util.PropsMap;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import java.util.List;
import java.util.Map;

import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The RestEtlService class implements the RestEtlResource interface and
 * provides REST API to execute ETL scenarios and get various information about
 * jobs, connections, and scripts related to the ETL process
 * <p>
 * /v1 - root path
 */
@Path("/v1")
@Singleton
public class RestEtlService implements RestEtlResource {
    /**
     * Created once with the resource and, because the class is a JAX-RS singleton, shared by all
     * requests; every endpoint that takes a token also passes that token on to it.
     */
    private EtlService etlService = new EtlService();
    /**
     * Used only by validateToken: a call that returns normally counts as a valid token, and any
     * exception counts as an unauthorized request.
     */
    private JwtAuthService jwtAuthService = new JwtAuthService();

    /**
     * Injected by the JAX-RS runtime; validateToken writes the 401 status to it directly before
     * aborting the request with an exception.
     */
    @Context
    HttpServletResponse httpResponse;

    /**
     * Read only to log the URI of a rejected request.
     */
    @Context
    HttpServletRequest httpRequest;

    /**
     * Guard run first by every protected endpoint, before any thread context is set or any service
     * call is made. It relies on jwtAuthService throwing for a bad token, and a normal return lets
     * the caller proceed.
     */
    private void validateToken(String bearerToken) throws Exception {
        try {
            jwtAuthService.validateToken(bearerToken);
        } catch (Exception ex) {
            // Logged at level 3 with the requested URI, so a rejected call can be traced to its
            // endpoint, and with the cause attached.
            Logger.log(3, EtlLogger.class, "unauthorized request to: " + httpRequest.getRequestURI(), ex);
            // The 401 is sent on the servlet response, and the WebApplicationException below
            // carries the same status; the callers' catch blocks rethrow WebApplicationException
            // unchanged, so this status is not replaced by a 500.
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            // stop processing the unauthorized request
            throw new WebApplicationException(Response.Status.UNAUTHORIZED);
        }
    }

    /**
     * PUT /objects clears cached data for one connection alias and shares its path with the POST
     * /objects discovery call, the HTTP method choosing between them. Unlike that call, no thread
     * context is set here.
     */
    @Override
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/objects")
    public Boolean clearCache(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ConnectionAlias connection)
            throws WebApplicationException {
        // Validation sits inside the try so that the 401 WebApplicationException passes through
        // the catch below and is rethrown as it is.
        try {
            validateToken(bearerToken);
            return etlService.clearCache(bearerToken, connection);
        } catch (Throwable ex) {
            // Catches Throwable, so Errors as well as checked and runtime exceptions are logged
            // here before being mapped to a response.
            Logger.log(3, EtlLogger.class, "Error clearing cache for the connection", ex);
            // Rethrowing WebApplicationException untouched keeps its status, which is how a 401
            // from validateToken reaches the client instead of being masked as a 500.
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                // Any other failure becomes a 500 whose entity is the exception message; for an
                // exception created without a message that entity is null.
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * PUT /fields clears cached field metadata. It shares its path with POST /fields (getFields),
     * the HTTP method choosing between them, and it uses the same rethrow-or-500 handling as the
     * connection overload.
     */
    @Override
    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fields")
    public Boolean clearCache(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, FieldsRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);
            return etlService.clearCache(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error clearing cache for the dataset fields", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * Builds the per-request context from the caller-supplied tenant and user. The two reserved
     * keys are written after the caller's properties are copied, so they always win over entries
     * with the same name: properties {"request_user_name":"x","a":"1"} with user "bob" yield a=1,
     * request_user_name=bob, and request_tenant_name set to the tenant.
     */
    private ThreadContext getThreadContext(String tenant, String user, Map<String, String> properties) {
        ThreadContext threadContext = new ThreadContext();
        threadContext.setTenant(tenant);
        threadContext.setUserName(user);

        // A fresh PropsMap is filled rather than the request's own map, so adding the reserved
        // keys does not change the caller's map object.
        Map<String, String> props = new PropsMap();

        // A null map, which every caller except execute passes, leaves only the two reserved keys.
        if (properties != null)
            props.putAll(properties);

        props.put("request_tenant_name", tenant);
        props.put("request_user_name", user);

        threadContext.setProperties(props);

        return threadContext;
    }

    /**
     * POST /scenario runs an ETL scenario. It is the only endpoint that forwards the request's own
     * properties into the thread context, so those values are part of the context set for the
     * duration of the call.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/scenario")
    public EtlServiceResponse execute(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, EtlServiceRequest request)
            throws WebApplicationException {
        try {
            // The token check comes before context setup, so a rejected request never registers a
            // context, while the finally block still calls removeThreadContext.
            validateToken(bearerToken);

            // The context must be set before etlService.execute is called, and it stays set only
            // until the finally block below.
            SystemConfig.instance().setThreadContext(
                    getThreadContext(request.getTenant(), request.getUser(), request.getProperties()));
            return etlService.execute(bearerToken, request);

        } catch (Throwable ex) {
            // The Throwable catch also covers failures while building the context, for example
            // when the request is null, and those become 500 responses.
            Logger.log(3, EtlLogger.class, "Error executing ETL service", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            // Runs however the call ends, whether it succeeds, is rejected with a 401 or fails, so
            // the removal is paired with every path through the try.
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /script runs a script under the request's tenant and user, with no extra properties in
     * the context.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/script")
    public ScriptResponse executeScript(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ScriptRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.executeScript(bearerToken, request);

        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error executing script", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /fields discovers dataset fields. Tenant and user come from the embedded connection,
     * not from the request object itself.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fields")
    public List<Field> getFields(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, FieldsRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            // Without a connection no context is set here and the service is called without one
            // from this method. If the request itself is null, this line throws a
            // NullPointerException, which the catch turns into a 500.
            if (request.getConnection() != null) {
                SystemConfig.instance().setThreadContext(getThreadContext(
                        request.getConnection().getAppTenant(), request.getConnection().getAppUser(), null));
            }

            return etlService.getFields(bearerToken, request);

        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error discovering dataset fields", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            // Called even when the connection was null and nothing was registered above.
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /fields/cache uses the same context setup as getFields but asks the service for cached
     * fields. Its log message is identical to getFields', so the two can only be told apart in the
     * logs by the request path.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fields/cache")
    public List<Field> getFieldsFromCache(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, FieldsRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            if (request.getConnection() != null) {
                SystemConfig.instance().setThreadContext(getThreadContext(
                        request.getConnection().getAppTenant(), request.getConnection().getAppUser(), null));
            }

            return etlService.getFieldsFromCache(bearerToken, request);

        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error discovering dataset fields", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /objects lists dataset objects for a connection alias and uses the alias's app tenant
     * and user for the context.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/objects")
    public List<DataSetObject> getObjects(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ConnectionAlias connection)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            // The connection is dereferenced without a null check, so a null alias ends as a
            // NullPointerException that is logged and returned as a 500.
            SystemConfig.instance().setThreadContext(getThreadContext(connection.getAppTenant(), connection.getAppUser(), null));

            return etlService.getObjects(bearerToken, connection);

        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error discovering objects", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /objects/explorer uses the same context setup as getObjects but returns a single
     * DataSetObjectResponse instead of a list.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/objects/explorer")
    public DataSetObjectResponse getObjectsForExplorer(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ConnectionAlias connection)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(connection.getAppTenant(), connection.getAppUser(), null));

            return etlService.getObjectsForExplorer(bearerToken, connection);

        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error discovering objects", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /objects/cache mirrors getObjects but asks the service for cached objects; all three
     * object endpoints share one log message.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/objects/cache")
    public List<DataSetObject> getObjectsFromCache(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ConnectionAlias connection)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(connection.getAppTenant(), connection.getAppUser(), null));

            return etlService.getObjectsFromCache(bearerToken, connection);

        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error discovering objects", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * Reachable without a token: no header is read, no context is set and no catch wraps the call,
     * so any exception is left to the JAX-RS runtime's own handling.
     */
    @Override
    @Path("/health")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String health() {
        return etlService.health();
    }

    /**
     * Follows the same unguarded pattern as health, returning the service's string under the JSON
     * media type.
     */
    @Override
    @Path("/metrics")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String metrics() {
        return etlService.metrics();
    }

    /**
     * Also reachable without a token, with no context and no error mapping.
     */
    @Override
    @Path("/info")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String info() {
        return etlService.info();
    }

    /**
     * POST /connection tests a connection alias. The context comes from the alias's app tenant and
     * user, and the alias is passed unchanged to the service.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/connection")
    public EtlServiceResponse testConnection(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ConnectionAlias connection)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(connection.getAppTenant(), connection.getAppUser(), null));

            return etlService.testConnection(bearerToken, connection);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error testing connection", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /data runs a query under the tenant and user named in the DataRequest itself.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/data")
    public DataResponse getData(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, DataRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.getData(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error executing query", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /export takes tenant and user from the request's source object, so a request whose
     * source is null fails with a NullPointerException that is mapped to a 500.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/export")
    public DataElement export(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, ExportRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getSource().getTenant(), request.getSource().getUser(), null));

            return etlService.export(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error exporting data", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /message takes the same DataRequest as getData, but the service returns a Message,
     * described in the log as the message in raw format.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/message")
    public Message getMessage(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, DataRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.getMessage(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error getting message in a raw format", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /format formats text under the request's tenant and user and returns the service's
     * FormatResponse.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/format")
    public FormatResponse format(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, FormatRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.format(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error formatting the text", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /save returns the service's string result; the log message calls this operation file
     * creation.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/save")
    public String save(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, SaveRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.save(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error creating file", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /delete returns the service's boolean result for a DeleteRequest, under the request's
     * tenant and user.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/delete")
    public boolean delete(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, DeleteRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.delete(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error deleting files", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /file/name takes the same SaveRequest type as save and returns a file name string from
     * the service.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/file/name")
    public String getFileName(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, SaveRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.getFileName(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error getting file name", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * POST /transformation takes the same EtlServiceRequest as execute but, unlike execute, passes
     * null properties, so the context holds only the reserved tenant and user keys.
     */
    @Override
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/transformation")
    public Message testTransformation(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, EtlServiceRequest request)
            throws WebApplicationException {
        try {
            validateToken(bearerToken);

            SystemConfig.instance().setThreadContext(getThreadContext(request.getTenant(), request.getUser(), null));

            return etlService.testTransformation(bearerToken, request);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error testing transformation", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        } finally {
            SystemConfig.instance().removeThreadContext();
        }
    }

    /**
     * GET and POST on /request/{id} share one path and are told apart by the HTTP method. No
     * thread context is set for the request-id, task or gc endpoints, and the id is passed through
     * as a string without checks here.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/request/{id}")
    public boolean isAlive(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, @PathParam("id") String id)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.isAlive(bearerToken, id);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error checking if ETL process is alive", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * A POST on the same path as isAlive asks the service to stop the request with that id.
     */
    @Override
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/request/{id}")
    public boolean killRequest(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, @PathParam("id") String id)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.killRequest(bearerToken, id);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error killing the ETL process", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * Bound to the separate /request/redis/{id} path. Otherwise it is wrapped exactly like
     * killRequest, including the same log message.
     */
    @Override
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/request/redis/{id}")
    public boolean killRequestWithRedis(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, @PathParam("id") String id)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.killRequestWithRedis(bearerToken, id);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error killing the ETL process", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * GET /tasks/{id} lists running tasks for one id. The optional type query parameter is null
     * when absent and is passed on as it is.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tasks/{id}")
    public List<RunningTask> getRunningTasks(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken, @PathParam("id") String id,
                                             @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasks(bearerToken, id, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving currently running tasks for ETL process", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * An overload of getRunningTasks without an id, bound to /tasks, passing only the token and
     * type.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/tasks")
    public List<RunningTask> getRunningTasks(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken,
                                             @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasks(bearerToken, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving currently running tasks", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * The tenant comes from the path rather than a request body, and no context is built from it.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/account/tasks/{tenant}")
    public List<RunningTask> getRunningTasksForTenant(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken,
                                                      @PathParam("tenant") String tenant, @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasksForTenant(bearerToken, tenant, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving currently running tasks for tenant", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * The account-wide variant of the task list, filtered only by the optional type.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/account/tasks")
    public List<RunningTask> getRunningTasksForAccount(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken,
                                                       @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasksForAccount(bearerToken, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving currently running tasks for main account", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * The count endpoints return a primitive int, and the three of them mirror the three list
     * endpoints above.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/runningtasks")
    public int getRunningTasksCount(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken,
                                    @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasksCount(bearerToken, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving count of the currently running tasks", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * The tenant-scoped count, under /account/runningtasks/{tenant}, with the tenant taken from
     * the path.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/account/runningtasks/{tenant}")
    public int getRunningTasksForTenantCount(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken,
                                             @PathParam("tenant") String tenant, @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasksForTenantCount(bearerToken, tenant, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving count of currently running tasks for tenant", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * The account-wide count of running tasks, filtered by the optional type.
     */
    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/account/runningtasks")
    public int getRunningTasksForAccountCount(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken,
                                              @QueryParam("type") String type)
            throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.getRunningTasksForAccountCount(bearerToken, type);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error retrieving count of the currently running tasks for main account", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }

    /**
     * POST /gc is token-protected, consumes no body and returns the service's string result.
     */
    @Override
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/gc")
    public String executeGc(@HeaderParam(HttpHeaders.AUTHORIZATION) String bearerToken) throws Exception {
        try {
            validateToken(bearerToken);

            return etlService.executeGc(bearerToken);
        } catch (Throwable ex) {
            Logger.log(3, EtlLogger.class, "Error executing GC", ex);
            if (ex instanceof WebApplicationException) {
                throw (WebApplicationException) ex;
            } else {
                Response response = Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(ex.getMessage())
                        .build();
                throw new WebApplicationException(response);
            }
        }
    }
}
