package com.ge.dspmicro.mqttriver.send.api;

/**
 * Configuration of one MQTT River sender.
 */
public interface IMqttRiverConfig {

	String getName();

	String getBroker();

	String getClientId();

	String getTopic();

	int getQos();

	/** @return the heartbeat interval in seconds */
	int getInterval();

	String getUserName();

	String getPassword();
}
