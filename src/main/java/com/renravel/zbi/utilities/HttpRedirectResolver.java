/*
 * Resolves a URI's redirect chain on a background thread and hands the final location to an
 * optional listener. doInBackground calls getRedirectLocation repeatedly until no Location header
 * comes back, an rtsp URI is reached or a URI repeats. getRedirectLocation sends a HEAD request
 * and reads the Location header. The shared DefaultHttpClient is shut down when the chain ends, so
 * an instance resolves only once.
 */
package com.renravel.zbi.utilities;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRedirectResolver extends AsyncTask<Void, Integer, Uri> {

	public static final int RTSP_PORT = 554;
	public static final String RTSP_PROTOCOL = "rtsp";
	public static final String LOCATION_HEADER = "location";
	public static final String USER_AGENT_HEADER = "User-Agent";
	private static final String TAG = HttpRedirectResolver.class
			.getSimpleName();
	private Uri uri;
	private DefaultHttpClient client;
	private OnRedirectListener listener;
	private String userAgent;

	public HttpRedirectResolver(Uri uri) {
		Log.d(TAG, "setting user agent for redirect resolver to null");
		userAgent = null;
		client = new DefaultHttpClient();
		Scheme rtsp = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(),
				RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(rtsp);
		this.uri = uri;
	}

	public HttpRedirectResolver(Uri uri,
			String constructedUserAgent) {
		Log.d(TAG, "setting user agent for redirect resolver to "
				+ constructedUserAgent);
		userAgent = constructedUserAgent;
		client = new DefaultHttpClient();
		Scheme rtsp = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(),
				RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(rtsp);
		this.uri = uri;
	}

	public void setOnRedirectListener(OnRedirectListener listener) {
		this.listener = listener;
	}

	@Override
	protected Uri doInBackground(Void... params) {
		// Stays null when uri is null, so the listener then receives null.
		Uri redirectLocation = null;
		if (uri != null) {
			Log.d(TAG, "resolving uri: " + uri);
			redirectLocation = uri;
			// Follow location headers until no further redirect is returned or a location repeats
			Set<Uri> visited = new HashSet<Uri>();
			while (uri != null) {
				// A repeated URI ends the loop, so a cycle a -> b -> a stops after two requests
				// with a as the result.
				if (isCancelled() || !visited.add(uri)) {
					break;
				}
				try {
					uri = getRedirectLocation(uri);
				} catch (Exception e) {
					Log.w(TAG, "Could not get redirect for uri: " + uri, e);
					client.getConnectionManager().shutdown();
					// The URI whose request failed is returned, which always equals the last
					// location found so far.
					return uri;
				}
				if (uri != null) {
					Log.d(TAG, "Found redirect: " + uri);
					redirectLocation = uri;
				}
			}
			if (isCancelled()) {
				// A cancelled task yields null, however far the chain got.
				redirectLocation = null;
			}
		}
		client.getConnectionManager().shutdown();
		return redirectLocation;
	}

	@Override
	protected void onPostExecute(Uri uri) {
		if (listener != null) {
			listener.onRedirect(uri);
		}
	}

	private Uri getRedirectLocation(Uri uri) throws IOException {
		Uri location = null;
		// rtsp URIs are never requested; returning null ends the loop with the rtsp URI as the
		// final location.
		if (!uri.getScheme().equals(RTSP_PROTOCOL)) {
			HttpHead method = new HttpHead(uri.toString());
			if (userAgent != null) {
				method.setHeader(USER_AGENT_HEADER, userAgent);
			}
			// Disabling automatic redirects keeps the 3xx response and its Location header visible
			// instead of the client following it.
			HttpClientParams.setRedirecting(method.getParams(), false);
			HttpResponse response = client.execute(method);
			final Header locationHeader = response
					.getLastHeader(LOCATION_HEADER);
			if (locationHeader != null) {
				location = Uri.parse(locationHeader.getValue());
				if (location.isRelative()) {
					location = Uri.parse(URI.create(uri.toString()).resolve(locationHeader.getValue()).toString());
				}
			}
		}
		return location;
	}

	public static interface OnRedirectListener {
		public void onRedirect(Uri redirect);
	}
}
