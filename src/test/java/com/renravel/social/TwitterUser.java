package com.renravel.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renravel.zbi.utilities.ResourceUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The user's part on the Twitter sign-in screen: the screen's WebView shows the stand-in's sign-in page (Robolectric's
 * WebView loads nothing, so the user's browser work is done here over HTTP), the user signs in or declines, and the
 * page's redirect to the app's callback URL is handed to the screen's WebViewClient as the WebView would.
 */
public final class TwitterUser {
	public static final String STATE = "http://127.0.0.1:" + StandIns.TWITTER + "/_state";

	private TwitterUser() {
	}

	/** Signs in on the sign-in screen as the user (password right), or declines when password is null. */
	public static void answer(Activity signInScreen, String user, String password) throws IOException {
		WebView webView = signInScreen.findViewById(ResourceUtility.getIdByName(signInScreen, "com_renravel_zbi_micrositeWebview"));
		String page = shadowOf(webView).getLastLoadedUrl();
		assertNotNull("the sign-in screen shows the sign-in page", page);
		assertTrue(page, StandIns.get(page).contains("Authorize Snow Report to use your account?"));
		String token = Uri.parse(page).getQueryParameter("oauth_token");
		String form = "oauth_token=" + enc(token) + (password == null ? "&cancel=Cancel"
				: "&" + enc("session[username_or_email]") + "=" + enc(user) + "&" + enc("session[password]") + "=" + enc(password));
		HttpURLConnection c = (HttpURLConnection) new URL(Uri.parse(page).buildUpon().clearQuery().build().toString()).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("the sign-in page sends the browser on", 302, c.getResponseCode());
		String callback = c.getHeaderField("Location");
		assertTrue("the app's callback: " + callback, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
	}

	/** What the stand-in recorded: tweets, follows, sign-ins. */
	public static JsonObject state() throws IOException {
		return JsonParser.parseString(StandIns.get(STATE)).getAsJsonObject();
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
