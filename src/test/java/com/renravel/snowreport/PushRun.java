package com.renravel.snowreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.renravel.corelib.RenravelDialogFragment;
import com.renravel.snowreport.services.SnowReportMessagingService;
import com.renravel.snowreport.utilities.FavoritesManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Helper of the push tests: the app started to its main screen, push messages, the app sent to the background. */
final class PushRun {

	private PushRun() {
	}

	/** Starts the app from its launcher (database downloaded) with these favourites and returns the main screen. */
	static ActivityController<MainActivity> startMain(String... favourites) throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		Intent main = AppRun.waitForStartedActivity(loading, 30000);
		FavoritesManager.getSharedManager().removeResorts();
		for (String scId : favourites) {
			FavoritesManager.getSharedManager().addResortWithId(scId);
		}
		return AppRun.start(main);
	}

	/** A push message for a resort as the server sends it: title, body and the resort id in data "extra" (none if null). */
	static RemoteMessage message(String title, String body, String resortId) {
		RemoteMessage.Builder builder = new RemoteMessage.Builder("/topics/SnoCountry_" + resortId)
				.setMessageId("m-" + title).setSentTime(System.currentTimeMillis()).setNotification(title, body);
		if (resortId != null) {
			builder.addData("extra", resortId);
		}
		return builder.build();
	}

	static SnowReportMessagingService messagingService() {
		return Robolectric.setupService(SnowReportMessagingService.class);
	}

	/** The user leaves the app (home button): the main screen stops and the process is no longer the foreground one. */
	static void toBackground(ActivityController<?> screen) throws Exception {
		screen.pause().stop();
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.pid = Process.myPid();
		process.processName = RuntimeEnvironment.getApplication().getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		AppRun.waitFor(() -> false, 300);
	}

	/** The notifications in the tray. */
	static List<Notification> tray() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	/** Taps a notification: returns the activity intent that its content intent starts. */
	static Intent tap(Notification n) throws Exception {
		n.contentIntent.send();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The push dialog (RenravelDialogFragment) the screen shows, once it is up. */
	static AlertDialog pushDialog(android.support.v4.app.FragmentActivity main) throws Exception {
		AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("DIALOG") != null, 2000);
		return (AlertDialog) ((RenravelDialogFragment) main.getSupportFragmentManager().findFragmentByTag("DIALOG")).getDialog();
	}

	static Set<String> topics() {
		return FirebaseMessaging.getInstance().getSubscribedTopics();
	}
}
