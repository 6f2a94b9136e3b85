// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.validateroute.api;

/** A route whose reachability the host can check. */
public interface IValidateRoute {

	String getRouteName();

	boolean validateRoute();
}
