/*
 * Integration tests that start real mosquitto brokers as child processes, boot the sender bundle
 * inside RiverHost and check delivery through a subscriber on "river/#". Each arriving message is
 * queued as "topic payload qos", and each status from the class-wide host is queued as an
 * ITransferStatus, so tests wait on these shared queues. start sets up the shared broker,
 * subscriber and host once, and stop tears them down. Tests that need another broker or
 * configuration make their own RiverHost and stop it in a finally block. Broker log files under
 * target/ show client connects and disconnects.
 */
package com.ge.dspmicro.mqttriver.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ge.dspmicro.host.RiverHost;
import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.mqttriver.send.api.MqttRiverSendRequest;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.river.api.ITransferStatus;
import com.ge.dspmicro.river.api.RiverException;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/** Runs the sender bundle in the host stand-in against mosquitto brokers that the tests start. */
public class MqttRiverSendIT {

	/**
	 * Holds every broker process started, restarted ones included, so stop can destroy them all.
	 */
	private static final List<Process> brokers = new ArrayList<Process>();
	/**
	 * Shared by all tests; assertArrives discards older entries until the expected one appears.
	 */
	private static final BlockingQueue<String> arrived = new LinkedBlockingQueue<String>();
	private static final BlockingQueue<ITransferStatus> statuses = new LinkedBlockingQueue<ITransferStatus>();
	private static int port;
	private static MqttClient subscriber;
	private static RiverHost host;
	private static IRiverSend sender;

	@BeforeClass
	public static void start() throws Exception {
		port = freePort();
		startBroker(port, "allow_anonymous true");
		subscriber = subscribe(port);
		// qos=1 is why default transfers reach the subscriber as, e.g., "river/data hello 1".
		host = new RiverHost("river.name=it", "broker=tcp://localhost:" + port, "topic=river/data", "qos=1");
		// Statuses from this host's framework go into the queue that assertCompleted reads.
		host.framework.getBundleContext().registerService(IRiverStatusCallback.class, statuses::add, null);
		sender = host.sender();
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
		subscriber.disconnect();
		for(Process broker:brokers) {
			broker.destroy();
		}
	}

	@Test
	public void transferArrivesOnConfiguredTopicAndCompletes() throws Exception {
		UUID transferId = sender.transfer(stream("hello"), null);
		assertArrives("river/data hello 1");
		assertCompleted(transferId);
	}

	@Test
	public void sendUsesRequestTopicAndTransferId() throws Exception {
		UUID transferId = UUID.randomUUID();
		// The topic overrides the configured one, while QoS -1 falls back to the configured 1,
		// giving "river/request requested 1".
		MqttRiverSendRequest request = new MqttRiverSendRequest(transferId, stream("requested"), "river/request", -1);
		// The registered sender is cast to the other interface, and send must return the request's
		// own id.
		assertEquals(transferId, ((IMqttRiverSend) sender).send(request));
		assertArrives("river/request requested 1");
		assertCompleted(transferId);
	}

	@Test
	public void routeValidatesThroughSender() {
		assertTrue(sender.getValidateRoute().validateRoute());
	}

	@Test
	public void transferPropertiesAndRefusals() throws Exception {
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("mqttTopic", "river/other");
		// Properties are strings: mqttQos "0" overrides the configured 1, giving "river/other
		// routed 0".
		properties.put("mqttQos", "0");
		sender.transfer(stream("routed"), properties);
		assertArrives("river/other routed 0");

		// 3 lies outside MQTT's QoS range 0 to 2, and "one" is not a number; both must fail with
		// IllegalArgumentException.
		properties.put("mqttQos", "3");
		assertThrows(IllegalArgumentException.class, () -> sender.transfer(stream("x"), properties));
		properties.put("mqttQos", "one");
		assertThrows(IllegalArgumentException.class, () -> sender.transfer(stream("x"), properties));
		// A null stream must come back as a RiverException caused by IllegalArgumentException, and
		// an empty stream as one whose message mentions "no data".
		RiverException noStream = assertThrows(RiverException.class, () -> sender.transfer(null, null));
		assertTrue(noStream.getCause() instanceof IllegalArgumentException);
		RiverException empty = assertThrows(RiverException.class, () -> sender.transfer(stream(""), null));
		assertTrue(empty.getMessage().contains("no data"));
	}

	@Test
	public void emptyBrokerLeavesSenderInactive() throws Exception {
		// sender() still returns here because a configuration was taken, but transfers must be
		// refused as "not configured".
		RiverHost idle = new RiverHost("river.name=idle", "broker=", "topic=river/data");
		try {
			RiverException refused = assertThrows(RiverException.class, () -> idle.sender().transfer(stream("x"), null));
			assertTrue(refused.getMessage().contains("not configured"));
		} finally {
			idle.stop();
		}
	}

	@Test
	public void encryptedPasswordLogsIn() throws Exception {
		String passwords = new File("target/it-passwords").getAbsolutePath();
		// -c writes a new password file holding user river with password secret; exit code 0 means
		// it succeeded.
		assertEquals(0, new ProcessBuilder("mosquitto_passwd", "-b", "-c", passwords, "river", "secret").start().waitFor());
		int securePort = freePort();
		// With anonymous access off, the broker accepts only clients that log in with valid
		// credentials.
		startBroker(securePort, "password_file " + passwords, "allow_anonymous false");
		RiverHost secure = new RiverHost("river.name=secure", "broker=tcp://localhost:" + securePort, "topic=river/data",
				"userName=river", "password=secret");
		try {
			secure.sender().transfer(stream("logged in"), null);
			// After start-up the stored plain password must be empty, as
			// SecurityUtils.encryptConfigProperty leaves it.
			assertEquals("", secure.configuration.getProperties().get("com.ge.dspmicro.mqttriver.send.password"));
		} finally {
			secure.stop();
		}
	}

