/*
 * Resolves command strings from the interface to Executable classes and instantiates them. Each
 * Action constant carries its wire string. forString turns a string into an Action, a HashMap maps
 * that Action to a class, and getCommandForAction(String) creates a fresh instance through the
 * no-argument constructor. The map starts empty, so initZBiRegistry or setRegisteredCommands must
 * run before lookups succeed; later calls can add, replace or remove single entries. None of the
 * methods synchronize, so the map is shared without locking.
 */
package com.renravel.zbi;

import com.renravel.zbi.webplayer.command.CommandNotFoundException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * This registry maps action to classes implementing Executable
 */
public final class Registry {

    /**
     * Leaves the map empty; no action resolves until initZBiRegistry, registerCommand or
     * setRegisteredCommands adds entries.
     */
    public Registry() {

    }

    /**
     * Lookups compare each constant's command string exactly and case-sensitively, never the
     * constant name, so ContentHubGetArticlesForChannel answers to
     * "DataCommand.getArticlesForChannel".
     */
    public enum Action {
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


        public final String command;

        Action(final String command) {
            this.command = command;
        }

        /**
         * Looks up the action whose command string matches
         *
         * @param action the action serialization to look up
         * @return the matching action, or null if none matches
         */
        public static Action forString(final String action) {
            // Scans all values without stopping at a match, so if two constants shared a string
            // the later one would win; the strings here are distinct, so at most one matches. A
            // null argument matches nothing because equals(null) is false, and the method returns
            // null.
            Action retVal = null;
            for (Action supportedAction : Action.values()) {
                if (supportedAction.command.equals(action)) {
                    retVal = supportedAction;
                }
            }
            return retVal;
        }
    }

    /**
     * Action-to-class table used by every lookup; setRegisteredCommands can swap in a caller's
     * map, after which changes made through this class write into that map.
     */
    private Map<Action, Class<? extends Executable>> registry = new HashMap<Action, Class<? extends Executable>>();

