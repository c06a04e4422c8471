package com.renravel.snowreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renravel.snowreport.tabs.NewsTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The News tab: the content database's news articles (headline and date); a tap opens the article. */
@RunWith(RobolectricTestRunner.class)
public class NewsTabTest {

	@After
	public void tearDown() throws Exception {
		AppRun.stopServer();
	}

	/** Starts the app from the launcher (the database is downloaded) and returns its main screen. */
	public static MainActivity startMain() throws Exception {
		AppRun.startServer();
		LoadingScreenActivity loading = AppRun.launch(new Intent(RuntimeEnvironment.getApplication(), LoadingScreenActivity.class));
		Intent main = AppRun.waitForStartedActivity(loading, 30000);
		return AppRun.launch(main);
	}

	/** Taps the News tab's indicator and returns the tab once its list shows rows. */
	public static NewsTab openNewsTab(MainActivity main) throws Exception {
		TabHost tabs = main.findViewById(R.id.newResortsTabHost);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		NewsTab tab = (NewsTab) tabs.getCurrentView().findViewById(R.id.news_list_view).getContext();
		AppRun.waitFor(() -> list(tab).getChildCount() > 0, 2000);
		return tab;
	}

	public static ListView list(NewsTab tab) {
		return tab.findViewById(R.id.news_list_view);
	}

	public static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The headline and date of each article row, in order; inline ad rows are left out. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.newsItemHeadline) != null) {
				rows.add(text(row, R.id.newsItemHeadline) + " / " + text(row, R.id.newsItemDate));
			}
		}
		return rows;
	}

	/** Taps the row whose headline is the given one and returns the intent it starts. */
	public static Intent tap(NewsTab tab, String headline) {
		ListView list = list(tab);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.newsItemHeadline) != null && text(row, R.id.newsItemHeadline).equals(headline)) {
				list.performItemClick(row, i, i);
			}
		}
		return shadowOf(tab).getNextStartedActivity();
	}

	public static String day(long seconds) {
		return new SimpleDateFormat("MMMM d, yyyy").format(new Date(seconds * 1000L));
	}

	@Test
	public void listsNewsArticlesAndOpensTheTappedOne() throws Exception {
		MainActivity main = startMain();
		NewsTab tab = openNewsTab(main);
		assertEquals("the chosen tab is kept", 1,
				PreferenceManager.getDefaultSharedPreferences(main).getInt("savedTab", -1));

		assertEquals(Arrays.asList("Early storm opens the season / " + day(1700600000),
				"Holiday weekend snow outlook / " + day(1700400000), "New lift at Wasatch Peak / " + day(1700200000)),
				rows(list(tab)));

		Intent open = tap(tab, "Holiday weekend snow outlook");
		assertNotNull("a tap opens the article", open);
		assertEquals(NewsItemDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra(NewsItemDetailActivity.EXTRA_ARTICLE_ID, 0));
		assertEquals("news", open.getStringExtra("sectionKey"));

		MainActivity again = AppRun.launch(new Intent(main, MainActivity.class));
		assertEquals("the next start shows the News tab again", "NewsTab",
				((TabHost) again.findViewById(R.id.newResortsTabHost)).getCurrentTabTag());
	}
}
