package com.solnolix.ide.util.web;

import com.solnolix.ide.util.ShutdownHook;
import com.solnolix.service.web.HttpClient;

/**
 * The Shutdown Hook to use with Web Applications. Shuts down the connection
 * manager of the shared http client.
 * 
 */
public class WebShutdownHook implements ShutdownHook {
  /**
   * Default constructor.
   */
  public WebShutdownHook() {
    // do nothing
  }

  /**
   * {@inheritDoc}
   */
  public void shutdown() {
    // Acts on the shared client instance, so every user of that client is affected.
    HttpClient.instance().getConnectionManager().shutdown();
  }
}