    /**
     * Initializes the registry
     *
     * Registers all of the ZBi actions with this implementation of them
     *
     * @return Registry
     */
    public Registry initZBiRegistry() {
        // Registers a class for each of the 43 Action constants, replacing any earlier
        // registration for them; if setRegisteredCommands ran first, these entries are written
        // into the caller-supplied map.
        registry.put(Action.AdCommandClose, com.renravel.zbi.commands.ad.Close.class);
        registry.put(Action.AdCommandOpen, com.renravel.zbi.commands.ad.Open.class);
        registry.put(Action.AdCommandGetOrientationProperties, com.renravel.zbi.commands.ad.GetOrientationProperties.class);
        registry.put(Action.AdCommandSetOrientationProperties, com.renravel.zbi.commands.ad.SetOrientationProperties.class);
        registry.put(Action.DebugConsoleCommandError, com.renravel.zbi.commands.debugconsole.Error.class);
        registry.put(Action.DebugConsoleCommandLog, com.renravel.zbi.commands.debugconsole.Log.class);
        registry.put(Action.NativeUICommandCreateCalendarEvent, com.renravel.zbi.commands.nativeui.CreateCalendarEvent.class);
        registry.put(Action.NativeUICommandGetURL, com.renravel.zbi.commands.nativeui.GetURL.class);
        registry.put(Action.NativeUICommandLaunchAppOrViewInStore, com.renravel.zbi.commands.nativeui.LaunchAppOrViewInStore.class);
        registry.put(Action.NativeUICommandOpenExternalLink, com.renravel.zbi.commands.nativeui.OpenExternalLink.class);
        registry.put(Action.NativeUICommandPlayAudio, com.renravel.zbi.commands.nativeui.PlayAudio.class);
        registry.put(Action.NativeUICommandPlayVideo, com.renravel.zbi.commands.nativeui.PlayVideo.class);
        registry.put(Action.NativeUICommandSendEmail, com.renravel.zbi.commands.nativeui.SendEmail.class);
        registry.put(Action.NativeUICommandSendSMS, com.renravel.zbi.commands.nativeui.SendSMS.class);
        registry.put(Action.NativeUICommandShareWithDetails, com.renravel.zbi.commands.nativeui.ShareWithDetails.class);
        registry.put(Action.NativeUICommandShowDialog, com.renravel.zbi.commands.nativeui.ShowDialog.class);
        registry.put(Action.OneTouchSocialCommandDoesUserFollow, com.renravel.zbi.commands.onetouchsocial.DoesUserFollow.class);
        registry.put(Action.OneTouchSocialCommandFacebookAction, com.renravel.zbi.commands.onetouchsocial.FacebookAction.class);
        registry.put(Action.OneTouchSocialCommandFacebookCreateComment, com.renravel.zbi.commands.onetouchsocial.FacebookCreateComment.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestComments, com.renravel.zbi.commands.onetouchsocial.FacebookRequestComments.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestData, com.renravel.zbi.commands.onetouchsocial.FacebookRequestData.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestLikes, com.renravel.zbi.commands.onetouchsocial.FacebookRequestLikes.class);
        registry.put(Action.OneTouchSocialCommandFacebookShare, com.renravel.zbi.commands.onetouchsocial.FacebookShare.class);
        registry.put(Action.OneTouchSocialCommandFacebookCreateInternalLike, com.renravel.zbi.commands.onetouchsocial.FacebookCreateInternalLike.class);
        registry.put(Action.OneTouchSocialCommandFacebookRequestReadPermissions, com.renravel.zbi.commands.onetouchsocial.FacebookRequestReadPermissions.class);
        registry.put(Action.OneTouchSocialCommandFollow, com.renravel.zbi.commands.onetouchsocial.Follow.class);
        registry.put(Action.OneTouchSocialCommandHasUserLiked, com.renravel.zbi.commands.onetouchsocial.HasUserLiked.class);
        registry.put(Action.OneTouchSocialCommandSharePhoto, com.renravel.zbi.commands.onetouchsocial.SharePhoto.class);
        registry.put(Action.OneTouchSocialCommandTwitterTweet, com.renravel.zbi.commands.onetouchsocial.TwitterTweet.class);
        registry.put(Action.OneTouchSocialCommandUnfollow, com.renravel.zbi.commands.onetouchsocial.Unfollow.class);
        registry.put(Action.PassbookCommandAddPass, com.renravel.zbi.commands.passbook.AddPass.class);
        registry.put(Action.PhotoUploadCommandChoosePhoto, com.renravel.zbi.commands.photoupload.ChoosePhoto.class);
        registry.put(Action.PhotoUploadCommandStorePicture, com.renravel.zbi.commands.photoupload.StorePicture.class);
        registry.put(Action.PhotoUploadCommandUploadData, com.renravel.zbi.commands.photoupload.UploadData.class);
        registry.put(Action.PhotoUploadCommandUploadPhoto, com.renravel.zbi.commands.photoupload.UploadPhoto.class);
        registry.put(Action.ContentHubGetArticlesForChannel, com.renravel.zbim.GetArticlesForChannel.class);
        registry.put(Action.ContentHubPlayYoutubeVideo, com.renravel.zbim.PlayYoutubeVideo.class);
        registry.put(Action.ReportContentItemLoaded, com.renravel.zbim.ContentItemLoadedReporter.class);
        registry.put(Action.ReportVideoEnded, com.renravel.zbim.VideoMetricsReporter.ReportVideoEnded.class);
        registry.put(Action.ReportVideoPaused, com.renravel.zbim.VideoMetricsReporter.ReportVideoPaused.class);
        registry.put(Action.ReportVideoPlaying, com.renravel.zbim.VideoMetricsReporter.ReportVideoPlaying.class);
        registry.put(Action.ReportVideoProgressUpdated, com.renravel.zbim.VideoMetricsReporter.ReportVideoProgress.class);
        registry.put(Action.ReportCustomMetric, com.renravel.zbim.CustomMetricsReporter.class);

        return this;
    }

