/*
 * Builds a SettingsAdapter from config rows plus one row added by the app itself, and checks row
 * order, view types, cell state and where each click leads. Config rows name an existing layout
 * and optionally the button inside it that shows state. Clicking a row starts its activity or a
 * chooser, while the app's own row calls back into its listener and starts nothing.
 */
package com.renravel.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renravel.corelib.ConfigManager;
import com.renravel.saving.EmailToMeActivity;
import com.renravel.saving.EmailToMeHelper;
import com.renravel.snowreport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A settings list built from the app's config rows plus a row of the app's own: row order, cells, clicks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRowsTest {

	/**
	 * Reads the arguments as key, value pairs. row("Layout", "news_item") gives
	 * {Layout=news_item}; an odd count throws on the missing value.
	 */
	static HashMap<String, Object> row(String... keysAndValues) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	@Test
	public void configuredRowsFormattedAndClicked() {
		// the app's config names a cell layout (and its button) for each row it wants; no AboutPartner row
		HashMap<String, Object> config = new HashMap<String, Object>();
		config.put("EmailToMe", row("Layout", "favoritecell", "SettingsBtn", "deleteButton"));
		config.put("Facebook", row("Layout", "regioncell", "SettingsBtn", "regionBtn"));
		config.put("Twitter", row("Layout", "resortcell", "SettingsBtn", "checkbox"));
		config.put("AboutRenravel", row("Layout", "news_item"));
		config.put("SendFeedback", row("Layout", "nearme_button"));
		// Replaces any earlier config, so only these five rows exist.
		ConfigManager.getInstance().configureWithHashMap(config, true);

		Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
		// A stored address is what makes the email row's button show as selected.
		EmailToMeHelper.saveEmailAddress(settings, "me@example.com");
		ListView list = new ListView(settings);
		settings.setContentView(list);
		// AboutPage.class is the activity the about rows start.
		SettingsAdapter adapter = new SettingsAdapter(settings, AboutPage.class);
		final List<String> appRowClicks = new ArrayList<String>();
		// The final argument 0 puts the app's row first, ahead of the config rows.
		adapter.addSettingsItem(R.layout.newresort_button, new SettingsItem.ItemEventListener() {
			public void onItemClick(SettingsItem item, View cell, ViewGroup parent) {
				appRowClicks.add(((TextView) cell.findViewById(R.id.newResortsButton)).getText().toString());
			}
			public View onFormat(SettingsItem item, View cell, ViewGroup parent) {
				// Reuses a recycled cell when given one, otherwise inflates the item's layout
				// without attaching it.
				View v = cell != null ? cell : LayoutInflater.from(parent.getContext()).inflate(item.layoutId, parent, false);
				((TextView) v.findViewById(R.id.newResortsButton)).setText("Units");
				return v;
			}
		}, 0);
		list.setAdapter(adapter);
		list.setOnItemClickListener(adapter);

		// Five config rows plus the app's row.
		assertEquals(6, adapter.getCount());
		int[] types = new int[6];
		for (int i = 0; i < 6; i++) {
			types[i] = adapter.getItemViewType(i);
		}
		// The app row reports view type 6, and the config rows report 0, 1, 2, 4, 5 in display
		// order.
		assertEquals("app row, email, Facebook, Twitter, about, feedback", "[6, 0, 1, 2, 4, 5]", java.util.Arrays.toString(types));
		assertTrue("an email address is set", adapter.getView(1, null, list).findViewById(R.id.deleteButton).isSelected());
		assertFalse("not signed in to Twitter", adapter.getView(3, null, list).findViewById(R.id.checkbox).isSelected());

		String[] opened = new String[6];
		for (int i = 0; i < 6; i++) {
			View cell = adapter.getView(i, null, list);
			// Clicks go through the ListView, so the adapter's OnItemClickListener handles them as
			// a tap would.
			list.performItemClick(cell, i, adapter.getItemId(i));
			Intent next = shadowOf(settings).getNextStartedActivity();
			// Records the started class name, or the action for a chooser, or null when nothing
			// started, as with the app row.
			opened[i] = next == null ? null : next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
			if (i == 4) {
				// The about row passes its config key, so AboutPage knows which row to read.
				assertEquals(AboutActivityBase.ABOUT_RENRAVEL_CONFIG_KEY, next.getStringExtra(AboutActivityBase.EXTRA_CONFIG_KEY));
			}
			if (i == 5) {
				Intent mail = next.getParcelableExtra(Intent.EXTRA_INTENT);
				assertEquals(Intent.ACTION_SEND, mail.getAction());
				assertEquals("feedback@snowreport.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
				assertEquals("Snow Report 3.4 feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
				// The feedback mail's body includes the device maker and model.
				assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Device: " + Build.MANUFACTURER + " " + Build.MODEL));
			}
		}
		// Exactly one click reached the app row's listener, and its cell showed the text onFormat
		// set.
		assertEquals("[Units]", appRowClicks.toString());
		assertEquals("[null, " + EmailToMeActivity.class.getName() + ", " + FacebookSigninStatusActivity.class.getName() + ", "
				+ TwitterSigninStatusActivity.class.getName() + ", " + AboutPage.class.getName() + ", " + Intent.ACTION_CHOOSER + "]",
				java.util.Arrays.toString(opened));
	}
}
