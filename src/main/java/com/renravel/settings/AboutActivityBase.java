/*
 * Shows an about page in a web view, taking its content from the config entry named by the
 * launching intent's EXTRA_CONFIG_KEY extra: inline HTML, else a URL, else a content item rendered
 * by DefaultArticleFormatter. The web view client sends every tapped link to onLinkClick. That
 * method either starts an inquiry email, loads a gallery page in the same web view, or hands the
 * link to another app. historyLength counts gallery pages loaded by loadZGallery, and onKeyDown
 * uses it so Back steps through those pages before the inherited Back handling. Subclasses supply
 * the target web view and the loading overlay.
 */
package com.renravel.settings;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renravel.corelib.CollectionsUtility;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.DeviceUuidFactory;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.KBWebActivity;
import com.renravel.woven.ContentItem;
import com.renravel.woven.DefaultArticleFormatter;
import com.renravel.woven.Formatter;

import java.util.HashMap;

public abstract class AboutActivityBase extends KBWebActivity
{
	private static final String TAG  = "AboutActivity";
	
    /**
     * Fallback page written by setDetail when looking up or formatting the content item throws; %s
     * receives the requested id.
     */
    protected static final String ERROR_MSG = "<html><head></head><body>Error finding content item %s</body></html>";
    /**
     * Keys read from the config map that EXTRA_CONFIG_KEY selects; setWebContentView tries them in
     * turn.
     */
    protected static final String ABOUT_HTML_KEY = "HTML";
    protected static final String ABOUT_URL_KEY = "URL";
    protected static final String ABOUT_ID_KEY = "ContentItemKey";
	
	/**
	 * Config keys naming the two about pages; SettingsAdapter passes one as the EXTRA_CONFIG_KEY
	 * extra and also reads the row layouts from the same entries.
	 */
	public static final String ABOUT_PARTNER_CONFIG_KEY = "AboutPartner";
	public static final String ABOUT_RENRAVEL_CONFIG_KEY = "AboutRenravel";
	public static final String EXTRA_CONFIG_KEY = "extraConfigKey";

	/**
	 * Set by setWebContentView and returned by getWebView; null until that call.
	 */
	protected WebView contentView;
	/**
	 * Content item id last passed to setDetail; it stays null unless setDetail ran, which tells
	 * onKeyDown whether there is a page to rebuild.
	 */
	protected String id;
	/**
	 * Gallery pages loaded by loadZGallery that Back has not yet undone; setDetail resets it to 0.
	 */
	protected int historyLength;
	
	/**
	 * Finds the content item by its app-unique id in the application's database and lets the
	 * formatter fill the view. Any exception from the lookup or the formatting replaces the page
	 * with ERROR_MSG; for example, id "abc" gives a body reading "Error finding content item abc".
	 */
	protected void setDetail(WebView view, String id)
	{
		try
		{
			// Stored before any step that can throw, so a later Back press can rebuild this page
			// even after a failed load.
			this.id = id;
			historyLength = 0;
			
		    DatabaseManager dm = ((RenravelApplicationBase)getApplication()).getDatabaseManager();
		    ContentItemDAO contentItemDAO = ContentItemDAO.getInstance();
		    ContentItem contentItem = contentItemDAO.findByAppUniqueId(id, dm);
	
		    Formatter formatter = new DefaultArticleFormatter(dm);
		    formatter.formatView(view, contentItem);
		}
		catch (Exception ex)
		{
			String data = String.format(ERROR_MSG, id);
			view.loadData(data, "text/html", "utf-8");
			Log.d(TAG, "Problem loading detail", ex);
		}
	}
	
