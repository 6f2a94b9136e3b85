// Stand-in for the edge gateway host that loads the MQTT River sender (the host can't be had here).
// It starts an Apache Felix framework, installs the sender bundle as `mvn package` built it with the
// bundles it needs, registers small working stand-ins for the host's security, SSL and status
// services, creates the sender's factory configuration and hands each line of standard input to it.
package com.ge.dspmicro.host;

import com.ge.dspmicro.mqttriver.send.api.IMqttRiverSend;
import com.ge.dspmicro.river.api.IRiverSend;
import com.ge.dspmicro.river.api.IRiverStatusCallback;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;
import com.ge.dspmicro.validateroute.api.IValidateRoute;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.SSLContext;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class RiverHost {

	private static final String PID = "com.ge.dspmicro.mqttriver.send";

	/** the bundles in target/lib that the sender needs, in start order */
	private static final String[] BUNDLES = {"org.osgi.util.function", "org.osgi.util.promise",
			"org.osgi.service.component", "org.apache.felix.scr", "org.apache.felix.configadmin", "slf4j-api",
			"slf4j-simple", "org.eclipse.paho.client.mqttv3", "biz.aQute.bnd.annotation"};

	public final Framework framework;

	private final ConfigurationAdmin configurationAdmin;

	/** the sender's factory configuration */
	public final Configuration configuration;

	/**
	 * Starts the host with one sender configuration, each setting name=value, where name is the
	 * attribute id less "com.ge.dspmicro.mqttriver.send.".
	 */
	public RiverHost(String... settings) throws Exception {
		Map<String, String> frameworkProperties = new HashMap<String, String>();
		frameworkProperties.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("river-host").toString());
		frameworkProperties.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		// the host side and the bundles share these classes
		frameworkProperties.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.ge.dspmicro.river.api,"
				+ "com.ge.dspmicro.validateroute.api,com.ge.dspmicro.security.admin.api,"
				+ "com.ge.dspmicro.security.sslcontext.api,com.ge.dspmicro.mqttriver.send.api;version=1.0.0,"
				+ "org.osgi.service.cm;version=1.6.0");
		framework = new FrameworkFactory().newFramework(frameworkProperties);
		framework.start();
		BundleContext context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<Bundle>();
		for(String name:BUNDLES) {
			bundles.add(context.installBundle(new File("target/lib/" + name + ".jar").toURI().toString()));
		}
		bundles.add(context.installBundle(new File("target/" + PID + ".jar").toURI().toString()));
		for(Bundle bundle:bundles) {
			if(bundle.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
				bundle.start();
			}
		}

		configurationAdmin = context.getService(context.getServiceReference(ConfigurationAdmin.class));
		context.registerService(ISecurityUtils.class, new SecurityUtils(configurationAdmin), null);
		context.registerService(ISSLContextFactoryService.class, new ISSLContextFactoryService() {
			@Override
			public SSLContext createClientSSLContext() {
				try {
					// the default context takes the javax.net.ssl.trustStore settings
					return SSLContext.getDefault();
				} catch(NoSuchAlgorithmException e) {
					throw new IllegalStateException(e);
				}
			}
		}, null);
		context.registerService(IRiverStatusCallback.class, status -> System.out.println("status " + status.getStatus()
				+ " " + status.getTransferId() + " " + status.getRiverName() + ": " + status.getMessage()), null);

		configuration = configure(settings);
	}

	/** Creates a factory configuration for one more sender, with settings as the constructor takes them. */
	public Configuration configure(String... settings) throws IOException {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		for(String setting:settings) {
			int equals = setting.indexOf('=');
			properties.put(PID + "." + setting.substring(0, equals), setting.substring(equals + 1));
		}
		Configuration created = configurationAdmin.createFactoryConfiguration(PID, null);
		created.update(properties);
		return created;
	}

	/**
	 * Waits until the sender has taken its configuration: after the password pass SCR activates a
	 * new instance, so the service is looked up again.
	 */
	public IRiverSend sender() throws InterruptedException {
		BundleContext context = framework.getBundleContext();
		for(int i = 0; i < 100; i++) {
			ServiceReference<IMqttRiverSend> reference = context.getServiceReference(IMqttRiverSend.class);
			IMqttRiverSend sender = reference == null ? null : context.getService(reference);
			if(sender != null && sender.getRiverConfig() != null) {
				return (IRiverSend) sender;
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("The sender did not take its configuration.");
	}

	public void stop() throws Exception {
		framework.stop();
		framework.waitForStop(10000);
	}

	/** Transfers each line of standard input, then prints whether the route validates. */
	public static void main(String[] args) throws Exception {
		RiverHost host = new RiverHost(args);
		try {
			IRiverSend sender = host.sender();
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
			for(String line = in.readLine(); line != null; line = in.readLine()) {
				try {
					System.out.println("transfer " + sender.transfer(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), null));
				} catch(RuntimeException e) {
					System.out.println("failed: " + e.getMessage());
				}
			}
			IValidateRoute route = sender.getValidateRoute();
			System.out.println("route: " + (route != null && route.validateRoute()));
		} finally {
			host.stop();
		}
	}

	/**
	 * Stand-in for the host's ISecurityUtils: encrypts a configuration property with AES-GCM under a
	 * key made at start, and keeps the result in the same configuration under the key + ".encrypted".
	 */
	static class SecurityUtils implements ISecurityUtils {

		private final ConfigurationAdmin configurationAdmin;
		private final SecretKey secretKey;

		SecurityUtils(ConfigurationAdmin configurationAdmin) throws NoSuchAlgorithmException {
			this.configurationAdmin = configurationAdmin;
			this.secretKey = KeyGenerator.getInstance("AES").generateKey();
		}

		@Override
		public void encryptConfigProperty(String pid, String key) {
			try {
				Configuration configuration = configurationAdmin.getConfiguration(pid, null);
				Dictionary<String, Object> properties = configuration.getProperties();
				byte[] iv = new byte[12];
				new SecureRandom().nextBytes(iv);
				byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(properties.get(key).toString().getBytes(StandardCharsets.UTF_8));
				properties.put(key + ".encrypted", Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array()));
				properties.put(key, "");
				configuration.update(properties);
			} catch(IOException | GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public char[] getDecryptedConfigProperty(String pid, String key) {
			try {
				Object stored = configurationAdmin.getConfiguration(pid, null).getProperties().get(key + ".encrypted");
				if(stored == null) {
					return new char[0];
				}
				byte[] data = Base64.getDecoder().decode(stored.toString());
				byte[] plain = cipher(Cipher.DECRYPT_MODE, data).doFinal(data, 12, data.length - 12);
				return new String(plain, StandardCharsets.UTF_8).toCharArray();
			} catch(IOException | GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public void bindConfigurationToBundle(String pid, String location) {
			try {
				configurationAdmin.getConfiguration(pid, null).setBundleLocation(location);
			} catch(IOException e) {
				throw new IllegalStateException(e);
			}
		}

		/** the cipher with the IV from the first 12 bytes */
		private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, secretKey, new GCMParameterSpec(128, iv, 0, 12));
			return cipher;
		}
	}
}
