package com.renravel.zbim;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/**
 * Test helper: runs the stand-in ZBiM service (stubs/zbim/server.py) on the ports the app's zbimconfig.properties
 * names, and points this JVM at it: it trusts the stand-in's test CA (javax.net.ssl.trustStore) and sends the AWS
 * SDK's HTTPS calls (Cognito, STS, SQS) through the stand-in's proxy port (https.proxyHost/https.proxyPort;
 * localhost stays direct). Call start() before the app is created, i.e. from @BeforeClass.
 */
public final class ZbimService {
	public static final int PORT = 8443;
	public static final int AWS_PORT = 8444;
	public static final String QUEUE = "zbim-stand-in-metrics";
	public static final String CONFIG_URL = "https://localhost:" + PORT + "/zbim/v1/config/zbimconfig.properties";
	public static final String PUBKEY_URL = "https://localhost:" + PORT + "/zbim/v1/config/pubkey.der";
	private static Process server;

	private ZbimService() {
	}

	public static synchronized void start() throws Exception {
		if (System.getenv("APP_LOG") != null) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		File dir = new File("stubs/zbim");
		System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(AWS_PORT));
		if (server != null) {
			return;
		}
		// Another test JVM (a parallel run) may have its stand-in up on the same ports: wait for it to end.
		long free = System.currentTimeMillis() + 300000;
		while (portOpen(PORT) || portOpen(AWS_PORT)) {
			if (System.currentTimeMillis() > free) {
				throw new IllegalStateException("port " + PORT + " or " + AWS_PORT + " stays in use");
			}
			Thread.sleep(500);
		}
		ProcessBuilder pb = new ProcessBuilder("python3", "stubs/zbim/server.py", "--port", String.valueOf(PORT), "--aws-port", String.valueOf(AWS_PORT));
		File log = new File("target/zbim-stand-in.log");
		log.getParentFile().mkdirs();
		pb.redirectErrorStream(true).redirectOutput(log);
		server = pb.start();
		long end = System.currentTimeMillis() + 20000;
		while (!portOpen(PORT) || !portOpen(AWS_PORT)) {
			if (System.currentTimeMillis() > end || !server.isAlive()) {
				throw new IllegalStateException("zbim stand-in did not start, see target/zbim-stand-in.log");
			}
			Thread.sleep(100);
		}
	}

	public static synchronized void stop() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	/**
	 * Runs the stand-in for a whole test class ({@code @ClassRule}), first given the test settings when
	 * they are not null (see configure).
	 */
	public static ExternalResource forClass(final String settings) {
		return new ExternalResource() {
			@Override
			protected void before() throws Throwable {
				start();
				if (settings != null) {
					configure(settings);
				}
			}

			@Override
			protected void after() {
				try {
					stop();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		};
	}

	/** Replaces the stand-in's test settings (see server.py: metadata fields, sign_with, tamper_db). */
	public static void configure(String json) throws IOException {
		request("POST", "/_stand-in/service", json);
	}

	/** The bodies of the SQS messages the stand-in has received on the metrics queue, as a JSON array. */
	public static String sqsMessages() throws IOException {
		return request("GET", "/_stand-in/sqs/" + QUEUE, null);
	}

	/** Records every state the SDK sets (the internal stateChanged broadcast) from now on. */
	public static java.util.List<ZBiMState> recordStates(android.content.Context context) {
		final java.util.List<ZBiMState> states = new java.util.concurrent.CopyOnWriteArrayList<>();
		android.support.v4.content.LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context c, android.content.Intent intent) {
				Object set = intent.getSerializableExtra(ZBiMInternal.STATE_SET_ACTION_EXTRA);
				if (set != null) {
					states.add((ZBiMState) set);
				}
			}
		}, new android.content.IntentFilter(ZBiMInternal.ACTION_STATE_CHANGED));
		return states;
	}

	/** How many DB-metadata requests the stand-in has answered. */
	public static int metadataRequests() throws IOException {
		String json = request("GET", "/_stand-in/requests", null);
		return Integer.parseInt(json.replaceAll(".*\"metadata\": (\\d+).*", "$1"));
	}

	/**
	 * ZBiM.quickReconfig with the stand-in's config (metrics test mode: uploads every 2 s) and key, waiting until
	 * the SDK has stored both and reloaded its config.
	 */
	public static void quickReconfig(android.content.Context app) throws Exception {
		ZBiM.quickReconfig(CONFIG_URL, PUBKEY_URL);
		java.io.File key = new java.io.File(app.getFilesDir(), "pubkey.der");
		com.renravel.snowreport.AppRun.waitFor(() -> key.length() > 0, 20000);
		com.renravel.snowreport.AppRun.waitFor(() -> false, 500);
	}

	private static String request(String method, String path, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("https://localhost:" + PORT + path).openConnection(Proxy.NO_PROXY);
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toString(StandardCharsets.UTF_8);
		} finally {
			c.disconnect();
		}
	}

	private static boolean portOpen(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
