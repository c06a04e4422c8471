/*
 * Builds article detail HTML and loads it into a WebView. formatView takes the first non-empty
 * text among the stored detail's HTML fragment, its excerpt and the item's title, and passes it to
 * formatHtml. It then fills the font-size placeholder from preferences before loading the page.
 * formatHtml wraps the text in the optional preamble and postscript from the data map and swaps
 * the date placeholder for the item's date, formatted by getDetailDateString. The static
 * DETAIL_FORMAT, when set, replaces FORMAT for every instance.
 */
package com.renravel.woven;

import android.app.Activity;
import android.database.sqlite.SQLiteCursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DataObjectException;
import com.renravel.database.DatabaseManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * This formatter is more geared to just bare-bones
 * formatting of article detail HTML.  Any additionaly
 * modifications to the HTML formatting should be override
 * in sub-classes.
 */
public class BasicArticleFormatter extends AbstractFormatter {
	private static final String TAG = "BasicArticleFormatter";
	protected static final String CONTENTITEM_PUBDATE_PLACEHOLDER = "@date@";
	protected static final String CONTENTITEM_FONTSIZE_PLACEHOLDER = "@font_size@";
	public static final String KEY_HTML_PREAMBLE = "HTMLPreamble";
	public static final String KEY_HTML_POSTSCRIPT = "HTMLPostscript";
	/**
	 * Null unless assigned elsewhere, in which case getDetailDateString falls back to FORMAT.
	 */
	public static SimpleDateFormat DETAIL_FORMAT;
	public static SimpleDateFormat FORMAT = new SimpleDateFormat("h:mm a zzz, E, MMM d, yyyy");
	
	public static String getDateString(Date d) {
		return FORMAT.format(d);
	}
	
	/**
	 * Create an "empty" object
	 */
	protected BasicArticleFormatter(DatabaseManager databaseManager) {
		super(databaseManager);
	}
	
	/**
	 * Create a Formatter-wrapped object with values loaded through the concrete DatabaseObject class
	 */
	public BasicArticleFormatter(SQLiteCursor cursor, DatabaseManager databaseManager) throws DataObjectException {
		super(cursor, databaseManager);
	}
	
	/**
	 * Uses DETAIL_FORMAT when set, otherwise FORMAT - override to do something different.
	 */
	public String getDetailDateString(Date date) {
		return (DETAIL_FORMAT == null) ? FORMAT.format(date) : DETAIL_FORMAT.format(date);
	}
	
	/**
	 * The date swap runs on the joined string, so placeholders inside the preamble and postscript
	 * are replaced too, and every occurrence is replaced; data must not be null.
	 */
	public String formatHtml(String html, HashMap<?,?> data, ContentItem item, final DatabaseManager databaseManager) {

		final Object headerp = data.get(KEY_HTML_PREAMBLE);
		final Object postp = data.get(KEY_HTML_POSTSCRIPT);
		
		StringBuilder sb2 = new StringBuilder();
		if (headerp != null) {
			sb2.append(headerp);
		}
		sb2.append(html);
		if (postp != null) {
			sb2.append(postp);
		}

		final String htmlRaw = sb2.toString();
		
    	Date pday;
  		// A pubDate of -1 marks a missing date, so the date is then looked up through
  		// getDetailDate, which subclasses may override.
  		if (item.getPubDate() != -1L) {
  			pday = item.getPubDateAsDate();
      	} else {
      		pday = getDetailDate(item, databaseManager);
      	}
    	
		return htmlRaw.replace(CONTENTITEM_PUBDATE_PLACEHOLDER, getDetailDateString(pday));
	}
	
	protected Date getDetailDate(ContentItem item, final DatabaseManager databaseManager) {
		return ContentItemDAO.getInstance().getDateForContentItem(item, databaseManager);
	}
	
	@Override
	public View formatView(final View view, final ContentItem item) {
		final ContentItemDetail detail = ContentItemDAO.getInstance().findDetail(item, databaseManager);
		String webContent = detail.htmlFragment;
		// Each fallback is taken when the value is null or empty; for example, an empty fragment,
		// a null excerpt and the title "News" yield "News".
		if ((webContent == null) || (webContent.length() == 0)) {
			webContent = detail.excerpt;
			if ((webContent == null) || (webContent.length() == 0)) {
				webContent = item.getTitle();
			}
			if ((webContent == null) || (webContent.length() == 0)) {
				webContent = "(no content to display)";
			}
		}
		
		// Relative references in the HTML resolve against the app's assets folder.
		final String baseUrl = "file:///android_asset/";
		webContent = this.formatHtml(webContent, getData(), item, databaseManager);
		
        // The view must be a WebView whose context is an Activity, or the casts throw; with the
        // default of -1 or any value up to 3, the font-size placeholder stays in the HTML
        // unchanged.
        final int v = PreferenceManager.getDefaultSharedPreferences(((Activity) view.getContext()).getApplication()).getInt("contentFontSize", -1);
        if (v > 3) {
                webContent = webContent.replace(CONTENTITEM_FONTSIZE_PLACEHOLDER, String.valueOf(v));
        }
        
        ((WebView) view).loadDataWithBaseURL(baseUrl, webContent, "text/html", "utf-8", null);
		
		return view;
	}
}
