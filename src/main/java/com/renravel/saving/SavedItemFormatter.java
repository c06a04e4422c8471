/*
 * Renders a saved article into a reusable WebView. It looks up the stored detail for the content
 * item, picks the best available text and runs it through the inherited formatHtml. It then loads
 * the result as HTML. The @font_size@ placeholder is filled from the contentFontSize preference
 * when one is stored.
 */
package com.renravel.saving;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.database.DatabaseManager;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;
import com.renravel.woven.DefaultArticleFormatter;

public class SavedItemFormatter extends DefaultArticleFormatter {

    public static final String FORMATTER_NAME = "SavedItemFormatter";

    public SavedItemFormatter(DatabaseManager db) throws Exception {
        super(db);
    }

    @Override
    public View formatView(View reusable, ContentItem contentItem) {
        ContentItemDetail article = SavedItemsDAO.getInstance().findDetail(contentItem);

        // The fallback order is the HTML fragment, then the excerpt, then the title, then a fixed
        // message. Empty strings count as missing, so an empty fragment with the excerpt "Hi"
        // shows "Hi".
        String content;
        // use the html fragment when available
        if (article.htmlFragment != null && article.htmlFragment.length() != 0) {
            content = article.htmlFragment;
        }
        // if the html fragment is unavailable, then use excerpt as fallback
        else if(article.excerpt != null && article.excerpt.length() != 0) {
            content = article.excerpt;
        }
        // if html fragment and excerpt unavailable, then use title
        else if(contentItem.getTitle() != null && contentItem.getTitle().length() != 0) {
            content = contentItem.getTitle();
        }
        // if all else fails, then show message to user
        else {
            content = "(no content to display)";
        }

        String baseUrl = "file:///android_asset/";
        content = formatHtml(content, getData(), contentItem, databaseManager);

        Context context = reusable.getContext();
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) context;
        Application app = activity.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        int fontsize = prefs.getInt("contentFontSize", -1);
        // With no stored size, the default of -1 skips the replacement and leaves @font_size@ in
        // the HTML.
        if(fontsize > 0) {
            content = content.replace("@font_size@", String.valueOf(fontsize));
        }

        // The reusable view must be a WebView. Relative asset references resolve against the
        // android_asset base URL.
        WebView webView = (WebView)reusable;
        webView.loadDataWithBaseURL(baseUrl, content, "text/html", "utf-8", null);
        return reusable;
    }

}
