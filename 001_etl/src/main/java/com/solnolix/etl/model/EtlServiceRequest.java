/*
 * Describes one ETL job as sent as JSON: who asks (user, tenant), the named connections to use,
 * the job code and string properties, and optional nested requests of the same type, so a request
 * can form a tree. Identifiers, a transformation name and three tuning values (row limit, log
 * step, request-id logging) ride along with defaults. Unknown JSON properties are ignored when
 * reading.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

/**
 * ETL service request.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtlServiceRequest
{
  /**
   * Public key constants; nothing in this class reads them, so their use lies with callers, for
   * example as keys in properties.
   */
  public final static String REQUEST_TENANT_NAME = "request_tenant_name";
  public final static String REQUEST_USER_NAME = "request_user_name";
  /**
   * Both ids start as null, so an unset id is distinguishable from an empty one.
   */
  private String requestId = null;
  private String flowId = null;
  private String user;
  private String tenant;
  /**
   * Connections are looked up by a String key; the map is stored as given, not copied.
   */
  private Map<String, ConnectionAlias> connections;
  private String name;
  private String code;
  private Map<String, String> properties;
  /**
   * Recursive list of the same type; each nested request carries its own connections, properties
   * and defaults.
   */
  private List<EtlServiceRequest> nestedRequests;
  private String transformationName;
  /**
   * Defaults to -1; any interpretation of negative or zero values is left to the code that reads
   * it.
   */
  private int maxRows = -1;
  /**
   * Defaults to 0 when the JSON omits it.
   */
  private int logStep = 0;
  /**
   * Off unless explicitly enabled.
   */
  private boolean enableRequestIdLog = false;

  public String getCode()
  {
    return code;
  }

  public Map<String, ConnectionAlias> getConnections()
  {
    return connections;
  }

  public String getName()
  {
    return name;
  }

  public List<EtlServiceRequest> getNestedRequests()
  {
    return nestedRequests;
  }

  public Map<String, String> getProperties()
  {
    return properties;
  }

  public String getTenant()
  {
    return tenant;
  }

  public String getUser()
  {
    return user;
  }

  public void setCode(final String code)
  {
    this.code = code;
  }

  public void setConnections(final Map<String, ConnectionAlias> connections)
  {
    this.connections = connections;
  }

  public void setName(final String name)
  {
    this.name = name;
  }

  public void setNestedRequests(final List<EtlServiceRequest> nestedRequests)
  {
    this.nestedRequests = nestedRequests;
  }

  public void setProperties(final Map<String, String> properties)
  {
    this.properties = properties;
  }

  public void setTenant(final String tenant)
  {
    this.tenant = tenant;
  }

  public void setUser(final String user)
  {
    this.user = user;
  }

  public String getRequestId()
  {
    return requestId;
  }

  public void setRequestId(final String id)
  {
    this.requestId = id;
  }

  public int getMaxRows()
  {
    return maxRows;
  }

  public void setMaxRows(final int maxRows)
  {
    this.maxRows = maxRows;
  }

  public String getTransformationName()
  {
    return transformationName;
  }

  public void setTransformationName(final String transformationName)
  {
    this.transformationName = transformationName;
  }

  public int getLogStep()
  {
    return logStep;
  }

  public void setLogStep(final int logStep)
  {
    this.logStep = logStep;
  }

  public boolean isEnableRequestIdLog()
  {
    return enableRequestIdLog;
  }

  public void setEnableRequestIdLog(final boolean enableRequestIdLog)
  {
    this.enableRequestIdLog = enableRequestIdLog;
  }

  public String getFlowId()
  {
    return flowId;
  }

  public void setFlowId(final String flowId)
  {
    this.flowId = flowId;
  }
}
