/*
 * Maps command name strings to Executable classes in three steps. Action.forString turns a string
 * such as "DebugConsoleCommand.log" into an Action, the registry map turns that Action into a
 * class, and getCommandForAction(String) creates a new instance of that class on each call. A new
 * Registry starts empty: initZBiRegistry fills it with the default mapping, and registerCommand,
 * unregisterCommand, setRegisteredCommands and clearRegistry change it afterward. The string-based
 * lookups throw CommandNotFoundException both for unknown strings and for known actions that have
 * no class. The Action-based getter returns null in those cases instead.
 */
package com.renravel.zbim.zbicommon;

import com.renravel.zbim.ContentItemLoadedReporter;
import com.renravel.zbim.CustomMetricsReporter;
import com.renravel.zbim.GetArticlesForChannel;
import com.renravel.zbim.PlayYoutubeVideo;
import com.renravel.zbim.VideoMetricsReporter;
import com.renravel.zbim.zbicommon.commands.ad.Close;
import com.renravel.zbim.zbicommon.commands.ad.GetOrientationProperties;
import com.renravel.zbim.zbicommon.commands.ad.SetOrientationProperties;
import com.renravel.zbim.zbicommon.commands.debugconsole.Log;
import com.renravel.zbim.zbicommon.commands.nativeui.CreateCalendarEvent;
import com.renravel.zbim.zbicommon.commands.nativeui.GetURL;
import com.renravel.zbim.zbicommon.commands.nativeui.LaunchAppOrViewInStore;
import com.renravel.zbim.zbicommon.commands.nativeui.PlayAudio;
import com.renravel.zbim.zbicommon.commands.nativeui.SendEmail;
import com.renravel.zbim.zbicommon.commands.nativeui.SendSMS;
import com.renravel.zbim.zbicommon.commands.nativeui.ShareWithDetails;
import com.renravel.zbim.zbicommon.commands.nativeui.ShowDialog;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.DoesUserFollow;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookAction;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookCreateComment;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookCreateInternalLike;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookRequestComments;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookRequestData;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookRequestLikes;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookRequestReadPermissions;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.FacebookShare;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.Follow;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.HasUserLiked;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.SharePhoto;
import com.renravel.zbim.zbicommon.commands.onetouchsocial.TwitterTweet;
import com.renravel.zbim.zbicommon.commands.passbook.AddPass;
import com.renravel.zbim.zbicommon.commands.photoupload.ChoosePhoto;
import com.renravel.zbim.zbicommon.commands.photoupload.StorePicture;
import com.renravel.zbim.zbicommon.commands.photoupload.UploadData;
import com.renravel.zbim.zbicommon.commands.photoupload.UploadPhoto;
import com.renravel.zbim.zbicommon.webplayer.command.CommandNotFoundException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry:
 * Container for all the commands, and util methods for retrieval.
 */
public final class Registry {
    /**
     * Values can be null if registerCommand is passed null. hasRegisteredCommandForAction and
     * getClassForAction treat a null class the same as a missing key.
     */
    private Map<Action, Class<? extends Executable>> registry = new HashMap<Action, Class<? extends Executable>>();

