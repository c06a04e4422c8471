package com.renravel.zbim.zbicommon.commands;

/**
 * A collection of constant Keys for use in command parameters.
 */
public final class Param {

    /**
     * Description of the object
     */
    public static final String DESCRIPTION = "description";

    /**
     * Uniform Resource Identifier
     */
    public static final String URI = "uri";

    /**
     * Intent String used to identify an action
     */
    public static final String INTENT_PROTOCOL = "intentProtocol";


    /**
     * The map info(Latitude, Longitude) body
     */
    public static final String LOCATION = "location";

    /**
     * Key for buttons
     */
    public static final String BUTTONS = "buttons";

    /**
     * Identifies a Client Callback
     */
    public static final String REQUEST_ID = "requestId";

    /**
     * The name of an object
     */
    public static final String NAME = "name";

    /**
     * Path of an object
     */
    public static final String PATH = "path";

    /**
     * True if an ad should be fullscreen
     */
    public static final String FULLSCREEN = "fullscreen";

    /**
     * Time at which an event began
     */
    public static final String START = "start";

    /**
     * Time at which an event ends
     */
    public static final String END = "end";

    /**
     * The body of a message
     */
    public static final String BODY = "body";

    /**
     * Used to uniquely identify an incoming actions params
     */
    public static final String ACTION_PARAMS = "actionParams";

    /**
     * Key for an event
     */
    public static final String EVENT = "event";

    /**
     * Key for a group
     */
    public static final String GROUP = "group";

    /**
     * Verb of an event, common in an Activity Streams event that describes the type of action taking place
     */
    public static final String VERB = "verb";

    /**
     * The recurrence pattern of an event
     */
    public static final String RECURRENCE = "recurrence";

    /**
     * The Mime Type of an object
     */
    public static final String MIME_TYPE = "mimeType";

    /**
     * The recipients of a message or email
     */
    public static final String RECIPIENTS = "recipients";

    /**
     * A quick synopsis
     */
    public static final String SUMMARY = "summary";

    /**
     * Key for identifying a title
     */
    public static final String TITLE = "title";

    /**
     * The value part of a key-value pair
     */
    public static final String VALUE = "value";

    /**
     * The actual status of an object within its state machine
     */
    public static final String STATUS = "status";

    /**
     * Keys that identify an object
     */
    public static final String KEY = "key";

    /**
     * The YouTube id of a video
     */
    public static final String YOUTUBE_ID = "youTubeId";

    /**
     * URI of the YouTube player
     */
    public static final String YOUTUBE_PLAYER_URI = "youTubePlayerURI";

    /**
     * The url of an object
     */
    public static final String URL = "url";

    /**
     * The link to a resource
     */
    public static final String LINK = "link";

    /**
     * Id for a video asset
     */
    public static final String VIDEO_ID = "videoId";

    /**
     * Tells whether content tailoring is enabled or not
     */
    public static final String CONTENT_TAILORING_ENABLED = "contentTailoringEnabled";

    /**
     * Identify an event to be Cached
     */
    public static final String CACHE = "cache";

    /**
     * Identify an event to be limited
     */
    public static final String LIMIT = "limit";

    /**
     * Identify an event to be offset
     */
    public static final String OFFSET = "offset";

    /**
     * The format for the main object, usually streams and collections
     */
    public static final String FORMAT = "format";

    /**
     * The screenName for an artist and others
     */
    public static final String SCREEN_NAME = "screenName";

    /**
     * Key for hub
     */
    public static final String HUB = "hub";

    /**
     * Store Key to get the appropriate Hub
     */
    public static final String STORE_KEY = "storeKey";

    /**
     * Encoded image for the blob
     */
    public static final String BASE_64_IMAGE = "base64Image";

    /**
     * Encoded data for the blob
     */
    public static final String BASE_64_DATA= "base64Data";

    /**
     * ImageURL of the object
     */
    public static final String IMAGE_URL= "imageUrl";

    /**
     * Name of the photo
     */
    public static final String PHOTO_NAME= "photo_name";

    /**
     * key for Facebook Id
     */
    public static final String FACEBOOK_ID= "facebookId";

    /**
     * key for ogUrl
     */
    public static final String OG_URL= "ogUrl";

    /**
     * key for args
     */
    public static final String ARGS= "args";

    /**
     * key for message
     */
    public static final String MESSAGE= "message";

    /**
     * key for recipient
     */
    public static final String TO= "to";

    /**
     * key for whether ZBi should be injected
     */
    public static final String INJECT_ZBI = "injectZbi";

    /**
     * Key for whether browsing is allowed
     */
    public static final String ALLOW_BROWSING = "allowBrowsing";

    /**
     * Key for Force Orientation
     */
    public static final String FORCE_ORIENTATION = "forceOrientation";

    /**
     * key for showing Chrome
     */
    public static final String SHOW_CHROME = "showChrome";

    /**
     * key for allowing Orientation Change
     */
    public static final String ALLOW_ORIENTATION_CHANGE = "allowOrientationChange";

    /**
     * key for Channel
     */
    public static final String CHANNEL_ID= "channelId";

    /**
     * google storekey
     */
    public static final String GOOGLE= "Google";

    /**
     * amazon storekey
     */
    public static final String AMAZON= "Amazon";

    /**
     * parameter for required permissions
     */
    public static final String REQUIRED_PERMISSIONS = "requiredPermissions";

    /**
     * parameter for package name
     */
    public static final String PACKAGE_NAME = "packageName";

    /**
     * Key for Subject
     */
    public static final String SUBJECT = "subject";
}
