/*
 * Runs Email to Me end to end on a started main screen. A config with an EmailToMe section turns
 * the feature on. EmailToMeActivity stores the typed address when it pauses. Saving an article
 * then shows a chooser dialog: its Save button stores the article, and on a second save the dialog
 * offers only email. The email goes out as a chooser wrapping a send intent filled from the
 * config's templates.
 */
package com.renravel.saving;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.R;
import com.renravel.database.ContentItemDAO;
import com.renravel.snowreport.AppRun;
import com.renravel.snowreport.NewsTabTest;
import com.renravel.snowreport.SnowReportApplication;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

/** Email to Me, as an app whose config has an EmailToMe section offers it: address set, article saved, then emailed. */
@RunWith(RobolectricTestRunner.class)
public class EmailToMeTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	@Test
	public void savingAnArticleOffersToEmailItToTheAddressSet() throws Exception {
		NewsTabTest.startMain();
		SnowReportApplication app = (SnowReportApplication) RuntimeEnvironment.getApplication();
		// Each entry names a layout or a view id, or gives the Subject and Body templates. The
		// Body's __TITLE__, __EXCERPT__, __LINK__ and __URL__ are filled from the article.
		HashMap<String, Object> emailToMe = new HashMap<>();
		emailToMe.put("ChooserLayout", "emailtome_chooser_layout");
		emailToMe.put("SendBtn", "emailtome_send_btn");
		emailToMe.put("SaveBtn", "emailtome_save_btn");
		emailToMe.put("CancelBtn", "emailtome_cancel_btn");
		emailToMe.put("Subject", "Snow Report: __TITLE__");
		emailToMe.put("Body", "<p>__TITLE__</p><p>__EXCERPT__</p><p><a href=\"__LINK__\">__URL__</a></p>");
		HashMap<String, Object> config = new HashMap<>();
		config.put("EmailToMe", emailToMe);
		// The config has to be in place before isEmailToMeEnabled and the save dialog read it.
		ConfigManager.getInstance().configureWithHashMap(config, true);
		assertTrue(EmailToMeHelper.isEmailToMeEnabled(app));

		// The address is typed into EmailToMeActivity and kept when it pauses.
		ActivityController<EmailToMeActivity> settings = Robolectric.buildActivity(EmailToMeActivity.class).setup();
		((EditText) settings.get().findViewById(R.id.emailaddress_et)).setText("skier@example.com");
		// The address is not stored while it is typed. It is stored when the activity pauses, so
		// the assertion comes after pause().
		settings.pause();
		assertEquals("skier@example.com", EmailToMeHelper.getEmailAddress(app));

		// Saving asks whether to save or email; "Save" stores the article.
		ContentItem article = ContentItemDAO.getInstance().findByPk(4, app.getDatabaseManager());
		ContentItemDetail detail = ContentItemDAO.getInstance().findDetail(article, app.getDatabaseManager());
		// Setting sourceUrl gives the template's link its value, and the expected text ends with
		// this URL.
		detail.sourceUrl = "https://snow.example.com/news/holiday-outlook";
		SavedItemsDAO saved = SavedItemsDAO.getInstance();
		saved.saveItem(article, detail);
		// saveItem does not store the article by itself here; it shows the chooser, and the store
		// only happens on the Save click.
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		chooser.findViewById(R.id.emailtome_save_btn).performClick();
		assertFalse(chooser.isShowing());
		assertTrue(saved.isItemSaved(article));

		// Saving it again offers only the email; "Email to me" sends it to the address set.
		saved.saveItem(article, detail);
		chooser = ShadowDialog.getLatestDialog();
		// The article is already saved, so the Save button is disabled and only Email to me is
		// left.
		assertFalse(chooser.findViewById(R.id.emailtome_save_btn).isEnabled());
		chooser.findViewById(R.id.emailtome_send_btn).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, started.getAction());
		Intent email = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("text/html", email.getType());
		assertArrayEquals(new String[] {"skier@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// The subject template "Snow Report: __TITLE__" filled with the article's title.
		assertEquals("Snow Report: Holiday weekend snow outlook", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body becomes text with a blank line between its paragraphs: title, excerpt,
		// then the URL. trim() drops any whitespace at either end.
		assertEquals("Holiday weekend snow outlook\n\nCold nights this week help snowmaking before the holiday weekend.\n\n"
				+ "https://snow.example.com/news/holiday-outlook", email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
	}
}
