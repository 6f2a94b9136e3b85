package com.ge.dspmicro.mqttriver.send.impl;

import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.ITransferStatus;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.ByteArrayInputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The "MQTT River Route" shared by all MQTT River senders. It validates the route by pinging
 * through each sender and waiting for the delivery, which it hears of as an IRiverStatusCallback.
 */
public class MqttRiverPing implements IValidateRoute, IRiverStatusCallback {

	/** how long a ping may take to be delivered, in milliseconds */
	private static final long PING_TIMEOUT = 5000;

	/**
	 * Copy-on-write, so validateRoute iterates a snapshot while unsynchronized add and remove
	 * calls go on.
	 */
	private final Set<IRiverSend> senders = new CopyOnWriteArraySet<IRiverSend>();

	/** the transfer id of the ping being waited for */
	private UUID pendingPing;
	/**
	 * Both fields are guarded by this object's monitor, because both methods that touch them are
	 * synchronized.
	 */
	private boolean pingDelivered;

	@Override
	public String getRouteName() {
		return "MQTT River Route";
	}

	public void addMqttRiverSend(IRiverSend sender) {
		senders.add(sender);
	}

	public void removeMqttRiverSend(IRiverSend sender) {
		senders.remove(sender);
	}

	@Override
	public synchronized boolean validateRoute() {
		// With no sender, there is no route.
		if(senders.isEmpty()) {
			return false;
		}
		try {
			for(IRiverSend sender:senders) {
				// Reset for each sender, so the previous sender's delivery does not count for this
				// one.
				pingDelivered = false;
				pendingPing = sender.transfer(new ByteArrayInputStream("ping".getBytes()), null);
				long end = System.currentTimeMillis() + PING_TIMEOUT;
				// wait releases the monitor so transferStatusChange can run. The time left is
				// recomputed against the 5000 ms deadline after spurious wake-ups.
				for(long left = PING_TIMEOUT; !pingDelivered && left > 0; left = end - System.currentTimeMillis()) {
					wait(left);
				}
				if(!pingDelivered) {
					return false;
				}
			}
			return true;
		} catch(RuntimeException | InterruptedException e) {
			// the sender has logged why the ping failed
			return false;
		} finally {
			// Cleared so that late statuses for an abandoned ping match nothing.
			pendingPing = null;
		}
	}

	@Override
	public synchronized void transferStatusChange(ITransferStatus status) {
		// UUID.equals(null) is false, so statuses outside a validation are ignored.
		if(status.getTransferId().equals(pendingPing)) {
			pingDelivered = true;
			notifyAll();
		}
	}
}
