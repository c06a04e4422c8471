/*
 * Holds per-project settings in a map keyed by the Property enum, seeded with defaults by the
 * constructor and changed through chained setProperty calls. Every read and write of that map
 * locks on the Config instance. The typed getters cast whatever object is stored, so a caller must
 * store the type the matching getter expects. It also provides a shared Gson instance,
 * intent-extra key names, and a Version enum that reports each feature's name, version string and
 * enabled flag.
 */
package com.renravel.zbim.zbicommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Class that defines the configurable properties for a given project that uses ZBiM.
 */
final public class Config {
    /**
     * serializeNulls makes Gson write null fields as JSON null instead of leaving them out. Gson
     * instances are thread-safe, so one static instance can be shared.
     */
    final public static Gson Gson_Parser = (new GsonBuilder()).serializeNulls().create();

    // Constants for Intent "Extras"
    final public static String IEXTRA_AUTH_URL = "auth_url";
    final public static String IEXTRA_OAUTH_TOKEN = "oauth_token";
    final public static String IEXTRA_OAUTH_VERIFIER = "oauth_verifier";

    final public static String MOCEAN_TRACKING_URL = "http://ads.mocean.mobi/ad?key=5&";
    final public static String Z_CLICK_URL = "http://www.vendor.example/";

    /**
     * HashMap accepts null values, and the constructor relies on that for settings the app must
     * supply. It is only touched inside the synchronized accessors below.
     */
    private Map<Property, Object> configProperties = new HashMap<Config.Property, Object>();

    /**
     * Property enum--indicates the key to get configuration values from.
     */
    public static enum Property {
        TwitterConsumerKey, TwitterConsumerSecret, TwitterSharedPreferenceName, TwitterOauthCallbackScheme,
        TwitterOauthCallbackHost, PhotoUploadUrl,
        FaceSharedPreferenceName, FacebookReadPermissions, FacebookPublishPermissions, FacebookApplicationId;
    }

    public Config() {
        // The null defaults for the consumer key, the secret and the Facebook application id make
        // the getters return null until the app sets real values.
        setProperty(Property.TwitterConsumerKey, null);
        setProperty(Property.TwitterConsumerSecret, null);
        setProperty(Property.TwitterSharedPreferenceName, "com.renravel.zbim.zbicommon.twitter_oauth");
        setProperty(Property.TwitterOauthCallbackHost, "callback");
        setProperty(Property.TwitterOauthCallbackScheme, "x-oauthflow-twitter");

        setProperty(Property.PhotoUploadUrl, "http://uploadservice.int.vendor.example/uploadservice/media/upload");

        setProperty(Property.FaceSharedPreferenceName, "com.renravel.zbim.zbicommon.facebook");
        // These are stored as String[], so read them with getPropertyStringArray.
        // getPropertyString would throw ClassCastException on them.
        setProperty(Property.FacebookReadPermissions, new String[]{"user_likes"});
        setProperty(Property.FacebookPublishPermissions, new String[]{"publish_actions"});
        setProperty(Property.FacebookApplicationId, null);
    }

    /**
     * Returns this so calls chain, e.g. new Config().setProperty(a, x).setProperty(b, y). An
     * existing value for the key is replaced.
     */
    public synchronized Config setProperty(Property key, Object obj) {
        this.configProperties.put(key, obj);
        return this;
    }

    public synchronized Object getProperty(Property key) {
        return this.configProperties.get(key);
    }

    public synchronized String getPropertyString(Property key) {
        // synchronized is reentrant, so both reads happen under one lock and the value cannot
        // change between the null test and the cast. A value that is not a String throws
        // ClassCastException.
        return getProperty(key) == null ? null : (String) getProperty(key);
    }

    public synchronized String[] getPropertyStringArray(Property key) {
        return getProperty(key) == null ? null : (String[]) getProperty(key);
    }

    public synchronized Integer getPropertyInteger(Property key) {
        // No default is an Integer, so this returns null unless a caller has stored one.
        return getProperty(key) == null ? null : (Integer) getProperty(key);
    }

    public String getTwitterOAuthCallbackUrl() {
        StringBuffer sb = new StringBuffer();
        sb.append(getPropertyString(Property.TwitterOauthCallbackScheme));
        sb.append("://");
        sb.append(getPropertyString(Property.TwitterOauthCallbackHost));
        return sb.toString();
    }

    /**
     * Feature interface--describes a ZBiM feature by name, version and enabled state.
     */
    public static interface Feature {
        String getName();
        String getVersion();
        Boolean getEnabled();
    }

    /**
     * Passbook is the only constant whose enabled flag is false.
     */
    public static enum Version implements Feature {

        ZBi("zbi", "2.0", true),
        AdsLib("adlib", "4.0", true),
        OneTouchSocial("one_touch_social", "1.2", true),
        AppBlast("app_blast", "1.0", true),
        PhotoUpload("photo_upload", "1.2", true),
        Passbook("passbook", "1.0", false),
        Microsite("microsite", "1.0", true),
        BaseAPI("base_api", "1.0", true);

        protected final String name;
        protected final String version;
        protected final boolean enabled;

        private Version(String name, String version, boolean enabled) {
            this.name = name;
            this.version = version;
            this.enabled = enabled;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String getVersion() {
            return this.version;
        }


        @Override
        public Boolean getEnabled() {
            // Autoboxes the primitive flag, so the result is never null.
            return this.enabled;
        }
    }
}
