package com.solnolix.updater.service;

import com.solnolix.config.SystemConfig;
import com.solnolix.resource.Resource;
import com.solnolix.service.web.ServiceProxyWeb;
import com.solnolix.util.Utils;

/**
 * Web service proxy for the updater.
 * Uses SystemConfig to get the web service URL.
 */
public class UpdaterProxy extends ServiceProxyWeb
{
    @Override
    public String getUrl() throws Exception
    {
        // Read on every call, so a changed app.update.url takes effect without a new proxy.
        final String url = SystemConfig.instance().getSystemProperty("app.update.url");

        // No URL is ever returned when the check fails; an exception is thrown instead.
        if (Utils.isNothing(url))
        {
            throw new Exception(Resource.ERROR_LOCATING_WEB_SERVICE_URL.getValue());
        }

        return url;
    }
}