   	/**
   	 * Configures the web view, stores it for getWebView and loads the about content. It returns
   	 * after the first source that loads. It reads the activity's intent, so it runs only once the
   	 * activity has one.
   	 */
   	protected void setWebContentView(WebView webView) 
   	{
   		this.contentView = webView;
   		
   		WebSettings webSettings = webView.getSettings();
   		webSettings.setJavaScriptEnabled(true);
   		webSettings.setBuiltInZoomControls(false);
	
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		// setWebViewClient must be set before data is loaded
		webView.setWebViewClient(
			new WebViewClient() 
			{
			    @Override
			    public boolean shouldOverrideUrlLoading(WebView view, String url) 
			    {
                    // Returning true keeps the web view from loading the link itself, so every
                    // tapped link goes through onLinkClick.
                    onLinkClick(url);
                    
   			        return(true);
   			    }
			    
			    @Override
			    public void onLoadResource(WebView view, String url)
			    {
			        Log.d(TAG, "Loading resource " + url);
			    }
			    
			    @Override
			    public void onPageFinished(WebView view, String url)
			    {
			        // Hides the overlay that the URL branch showed; a subclass may return null
			        // when it has no overlay.
			        View wait = getOverlay();
			        
			        if (wait != null)
			        {
			            wait.setVisibility(View.INVISIBLE);
			        }
			    }
			});
    	
    	 // The extra holds a config key, such as AboutPartner or AboutRenravel, that selects which
    	 // map is read.
    	 Intent intent = getIntent();
    	 String configKey = intent.getStringExtra(EXTRA_CONFIG_KEY);
    	 
         ConfigManager configMan = ConfigManager.getInstance();
         HashMap<?,?> map = configMan.hashmapForKey(configKey);

         // Inline HTML first, then a URL, then a content item id
         try
         {
             // If the key is absent, get returns null and toString throws NullPointerException.
             // The same exception comes from get when no map exists for the key. Either way it is
             // caught, so the next source is tried.
             String html = map.get(ABOUT_HTML_KEY).toString();
             
             if (html != null)
             {
                 // The base URL comes from getTargetWebRootLocation, by default the asset folder,
                 // so the HTML can refer to bundled files by relative path.
                 webView.loadDataWithBaseURL(getTargetWebRootLocation(), html, "text/html", "utf-8", null);
                 return;
             }
         }
         catch (NullPointerException ex)
         {
         }       

         try
         {
             String url = map.get(ABOUT_URL_KEY).toString();
             
             if (url != null)
             {
                 // The overlay stays visible until the client's onPageFinished hides it.
                 View wait = getOverlay();
                 
                 if (wait != null)
                 {
                     wait.setVisibility(View.VISIBLE);
                 }
                 
                 webView.loadUrl(url);
                 return;
             }
         }
         catch (NullPointerException ex)
         {
         }       

     
         try
         {
             // This is the last source: failures here are only logged and leave the web view as it
             // was. Errors inside setDetail already show ERROR_MSG there.
             String id = map.get(ABOUT_ID_KEY).toString();
             setDetail(webView, id);
         }
         catch(Exception ex)
         {
             Log.d(TAG, "Problem loading detail", ex);
         }       
	}
   	
