/*
 * Extends the default application info with a unique id taken from the current security context's
 * credentials.
 */
package com.solnolix.ide.util.collector;

import com.solnolix.security.SecurityContext;
import com.solnolix.util.collector.AppInfo;
import com.solnolix.util.collector.AppInfoCollectorDefault;

/**
 * The implementation of the Application Information Collector (server only).
 * 
 */
public class AppInfoCollectorServer extends AppInfoCollectorDefault {

  /**
   * {@inheritDoc}
   */
  @Override
  public AppInfo getAppInfo() {
    final AppInfo appInfo = super.getAppInfo();

    final SecurityContext securityContext = SecurityContext
        .getCurrentSecurityContext();

    // The id is null when there is no current security context or it has no credentials; otherwise
    // it is the credentials' id.
    appInfo.setUniqueId((securityContext != null && securityContext
        .getCredentials() != null) ? securityContext.getCredentials().getId()
        : null);

    return appInfo;
  }
}
