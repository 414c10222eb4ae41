package com.solnolix.ide.util;

/**
 * Default implementation of Shutdown Hook which does nothing.
 * 
 */
public class DefaultShutdownHook implements ShutdownHook {
  /**
   * Default constructor.
   */
  public DefaultShutdownHook() {
    //do nothing
  }
  
  /**
   * {@inheritDoc}
   */
  public void shutdown() {
    //do nothing
  }
}