    /**
     * Action enum--the command names that can be mapped to executable classes.
     */
    public static enum Action {
        NativeUICommandLaunchAppOrViewInStore("NativeUICommand.launchAppOrViewInStore"),
        NativeUICommandCreateCalendarEvent("NativeUICommand.createCalendarEvent"),
        DebugConsoleCommandLog("DebugConsoleCommand.log"),
        DebugConsoleCommandError("DebugConsoleCommand.error"),
        NativeUICommandGetURL("NativeUICommand.getURL"),
        NativeUICommandOpenExternalLink("NativeUICommand.openExternalLink"),
        NativeUICommandPlayAudio("NativeUICommand.playAudio"),
        NativeUICommandPlayVideo("NativeUICommand.playVideo"),
        NativeUICommandSendEmail("NativeUICommand.sendEmail"),
        NativeUICommandSendSMS("NativeUICommand.sendSMS"),
        NativeUICommandShareWithDetails("NativeUICommand.shareWithDetails"),
        NativeUICommandShowDialog("NativeUICommand.showDialog"),
        OneTouchSocialCommandDoesUserFollow("OneTouchSocialCommand.doesUserFollow"),
        OneTouchSocialCommandFollow("OneTouchSocialCommand.follow"),
        OneTouchSocialCommandUnfollow("OneTouchSocialCommand.unfollow"),
        OneTouchSocialCommandTwitterTweet("OneTouchSocialCommand.twitterTweet"),
        OneTouchSocialCommandSharePhoto("OneTouchSocialCommand.sharePhoto"),
        OneTouchSocialCommandHasUserLiked("OneTouchSocialCommand.hasUserLiked"),
        OneTouchSocialCommandFacebookAction("OneTouchSocialCommand.facebookAction"),
        OneTouchSocialCommandFacebookCreateComment("OneTouchSocialCommand.facebookCreateComment"),
        OneTouchSocialCommandFacebookCreateInternalLike("OneTouchSocialCommand.facebookCreateInternalLike"),
        OneTouchSocialCommandFacebookRequestData("OneTouchSocialCommand.facebookRequestData"),
        OneTouchSocialCommandFacebookRequestComments("OneTouchSocialCommand.facebookRequestComments"),
        OneTouchSocialCommandFacebookRequestLikes("OneTouchSocialCommand.facebookRequestLikes"),
        OneTouchSocialCommandFacebookShare("OneTouchSocialCommand.facebookShare"),
        OneTouchSocialCommandFacebookRequestReadPermissions("OneTouchSocialCommand.facebookRequestReadPermissions"),
        PassbookCommandAddPass("PassbookCommand.addPass"),
        AdCommandOpen("AdCommand.open"),
        AdCommandClose("AdCommand.close"),
        AdCommandGetOrientationProperties("AdCommand.getOrientationProperties"),
        AdCommandSetOrientationProperties("AdCommand.setOrientationProperties"),
        PhotoUploadCommandUploadPhoto("PhotoUploadCommand.uploadPhoto"),
        PhotoUploadCommandChoosePhoto("PhotoUploadCommand.choosePhoto"),
        PhotoUploadCommandUploadData("PhotoUploadCommand.uploadData"),
        PhotoUploadCommandStorePicture("PhotoUploadCommand.storePicture"),
        ContentHubGetArticlesForChannel("DataCommand.getArticlesForChannel"),
        ContentHubPlayYoutubeVideo("ZBiMCommand.playYouTubeVideo"),
        ReportContentItemLoaded("ZBiMCommand.reportContentItemLoaded"),
        ReportVideoPlaying("ZBiMCommand.reportVideoPlaying"),
        ReportVideoPaused("ZBiMCommand.reportVideoPaused"),
        ReportVideoEnded("ZBiMCommand.reportVideoEnded"),
        ReportVideoProgressUpdated("ZBiMCommand.reportVideoPlaybackProgressUpdated"),
        ReportCustomMetric("ZBiMCommand.reportCustomMetric");

        /**
         * The exact, case-sensitive name that forString compares against.
         */
        public final String command;

        Action(String command) {
            this.command = command;
        }

        /**
         * Scans all constants in turn, e.g. "DebugConsoleCommand.log" returns
         * DebugConsoleCommandLog. An unknown name returns null, and so does a null argument,
         * because equals(null) is false for every constant.
         */
        public static Action forString(String command) {
            for (Action action : Action.values()) {
                if (action.command.equals(command)) {
                    return action;
                }
            }
            return null;
        }
    }

