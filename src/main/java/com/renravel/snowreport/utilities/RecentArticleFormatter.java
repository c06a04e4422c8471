/*
 * Renders a content item into a WebView. If the item's detail has a jump URL, the view loads that
 * page directly. Otherwise the formatter picks the HTML fragment, then the excerpt, then the
 * title, then a placeholder, and passes it through the inherited formatHtml. It then substitutes a
 * stored font size and loads the result against the app's asset folder.
 */
package com.renravel.snowreport.utilities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.woven.BasicArticleFormatter;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

public class RecentArticleFormatter extends BasicArticleFormatter
{
    private static final int DEFAULT_FONT_SIZE = -1;
    
    public RecentArticleFormatter(DatabaseManager db)
    {
        super( db );
    }
    
    @Override
    public View formatView( View view, ContentItem contentItem)
    {       
        ContentItemDetail contentItemDetail = ContentItemDAO.getInstance().findDetail( contentItem, databaseManager );
        
        // The view must be a WebView and its context an Activity, or the casts below throw.
        if ((contentItemDetail.jump_url != null) && !contentItemDetail.jump_url.isEmpty()) {
            ((WebView)view).loadUrl(contentItemDetail.jump_url);
        } else {
            String contentToDisplay = null;
            // With this base URL, relative links and images in the HTML resolve against the app's
            // assets folder.
            String baseURL = "file:///android_asset/";
            
            contentToDisplay = contentItemDetail.htmlFragment;
            // The fallbacks run only when the fragment is null or empty; a non-empty fragment is
            // used as is.
            if (contentToDisplay == null || contentToDisplay.length() == 0) {
                contentToDisplay = contentItemDetail.excerpt;
                
                if (contentToDisplay == null || contentToDisplay.length() == 0) {
                    contentToDisplay = contentItem.getTitle();
                }
                
                if (contentToDisplay == null || contentToDisplay.length() == 0) {
                    contentToDisplay = "(no content to display)";
                }
            }
            
            contentToDisplay = formatHtml( contentToDisplay, getData(), contentItem, databaseManager );
        
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(((Activity)view.getContext()).getApplication());
            int fontSize = prefs.getInt("contentFontSize", DEFAULT_FONT_SIZE);
            // Example: a stored size of 14 turns every @font_size@ into 14. A size of 3 or less,
            // or an unset one, leaves the marker in place.
            if (fontSize > 3) {
                contentToDisplay = contentToDisplay.replace("@font_size@", String.valueOf(fontSize));
            }
            
            ((WebView) view).loadDataWithBaseURL(baseURL, contentToDisplay, "text/html", "utf-8", null);
        }
        
        return view;
    }

}