   	/**
   	 * Overlay shown while a URL loads; may return null, and the show and hide steps are then
   	 * skipped.
   	 */
   	protected abstract View getOverlay();
   	
   	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState) 
   	{

	}
    
	@Override
	protected void initWebView()
	{

	}
    
	/**
	 * Web view that loadZGallery loads into and that onKeyDown steps back through.
	 */
	@Override
	protected abstract  WebView getTargetWebView(); 
	
	@Override
	protected WebView getWebView() 
	{
		return contentView;
	}
	
    @Override
    protected String getTargetWebRootLocation()
    {
        // Base URL for inline HTML; it points into the app's bundled assets.
        return "file:///android_asset/";
    }
    
    @Override
    protected String getTargetWebHomePage()
    {
        return null;
    }
    
    /**
     * Routes a tapped link. The two inquiry links, matched ignoring case, call sendInquiry. A link
     * whose query gives zzext equal to appgallery, ignoring case, calls loadZGallery. Any other
     * link goes to an app chooser.
     */
    protected void onLinkClick(String url)
    {
        if (url.equalsIgnoreCase("renravel:sendbizdevemail") ||
            url.equalsIgnoreCase("mailto:bizdev@company.example"))
        {
            sendInquiry();
        }
        else 
        {
            String extKey = "zzext";
            String zgalleryKey = "appgallery";
            
            String ext = CollectionsUtility.parseGetQuery(url).get(extKey);
            
            if (ext != null && ext.equalsIgnoreCase(zgalleryKey))
            {
                loadZGallery();
            }
            else
            {
                // Such links leave the app through a chooser, since shouldOverrideUrlLoading keeps
                // them from loading here.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "View link"));
            }
        }        
    }
    
    /**
     * Builds the gallery URL from config, the app's conversion package name and this device's
     * uuid, then loads it in the target web view and counts one page for Back. With no network it
     * shows only a short toast and leaves the count unchanged.
     */
    protected void loadZGallery()
    {
        if (isNetworkActive() == false)
        {            
            Toast.makeText(this, getResources().getString(R.string.dialog_network_unavailable_error), Toast.LENGTH_SHORT).show();
        }
        else
        {
            ConfigManager configMan = ConfigManager.getInstance();
            // Prefers the AndroidZGallery entry and falls back to ZGallery when that entry is
            // absent.
            HashMap<?,?> map = configMan.hashmapForKey("AndroidZGallery");
            
            if (map == null)
            {
                map = configMan.hashmapForKey("ZGallery");
            }
            
            String packageName = ((RenravelApplicationBase)getApplication()).getConversionPackageName();
            String deviceuuid = new DeviceUuidFactory(this).getDeviceUuid().toString();
            
            // Example: base B, package p and uuid u give
            // B?from_app=p&deviceid=u&from_campaign=zgallery.
            String url = map.get("GalleryURL").toString() + "?from_app=" + packageName + "&deviceid=" + deviceuuid + "&from_campaign=zgallery";
            
            // Counted before loading, so the next Back press is taken by the web view instead of
            // the activity.
            this.historyLength += 1;
            
            getTargetWebView().loadUrl(url);
        }
    }
    
    /**
     * Records a metrics view, then opens an email chooser addressed from the ContactUs config
     * entry. With no such entry only the metrics view is recorded.
     */
    protected void sendInquiry()
    {
        Metrics m = Metrics.getInstance();
        
        m.recordView("/ContentView/About/SendInquiry");
        
        ConfigManager configMan = ConfigManager.getInstance();
        HashMap<?,?> map = configMan.hashmapForKey("ContactUs");
        
        if (map != null)
        {
            String address = map.get("BizDevAddress").toString();
            String subject = map.get("BizDevSubject").toString();
            PackageManager manager = getPackageManager();
            ApplicationInfo info = getApplicationInfo();
            // The app's label replaces __PACKAGE__ in the configured subject; for example,
            // "Inquiry from __PACKAGE__" becomes "Inquiry from MyApp".
            subject = subject.replace("__PACKAGE__", info.loadLabel(manager));
            final Intent emailIntent = new android.content.Intent(
                    android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[] { address});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.setType("plain/text");
            this.startActivity(Intent.createChooser(emailIntent, "Send inquiry"));
        }
        
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		WebView wv = getTargetWebView();
		boolean handled = false;
		
		// Back walks back through gallery pages first. When the count reaches zero and the page
		// came from a content item, setDetail rebuilds the original page and resets the count again.
		if (keyCode == KeyEvent.KEYCODE_BACK && this.historyLength > 0)
		{
			wv.goBack();
			
			this.historyLength -= 1;
			
			// Pages loaded from HTML or a URL leave id null, so for them Back relies only on
			// goBack.
			if (historyLength == 0 && id != null)
			{
		        setDetail(wv, id);
			}
			
		    handled = true;
		}
		else
		{
			// Other keys, and Back with no counted gallery pages, get the superclass's handling.
			handled = super.onKeyDown(keyCode, event);
		}
		
		return(handled);
	}
}
