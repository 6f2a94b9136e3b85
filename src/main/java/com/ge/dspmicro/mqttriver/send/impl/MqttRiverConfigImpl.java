/*
 * Reads one sender's settings from a configuration dictionary whose keys are attribute ids
 * prefixed by MqttRiverSendImpl.CONFIG_ID and a dot. The constructor copies them into fields once,
 * and the getters return those copies; only the password can be replaced afterwards, through
 * setPassword.
 */
package com.ge.dspmicro.mqttriver.send.impl;

import com.ge.dspmicro.mqttriver.send.api.IMqttRiverConfig;

import java.util.Dictionary;

/**
 * Configuration of one MQTT River sender, read from the component's configuration under the
 * attribute ids of MqttRiverSendImpl.MqttRiverConfiguration.
 */
public class MqttRiverConfigImpl implements IMqttRiverConfig {

	/**
	 * Each id is looked up under this prefix, so "topic" is read from CONFIG_ID + ".topic".
	 */
	private static final String PREFIX = MqttRiverSendImpl.CONFIG_ID + ".";

	private String name;
	private String broker;
	private String clientId;
	private String topic;
	private int qos;
	private int interval;
	private String userName;
	private String password;

	/**
	 * Missing string settings stay null, while qos and interval fall back to 2; a non-numeric qos
	 * or interval makes the constructor throw NumberFormatException.
	 */
	public MqttRiverConfigImpl(Dictionary<String, Object> properties) {
		name = getString(properties, "river.name");
		broker = getString(properties, "broker");
		clientId = getString(properties, "clientId");
		topic = getString(properties, "topic");
		qos = getInt(properties, "qos");
		interval = getInt(properties, "interval");
		userName = getString(properties, "userName");
		password = getString(properties, "password");
	}

	private static String getString(Dictionary<String, Object> properties, String id) {
		Object value = properties.get(PREFIX + id);
		// Any non-null value becomes text through toString, so a stored Integer 1 and the string
		// "1" read the same.
		return value == null ? null : value.toString();
	}

	// a number, or a string from a configuration file; 2 when missing, as in the metatype
	private static int getInt(Dictionary<String, Object> properties, String id) {
		String value = getString(properties, id);
		// Trims before parsing, so " 1 " gives 1, while "" or "one" throws NumberFormatException.
		return value == null ? 2 : Integer.parseInt(value.trim());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getBroker() {
		return broker;
	}

	@Override
	public String getClientId() {
		return clientId;
	}

	@Override
	public String getTopic() {
		return topic;
	}

	@Override
	public int getQos() {
		return qos;
	}

	@Override
	public int getInterval() {
		return interval;
	}

	@Override
	public String getUserName() {
		return userName;
	}

	@Override
	public String getPassword() {
		return password;
	}

	/**
	 * @param password the decrypted broker password
	 */
	public void setPassword(String password) {
		this.password = password;
	}
}
