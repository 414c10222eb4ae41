/*
 * Tests Facebook connections for the ETL connector layer. It names the connector and reports that
 * it supports streaming. testConnection opens a FacebookSearchProcessor with an Alias's URL,
 * credentials and params, then returns an empty string on success or the error text.
 */
package com.solnolix.etl.connector.facebook;

import com.solnolix.etl.common.Alias;
import com.solnolix.etl.common.ConnectionParams;
import com.solnolix.etl.connector.ConnectorResource;
import com.solnolix.etl.connector.json.JsonConnector;
import com.solnolix.io.FacebookSearchProcessor;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

public class FacebookConnector extends JsonConnector {

	@Override
	public String getName() {
		return "Facebook";
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public String testConnection(ConnectionParams connectionParams)
			throws Exception {
		// Only non-database Alias parameters can be tested; anything else gets the
		// unknown-connection-type text without any connection attempt.
		if (!(connectionParams instanceof Alias)
				|| connectionParams.isDbConnection())
			return ConnectorResource.UNKNOWN_CONNECTION_TYPE.getValue();

		Alias connection = (Alias) connectionParams;

		FacebookSearchProcessor processor = new FacebookSearchProcessor();
		// Stays empty when connect and testConnection both succeed, so callers can treat an empty
		// result as success.
		String result = "";
		try {
			processor.connect(connection.getUrl(), connection.getUserId(), connection.getPassword(), false, connection.getParams(), null);
			processor.testConnection();
		} catch (Exception e) {
			// Some exceptions carry no message, so the stack trace is returned to keep the result
			// non-empty.
			result = Utils.isNothing(e.getMessage()) ? Utils
					.getStackTraceAsString(e) : e.getMessage();
			Logger.log(3, EtlLogger.class,
					"Cannot connect to Facebook", e);
		}

		return result;
	}
}
