/*
 * Shows a web page from the app's assets in a web view and keeps the search context it was opened
 * with. It reads the search terms and the index of the selected item from the starting intent, and
 * it shares one list of search items across all instances.
 */
package com.renravel.cloudsearch;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.corelib.R;
import com.renravel.killerbunny.KBWebActivity;

import java.util.List;

/**
 * KillerBunny Web Activity that has data from CloudSearch.
 *
 */
public class SearchWebActivity extends KBWebActivity {

    // Fields
    public static final String EXTRA_SEARCH_TERMS = "searchTerms";
    public static final String EXTRA_SELECTED_SEARCH_ITEM = "selectedSearchItem";

    protected String searchTerms;
    protected int selectedSearchItem;
    protected static List<SearchItem> searchItemList;

    // --------------------------------
    // Initialization and creation methods
    // --------------------------------

    @Override
    protected WebView getTargetWebView() {
        // The view is looked up in the layout set in onSuccessfulCreate, so this returns null if
        // it is called before that layout is in place.
        return (WebView) findViewById(R.id.mainKBWebView);
    }

    @Override
    protected String getTargetWebRootLocation() {
        return "file:///android_asset/";
    }

    @Override
    protected String getTargetWebHomePage() {
        return "index.html";
    }

    @Override
    protected String getAdSectionName() {
        // Both ad hooks return null, so this activity supplies no ad section name and no ad
        // container.
        return null;
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        return null;
    }

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        // The layout is set before the superclass setup runs, so that the web view lookup in
        // getTargetWebView can find its view.
        setContentView(R.layout.killer_bunny_web);
        super.onSuccessfulCreate(savedInstanceState);

        searchTerms = getIntent().getStringExtra(EXTRA_SEARCH_TERMS);
        // If the extra is missing, the index is 0, the first item. The search terms above are null
        // in that case.
        selectedSearchItem = getIntent().getIntExtra(EXTRA_SELECTED_SEARCH_ITEM, 0);
    }

    // --------------------------------------
    // Getters and Setters
    // --------------------------------------
    public List<SearchItem> getSearchItemList() {
        return searchItemList;
    }

    /**
     * Sets the search items shared by all instances of this activity.
     * 
     * @param searchItemList
     */
    public void setSearchItemList(List<SearchItem> searchItemList) {
        // The field is static, so a list set through any instance replaces the list for every
        // instance and stays until it is set again.
        SearchWebActivity.searchItemList = searchItemList;
    }
}
