/*
 * Shows one article from a shared static article list in a WebView. It lets the user step to
 * neighbouring articles by swipe or menu, with a flip animation between two WebViews. setPosition
 * picks the item, loads its detail and formats the page. ContentWebClient sends every link to
 * onLinkClick, and once a page finishes it restores the saved font size and asks for min/max
 * status. The page's JavaScript answers through alert(); AlertInterceptClient passes each answer
 * to onJsAlert, which updates the preference and the flags that shape the options menu. The client
 * and touch listener created in onSuccessfulCreate must exist before a WebView is configured.
 */
package com.renravel.woven;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.renravel.corelib.CollectionsUtility;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.R;
import com.renravel.corelib.SharingUtil;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.zbi.activities.VideoActivity;

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses supply the layout, then hand the WebView and ViewFlipper in through setWebContentView
 * and setViewFlipper.
 */
public abstract class ContentItemDetailActivity extends RenravelActivityBase 
implements ContentGestureDetector.ContentGestureListener, ViewFlipperAnimator.OnFlipDoneListener {
    private static final String TAG = "ContentItemDetailActivity";

    /**
     * Intent extra keys read by getPositionFromIntent, getSectionTitleFromIntent and
     * getSectionKeyFromIntent; PREFS_FONT_SIZE is the key in the default SharedPreferences.
     */
    public static final String EXTRA_ARTICLE_POSITION = "articlePosition";
    public static final String EXTRA_SECTION_TITLE = "sectionTitle";
    public static final String EXTRA_SECTION_KEY = "sectionKey";
    public static final String PREFS_FONT_SIZE = "contentFontSize";

    /**
     * Menu item ids; makeOptionsMenu also uses most of them as sort order, so items appear as
     * prev, next, share, smaller, bigger.
     */
    protected static final int MENU_PREV = 0;
    protected static final int MENU_NEXT = 1;
    protected static final int MENU_FONT_BIGGER = 2;
    protected static final int MENU_FONT_SMALLER = 3;
    protected static final int MENU_SHARE = 4;
    
    protected static int MAX_FONT_SIZE = 42;
    protected static int MIN_FONT_SIZE = 18;

    /**
     * %d is filled with the item's primary key by setDetail.
     */
    protected static final String ERROR_MSG = "<html><head></head><body>Error finding content item %d</body></html>";

    /**
     * Shared by every instance and indexed by position; filled by setArticleList before launch, or
     * lazily by checkOnArticles.
     */
    protected static List<ContentItem> articles;

    protected String sectionKey;

    protected Handler handler;
    protected ViewFlipper flipper;
    protected WebView contentView;
    protected int position;
    protected ContentItem item;
    protected ContentItemDetail detail;
    protected ContentGestureDetector detector;
    protected ViewFlipperAnimator animator;
    /**
     * True from creation until the first verified resume.
     */
    protected boolean firstResume;

    private WebViewClient client;
    /**
     * Set while a flip animation runs, so swipes are ignored until onFlipDone clears it.
     */
    protected boolean flipping = false;
    protected boolean nextItemEnabled = true;
    protected boolean prevItemEnabled = true;
    /**
     * Stays -1 when no size has been saved, which makes onPageFinished skip the font reset.
     */
    protected int currentFontSize = 0;
    /**
     * Updated only from JavaScript replies in onJsAlert; read by makeOptionsMenu to hide the font
     * items.
     */
    protected boolean isMinFontSize = false;
    protected boolean isMaxFontSize = false;
    protected WebViewTouchListener webViewTouchListener;

    public interface OptionsMenuFormatter {
        public boolean onCreateOptionsMenu(Menu menu);
        public boolean onPrepareOptionsMenu(Menu menu);
    }

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        detector = new ContentGestureDetector(this);
        client = new ContentWebClient(this);
        webViewTouchListener = new WebViewTouchListener(this);
        handler = new Handler();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        currentFontSize = prefs.getInt(PREFS_FONT_SIZE, -1);
        log(TAG, "currentFontSize = "+currentFontSize, Log.VERBOSE);
        firstResume = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        client = null;
        item = null;
        detail = null;
        try {
            contentView.setWebViewClient(null);
            contentView.setWebChromeClient(null);
            contentView.destroy();
            contentView = null;
        } catch (Exception e) {}
    }

    @Override
    protected void onStartedFromBackground(){
        log(TAG, "onStartedFromBackground", Log.DEBUG);
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor edit = mPrefs.edit();
        edit.putBoolean("forceDbCheckFromBg", true);
        edit.commit();
        mSkipNextAdUpdate = true;
    }
    
    @Override
    protected void onVerifiedResume(){
        firstResume = false;
        super.onVerifiedResume();
    }
    
    @Override
    protected boolean isDbUpdateCheckRequired(){
        return false;
    }

    /**
     * The list is stored as given and shared by all instances; the position extra is an index into
     * it.
     */
    public static void setArticleList(List<ContentItem> articles) {
        ContentItemDetailActivity.articles = articles;
    }

    /**
     * Picks a label in this order: the ResolveInfo's own label, then the activity's label, then
     * the application label. A label resource id of 0 means none is set.
     */
    public static String getLabelForResolveInfo(ResolveInfo info, PackageManager pm) {
        String label = null;
        if (info.labelRes != 0) {
            CharSequence text = pm.getText(info.activityInfo.packageName, info.labelRes, info.activityInfo.applicationInfo);
            label = text != null ? text.toString() : null;
        }

        if (label == null && info.activityInfo.labelRes != 0) {
            CharSequence text = pm.getText(info.activityInfo.packageName, info.activityInfo.labelRes, info.activityInfo.applicationInfo);
            label = text != null ? text.toString() : null;
        }

        if (label == null) {
            label = pm.getApplicationLabel(info.activityInfo.applicationInfo).toString();
        }
        return label;
    }

    public static boolean isAVideo(String url) {

        if (url.substring(0, 4).compareToIgnoreCase("rtsp") == 0) {
            return true;
        }
        if (url.substring(0, 4).compareToIgnoreCase("rtmp") == 0) {
            return true;
        }
        return url.matches(".+\\.(?i:(mov|m4v|flv|mp4|mpg|avi|wmv|ogg|3gp)).*");
    }

    /**
     * If the host contains youtube.com and the query has desktop_uri, returns that value
     * URL-decoded; otherwise returns url unchanged. A malformed URL is only logged.
     */
    public static String getDesktopYoutubeURL(String url, HashMap<String, String> parameterMap){
        try {
            URL oUrl = new URL(url);
            if (oUrl.getHost().indexOf("youtube.com") != -1) {
                String desktopUri = parameterMap.get("desktop_uri");

                if(desktopUri != null)
                    url = URLDecoder.decode(desktopUri);
            }
        } catch (MalformedURLException e) {
            Log.d(TAG, "error on getDesktopYoutubeURL: " + e);
        }
        Log.d(TAG, "final url:"+url);
        return url;
    }

    /**
     * Uses a substring test on the host, so subdomains such as m.youtube.com also match; a
     * malformed URL gives false.
     */
    public static boolean isAYouTubeVideo(String url) {
        try {
            URL oUrl = new URL(url);
            if (oUrl.getHost().indexOf("youtube.com") != -1) {
                return true;
            } else {
                return false;
            }
        } catch (MalformedURLException e) {
        }
        return false;
    }

    /**
     * Call this in explicit content item detail subclasses in onSuccessfulCreate (unless they have a different way to
     * get articles).  Returns the position extra of the intent, or 0 if it is missing.
     */
    protected int getPositionFromIntent() throws Exception {
        int position = getIntent().getIntExtra(EXTRA_ARTICLE_POSITION, 0);
        // sectionKey must be set before checkOnArticles, whose database fallback needs it.
        sectionKey = getSectionKeyFromIntent();
        checkOnArticles();
        return position;
    }

    protected String getSectionTitleFromIntent() {
        String sectionTitle = getIntent().getStringExtra(EXTRA_SECTION_TITLE);
        return sectionTitle;
    }

    protected String getSectionKeyFromIntent() {
        String sectionKey = getIntent().getStringExtra(EXTRA_SECTION_KEY);
        return sectionKey;
    }

    /**
     * Wraps the application's DatabaseManager.
     */
    protected Formatter getDefaultFormatter() throws Exception {
        return new DefaultArticleFormatter(((RenravelApplicationBase) getApplication()).getDatabaseManager());
    }

    protected void setWebContentView(WebView view) {
        this.contentView = view;
        configContentView(view);
    }

    @Override
    protected WebView getWebView(){
        return this.contentView;
    }

    /**
     * JavaScript is on because font sizing and status replies run through page functions and
     * alert(). The touch listener returns false, so the WebView still scrolls. The client takes
     * over link loads, and the chrome client catches alerts.
     */
    protected void configContentView(WebView view) {
        WebSettings ws = view.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setBuiltInZoomControls(false);
        view.setOnTouchListener(webViewTouchListener );
        view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        view.setWebViewClient(client);
        view.setWebChromeClient(new AlertInterceptClient(this));
    }

    /**
     * Only detaches the clients; the view itself is not destroyed here.
     */
    protected void destroyContentView(WebView view) {
        view.setWebViewClient(null);
        view.setWebChromeClient(null);
    }

    protected void setViewFlipper(ViewFlipper flipper) {
        this.flipper = flipper;
    }

    protected void setPosition(int pos) {
        setPosition(pos, contentView);
    }

    /**
     * Ensures the list exists, then loads the item. For a list of 5, pos 0 disables prev and pos 4
     * disables next. An out-of-range pos throws from articles.get before any field changes.
     */
    protected void setPosition(int pos, WebView webView) {
        checkOnArticles();
        this.item = articles.get(pos);
        setDetail(webView, item.getPrimaryKey());
        prevItemEnabled = pos > 0;
        nextItemEnabled = pos < articles.size() - 1;
        this.position = pos;
    }

    /**
     * Falls back in order: the existing list, then the subclass hook (true skips the rest), then
     * the children of the section item found by sectionKey. With no list, no hook result and no
     * sectionKey, it throws.
     */
    protected void checkOnArticles() {
        if(articles == null) {
            boolean articlesFound = onArticlesNotFound();
            if(!articlesFound) {
                //let's try the most generic solution
                if(sectionKey== null) {
                    throw new RuntimeException("ContentItemDetailActivity has no articles list, onArticlesNotFound hasn't been overridden, and we don't have a sectionKey.");
                }
                DatabaseManager dbMgr = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
                ContentItem parentItem = ContentItemDAO.getInstance().findByAppUniqueId(sectionKey, dbMgr);
                articles = ContentItemDAO.getInstance().findChildren(parentItem, dbMgr);
            }
        }
    }

    /**
     * Reads this.item, so item must be set first; itemPk is used only in the error page. Any
     * failure shows ERROR_MSG, e.g. pk 17 gives "Error finding content item 17".
     */
    protected void setDetail(WebView webView, int itemPk) {
        try {
            DatabaseManager dbMgr = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
            detail = ContentItemDAO.getInstance().findDetail(item, dbMgr);

            Formatter fmtr = new DefaultArticleFormatter(dbMgr);
            fmtr.formatView(webView, item);
        } catch (Exception e) {
            webView.loadData(String.format(ERROR_MSG, itemPk), "text/html", "utf-8");
            Log.d(TAG, "Problem loading detail", e);
        }
    }
    
    /**
     * Hook for subclasses that can supply the list themselves; returning true skips the database
     * fallback.
     */
    protected boolean onArticlesNotFound(){
        return false;
    }

    /**
     * Hook called from onPageFinished after the font and min/max scripts are queued.
     */
    protected void onContentItemLoaded(WebView w) {}
    
    /**
     * A zzext query parameter selects an in-app action; without one the link is opened as a video,
     * in YouTube, or through a chooser. The decrease/increase branches only ask the page for its
     * last font size and refresh the min/max flags.
     */
    protected void onLinkClick(String targetContent) {
    	HashMap<String, String> parameterMap = CollectionsUtility.parseGetQuery(targetContent);

        String ext = parameterMap.get("zzext");
        if (ext != null) {
            if (ext.equalsIgnoreCase("share")) {
                if (!isNetworkActive()) {
                    showConnectionErrorDialog();
                } else {
                    onShare();
                }
            } else if ("decrease_font".equalsIgnoreCase(ext)) {
                contentView.loadUrl("javascript:alert(\"font:\"+lastFontSize())");
                setMinMaxFontSize(contentView);
            } else if ("increase_font".equalsIgnoreCase(ext)) {
                contentView.loadUrl("javascript:alert(\"font:\"+lastFontSize())");
                setMinMaxFontSize(contentView);
            } else if ("save".equalsIgnoreCase(ext)) {
                onSave();
            } else if ("video".equalsIgnoreCase(ext)) {
            	Intent goToVideo = new Intent(this, VideoActivity.class);
            	goToVideo.putExtra(VideoActivity.EXTRA_VIDEO_URL, targetContent);
                startActivity(goToVideo);
            } else {
                onUnknownZZExt(ext, parameterMap, targetContent);
            }
        } else {
        	boolean isLocalFile = targetContent.startsWith("file:");
        	// file: links are allowed while offline; other links need a network.
        	if(!isLocalFile && !isNetworkActive()) {
                showConnectionErrorDialog();
            } else {
                if (isAVideo(targetContent) || isAVideo_local(targetContent)) {
                    // append the "fd" query part, using "?" or "&" depending on whether a query is already present
                	String url = targetContent + (targetContent.indexOf("?") == -1 ? "?fd=http" : "&fd=http");

                    Intent goToVideo = new Intent(this, VideoActivity.class);
                    goToVideo.putExtra(VideoActivity.EXTRA_VIDEO_URL, url);
                    startActivity(goToVideo);
                } else {
                    if (isAYouTubeVideo(targetContent)) {
                        String ytFinalUrl = getDesktopYoutubeURL(targetContent, parameterMap);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(ytFinalUrl));
                        // Targets the YouTube app explicitly; when it is not installed,
                        // ActivityNotFoundException leads to the chooser fallback.
                        intent.setClassName("com.google.android.youtube", "com.google.android.youtube.WatchActivity");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            if(!ytFinalUrl.startsWith("http")) {
                                ytFinalUrl = "http://www.youtube.com" + ytFinalUrl;
                            }

                            Intent fallbackIntent = Intent.createChooser(
                                    new Intent("android.intent.action.VIEW", Uri.parse(ytFinalUrl)), "View link");
                            startActivity(fallbackIntent);
                        }
                        
                        // Runs on the YouTube path only, whether the app or the fallback handled
                        // the link.
                        Metrics.getInstance().restart();
                    } else {
                        startActivity(Intent.createChooser(new Intent("android.intent.action.VIEW", Uri.parse(targetContent)), "View link"));
                    }
                }
            }
        }
    }
    
    /**
     * Hook: subclasses may report local paths as video; by default none are.
     */
    protected boolean isAVideo_local(String localPath) {
    	return false;
    }

    /**
     * Hook for zzext values this class does not handle; the default does nothing.
     */
    protected void onUnknownZZExt(String zzExtContent, HashMap<String, String> parameters, String url) { }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cleared and rebuilt each time the menu is shown, so it reflects the current prev/next
        // and font flags.
        menu.clear();
        makeOptionsMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    protected void makeOptionsMenu(Menu menu) {
        if (nextItemEnabled) {
            menu.add(Menu.NONE, MENU_NEXT, MENU_NEXT, "Next Article").setIcon(R.drawable.next_arrow);
        }
        if(prevItemEnabled) {
            menu.add(Menu.NONE, MENU_PREV, MENU_PREV, "Prev Article").setIcon(R.drawable.prev_arrow);
        }
        menu.add(Menu.NONE, MENU_SHARE, 2, "Share").setIcon(R.drawable.share);
        if (!isMinFontSize) {
            menu.add(Menu.NONE, MENU_FONT_SMALLER, MENU_FONT_SMALLER, "Smaller Font").setIcon(R.drawable.font_smaller);
        }
        if (!isMaxFontSize) {
            menu.add(Menu.NONE, MENU_FONT_BIGGER, 4, "Bigger Font").setIcon(R.drawable.font_bigger);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the action first, then lets the superclass see the selection.
        respondToOptionsMenu(item);
        return super.onOptionsItemSelected(item);
    }

    protected void respondToOptionsMenu(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_NEXT:
                onSwipeLeft();
                break;
            case MENU_PREV:
                onSwipeRight();
                break;
            case MENU_FONT_BIGGER:
                onFontBigger();
                break;
            case MENU_FONT_SMALLER:
                onFontSmaller();
                break;
            case MENU_SHARE:
                onShare();
                break;
        }
    }

    protected void onShare() {
        // Shares the current item and detail, which setPosition refreshes on each move.
        SharingUtil util = new SharingUtil(this, sectionKey);
        util.onShare(item, detail);
    }

    protected void onFontBigger() {
        // larger() returns the new size, which comes back as "font:N" through onJsAlert to
        // saveFontSize; the min/max flags are queried afterwards.
        contentView.loadUrl("javascript:alert(\"font:\"+larger());");
        setMinMaxFontSize(contentView);
    }

    protected void onFontSmaller() {
        // Same round trip as onFontBigger, using smaller().
        contentView.loadUrl("javascript:alert(\"font:\"+smaller());");
        setMinMaxFontSize(contentView);

    }

    /**
     * Hook for the "save" zzext action; the default does nothing.
     */
    protected void onSave() { }

    @Override public void onSwipeLeft() {
        // Left means next: direction -1 gives position + 1.
        if (!flipping && nextItemEnabled) {
            createNewContentView(-1);
        }
    }

    @Override public void onSwipeRight() {
        // Right means previous: direction 1 gives position - 1.
        if (!flipping && prevItemEnabled) {
            createNewContentView(1);
        }
    }

    @Override
    public void onSingleTapConfirmed(MotionEvent e) {
    }

    @Override
    public void onDoubleTap(MotionEvent e) {
    }

    @Override
    public void onContentViewScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    }

    /*  Loads the neighbouring article into a new WebView and flips to it.
     *  A positive direction moves to the previous article, a negative one to the next.
    */
    protected void createNewContentView(int direction) {
        flipping = true;
        final WebView newView = generateWebView();
        configContentView(newView);
        // E.g. at position 3 with direction -1, this loads 4 into newView. item and position
        // change now, while contentView stays the old view until onFlipDone.
        setPosition(position + -direction, newView);
        animator = new ViewFlipperAnimator(this);
        animator.flipView(flipper, newView, contentView, direction > 0);
    }

    /**
     * Factory for the incoming WebView; subclasses may override it.
     */
    protected WebView generateWebView() {
        WebView webView = new WebView(this);
        return webView;
    }

    @Override
    public void onFlipDone(View newView) {
        // The old view is detached but not destroyed. The new view becomes contentView, and
        // clearing flipping lets swipes through again.
        destroyContentView(contentView);
        contentView = (WebView) newView;
        animator = null;
        flipping = false;
    }

    public void onJsAlert(String message) {
        // Replies have the form "type:value". A value that contains ':' yields more than two parts
        // and is ignored. E.g. "font:24" saves 24, "isMax:true" sets isMaxFontSize, and a
        // non-numeric font value is dropped.
        String[] parts = message.split(":");
        if (parts.length == 2) {
            String type = parts[0];
            if ("font".equalsIgnoreCase(type)) {
                try {
                    saveFontSize(Integer.parseInt(parts[1]));
                } catch (NumberFormatException e) {
                }
            } else if ("isMin".equalsIgnoreCase(type)) {
                log(TAG, "Is minimum font size? " + parts[1], Log.VERBOSE);
                isMinFontSize = Boolean.parseBoolean(parts[1]);
            } else if ("isMax".equalsIgnoreCase(type)) {
                log(TAG, "Is maximum font size? " + parts[1], Log.VERBOSE);
                isMaxFontSize = Boolean.parseBoolean(parts[1]);
            } else if ("log".equalsIgnoreCase(type)) {
                log(TAG, "JavaScript alert: " + parts[1], Log.VERBOSE);
            }
        }
    }

    /**
     * Uses a synchronous commit; currentFontSize is what onPageFinished replays on the next loaded
     * page.
     */
    protected void saveFontSize(int desiredSize) {
        log(TAG, "saveFontSize: " + desiredSize, Log.VERBOSE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplication());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREFS_FONT_SIZE, desiredSize);
        editor.commit();
        currentFontSize = desiredSize;

    }

    protected void setMinMaxFontSize(WebView view) {
        // Each call produces an alert that onJsAlert turns into a flag, read the next time the
        // menu is prepared.
        view.loadUrl("javascript:alert(\"isMin:\"+isMin());");
        view.loadUrl("javascript:alert(\"isMax:\"+isMax());");
    }

    /**
     * Every WebView touch goes to the gesture detector, which calls back onSwipeLeft/onSwipeRight.
     */
    protected void onWebviewTouch(MotionEvent event) {
        detector.onTouch(event);
    }

    /**
     * Holds the activity weakly so the listener kept by the WebView does not keep the activity
     * alive.
     */
    protected static class WebViewTouchListener implements View.OnTouchListener {

        private WeakReference<ContentItemDetailActivity> ref;

        public WebViewTouchListener(ContentItemDetailActivity activity) {
            ref = new WeakReference<ContentItemDetailActivity>(activity);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ref.get().onWebviewTouch(event);

            //don't consume the event, so the WebView still handles it
            return false;
        }
    }

    /**
     * Returns true for every URL, so the WebView never navigates by itself and each link goes to
     * onLinkClick.
     */
    protected static class ContentWebClient extends WebViewClient {
        private final WeakReference<ContentItemDetailActivity> ref;

        public ContentWebClient(ContentItemDetailActivity parent) {
            ref = new WeakReference<ContentItemDetailActivity>(parent);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ref.get().onLinkClick(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            WebView webView = view;
            // Resets only when the saved size is above 2; the default -1 skips it, and a saved 24
            // runs reset(24).
            if (ref.get().currentFontSize > 2) {
                webView.loadUrl("javascript:alert(\"font:\"+reset(" + ref.get().currentFontSize + "))");
            }
            ref.get().setMinMaxFontSize(view);
            ref.get().onContentItemLoaded(view);

        }
    }

    /**
     * Consumes every JavaScript alert. Calling confirm() lets the script go on without a dialog
     * being shown.
     */
    protected static class AlertInterceptClient extends WebChromeClient {

        private WeakReference<ContentItemDetailActivity> ref;

        public AlertInterceptClient(ContentItemDetailActivity activity) {
            ref = new WeakReference<ContentItemDetailActivity>(activity);
        }

        @Override
        public boolean onJsAlert(WebView webView, String url, String message, final JsResult result) {
            ref.get().onJsAlert(message);
            result.confirm();
            return true;
        }

    }

}
