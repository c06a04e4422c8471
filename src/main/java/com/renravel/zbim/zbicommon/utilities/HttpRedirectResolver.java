package com.renravel.zbim.zbicommon.utilities;

import android.net.Uri;
import android.os.AsyncTask;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs an HTTP HEAD call to resolve any redirections that might occur as a 
 * result of the original HTTP url
 * 
 *
 */
public class HttpRedirectResolver extends AsyncTask<Void, Integer, Uri> {
	
	/** Static fields/constants/enums */
	public static final int RTSP_PORT = 554;
	/**
	 * rtsp URIs end the chain: getRedirectLocation sends no request for this scheme and returns
	 * null.
	 */
	public static final String RTSP_PROTOCOL = "rtsp";
	private final static Logger logger = LoggerFactory.getLogger(HttpRedirectResolver.class);
	public final static String LOCATION_HEADER = "location";
	public final static String USER_AGENT_HEADER = "User-Agent";
	
	/** Callback Interface */
    public interface OnRedirectListener{
    	public void onRedirect(Uri uri);
    }
	
    /** Private local fields */
	private Uri uri;
	private DefaultHttpClient client;
	private OnRedirectListener listener;
	private String userAgent;
	
	/** Public methods */
	
	/**
	 * Creates a new resolver with the first URI replacing any current URI
	 * @param uri A non-null URI
	 */
	public HttpRedirectResolver(Uri uri) {
		logger.debug("setting user agent for redirect resolver to null");
		userAgent=null;
		client = new DefaultHttpClient();
		// Set up scheme registry.
		Scheme rtsp = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		// Registers rtsp on port 554 with plain sockets so the client's scheme registry accepts
		// rtsp URLs.
		client.getConnectionManager().getSchemeRegistry().register(rtsp);
		this.uri = uri;
	}
	
	/**
	 * Creates a new resolver with the first URI replacing any current URI
	 * @param uri A non-null URI
	 */
	public HttpRedirectResolver(Uri uri, String userAgent) {
		logger.debug("setting user agent for redirect resolver to {}", userAgent);
		this.userAgent = userAgent;
		client = new DefaultHttpClient();
		// Set up scheme registry.
		Scheme rtsp = new Scheme(RTSP_PROTOCOL, new PlainSocketFactory(), RTSP_PORT);
		client.getConnectionManager().getSchemeRegistry().register(rtsp);
		this.uri = uri;
	}
	
	/**
	 * Invoked when all redirects have been resolved
	 * @param listener A non-null listener
	 */
	public void setOnRedirectListener(OnRedirectListener listener) {
		this.listener = listener;
	}
	
	
	/** Background Thread */
	@Override
	protected Uri doInBackground(Void... params) {
		// If we have a URI to resolve
		Uri location = null;
		if (this.uri == null) {
			return location;
		}
		
		logger.debug("resolving uri: {}", uri);
		
		location = uri;
		Set<Uri> visited = new HashSet<Uri>();
		// Follows Location headers one hop at a time. location always holds the last non-null URI,
		// so the first URI with no Location header, or the first URI seen twice, is the result.
		while (uri != null) {
			// Stop checking if the task is cancelled
			if (isCancelled()) {
				return null;
			}
			if (!visited.add(uri)) {
				break;
			}
			
			try {
				// Resolve the next URI in the chain
				uri = getRedirectLocation(uri);
			} catch (Exception e) {
				logger.warn("Could not get redirect for uri: {}. Error: {}", uri, e);
				// A failed request, or a URI with no scheme, returns the URI reached so far rather
				// than null.
				return uri;
			}
			
			// If we successfully resolved, assign it as our new URI
			if (uri != null) {
				logger.debug("Found redirect: {}", uri);
				location = uri;
			}
		}
		
		// Make sure we return null after a cancel
		if (isCancelled()) {
			location = null;
		}
		
		// If the method didn't return before, we must have a full redirect chain
		return location;
	}

	/** UI Thread, on complete */
	@Override
	protected void onPostExecute(Uri location) {
		client.getConnectionManager().shutdown();
		// The listener receives null when the task was created with a null URI.
		if (listener != null) {
			listener.onRedirect(location);
		}
	}

	/** UI Thread, on cancel */
	@Override
	protected void onCancelled() {
		client.getConnectionManager().shutdown();
	}
	
	/** Private methods */ 
	private Uri getRedirectLocation(Uri url) throws IOException {
		Uri location = null;
		// getScheme() is null for a relative URI. The resulting NullPointerException is caught in
		// doInBackground and ends the chain.
		if(!url.getScheme().equals(RTSP_PROTOCOL)) {
			HttpHead method = new HttpHead(url.toString());
			if (userAgent!=null)
			{
				method.setHeader(USER_AGENT_HEADER, userAgent);
			}
	
	        // Redirects are turned off so each Location header reaches this code instead of being
	        // followed by the client.
	        HttpClientParams.setRedirecting(method.getParams(), false);
	
	        HttpResponse response = client.execute(method);
	        // If several Location headers arrive, the last one wins.
	        Header locationHeader = response.getLastHeader(LOCATION_HEADER);
	        if (locationHeader != null) {
	            location = Uri.parse(locationHeader.getValue());
	            if (location.isRelative()) {
	                location = Uri.parse(URI.create(url.toString()).resolve(locationHeader.getValue()).toString());
	            }
	        }
		}
        return location;
	}
	
}
