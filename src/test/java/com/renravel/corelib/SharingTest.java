/*
 * Shares article texts from a page and follows each pick in the "Share this!" chooser to the
 * intent it starts. install registers five apps that accept ACTION_SEND of text/plain, so the
 * chooser lists them. shareWith opens the chooser and clicks the row whose package matches. The
 * mail app gets HTML with subject, address and message. Messaging gets the Twitter text plus the
 * address, and Facebook gets only the address. Any other app gets subject and address through its
 * explicit component. The Twitter pick instead signs in through TwitterActivity and posts the
 * tweet, checked against the state that TwitterUser reports. tearDown stops the StandIns services
 * and the server.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import com.google.gson.JsonParser;
import com.renravel.snowreport.AppRun;
import com.renravel.social.StandIns;
import com.renravel.social.TwitterUser;
import com.renravel.zbi.Page;
import com.renravel.zbi.ShadowPageWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The page shares an article (NativeUICommand.share with its texts): the share chooser lists the apps that share
 * text and hands the article to the one picked, with the config's Email and Twitter templates filled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPageWebView.class)
public class SharingTest {
	private static final String URL = "http://127.0.0.1:8765/news/alta";
	/**
	 * Params for a share given directly in the command, with a separate text for email, Twitter
	 * and Facebook.
	 */
	private static final String SHARE = "{\"params\":{\"email_subject\":\"Powder day at Alta\",\"url\":\"" + URL + "\","
			+ "\"email_message\":\"Two feet of fresh powder fell overnight.\",\"twitter_message\":\"Powder at Alta!\","
			+ "\"facebook_message\":\"Fresh powder\"}}";

	@After
	public void tearDown() throws Exception {
		StandIns.stopAll();
		AppRun.stopServer();
	}

	@Test
	public void chooserRoutesToEmailTwitterFacebookAndOthers() throws Exception {
		// The Twitter service is started before the app, which talks to it once the user picks the
		// Twitter app.
		StandIns.start(StandIns.TWITTER);
		Page.startApp();
		// Each install adds a package whose Share activity accepts ACTION_SEND of text/plain, so
		// the chooser offers it.
		install("com.google.android.gm", "Gmail");
		install("com.twitter.android", "Twitter");
		install("com.android.mms", "Messaging");
		install("com.facebook.katana", "Facebook");
		install("com.example.notes", "Notes");
		Page page = Page.open();

		Intent email = shareWith(page, SHARE, "com.google.android.gm");
		// The mail body is subject, address and message separated by blank lines; trim drops
		// surrounding whitespace before the compare.
		assertEquals("text/html", email.getType());
		assertEquals("Powder day at Alta", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Powder day at Alta\n\n" + URL + "\n\nTwo feet of fresh powder fell overnight.",
				email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

		// Messaging gets the Twitter text and the address, joined by one space.
		assertEquals("Powder at Alta! " + URL, shareWith(page, SHARE, "com.android.mms").getStringExtra(Intent.EXTRA_TEXT));

		// an article of the content service, by its digest: the mail carries the address of its page, which answers
		Intent article = shareWith(page, "{\"digest\":\"article-1\"}", "com.google.android.gm");
		assertEquals("New lift at Wasatch Peak", article.getStringExtra(Intent.EXTRA_SUBJECT));
		// A share by digest takes its subject from the stored article and links to that article's
		// page on the server.
		assertTrue(article.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://127.0.0.1:8765/news/8"));
		// Fetching that address must return a page with the article's title.
		assertTrue(StandIns.get("http://127.0.0.1:8765/news/8").contains("New lift at Wasatch Peak"));

		Intent facebook = shareWith(page, SHARE, "com.facebook.katana");
		// Facebook gets an intent bound to its package that carries only the address.
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals(URL, facebook.getStringExtra(Intent.EXTRA_TEXT));

		Intent notes = shareWith(page, SHARE, "com.example.notes");
		// Any other app gets an intent aimed at its own Share activity, with subject and address.
		assertEquals(new ComponentName("com.example.notes", "com.example.notes.Share"), notes.getComponent());
		assertEquals("Powder day at Alta", notes.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(URL, notes.getStringExtra(Intent.EXTRA_TEXT));

		// the Twitter app: the app tweets itself, signing the user in first
		Intent signIn = shareWith(page, SHARE, "com.twitter.android");
		// Picking the Twitter app opens the app's own sign-in screen instead of handing off to it.
		assertEquals(TwitterHelper.TwitterUtility.TwitterActivity.class.getName(), signIn.getComponent().getClassName());
		TwitterUser.answer(AppRun.launch(signIn), "snowfan", "let-it-snow");
		// After sign-in the app shows its tweet dialog; this waits up to 10 s for it to be on
		// screen.
		AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
		Dialog tweet = ShadowDialog.getLatestDialog();
		tweet.findViewById(R.id.tweet_send).performClick();
		AppRun.waitFor(() -> TwitterUser.state().getAsJsonArray("tweets").size() > 0, 10000);
		// The posted tweet is the Twitter text plus the address, sent as the signed-in user, with
		// no media.
		assertEquals(JsonParser.parseString("[{\"user\":\"snowfan\",\"text\":\"Powder at Alta! " + URL + "\",\"media\":0}]"),
				TwitterUser.state().getAsJsonArray("tweets"));
	}

	/** A share-capable app on the device. */
	private static void install(String packageName, String label) throws Exception {
		// Registers the package, its Share activity and an intent filter for that activity.
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		ComponentName share = new ComponentName(packageName, packageName + ".Share");
		pm.addActivityIfNotPresent(share);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		pm.addIntentFilterForActivity(share, filter);
	}

	/** The page shares (the command's params); the user picks the app in the chooser; returns the screen that opens next. */
	private static Intent shareWith(Page page, String share, String packageName) throws Exception {
		// Resetting first makes getLatestAlertDialog return this share's chooser, not an earlier
		// one.
		ShadowAlertDialog.reset();
		page.exec("NativeUICommand.share", share);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share this!", shadowOf(chooser).getTitle());
		ListAdapter apps = chooser.getListView().getAdapter();
		for (int i = 0; i < apps.getCount(); i++) {
			// Finds the row whose app's package matches, then clicks that row.
			if (packageName.equals(((ResolveInfo) apps.getItem(i)).activityInfo.packageName)) {
				shadowOf(chooser).clickOnItem(i);
				// Waits up to 10 s for the screen started by the pick.
				Intent next = AppRun.waitForStartedActivity(page.host, 10000);
				assertTrue("the pick opens a screen", next != null);
				return next;
			}
		}
		// Reached only when no row in the chooser belongs to the package.
		throw new AssertionError(packageName + " is not offered");
	}

}
