package com.solnolix.etl.resource;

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

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Interface to execute various actions on the ETL service
 */


@Path("/v1")
public interface RestEtlResource {
  /**
   * Fields in an interface are implicitly public static final, and these are compile-time
   * constants. Their values are copied into every class that references them, so a changed value
   * only takes effect in classes that are recompiled. A key made as this prefix plus the id "42"
   * reads "etl_request_id_42".
   */
  public static final String REQUEST_ID_KEY_PREFIX = "etl_request_id_";
  /**
   * This string is written out in full rather than built from REQUEST_ID_KEY_PREFIX, so changing
   * that prefix leaves it as "etl_request_kill_file_". Keys made from it also never start with
   * REQUEST_ID_KEY_PREFIX or KILL_REQUEST_ID_KEY_PREFIX.
   */
  public static final String REQUEST_KILL_FILE_PREFIX = "etl_request_kill_file_";
  /**
   * Built from REQUEST_ID_KEY_PREFIX, so it evaluates to "kill_etl_request_id_", and renaming the
   * base prefix renames this one too. Because the kill prefix starts with "kill_", a startsWith
   * check on REQUEST_ID_KEY_PREFIX never matches a kill key, even though the kill key contains the
   * base prefix. For example, "kill_etl_request_id_42" does not start with "etl_request_id_".
   */
  public static final String KILL_REQUEST_ID_KEY_PREFIX = "kill_" + REQUEST_ID_KEY_PREFIX;

  /**
   * 60 * 60 * 24 = 86400 seconds. It is an int compile-time constant, so using classes copy the
   * value in and must be recompiled if it changes. Converting to milliseconds gives 86,400,000,
   * which still fits in an int. Multiplying that by 25 days gives 2,160,000,000, which exceeds
   * Integer.MAX_VALUE (2,147,483,647) and wraps negative. Widen to long before multiplying for
   * multi-day millisecond spans.
   */
  public static final int SECONDS_IN_A_DAY = 60 * 60 * 24;


  /**
   * Executes a script
   *
   * @param authorization   authorization string
   * @param scriptRequest   request to execute a script
   * @return script response
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/script")
  public ScriptResponse executeScript(@HeaderParam("Authorization") String authorization,
                                      ScriptRequest scriptRequest) throws Exception;

  /**
   * Executes an ETL scenario
   *
   * @param authorization      authorization string
   * @param etlServiceRequest  set of connection aliases and scenarios
   * @return response with the data
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/scenario")
  public EtlServiceResponse execute(@HeaderParam("Authorization") String authorization,
                                    EtlServiceRequest etlServiceRequest) throws Exception;

  /**
   * Clears service cache
   *
   * @param authorization   authorization string
   * @param fieldsRequest   request to clear cache
   * @return true if request was successful
   * @throws Exception
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/fields")
  public Boolean clearCache(@HeaderParam("Authorization") String authorization,
                            FieldsRequest fieldsRequest) throws Exception;

  /**
   * Clears service cache
   *
   * @param authorization   authorization string
   * @param connectionAlias   alias to clear cache
   * @return true if request was successful
   * @throws Exception
   */
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/objects")
  public Boolean clearCache(@HeaderParam("Authorization") String authorization,
                            ConnectionAlias connectionAlias) throws Exception;


  /**
   * Retrieves fields from the cache
   *
   * @param authorization   authorization string
   * @param fieldsRequest   request to get fields
   * @return list of fields
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/fields/cache")
  public List<Field> getFieldsFromCache(@HeaderParam("Authorization") String authorization,
                                        FieldsRequest fieldsRequest) throws Exception;

  /**
   * Retrieves fields
   *
   * @param authorization   authorization string
   * @param fieldsRequest   request to get fields
   * @return list of fields
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/fields")
  public List<Field> getFields(@HeaderParam("Authorization") String authorization,
                               FieldsRequest fieldsRequest) throws Exception;

  /**
   * Retrieves objects from the cache
   *
   * @param authorization   authorization string
   * @param connectionAlias request to get objects
   * @return list of objects
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/objects/cache")
  public List<DataSetObject> getObjectsFromCache(@HeaderParam("Authorization") String authorization,
                                   ConnectionAlias connectionAlias) throws Exception;

  /**
   * Retrieves objects
   *
   * @param authorization   authorization string
   * @param connectionAlias request to get objects
   * @return list of objects
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/objects")
  public List<DataSetObject> getObjects(@HeaderParam("Authorization") String authorization,
                                         ConnectionAlias connectionAlias) throws Exception;

  /**
   * Retrieves objects
   *
   * @param authorization   authorization string
   * @param connectionAlias request to get objects
   * @return structured list of objects
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/objects/explorer")
  public DataSetObjectResponse getObjectsForExplorer(@HeaderParam("Authorization") String authorization,
                                        ConnectionAlias connectionAlias) throws Exception;


  /**
   * Determines "health" of the service
   */
  @Path("/health")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String health();

  /**
   * Determines "metrics" of the service
   */
  @Path("/metrics")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String metrics();


  /**
   * Determines "info" of the service
   */
  @Path("/info")
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public String info();

