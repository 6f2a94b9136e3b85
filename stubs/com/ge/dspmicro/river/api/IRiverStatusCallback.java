// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.river.api;

/** Service told of each transfer's status. */
public interface IRiverStatusCallback {

	void transferStatusChange(ITransferStatus status);
}
