/*
 * Immutable value passed to status callbacks, carrying one transfer's id, its river's name, a
 * numeric status and a message. Each field is set once in the constructor, and its getter returns
 * it unchanged.
 */
package com.ge.dspmicro.mqttriver.send.api;

import com.ge.dspmicro.river.api.ITransferStatus;

import java.util.UUID;

/**
 * Status of a transfer, handed to each IRiverStatusCallback.
 */
public class TransferStatus implements ITransferStatus {

	private final UUID transferId;
	private final String riverName;
	private final int status;
	private final String message;

	/**
	 * @param status 1: transfer completed
	 */
	public TransferStatus(UUID transferId, String riverName, int status, String message) {
		this.transferId = transferId;
		this.riverName = riverName;
		this.status = status;
		this.message = message;
	}

	@Override
	public UUID getTransferId() {
		return transferId;
	}

	@Override
	public String getRiverName() {
		return riverName;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
