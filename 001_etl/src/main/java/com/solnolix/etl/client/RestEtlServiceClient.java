/*
 * Exposes the remote ETL HTTP service as a local RestEtlResource, so callers use plain Java
 * methods instead of building HTTP requests. The first call to getResource builds a JAX-RS client
 * with Jackson JSON support, points it at endpointUrl and has Jersey generate a proxy for the
 * RestEtlResource interface. The proxy is kept in a field, and every interface method just passes
 * its arguments to it unchanged. endpointUrl must therefore be set, through the constructor or
 * setEndpointUrl, before the first remote call; changing it later has no effect on the cached
 * proxy.
 */
package com.solnolix.etl.client;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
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

import java.util.List;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.proxy.WebResourceFactory;

/**
 * Java client for the ETL Rest HTTP service.
 *
 */
public class RestEtlServiceClient
    implements RestEtlResource
{
  /**
   * Base URL handed to client.target when the proxy is first built; read only at that moment.
   */
  private String endpointUrl;
  /**
   * Lazily built proxy shared by all calls on this instance; it stays null until getResource runs.
   */
  private RestEtlResource resource = null;

  /**
   * Leaves endpointUrl null: set it with setEndpointUrl before the first call.
   */
  public RestEtlServiceClient()
  {
  }

  /**
   * Stores the URL only; no HTTP client is created until the first remote call.
   */
  public RestEtlServiceClient(final String endpointUrl)
  {
    this.endpointUrl = endpointUrl;
  }

  /**
   * Only matters before getResource has built the proxy, because the proxy keeps the URL it was
   * created with.
   */
  public void setEndpointUrl(final String endpointUrl)
  {
    this.endpointUrl = endpointUrl;
  }

  @Override
  public Boolean clearCache(final String authHeader,
      final ConnectionAlias connection) throws Exception
  {
    // Cache-clearing overload keyed by a whole connection; the overload below takes a
    // FieldsRequest and so can target one object or SQL statement.
    return getResource().clearCache(authHeader, connection);
  }

  @Override
  public Boolean clearCache(final String authHeader, final FieldsRequest request)
      throws Exception
  {
    return getResource().clearCache(authHeader, request);
  }

  @Override
  public EtlServiceResponse execute(final String authHeader,
      final EtlServiceRequest request) throws Exception
  {
    return getResource().execute(authHeader, request);
  }

  @Override
  public List<Field> getFields(final String authHeader, final FieldsRequest request)
      throws Exception
  {
    // getFields and getFieldsFromCache share the request type, so the server can answer either
    // live or from its cache.
    return getResource().getFields(authHeader, request);
  }

  @Override
  public List<Field> getFieldsFromCache(final String authHeader, final FieldsRequest request)
      throws Exception
  {
    return getResource().getFieldsFromCache(authHeader, request);
  }

  @Override
  public List<DataSetObject> getObjects(final String authHeader,
      final ConnectionAlias connection) throws Exception
  {
    return getResource().getObjects(authHeader, connection);
  }

  @Override
  public List<DataSetObject> getObjectsFromCache(final String authHeader,
      final ConnectionAlias connection) throws Exception
  {
    return getResource().getObjectsFromCache(authHeader, connection);
  }

  /**
   * Synchronized so that concurrent first calls build a single client and proxy rather than racing
   * to assign the field. Later calls still take the lock but only return the cached proxy.
   */
  public synchronized RestEtlResource getResource()
  {
    if (resource == null)
    {
      final ClientBuilder builder = ClientBuilder.newBuilder();
      // Registering the Jackson provider lets the proxy write the model objects as JSON request
      // bodies and read the JSON responses back into them.
      final Client client = builder.register(JacksonJsonProvider.class).build();
      // Suppress Jersey's HTTP compliance validation
      client.property(
          "jersey.config.client.suppressHttpComplianceValidation", true);

      // Uses whatever endpointUrl holds now; a URL set after this point is never seen by this
      // client.
      final WebTarget httpApi = client.target(endpointUrl);
      // Jersey builds an implementation of the interface from its JAX-RS annotations, so the
      // paths, HTTP methods and header bindings all come from RestEtlResource.
      resource = WebResourceFactory.newResource(RestEtlResource.class, httpApi);
    }

    return resource;
  }

  @Override
  public String health()
  {
    // health, metrics and info take no authHeader, unlike the other operations.
    return getResource().health();
  }

  @Override
  public String metrics()
  {
    return getResource().metrics();
  }

  @Override
  public String info()
  {
    return getResource().info();
  }

  @Override
  public EtlServiceResponse testConnection(final String authHeader,
      final ConnectionAlias connection) throws Exception
  {
    return getResource().testConnection(authHeader, connection);
  }

  @Override
  public ScriptResponse executeScript(final String authHeader,
      final ScriptRequest request) throws Exception
  {
    return getResource().executeScript(authHeader, request);
  }

  @Override
  public DataResponse getData(final String authHeader,
      final DataRequest request) throws Exception
  {
    return getResource().getData(authHeader, request);
  }

  @Override
  public Message getMessage(final String authHeader, final DataRequest request)
      throws Exception
  {
    return getResource().getMessage(authHeader, request);
  }

  @Override
  public FormatResponse format(final String authHeader,
      final FormatRequest request) throws Exception
  {
    return getResource().format(authHeader, request);
  }

  @Override
  public DataElement export(final String authHeader,
      final ExportRequest request) throws Exception
  {
    return getResource().export(authHeader, request);
  }

  @Override
  public DataSetObjectResponse getObjectsForExplorer(final String authHeader,
      final ConnectionAlias connection) throws Exception
  {
    return getResource().getObjectsForExplorer(authHeader, connection);
  }

  @Override
  public String save(final String authHeader, final SaveRequest request)
      throws Exception
  {
    return getResource().save(authHeader, request);
  }

  @Override
  public boolean delete(final String authHeader, final DeleteRequest request)
      throws Exception
  {
    return getResource().delete(authHeader, request);
  }

  @Override
  public String getFileName(final String authHeader, final SaveRequest request)
      throws Exception
  {
    return getResource().getFileName(authHeader, request);
  }

  @Override
  public Message testTransformation(final String authHeader,
      final EtlServiceRequest request) throws Exception
  {
    return getResource().testTransformation(authHeader, request);
  }

  @Override
  public boolean isAlive(final String authHeader, final String id)
      throws Exception
  {
    // Each task operation below passes the task id or type straight through; any lookup or killing
    // happens on the server.
    return getResource().isAlive(authHeader, id);
  }

  @Override
  public boolean killRequest(final String authHeader, final String id)
      throws Exception
  {
    return getResource().killRequest(authHeader, id);
  }

  @Override
  public boolean killRequestWithRedis(final String authHeader, final String id)
      throws Exception
  {
    return getResource().killRequestWithRedis(authHeader, id);
  }

  @Override
  public List<RunningTask> getRunningTasks(final String authHeader,
      final String id, final String type) throws Exception
  {
    // Two overloads share the name: this one also passes an id, the next one only a type.
    return getResource().getRunningTasks(authHeader, id, type);
  }

  @Override
  public List<RunningTask> getRunningTasks(final String authHeader,
      final String type) throws Exception
  {
    return getResource().getRunningTasks(authHeader, type);
  }

  @Override
  public List<RunningTask> getRunningTasksForTenant(final String authHeader,
      final String tenant, final String type) throws Exception
  {
    // The tenant variants send the tenant explicitly, while the account variants send only the
    // type alongside authHeader.
    return getResource().getRunningTasksForTenant(authHeader,
        tenant,
        type);
  }

  @Override
  public List<RunningTask> getRunningTasksForAccount(final String authHeader,
      final String type) throws Exception
  {
    return getResource().getRunningTasksForAccount(authHeader, type);
  }

  @Override
  public int getRunningTasksCount(final String authHeader,
      final String type) throws Exception
  {
    // The count variants return an int, so the server can report a total without sending the task
    // list.
    return getResource().getRunningTasksCount(authHeader, type);
  }

  @Override
  public int getRunningTasksForTenantCount(final String authHeader,
      final String tenant, final String type) throws Exception
  {
    return getResource().getRunningTasksForTenantCount(authHeader,
        tenant,
        type);
  }

  @Override
  public int getRunningTasksForAccountCount(final String authHeader,
      final String type) throws Exception
  {
    return getResource().getRunningTasksForAccountCount(authHeader,
        type);
  }

  @Override
  public String executeGc(final String authHeader) throws Exception
  {
    // Forwards with only the auth header; the returned String is whatever the server sends back.
    return getResource().executeGc(authHeader);
  }
}
