/*
 * Pairs a DataRequest describing the data to read with a ConnectionAlias naming where to write it.
 * Used as the body of the client's export call, and ignores unknown JSON properties.
 */
package com.solnolix.etl.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Export request with a data source and a destination connection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ExportRequest
{
  private DataRequest source;
  /**
   * Destination is a connection, while the source is a full data request.
   */
  private ConnectionAlias destination;

  public DataRequest getSource()
  {
    return source;
  }

  public void setSource(final DataRequest source)
  {
    this.source = source;
  }

  public ConnectionAlias getDestination()
  {
    return destination;
  }

  public void setDestination(final ConnectionAlias destination)
  {
    this.destination = destination;
  }
}
