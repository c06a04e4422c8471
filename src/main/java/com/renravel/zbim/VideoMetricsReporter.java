/*
 * Tracks whether a web-player video is running with a two-state machine, and turns player commands
 * into start, progress and end events on the active content hub. The four static Executable
 * classes fetch one shared, lazily created reporter and pass the command map to its currentState.
 * The Ended state reports a start and switches to Started on a playing command or positive
 * progress. The Started state forwards progress and reports an end before switching back. Paused
 * commands change nothing in either state, and repeated playing or ended commands report nothing
 * new.
 */
package com.renravel.zbim;

import android.content.Context;

import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoMetricsReporter extends MetricsReporter {
    private static Logger logger = LoggerFactory.getLogger(VideoMetricsReporter.class);

    /**
     * Shared by every command class and created on first use by getInstance, so all commands see
     * the same currentState.
     */
    private static VideoMetricsReporter instance = null;
    /**
     * Points at one of the two state objects below. The states reassign it themselves, which works
     * because they are inner classes of this reporter.
     */
    private VideoState currentState = null;
    private VideoStateStarted stateStarted = new VideoStateStarted();
    private VideoStateEnded stateEnded = new VideoStateEnded();

    private static VideoMetricsReporter getInstance() {
        if (instance == null) {
            instance = new VideoMetricsReporter();
            // Starting in Ended means the first playing command, or the first positive progress,
            // reports a video start.
            instance.currentState = instance.stateEnded;
        }
        return instance;
    }

    public static class ReportVideoProgress implements Executable {
        @Override
        public void execute(Map<String, Object> commandObj, Context context) throws Exception {
            VideoMetricsReporter reporter = VideoMetricsReporter.getInstance();
            // The current state decides whether this progress is forwarded or treated as the start
            // of playback.
            reporter.currentState.onProgress(commandObj, context);
        }
    }

    public static class ReportVideoEnded implements Executable {
        @Override
        public void execute(Map<String, Object> commandObj, Context context) throws Exception {
            VideoMetricsReporter reporter = VideoMetricsReporter.getInstance();
            reporter.currentState.onEnded(commandObj, context);
        }
    }

    public static class ReportVideoPlaying implements Executable {
        @Override
        public void execute(Map<String, Object> commandObj, Context context) throws Exception {
            VideoMetricsReporter reporter = VideoMetricsReporter.getInstance();
            reporter.currentState.onPlaying(commandObj, context);
        }
    }

    public static class ReportVideoPaused implements Executable {
        @Override
        public void execute(Map<String, Object> commandObj, Context context) throws Exception {
            VideoMetricsReporter reporter = VideoMetricsReporter.getInstance();
            reporter.currentState.onPaused(commandObj, context);
        }
    }

    /**
     * Each handler receives the raw command map; reportChange sends the single event that marks
     * leaving the state.
     */
    public abstract class VideoState {
        public abstract void onPlaying(Map<String, Object> commandObj, Context context);
        public abstract void onEnded(Map<String, Object> commandObj, Context context);
        public abstract void onPaused(Map<String, Object> commandObj, Context context);
        public abstract void onProgress(Map<String, Object> commandObj, Context context);
        public abstract void reportChange(Map<String, Object> commandObj, Context context);
    }

    public class VideoStateEnded extends VideoState {
        @Override
        public void onPlaying(Map<String, Object> commandObj, Context context) {
            reportChange(commandObj, context);
            // The switch comes after the report, so if reportChange throws, the reporter stays in
            // Ended and the next playing command sends the start event again.
            currentState = stateStarted;
        }

        @Override
        public void onEnded(Map<String, Object> commandObj, Context context) {}

        @Override
        public void onPaused(Map<String, Object> commandObj, Context context) {}

        @Override
        public void onProgress(Map<String, Object> commandObj, Context context) {
            // percentCompleted must be present and numeric; a missing entry makes the unboxing
            // call throw NullPointerException.
            Double value = ((Number) commandObj.get("percentCompleted")).doubleValue();
            // Compared as a truncated int, so 0.7 stays in Ended while 1.0 or more reports a start
            // and switches to Started.
            if (value.intValue() > 0) {
                reportChange(commandObj, context);
                currentState = stateStarted;
            }
        }

        @Override
        public void reportChange(Map<String, Object> commandObj, Context context) {
            logger.debug("VideoStateEnded.reportChange()...Video should be running now...");
            ZBiMInternal zbimInstance = ZBiMInternal.getInstance(context);
            ContentHub contentHub = zbimInstance.getActiveContentHub();
            // videoId comes from the same command map and is cast to String; the type label marks
            // events from the web-view player.
            contentHub.youtubeVideoStartEvent("youtube_video_player_webview", (String) commandObj.get("videoId"));
        }
    }

    public class VideoStateStarted extends VideoState {
        @Override
        public void onPlaying(Map<String, Object> commandObj, Context context) {}

        @Override
        public void onEnded(Map<String, Object> commandObj, Context context) {
            reportChange(commandObj, context);
            // Moving back to Ended lets a later playing command report a new start.
            currentState = stateEnded;
        }

        @Override
        public void onPaused(Map<String, Object> commandObj, Context context) {

        }

        @Override
        public void onProgress(Map<String, Object> commandObj, Context context) {
            ZBiMInternal zbimInstance = ZBiMInternal.getInstance(context);
            ContentHub contentHub = zbimInstance.getActiveContentHub();
            // Sent on every progress command with the percentage truncated, so 42.9 is reported as
            // 42.
            contentHub.youtubeProgressEvent("youtube_video_player_webview", ((Number) commandObj.get("percentCompleted")).intValue());
        }

        @Override
        public void reportChange(Map<String, Object> commandObj, Context context) {
            logger.debug("VideoStateEnded.reportChange()...Video should be stopped now...");
            ZBiMInternal zbimInstance = ZBiMInternal.getInstance(context);
            ContentHub contentHub = zbimInstance.getActiveContentHub();
            // The end event carries only the type label and no video id.
            contentHub.youtubeVideoEndEvent("youtube_video_player_webview");
        }
    }
}
