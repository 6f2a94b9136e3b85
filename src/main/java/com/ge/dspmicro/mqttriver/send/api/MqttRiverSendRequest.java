package com.ge.dspmicro.mqttriver.send.api;

import java.io.InputStream;
import java.util.UUID;

/**
 * Request for IMqttRiverSend.send.
 */
public class MqttRiverSendRequest {

	/**
	 * send returns this id unchanged, and the test checks for it.
	 */
	private final UUID transferId;
	private final InputStream stream;
	private final String mqttTopic;
	/**
	 * -1 selects the configured QoS; no other value is checked here.
	 */
	private final int mqttQos;

	/**
	 * @param mqttTopic topic to publish to; null uses the configured topic
	 * @param mqttQos QoS to publish with; -1 uses the configured QoS
	 */
	public MqttRiverSendRequest(UUID transferId, InputStream stream, String mqttTopic, int mqttQos) {
		this.transferId = transferId;
		this.stream = stream;
		this.mqttTopic = mqttTopic;
		this.mqttQos = mqttQos;
	}

	public UUID getTransferId() {
		return transferId;
	}

	public InputStream getStream() {
		return stream;
	}

	public String getMqttTopic() {
		return mqttTopic;
	}

	public int getMqttQos() {
		return mqttQos;
	}
}
