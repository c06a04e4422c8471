/*
 * Waits until the SDK is ready, then asks for at most two article widgets matching the tag "snow"
 * and checks their titles, caption and image. Performing the first widget's action starts
 * ContentHubActivity at that article. After a delegate is set, performing the second widget's
 * action passes its URI to the delegate instead.
 */
package com.renravel.zbim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.renravel.snowreport.AppRun;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * generateContentWidgets makes ContentWidget views for the items best matching the tags, at most maxCount;
 * performAction opens the hub at the item, or hands it to the app's delegate.
 */
@RunWith(RobolectricTestRunner.class)
public class ZbimWidgetsTest {
	@ClassRule
	public static final ExternalResource SERVICE = ZbimService.forClass(null);

	@Test
	public void widgetsForTheBestMatchingArticles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(AppRun.waitFor(ZBiM::isReady, 60000));

		// A one-element array lets the listener hand its result to the test thread. It stays null
		// until one of the two callbacks runs.
		final ContentWidget[][] result = {null};
		ZBiM.generateContentWidgets("article", 2, new String[] {"snow"}, true, new ContentWidgetQueryResultListener() {
			@Override
			public void onSuccess(ContentWidget[] contentWidgets) {
				result[0] = contentWidgets;
			}

			@Override
			public void onFailure() {
				// On failure the holder gets an empty array, so the wait ends at once and the
				// length check fails instead of the test waiting out its full time.
				result[0] = new ContentWidget[0];
			}
		});
		assertTrue(AppRun.waitFor(() -> result[0] != null, 20000));
		ContentWidget[] widgets = result[0];
		// The maxCount of 2 caps the result, and the order of the widgets is checked below.
		assertEquals(2, widgets.length);
		assertEquals("Powder day at Alta", ((TextView) widgets[0].findViewById(R.id.textview_title)).getText().toString());
		assertEquals("snow, powder", ((TextView) widgets[0].findViewById(R.id.textview_caption)).getText().toString());
		assertEquals("Avalanche safety basics", ((TextView) widgets[1].findViewById(R.id.textview_title)).getText().toString());
		// The image is loaded asynchronously after the widget is built, so the test polls for the
		// drawable.
		assertTrue(AppRun.waitFor(() -> ((ImageView) widgets[0].findViewById(R.id.imageView)).getDrawable() != null, 10000));

		widgets[0].performAction();
		// With no delegate set yet, performAction starts the hub, and the test reads that intent
		// from the Robolectric application.
		Intent hub = shadowOf(app).getNextStartedActivity();
		assertNotNull(hub);
		assertEquals("zbimdb://snowreport/articles/powder-day.html", hub.getStringExtra(ContentHubActivity.EXTRA_URI));

		final String[] attached = {null};
		// Once a delegate is set, performAction passes it the item's URI instead of starting the
		// hub, as the next two lines check.
		ZBiM.setContentWidgetDelegate(feed -> attached[0] = feed);
		widgets[1].performAction();
		assertEquals("zbimdb://snowreport/articles/avalanche-safety.html", attached[0]);
	}
}
