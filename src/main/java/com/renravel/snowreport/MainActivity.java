/*
 * Hosts the home screen: a settings button and a two-tab host whose tabs are themselves
 * activities, run through a LocalActivityManager that this activity must drive through each
 * lifecycle step. The last chosen tab index is kept in default shared preferences and restored on
 * create, and each tab change records a view metric. One-time launch flags in the same preferences
 * decide between two paths. One moves stored push tags to Firebase topics and shows an accuracy
 * warning; the other clears favorites and says so. Launch extras are logged and, when they carry
 * the push key, forwarded to the resort details screen.
 */
package com.renravel.snowreport;

import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.snowreport.tabs.NewsTab;
import com.renravel.snowreport.tabs.ResortsTab;
import com.renravel.snowreport.utilities.FavoritesManager;

import java.text.MessageFormat;
import java.util.Iterator;

public class MainActivity extends RenravelActivityBase {
    protected static final String EXTRA_HAS_LAUNCH_AD = "hasLaunchAd";
    private static String TAG = "MainActivity";

    private static final String TAB_RESORTS_ID = "ResortTab";
    private static final String TAB_NEWS_ID = "NewsTab";
    private static final String SHARED_PREF_FIRST_LAUNCH = "firstLaunch_3.0";

    private static final String SHARED_PREF_FIRST_LAUNCH_NEW_PROVIDER = "firstLaunch_3.1";

    /**
     * Holds the selected tab index: 0 for resorts and 1 for news, matching the order in which
     * initRest adds the tabs.
     */
    private static final String SHARED_PREF_SAVED_TAB = "savedTab";

    private TabHost mTabHost;
    private ImageButton mSettingsButton;

    /**
     * Runs the ResortsTab and NewsTab activities inside the tab host; it is only assigned in
     * initRest, so it stays null until that has run.
     */
    private LocalActivityManager activityManager;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent - returning to Loading screen activity");
        intent.setClass(getApplication(), LoadingScreenActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * The layout must be set before initRest, because initRest looks up views in it; the "home"
     * section name is what getAdSectionName returns.
     */
    public void onSuccessfulCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onSuccessfulCreate");
        setContentView(R.layout.main);
        sectionName = "home";
        initRest(savedInstanceState);
    }