	@Test
	public void heartbeatReconnectsAfterBrokerRestart() throws Exception {
		int restartPort = freePort();
		Process broker = startBroker(restartPort, "allow_anonymous true");
		// interval=1 gives a one-second heartbeat, and the fixed clientId lets the broker log be
		// searched for this client.
		RiverHost restarted = new RiverHost("river.name=restarted", "broker=tcp://localhost:" + restartPort,
				"clientId=it-restarted", "topic=river/data", "interval=1");
		try {
			IRiverSend restartedSender = restarted.sender();
			broker.destroy();
			// Waiting for the process to end frees the port before a new broker binds it.
			broker.waitFor();
			startBroker(restartPort, "allow_anonymous true");
			MqttClient watcher = subscribe(restartPort);
			// only the heartbeat connects again: nothing is transferred until then
			await(() -> logged(restartPort, " as it-restarted "));
			restartedSender.transfer(stream("again"), null);
			// No qos was configured, so getInt's default 2 applies and the message arrives as
			// "river/data again 2".
			assertArrives("river/data again 2");
			watcher.disconnect();
		} finally {
			restarted.stop();
		}
	}

	@Test
	public void deletedConfigurationDeactivatesAndLeavesSharedRoute() throws Exception {
		RiverHost gone = new RiverHost("river.name=gone", "broker=tcp://localhost:" + port, "clientId=it-gone",
				"topic=river/gone");
		try {
			IValidateRoute route = gone.sender().getValidateRoute();
			// Deleting the configuration must unregister the sender and disconnect its client,
			// which the broker logs.
			gone.configuration.delete();
			BundleContext context = gone.framework.getBundleContext();
			await(() -> context.getServiceReference(IRiverSend.class) == null && logged(port, "Client it-gone disconnected"));
			// The route object taken earlier is reused: it must fail while no sender exists, then
			// pass once configure adds a new one.
			assertFalse(route.validateRoute());
			gone.configure("river.name=next", "broker=tcp://localhost:" + port, "topic=river/next");
			gone.sender();
			assertTrue(route.validateRoute());
		} finally {
			gone.stop();
		}
	}

	private static InputStream stream(String data) {
		return new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));
	}

	private static void assertArrives(String expected) throws InterruptedException {
		// Each poll waits up to 10 seconds; non-matching messages are skipped, and a null poll
		// means a timeout, which fails the assert.
		for(String message = arrived.poll(10, TimeUnit.SECONDS); !expected.equals(message); message = arrived.poll(10, TimeUnit.SECONDS)) {
			assertNotNull("not arrived: " + expected, message);
		}
	}

	private static void assertCompleted(UUID transferId) throws InterruptedException {
		// Statuses of other transfers are skipped; the matching one must carry status 1 and river
		// name "it".
		for(ITransferStatus status = statuses.poll(10, TimeUnit.SECONDS); ; status = statuses.poll(10, TimeUnit.SECONDS)) {
			assertNotNull("no status for " + transferId, status);
			if(transferId.equals(status.getTransferId())) {
				assertEquals(1, status.getStatus());
				assertEquals("it", status.getRiverName());
				return;
			}
		}
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		// Checks up to 100 times, 100 ms apart, about 10 seconds in all, then asserts once more so
		// that a late success still passes.
		for(int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.call());
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port; the socket closes on return, so a broker can
		// then bind it.
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Path log(int brokerPort) {
		return Paths.get("target", "mosquitto-" + brokerPort + ".log");
	}

	private static boolean logged(int brokerPort, String line) throws IOException {
		// Reads the whole log on each call, so repeated checks within await see lines written
		// since the last one.
		return new String(Files.readAllBytes(log(brokerPort)), StandardCharsets.UTF_8).contains(line);
	}

	/** Starts mosquitto on the loopback port with the given settings, logging to target/. */
	private static Process startBroker(int brokerPort, String... settings) throws Exception {
		// The listener line binds the port on loopback only; the given settings follow as further
		// lines of the same config file.
		List<String> lines = new ArrayList<String>(Arrays.asList("listener " + brokerPort + " 127.0.0.1", "user root"));
		lines.addAll(Arrays.asList(settings));
		Path config = Files.write(Paths.get("target", "mosquitto-" + brokerPort + ".conf"), lines);
		Process broker = new ProcessBuilder("mosquitto", "-c", config.toString()).redirectErrorStream(true)
				.redirectOutput(log(brokerPort).toFile()).start();
		brokers.add(broker);
		// Returns only once a TCP connection to the port succeeds, so the broker is listening
		// before any client connects.
		await(() -> {
			try(Socket socket = new Socket("localhost", brokerPort)) {
				return true;
			} catch(IOException e) {
				return false;
			}
		});
		return broker;
	}

	private static MqttClient subscribe(int brokerPort) throws Exception {
		MqttClient client = new MqttClient("tcp://localhost:" + brokerPort, MqttClient.generateClientId(), new MemoryPersistence());
		client.connect();
		// Subscribing with QoS 2 keeps each message's publish QoS, so the recorded third field is
		// the QoS the sender used.
		client.subscribe("river/#", 2, (topic, message) -> arrived.add(topic + " " + new String(message.getPayload(), StandardCharsets.UTF_8) + " " + message.getQos()));
		return client;
	}
}
