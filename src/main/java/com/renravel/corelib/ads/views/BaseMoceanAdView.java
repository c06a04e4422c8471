package com.renravel.corelib.ads.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.renravel.ZBiMASTAdView.ZBiMASTAdDelegate;
import com.renravel.ZBiMASTAdView.ZBiMASTAdView;
import com.renravel.corelib.DeviceUuidFactory;
import com.renravel.corelib.R;
import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.AdManagerAbstractor;
import com.renravel.corelib.ads.interfaces.Initable;
import com.renravel.corelib.ads.interfaces.OnAdLoadResultListener;
import com.renravel.corelib.ads.interfaces.OnInitListener;
import com.renravel.corelib.ads.utilities.AdSize;
import com.renravel.zbi.activities.AdActivity;
import com.renravel.zbi.activities.MicrositeActivity;
import com.renravel.zbi.activities.VideoActivity;
import com.renravel.zbi.utilities.HttpRedirectResolver;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * An MRAID ad view whose request parameters and size come from the AdManager configuration for its
 * zone and section. Any setter that changes those inputs sets requireSetup, and the next init()
 * reapplies them. Load results reach listeners only through onAdViewable and onDownloadError.
 */
public class BaseMoceanAdView extends ZBiMASTAdView implements Initable, OnInitListener, ZBiMASTAdDelegate.AdDownloadEventHandler, ZBiMASTAdDelegate.RichmediaEventHandler, ZBiMASTAdDelegate.AdActivityEventHandler {

    private static final String TAG = BaseMoceanAdView.class.getSimpleName();
    protected List<OnAdLoadResultListener> onAdLoadResultListeners;
    protected String sectionName;
    /**
     * Stays true until setup() completes. setup() clears it only in its last steps, so a missing
     * configuration leaves it set and the next init() tries again.
     */
    protected boolean requireSetup = true;
    protected static int sDefaultLogLevel = Log.VERBOSE;

    /** The ad zone name. */
    protected String adZoneName = null;

    /**
     ********************************************** Ctors and init
     ******************************************
     */

    /**
     * Instantiates a new base mocean ad view. This ctor is used
     * programatically.
     * 
     * @param context
     *            the context
     */
    public BaseMoceanAdView(Context context) {
        // Does not call setup(). requireSetup is still true, so the first init() runs it.
        super(context);
        initScreenDimensions();
    }

