/*
 * Session for one YouTube video playback that tracks in the params bundle whether it is playing,
 * the video id, the furthest progress reached and the player name. An id is made when the object
 * is built, and because the id check always passes, the base class never changes that id
 * afterwards.
 */
package com.renravel.zbim.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

@SuppressWarnings({"UnusedDeclaration"})
public class YoutubeVideoSession extends Session implements Parcelable{

    public static final String VIDEO_SESSION_PLAYING = "video_session_playing";
    public static final String VIDEO_SESSION_YOUTUBE_ID = "video_session_youtube_id";
    public static final String VIDEO_SESSION_PROGRESS = "video_session_progress";
    public static final String VIDEO_SESSION_PLAYER = "video_session_player";

    public YoutubeVideoSession(){
        super();
        // Assigns the UUID up front because sessionIdValid never reports an invalid id that would
        // trigger one later.
        setSessionId(generateNewId());

        params.putBoolean(VIDEO_SESSION_PLAYING, false);
        params.putString(VIDEO_SESSION_YOUTUBE_ID, SESSION_STRING_EMPTY);
        // Progress starts at 0, and setProgress only ever raises it.
        params.putInt(VIDEO_SESSION_PROGRESS, 0);
        params.putString(VIDEO_SESSION_PLAYER, SESSION_STRING_EMPTY);
    }

    public YoutubeVideoSession(YoutubeVideoSession src){
        super(src);
        params.putBoolean(VIDEO_SESSION_PLAYING, src.params.getBoolean(VIDEO_SESSION_PLAYING, false));
        params.putString(VIDEO_SESSION_YOUTUBE_ID, src.params.getString(VIDEO_SESSION_YOUTUBE_ID, SESSION_STRING_EMPTY));
        params.putInt(VIDEO_SESSION_PROGRESS, src.params.getInt(VIDEO_SESSION_PROGRESS, 0));
        params.putString(VIDEO_SESSION_PLAYER, src.params.getString(VIDEO_SESSION_PLAYER, SESSION_STRING_EMPTY));
    }

    // The id and all video keys come back from the bundle, and no new id is generated.
    public YoutubeVideoSession(Parcel src){
        super(src);
    }

    @Override
    protected YoutubeVideoSession clone() throws CloneNotSupportedException {
        return new YoutubeVideoSession(this);
    }

    // stopSession only calls this when the id is invalid, which never happens here.
    @Override
    protected boolean extendSession() {
        return true;
    }

    @Override
    protected boolean sessionIdValid() {
        return true;
    }

    @Override
    protected String generateNewId() {
        return UUID.randomUUID().toString();
    }

    public boolean videoPlaying(){
        // Read without a default; Bundle.getBoolean returns false when the key is absent.
        return params.getBoolean(VIDEO_SESSION_PLAYING);
    }
    public void setVideoPlaying(Boolean isPlaying){
        params.putBoolean(VIDEO_SESSION_PLAYING, isPlaying);
    }

    public String getVideoId(){
        // No default is given, so a missing key yields null rather than the placeholder.
        return params.getString(VIDEO_SESSION_YOUTUBE_ID);
    }
    public void setVideoId(String youtubeId){
        params.putString(VIDEO_SESSION_YOUTUBE_ID, youtubeId);
    }

    public int getProgress(){
        return params.getInt(VIDEO_SESSION_PROGRESS);
    }
    public void setProgress(int progress){
        // Keeps the larger of the old and new values, so progress never goes backwards: at 40,
        // setProgress(25) leaves 40 and setProgress(60) stores 60.
        progress = Math.max(progress, params.getInt(VIDEO_SESSION_PROGRESS, 0));
        params.putInt(VIDEO_SESSION_PROGRESS, progress);
    }

    public String getVideoPlayer(){
        return params.getString(VIDEO_SESSION_PLAYER, SESSION_STRING_EMPTY);
    }
    public void setVideoPlayer(String videoPlayer){
        params.putString(VIDEO_SESSION_PLAYER, videoPlayer);
    }


    public static final Parcelable.Creator<YoutubeVideoSession> CREATOR = new Parcelable.Creator<YoutubeVideoSession>() {
        @Override
        public YoutubeVideoSession createFromParcel(Parcel source) {
            return new YoutubeVideoSession(source);
        }

        @Override
        public YoutubeVideoSession[] newArray(int size) {
            return new YoutubeVideoSession[size];
        }
    };
}