    protected void initRest(Bundle savedInstanceState) {
        setMetricName("/ContentView/home");

        mSettingsButton = (ImageButton) findViewById(R.id.settings);
        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent().setClass(getApplication(), SettingsActivity.class);
                startActivity(i);
            }
        });

        mTabHost = (TabHost) findViewById(R.id.newResortsTabHost);
        activityManager = new LocalActivityManager(this, false);
        // dispatchCreate must run before setup, because the tab host needs a created manager to
        // start the tab activities; passing savedInstanceState lets them restore their own state.
        activityManager.dispatchCreate(savedInstanceState);
        mTabHost.setup(activityManager);

        TabHost.TabSpec tabSpecResorts = mTabHost.newTabSpec(TAB_RESORTS_ID);
        View mResorts = LayoutInflater.from(this).inflate(R.layout.tab_resorts_bg, null);

        Intent resortsIntent = new Intent(this, ResortsTab.class);
        resortsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tabSpecResorts.setContent(resortsIntent);
        tabSpecResorts.setIndicator(mResorts);
        mTabHost.addTab(tabSpecResorts);

        TabHost.TabSpec tabSpecNews = mTabHost.newTabSpec(TAB_NEWS_ID);
        View mNews = LayoutInflater.from(this).inflate(R.layout.tab_news_bg, null);

        Intent newsIntent = new Intent(this, NewsTab.class);
        newsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        tabSpecNews.setContent(newsIntent);
        tabSpecNews.setIndicator(mNews);
        mTabHost.addTab(tabSpecNews);


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The default of 0 opens the resorts tab when nothing has been saved yet.
        int curTabId = prefs.getInt(SHARED_PREF_SAVED_TAB, 0);
        // The tab is restored before the listener below is attached, so this switch neither
        // records a view metric nor rewrites the saved tab.
        mTabHost.setCurrentTab(curTabId);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // The tab id picks the metric path: NewsTab gives /ContentView/news, and any other
                // id gives /ContentView/resorts.
                Metrics.getInstance().recordView("/ContentView/" + (tabId.equals(TAB_NEWS_ID) ? "news" : "resorts"));
                Log.d(TAG, "Recording metric /ContentView/" + (tabId.equals(TAB_NEWS_ID) ? "news" : "resorts"));
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();

                if (tabId.equals(TAB_NEWS_ID)) {
                    // Refresh news view when switching to the news tab
                    prefs.putInt(SHARED_PREF_SAVED_TAB, 1);
                    // commit writes the choice before returning, so the next launch reopens this
                    // tab.
                    prefs.commit();
                    NewsTab.refreshListView();
                } else {
                    prefs.putInt(SHARED_PREF_SAVED_TAB, 0);
                    prefs.commit();
                }
            }
        });

        Context context = getBaseContext();
        // A missing flag counts as true, so this branch runs on a fresh install; it also clears
        // the provider flag, so the favorites-reset branch below is skipped on later launches.
        if (isFirstTimeRun(context)) {

            importPreviousNotifications(context);

            // The flag is cleared before the dialog is shown, so the warning appears once even if
            // the user leaves without pressing OK.
            setFirstTimeRun(getBaseContext(), false);
            // pop up dialog showing the accuracy warning
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.accuracy_warning))
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();

            setFirstTimeRunWithNewProvider(getBaseContext(), false);

        } else if (isFirstTimeRunWithNewProvider(context)) {
            // Saved favorites are dropped and the flag is cleared before the user is told, so the
            // reset happens only once.
            FavoritesManager.getSharedManager().removeResorts();
            setFirstTimeRunWithNewProvider(getBaseContext(), false);
            // pop up dialog informing the user that favorites have been reset
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.faves_reset))
                    .setCancelable(false)
                    .setPositiveButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }

        Intent startingIntent = getIntent();
        if (startingIntent != null && startingIntent.getExtras() != null) {
            Bundle inExtras = startingIntent.getExtras();
            //Dump out extras
            Log.d(TAG, "Started with extras....");
            // Logs every extra with its value and runtime type, writing <null> for both when the
            // value is null.
            Iterator<String> itor = inExtras.keySet().iterator();
            while (itor.hasNext()) {
                String key = itor.next();
                Object value = inExtras.get(key);
                String type = "<null>";
                if (value != null) {
                    type = value.getClass().getSimpleName();
                }
                Log.d(TAG, MessageFormat.format("Key: {0} Value: {1}  Type:{2}", key, value != null ? value.toString() : "<null>", type));
            }

            // A start carrying the push key forwards all of its extras to the resort details
            // screen, which opens on top of this activity.
            if (inExtras.containsKey("BUNDLE_PARAM_FCM_PUSH_EXTRA")) {
                Intent startResortDetail = new Intent(this, ResortDetailsActivity.class);
                startResortDetail.putExtras(inExtras);
                startActivity(startResortDetail);
            }

        }
    }

    @Override
    public void onVerifiedResume() {
        log(TAG, "onVerifiedResume", Log.DEBUG);
        // Tab index 1 is news; any other index is reported as resorts.
        setMetricName("/ContentView/" + (mTabHost.getCurrentTab() == 1 ? "news" : "resorts"));
        // Forwards resume to the embedded tab activities; onPause, onStop and onDestroy forward
        // the matching steps, so the tabs follow this activity's lifecycle.
        activityManager.dispatchResume();
        super.onVerifiedResume();

        if (mTabHost == null)
            return;

    }

    @Override
    public void onPause() {
        activityManager.dispatchPause(isFinishing());
        super.onPause();
    }

    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        activityManager.dispatchStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // This guards the case where initRest never ran, so no manager was created.
        if (activityManager != null)
            activityManager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }

    private boolean isFirstTimeRun(Context context) {
        boolean fitsFistTimeConstraints = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is true, so a missing key counts as a first run.
        if (prefs.getBoolean(SHARED_PREF_FIRST_LAUNCH, true)) {
            fitsFistTimeConstraints = true;
        }

        return fitsFistTimeConstraints;
    }

    /**
     * Same rule as isFirstTimeRun, applied to the provider flag.
     */
    private boolean isFirstTimeRunWithNewProvider(Context context) {
        boolean fitsFistTimeConstraints = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(SHARED_PREF_FIRST_LAUNCH_NEW_PROVIDER, true)) {
            fitsFistTimeConstraints = true;
        }

        return fitsFistTimeConstraints;
    }

    private void setFirstTimeRun(Context context, boolean isFirstTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_FIRST_LAUNCH, isFirstTime);
        editor.commit();
    }

    private void setFirstTimeRunWithNewProvider(Context context, boolean isFirstTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_FIRST_LAUNCH_NEW_PROVIDER, isFirstTime);
        editor.commit();
    }

    /**
     * Reads a comma-separated tag list from a separate private preferences file and subscribes to
     * one Firebase topic per tag; for example, "a,b" subscribes to topics a and b. The file is
     * then cleared whether or not it held tags.
     */
    private void importPreviousNotifications(Context context) {
        Log.d(TAG, "importPreviousNotification");
        SharedPreferences shared = context.getSharedPreferences("airship_push_prefs", Context.MODE_PRIVATE);
        String temp = shared.getString("push_tags", null);
        if (temp != null) {
            String[] prevTags = temp.split(",");
            for (String tag : prevTags) {
                FirebaseMessaging.getInstance().subscribeToTopic(tag);
            }
        }
        SharedPreferences.Editor editor = shared.edit();
        editor.clear();
        editor.commit();
    }

    @Override
    protected String getAdSectionName() {
        return sectionName;
    }

    @Override
    protected WebView getWebView() {
        return null;
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        // Ads are placed in the root layout of the main screen.
        return (ViewGroup) findViewById(R.id.mainLayout);
    }

}
