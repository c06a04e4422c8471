package com.renravel.zbi;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.zbi.webplayer.WebClientBridge;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the page's part for a run: opens a {@link PageHost}, calls the bridge the way page script
 * does (WebClientBridge.exec), and reads the javascript: answers the host's WebView receives.
 * Test classes using it need @Config(shadows = ShadowPageWebView.class).
 */
public final class Page {
	public static final String HOME = "<!DOCTYPE html>\n<html><head><title>Bundled page</title></head>\n"
			+ "<body><h1>Bundled</h1></body></html>\n";

	public final PageHost host;
	public final WebView webView;
	private final ActivityController<PageHost> controller;
	private int read;

	private Page(ActivityController<PageHost> controller) {
		this.controller = controller;
		this.host = controller.get();
		this.webView = host.getTargetWebView();
	}

	/** Starts the content server and the app from its launcher until the snow database is in place. */
	public static void startApp() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		assertNotNull("the app reached its main screen", AppRun.waitForStartedActivity(loading, 30000));
	}

	/** Opens a host screen on its bundled home page. */
	public static Page open() throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), PageHost.class));
	}

	public static Page open(Intent intent) throws Exception {
		File www = new File(RuntimeEnvironment.getApplication().getFilesDir(), "www");
		www.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(www, "index.html"))) {
			out.write(HOME.getBytes(StandardCharsets.UTF_8));
		}
		if (System.getenv("APP_LOG") != null) {
			ShadowLog.stream = System.out;
		}
		Page page = new Page(Robolectric.buildActivity(PageHost.class, intent).setup());
		page.controller.windowFocusChanged(true);
		AppRun.waitFor(() -> true, 0);
		return page;
	}

	/** The host screen goes to the background, as when another screen opens over it. */
	public void leave() {
		controller.pause().stop();
	}

	/** The host screen comes back to the front (its resume is verified after 500 ms). */
	public void comeBack() {
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** The page calls WebClientBridge.exec(cmd, params), or exec(cmd) when params is null. */
	public void exec(String cmd, String params) {
		WebClientBridge bridge = (WebClientBridge) shadowOf(webView).getJavascriptInterface("WebClientBridge");
		assertNotNull("the page has the bridge", bridge);
		if (params == null) {
			bridge.exec(cmd);
		} else {
			bridge.exec(cmd, params);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Every URL the WebView was told to load since the last call. */
	public List<String> received() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> all = ((ShadowPageWebView) Shadow.extract(webView)).loaded;
		List<String> fresh = new ArrayList<>(all.subList(read, all.size()));
		read = all.size();
		return fresh;
	}

	/** Waits for the answer to requestId (success or error) and returns its javascript: URL, or null. */
	public String answer(String requestId, long timeoutMs) throws Exception {
		List<String> all = ((ShadowPageWebView) Shadow.extract(webView)).loaded;
		String[] found = new String[1];
		AppRun.waitFor(() -> {
			for (String url : all) {
				if (url.contains("Api.clientCallback('" + requestId + "'") || url.contains("Api.clientErrorCallback('" + requestId + "'")) {
					found[0] = url;
					return true;
				}
			}
			return false;
		}, timeoutMs);
		return found[0];
	}

	/** All answers (success or error) the page received for requestId. */
	public List<String> answers(String requestId) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		for (String url : ((ShadowPageWebView) Shadow.extract(webView)).loaded) {
			if (url.contains("Api.clientCallback('" + requestId + "'") || url.contains("Api.clientErrorCallback('" + requestId + "'")) {
				out.add(url);
			}
		}
		return out;
	}

	private static final Pattern CALL = Pattern.compile("Api\\.client(?:Error)?Callback\\('[^']*', (.*)\\);\\}catch", Pattern.DOTALL);

	/**
	 * The value handed to Api.clientCallback / Api.clientErrorCallback, as the page's script gets it: a quoted
	 * argument is unescaped (\\uXXXX) or percent-decoded, an object literal is returned as written.
	 */
	public static String payload(String url) throws Exception {
		Matcher m = CALL.matcher(url);
		if (!m.find()) {
			throw new AssertionError("not an answer: " + url);
		}
		String arg = m.group(1);
		if (!arg.startsWith("'")) {
			return arg;
		}
		arg = arg.substring(1, arg.length() - 1);
		if (arg.contains("\\u")) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arg.length(); i++) {
				if (arg.startsWith("\\u", i)) {
					sb.append((char) Integer.parseInt(arg.substring(i + 2, i + 6), 16));
					i += 5;
				} else {
					sb.append(arg.charAt(i));
				}
			}
			return sb.toString();
		}
		return URLDecoder.decode(arg, "UTF-8");
	}

	/** The content server's item (stubs/content-server/data/content.json) with this digest. */
	public static JsonObject contentItem(String digest) throws Exception {
		String json = new String(Files.readAllBytes(Paths.get("stubs/content-server/data/content.json")), StandardCharsets.UTF_8);
		for (JsonElement item : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("content_items")) {
			if (digest.equals(item.getAsJsonObject().get("digest").getAsString())) {
				return item.getAsJsonObject();
			}
		}
		throw new AssertionError("no content item " + digest);
	}
}
