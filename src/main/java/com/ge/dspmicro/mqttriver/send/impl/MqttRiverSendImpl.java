/*
 * Publishes caller-supplied data streams to an MQTT broker as a river sender and reports each
 * confirmed delivery to the registered status callbacks. activate reads the factory configuration,
 * connects an asynchronous Paho client, subscribes to the configured topic, joins the shared ping
 * route and starts a heartbeat that reconnects when needed. send and transfer resolve topic and
 * QoS, read the whole stream into memory and publish it, recording each delivery token against its
 * transfer id in tokenMap. deliveryComplete turns a token back into its id and hands a
 * NotificationTask to the thread pool. deactivate clears the active flag first, then tears down
 * the heartbeat, client, route membership, callbacks and pool.
 */
package com.ge.dspmicro.mqttriver.send.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Configurable;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.mqttriver.send.api.IMqttRiverConfig;
import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.mqttriver.send.api.TransferStatus;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory configuration is required, so each configuration creates its own instance, and each
 * instance is offered under both IMqttRiverSend and IRiverSend.
 */
@Component(name = MqttRiverSendImpl.CONFIG_ID, 
designateFactory = MqttRiverSendImpl.MqttRiverConfiguration.class, 
configurationPolicy = ConfigurationPolicy.require, 
provide = {IMqttRiverSend.class, IRiverSend.class})
public class MqttRiverSendImpl implements IMqttRiverSend, IRiverSend,  MqttCallback {
	
	/** Component name of the MQTT River sender */
    protected static final String CONFIG_ID = "com.ge.dspmicro.mqttriver.send";

	protected static Logger _logger = LoggerFactory.getLogger(MqttRiverSendImpl.class);

	// Static so that the static NotificationTask can look up localized messages without holding a
	// reference to a sender.
	private static MqttRiverResources _resources = MqttRiverResources.getInstance();

	/**
	 * ExecutorService for running NotificationTask instances
	 */
	private ExecutorService threadPool;

	/**
	 * holds configurations values for this instance of the MQTT River
	 */
	private MqttRiverConfigImpl mqttRiverConfig;

	/**
	 * clients registered to receive notification of transfer status response
	 */
	private Set<IRiverStatusCallback> callbacks = Collections.synchronizedSet(new HashSet<IRiverStatusCallback>());

	/**
	 * registered IValidateRoute
	 */
	private IValidateRoute mqttRiverSenderRoute;

	/**
	 * registered ISecurityUtils
	 */
	private ISecurityUtils _securityUtils;

	/**
	 * registered ISSLContextFactoryService
	 */
	private ISSLContextFactoryService sslContextFactory;

	//variables for MQTT client
	private MqttAsyncClient mqttClient;
	// Built once in activate and reused by getActiveConnection and reconnectBroker, so every
	// reconnect uses the same credentials, clean-session flag and socket factory.
	private MqttConnectOptions connOpts;
	// Written in sendData and read and removed in deliveryComplete, both under this map's monitor.
	// Publish and put share one synchronized block, so a delivery that completes before put
	// returns waits for the entry instead of finding none.
	private Map<IMqttDeliveryToken, UUID> tokenMap = new HashMap<IMqttDeliveryToken, UUID>();
	// Becomes true only after the first connect succeeds and false at the start of deactivate.
	// While it is false, getActiveConnection throws and reconnectBroker returns at once.
	private boolean active;
	// Static, so it is shared by every instance loaded from this class and serializes their
	// lookups of the shared ping route.
	private static Object validateRouteLock = new Object();
	private ScheduledThreadPoolExecutor heartbeatScheduler;
	// Milliseconds that getActiveConnection and reconnectBroker wait for a reconnect to finish.
	private int mqttTimeout = 2000;