    /**
     * Instantiates a new base mocean ad view. This ctor is used from within
     * XML.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public BaseMoceanAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Screen metrics must be read first, since setup() scales sizes by screenDensity and picks
        // them by orientation. parseAttrs must also precede setup() so the attribute sizes exist.
        initScreenDimensions();
        parseAttrs(attrs);
        setup();
    }

    /**
     * Instantiates a new base mocean ad view. This ctor is used from within
     * XML.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param defStyle
     *            the value from a style to apply to this View.
     */
    public BaseMoceanAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScreenDimensions();
        parseAttrs(attrs);
        setup();
    }

    /**
     * Instantiates a new base mocean ad view. This ctor is used from within
     * XML.
     * 
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     * @param isFullScreen
     *            whether the ad view is full screen
     */
    public BaseMoceanAdView(Context context, AttributeSet attrs, boolean isFullScreen) {
        super(context, attrs, isFullScreen);
        initScreenDimensions();
        parseAttrs(attrs);
        setup();
    }

    /**
     * Instantiates a new base mocean ad view in the same style as another.
     * 
     * @param context
     *            the context
     * @param ad
     *            the ad from which to re-use parameters
     */
    public BaseMoceanAdView(Context context, BaseMoceanAdView ad) {
        super(context);
        initScreenDimensions();
        setup(ad);
    }

    /**
     * Instantiates a new base mocean ad view for the given site and zone. This
     * ctor is used programatically.
     * 
     * @param context
     *            the context
     * @param site
     *            the site id
     * @param zone
     *            the zone id
     */
    public BaseMoceanAdView(Context context, Integer site, Integer zone) {
        super(context, site, zone);
        initScreenDimensions();
        setup();
    }

    /**
     * Instantiates a new base mocean ad view. This ctor is used
     * programatically.
     * 
     * @param context
     *            the context
     */
    public BaseMoceanAdView(Context context, String adZoneName, String sectionName) {
        // Does not call setup(). Both setters leave requireSetup true, so the first init() builds
        // the request.
        super(context);
        initScreenDimensions();
        this.setAdZoneName(adZoneName);
        this.setSectionName(sectionName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renravel.corelib.ads.interfaces.Initable#init()
     */
    @Override
    public void init() {
        // The request must be built by setup() before onInit() runs and before update() asks for
        // an ad.
        if (this.requireSetup) {
            setup();
        }
        onInit();
        update();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.renravel.corelib.ads.interfaces.OnInitListener#onInit()
     */
    @Override
    public void onInit() {

    }

    /**
     * On setup.
     */
    protected void onSetup() {

    }

    /** The screen width. */
    protected int screenWidth;

    /** The screen height. */
    protected int screenHeight;

    /** The screen orientation. */
    protected int screenOrientation;

    /** The screen density. */
    protected float screenDensity;

    /**
     * Inits the screen dimensions.
     */
    protected void initScreenDimensions() {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        screenDensity = dm.density;
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // Read once. Nothing here refreshes it on rotation, so size selection follows the
        // orientation at construction.
        screenOrientation = getContext().getResources().getConfiguration().orientation;
        Log.d(TAG, String.format("Setting density %1$f, width %2$d, height %3$d, and orientation %4$s", screenDensity,
                screenWidth, screenHeight, screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape"
                        : "portrait"));
        // Before layout these are typically 0.
        Log.d(TAG, String.format("View width %1$d, height %2$d", this.getWidth(), this.getHeight()));
    }

    /**
     * Missing config.
     */
    protected void missingConfig() {
        notifyFailure("No valid configuration found");
    }

    protected final void setup(BaseMoceanAdView reusedAd) {
        // A property missing from the other ad's request becomes 0. That is a non-null id, so
        // setup() will not fall back to the configured "SiteId" or "ZoneId".
        adSiteId = reusedAd.getAdRequest().getProperty("site", Integer.valueOf(0));
        adZoneId = reusedAd.getAdRequest().getProperty("zone", Integer.valueOf(0));
        // copy the layout params from the previous ad view
        this.setLayoutParams(reusedAd.getLayoutParams());
        setup();
    }

    /** The config. */
    protected HashMap<?, ?> config;

    /**
     * Sets up the ad request and layout from the configuration.
     */
    protected void setup() {
        Log.d(TAG, "setup");

        // The lookup uses getAdZoneName(): the adZoneName field, else the ad type's name. A null
        // result is tolerated only where an explicit site or zone id stands in for
        // the missing value.
        this.config = AdManager.getInstance().configForZoneNameAndSection(this.getAdZoneName(), this.sectionName);
        setUpdateTime(0);
        // An explicit site id takes precedence over the configuration's "SiteId". A missing
        // configuration fails setup only when no id was set. The configured value goes through
        // Integer.parseInt, so a missing key or non-numeric text throws.
        if(this.adSiteId == null)
        {
            if (this.config == null) {
                // Reports the failure to listeners and returns before anything else is configured,
                // leaving requireSetup set.
                missingConfig();
                return;
            }
            getAdRequest().setProperty("site", Integer.parseInt(config.get("SiteId").toString()));
        }
        else
        {
            getAdRequest().setProperty("site", this.adSiteId);
        }

        // Same rule for the zone id and "ZoneId".
        if(this.adZoneId == null)
        {
            if (this.config == null && adZoneId == null) {
                missingConfig();
                return;
            }
            getAdRequest().setProperty("zone", Integer.parseInt(config.get("ZoneId").toString()));
        }
        else
        {
            getAdRequest().setProperty("zone", this.adZoneId);
        }

        getAdRequest().setProperty("section", this.sectionName);
        getAdRequest().setProperty("appname", AdManager.getInstance().packageName);

        // In the XML constructors this runs after parseAttrs, so configured sizes replace the
        // portrait and landscape sizes from the layout attributes.
        if (this.config != null) {
            if (this.config.get("PortraitSize") != null) {
                this.setAdPortraitSize((String) this.config.get("PortraitSize"));
            }
            if (this.config.get("LandscapeSize") != null) {
                this.setAdLandscapeSize((String) this.config.get("LandscapeSize"));
            }
        }

        // Requested and minimum sizes are both taken from the ad type's size, so they always
        // match.
        getAdRequest().setProperty("size_x", Integer.valueOf(this.getAdType().size.getWidth()));
        getAdRequest().setProperty("size_y", Integer.valueOf(this.getAdType().size.getHeight()));
        getAdRequest().setProperty("min_size_x", Integer.valueOf(this.getAdType().size.getWidth()));
        getAdRequest().setProperty("min_size_y", Integer.valueOf(this.getAdType().size.getHeight()));

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        setLocationDetection(AdManager.getInstance().useLocation());
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setBackgroundColor(Color.TRANSPARENT);
        // These are pixel sizes. For a 320x50 size at density 2.0 the minimum is 640x100.
        setMinimumWidth(this.getLayoutSizeX());
        setMinimumHeight(this.getLayoutSizeY());

        // site and zone ids may be set without any configuration
        Object testConfig = this.config != null ? this.config.get("OfflineAdImage") : null;
        if (testConfig != null) {
            String defaultImageName = testConfig.toString();
            int defaultImage = this.getContext()
                    .getResources()
                    .getIdentifier(defaultImageName, "drawable", this.getContext().getPackageName());
            if (defaultImage != 0) {
                this.setDefaultImageResource(defaultImage);
            }
        }
        getAdDelegate().setAdDownloadHandler(this);
        getAdDelegate().setAdActivityEventHandler(this);
        // Existing params must be RelativeLayout.LayoutParams or null. Existing ones are resized
        // in place; otherwise new ones are created.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) this.getLayoutParams();
        if (params != null) {
            params.height = this.getLayoutSizeY();
            params.width = this.getLayoutSizeX();
        } else {
            params = new RelativeLayout.LayoutParams(this.getLayoutSizeX(), this.getLayoutSizeY());
        }
        Log.d(TAG, "params.height = " + params.height + ", params.width = " + params.width);
        this.setLayoutParams(params);
        // Consumes only ACTION_MOVE, so drags never reach the web content while taps and other
        // events pass through.
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
        // Registration is skipped when no manager has been set.
        if(AdManagerAbstractor.manager != null)
        {
            AdManagerAbstractor.manager.registerAd(this);
        }
        this.requireSetup = false;
        onSetup();
    }

    /**
     * Initialize a fallback ad in case this one fails to load. Also initializes
     * a delegate to handle the failure of the fallback ad.
     * 
     * @param fallbackAd
     *            the fallback ad
     */
    public void initializeFallbackAd(final BaseMoceanAdView fallbackAd) {
        final BaseMoceanAdView currentAd = this;
        this.addOnAdLoadResultListener(new OnAdLoadResultListener() {

            @Override
            public void onSuccess() {
                Log.d(TAG, "Ad success");
            }

            @Override
            public void onFailure(String error) {
                Log.d(TAG, "Ad failure; requesting a fallback ad (via initializeFallbackAd)");
                // View hierarchy changes must run on the main thread. Posting also defers them
                // until notifyFailure has finished walking the listener list. This runnable clears
                // that list, and clearing it during the walk would throw
                // ConcurrentModificationException.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fallback inherits this ad's section only when it has none of its
                        // own.
                        if (fallbackAd.getSectionName() == null) {
                            fallbackAd.setSectionName(currentAd.getSectionName());
                        }
                        AdManager.getInstance().unregisterAd(currentAd);
                        AdManager.getInstance().registerAd(fallbackAd);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentAd.getLayoutParams();
                        // Layout params are carried over only when both views already have some.
                        // Otherwise the fallback keeps its own.
                        if ((params != null) && (fallbackAd.getLayoutParams() != null)) {
                            fallbackAd.setLayoutParams(params);
                        }
                        // Dropping this ad's listeners keeps a later failure from starting a
                        // second swap.
                        currentAd.resetOnAdLoadResultListeners();
                        // Requires the current ad to still be attached to a parent ViewGroup when
                        // this runs.
                        ViewGroup parent = (ViewGroup) currentAd.getParent();
                        parent.removeView(currentAd);
                        parent.addView(fallbackAd);
                        // setup() runs after the view is added, so the fallback's configuration,
                        // size and registration are applied in its new place.
                        fallbackAd.setup();
                    }
                });
            }
        });
    }

    /**
     ********************************************** XML parsing methods
     ******************************************
     */

    protected static final String MOCEAN_ERROR_INVALID_PARAMS = "invalid params";

    protected static final String MOCEAN_ERROR_EMPTY_RESPONSE = "empty server response";

    /**
     * Parses the Mocean Ad specific attributes from the attribute set.
     * 
     * @param attrs
     *            the attrs
     */
    protected void parseAttrs(AttributeSet attrs) {
        Log.d(TAG, "Parsing attributes");

        TypedArray styledAttrs = this.getContext().obtainStyledAttributes(attrs, R.styleable.BaseMoceanAdView);

        String adPortraitSize = styledAttrs.getString(R.styleable.BaseMoceanAdView_adPortraitSize);
        this.setAdPortraitSize(adPortraitSize);

        String adLandscapeSize = styledAttrs.getString(R.styleable.BaseMoceanAdView_adLandscapeSize);
        this.setAdLandscapeSize(adLandscapeSize);

        String adMinimumPortraitSize = styledAttrs.getString(R.styleable.BaseMoceanAdView_adMinimumPortraitSize);
        this.setAdMinimumPortraitSize(adMinimumPortraitSize);

        String adMinimumLandscapeSize = styledAttrs.getString(R.styleable.BaseMoceanAdView_adMinimumLandscapeSize);
        this.setAdMinimumLandscapeSize(adMinimumLandscapeSize);

        String adSize = styledAttrs.getString(R.styleable.BaseMoceanAdView_mocean_adSize);
        this.setAdSize(adSize);

        String adMinimumSize = styledAttrs.getString(R.styleable.BaseMoceanAdView_adMinimumSize);
        this.setAdMinimumSize(adMinimumSize);

        // -1 marks an absent attribute. Zero and larger values are applied.
        int adWidth = styledAttrs.getInt(R.styleable.BaseMoceanAdView_adWidth, -1);
        if (adWidth > -1) {
            this.setAdWidth(adWidth);
        }
        int adHeight = styledAttrs.getInt(R.styleable.BaseMoceanAdView_adHeight, -1);
        if (adHeight > -1) {
            this.setAdHeight(adHeight);
        }

        // getPositionDescription can fail, so the error message falls back to this text.
        String lineInfo = "<unknown line number>";
        try {
            lineInfo = styledAttrs.getPositionDescription();
        } catch (Exception e) {
            // ignore, keep the default description
        }
        String adZoneName = styledAttrs.getString(R.styleable.BaseMoceanAdView_adZoneName);
        // Throws only when the attribute is absent and getAdZoneName() also yields null. The field
        // is assigned directly, even to null, bypassing setAdZoneName().
        if ((adZoneName == null) && (this.getAdZoneName() == null)) {
            throw new RuntimeException(lineInfo + ": You must supply an 'adZoneName' attribute.");
        } else {
            Log.d(TAG, "adZoneName: " + adZoneName);
            this.adZoneName = adZoneName;
        }

        String section = styledAttrs.getString(R.styleable.BaseMoceanAdView_adSection);
        if (section != null) {
            Log.d(TAG, "sectionName: " + section);
            sectionName = section;
        }

        // Returns the TypedArray to the framework and must come after the last read.
        styledAttrs.recycle();
    }

    /**
     * On ad redirect resolved.
     * 
     * @param uri
     *            the uri
     */
    protected void onAdRedirectResolved(Uri uri) {
        try {
            String scheme = uri.getScheme();
            String url = uri.toString();
            // Placeholders in the URL are replaced before dispatch: __UDID__ by the device id and
            // __FROMAPP__ by the package name.
            url = url.replace(UDID_REPLACEMENT_STRING, (new DeviceUuidFactory(this.getContext())).getDeviceUuid()
                    .toString());
            url = url.replace(FROMAPP_REPLACEMENT_STRING, AdManager.getInstance().packageName);
            // Most branches cast the context to Activity. With any other context the cast throws,
            // and the click is only logged.
            Intent i;
            // A null scheme throws here and is logged by the catch below. Schemes not listed are
            // ignored.
            if (scheme.equals("http")) {
                i = new Intent(this.getContext(), MicrositeActivity.class);
                i.putExtra(MicrositeActivity.EXTRA_URI, Uri.parse(url));
                i.putExtra(MicrositeActivity.EXTRA_ALLOW_BROWSING, true);
                ((Activity) this.getContext()).startActivityForResult(i, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            } else if (scheme.equals("zzbrowser")) {
                url = url.replace("zzbrowser", "http");
                // Opened through a chooser outside the app, unlike http links, which open in
                // MicrositeActivity.
                i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                this.getContext().startActivity(Intent.createChooser(i, "View Link"));
            } else if (scheme.equals("zzbrandblast")) {
                url = url.replace("zzbrandblast", "http");
                i = new Intent(this.getContext(), MicrositeActivity.class);
                i.putExtra(MicrositeActivity.EXTRA_URI, Uri.parse(url));
                i.putExtra(MicrositeActivity.EXTRA_ALLOW_BROWSING, true);
                ((Activity) this.getContext()).startActivityForResult(i, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            } else if (scheme.equals("zzvideo")) {
                url = url.replace("zzvideo", "http");
                i = new Intent(this.getContext(), VideoActivity.class);
                i.putExtra(VideoActivity.EXTRA_VIDEO_URL, url);
                ((Activity) this.getContext()).startActivityForResult(i, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            } else if (scheme.equals("mailto")) {
                i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                ((Activity) this.getContext()).startActivityForResult(Intent.createChooser(i, "View link"), AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            } else if (scheme.equals("tel")) {
                i = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse(url));
                ((Activity) this.getContext()).startActivityForResult(i, AdActivity.REQUEST_CODE_WAS_BACKGROUNDED);
            }
        } catch (Exception e) {
            Log.d(TAG, "Problem dealing with ad click:", e);
        }
    }

    /** The ad width. */
    protected Integer adWidth;

    /** The ad height. */
    protected Integer adHeight;

    /** The ad size. */
    protected AdSize adSize;

    /** The portrait ad size. */
    protected AdSize adPortraitSize;

    /** The landscape ad size. */
    protected AdSize adLandscapeSize;

    /** The minimum ad size. */
    protected AdSize adMinimumSize;

    /** The minimum portrait ad size. */
    protected AdSize adMinimumPortraitSize;

    /** The minimum landscape ad size. */
    protected AdSize adMinimumLandscapeSize;

    /**
     * Gets the ad width.
     * 
     * @return the ad width
     */
    public Integer getAdWidth() {
        return adWidth;
    }

    /**
     * Sets the ad width.
     * 
     * @param adWidth
     *            the new ad width
     */
    public void setAdWidth(Integer adWidth) {
        this.adWidth = adWidth;
        this.requireSetup = true;
    }

    /**
     * Gets the ad height.
     * 
     * @return the ad height
     */
    public Integer getAdHeight() {
        return adHeight;
    }

    /**
     * Sets the ad height.
     * 
     * @param adHeight
     *            the new ad height
     */
    public void setAdHeight(Integer adHeight) {
        this.adHeight = adHeight;
        this.requireSetup = true;
    }

    /**
     * Sets the ad size.
     * 
     * @param adSize
     *            the new ad size
     */
    public void setAdSize(String adSize) {
        this.adSize = AdSize.parse(adSize);
        this.requireSetup = true;
    }

    /**
     * Sets the ad size.
     * 
     * @param adSize
     *            the new ad size
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        this.requireSetup = true;
    }

    /**
     * Gets the portrait ad size.
     * 
     * @return the portrait ad size
     */
    public AdSize getAdPortraitSize() {
        return adPortraitSize;
    }

    /**
     * Sets the portrait ad size.
     * 
     * @param adPortraitSize
     *            the new ad portrait size
     */
    public void setAdPortraitSize(String adPortraitSize) {
        this.adPortraitSize = AdSize.parse(adPortraitSize);
        this.requireSetup = true;
    }

    /**
     * Sets the portrait ad size.
     * 
     * @param adPortraitSize
     *            the new ad portrait size
     */
    public void setAdPortraitSize(AdSize adPortraitSize) {
        this.adPortraitSize = adPortraitSize;
        this.requireSetup = true;
    }

    /**
     * Gets the landscape ad size.
     * 
     * @return the landscape ad size
     */
    public AdSize getAdLandscapeSize() {
        return adLandscapeSize;
    }

    /**
     * Sets the landscape ad size.
     * 
     * @param adLandscapeSize
     *            the new ad landscape size
     */
    public void setAdLandscapeSize(String adLandscapeSize) {
        this.adLandscapeSize = AdSize.parse(adLandscapeSize);
        this.requireSetup = true;
    }

    /**
     * Sets the landscape ad size.
     * 
     * @param adLandscapeSize
     *            the new ad landscape size
     */
    public void setAdLandscapeSize(AdSize adLandscapeSize) {
        this.adLandscapeSize = adLandscapeSize;
        this.requireSetup = true;
    }

    /**
     * Gets the minimum portrait ad size.
     * 
     * @return the minimum portrait ad size
     */
    public AdSize getAdMinimumPortraitSize() {
        return adMinimumPortraitSize;
    }

    /**
     * Sets the minimum portrait ad size.
     * 
     * @param adMinimumPortraitSize
     *            the new ad minimum portrait size
     */
    public void setAdMinimumPortraitSize(String adMinimumPortraitSize) {
        this.adMinimumPortraitSize = AdSize.parse(adMinimumPortraitSize);
        this.requireSetup = true;
    }

    /**
     * Sets the minimum portrait ad size.
     * 
     * @param adMinimumPortraitSize
     *            the new ad minimum portrait size
     */
    public void setAdMinimumPortraitSize(AdSize adMinimumPortraitSize) {
        this.adMinimumPortraitSize = adMinimumPortraitSize;
        this.requireSetup = true;
    }

    /**
     * Gets the minimum landscape ad size.
     * 
     * @return the minimum landscape ad size
     */
    public AdSize getAdMinimumLandscapeSize() {
        return adMinimumLandscapeSize;
    }

    /**
     * Sets the minimum landscape ad size.
     * 
     * @param adMinimumLandscapeSize
     *            the new ad minimum landscape size
     */
    public void setAdMinimumLandscapeSize(String adMinimumLandscapeSize) {
        this.adMinimumLandscapeSize = AdSize.parse(adMinimumLandscapeSize);
        this.requireSetup = true;
    }

    /**
     * Sets the minimum landscape ad size.
     * 
     * @param adMinimumLandscapeSize
     *            the new ad minimum landscape size
     */
    public void setAdMinimumLandscapeSize(AdSize adMinimumLandscapeSize) {
        this.adMinimumLandscapeSize = adMinimumLandscapeSize;
        this.requireSetup = true;
    }

    /**
     * Gets the minimum ad size.
     * 
     * @return the ad minimum size
     */
    public AdSize getAdMinSize() {
        return adMinimumSize;
    }

    /**
     * Sets the minimum ad size.
     * 
     * @param adMinimumSize
     *            the new ad minimum size
     */
    public void setAdMinimumSize(String adMinimumSize) {
        this.adMinimumSize = AdSize.parse(adMinimumSize);
        this.requireSetup = true;
    }

    /**
     ********************************************** Listener Notification Methods
     ******************************************
     */

    /**
     * Notifies listeners that the ad failed to load.
     */
    @SuppressWarnings("boxing")
    protected void notifyFailure(String s) {
        Log.d(TAG, "notifyFailure: " + s);

        // The subclass hook runs before any listener is told.
        this.onAdFailure(s);

        List<OnAdLoadResultListener> onAdLoadResultListeners = this.getOnAdLoadResultListeners();
        // This iterates the live list, so listeners must not add or remove listeners
        // synchronously. The fallback listeners post their changes instead. Only
        // NullPointerException is caught, so a listener failing that way does not stop the rest,
        // while other exceptions propagate.
        for (OnAdLoadResultListener listener : onAdLoadResultListeners) {
            Log.d(TAG, "Notifying failure listener");
            try {
                listener.onFailure(s);
            } catch (NullPointerException e) {
                Log.w(TAG, "Listener is null or not valid", e);
            }
        }
    }

    /**
     * Notifies listeners that the ad loaded successfully.
     */
    @SuppressWarnings("boxing")
    protected void notifySuccess() {
        Log.d(TAG, "notifySuccess");

        // As in notifyFailure, the subclass hook runs first and the listeners are walked over the
        // live list.
        this.onAdSuccess();

        List<OnAdLoadResultListener> onAdLoadResultListeners = this.getOnAdLoadResultListeners();
        for (OnAdLoadResultListener listener : onAdLoadResultListeners) {
            Log.d(TAG, "Notifying success listener");
            try {
                listener.onSuccess();
            } catch (NullPointerException e) {
                Log.w(TAG, "Listener is null or not valid", e);
            }
        }
    }

    /**
     * On ad success.
     */
    protected void onAdSuccess() {

    }

    /**
     * On ad failure.
     * 
     * @param s
     *            the error message
     */
    protected void onAdFailure(String s) {

    }

    /**
     * Gets the on ad load result listeners.
     * 
     * @return the on ad load result listeners
     */
    public List<OnAdLoadResultListener> getOnAdLoadResultListeners() {
        // Returns the live list, created on first use. Callers that change it change which
        // listeners get notified.
        initOnAdLoadListeners();
        return onAdLoadResultListeners;
    }

    /**
     * Adds an OnAdLoadResultListener.
     * 
     * @param onAdLoadResultListener
     *            the OnAdLoadResultListener
     */
    public void addOnAdLoadResultListener(OnAdLoadResultListener onAdLoadResultListener) {
        initOnAdLoadListeners();
        // Duplicates are allowed, and each entry is notified separately.
        this.onAdLoadResultListeners.add(onAdLoadResultListener);
    }

    public void resetOnAdLoadResultListeners() {
        initOnAdLoadListeners();
        this.onAdLoadResultListeners.clear();
    }

    /**
     * Prepares the array of OnAdLoadResultListeners.
     */
    private void initOnAdLoadListeners() {
        if (this.onAdLoadResultListeners == null) {
            this.onAdLoadResultListeners = new ArrayList<OnAdLoadResultListener>();
        }
    }

    /**
     ********************************************** Dimension Methods
     ******************************************
     */

    /**
     * Gets the size x.
     * 
     * @return the size x
     */
    public int getSizeX() {
        // Width precedence is the orientation-specific size, then getAdSize() (the set size, else
        // the ad type's), then adWidth. If all of them are null, unboxing adWidth throws
        // NullPointerException. The orientation is the one captured at construction.
        return (this.screenOrientation == Configuration.ORIENTATION_PORTRAIT) && (this.adPortraitSize != null) ? this.adPortraitSize.getWidth()
                : (this.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) && (this.adLandscapeSize != null) ? this.adLandscapeSize.getWidth()
                        : this.getAdSize() != null ? this.getAdSize().getWidth() : this.adWidth;
    }

    /**
     * Gets the size y.
     * 
     * @return the size y
     */
    public int getSizeY() {
        // Same precedence as getSizeX() for the height, ending with adHeight.
        return (this.screenOrientation == Configuration.ORIENTATION_PORTRAIT) && (this.adPortraitSize != null) ? this.adPortraitSize.getHeight()
                : (this.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) && (this.adLandscapeSize != null) ? this.adLandscapeSize.getHeight()
                        : this.getAdSize() != null ? this.getAdSize().getHeight() : this.adHeight;
    }

    /**
     * Gets the scaled size x.
     * 
     * @return the scaled size x
     */
    public int getScaledSizeX() {
        // Converts the size to pixels, truncating: 50 * 2.625 = 131.25 becomes 131. getLayoutSizeX
        // and getLayoutSizeY compute the same values.
        int result = (int) (this.getSizeX() * screenDensity);
        Log.d(TAG, "Scaled size X: " + result);
        return result;
    }

    /**
     * Gets the scaled size y.
     * 
     * @return the scaled size y
     */
    public int getScaledSizeY() {
        int result = (int) (this.getSizeY() * screenDensity);
        Log.d(TAG, "Scaled size Y: " + result);
        return result;
    }

    /**
     * Gets the layout size x.
     * 
     * @return the layout size x
     */
    public int getLayoutSizeX() {
        int result = (int) (this.getSizeX() * screenDensity);
        Log.d(TAG, "Layout size X: " + result);
        return result;
    }

    /**
     * Gets the layout size y.
     * 
     * @return the layout size y
     */
    public int getLayoutSizeY() {
        int result = (int) (this.getSizeY() * screenDensity);
        Log.d(TAG, "Layout size Y: " + result);
        return result;
    }

    /**
     * Gets the adjusted height.
     * 
     * @return the adjusted height
     */
    public int getAdjustedHeight() {
        // Screen height minus 50 density-independent pixels. For example, 1920 - round(50 * 3.0) =
        // 1770.
        return this.screenHeight - Math.round(50.0F * this.screenDensity);
    }

    /**
     ********************************************** Accessor Methods
     ******************************************
     */

    /**
     * Gets the ad architecture type.
     * 
     * @return the ad architecture type
     */
    public final AdManager.MoceanAdType getAdArchType() {
        return AdManager.MoceanAdType.MRAIDAdType;
    }

    /**
     * Gets the adZoneName
     * 
     * @return the ad zone name
     */
    public String getAdZoneName() {
        // The zone set by setAdZoneName() or the adZoneName attribute, else the ad type's name.
        return this.adZoneName != null ? this.adZoneName : this.getAdType().name();
    }

    /**
     * Gets the ad size.
     * 
     * @return the ad size
     */
    public AdSize getAdSize() {
        // The size set by setAdSize(), else the ad type's size.
        return this.adSize != null ? this.adSize : this.getAdType().size;
    }

    /**
     * Gets the ad type.
     * 
     * @return the ad type
     */
    public AdManager.MRAIDAdType getAdType() {
        return AdManager.MRAIDAdType.DefaultAdType;
    }

    /**
     * Sets the default log level.
     * 
     * @param logLevel
     *            the new default log level
     */
    public static void setDefaultLogLevel(int logLevel) {
        BaseMoceanAdView.sDefaultLogLevel = logLevel;
    }

    /**
     * Sets the ad zone name. Requires that the library be restarted.
     * 
     * @param adZoneName
     *            the new ad zone name
     */
    public void setAdZoneName(String adZoneName) {
        this.adZoneName = adZoneName;
        this.requireSetup = true;
    }

    /**
     * Set the section name.
     * 
     * @param section
     *            the section to retrieve ad for
     */
    @Override
    public void setSectionName(String section) {
        this.sectionName = section;
        this.requireSetup = true;
    }

    /**
     * Gets the section name.
     * 
     * @return the section name
     */
    @Override
    public String getSectionName() {
        return this.sectionName;
    }

    protected Integer adZoneId;
    protected Integer adSiteId;

    /**
     * Sets the ad zone Id. Requires that the library be restarted.
     * 
     * @param adZoneId
     *            the new ad zone Id
     */
    public void setAdZoneId(Integer adZoneId) {
        this.adZoneId = adZoneId;
        this.requireSetup = true;
    }

    public Integer getAdZoneId() {
        return this.adZoneId;
    }

    /**
     * Sets the ad site Id. Requires that the library be restarted.
     * 
     * @param adSiteId
     *            the new SiteId
     */
    public void setAdSiteId(Integer adSiteId) {
        this.adSiteId = adSiteId;
        this.requireSetup = true;
    }

    public Integer getAdSiteId() {
        return this.adSiteId;
    }

    /**
     ****************************************** Javascript/HTML Generation
     ********************************
     */
    /** Replacement string for UDID. */
    protected static final String UDID_REPLACEMENT_STRING = "__UDID__";

    /** Replacement string for FROMAPP. */
    protected static final String FROMAPP_REPLACEMENT_STRING = "__FROMAPP__";

    static void callHiddenWebViewMethod(WebView webview, String name) {
        try {
            // getMethod finds only public methods. Any failure, including a method absent on this
            // platform version, is silently ignored.
            Method method = WebView.class.getMethod(name);
            method.invoke(webview);
        } catch (Exception e) {
            // maybe it just doesn't exist
        }
    }

    public void adjustPriorViewUp() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requires the parent to be a RelativeLayout and the neighbour to have
                    // RelativeLayout params. Any failure is caught and logged below.
                    RelativeLayout parent = (RelativeLayout) BaseMoceanAdView.this.getParent();
                    int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getChildAt(i);
                        // Matches by id, so every child sharing this view's id is treated as this
                        // ad.
                        if (child.getId() == BaseMoceanAdView.this.getId()) {
                            // Walks backwards past other ad views to the nearest earlier sibling
                            // that is not an ad. If none exists, getChildAt returns null and the
                            // resulting exception is caught below.
                            int j = 1;
                            View view = parent.getChildAt(i - j);
                            while (view instanceof BaseMoceanAdView) {
                                Log.d(TAG, "View class: " + view.getClass().getName());
                                j++;
                                view = parent.getChildAt(i - j);
                            }
                            Log.d(TAG, "To move class up named: " + view.getClass().getName());
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            int h = BaseMoceanAdView.this.getSizeY();
                            int w = BaseMoceanAdView.this.getSizeX();
                            // Lifts the neighbour by the ad's height when the ad is stretched to
                            // the full screen width. For example, screenWidth 1080 and a 320x50 ad
                            // give 1080 * 50 / 320 = 168.75, rounded to 169 px.
                            params.bottomMargin = (int) Math.round((double) BaseMoceanAdView.this.screenWidth * h / w);
                            Log.d(TAG, "h = " + h + ", w = " + w + ", bottomMargin = " + params.bottomMargin);
                            view.setLayoutParams(params);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to move neighboring child up", e);
                }
            }
        });
    }

    public void adjustPriorViewDown() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    RelativeLayout parent = (RelativeLayout) BaseMoceanAdView.this.getParent();
                    int childCount = parent.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getChildAt(i);
                        if (child.getId() == BaseMoceanAdView.this.getId()) {
                            int j = 1;
                            View view = parent.getChildAt(i - j);
                            while (view instanceof BaseMoceanAdView) {
                                Log.d(TAG, "View class: " + view.getClass().getName());
                                j++;
                                view = parent.getChildAt(i - j);
                            }
                            Log.d(TAG, "To move class up named: " + view.getClass().getName());
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            // Reverses adjustPriorViewUp by clearing the bottom margin of the same
                            // neighbour.
                            params.bottomMargin = 0;
                            view.setLayoutParams(params);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Unable to move neighboring child down", e);
                }
            }
        });
    }

    @Override
    public void close() {

    }

    public BaseMoceanAdView removeAd() {
        if (this.getParent() instanceof ViewGroup) ((ViewGroup) this.getParent()).removeView(this);
        return this;
    }

    protected void calculatePreviewDimensions() {

    }

    public void initializeFallbackAd(Context context,
            View fallbackAdAnchor,
            ViewGroup fallbackViewGroup,
            Class<? extends BaseMoceanAdView> fallbackAdClass) {
        // When any required argument is null, no listener is installed and a failed load gets no
        // fallback.
        if ((context != null) && (fallbackViewGroup != null) && (fallbackAdClass != null)) {
            // The new ad is anchored to this view unless another anchor is given.
            final View anchor = (fallbackAdAnchor != null ? fallbackAdAnchor : this);
            final BaseMoceanAdView currentAd = this;
            this.addOnAdLoadResultListener(new OnAdLoadResultListener() {

                @Override
                public void onSuccess() {
                    Log.d(TAG, "Ad success");
                }

                @Override
                public void onFailure(String error) {
                    Log.d(TAG, "Ad failure; requesting a fallback ad (via initializeFallbackAd)");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AdManager.getInstance().unregisterAd(currentAd);
                            // The section is read when the failure is handled, not when the
                            // fallback was installed.
                            AdManager.getInstance().initNewAd(fallbackViewGroup,
                                    fallbackAdClass,
                                    anchor,
                                    context,
                                    BaseMoceanAdView.this.getSectionName());
                        }
                    });
                }
            });
        }
    }

    public void updateWithCacheBusting() {
        Log.d(TAG, "updateWithCacheBusting");
        this.update();
    }

    @Override
    public void pauseAd() {
        this.pause();
    }

    @Override
    public void resumeAd() {
        this.resume();
    }

    @Override
    public void onDownloadBegin(ZBiMASTAdView sender) {
    }

    @Override
    public void onDownloadEnd(ZBiMASTAdView sender) {
    }

    /**
     * Success is reported when the ad becomes viewable, not when its download ends. onDownloadEnd
     * does nothing.
     */
    @Override
    public void onAdViewable(ZBiMASTAdView sender) {
        this.notifySuccess();
    }

    @Override
    public void onDownloadError(ZBiMASTAdView sender, String errMsg) {
        // Any download error goes to notifyFailure, which runs the fallback listeners installed by
        // initializeFallbackAd.
        this.notifyFailure(errMsg);
    }

    @Override
    public void onRichmediaEvent(ZBiMASTAdView sender, String eventType, String eventParam) {
    }

    /**
     * An ad click: the URL's redirects are resolved, then onAdRedirectResolved opens the
     * destination. Returns false, so the SDK does not open the URL itself.
     */
    @Override
    public boolean onAdClicked(ZBiMASTAdView sender, String url) {
        HttpRedirectResolver resolver = new HttpRedirectResolver(Uri.parse(url));
        resolver.setOnRedirectListener(new HttpRedirectResolver.OnRedirectListener() {
            @Override
            public void onRedirect(Uri uri) {
                onAdRedirectResolved(uri);
            }
        });
        resolver.execute();
        return false;
    }

    @Override
    public void onAdAttachedToActivity(ZBiMASTAdView sender) {
    }

    @Override
    public void onAdDetachedFromActivity(ZBiMASTAdView sender) {
    }

    @Override
    public void onAdExpanded(ZBiMASTAdView sender, int height, int width) {
    }

    @Override
    public void onAdResized(ZBiMASTAdView sender, int height, int width) {
    }

    @Override
    public void onAdCollapsed(ZBiMASTAdView sender) {
    }
}
