package com.ge.dspmicro.mqttriver.send.impl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages of the MQTT River sender, read from messages.properties beside this class.
 */
public class MqttRiverResources {

	private static final MqttRiverResources INSTANCE = new MqttRiverResources();

	/**
	 * It falls back to messages.properties when the default locale has no bundle. If the bundle is
	 * missing, the class fails to load.
	 */
	private final ResourceBundle messages = ResourceBundle.getBundle("com.ge.dspmicro.mqttriver.send.impl.messages",
			Locale.getDefault(), MqttRiverResources.class.getClassLoader());

	public static MqttRiverResources getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the message for the key, with {0}, {1}, ... filled from the args
	 */
	public String getString(String key, Object... args) {
		// An unknown key throws MissingResourceException. MessageFormat needs single quotes in
		// messages doubled.
		return MessageFormat.format(messages.getString(key), args);
	}
}
