/*
 * Follows a chain of HTTP redirects in the background by sending HEAD requests with automatic
 * redirects turned off and reading each Location header, then passes the final URI to an optional
 * listener on the main thread. Each step's location becomes the next request until no location
 * comes back, a URI repeats, the scheme is rtsp, or the task is cancelled. The HTTP client is
 * created per instance and shut down when the work ends.
 */
package com.renravel.corelib.ads.utilities;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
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
	private static final String TAG = "HttpRedirectResolver";

	public static final String RTSP_PROTOCOL = "rtsp";
	public static final int RTSP_PORT = 554;
	public static final String USER_AGENT_HEADER = "User-Agent";
	public static final String LOCATION_HEADER = "location";

	private Uri uri;
	private DefaultHttpClient client;
	private OnRedirectListener listener;
	private String userAgent;

	public HttpRedirectResolver (Uri uri){
		Log.d(TAG,"setting user agent for redirect resolver to null");
		userAgent = null;
		
		client = new DefaultHttpClient();
		// Registers rtsp on port 554 with plain sockets so the client's scheme registry accepts
		// rtsp URIs.
		Scheme scheme = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(scheme);
		this.uri = uri;
	}
	
	public HttpRedirectResolver (Uri uri, String userAgent) {
		Log.d(TAG,"setting user agent for redirect resolver to " + userAgent);
		this.userAgent = userAgent;

		client = new DefaultHttpClient();
		Scheme scheme = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(scheme);
		this.uri = uri;
	}

	public void setOnRedirectListener(OnRedirectListener listener) {
		this.listener = listener;
	}

	@Override
	protected Uri doInBackground(Void... params) {
		Uri uri = null;

		if (this.uri != null) {
			Log.d(TAG, "resolving uri: " + this.uri);

			Uri lastResult = this.uri;
			// Visited URIs stop a redirect loop: a repeat ends the walk with the last location
			// found.
			Set<Uri> visited = new HashSet<Uri>();
			while (this.uri != null) {
				if (isCancelled()) {
					client.getConnectionManager().shutdown();
					return null;
				}
				if (!visited.add(this.uri)) {
					break;
				}

				// If the request throws, this.uri is not reassigned, so the URI returned below is
				// the one whose request failed.
				try {
					this.uri = getRedirectLocation(this.uri);
				} catch (Exception e) {
					Log.d(TAG, "could not get redirect for uri: " + this.uri, e);

					// return the last valid one since we got an exception here
					// and the result was not null
					client.getConnectionManager().shutdown();
					return this.uri;
				}

				if (this.uri != null) {
					Log.d(TAG, "found redirect: " + this.uri);
					lastResult = this.uri;
				}
			}

			// Cancellation during the last request yields null rather than a partial result.
			uri = isCancelled() ? null : lastResult;
		}

		client.getConnectionManager().shutdown();
		return uri;
	}

	@Override
	protected void onPostExecute(Uri result) {
		if (listener != null) {
			listener.onRedirect(result);
		}
	}

	private Uri getRedirectLocation(Uri uri) throws URISyntaxException, IOException {
		Uri location = null;

		if (uri.getScheme().equals(RTSP_PROTOCOL)) {
			// rtsp:// links are not resolved by the http client, so they
			// are not followed
		}
		else {
			HttpHead method = new HttpHead(uri.toString());

			if (userAgent != null) {
				method.setHeader(USER_AGENT_HEADER, userAgent);
			}

			// Turns off the client's own redirect handling so the 3xx response and its Location
			// header come back here.
			HttpClientParams.setRedirecting(method.getParams(), false);

			HttpResponse response = client.execute(method);
			Header header = response.getFirstHeader(LOCATION_HEADER);
			if (header != null) {
				location = Uri.parse(header.getValue());
				if (location.isRelative()) {
					location = Uri.parse(new URI(uri.toString()).resolve(header.getValue()).toString());
				}
			}
		}

		return location;
	}

	public interface OnRedirectListener {
		void onRedirect(Uri uri);
	}
}
