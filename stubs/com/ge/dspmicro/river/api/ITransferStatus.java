// Stand-in for the gateway host's API (the host can't be had here): called members only.
package com.ge.dspmicro.river.api;

import java.util.UUID;

/** Status of one transfer. */
public interface ITransferStatus {

	UUID getTransferId();

	String getRiverName();

	int getStatus();

	String getMessage();
}
