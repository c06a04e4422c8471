/*
 * Keeps a separate widget copy of the content database up to date and tells the registered
 * home-screen list widgets to redraw. Broadcast intents arrive in handleBroadcastIntent, which
 * either registers a provider class with its list name, starts a full or incremental update, or
 * just asks providers to rebuild their views. The map from provider class to list name is loaded
 * lazily from the widget_prefs SharedPreferences and written back on each registration. Updates go
 * through update, which picks getData for a full download or getIncrementalData for one list. Both
 * show a loading overlay on matching widgets and hide it again afterwards, notifying the widgets'
 * list views when the work ends. The time of the last full update is also stored in widget_prefs
 * and decides when an automatic update must be full.
 */
package com.renravel.widgets;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.renravel.contentstream.ContentStreamListener;
import com.renravel.contentstream.ContentStreamManager;
import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.database.DatabaseManager;
import com.renravel.database.DatabaseUpdateListener;
import com.renravel.woven.ContentItem;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class ContentUpdateService extends ALongRunningNonStickyBroadcastService
{
    public static final String TAG = "ContentUpdateService";
    public static final String WIDGET_PREFS = "widget_prefs";
    /**
     * Key under which update stores the wall-clock time, in milliseconds, of the last full update;
     * getDbAge reads it.
     */
    public static final String FULL_UPDATE_PREF_KEY = "db_full_update_date";
    
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. An automatic update becomes a
     * full one once the last full update is older than this.
     */
    private static final long FULL_UPDATE_PERIOD = 24 * 60 * 60 * 1000;
    
    /**
     * Maps each registered provider class to the list name it shows, which may be null; stays null
     * until getWidgetProviders first loads it.
     */
    private HashMap<Class<?>, String> mWidgetProviders;
    private Context mContext;
    private VarUtil mVarUtil = null;
    private ContentDatabaseManager mDbMgr;

    /**
     * True while an incremental update has its overlay showing, so finalize can hide it;
     * mCurListName records the list it was shown for.
     */
    private boolean mOverlayShowing = false;
    private String mCurListName = null;
    /**
     * Task from the last full or incremental update; a RUNNING status makes getData ignore
     * requests and getIncrementalData retry later.
     */
    private AsyncTask mUpdateTask = null;
    
    /**
     * Created in onCreate; getIncrementalData posts its delayed retries to it.
     */
    Handler mHandler = null; 
    
    /**
     * Called from the constructors, which run before any subclass field initialisers, so an
     * implementation cannot rely on subclass fields.
     */
    protected abstract VarUtil getVarUtil();

    /**
     * Uses the class name as the name passed to the superclass.
     */
    public ContentUpdateService()
    {
        this(ContentUpdateService.class.getName());
        
        mVarUtil = getVarUtil();
    }

    public ContentUpdateService(String tag)
    {
        super(tag);
        
        Log.w(TAG, "ContentUpdateService constructor called");

        mContext = this;
        mWidgetProviders = null;

        mVarUtil = getVarUtil();
    }
    
    @Override 
    public void onCreate() 
    {
        Log.w(TAG, "onCreate called");
        
        super.onCreate();

        mHandler = new Handler();
    }
    
    @Override 
    public void onDestroy() 
    {
        Log.w(TAG, "onDestroy called");
        
        super.onDestroy();
    }

    @Override
    protected void handleBroadcastIntent(Intent intent)
    {
        // A full-update action always forces a full download, whatever the age of the database.
        if (intent.getAction().equals(mVarUtil.getFullUpdateActionTag()))
        {
            Log.w(TAG, "handleBroadcastIntent called: FULL_UPDATE_ACTION");
            update(true, null);
        }
        else if (intent.getAction().equals(mVarUtil.getAutoUpdateActionTag()))
        {
            Log.w(TAG, "handleBroadcastIntent called: AUTO_UPDATE_ACTION");
            // Automatic updates become full when the database file is missing or the last full
            // update is over a day old; otherwise only the list named in the extra is refreshed.
            update(isFullUpdateNeeded(), intent.getStringExtra(mVarUtil.getListToUpdateTag()));
        }
        else if (intent.getAction().equals(mVarUtil.getManualUpdateActionTag()))
        {
            Log.w(TAG, "handleBroadcastIntent called: MANUAL_UPDATE_ACTION");
            // A manual refresh never does a full download; a missing list extra makes
            // getIncrementalData log and return.
            update(false, intent.getStringExtra(mVarUtil.getListToUpdateTag()));
        }
        else if (intent.getAction().equals(mVarUtil.getAddProviderTag()))
        {
            Log.w(TAG, "handleBroadcastIntent called: ADD_PROVIDER");

            String className = intent.getStringExtra(mVarUtil.getProviderClassTag());
            String providerListName = intent.getStringExtra(mVarUtil.getProviderListTag());

            // Registering only records the provider and does not refresh any widget.
            addWidgetProvider(className, providerListName);
        }
        else if (intent.getAction().equals("android.intent.action.CONFIGURATION_CHANGED"))
        {
            Log.w(TAG, "handleBroadcastIntent called: ACTION_CONFIGURATION_CHANGED");
            updateWidgets(null);
        }
        else
        {
            // Any other action, like a configuration change, only asks every registered provider
            // to rebuild its views and leaves the data alone.
            Log.w(TAG, "handleBroadcastIntent called: " + intent.getAction());

            updateWidgets(null);
        }
    }

    /**
     * The class name must load with Class.forName; an unknown name is logged and nothing is
     * stored. Registering the same class again replaces its list name, because the map is keyed by
     * class.
     */
    private void addWidgetProvider(String className, String listName)
    {
        Log.w(TAG, "addWidgetProvider: " + className + ", " + listName);

        try
        {
            // add to array
            getWidgetProviders().put(Class.forName(className), listName);

            // save to preferences
            saveWidgetProviders();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    private HashMap<Class<?>, String> getWidgetProviders()
    {
        Log.w(TAG, "getWidgetProviders");

        if (mWidgetProviders == null)
            mWidgetProviders = loadWidgetProviders();

        return mWidgetProviders;
    }

    /**
     * Reads entries class0/list0 up to class(n-1)/list(n-1), with n taken from numProviders. For
     * example, numProviders 2 reads class0, list0, class1 and list1. Entries whose class no longer
     * loads are skipped.
     */
    private HashMap<Class<?>, String> loadWidgetProviders()
    {
        Log.w(TAG, "loadWidgetProviders");

        String clsName;
        String list;
        
        SharedPreferences prefs = getContext().getSharedPreferences(WIDGET_PREFS, 0);
        int numProviders = prefs.getInt("numProviders", 0);
        
        mWidgetProviders = new HashMap<Class<?>, String>();
        for (int i=0; i<numProviders; i++)
        {
            clsName = prefs.getString("class" + i, null);
            list = prefs.getString("list" + i, null);
            
            try
            {
                mWidgetProviders.put(Class.forName(clsName), list);
            }
            catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        
        return mWidgetProviders;
    }

    /**
     * Rewrites the indexed entries in the map's iteration order, so an index can change between
     * saves; numProviders bounds what loadWidgetProviders reads back.
     */
    private void saveWidgetProviders()
    {
        Log.w(TAG, "saveWidgetProviders");

        SharedPreferences prefs = getContext().getSharedPreferences(WIDGET_PREFS, 0);
        
        Editor editor = prefs.edit();
        editor.putInt("numProviders", mWidgetProviders.size());

        String listName;
        int idx = 0;
        for (Class<?> cls : mWidgetProviders.keySet())
        {
            listName = mWidgetProviders.get(cls);
            
            editor.putString("class" + idx, cls.getName());
            editor.putString("list" + idx, listName);
            idx++;
        }
        
        // commit writes synchronously, so the entries are stored before any later load.
        editor.commit();
    }
    
    private Context getContext()
    {
        return mContext;
    }

    protected boolean isFullUpdateNeeded()
    {
        return (!doesDbExist() || getDbAge() > FULL_UPDATE_PERIOD); 
    }
    
    protected boolean doesDbExist()
    {
        File file = new File(getDbPath());
        return (file.exists());
    }
    
    protected long getDbAge()
    {
        SharedPreferences prefs = getContext().getSharedPreferences(WIDGET_PREFS, 0);

        long curTime = new Date().getTime();
        // With no full update recorded, the default makes the age FULL_UPDATE_PERIOD + 1 =
        // 86,400,001 ms, so isFullUpdateNeeded returns true. A full update 3,600,000 ms ago gives
        // an age of 3,600,000, which is no longer than the period.
        long lastUpdate = prefs.getLong(FULL_UPDATE_PREF_KEY , (curTime - FULL_UPDATE_PERIOD) - 1);    // 1 more than FULL_UPDATE_PERIOD       
        return (curTime - lastUpdate); 
    }
    
    /**
     * Sends ACTION_APPWIDGET_UPDATE for each matching provider, with its current widget ids and
     * list name under the VarUtil keys. A provider matches when listName is null, when its own
     * list name is null, or when the two are equal. For example, listName "news" skips a provider
     * registered for "sports" but keeps one registered with no list.
     */
    @SuppressLint("NewApi")
    private void updateWidgets(String listName)
    {
        Log.w(TAG, "updateWidget called");

        Class<?> cls;
        String providerListName;
        ComponentName widgetProvider;
        
        for (Class<?> key : getWidgetProviders().keySet()) 
        {
            cls = key;
            providerListName = getWidgetProviders().get(key);
            
            Log.w(TAG, "found provider " + cls.getName());

                if (listName != null && 
                        providerListName != null && 
                        !listName.equals(providerListName))
                    continue;   // nothing to update

            Log.w(TAG, "provider matches update criteria");

            widgetProvider = new ComponentName(getContext(), cls);

            try
            {
                // Each provider has its own try, so a failure for one does not stop the others.
                int[] widgetIDs = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(widgetProvider);
                        
                // add debugging info
                Log.w(TAG, "updating widget provider " + widgetProvider.getClassName());
                
                for (int i=0; i<widgetIDs.length; i++)
                    Log.w(TAG, "     updating id " + widgetIDs[i]);

                // update the appwidget
                Intent intent = new Intent();
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetProvider);
                // The list-name extra is left out, rather than sent as null, for providers
                // registered without a list.
                intent.putExtra(mVarUtil.getListViewWidgetIDsTag(), widgetIDs);
                if (providerListName != null)
                    intent.putExtra(mVarUtil.getListViewWidgetListNameTag(), providerListName); 
                sendBroadcast(intent);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } // for each widget provider
    }

    /**
     * Uses the same matching as updateWidgets, but only tells the collection adapters of the
     * matching widgets that their data changed, so the rows reload without the layout being
     * rebuilt.
     */
    @SuppressLint("NewApi")
    private void notifyWidgets(String listName)
    {
        Log.w(TAG, "notifyWidget called");

        Class<?> cls;
        String providerListName;
        ComponentName widgetProvider;
        
        for (Class<?> key : getWidgetProviders().keySet()) 
        {
            cls = key;
            providerListName = getWidgetProviders().get(key);
            
            Log.w(TAG, "found provider " + cls.getName());

                if (listName != null && 
                        providerListName != null && 
                        !listName.equals(providerListName))
                    continue;   // nothing to update

            Log.w(TAG, "provider matches update criteria");

            widgetProvider = new ComponentName(getContext(), cls);

            try
            {
                // The provider is created through a public no-arg constructor only to read its
                // view ids. A class without one, or one that is not a ListViewWidgetProvider,
                // throws, and that provider is skipped.
                ListViewWidgetProvider lvwp = (ListViewWidgetProvider) cls.getConstructor(new Class[] { }).newInstance(new Object[] { });
                
                int[] widgetIDs = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(widgetProvider);
                        
                // add debugging info
                Log.w(TAG, "notifying widget provider " + widgetProvider.getClassName());
                
                for (int i=0; i<widgetIDs.length; i++)
                    Log.w(TAG, "     notifying id " + widgetIDs[i]);
                
                // notify the appwidget of data change
                AppWidgetManager.getInstance(getContext()).notifyAppWidgetViewDataChanged(widgetIDs, lvwp.getListViewId());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } // for each widget provider
    }
    

    /**
     * Switches the overlay view of each matching widget between VISIBLE and INVISIBLE.
     */
    private void showUpdatingOverlay(boolean show, String listName)
    {
        Log.w(TAG, "showUpdatingOverlay called: " + show);

        Class<?> cls;
        String providerListName;
        ComponentName widgetProvider;
        
        for (Class<?> key : getWidgetProviders().keySet()) 
        {
            cls = key; 
            providerListName = getWidgetProviders().get(key);

                if (listName != null && 
                        providerListName != null && 
                        !listName.equals(providerListName))
                        continue;   // nothing to update
            
            widgetProvider = new ComponentName(getContext(), cls);
            
            try
            {
                // get widget ids
                ListViewWidgetProvider lvwp = (ListViewWidgetProvider) cls.getConstructor(new Class[] { }).newInstance(new Object[] { });
                int[] widgetIDs = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(widgetProvider);
                
                // update widget remote views
                RemoteViews rv = new RemoteViews(getContext().getPackageName(), lvwp.getLayoutId());
                // The RemoteViews holds only this visibility change, and partiallyUpdateAppWidget
                // applies it without replacing the rest of each widget's views.
                rv.setViewVisibility(lvwp.getOverlayId(), show ? View.VISIBLE : View.INVISIBLE);
                
                for (int i=0; i<widgetIDs.length; i++)
                    Log.w(TAG, "updating widget " + widgetIDs[i]);

                // update the widget
                AppWidgetManager.getInstance(getContext()).partiallyUpdateAppWidget(widgetIDs, rv);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } // for each widget provider
    }

    /**
     * Synchronized on the service instance, like getData and getIncrementalData, so one update
     * request is processed at a time.
     */
    private synchronized void update(boolean fullUpdate, String listName)
    {
        Log.w(TAG, "update: fullUpdate == " + fullUpdate + " : listName == " + listName);
        
        if (fullUpdate) 
        {
            getData();
            
            SharedPreferences prefs = getContext().getSharedPreferences(WIDGET_PREFS, 0);
            Editor editor = prefs.edit();
            // The full-update time is stored once getData returns, whether its task was started,
            // skipped because one was running, or failed.
            editor.putLong(FULL_UPDATE_PREF_KEY, new Date().getTime());
            editor.commit();
        }
        else
        { 
            getIncrementalData(listName);
        }
    }

    /**
     * Created on first use and reused afterwards.
     */
    private ContentDatabaseManager getDbMgr()
    {
        if (mDbMgr == null)
        {
            mDbMgr = new ContentDatabaseManager(getContext(), getDbPath());
        }
        
        return (mDbMgr);
    }
    
    private String getDbPath() 
    {
        RenravelApplicationBase app = (RenravelApplicationBase) getApplication();
        String path = app.getContentDBPath();
        // Keeps the widget copy apart from the app's content database; for example, a path ending
        // in content.db becomes content_widget.db. String.replace changes every ".db" in the path.
        return (path.replace(".db", "_widget.db"));
    }
    
    /**
     * Returns the DatabaseURL entry of the ConfigDatabase section, or null when that section is
     * missing or is not exactly a HashMap.
     */
    private String getUrl()
    {
        String retUrl = null;

        ConfigManager.setContext(getContext());
        Object configDatabaseObj = ConfigManager.getInstance().configForKey("ConfigDatabase");
        if (configDatabaseObj != null && configDatabaseObj.getClass() == HashMap.class)
        {
            retUrl = (String) ((HashMap)configDatabaseObj).get("DatabaseURL");
        }
        
        return (retUrl);
    }
    
    /**
     * Starts a full download unless an earlier update task is still running. The listener shows
     * the overlay on all widgets when the download starts, and on completion or failure it
     * notifies all widgets and hides the overlay.
     */
    synchronized private void getData()
    {
        Log.w(TAG, "getData called");

        if (mUpdateTask != null && mUpdateTask.getStatus() == Status.RUNNING)
        {
            Log.w(TAG, "Ignoring update request. Update task is already running.");
        }
        else
        {
                ContentDatabaseManager mgr = getDbMgr();
            if (mgr != null)
            {
                    try
                    {
                        mUpdateTask = mgr.updateWithURL(getUrl(), true, new DatabaseUpdateListener() {

                            @Override
                            public void onStartUpdate() 
                            {
                                showUpdatingOverlay(true, null);
                            }

                            @Override
                            public void onUpdateProgress(float percentComplete) 
                            {
                            }

                            @Override
                            public void onUpdateComplete(ContentDatabaseManager storedDB) 
                            {
                                notifyWidgets(null);
                                showUpdatingOverlay(false, null);
                            }

                            @Override
                            public void onUpdateFail(Exception e) 
                            {
                                notifyWidgets(null);
                                showUpdatingOverlay(false, null);
                            }
                        });
                    
                        // Waits at most five seconds; a timeout or any other exception goes to the
                        // catch, which notifies the widgets and hides the overlay just as a
                        // failure does.
                        mUpdateTask.get(5, TimeUnit.SECONDS);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
    
                        notifyWidgets(null);
                    showUpdatingOverlay(false, null);
                    }
            }
            else
            {
                Log.w(TAG, "unable to read config file");
            }
        }
    }
    
    /**
     * Fetches only the items newer than the newest stored item of one list. While another update
     * task is running, it posts a retry to mHandler after 100 ms, and that retry calls this method
     * again on a new thread.
     */
    synchronized private void getIncrementalData(final String listName)
    {
        Log.w(TAG, "getIncrementalData called");

        if (listName == null)
        {
            Log.w(TAG, "Unable to update: listName is null ");
        }
        else if (mUpdateTask != null && mUpdateTask.getStatus() == Status.RUNNING)
        {
            Log.w(TAG, "Unable to update: previous update still running. listName = " + listName);
            mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					new Thread(new Runnable() {
						@Override
						public void run() {
							getIncrementalData(listName);
						}
					}).start();
				}
			}, 100);
        }
        else
        {
            // Recorded before any work so that finalize can hide the overlay for this list if it
            // is still showing.
            mCurListName = listName;
            showUpdatingOverlay(true, listName);
            mOverlayShowing = true;
            
            ContentStreamListener listener = new ContentStreamListener()
            {
                @Override
                public void onSuccess(List<ContentItem> listData, boolean isPagingRequest)
                {
                    Log.w(TAG, "content updated succeeded");

                    notifyWidgets(listName);
                    showUpdatingOverlay(false, listName);
                    mOverlayShowing = false;
                }

                @Override
                public void onFailure(boolean isPagingRequest)
                {
                    Log.w(TAG, "content update failed");
                    
                    notifyWidgets(listName);
                    showUpdatingOverlay(false, listName);
                    mOverlayShowing = false;
                }
            };
            ContentStreamManager mgr = new ContentStreamManager(getDbMgr(), listener);
            try
            {
                ContentItemDAO contentItemDAO = ContentItemDAO.getInstance();
                DatabaseManager dbMgr = getDbMgr();
                // When the list has no stored item, no request is made and the overlay is hidden
                // without notifying the widgets.
                ContentItem ci = contentItemDAO.findNewestItemForList(listName, dbMgr);
                if (ci != null)
                {
                    mUpdateTask = mgr.getNewerContent(ci);
                    // Same five-second wait as getData; any exception notifies this list's widgets
                    // and hides its overlay.
                    mUpdateTask.get(5, TimeUnit.SECONDS);
                }
                else
                {
                    showUpdatingOverlay(false, listName);
                    mOverlayShowing = false;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();

                notifyWidgets(listName);
                showUpdatingOverlay(false, listName);
                mOverlayShowing = false;
            }
        }
    }
    
    /**
     * Hides an overlay left showing by an unfinished incremental update when the object is
     * garbage-collected.
     */
    @Override protected void finalize() throws Throwable 
    {
        Log.w(TAG, "finalize");

        if (mOverlayShowing)
            showUpdatingOverlay(false, mCurListName);

        super.finalize();
    }
}
