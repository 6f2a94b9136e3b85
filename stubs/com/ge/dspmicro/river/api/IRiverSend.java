// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.river.api;

import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;

/** A river that sends data; the host hands data to it. */
public interface IRiverSend {

	UUID getRiverId();

	String getRiverName();

	IValidateRoute getValidateRoute();

	/** Sends the data and returns the transfer id. */
	UUID transfer(InputStream data, Map<String, String> properties);
}