    /**
     * Adds default classes for 39 of the 43 actions. NativeUICommandOpenExternalLink,
     * NativeUICommandPlayVideo, OneTouchSocialCommandUnfollow and AdCommandOpen get no class, so
     * resolving their strings throws CommandNotFoundException unless a class is registered for
     * them later. Entries already present for the listed keys are overwritten and other entries
     * are kept. Returns this, so new Registry().initZBiRegistry() gives a ready registry.
     */
    public Registry initZBiRegistry() {
        registry.put(Action.AdCommandClose, Close.class);
        registry.put(Action.AdCommandGetOrientationProperties, GetOrientationProperties.class);
        registry.put(Action.AdCommandSetOrientationProperties, SetOrientationProperties.class);
        // Fully qualified so the name does not resolve to java.lang.Error, which every Java file
        // imports implicitly.
        registry.put(Action.DebugConsoleCommandError, com.renravel.zbim.zbicommon.commands.debugconsole.Error.class);
        registry.put(Action.DebugConsoleCommandLog, Log.class);
        registry.put(Action.NativeUICommandCreateCalendarEvent, CreateCalendarEvent.class);
        registry.put(Action.NativeUICommandGetURL, GetURL.class);
        registry.put(Action.NativeUICommandLaunchAppOrViewInStore, LaunchAppOrViewInStore.class);
        registry.put(Action.NativeUICommandPlayAudio, PlayAudio.class);
        registry.put(Action.NativeUICommandSendEmail, SendEmail.class);
        registry.put(Action.NativeUICommandSendSMS, SendSMS.class);
        registry.put(Action.NativeUICommandShareWithDetails, ShareWithDetails.class);
        registry.put(Action.NativeUICommandShowDialog, ShowDialog.class);
        registry.put(Action.OneTouchSocialCommandDoesUserFollow, DoesUserFollow.class);
        registry.put(Action.OneTouchSocialCommandFacebookAction, FacebookAction.class);
        registry.put(Action.OneTouchSocialCommandFacebookCreateComment, FacebookCreateComment.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestComments, FacebookRequestComments.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestData, FacebookRequestData.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestLikes, FacebookRequestLikes.class);
        registry.put(Action.OneTouchSocialCommandFacebookShare, FacebookShare.class);
        registry.put(Action.OneTouchSocialCommandFacebookCreateInternalLike, FacebookCreateInternalLike.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestReadPermissions, FacebookRequestReadPermissions.class);
        registry.put(Action.OneTouchSocialCommandFollow, Follow.class);
        registry.put(Action.OneTouchSocialCommandHasUserLiked, HasUserLiked.class);
        registry.put(Action.OneTouchSocialCommandSharePhoto, SharePhoto.class);
        registry.put(Action.OneTouchSocialCommandTwitterTweet, TwitterTweet.class);
        registry.put(Action.PassbookCommandAddPass, AddPass.class);
        registry.put(Action.PhotoUploadCommandChoosePhoto, ChoosePhoto.class);
        registry.put(Action.PhotoUploadCommandStorePicture, StorePicture.class);
        registry.put(Action.PhotoUploadCommandUploadData, UploadData.class);
        registry.put(Action.PhotoUploadCommandUploadPhoto, UploadPhoto.class);
        registry.put(Action.ContentHubGetArticlesForChannel, GetArticlesForChannel.class);
        registry.put(Action.ContentHubPlayYoutubeVideo, PlayYoutubeVideo.class);
        registry.put(Action.ReportContentItemLoaded, ContentItemLoadedReporter.class);
        // Each video playback event maps to its own nested class of the video reporter, so each
        // report string creates a different type.
        registry.put(Action.ReportVideoEnded, VideoMetricsReporter.ReportVideoEnded.class);
        registry.put(Action.ReportVideoPaused, VideoMetricsReporter.ReportVideoPaused.class);
        registry.put(Action.ReportVideoPlaying, VideoMetricsReporter.ReportVideoPlaying.class);
        registry.put(Action.ReportVideoProgressUpdated, VideoMetricsReporter.ReportVideoProgress.class);
        registry.put(Action.ReportCustomMetric, CustomMetricsReporter.class);

        return this;
    }

    /**
     * Clear out the registry.
     */
    public void clearRegistry() {
        // Leaves an empty map, so every lookup fails until commands are registered again. If the
        // map came from setRegisteredCommands, the caller's own map is emptied as well, because it
        // is the same object.
        this.registry.clear();
    }

    /**
     * Register a command at given action type.
     */
    public Registry registerCommand(Action action, Class<? extends Executable> cls) {
        // Replaces any class already mapped to action. Returns this so several registrations can
        // be chained.
        this.registry.put(action, cls);
        return this;
    }

    public Registry setRegisteredCommands(Map<Action, Class<? extends Executable>> registry) {
        // The given map is stored without copying, so later changes through either reference
        // affect both. A null argument installs a new empty map, so later registerCommand calls
        // still have a map to write into.
        this.registry = (registry == null) ? new HashMap<Action, Class<? extends Executable>>(0) : registry;
        return this;
    }

    public void unregisterCommand(Action action) {
        // Removing an action that has no entry leaves the map unchanged.
        this.registry.remove(action);
    }

    public boolean hasRegisteredCommandForAction(Action action) {
        // Returns false both when the action is absent and when it is mapped to null.
        return this.registry.containsKey(action) && this.registry.get(action) != null;
    }

    /**
     * Return the class registered at the given action.
     */
    public Class<? extends Executable> getCommandForAction(Action action) {
        // Returns null when nothing is registered, instead of throwing. getClassForAction(String)
        // is the throwing form.
        return this.registry.get(action);
    }

    /**
     * Return the map structure of the registry
     */
    public Map<Action, Class<? extends Executable>> getRegisteredCommands() {
        // Returns the live map, not a copy, so changes made through it alter this registry.
        return this.registry;
    }

    /**
     * Get the Class object of the class associated with the provided Action.
     *
     * @throws CommandNotFoundException
     */
    public Class<? extends Executable> getClassForAction(String action) throws CommandNotFoundException {
        // Both failure cases end at the null check: an unknown string gives a null key and skips
        // the map, and a known key with no class gets null from the map.
        Action key = Action.forString(action);
        Class<? extends Executable> cls = (key == null) ? null : this.registry.get(key);
        if (cls == null) {
            throw new CommandNotFoundException();
        }
        return cls;
    }

    public Object getCommandForAction(String action) throws IllegalAccessException, InstantiationException,
      CommandNotFoundException {

        Class<? extends Executable> cls = getClassForAction(action);
        if (cls == null) {
            throw new CommandNotFoundException();
        }

        // newInstance needs an accessible no-argument constructor. Otherwise it throws
        // InstantiationException or IllegalAccessException, which reach the caller unchanged. A
        // new object is created on every call and none is reused.
        return cls.newInstance();
    }
}
