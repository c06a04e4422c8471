package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.renravel.snowreport.AppRun;
import com.renravel.zbi.activities.NotifyReceiveActivity;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

/**
 * The content DB's notification is armed as an alarm; AlarmReceiver posts it; its tap opens
 * NotifyReceiveActivity and the hub at the item; after a boot BootupReceiver re-arms the alarms; the DB refresh
 * alarm armed from the service's refresh interval makes DatabaseDownloadReceiver check for new content.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbimNotificationsTest {
	private static final long DAY = 86400000L;

	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void notificationAndRefreshAlarms() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		long now = System.currentTimeMillis();

		// The notification row is 120 minutes after the DB was built; the refresh interval is a day.
		ShadowAlarmManager.ScheduledAlarm notify = alarmFor(alarms, AlarmReceiver.class);
		assertNotNull("notification alarm", notify);
		assertTrue(Math.abs(notify.getTriggerAtMs() - (now + 120 * 60000L)) < 2 * 60000L);
		ShadowAlarmManager.ScheduledAlarm refresh = alarmFor(alarms, DatabaseDownloadReceiver.class);
		assertNotNull("DB refresh alarm", refresh);
		assertTrue(Math.abs(refresh.getTriggerAtMs() - (now + DAY)) < 60000L);

		// A reboot loses the alarms; BootupReceiver arms them again (the refresh still a day ahead).
		alarms.cancel(notify.operation);
		alarms.cancel(refresh.operation);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		AppRun.waitFor(() -> alarmFor(alarms, AlarmReceiver.class) != null, 5000);
		notify = alarmFor(alarms, AlarmReceiver.class);
		assertNotNull("notification alarm after boot", notify);
		refresh = alarmFor(alarms, DatabaseDownloadReceiver.class);
		assertNotNull("DB refresh alarm after boot", refresh);
		assertTrue(refresh.getTriggerAtMs() > now + DAY / 2);

		// The alarm goes off: the notification is posted.
		notify.operation.send();
		AppRun.waitFor(() -> !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty(), 5000);
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Fresh powder", shadowOf(posted).getContentTitle().toString());
		assertEquals("Two feet overnight at Alta: read the report", shadowOf(posted).getContentText().toString());

		// Its tap opens NotifyReceiveActivity, which opens the hub at the article.
		posted.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(NotifyReceiveActivity.class.getName(), tapped.getComponent().getClassName());
		AppRun.launch(tapped);
		Intent hub = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentHubActivity.class.getName(), hub.getComponent().getClassName());
		assertEquals("zbimdb://snowreport/articles/powder-day.html", hub.getStringExtra(ContentHubActivity.EXTRA_URI));
		assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "notifications_shown").toPath())).contains("7d3c1f0e-zbim-notify-0001"));

		// The DB refresh alarm goes off: the SDK asks the service for new content and arms the next one.
		int asked = ZbimService.metadataRequests();
		alarmFor(alarms, DatabaseDownloadReceiver.class).operation.send();
		assertTrue(AppRun.waitFor(() -> ZbimService.metadataRequests() > asked, 20000));
		assertTrue(AppRun.waitFor(() -> ZBiM.isReady() && !ZBiM.isDownloadingContent(), 20000));
		assertNotNull(alarmFor(alarms, DatabaseDownloadReceiver.class));
	}

	private static ShadowAlarmManager.ScheduledAlarm alarmFor(AlarmManager alarms, Class<?> receiver) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName())) {
				return alarm;
			}
		}
		return null;
	}
}
