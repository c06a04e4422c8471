/*
 * Session for one piece of content. It adds a hub URI, content and SDK session ids and a video
 * percent-viewed figure to the base values in the shared params bundle, and keeps a ContentItem in
 * a field. Its id check always passes, so the base class never replaces the id, which stays the
 * placeholder until setSessionId is called.
 */
package com.renravel.zbim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"UnusedDeclaration"})
public class ContentSession extends Session implements Parcelable {

    private final static Logger logger = LoggerFactory.getLogger(ContentSession.class);

    public final static String CONTENT_HUB_URI = "content_hub_uri";
    public final static String CONTENT_SESSION_ID = "content_session_id";
    public final static String CONTENT_SDK_SESSION_ID = "content_sdk_session_id";
    public final static String CONTENT_VIDEO_PERCENT_VIEWED = "content_video_percent_viewed";

    // Starts as a new ContentItem so getContentItem is non-null by default.
    private ContentItem contentItem = new ContentItem();

    public ContentSession(){
        super();

        // Every content key is seeded with the placeholder or zero, so getters return these
        // defaults before any setter runs.
        params.putString(CONTENT_HUB_URI, SESSION_STRING_EMPTY);
        params.putString(CONTENT_SESSION_ID, SESSION_STRING_EMPTY);
        params.putString(CONTENT_SDK_SESSION_ID, SESSION_STRING_EMPTY);
        params.putInt(CONTENT_VIDEO_PERCENT_VIEWED, 0);
    }

    public ContentSession(ContentSession src){
        super(src);

        // Shares the source's ContentItem instance, so changes to it show in both sessions.
        contentItem = src.contentItem;

        // Reads each key with the same default, so a source missing a key still yields the
        // placeholder or zero.
        params.putString(CONTENT_HUB_URI, src.params.getString(CONTENT_HUB_URI, SESSION_STRING_EMPTY));
        params.putString(CONTENT_SESSION_ID, src.params.getString(CONTENT_SESSION_ID, SESSION_STRING_EMPTY));
        params.putString(CONTENT_SDK_SESSION_ID, src.params.getString(CONTENT_SDK_SESSION_ID, SESSION_STRING_EMPTY));
        params.putInt(CONTENT_VIDEO_PERCENT_VIEWED, src.params.getInt(CONTENT_VIDEO_PERCENT_VIEWED, 0));
    }

    // All values, content keys included, come back from the bundle the base class reads.
    protected ContentSession(Parcel in){
        super(in);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return new ContentSession(this);
    }


    public String getContentHubUri() {
        return params.getString(CONTENT_HUB_URI, SESSION_STRING_EMPTY);
    }
    public void setContentHubUri(String contentHubUri) {
        params.putString(CONTENT_HUB_URI, contentHubUri);
    }

    public ContentItem getContentItem() {
        return contentItem;
    }

    public void setContentItem(ContentItem contentItem) {
        this.contentItem = contentItem;
    }

    public String getContentSessionId() {
        return params.getString(CONTENT_SESSION_ID, SESSION_STRING_EMPTY);
    }
    public void setContentSessionId(String contentSessionId) {
        params.putString(CONTENT_SESSION_ID, contentSessionId);
    }

    public String getSdkSessionId() {
        return params.getString(CONTENT_SDK_SESSION_ID, SESSION_STRING_EMPTY);
    }
    public void setSdkSessionId(String sdkSessionId){
        params.putString(CONTENT_SDK_SESSION_ID, sdkSessionId);
    }

    // Boxed to Integer; setPercentViewed unboxes its argument, so passing null throws
    // NullPointerException.
    public Integer getPercentViewed(){
        return params.getInt(CONTENT_VIDEO_PERCENT_VIEWED, 0);
    }
    public void setPercentViewed(Integer percentViewed){
        params.putInt(CONTENT_VIDEO_PERCENT_VIEWED, percentViewed);
    }



    // stopSession only calls this when sessionIdValid is false, which never happens here, so the
    // base class never reaches it.
    @Override
    protected boolean extendSession() {
        return false;
    }

    // Always true, so getSessionId and startSession never call generateNewId for this class.
    @Override
    protected boolean sessionIdValid() {
        return true;
    }

    @Override
    protected String generateNewId() {
        return UUID.randomUUID().toString();
    }



    public static final Parcelable.Creator<ContentSession> CREATOR = new Parcelable.Creator<ContentSession>(){
        @Override
        public ContentSession createFromParcel(Parcel source) {
            return new ContentSession(source);
        }

        @Override
        public ContentSession[] newArray(int size) {
            return new ContentSession[size];
        }
    };
}