  /**
   * Tests connection
   *
   * @param authorization   authorization string
   * @param connectionAlias connection
   * @return status
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/connection")
  public EtlServiceResponse testConnection(@HeaderParam("Authorization") String authorization,
                                           ConnectionAlias connectionAlias) throws Exception;

  /**
   * Gets data
   *
   * @param authorization authorization string
   * @param dataRequest   data request
   * @return data
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/data")
  public DataResponse getData(@HeaderParam("Authorization") String authorization,
                              DataRequest dataRequest) throws Exception;


  /**
   * Export
   *
   * @param authorization  authorization string
   * @param exportRequest request to export
   * @return data element
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/export")
  public DataElement export(@HeaderParam("Authorization") String authorization,
                          ExportRequest exportRequest) throws Exception;


  /**
   * Gets message
   *
   * @param authorization authorization string
   * @param dataRequest   data request that was used to generate a message
   * @return message
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/message")
  public Message getMessage(@HeaderParam("Authorization") String authorization,
                            DataRequest dataRequest) throws Exception;

  /**
   * Evaluates transformation
   *
   * @param authorization  authorization string
   * @param etlServiceRequest  set of connection aliases and scenarios
   * @return response with the data
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/transformation")
  public Message testTransformation(@HeaderParam("Authorization") String authorization,
                                    EtlServiceRequest etlServiceRequest) throws Exception;

  /**
   * Formats string template
   *
   * @param authorization     authorization string
   * @param formatRequest     request to format string template
   * @return formatted string
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/format")
  public FormatResponse format(@HeaderParam("Authorization") String authorization,
                               FormatRequest formatRequest) throws Exception;



  /**
   * Saves file/blob
   *
   * @param authorization     authorization string
   * @param saveRequest     request to save
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/save")
  public String save(@HeaderParam("Authorization") String authorization,
                                 SaveRequest saveRequest) throws Exception;

  /**
   * Deletes file/blob
   *
   * @param authorization     authorization string
   * @param deleteRequest     request to delete
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/delete")
  public boolean delete(@HeaderParam("Authorization") String authorization,
                        DeleteRequest deleteRequest) throws Exception;


  /**
   * Gets the data file name
   *
   * @param authorization authorization string
   * @param saveRequest   request to generate the file name
   * @return file name
   * @throws Exception
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/file/name")
  public String getFileName(@HeaderParam("Authorization") String authorization,
                            SaveRequest saveRequest) throws Exception;

  /**
   * Verifies is request is alive
   *
   * @param authorization authorization string
   * @param id request id
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/request/{id}")
  public boolean isAlive(@HeaderParam("Authorization") String authorization,
                         @PathParam("id") String id) throws Exception;


  /**
   * Kills request
   *
   * @param authorization authorization string
   * @param id request id
   * @throws Exception
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/request/{id}")
  public boolean killRequest(@HeaderParam("Authorization") String authorization,
                             @PathParam("id") String id) throws Exception;

  /**
   * Kills request using Redis
   *
   * @param authorization authorization string
   * @param id request id
   * @throws Exception
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/request/redis/{id}")
  public boolean killRequestWithRedis(@HeaderParam("Authorization") String authorization,
                                      @PathParam("id") String id) throws Exception;

  /**
   * Gets list of running tasks
   *
   * @param authorization authorization string
   * @param id request id
   * @param type type of tasks
   * @return running tasks
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/tasks/{id}")
  public List<RunningTask> getRunningTasks(@HeaderParam("Authorization") String authorization,
                                 @PathParam("id") String id,
                                 @QueryParam("type") String type) throws Exception;

  /**
   * Gets list of running tasks
   *
   * @param authorization authorization string
   * @param type type of tasks
   * @return running tasks
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/tasks")
  public List<RunningTask> getRunningTasks(@HeaderParam("Authorization") String authorization,
                                           @QueryParam("type") String type) throws Exception;


  /**
   * Gets list of running tasks for tenant
   *
   * @param authorization authorization string
   * @param tenant tenant
   * @param type type of tasks
   * @return running tasks
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/account/tasks/{tenant}")
  public List<RunningTask> getRunningTasksForTenant(@HeaderParam("Authorization") String authorization,
                                                @PathParam("tenant") String tenant,
                                           @QueryParam("type") String type) throws Exception;

  /**
   * Gets list of running tasks for account
   *
   * @param authorization authorization string
   * @param type type of tasks
   * @return running tasks
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/account/tasks")
  public List<RunningTask> getRunningTasksForAccount(@HeaderParam("Authorization") String authorization,
                                           @QueryParam("type") String type) throws Exception;

  /**
   * Gets number of running tasks
   *
   * @param authorization authorization string
   * @param type type of tasks
   * @return count
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/runningtasks")
  public int getRunningTasksCount(@HeaderParam("Authorization") String authorization,
                                           @QueryParam("type") String type) throws Exception;

  /**
   * Gets number of running tasks for tenant
   *
   * @param authorization authorization string
   * @param tenant tenant
   * @param type type of tasks
   * @return count
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/account/runningtasks/{tenant}")
  public int getRunningTasksForTenantCount(@HeaderParam("Authorization") String authorization,
                                      @PathParam("tenant") String tenant,
                                      @QueryParam("type") String type) throws Exception;

  /**
   * Gets number of running tasks for account
   *
   * @param authorization authorization string
   * @param type type of tasks
   * @return count
   * @throws Exception
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/account/runningtasks")
  public int getRunningTasksForAccountCount(@HeaderParam("Authorization") String authorization,
                                            @QueryParam("type") String type) throws Exception;

  /**
   * Executes GC
   *
   * @param authorization authorization string
   * @throws Exception
   */
  @POST
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/gc")
  public String executeGc(@HeaderParam("Authorization") String authorization) throws Exception;
}
