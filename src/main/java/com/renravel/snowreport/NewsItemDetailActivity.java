/*
 * Shows one news article in a web view inside the detail flipper of ContentItemDetailActivity,
 * starting at the article whose id came in the launch intent. The section key from the intent sets
 * the metric path and the ad section name. On each completed flip a view metric is recorded and
 * the banner ad is refreshed. Article HTML is built from the database detail by
 * RecentArticleFormatter, and the back button steps back through web history before it closes the
 * screen.
 */
package com.renravel.snowreport;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.renravel.corelib.Metrics;
import com.renravel.corelib.SharingUtil;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.corelib.ads.AdDisplayLogic;
import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.views.BaseMoceanAdView;
import com.renravel.corelib.ads.views.mraid.BannerAdView;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.snowreport.utilities.RecentArticleFormatter;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetailActivity;
import com.renravel.woven.Formatter;

public class NewsItemDetailActivity extends ContentItemDetailActivity {

    private static final String TAG = "NewsItemDetailActivity";
    public static final String EXTRA_ARTICLE_ID = "EXTRA_ARTICLE_ID";

    /**
     * Stays false until the first flip completes; onFlipDone uses it to choose between loading a
     * new banner and re-initialising ads.
     */
    private boolean mSwappedAdBack = false;

    public void onSuccessfulCreate(Bundle savedInstanceState) {
        super.onSuccessfulCreate(savedInstanceState);
        setContentView(R.layout.newsdetails);

        WebView wv = (WebView) findViewById(R.id.detailView);
        setWebContentView(wv);

        setViewFlipper((ViewFlipper) findViewById(R.id.detailFlipper));
        registerBackButton(R.id.back);
        registerShareButton(R.id.share);


        try {
            // The position is resolved first, and getPositionFromIntent also sets sectionKey; if
            // anything here throws, sectionName and the metric name keep their previous values.
            setPosition(getPositionFromIntent());
            sectionName = sectionKey;
            setMetricName("/ContentView/" + sectionKey + "/detail");
        } catch (Exception e) {
            // failures while locating the article are ignored
        }

        contentView.setBackgroundColor(0); // Set the background color to transparent
        // Shows an interstitial for this detail section in the layout, with the detailAd banner as
        // the fallback.
        AdDisplayLogic.getInstance().swapInterstitialForSectionWithFallback((RelativeLayout) findViewById(R.id.detailLayout), (BannerAdView) findViewById(R.id.detailAd), getAdSectionName());

        mSwappedAdBack = false;
    }

    @Override
    public void onFlipDone(View view) {
        super.onFlipDone(view);
        Metrics.getInstance().recordView(getMetricName());
        // The first completed flip loads a new banner; later flips re-init the ads
        if (mSwappedAdBack) {
            AdManager.getInstance().initAds(adSectionName);
        } else {
            mSwappedAdBack = true;
            AdManager.getInstance().getNewBannerAd((RelativeLayout) findViewById(R.id.detailLayout), (BaseMoceanAdView) findViewById(R.id.detailAd), adSectionName);
        }
    }

    @Override
    protected int getPositionFromIntent() {
        Intent intent = getIntent();
        int position = 0;
        // A missing extra gives an id of 0.
        int itemId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0);

        sectionKey = getSectionKeyFromIntent();
        // A linear scan in which the last match wins; if nothing matches, the position stays 0,
        // the first article. For example, ids 5, 9 and 12 with an extra of 9 give position 1.
        for (int i = 0; i < this.articles.size(); i++) {
            ContentItem item = this.articles.get(i);
            if (item.getPrimaryKey() == itemId) {
                position = i;
            }
        }
        return position;
    }


    protected void setDetail(WebView view, int itemPk) {

        DatabaseManager manager = ((RenravelApplicationBase) getApplication()).getDatabaseManager();
        // The detail row is looked up from the current item, not from itemPk; itemPk is used only
        // in the error page.
        detail = ContentItemDAO.getInstance().findDetail(item, manager);

        try {
            Formatter formatter = getDefaultFormatter(item);
            // Any failure while formatting is caught and replaced with a short HTML error page
            // naming itemPk; for example, item 42 shows "Error finding content item 42".
            formatter.formatView(view, item);
        } catch (Exception e) {
            view.loadData(String.format("<html><head></head><body>Error finding content item %d</body></html>", itemPk), "text/html", "utf-8");
            Log.d(TAG, "Problem loading detail", e);
        }
    }

    private Formatter getDefaultFormatter(ContentItem item) {
        DatabaseManager dbm = ((SnowReportApplication) getApplication()).getDatabaseManager();
        Formatter formatter = new RecentArticleFormatter(dbm);
        return formatter;
    }

    private void registerBackButton(int backId) {
        Button backButton = (Button) findViewById(backId);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Back first steps through pages opened inside the article's web view and finishes
                // only when no history is left.
                if (contentView.canGoBack()) {
                    contentView.goBack();
                } else {
                    finish();
                }
            }
        });
    }

    private void registerShareButton(int shareId) {
        Button shareButton = (Button) findViewById(shareId);
        shareButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                onShare();
            }
        });
    }

    @Override
    protected void onShare() {
        SharingUtil share = new SharingUtil(this, "Article");
        // Shares the current item together with the detail that setDetail loaded.
        share.onShare(item, detail);
    }

    @Override
    protected String getAdSectionName() {
        // For example, a sectionKey of news makes the ad section newsDetail, since
        // onSuccessfulCreate copies sectionKey into sectionName.
        return sectionName + "Detail";
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        return (ViewGroup) findViewById(R.id.detailLayout);
    }


}
