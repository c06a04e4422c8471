/*
 * Runs NewsWidget against the widget library under Robolectric. The configure activity either
 * refuses a new widget id when the app has never run, or accepts it. After that, an
 * APPWIDGET_UPDATE sent to the provider makes the registered receiver start the update service,
 * and runStartedServices runs those starts by hand while watching the receiver's wake lock. The
 * full test first starts the app's server and lets LoadingScreenActivity finish one run, so there
 * is content for the widget to copy. It then checks the widget preferences and database, the
 * item-click route into MainActivity, and the refresh button.
 */
package com.renravel.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.snowreport.MainActivity;
import com.renravel.snowreport.R;
import com.renravel.woven.ContentItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The news widget on the home screen: added through its configure activity, filled by the update
 * service from the content database, a list item opening the app, the refresh button.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsWidgetTest {

	/**
	 * The id the host would assign; bindAppWidgetId, the configure intent and every broadcast use
	 * the same one.
	 */
	static final int WIDGET = 5;
	final Application app = RuntimeEnvironment.getApplication();
	final NewsWidget.Vars vars = new NewsWidget.Vars();

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/** The host starting the configure activity for a new widget; returns it once it finished. */
	Activity configure() throws Exception {
		Intent intent = new Intent(app, NewsWidget.ConfigActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET);
		return Robolectric.buildActivity(NewsWidget.ConfigActivity.class, intent).setup().get();
	}

	/** Runs the services the app was asked to start (as Android would, one service instance in turn), until it is idle. */
	void runStartedServices() throws Exception {
		// Delivers pending broadcasts first, so the receiver has queued its service starts before
		// they are drained.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> started = new ArrayList<Intent>();
		// Each call removes one queued start, so this collects all of them in order.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			started.add(i);
		}
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue("the receiver took the wake lock", lock.isHeld());
		// One instance handles every start, as on a device while the service runs; it is built
		// with the first intent, so started.get(0) throws if nothing was queued.
		ServiceController<NewsWidget.UpdateService> service = Robolectric.buildService(NewsWidget.UpdateService.class, started.get(0)).create();
		int id = 0;
		for (Intent i : started) {
			assertEquals(NewsWidget.UpdateService.class.getName(), i.getComponent().getClassName());
			// Start ids count up from 1, as the system numbers them.
			service.withIntent(i).startCommand(0, ++id);
		}
		// The update work ends off the main thread; this waits up to 20 seconds for the lock's
		// release, and the next line gives the message on time-out.
		AppRun.waitFor(() -> !lock.isHeld(), 20000);
		assertFalse("and released when they were handled", lock.isHeld());
		// The condition is never true, so this always waits the full 300 ms.
		AppRun.waitFor(() -> false, 300); // the update's results reach the main thread
	}

	View overlay() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The views the provider last pushed for WIDGET; R.id.loading is the overlay id the
		// Provider returns from getOverlayId.
		return widgets.getViewFor(WIDGET).findViewById(R.id.loading);
	}

	@Test
	public void addedBeforeTheAppEverRanIsRefused() throws Exception {
		// With no server and no earlier run, the configure activity shows the must-run-once
		// message instead of accepting the id.
		Activity config = configure();
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.must_run_app_once_widget_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
	}

	@Test
	public void addFillClickAndRefresh() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(app, LoadingScreenActivity.class));
		// A started activity here means the loading screen finished the app's first run.
		assertNotNull("the app ran once", AppRun.waitForStartedActivity(loading, 30000));
		// Without this registration the update broadcasts would reach no receiver.
		NewsWidget.UpdateReceiver.register(app);

		// the user adds the widget: the host binds its id and runs the configure activity, then updates it
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.bindAppWidgetId(WIDGET, new ComponentName(app, NewsWidget.Provider.class));
		Activity config = configure();
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertTrue(config.isFinishing());
		// The test plays the host, which sends the update broadcast once configuration has
		// succeeded.
		new NewsWidget.Provider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {WIDGET}));
		runStartedServices();

		SharedPreferences prefs = app.getSharedPreferences(ContentUpdateService.WIDGET_PREFS, 0);
		assertEquals(1, prefs.getInt("numProviders", 0));
		// Providers are stored under indexed keys: count 1 means only class0 and list0 are set.
		assertEquals(NewsWidget.Provider.class.getName() + " News", prefs.getString("class0", null) + " " + prefs.getString("list0", null));
		// For example, a content database named content.db gives content_widget.db for the widget.
		String widgetDb = ((RenravelApplicationBase) app).getContentDBPath().replace(".db", "_widget.db");
		assertTrue("the widget has its own copy of the content", new File(widgetDb).exists());
		ContentItem newest = ContentItemDAO.getInstance().findNewestItemForList(NewsWidget.LIST, new ContentDatabaseManager(app, widgetDb));
		assertEquals("Early storm opens the season", newest.getTitle());
		assertTrue(prefs.getLong(ContentUpdateService.FULL_UPDATE_PREF_KEY, 0) > 0);
		assertEquals("the updating overlay is off", View.INVISIBLE, overlay().getVisibility());

		// a tap on the list item opens the app at it
		new NewsWidget.Provider().onReceive(app, new Intent(new NewsWidget.Provider().getListClickAction())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET).putExtra(vars.getClickExtraTag(), newest.getDigest()));
		// The click broadcast carries the newest item's digest ("article-3"), and the provider
		// turns it into a start of the loading screen with the list and digest as extras.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(LoadingScreenActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("News article-3", open.getStringExtra(WidgetUtil.EXTRA_WIDGET_LIST) + " " + open.getStringExtra(WidgetUtil.EXTRA_WIDGET_DIGEST));
		// Run for real, the loading screen passes both extras on unchanged to MainActivity.
		Intent main = AppRun.waitForStartedActivity(AppRun.launch(open), 30000);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("News article-3", main.getStringExtra(WidgetUtil.EXTRA_WIDGET_LIST) + " " + main.getStringExtra(WidgetUtil.EXTRA_WIDGET_DIGEST));

		// the refresh button asks the service for the list's newer items (there are none)
		new NewsWidget.Provider().onReceive(app, new Intent(new NewsWidget.Provider().getRefreshBtnClickAction())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));
		// A refresh with no newer items must still clear the overlay once the service is done.
		runStartedServices();
		assertEquals(View.INVISIBLE, overlay().getVisibility());
	}
}
