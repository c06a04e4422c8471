/*
 * Holds the SDK's fixed URLs, intent-extra keys and a shared JSON serializer as static constants,
 * plus a per-instance map of adjustable settings keyed by the Property enum. The constructor seeds
 * every Property with a default, some of them null. Callers replace values through the chainable
 * setProperty and read them back through typed getters that cast the stored Object. The nested
 * Version enum lists feature modules with a name, a version string and an enabled flag, exposed
 * through the Feature interface.
 */
package com.renravel.zbi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * A container for all constant values used by ZBi.
 */
public final class Config {

    public static final String MOCEAN_TRACKING_URL                                = "http://ads.mocean.mobi/ad?key=5&";
    public static final String Z_CLICK_URL                                        = "http://www.sdk-vendor.example/";

    public static final String IEXTRA_AUTH_URL                                    = "auth_url";
    public static final String IEXTRA_OAUTH_TOKEN                                 = "oauth_token";
    public static final String IEXTRA_OAUTH_VERIFIER                              = "oauth_verifier";

    /**
     * One Gson instance shared by all callers; it writes fields holding null as explicit JSON
     * nulls and leaves characters such as <, > and & unescaped in output strings.
     */
    public static final Gson Gson_Parser                                          = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /**
     * Per-instance settings store; every read and write goes through a synchronized method on this
     * Config, which serializes access to the non-thread-safe HashMap.
     */
    private Map<Property, Object> configProperties = new HashMap<Property, Object>();

        public enum Property {
        TwitterConsumerKey,
        TwitterConsumerSecret,
        TwitterSharedPreferenceName,
        TwitterOauthCallbackScheme,
        TwitterOauthCallbackHost,
        PhotoUploadUrl,
        FaceSharedPreferenceName,
        FacebookReadPermissions,
        FacebookPublishPermissions,
        FacebookApplicationId};

    /**
     * Puts an entry for each of the ten Property values, so no key is ever missing;
     * TwitterConsumerKey, TwitterConsumerSecret and FacebookApplicationId stay null until a caller
     * sets them.
     */
    public Config() {
        setProperty(Property.TwitterConsumerKey, null);
        setProperty(Property.TwitterConsumerSecret, null);
        setProperty(Property.TwitterSharedPreferenceName, "com.renravel.zbi.twitter_oauth");
        setProperty(Property.TwitterOauthCallbackHost, "callback");
        setProperty(Property.TwitterOauthCallbackScheme, "x-oauthflow-twitter");
        setProperty(Property.PhotoUploadUrl, "http://uploadservice.sdk-vendor.example/uploadservice/media/upload");
        setProperty(Property.FaceSharedPreferenceName, "com.renravel.zbi.facebook");
        setProperty(Property.FacebookReadPermissions, new String[]{"user_likes"});
        setProperty(Property.FacebookPublishPermissions, new String[]{"publish_actions"});
        setProperty(Property.FacebookApplicationId, null);
    }

    /**
     * Feature descriptors; Passbook is the only entry constructed with enabled set to false.
     */
    public enum Version implements Feature {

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

        Version(final String name, final String version, final boolean enabled) {
            this.name = name;
            this.version = version;
            this.enabled = enabled;
        }

        /**
         * Returns the name of the feature
         *
         * @return a String containing the feature name
         */
        @Override
        public String getName() {
            return name;
        }

        /**
         * Returns the version of the feature
         *
         * @return a String containing the feature version
         */
        @Override
        public String getVersion() {
            return version;
        }

        /**
         * Returns whether the feature is enabled
         *
         * @return a Boolean indicating whether the feature is enabled
         */
        @Override
        public Boolean getEnabled() {
            // The field is a primitive boolean autoboxed to Boolean here, so this never returns
            // null.
            return enabled;
        }
    }

    public interface Feature {

        /**
         * Returns the name of the feature
         *
         * @return a String containing the feature name
         */
        public String getName();

        /**
         * Returns the version of the feature
         *
         * @return a String containing the feature version
         */
        public String getVersion();

        /**
         * Returns whether the feature is enabled
         *
         * @return a Boolean indicating whether the feature is enabled
         */
        public Boolean getEnabled();

    }

    /**
     * Replaces any earlier value and returns this so that calls chain, e.g. new
     * Config().setProperty(Property.TwitterConsumerKey,
     * key).setProperty(Property.TwitterConsumerSecret, secret). Storing null keeps the key but
     * makes the typed getters return null.
     */
    public synchronized Config setProperty(final Property property, final Object value){
        configProperties.put(property, value);
        return this;
    }

    public synchronized Object getProperty(final Property property) {
        return configProperties.get(property);
    }

    /**
     * Casts without checking the type, so reading a key that holds another type throws
     * ClassCastException; with the defaults, FacebookReadPermissions holds a String[] and would
     * fail here. The array and Integer getters below behave the same way.
     */
    public synchronized String getPropertyString(final Property property) {
        return (getProperty(property) == null) ? null : (String) getProperty(property);
    }

    public synchronized String[] getPropertyStringArray(final Property property) {
        return (getProperty(property) == null) ? null : (String[]) getProperty(property);
    }

    /**
     * None of the constructor defaults is an Integer, so this returns non-null only after a caller
     * stores one.
     */
    public synchronized Integer getPropertyInteger(final Property property) {
        return (getProperty(property) == null) ? null : (Integer) getProperty(property);
    }

    public String getTwitterOAuthCallbackUrl() {
        StringBuffer buf = new StringBuffer();
        buf.append(getPropertyString(Property.TwitterOauthCallbackScheme));
        buf.append("://");
        buf.append(getPropertyString(Property.TwitterOauthCallbackHost));
        return buf.toString();
    }
}
