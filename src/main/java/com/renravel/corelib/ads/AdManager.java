package com.renravel.corelib.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.renravel.ZBiMASTAdView.ZBiMASTAdDelegate;
import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.ZBiMASTAdView.core.AdViewContainer;
import com.renravel.ZBiMASTAdView.core.MraidInterface;
import com.renravel.corelib.ads.interfaces.IAdManager;
import com.renravel.corelib.ads.interfaces.Initable;
import com.renravel.corelib.ads.interfaces.OnAdLoadResultListener;
import com.renravel.corelib.ads.utilities.AdSize;
import com.renravel.corelib.DeviceUuidFactory;
import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.corelib.ads.views.mraid.BannerAdView;
import com.renravel.corelib.ads.views.mraid.ExpandableAdView;
import com.renravel.corelib.ads.views.mraid.tablet.SidecarAdView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdManager implements IAdManager {
	
	private static final String TAG = "AdManager";

/**
 * Each module string holds "false" until its setter stores a version; the bridge starts at "3.3".
 */
public static String AD3_ONE_TOUCH_SOCIAL = "false";
public static String AD3_PHOTO_UPLOAD = "false";
public static String AD3_APP_BLAST = "false";
public static String AD3_BRIDGE_VERSION = "3.3";
	
	private static String APP_NAME = "GENERIC_APP_NAME";
	private static final String DEFAULT_CONVERSION_TRACKER_INSTALL_URL = "http://convert.tracker.example/convertbot/installation/record";
	private static final String DEFAULT_ENCODING = "UTF-8";
	private static HashMap<?,?> config;
	/**
	 * Only the first setContext value is kept. HitTrackerTask needs it to build a WebView.
	 */
	private static Context context;
	private static String CONFIG_KEY_DEFAULTS = "Defaults";
	private static String CONFIG_KEY_ADSENABLED = "AdsEnabled";
	
	private boolean adsPaused = false;
	
	/**
	 * Weak references let ad views be garbage collected without unregistering. Dead entries stay
	 * until cleanUpAds or removeAds runs. The synchronized methods guard iteration; Vector guards
	 * only single calls.
	 */
	private Vector<WeakReference<Initable>> currentAds = new Vector<WeakReference<Initable>>();
	protected Vector<AsyncTask<?,?,?>> runningTasks = new Vector<AsyncTask<?,?,?>>();
	
	
	private static AdManager instance;
	static {
		// Runs at class load, so AdManagerAbstractor.manager is set before any static method of
		// this class returns.
		AdManagerAbstractor.manager = getInstance();
	}
	
	private WeakReference<ZBiMASTAdDelegate.AdActivityEventHandler> clickListener;
	public String packageName;
	
	
	/* ADTYPES */
	public enum AdType {
		/**
		 * Several constants share a key, so getAdTypeForKey returns the first one declared.
		 * "ImageAdvertising" gives HomeScreen and never Interstitial or CustomImage.
		 * "BannerAdvertising" gives Banner and never ListBanner.
		 */
		None("none", 0),		
		AppLaunchInterstitial("AppLaunchArea", 1),
		AppLaunchImage("AppLaunchArea", 2),
		HomeScreen("ImageAdvertising", 3),
		Banner("BannerAdvertising", 4),
		ListBanner("BannerAdvertising", 5),
		Interstitial("ImageAdvertising", 6),
		Carousel("CarouselAdvertising", 7),
		CustomImage("ImageAdvertising", 8),
		;
		public final String key;
		public final int id;
	
		private AdType(String n, int i) {
			key = n;
			id = i;
		}
	}
	/**
	 * The match is exact and case-sensitive. An unknown key returns null, and a null key throws
	 * NullPointerException from compareTo.
	 */
	public static AdType getAdTypeForKey(String key) {
		for (AdType type : AdType.values()) {
			if (type.key.compareTo(key) == 0) {
				return type;
			}
		}
		return null;	
	}
	/* END ADTYPES */
	
	/* URLTYPES */
	public enum ClickThruType {
		InternalWeb("OPEN_INTERNAL_WEB",0),
		ExternalWeb("OPEN_EXTERNAL_WEB",1),
		Video("SHOW_VIDEO",2),
		BrandBlast("BRAND_BLAST", 3),
		None("NONE", 4);
		
		public final String key;
		public final int id;
		
		private ClickThruType(String name, int i) {
			key = name;
			id = i;
		}
	}
	public static ClickThruType getClickThruTypeForKey(String key) {
		for (ClickThruType type : ClickThruType.values()) {
			if (type.key.compareTo(key) == 0) {
				return type;
			}
		}
		return null;	
	}
	
	
	/* END URLTYPES */
	
	private AdManager() {
		//singleton constructor.
	}
	
	public static String getAppName() {
		return APP_NAME;
	}
	
	public static void setAppName(String appname) {
		APP_NAME = appname;
	}
	
	public static void setConfig(HashMap<?,?> myConfig) {
		config = myConfig;
	}
	
	public static HashMap<?,?> getConfig() {
		return config;
	}

	/**
	 * Use this method to set the context the AdManager will be working with.<br />
	 * Only the first context set is kept.
	 * @param myContext
	 */
	public static void setContext(Context myContext) {
		if (context == null) {
			context = myContext;
		}
	}
	
	/**
	 * Use this method to set the version number of the One Touch Social module
	 */
	public static void setOneTouchSocialVersion(String version) {
		AD3_ONE_TOUCH_SOCIAL = version;
	}

	/**
	 * Use this method to set the version number of the Photo Upload module
	 */
	public static void setPhotoUploadVersion(String version) {
		AD3_PHOTO_UPLOAD = version;
	}

	/**
	 * Use this method to set the version number of the App Blast module
	 */
	public static void setAppBlastVersion(String version) {
		AD3_APP_BLAST = version;
	}

	/**
	 * Use this method to set the version number of the Bridge module
	 */
	public static void setBridgeVersion(String version) {
		AD3_BRIDGE_VERSION = version;
	}

	/**
	 * The static block calls this while the class loads, so callers always find the instance
	 * already created.
	 */
	public static AdManager getInstance() {
		if (instance == null) {
			if (config == null) {
        		}
			instance = new AdManager();
		}
		return instance;
	}

	/**
	 * Always returns true, whatever the section.
	 */
	public static boolean shownInterstitialForSection(String sectionname) {
		return true;
	}

	public static boolean resetInterstitialForSection(String sectionname) {
		return true;
	}

	/**
	 * Held weakly, so the caller must keep its own reference for clicks to keep being reported.
	 */
	public void setOnAdClickListener(ZBiMASTAdDelegate.AdActivityEventHandler onAdClickListener) {
		clickListener = new WeakReference<ZBiMASTAdDelegate.AdActivityEventHandler>(onAdClickListener);
	}

	/**
	 * Blocks for up to 1000 ms. An unknown host or an I/O error gives false. A missing
	 * "ReachabilityHost" entry throws, because only those two exceptions are caught.
	 */
	public boolean areAdsAvailable() {
		boolean result = false;

        try {
            result = InetAddress.getByName(config.get("ReachabilityHost").toString()).isReachable(1000);
        } catch (UnknownHostException e) {

        } catch (IOException e) {

        }

		return result;
	}

	/**
	 * Returns true when config or the "AdsEnabled" entry is missing. Otherwise only the exact
	 * string "YES" enables ads.
	 */
	public boolean areAdsEnabled() {
		boolean result = true;
		try {
			result = config.get("AdsEnabled").toString().compareTo("YES") == 0;
		} catch (Exception e) {}
		return result;
	}
	
	/**
	 * Returns false when config or the entry is missing. Only the exact string "YES" gives true.
	 */
	public boolean useLocation() {
		boolean result = false;
		try {
			result = config.get("UseLocation").toString().compareTo("YES") == 0;
		} catch (Exception e) {}
		return result;
	}

	/** Registers an ad with the AdManager, which keeps only a weak reference to the Ad view.
	 * An ad that is already registered is not added again.
	 * Ads that are gone or no longer part of the view hierarchy are dropped by cleanUpAds().
	 * @param ad
	 */
	@Override
	public synchronized void registerAd(Initable ad) {
		Boolean isNewAd = true;
		for (WeakReference<Initable> adRef : currentAds ) {
			Initable curAd = adRef.get();
			if (curAd != null && curAd.equals(ad)) {
				isNewAd = false;
			}
		}
		if (isNewAd) {
			currentAds.add(new WeakReference<Initable>(ad));
		}
	}
	
	/**
	 * The loop breaks right after remove, so the iterator is never advanced past the change and
	 * cannot throw ConcurrentModificationException.
	 */
	public synchronized void unregisterAd(Initable ad) {
		for (WeakReference<Initable> adRef : currentAds ) {
			Initable curAd = adRef.get();
			if (curAd != null && curAd.equals(ad)) {
				currentAds.remove(adRef);
				break;
			}
		}
	}
	
	/**
	 * Acts only when paused, so repeated calls do nothing. It resumes every live ad in every
	 * section.
	 */
	public synchronized void resumeAds() {
		if (adsPaused) {
			adsPaused = false;
			for (WeakReference<Initable> adRef : currentAds ) {
				Initable ad = adRef.get();
				if (ad != null) {
					ad.resumeAd();
				}
			}
		}
	}
	
	/**
	 * Works on a clone, so changes to currentAds made while ads are closing don't disturb the
	 * loop. ZBiMASTAdView ads are only paused; all others are closed first.
	 */
	public synchronized void pauseAds() {
		if (!adsPaused) {
			adsPaused = true;
			Vector<WeakReference<Initable>> ads = (Vector)currentAds.clone();
			for (WeakReference<Initable> adRef : ads ) {
				Initable ad = adRef.get();
				if (ad != null) {
					if (!(ad instanceof ZBiMASTAdView)) {
						ad.close();
					}
					ad.pauseAd();
				}
			}
		}
	}

	/**
	 * Returns true if any live ad of the section is in the MRAID EXPANDED state or has the
	 * interstitial placement type. Every matching ad is cast to BaseMoceanAdView. A null section
	 * gives false.
	 */
	public synchronized boolean isAdExpanded(String sectionName) {
		boolean isExpanded = false;
		
		Log.d(TAG, "checking ads for section: "+sectionName);
		
		cleanUpAds();
		if (sectionName != null) {
			Enumeration<WeakReference<Initable>> ads = currentAds.elements();
			Log.d(TAG, String.format("Have %1$d ads to check", currentAds.size()));
			
			while (ads.hasMoreElements()) {
				WeakReference<Initable> ref = ads.nextElement();
				Initable ad = ref.get();
				
				if (ad != null) {
					String adSectionName = ad.getSectionName();
					Log.d(TAG,"Checking ad for section: "+adSectionName);
					
					if (adSectionName != null && ad.getSectionName().equals(sectionName)) {
                        BaseMoceanAdView adTemp = (BaseMoceanAdView) ad;

                        MraidInterface.STATES adState = adTemp.getAdWebView().getMraidInterface().getState();
                        MraidInterface.PLACEMENT_TYPES adPlacementType = adTemp.getAdWebView().getMraidInterface().getPlacementType();
						
                        if(adState == MraidInterface.STATES.EXPANDED){
	                        return true;
                        } else if(adPlacementType == MraidInterface.PLACEMENT_TYPES.INTERSTITIAL) {
                        	return true;
						}
					}
				}
			}		
		}
		return isExpanded;
	}	
	
	public synchronized void initAds(String sectionName) {
		
		Log.d(TAG, "initing ads for section: "+sectionName);
		
		cleanUpAds();
		if (sectionName != null) {
			Enumeration<WeakReference<Initable>> ads = currentAds.elements();
			Log.d(TAG, String.format("Have %1$d ads to init", currentAds.size()));
			
			while (ads.hasMoreElements()) {
				WeakReference<Initable> ref = ads.nextElement();
				Initable ad = ref.get();
				
				if (ad != null) {
					String adSectionName = ad.getSectionName();
					Log.d(TAG,"Initing ad for section: "+adSectionName);
					
					if (adSectionName != null) {
						if (ad.getSectionName().equals(sectionName)) {
							ad.init();
						}
					} else {
						Log.e(TAG,"ad has no section name!");
					}
				} else {
					Log.e(TAG,"ad is null!");
				}
			}		
		}
	}
	
	/**
	 * cleanUpAds runs first, so live entries have a section name for the equals call below.
	 * Matching ads are closed before they are dropped.
	 */
	public synchronized void removeAds(String sectionName) {
		Log.d(TAG, "removing ads: "+sectionName);
		cleanUpAds();
		if (sectionName != null) {
			// iterate over a copy so removing entries doesn't skip the next one
			Enumeration<WeakReference<Initable>> ads = new Vector<WeakReference<Initable>>(currentAds).elements();
			while (ads.hasMoreElements()) {
				WeakReference<Initable> ref = ads.nextElement();
				Initable ad = ref.get();
				if (ad != null  && ad.getSectionName().equals(sectionName)) {
					ad.close();
					currentAds.remove(ref);
				}
			}
			Log.d(TAG, "currentAds size = "+currentAds.size());
		}
	}
	/**
	 * Each entry is cast to View, so registered ads must be views. Only ads with isShown() false
	 * are closed; that means detached, or the view or an ancestor is not VISIBLE.
	 */
	public synchronized void removeOffscreenAds(String sectionName) {
		Log.d(TAG, "removing non-visible ads: "+sectionName);
		cleanUpAds();
		if (sectionName != null) {
			// iterate over a copy so removing entries doesn't skip the next one
			Enumeration<WeakReference<Initable>> ads = new Vector<WeakReference<Initable>>(currentAds).elements();
			while (ads.hasMoreElements()) {
				WeakReference<Initable> ref = ads.nextElement();
				Initable ad = ref.get();
				View adView = (View)ad;
				if (ad != null  && ad.getSectionName().equals(sectionName) && ! adView.isShown()) {
					ad.close();
					currentAds.remove(ref);
				}
			}
			Log.d(TAG, "currentAds size = "+currentAds.size());
		}
	}
	/**
	 * Drops entries whose ad was collected, has no section name, or has no parent. A detached view
	 * counts as gone even while something still references it.
	 */
	public synchronized void cleanUpAds() {
		Log.d(TAG, "cleanUpAds");

		// iterate over a copy so removing entries doesn't skip the next one
		Enumeration<WeakReference<Initable>> ads = new Vector<WeakReference<Initable>>(currentAds).elements();
		while (ads.hasMoreElements()) {
			WeakReference<Initable> ref = ads.nextElement();
			Initable ad = ref.get();
			if (ad == null ||
				ad.getSectionName() == null ||
				ad.getParent() == null ) {
				currentAds.remove(ref);
			}
		}
		Log.d(TAG, "currentAds size = "+currentAds.size());
	}
	
	/**
	 * Banner prefers the top-level "Detail" map. ListBanner prefers "List" inside its own section.
	 * CustomImage and HomeScreen descend into named sub-maps. AppLaunchImage reads
	 * "AppLaunchArea". Other types use their key directly. The map returned is the one held in
	 * config, not a copy.
	 */
	public HashMap configForSection(AdType adType) {
		HashMap section = (HashMap)config.get(adType.key);
		if (adType == AdType.Banner) {
			// if there is a detail config, then use it... otherwise, use whatever is there
			HashMap detailsection = (HashMap)config.get("Detail");
			if (detailsection != null) {
				section = detailsection;
			} else {
				section = (HashMap)config.get(adType.key);
			}
			
		} else if (adType == AdType.ListBanner) {
			// if there is a list config, then use it... otherwise, use whatever is there
			HashMap listsection = (HashMap)section.get("List");
			if (listsection != null) {
				section = listsection;
			} else {
				section = (HashMap)config.get(adType.key);
			}
			
		} else if (adType == AdType.CustomImage) {
			section = (HashMap)section.get("CustomImageAdSections");
		} else if (adType == AdType.Interstitial) {
			//the interstitial is tagged as an image ad.
			section = (HashMap)config.get(adType.key);
		} else if (adType == AdType.HomeScreen) {
			HashMap homescreensection = (HashMap) config.get(adType.key);
			if (homescreensection == null) {
				// no homescreen section; 
				return null;
			} else {
				section = (HashMap)homescreensection.get("HomeScreen");
				if (section == null) {
					// no homescreen subsection; 
					return null;
				} 
			}
		} else if (adType == AdType.AppLaunchImage) {
			HashMap apphomescreensection = (HashMap) config.get("AppLaunchArea");
			if (apphomescreensection == null) {
				// no app launch section;
				return null;
			} else {
				section = apphomescreensection;
			}
		}
		// otherwise the passed adtype's key is used as the hashmap key
		return (section != null) ? section : null;
	}

	public HashMap<?, ?> configForSection(MoceanAdType adType){
		return configForSection(adType,null);
	}

	/**
	 * Layers are merged in this order: global "Defaults", then the type's own "Defaults", then the
	 * named section, and later layers override earlier keys. Example: global refresh 30, type
	 * refresh 60, section refresh 15 gives 15. If the type entry or its "Defaults" is missing, the
	 * exception is logged and the copy of the global defaults is returned. If the global
	 * "Defaults" is missing, null is returned.
	 */
	public HashMap<?, ?> configForSection(MoceanAdType adType, String sectionname){
		HashMap zoneConfig = null;
		try {
			Object adsEnabled = config.get(CONFIG_KEY_ADSENABLED);
			// Read as areAdsEnabled() reads it: only "YES" enables ads. A missing key leaves ads
			// enabled.
			if (adsEnabled != null && !areAdsEnabled()) {
				Log.d("AdManager", "Ads disabled!");
				return null;
			}

			if (adType.equals(MoceanAdType.MRAIDAdType)) {
				// MRAID ads must use configForZoneNameAndSection,
				// since their config is keyed by the ad zone name.
				Log.w(TAG, "OrmmaAdType must use configForZoneNameAndSection(...)");
				return null;
			}

			// clone so the shared defaults are not modified
			HashMap defaults = (HashMap)((HashMap)config.get(CONFIG_KEY_DEFAULTS)).clone();
			zoneConfig = defaults;
			
			HashMap secConfig = (HashMap)config.get(adType.key);
			HashMap secConfigDefaults = (HashMap)secConfig.get(CONFIG_KEY_DEFAULTS);

			defaults.putAll(secConfigDefaults);
			
			if(sectionname != null){
				HashMap specificSecConfig = (HashMap)secConfig.get(sectionname);
				if(specificSecConfig!=null) {
					defaults.putAll(specificSecConfig);
				}
			}			
			
		} catch (Exception e) {
			Log.d("AdManager", "Error getting Mocean ad config:",e);
		}
		return zoneConfig;
	}

	/**
	 * Merges the global defaults with the defaults of the given ad zone and,
	 * if present, the settings of the given section within that zone.
	 * @param adZoneName
	 * @param section
	 * @return the merged config, or null if ads are disabled
	 */
	public HashMap<?, ?> configForZoneNameAndSection(String adZoneName, String section) {
		HashMap zoneConfig = null;
		Log.d(TAG, "Config: "+(new Gson()).toJson( config));
		try {
			Object testObject = config.get(CONFIG_KEY_ADSENABLED);
			if (testObject != null && !areAdsEnabled()) {
				Log.d("AdManager", "Ads disabled!");
				return null;
			}

			// clone so the shared defaults are not modified
			HashMap defaults = (HashMap)((HashMap)config.get(CONFIG_KEY_DEFAULTS)).clone();
			zoneConfig = defaults;
			Log.d(TAG, "Defaults: "+(new Gson()).toJson(defaults));

			HashMap secConfig = (HashMap)config.get(adZoneName);
			Log.d(TAG, "AdConfig (for '"+adZoneName+"'): "+(new Gson()).toJson(secConfig));

			HashMap secDefaults = (HashMap)secConfig.get(CONFIG_KEY_DEFAULTS);

			defaults.putAll(secDefaults);

			if (section != null) {
				HashMap specificSecConfig = (HashMap)secConfig.get(section);
				if (specificSecConfig != null) {
					defaults.putAll(specificSecConfig);
				}
			}

		} catch (Exception e) {
			Log.d("AdManager", "Error getting Mocean ad config:",e);
		}
		return zoneConfig;
	}
	
	/**
	 * Only checks that the entry exists; any non-null value counts.
	 */
	public boolean haveAdMobPublisherID() {
		if (config.get("adMobPublisherId") != null) {
			return true;
		}
		return false;
	}


	public void clearCarouselAdControllers() {
	}

	/**
	 * This is the id of MoceanAdType.LoadingAdType, which is 0. MRAIDAdType.LoadingAdType has id
	 * 1.
	 */
	public int launchAdType() {
		return MoceanAdType.LoadingAdType.id;
	}


	public void prepareAppLaunchVideo() {
	}

	public void showVideoAdForAppLaunch() {
	}

	/**
	 * A "ConversionTracking" config value replaces the default URL, and '?' plus the query is
	 * appended to it. The platform text is manufacturer, model and fingerprint joined by spaces
	 * and URL-encoded, so "a b" becomes "a+b". The device id is appended unencoded.
	 */
	public void recordFirstRunWithConversionServer(Context context, String packagename) {
		Object defaultURLObject = config.get("ConversionTracking");
		String defaultURL = DEFAULT_CONVERSION_TRACKER_INSTALL_URL;
		if (defaultURLObject != null) {
			defaultURL = defaultURLObject.toString();
		}
		try {
			String bundleid = URLEncoder.encode(packagename, DEFAULT_ENCODING);
			String uid = (new DeviceUuidFactory(context)).getDeviceUuid().toString();
			String platform = URLEncoder.encode(
					String.format("%s %s %s",Build.MANUFACTURER, Build.MODEL, Build.FINGERPRINT),
					DEFAULT_ENCODING);
			String sUrl = String.format("app_code=%s&deviceid=%s&platform=%s", 
					bundleid,uid,platform);
			sUrl = defaultURL + '?' + sUrl;
			Log.d(TAG, "Recording first run, url:" + sUrl);
			hitTrackingURL(sUrl);
		} catch (IOException e) {
			
		}
	}

	/**
	 * The task is added before execute so the removal in onPostExecute finds it. AsyncTask.execute
	 * must be called on the main thread.
	 */
	@Override
	public void hitTrackingURL(String url) {
		HitTrackerTask task = new HitTrackerTask(url,this);
		runningTasks.add(task);
		task.execute();
	}
	
	/**
	 * Sends one POST with an empty body per URL. Failures are only logged. runningTasks holds the
	 * task until it finishes.
	 */
	protected class HitTrackerTask extends AsyncTask<Void, Void, Void> {

		private String url;
		private WeakReference<AdManager> ref;
		
		public HitTrackerTask(String url,AdManager manager) {
			this.url = url;
			ref = new WeakReference<AdManager>(manager); 
		}
		
		private String userAgent;

		@Override
		protected void onPreExecute() {
			try {
				// Builds a WebView from the static context to read the user agent, so setContext
				// must have been called first.
				userAgent = (new WebView(context)).getSettings().getUserAgentString();
			} catch (Exception e) {
				Log.d(TAG, "Problem reading user agent:",e);
			}
		}

		@Override
		protected Void doInBackground(Void... args) {
			HttpClient httpclient = new DefaultHttpClient();
			try {
				HttpPost httppost = new HttpPost(url);
				if (userAgent != null) {
					httppost.setHeader("User-Agent", userAgent);
				}
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				Log.d(TAG, "Tracking hit, url:" + url + " response:" +response.toString());
			} catch (Exception e) {
				Log.d(TAG, "Problem hitting thrid-party tracker:",e);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}


		@Override
		protected void onProgressUpdate(Void... progress) {
		}

		@Override
		protected void onPostExecute(Void args) {
			ref.get().runningTasks.remove(this);
		}
	}

	/**
	 * Each constant holds supported content types, an id, a primary size, an optional alternate
	 * size, a target device and a description. The ids are not contiguous.
	 */
	public enum MRAIDAdType {

		LoadingAdType(EnumSet.of( Type.FixedDisplay, Type.RichMedia ), 1, AdSize.parse("320x150"), null, TargetDevice.Phone, null),
		HomeScreenAdType(EnumSet.of( Type.FixedDisplay ), 2, AdSize.parse("80x70"), null, TargetDevice.Phone, null),
		BannerAdType(EnumSet.of( Type.FixedDisplay ), 3, AdSize.parse("320x50"), null, TargetDevice.Phone, null),
		ExpandableAdType(EnumSet.of( Type.RichMedia ), 4, AdSize.parse("320x50"), null, TargetDevice.Phone, null),
		InlineAdType(EnumSet.of( Type.FixedDisplay ), 5, AdSize.parse("300x50"), null, TargetDevice.Phone, null),

		FoxTrot(EnumSet.of( Type.FixedDisplay, Type.RichMedia ), 10, AdSize.parse("320x150"), null, TargetDevice.Phone, null),
		Shimmy(EnumSet.of(Type.FixedDisplay), 11, AdSize.parse("320x50"), null, TargetDevice.Phone, null), 
		Jitterbug(EnumSet.of( Type.FixedDisplay ), 12, AdSize.parse("80x70"), null, TargetDevice.Phone, null),
		TapDance(EnumSet.of( Type.RichMedia ), 13, AdSize.parse("320x50"), null, TargetDevice.Phone, null),
		PasoDoble(EnumSet.of( Type.RichMedia ), 14, AdSize.parse("320x150"), null, TargetDevice.Phone, null),
		Salsa(EnumSet.of(Type.ScrollableDisplay), 15, AdSize.parse("300x50"), null, TargetDevice.Phone, null),
		Bolero(EnumSet.of(Type.FixedDisplay), 16, AdSize.parse("300x50"), null, TargetDevice.Phone, null),
		Tango(EnumSet.of( Type.FixedDisplay ), 17, AdSize.parse("320x50"), null, TargetDevice.Phone, null),

		Flamenco(EnumSet.of(Type.FixedDisplay), 20, AdSize.parse("280x216"), null, TargetDevice.Phone, null),

		Charleston(EnumSet.of( Type.RichMedia, Type.FixedDisplay ), 21, AdSize.parse("640x300"), null, TargetDevice.Tablet, null),
		ChaCha(EnumSet.of( Type.FixedDisplay ), 22, AdSize.parse("220x220"), null, TargetDevice.Tablet, null), 	 // Cha Cha, Responsive Rail 220x220
		Rumba(EnumSet.of( Type.RichMedia ), 23, AdSize.parse("300x50"), null, TargetDevice.Tablet, null),
		LindyHop(EnumSet.of( Type.RichMedia ), 24, AdSize.parse("300x50"), null, TargetDevice.Tablet, null),
		SquareDance(EnumSet.of( Type.FixedDisplay ), 25, AdSize.parse("300x250"), null, TargetDevice.Tablet, null), 	 // Square Dance, Rectangle Rail, 300x250
		GrapeVine(EnumSet.of( Type.FixedDisplay ), 26, AdSize.parse("180x150"), null, TargetDevice.Tablet, null),
		/**
		 * The only constant with an alternate size.
		 */
		Waltz(EnumSet.of( Type.FixedDisplay ), 27, AdSize.parse("468x60"), AdSize.parse("728x90"), TargetDevice.Tablet, null), 	 // Waltz, Leaderboard 468x60, 728x90
		Moonwalk(EnumSet.of( Type.RichMedia ), 28, AdSize.parse("300x250"), null, TargetDevice.Tablet, null), 	 // Moonwalk, Expandable Interstitial, 300x250 (expanded)
		Meregue(EnumSet.of( Type.FixedDisplay ), 29, AdSize.parse("688x516"), null, TargetDevice.Tablet, null), 	 // Meregue, Screen Interstitial, 688x516


		DefaultAdType(EnumSet.of( Type.FixedDisplay ), 30, AdSize.parse("320x50"), null, TargetDevice.Phone, null),

		/**
		 * The only constant with no size.
		 */
		TimerLoadingAdType(EnumSet.of( Type.RichMedia ), 31, null, null, TargetDevice.Phone, null);

		public enum Type {
			RichMedia,
			FixedDisplay,
			ScrollableDisplay
		}
		
		public enum TargetDevice {
			Phone,
			Tablet,
			Television
		}

		public final EnumSet<Type> type;
		public final int id;
		public final AdSize size;
		public final AdSize altSize;
		public final TargetDevice device;
		public final String desc;

		private MRAIDAdType(EnumSet<Type> _type, int _id, AdSize _size, AdSize _altSize, TargetDevice _device, String _desc) {
			type = _type;
			id = _id;
			size = _size;
			altSize = _altSize;
			device = _device;
			desc = _desc;
		}
	}

	/** Deprecated; use MRAIDAdType instead */
	@Deprecated
	public enum MoceanAdType {
		
		LoadingAdType("LoadingAdType", 0),
		HomeScreenAdType("HomeScreenAdType", 1),
		ExpandableAdType("ExpandableAdType", 2),
		BannerAdType("BannerAdType", 3),
		InlineAdType("InlineAdType", 4),
		SidecarAdType("SidecarAdType", 5),
		GalleryAdType("GalleryAdType", 6),
		MRAIDAdType("MRAIDAdType", 7);
		
		public final String key;
		public final int id;
		private MoceanAdType(String string, int i) {
			this.key = string;
			this.id = i;
		}
	}
	public interface OnAdClickListener {
		public void onAdClick(ClickThruType type);
	}

	/**
	 * Replaces a banner ad with an expandable ad in the same place.
	 * If the expandable ad fails to load, a new banner ad is requested instead.
	 * 
	 * @param parent
	 * @param ad
	 * @param sectionName
	 */
	public void swapInterstitialForBannerWithFallback(final ViewGroup parent, final BannerAdView ad,
			final String sectionName) {

		Log.d(TAG, "Removing ad: "+ad.getClass().getName());
		((ViewGroup)ad.getParent()).removeView(ad);


		final BaseMoceanAdView ad2 = new ExpandableAdView(ad.getContext());
		ad2.addOnAdLoadResultListener(new OnAdLoadResultListener() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "Ad success");
				return;
			}
			
			@Override
			public void onFailure(String msg) {
				Log.d(TAG, "Ad failure; requesting an expandable ad (via swapInterstitialForBannerWithFallback)");
				Handler testRunHandler = new Handler(Looper.getMainLooper());
				testRunHandler.post(new Runnable() {
					public void run() {
						getNewBannerAd(parent,ad2,sectionName);
					}
				});
			}
		});
		ViewGroup.LayoutParams lp = ad.getLayoutParams();
		ad2.setLayoutParams(lp);
		// Reusing the id keeps sibling layout rules that refer to this id pointing at the
		// replacement.
		ad2.setId(ad.getId());
		ad2.setSectionName(sectionName);
		parent.addView(ad2);
		// Registered, so the section's initAds requests it.
		registerAd(ad2);
		unregisterAd(ad);
	}

    /**
     * Falls back in steps: tablet expandable, then sidecar through getNewSidecarAd, then leader
     * banner through getLeaderAd.
     */
    public void swapInterstitialForSidecarFallbackToLeader(final ViewGroup parent, final SidecarAdView ad,
            final View fallbackAdAnchor, final String sectionName) {
        Log.d(TAG, "Removing ad: " + ad.getClass().getName());

        ((ViewGroup) ad.getParent()).removeView(ad);

        final com.renravel.corelib.ads.views.mraid.tablet.ExpandableAdView ad2 =
                new com.renravel.corelib.ads.views.mraid.tablet.ExpandableAdView(ad.getContext());

        ad2.setSectionName(sectionName);
        ad2.addOnAdLoadResultListener(new OnAdLoadResultListener() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "Ad success");
                return;
            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "Ad failure; requesting a sidecar ad (via swapInterstitialForSidecarFallbackToLeader)");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        getNewSidecarAd(parent, ad2, fallbackAdAnchor, ad2.getSectionName());
                    }
                });
            }
        });

        ViewGroup.LayoutParams lp = ad.getLayoutParams();
        ad2.setLayoutParams(lp);
        ad2.setId(ad.getId());
        ad2.setSectionName(sectionName);
        parent.addView(ad2);
        registerAd(ad2);
        unregisterAd(ad);
    }

	/**
	 * Replaces an existing ad with a new ad of the desired type (banner or expandable).
	 * If an expandable ad fails to load, a banner ad is requested instead.
	 * Any other type leaves the existing ad in place.
	 * 
	 * @param parent
	 * @param oldAd
	 * @param desiredAdType
	 * @param sectionName
	 */
	public void swapInterstitialForSectionWithFallback(final ViewGroup parent, final BaseMoceanAdView oldAd,
			MRAIDAdType desiredAdType,
			final String sectionName) {

		// Only BannerAdType and ExpandableAdType are handled. Any other type returns and leaves
		// oldAd in place. If the expandable fails, a banner is built on the main looper and
		// swapped in with the failed expandable as the anchor.
		final BaseMoceanAdView newAd;
		switch (desiredAdType) {
            case BannerAdType:
                // The constant's name() is passed as the zone name, so renaming an MRAIDAdType
                // constant changes the zone requested.
                newAd = new BannerAdView(oldAd.getContext(), desiredAdType.name(), sectionName);
                break;
            case ExpandableAdType:
                newAd = new ExpandableAdView(oldAd.getContext(), desiredAdType.name(), sectionName);
                newAd.addOnAdLoadResultListener(new OnAdLoadResultListener() {

                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Ad success");
                        return;
                    }

                    @Override
                    public void onFailure(String msg) {
                        Log.d(TAG, "Ad failure; requesting an expandable ad (via swapInterstitialForSectionWithFallback)");
                        Handler testRunHandler = new Handler(Looper.getMainLooper());
                        testRunHandler.post(new Runnable() {
                            public void run() {
                                BannerAdView bannerAd = new BannerAdView(oldAd.getContext(), MRAIDAdType.BannerAdType.name(), sectionName);
                                getInstance().initNewAd(parent, bannerAd, newAd);
                            }
                        });
                    }
                });
                break;
            default:
                return;		
        }

		// The size is set before initNewAd, which sizes the layout from the new ad.
		newAd.setAdSize(desiredAdType.size);
		getInstance().initNewAd(parent,newAd,oldAd);
	}

	/**
	 * use this method to get a new mraid banner ad to replace any existing ad of any type
	 * it will remove the old ad before adding the new ad to the parent viewgroup
	 * the old ad will be unregistered whether it is an mraid or an moceanad
	 * @param parent
	 * @param originalAd
	 * @param sectionName
	 */	
	public void getNewBannerAd(final ViewGroup parent, final BaseMoceanAdView originalAd, final String sectionName) {
		try {
			Log.d(TAG, "Removing ad: "+originalAd.getClass().getName());
			((ViewGroup)originalAd.getParent()).removeView(originalAd);

			BannerAdView newAd = new BannerAdView(originalAd.getContext(), originalAd.removeAd());

			try {
				//try to get the layout params from the previous ad to apply them to the new ad
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)originalAd.getLayoutParams();
				lp.topMargin = 0;
				newAd.setLayoutParams(lp);
			} catch(Exception e){
				newAd.setLayoutParams(originalAd.getLayoutParams());
			}
			newAd.setId(originalAd.getId());
			newAd.setSectionName(sectionName);
			parent.addView(newAd);
			unregisterAd(originalAd);
			
			newAd.init();
		} catch (Exception e1) {
			Log.d(TAG, "Exception trying to get new ad:", e1);
		}

	}

    /**
     * use this method to get a new mraid sidecar ad to replace any existing ad of any type
     * it will remove the old ad before adding the new ad to the parent viewgroup
     * the old ad will be unregistered whether it is a sidecar or an mraid or an moceanad
     *
     * @param parent
     * @param originalAd
     * @param fallbackAdAnchor
     *            if sidecar fails, fallback to a leader ad that is added to the parent viewgroup via the fallbackAdAnchor
     * @param sectionName
     */
    public void getNewSidecarAd(final ViewGroup parent, final BaseMoceanAdView originalAd, final View fallbackAdAnchor,
            final String sectionName) {
        try {
            Log.d(TAG, "Removing ad: " + originalAd.getClass().getName());
            ((ViewGroup) originalAd.getParent()).removeView(originalAd);

            final SidecarAdView newAd = new SidecarAdView(originalAd.getContext(), originalAd.removeAd());

            newAd.setSectionName(sectionName);
            newAd.addOnAdLoadResultListener(new OnAdLoadResultListener() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "Ad successful");
                    return;
                }

                @Override
                public void onFailure(String error) {
                    Log.d(TAG, "Ad failure; requesting a leader ad (via getNewSidecarAd)");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            getLeaderAd(parent, newAd, fallbackAdAnchor);
                        }
                    });
                }
            });

            try {
                // try to get the layout params from the previous ad to apply
                // them to the new ad
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) originalAd.getLayoutParams();
                lp.leftMargin = 0;
                newAd.setLayoutParams(lp);
            } catch (Exception e) {
                newAd.setLayoutParams(originalAd.getLayoutParams());
            }
            newAd.setId(originalAd.getId());
            newAd.setSectionName(sectionName);
            parent.addView(newAd);
            unregisterAd(originalAd);

            newAd.init();
        } catch (Exception e1) {
            Log.d(TAG, "Exception trying to get new ad:", e1);
        }
    }

	// used by getNewSidecarAd to fallback on a new leader ad
	protected void getLeaderAd(final ViewGroup parent, final BaseMoceanAdView originalAd, final View fallbackAdAnchor) {
		try {
			Log.d(TAG, "Removing ad: "+originalAd.getClass().getName());
			((ViewGroup)originalAd.getParent()).removeView(originalAd);

			com.renravel.corelib.ads.views.mraid.tablet.BannerAdView newAd = 
				new com.renravel.corelib.ads.views.mraid.tablet.BannerAdView(
						originalAd.getContext(), originalAd.removeAd());
			newAd.setSectionName(originalAd.getSectionName());
			
			newAd.setLayoutParams(fallbackAdAnchor.getLayoutParams());
			newAd.setId(originalAd.getId());
			newAd.setSectionName(originalAd.getSectionName());
			parent.addView(newAd);
			unregisterAd(originalAd);

			newAd.init();
		} catch (Exception e1) {
			Log.d(TAG, "Exception trying to get new ad:", e1);
		}

	}
	
	// this creates a new ad given an existing ad to anchor off of
	public void initNewAd(final ViewGroup parent, final Class<? extends BaseMoceanAdView> newAdClass,
			final View anchor, final Context context, final String sectioName) {
		try {
			final BaseMoceanAdView newAd = newAdClass.getConstructor(Context.class).newInstance(context);
			newAd.setLayoutParams(anchor.getLayoutParams());
			parent.addView(newAd);
			newAd.setSectionName(sectioName);
            newAd.init();
		} catch (Exception e) {
			Log.d(TAG, "Unable to create new ad",e);
		}

	}	

	// this applies a preloaded ad into the existing parent and layout sizes so we can swap ads
	// including the size of the existing and set the ad in place
	public void initNewAd(final ViewGroup parent, 
			final BaseMoceanAdView newAd, final BaseMoceanAdView oldAd) {
		Log.d(TAG, "initNewAd with oldAd");
		Log.d(TAG, "ViewState of oldAd is: "+oldAd.getViewState());
		if (oldAd.getViewState() != AdViewContainer.ViewState.EXPANDED) {
			try {
				newAd.setId(oldAd.getId());
				ViewGroup.LayoutParams lp = oldAd.getLayoutParams();
				try {
					RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams)lp;
					// Every RelativeLayout slot is pinned to the parent's bottom and sized to the
					// new ad. Other params types are only resized. The params object is the old
					// ad's own and is changed in place.
					rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					rlp.height = newAd.getLayoutSizeY();
					rlp.width = newAd.getLayoutSizeX();
					newAd.setLayoutParams(rlp);
				} catch (ClassCastException cce) {
					lp.height = newAd.getLayoutSizeY();
					lp.width = newAd.getLayoutSizeX();
					newAd.setLayoutParams(lp);

				}

				// removes existing ad from layout
				parent.removeView(oldAd);
				unregisterAd(oldAd);
				oldAd.stop();
				parent.addView(newAd);
                newAd.init();
			} catch (Exception e) {
				Log.d(TAG, "Unable to create new ad",e);
			}
		}
	}

	// this creates a new ad with the old ad's zone and section, and puts it in the old ad's place
	// with the new ad's layout size
	public BaseMoceanAdView initNewAd(final ViewGroup parent, BaseMoceanAdView oldAd) {
		Log.d(TAG, "initNewAd");
		Log.d(TAG, "ViewState of oldAd is: "+oldAd.getViewState());
		if (oldAd.getViewState() != AdViewContainer.ViewState.EXPANDED) {
			try {
				final BaseMoceanAdView newAd = new BaseMoceanAdView(parent.getContext(), oldAd.getAdZoneName(),
				        oldAd.getSectionName());

				newAd.setId(oldAd.getId());
				ViewGroup.LayoutParams lp = oldAd.getLayoutParams();
				lp.height = newAd.getLayoutSizeY();
				lp.width = newAd.getLayoutSizeX();
				newAd.setLayoutParams(lp);

				newAd.setAdSize(oldAd.getAdSize());
				// removes existing ad from layout
				parent.removeView(oldAd);
				unregisterAd(oldAd);
				oldAd.stop();
				parent.addView(newAd);
                newAd.init();
				oldAd = newAd;
			} catch (Exception e) {
				Log.d(TAG, "Unable to create new ad",e);
				oldAd = null;
			}

		}
		return oldAd;
	}
	
	/**
	 * If the handler was never set, has been collected, or is not an OnAdClickListener, the
	 * exception is swallowed and the click is not reported.
	 */
	protected void registerAdClick(ClickThruType type) {
		try {
			((OnAdClickListener)clickListener.get()).onAdClick(type);
		} catch (Exception e) {
			// if it isn't here, then they don't want to know about it.
		}
        
    }

	/**
	 * Counts dead entries too until cleanUpAds runs.
	 */
	public int getCount() {
		return currentAds.size();
	}

	/**
	 * Counts only live ads. A null section gives 0.
	 */
	public int getCount(String sectionname) {
		int count = 0;
		if (sectionname != null) {
			for (WeakReference<Initable> ref : currentAds) {
				Initable ad = ref.get();
				if (ad != null  && ad.getSectionName().equals(sectionname)) {
					count++;
				}
			}
		}
		return count;		
	}

}