    /**
     * Clears any registered commands
     *
     */
    public void clearRegistry() {
        // Leaves every action unresolved; getClassForAction then throws for all strings until
        // entries are added again.
        registry.clear();
    }

    /**
     * Registers a command with a given action.
     *
     * @param action
     * @param executable
     */
    public Registry registerCommand(final Action action, final Class<? extends Executable> executable){
        // Replaces any class already mapped for the action. Registering null stores the key, but
        // hasRegisteredCommandForAction still reports false and getClassForAction throws for it.
        registry.put(action, executable);
        return this;
    }

    /**
     * Sets the reigstered commands
     *
     * Overwrites any registered commands
     *
     * @param registeredCommands
     */
    public Registry setRegisteredCommands(final Map<Action, Class<? extends Executable>> registeredCommands) {
        // Keeps a reference to the given map rather than a copy, so the caller and this registry
        // see each other's later changes; null becomes a new empty map, so later lookups and puts
        // still work.
        registry = (registeredCommands == null ) ? new HashMap<Action, Class<? extends Executable>>(0) : registeredCommands;
        return this;
    }

    /**
     * Unregisters a command for the given Action
     *
     * @param action the action of the command to unregister
     */
    public void unregisterCommand(final Action action) {
        // Removing an action that has no entry leaves the map unchanged.
        registry.remove(action);
    }

    /**
     * Tests whether a command has been registed for the given action
     *
     * @param action
     * @return true if a command has been associated for the given action
     */
    public boolean hasRegisteredCommandForAction(final Action action) {
        // The null check makes an action mapped explicitly to null count as unregistered, the same
        // as a missing key.
        return registry.containsKey(action) && registry.get(action) != null;
    }

    /**
     * Fetches a command for a given action
     *
     * @param action
     * @return command if found in the registry, null otherwise
     */
    public Class<? extends Executable> getCommandForAction(final Action action) {
        // Unlike the String overload, returns null instead of throwing when nothing is registered.
        return registry.get(action);
    }

    /**
     * Fetches all commands registered in the registry. If a null was set to this, a 0-length map will be returned.
     *
     * @return all registered commands
     */
    public Map<Action, Class<? extends Executable>> getRegisteredCommands() {
        // Returns the live map, so edits by the caller change what this registry resolves.
        return registry;
    }

    /**
     * Fetches a command for a given actionString
     *
     * @param actionString the string from the interface to associate with
     * @return the command class registered for the action
     * @throws CommandNotFoundException If a proper Executable is not found
     */
    public Class<? extends Executable> getClassForAction(final String actionString) throws CommandNotFoundException {
        Class<? extends Executable> temp = null;
        // Example: "AdCommand.open" becomes AdCommandOpen and yields the Open class;
        // "adcommand.open" matches no constant, action stays null, and the check below throws.
        final Action action = Action.forString(actionString);
        if (action != null ) {
            temp = registry.get(action);
        }
        // One exception covers three cases: an unknown string, a known action with no entry, and
        // an action mapped to null.
        if (temp == null) {
            throw new CommandNotFoundException();
        }
        return temp;
    }

    /**
     * Creates an instance of a command for a given actionString
     *
     * @param actionString from the interface
     * @return an Executable that can be run
     * @throws CommandNotFoundException If a proper Executable is not found
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public Object getCommandForAction(final String actionString) throws CommandNotFoundException, IllegalAccessException, InstantiationException {
        Class<? extends Executable> temp = getClassForAction(actionString);
        if (temp == null) {
            throw new CommandNotFoundException();
        }
        // Each call builds a new instance through the class's no-argument constructor; a class
        // without an accessible one, or an abstract class, raises IllegalAccessException or
        // InstantiationException here. The result is typed Object even though the class implements
        // Executable.
        return temp.newInstance();
    }
}
