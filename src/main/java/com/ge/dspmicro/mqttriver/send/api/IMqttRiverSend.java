package com.ge.dspmicro.mqttriver.send.api;

import java.util.UUID;

/**
 * MQTT River sender: publishes data to the MQTT broker of its configuration.
 */
public interface IMqttRiverSend {

	/**
	 * @return the configuration of this sender, or null before it has taken one
	 */
	IMqttRiverConfig getRiverConfig();

	/**
	 * Publishes the request's stream.
	 * @return the request's transfer id
	 * @deprecated use IRiverSend.transfer
	 */
	@Deprecated
	UUID send(MqttRiverSendRequest request);
}
