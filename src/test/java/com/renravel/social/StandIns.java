package com.renravel.social;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Test helper: runs the stand-ins of the outside services the social features talk to (stubs/cloudsearch,
 * stubs/upload-service, stubs/twitter-api) on the 127.0.0.1 ports their settings name, and reads what they
 * recorded.
 */
public final class StandIns {
	public static final int CLOUDSEARCH = 8770;
	public static final int UPLOAD = 8771;
	public static final int TWITTER = 8772;

	private static final Map<Integer, Process> running = new LinkedHashMap<>();

	private StandIns() {
	}

	/** Starts the stand-in listening on the port (one of the constants above) unless it runs already. */
	public static synchronized void start(int port) throws Exception {
		if (running.containsKey(port)) {
			return;
		}
		String dir = port == CLOUDSEARCH ? "cloudsearch" : port == UPLOAD ? "upload-service" : "twitter-api";
		if (portOpen(port)) {
			throw new IllegalStateException("port " + port + " is taken; is another " + dir + " stand-in running?");
		}
		File log = new File("target/" + dir + ".log");
		log.getParentFile().mkdirs();
		Process p = new ProcessBuilder("python3", "stubs/" + dir + "/server.py", "--port", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(log).start();
		running.put(port, p);
		long end = System.currentTimeMillis() + 20000;
		while (!portOpen(port)) {
			if (System.currentTimeMillis() > end || !p.isAlive()) {
				throw new IllegalStateException(dir + " stand-in did not start, see " + log);
			}
			Thread.sleep(50);
		}
	}

	public static synchronized void stopAll() throws InterruptedException {
		for (Process p : running.values()) {
			p.destroy();
			p.waitFor();
		}
		running.clear();
	}

	/** GET on a stand-in: the body as text (what it recorded, a stored file's URL, ...). */
	public static String get(String url) throws IOException {
		return new String(getBytes(url), StandardCharsets.UTF_8);
	}

	public static byte[] getBytes(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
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
