/*
 * Holds the string keys that commands look up in the argument maps passed from JavaScript, so each
 * command reads a parameter by a shared name rather than a literal. The values are matched exactly
 * and case-sensitively, so the spelling here must equal what the web side sends. Changing a value
 * silently turns that parameter into a missing one. The class has only constants.
 */
package com.renravel.zbi.commands;

// various parameters in JavaScript that may be required
@SuppressWarnings("javadoc")
public final class Param {

    public static final String ACTION_PARAMS            = "actionParams";
    public static final String ALLOW_BROWSING           = "allowBrowsing";
    public static final String ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";
    /**
     * AMAZON and GOOGLE are capitalized because they name nested maps of store-specific settings
     * that LaunchAppOrViewInStore reads, each expected to carry its own packageName and storeKey.
     */
    public static final String AMAZON                   = "Amazon";
    public static final String ARGS                     = "args";
    public static final String BASE_64_DATA             = "base64Data";
    public static final String BASE_64_IMAGE            = "base64Image";
    public static final String BODY                     = "body";
    public static final String BUTTONS                  = "buttons";
    public static final String CACHE                    = "cache";
    public static final String DESCRIPTION              = "description";
    public static final String END                      = "end";
    public static final String EVENT                    = "event";
    public static final String FACEBOOK_ID              = "facebookId";
    public static final String FORCE_ORIENTATION        = "forceOrientation";
    public static final String FORMAT                   = "format";
    public static final String FULLSCREEN               = "fullscreen";
    public static final String GOOGLE                   = "Google";
    public static final String GROUP                    = "group";
    public static final String IMAGE_URL                = "imageUrl";
    public static final String INJECT_ZBI               = "injectZbi";
    public static final String INTENT_PROTOCOL          = "intentProtocol";
    public static final String KEY                      = "key";
    public static final String LIMIT                    = "limit";
    public static final String LINK                     = "link";
    public static final String LOCATION                 = "location";
    public static final String MESSAGE                  = "message";
    public static final String MIME_TYPE                = "mimeType";
    public static final String NAME                     = "name";
    public static final String OFFSET                   = "offset";
    public static final String OG_URL                   = "ogUrl";
    public static final String PACKAGE_NAME             = "packageName";
    public static final String PATH                     = "path";
    /**
     * PHOTO_NAME is sent with an underscore, unlike the camelCase keys around it, and must be
     * spelled that way by the client.
     */
    public static final String PHOTO_NAME               = "photo_name";
    public static final String RECIPIENTS               = "recipients";
    public static final String RECURRENCE               = "recurrence";
    /**
     * REQUEST_ID names the id that the commands answering the client require up front. They throw
     * MissingArgumentException without it, and otherwise report success or error through a
     * callback carrying that id.
     */
    public static final String REQUEST_ID               = "requestId";
    public static final String REQUIRED_PERMISSIONS     = "requiredPermissions";
    public static final String SCREEN_NAME              = "screenName";
    public static final String SHOW_CHROME              = "showChrome";
    /**
     * START and END are read from inside the nested event map rather than the top-level arguments,
     * together with SUMMARY, LOCATION, DESCRIPTION and RECURRENCE.
     */
    public static final String START                    = "start";
    public static final String STATUS                   = "status";
    public static final String STORE_KEY                = "storeKey";
    public static final String SUBJECT                  = "subject";
    public static final String SUMMARY                  = "summary";
    public static final String TITLE                    = "title";
    public static final String TO                       = "to";
    public static final String URL                      = "url";
    public static final String VALUE                    = "value";
    public static final String VERB                     = "verb";

}
