package com.renravel.zbim;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renravel.zbi.Routes;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.interfaces.Route;

import java.net.URI;
import java.net.URISyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the main WebViewClient that is responsible for connecting the JS "youtube" playback
 * into our Java methods.
 */
class YoutubeWebViewClient extends WebViewClient {

    /**
     * Supplies the Context for the error dialog and for starting route activities; the simulated
     * tap goes to the view passed into shouldOverrideUrlLoading instead.
     */
    private WebView mWebView;
    /**
     * May be null; every use below checks it first.
     */
    private YoutubeStatusEvent youtubeStatusEventListener;

    /**
     * Matched with startsWith against the whole URL, so any URL beginning with these letters is
     * handled as a player command.
     */
    private static final String ZBIM_YOUTUBE_SCHEME = "zbimyt";
    private static final String ZBIM_YOUTUBE_COMMAND_PLAYER_LOADED = "player_loaded";
    private static final String ZBIM_YOUTUBE_COMMAND_PROGRESS = "progress_updated";
    private static final String ZBIM_YOUTUBE_COMMAND_PLAYBACK_ENDED = "playback_ended";
    private static final String ZBIM_YOUTUBE_COMMAND_ERROR = "error_occurred";
    private static final String ZBIM_YOUTUBE_PARAM_PERCENT = "percent_played";
    private static final String ZBIM_YOUTUBE_PARAM_ERROR_CODE    = "error_code";
    private static final String ZBIM_YOUTUBE_PARAM_ERROR_MESSAGE = "error_message";

    private static final Logger logger = LoggerFactory.getLogger(YoutubeWebViewClient.class);

    public YoutubeWebViewClient(WebView webview) {
        mWebView = webview;
    }

    public interface YoutubeStatusEvent {
        void youtubeVideoStartEvent(String type, String videoId);
        void youtubeVideoEndEvent(String type);
        void youtubeProgressEvent(String type, Integer percentVieweded);
    }

    public void setYoutubeStatusEventListener(YoutubeStatusEvent listener) {
        youtubeStatusEventListener = listener;
    }

    public void clearYoutubeStatusEventListener() {
        youtubeStatusEventListener = null;
    }

    private void emulateClick(final WebView webview) {
        long delay = 100;
        long downTime = SystemClock.uptimeMillis();
        // Centre of the WebView from its position and size. With left 0 and width 301, integer
        // division gives x = 150.
        float x = webview.getLeft() + (webview.getWidth() / 2);
        float y = webview.getTop() + (webview.getHeight() / 2);
        // The down event's time is downTime + 100 and the up event's time is downTime + 200, 100
        // ms apart, matching the posting delays below.
        final MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime + delay, MotionEvent.ACTION_DOWN, x, y, 0);
        final MotionEvent motionEvent2 = MotionEvent.obtain(downTime + delay + 1, downTime + 2 * delay, MotionEvent.ACTION_UP, x, y, 0);

        Runnable runnableTapDown = new Runnable() {
            @Override
            public void run() {
                if (webview != null) {
                    webview.dispatchTouchEvent(motionEvent);
                }
            }
        };

        Runnable runnableTapUp = new Runnable() {
            @Override
            public void run() {
                if (webview != null) {
                    webview.dispatchTouchEvent(motionEvent2);
                }
            }
        };

        // Posts the down touch after 100 ms and the up touch after 200 ms on the view's queue, so
        // they arrive in order and 100 ms apart.
        webview.postDelayed(runnableTapDown, delay);
        delay += 100;
        webview.postDelayed(runnableTapUp, delay);
    }

    /**
     * Returning true stops the WebView from loading the URL; false lets it load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean bValueToReturn = false;

        if( url.startsWith("file://")) {
            bValueToReturn = false;
        } else if (url.startsWith(ZBIM_YOUTUBE_SCHEME)) {
            // Set before parsing, so a zbimyt URL is consumed even when it cannot be parsed.
            bValueToReturn = true;
            try {
                URI stats_uri = new URI(url);
                String strCommand = stats_uri.getAuthority();
                String strParam = stats_uri.getQuery();

                if (strCommand.equals(ZBIM_YOUTUBE_COMMAND_ERROR)) {
                    new AlertDialog.Builder(mWebView.getContext())
                            .setMessage("Cannot play requested video. Please check your " +
                                    "network connection or try again later.")
                            .setCancelable(true)
                            .create()
                            .show();
                } else if (strCommand.equals(ZBIM_YOUTUBE_COMMAND_PLAYER_LOADED)) {
                    // Taps the player once it has loaded, then reports a start with a null video
                    // id.
                    emulateClick(view);
                    if (youtubeStatusEventListener != null) {
                        youtubeStatusEventListener.youtubeVideoStartEvent("youtube_video_player_embedded", null);
                    }
                } else if (strCommand.equals(ZBIM_YOUTUBE_COMMAND_PROGRESS)) {
                    if (youtubeStatusEventListener != null) {
                        // Splitting percent_played=42 on '=' gives two parts, and 42 is reported.
                        // The key itself is not compared, and a query with no '=' or with several
                        // is only logged.
                        String[] queryPairs = strParam.split("="); // expected form: percent_played=<percent>

                        if (queryPairs.length == 2) {
                            // A non-numeric value throws NumberFormatException, which the
                            // URISyntaxException handler below does not catch.
                            int percentViewed = Integer.valueOf(queryPairs[1]);
                            youtubeStatusEventListener.youtubeProgressEvent("youtube_video_player_embedded", percentViewed);
                        } else {
                            logger.error("ZBIM_YOUTUBE_COMMAND_PROGRESS failed since key-value pairs count unexpected");
                        }
                    }
                } else if (strCommand.equals(ZBIM_YOUTUBE_COMMAND_PLAYBACK_ENDED)) {
                    if (youtubeStatusEventListener != null) {
                        youtubeStatusEventListener.youtubeVideoEndEvent("youtube_video_player_embedded");
                    }
                }

            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (ZBi.getInstance().getRoutes() != null)
        {
            boolean isRouteExecuted = false;

            // Execute the first matching route whose activity can be started.
            for (Route route : ZBi.getInstance().getRoutes()) {
                // The first matching route decides the outcome; later matches are tried only if
                // starting its activity fails.
                if (route.matchesScheme(url)) {
                    // A match on the HTTP route ends the loop with isRouteExecuted still false, so
                    // the WebView loads the page itself.
                    if (route.getName().equals(Routes.getRoutesMap().get(Routes.Type.HTTP).getName())) {
                        // Plain HTTP route: let the WebView load the URL itself.
                        break;
                    }

                    try {
                        mWebView.getContext().startActivity(route.getIntent(url));
                        isRouteExecuted = true;
                        break;
                    } catch (ActivityNotFoundException e) {
                        logger.error("Error executing route for url: {}. Error: {}", url, e);
                    }
                }
            }

            // True only when an activity was started; with no usable match, the WebView loads the
            // URL.
            bValueToReturn = isRouteExecuted;
        }

        return bValueToReturn;
    }



} // End of class YoutubeWebViewClient