	@Activate
	public void activate(ComponentContext ctx) {
		// May be null; that case is fatal further down.
		Dictionary<String, Object> origDictionary = ctx.getProperties();
		// Typed view of the properties, used here only to read the password.
		MqttRiverConfiguration config = Configurable.createConfigurable(MqttRiverConfiguration.class, origDictionary);
		if(origDictionary != null) {
			//a non-empty password in the configuration is still plain text and gets encrypted
			String riverInstancePid = "" + origDictionary.get("service.pid");
			String passwordStr = config.password();
			// A non-empty password means it has not been encrypted yet. It is encrypted and this
			// activation stops here without connecting, so the instance stays inactive and
			// transfers throw.
			if(passwordStr != null && !passwordStr.trim().isEmpty()) {
				this._securityUtils.encryptConfigProperty(riverInstancePid, "com.ge.dspmicro.mqttriver.send.password");
				return;
			} else {
				this.mqttRiverConfig = new MqttRiverConfigImpl(origDictionary);
				// Otherwise the stored, already encrypted password is decrypted into the runtime
				// config, and the configuration is bound to this bundle's location.
				char[] decryptedPassword = this._securityUtils.getDecryptedConfigProperty(riverInstancePid, "com.ge.dspmicro.mqttriver.send.password");
				this.mqttRiverConfig.setPassword(new String(decryptedPassword));
				this._securityUtils.bindConfigurationToBundle(riverInstancePid, ctx.getBundleContext().getBundle().getLocation());
			}	
		} else {
			String message = _resources.getString("MqttRiverSendImpl.config.read.fail");
			_logger.error(message);
			//this is fatal
			throw new RiverException(message);
		}

		//make sure there is a valid broker string
		if((mqttRiverConfig == null) || (mqttRiverConfig.getBroker() == null) || (mqttRiverConfig.getBroker().isEmpty())){
			// Without a broker no pool or client is created and active stays false, so
			// getActiveConnection rejects every transfer.
			return;
		}

		// Created before connecting so that deliveryComplete always has a pool to submit
		// notifications to once messages can flow.
		threadPool = Executors.newCachedThreadPool();
		// In-memory persistence means in-flight QoS 1 and 2 state does not survive a restart of
		// the client.
		MemoryPersistence persistence = new MemoryPersistence();

		try {
			String clientId;
			// A configured client id is used trimmed; a blank or missing one is replaced by a
			// generated id.
			if(mqttRiverConfig.getClientId() != null && !mqttRiverConfig.getClientId().trim().isEmpty()) {
				clientId = mqttRiverConfig.getClientId().trim();
			} else {
				clientId = MqttAsyncClient.generateClientId();
			}
			mqttClient = new MqttAsyncClient(mqttRiverConfig.getBroker(), clientId, persistence);
			connOpts = new MqttConnectOptions();
			// With a clean session the broker keeps no subscriptions or queued messages between
			// connections.
			connOpts.setCleanSession(true);

			// userName and Password
			if (mqttRiverConfig.getUserName() != null && !mqttRiverConfig.getUserName().trim().isEmpty()) {
				// The password is passed only together with a non-blank user name; a password
				// without a user name is ignored.
				connOpts.setUserName(mqttRiverConfig.getUserName());
				if (mqttRiverConfig.getPassword() != null) {
					connOpts.setPassword(mqttRiverConfig.getPassword().toCharArray());
				}
			}

			// Only broker URIs with the "ssl:" prefix get the TLS socket factory from the injected
			// ISSLContextFactoryService.
			if (mqttRiverConfig.getBroker().startsWith("ssl:")) {
				// if broker is ssl, set SSL factory
				connOpts.setSocketFactory(sslContextFactory.createClientSSLContext().getSocketFactory());
			}

			// Routes connectionLost, messageArrived and deliveryComplete back to this instance.
			mqttClient.setCallback(this);
			if (_logger.isDebugEnabled()) {
				_logger.debug("Connecting to broker: " + mqttRiverConfig.getBroker());
			}

			// Connect to broker
			mqttClient.connect(connOpts).waitForCompletion();
			// Set before subscribing. If the subscribe call throws, active stays true, but the
			// catch returns before the ping route and heartbeat are set up.
			active = true;
			if (_logger.isInfoEnabled()) {
				_logger.info(String.format("Broker %s connected.", mqttRiverConfig.getBroker()));
			}

			// Subscribe topic
			mqttClient.subscribe(mqttRiverConfig.getTopic(), mqttRiverConfig.getQos());
			if (_logger.isInfoEnabled()) {
				_logger.info("Subscribed to topic:  " + mqttRiverConfig.getTopic());
			}

		} catch (MqttException me) {
			// A connect failure is logged, not thrown. The component stays registered and
			// inactive, and transfers fail in getActiveConnection.
			String message = _resources.getString("MqttRiverSendImpl.failed.to.connect.to.broker", mqttRiverConfig.getBroker());
			_logger.error(message, me);
			return;
		}

		// register ping service for this MQTT river instance
		registerPingService(ctx);

		//make sure to keep MQTT connection alive
		heartbeatScheduler = new ScheduledThreadPoolExecutor(1);
		// Runs immediately and then every interval seconds, two by default. Every exception is
		// swallowed because scheduleAtFixedRate cancels all later runs once a task throws.
		heartbeatScheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					reconnectBroker();
				} catch(Exception ex) {
					//no-op.  Exception is already logged in reconnect method
				}
			}
		}, 0, this.mqttRiverConfig.getInterval(), TimeUnit.SECONDS);
	}

	@Deactivate
	public void deactivate(ComponentContext ctx) {

		// Cleared first so that heartbeat runs and connectionLost see the instance as inactive and
		// do not reconnect during teardown.
		active = false;

		if(heartbeatScheduler != null) {
			heartbeatScheduler.shutdownNow();
		}

		if(mqttClient != null) {
			try {
				//disconnect MQTT client
				if(mqttClient.isConnected()) {
					// A failed disconnect is only logged, so the ping-route removal, callback
					// clearing and pool shutdown below still run. The client is closed only once
					// the disconnect has finished.
					mqttClient.disconnect().waitForCompletion();
				}
				mqttClient.close();
				if (_logger.isDebugEnabled()) {
					_logger.debug("Mqtt broker " + mqttRiverConfig.getBroker() + " disconnected");
				}
			} catch (MqttException e) {
				String message = _resources.getString("MqttRiverSendImpl.failed.to.disconnect.broker", mqttRiverConfig.getBroker());
				_logger.error(message, e);
			}
		}

		//get the MqttRiverPing instance for this OSGi bundle and remove self
		ServiceReference<IValidateRoute>[] pingServices;
		try {
			// With a null filter every IValidateRoute reference is returned. Each getService is
			// paired with ungetService on both the match and the miss paths.
			pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext()
					.getAllServiceReferences(IValidateRoute.class.getName(), null);
			if(pingServices != null) {
				for(ServiceReference<IValidateRoute> route:pingServices) {
					IValidateRoute service = ctx.getBundleContext().getService(route);
					// Only the route named "MQTT River Route" is the shared ping route; the loop
					// stops at the first match.
					if(service != null && "MQTT River Route".equals(service.getRouteName())) {
						((MqttRiverPing) service).removeMqttRiverSend(this);
						ctx.getBundleContext().ungetService(route);
						break;
					}
					ctx.getBundleContext().ungetService(route);
				}
			}
		} catch(InvalidSyntaxException e) {}

		if(callbacks != null)
			callbacks.clear();

		//stop the threads
		if(threadPool != null) {
			// Interrupts running notifications and drops queued ones, so deliveries confirmed
			// during shutdown may never reach callbacks.
			this.threadPool.shutdownNow();
		}
		// After this, getRiverName returns null.
		mqttRiverConfig = null;
	}

	// Adds this sender to an existing "MQTT River Route" service, or creates one MqttRiverPing
	// holding this sender and registers it as both IValidateRoute and IRiverStatusCallback.
	private void registerPingService(ComponentContext ctx) {

		// Holding the lock across lookup and registration keeps two instances activating at the
		// same time from each finding no route and registering two.
		synchronized(validateRouteLock) {
			//look if the route already exists in the system
			boolean pingServiceAvailable = false;

			//get the MqttRiverPing instance for this OSGi bundle and add self
			ServiceReference<IValidateRoute>[] pingServices;
			try {
				pingServices = (ServiceReference<IValidateRoute>[]) ctx.getBundleContext()
						.getAllServiceReferences(IValidateRoute.class.getName(), null);
				if(pingServices != null) {
					for(ServiceReference<IValidateRoute> route:pingServices) {
						IValidateRoute service = ctx.getBundleContext().getService(route);
						if(service != null && "MQTT River Route".equals(service.getRouteName())) {
							((MqttRiverPing) service).addMqttRiverSend(this);
							pingServiceAvailable = true;
							ctx.getBundleContext().ungetService(route);
							break;
						}
						ctx.getBundleContext().ungetService(route);
					}
				}
				if(!pingServiceAvailable) {
					MqttRiverPing pingService = new MqttRiverPing();
					pingService.addMqttRiverSend(this);
					ctx.getBundleContext().registerService(IValidateRoute.class, pingService, null);
					ctx.getBundleContext().registerService(IRiverStatusCallback.class, pingService, null);
				}
			} catch(InvalidSyntaxException e) {}
		}
	}

	@Override
	public IMqttRiverConfig getRiverConfig() {
		return mqttRiverConfig;
	}

	@Override
	@Deprecated
	public UUID send(MqttRiverSendRequest request) {
		if(request == null) {
			String message = _resources.getString("MqttRiverSendImpl.param.null", "request");
			throw new NullPointerException(message);
		}

		// A null topic falls back to the configured topic, and QoS -1 falls back to the configured
		// QoS. For example, a request with QoS -1 and a config QoS of 2 publishes at 2. Unlike
		// transfer, no 0 to 2 range check is made here.
		String topic = request.getMqttTopic()==null?mqttRiverConfig.getTopic():request.getMqttTopic();
		int qos = request.getMqttQos()==-1?mqttRiverConfig.getQos():request.getMqttQos();

		// Returns the caller's own transfer id, which is also the id later reported to callbacks.
		sendData(request.getTransferId(), topic, qos, request.getStream());
		return request.getTransferId();
	}

	// A null stream becomes zero bytes in getStreamData and is rejected here like an empty one. IO
	// and MQTT failures are logged and rethrown as RiverException.
	private void sendData(UUID transferId, String topic, int qos, InputStream stream) {
		try {
			byte[] data = getStreamData(stream);
			if(data == null || data.length == 0) {
				String message = _resources.getString("MqttRiverSendImpl.no.data.to.send", transferId.toString());
				_logger.error(message);
				throw new RiverException(message);
			}
			MqttMessage message = new MqttMessage(data);
			message.setQos(qos);
			synchronized (tokenMap) {
				// getActiveConnection may block on a reconnect for up to mqttTimeout while holding
				// the tokenMap lock, which also delays deliveryComplete.
				IMqttDeliveryToken token = this.getActiveConnection().publish(topic, message);
				tokenMap.put(token, transferId);
				if(_logger.isDebugEnabled()) {
					_logger.debug("Message published for transfer " + transferId.toString());
				}
			}
		} catch (IOException e) {
			String message = _resources.getString("MqttRiverSendImpl.failed.to.convert.stream", getRiverName());
			_logger.error(message, e);
			throw new RiverException(message, e);
		} catch (MqttException e) {
			String message = _resources.getString("MqttRiverSendImpl.failed.to.publish.data", transferId.toString(), getRiverName());
			_logger.error(message, e);
			throw new RiverException(message, e);
		}
	}

	// Buffers the whole stream in memory, reading 16 KiB chunks until end of stream. The stream is
	// not closed here. For example, 40000 bytes take at least three reads: 16384, 16384 and 7232.
	private byte[] getStreamData(InputStream is) throws IOException {
		if(is == null) {
			return new byte[0];
		}

		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		// this is the buffer to read data
		byte[] data = new byte[16384];
		int nRead;
		while ((nRead = is.read(data, 0, data.length)) != -1) {
			buffer.write(data, 0, nRead);
		}

		buffer.flush();
		return buffer.toByteArray();
	}

	// An optional, multiple, dynamic reference; bnd pairs it with removeRiverStatusCallback by
	// name.
	@Reference(type = '*')
	public void addRiverStatusCallback(IRiverStatusCallback callback) {
		if(_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MqttRiverSendImpl.callback.added"));
		}
		// NotificationTask iterates this set while holding the same monitor, so adds and removes
		// wait for an iteration in progress to finish.
		synchronized(callbacks) {
			callbacks.add(callback);
		}
	}

	public void removeRiverStatusCallback(IRiverStatusCallback callback) {
		if(_logger.isDebugEnabled()) {
			_logger.debug(_resources.getString("MqttRiverSendImpl.callback.removed"));
		}
		synchronized(callbacks) {
			callbacks.remove(callback);
		}
	}

	// A mandatory reference; activate relies on it being bound to encrypt and decrypt the
	// password.
	@Reference
	public void setSecurityUtils(ISecurityUtils securityUtils) {
		this._securityUtils = securityUtils;
	}

	public void unsetSecurityUtils(ISecurityUtils securityUtils) {
		this._securityUtils = null;
	}

	@Reference(type = '*')
	public void addValidateRoute(IValidateRoute validateRoute) {
		// Only the route named "MQTT River Route" is kept. When several are bound, the last one
		// bound wins.
		if("MQTT River Route".equals(validateRoute.getRouteName())) {
			mqttRiverSenderRoute = validateRoute;
		}
	}

	public void removeValidateRoute(IValidateRoute validateRoute) {
		// Clears the field for any removed route with that name, even if it is not the instance
		// currently held.
		if("MQTT River Route".equals(validateRoute.getRouteName())) {
			mqttRiverSenderRoute = null;
		}
	}

	@Reference
	public void setSSLContext(ISSLContextFactoryService sslContextFactory) {
		this.sslContextFactory = sslContextFactory;
	}

	public void unsetSSLContext(ISSLContextFactoryService sslcf) {
		this.sslContextFactory = null;
	}

	@Override
	public UUID getRiverId() {
		return null;
	}

	@Override
	public String getRiverName() {
		// Returns null once deactivate has cleared the config.
		return mqttRiverConfig == null ? null : mqttRiverConfig.getName();
	}

	@Override
	public IValidateRoute getValidateRoute() {
		return mqttRiverSenderRoute;
	}

	@Override
	public UUID transfer(InputStream data, Map<String, String> properties) {
		debugPrintProperties(properties);
		// A null stream is rejected here; an empty stream passes and is rejected later in
		// sendData.
		if(data == null) {
			String message = _resources.getString("MqttRiverSendRequest.stream.null");
			_logger.error(message);
			throw new RiverException(new IllegalArgumentException(message));
		}
		// A fresh random id is returned as soon as the message is handed to the client. Delivery
		// is reported later to callbacks under the same id.
		UUID transferId = UUID.randomUUID();
		this.sendData(transferId, getTopic(properties), getQos(properties), data);
		return transferId;
	}

	// A missing map, a missing mqttTopic or an empty mqttTopic all fall back to the configured
	// topic.
	private String getTopic(Map<String, String> properties) {
		if(properties == null)
			return mqttRiverConfig.getTopic();

		String topic = properties.get("mqttTopic");
		if(topic == null || topic.length() == 0) {
			topic = mqttRiverConfig.getTopic();
		}
		return topic;
	}

	// A missing or empty mqttQos uses the configured QoS; otherwise it must parse to 0, 1 or 2.
	// For example, "3" and "abc" both end as IllegalArgumentException, not RiverException.
	private int getQos(Map<String, String> properties) {
		if(properties == null)
			return mqttRiverConfig.getQos();
		String qosString = properties.get("mqttQos");

		try {
			int qos;
			if(qosString != null && qosString.length()>0) {
				qos = Integer.parseInt(qosString);
				if(qos < 0 || qos > 2) {
					String message = _resources.getString("MqttRiverSendRequest.invalid.qos");
					_logger.error(message);
					throw new IllegalArgumentException(message);
				}
			} else {
				qos = mqttRiverConfig.getQos();
			}
			return qos;
		} catch(NumberFormatException e) {
			String message = _resources.getString("MqttRiverSendRequest.invalid.qos");
			_logger.error(message);
			throw new IllegalArgumentException(message);
		}
	}

	// Builds the text only when debug logging is on, one key=value line per property.
	private void debugPrintProperties(Map<String, String> properties) {
		if (_logger.isDebugEnabled()) {
			String debugPrint = "\nTransfer request properties: ";
			if(properties == null) {
				debugPrint += "null";
			} else {
				for(String key:properties.keySet()) {
					debugPrint += "\n" + key+"=" + properties.get(key);
				}
			}
			
			_logger.debug(debugPrint);
		}
	}

	// Rejects use before a successful activation and otherwise reconnects on demand. Locking on
	// the client keeps publishers, the heartbeat and connectionLost from connecting at the same
	// time.
	private MqttAsyncClient getActiveConnection() {
		if(!active) {
			String message = _resources.getString("MqttRiverSendImpl.not.configured", mqttRiverConfig.getName());
			_logger.error(message);
			throw new RiverException(message);
		}
		try {
			synchronized(mqttClient) {
				if (!mqttClient.isConnected()) {
					mqttClient.connect(connOpts).waitForCompletion(mqttTimeout);
				}
			}
			return mqttClient;
		} catch (MqttException e) {
			String msg = _resources.getString("MqttRiverSendImpl.failed.to.reconnect.", mqttRiverConfig.getBroker());
			_logger.error(msg, e);
			throw new RiverException(msg, e);
		}
	}

	@Override
	public void connectionLost(Throwable cause) {
		_logger.warn(_resources.getString("MqttRiverSendImpl.connection.lost"), cause);
		this.reconnectBroker();
	}

	// Package-private so the heartbeat runnable can call it. It does nothing when inactive or
	// already connected, and on failure it logs and throws RiverException, which the heartbeat
	// swallows.
	void reconnectBroker() {
		if(!active) {
			return;
		}

		try {
			synchronized(mqttClient) {
				if (!mqttClient.isConnected()) {
					mqttClient.connect(connOpts).waitForCompletion(mqttTimeout);
					_logger.info(_resources.getString("MqttRiverSendImpl.connection.restored", mqttRiverConfig.getBroker()));
				}
			}
		} catch (MqttException e) {
			String msg = _resources.getString("MqttRiverSendImpl.failed.to.reconnect.", mqttRiverConfig.getBroker());
			_logger.error(msg, e);
			throw new RiverException(msg, e);
		}
	}


	@Override
	public void messageArrived(String contentTopic, MqttMessage message) throws Exception {
		if(_logger.isDebugEnabled())
			_logger.debug(String.format("Message received in MQTT River. Topic: %s Message: %s", contentTopic, new String(message.getPayload())));
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		synchronized (tokenMap) {
			if(_logger.isDebugEnabled())
				_logger.debug("Message delivered for transferId " + tokenMap.get(token));
			UUID transferId = tokenMap.get(token);
			if(transferId == null) {
				_logger.error(_resources.getString("MqttClientTask.callback.completed.error"));
			} else {
				NotificationTask task = new NotificationTask(callbacks, transferId, getRiverName());
				this.threadPool.submit(task);
				tokenMap.remove(token);
			}
		}
	}

	// Static, so it holds no reference to the sender. It keeps the live callbacks set rather than
	// a copy, so it notifies whoever is registered when it runs.
	static class NotificationTask implements Runnable {

		private Set<IRiverStatusCallback> callbacks;
		private UUID transferId;
		private String riverName;

		public NotificationTask(Set<IRiverStatusCallback> callbacks, UUID transferId, String riverName) {
			this.transferId = transferId;
			this.riverName = riverName;
			this.callbacks = callbacks;
		}

		@Override
		public void run() {
			try {
				String message = _resources.getString("MqttRiverSendImpl.transfer.completed");
				// status 1: transfer completed
				TransferStatus transferStatus = new TransferStatus(transferId, this.riverName, 1, message);
				// Iterating a synchronized set needs its monitor held for the whole loop. A
				// failing callback is logged and the remaining callbacks are still called.
				synchronized(callbacks) {
					for(IRiverStatusCallback callback:callbacks) {
						try {
							callback.transferStatusChange(transferStatus);
						} catch (Exception e) {
							_logger.error(_resources.getString("MqttClientTask.callback.completed.error"), e);
						}
					}
				}
			} catch (Exception e) {
				// Catches failures from the message lookup and from building the TransferStatus.
				_logger.error(_resources.getString("MqttClientTask.callback.completed.error"), e);
			}
		}
	}


	// The "%" names and descriptions are keys resolved from the bundle's OSGI-INF/l10n/bundle
	// localization.
	@Meta.OCD(name="%mqttRiverSend.name", localization = "OSGI-INF/l10n/bundle")
	interface MqttRiverConfiguration {

		@Meta.AD(name = "%riverName.name", description = "%riverName.description", id = "com.ge.dspmicro.mqttriver.send.river.name", 
				required = true, deflt = "")
		public String riverName();

		@Meta.AD(name = "%broker.name", description = "%broker.description", id = "com.ge.dspmicro.mqttriver.send.broker", 
				required = true, deflt = "")
		public String broker();

		@Meta.AD(name = "%clientId.name", description = "%clientId.description", id = "com.ge.dspmicro.mqttriver.send.clientId", 
				required = false, deflt = "")
		public String clientId();	

		@Meta.AD(name = "%topic.name", description = "%topic.description", id = "com.ge.dspmicro.mqttriver.send.topic", 
				required = true, deflt = "")
		public String topic();

		/**
		 * Used whenever a request does not set its own QoS; this default is not range-checked
		 * here.
		 */
		@Meta.AD(name = "%qos.name", description = "%qos.description", id = "com.ge.dspmicro.mqttriver.send.qos", 
				required = true, deflt = "2")
		public int qos();

		/**
		 * Seconds between heartbeat runs; scheduleAtFixedRate rejects a value of zero or less with
		 * IllegalArgumentException.
		 */
		@Meta.AD(name = "%interval.name", description = "%interval.description", id = "com.ge.dspmicro.mqttriver.send.interval", 
				required = false, deflt = "2")
		public int interval();

		@Meta.AD(name = "%userName.name", description = "%userName.description", id = "com.ge.dspmicro.mqttriver.send.userName", 
				required = false, deflt = "")
		public String userName();	

		/**
		 * A non-empty value makes activate encrypt it and skip connecting for that activation.
		 */
		@Meta.AD(name = "%password.name", description = "%password.description", id = "com.ge.dspmicro.mqttriver.send.password", 
				required = false, deflt = "")
		public String password();
	}
}
