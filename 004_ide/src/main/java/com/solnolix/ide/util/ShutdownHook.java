package com.solnolix.ide.util;

/**
 * The Interface ShutdownHook.
 */
public interface ShutdownHook {
  /**
   * Shutdown.
   */
  void shutdown();
}
