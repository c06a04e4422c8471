/*
 * Base class for home-screen list widgets. It builds each widget's RemoteViews, binds the list to
 * a RemoteViewsService, and routes item and refresh clicks back to the provider class. Subclasses
 * supply ids, actions, the list name and classes through the abstract getters. A normal update
 * rebuilds the views and then broadcasts the auto-update action for its list; the list-view-widget
 * update action rebuilds and reloads the list without that broadcast. A refresh click broadcasts
 * the manual-update action, and an item click opens the loading screen for that item.
 */
package com.renravel.widgets;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.renravel.corelib.Metrics;

@SuppressLint("NewApi")
abstract public class ListViewWidgetProvider extends AppWidgetProvider 
{
    private static final String TAG = "ListViewWidgetProvider";

    /**
     * Set to true at the start of each onReceive; only the list-view-widget update branch clears
     * it, so that rebuild sends no further data request.
     */
    private boolean mNeedDataRefresh = true; 
    protected VarUtil mVarUtil = null;
    
    public abstract int getLayoutId();
    public abstract int getOverlayId();
    public abstract int getListViewId();
    public abstract int getEmptyViewId();
    public abstract String getListClickAction();
    public abstract String getRefreshBtnClickAction();
    public abstract int getRefreshBtnId();
    public abstract String getListName();
    public abstract Class<?> getListRVServiceClass();
    public abstract String getMetricBaseName();
    public abstract Class<? extends ListViewWidgetProvider> getProviderClass();
    public abstract Class<?> getLoadingScreenClass();
    protected abstract VarUtil getVarUtil();
    
    /**
     * ContentUpdateService also calls this reflectively with no arguments, so subclasses need a
     * public no-arg constructor.
     */
    public ListViewWidgetProvider()
    {
        super();
        
        Log.w(TAG, "ListViewWidgetProvider constructor called.");
        mVarUtil = getVarUtil();
    }
    
    @Override 
    public void finalize() throws Throwable
    {
        Log.w(TAG, "finalize called.");
        
        super.finalize();
    }
    
    @Override
    public void onEnabled(Context context)
    {
        Log.w(TAG, "onEnabled called");
        
        super.onEnabled(context);
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        
        Log.w(TAG, "onUpdate called");

        onUpdateNoSuperclassCall(context, appWidgetManager, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
    
    /**
     * Public so the views can be rebuilt without AppWidgetProvider's own onUpdate running.
     */
    public void onUpdateNoSuperclassCall(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        
        update(context, appWidgetManager, appWidgetIds, getProviderClass(), getListName(), 
                getLayoutId(), getListViewId(), getEmptyViewId(), getListClickAction(), 
                getRefreshBtnClickAction(), getRefreshBtnId(), 
                getListRVServiceClass());

        if (mNeedDataRefresh)
        {
                // Carries this provider's list name, so ContentUpdateService refreshes just this
                // list, or does a full update when its database is missing or a day old.
                Intent intent = new Intent(mVarUtil.getAutoUpdateActionTag());
                intent.putExtra(mVarUtil.getListToUpdateTag(), getListName());
                context.sendBroadcast(intent);
        }
    }

    /**
     * Static, with everything passed in; builds and pushes one RemoteViews per widget id and does
     * nothing for an empty array.
     */
    public static void update(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, 
            Class<? extends ListViewWidgetProvider> widgetProviderClass, String listName,
            int layoutId, int listViewId, int emptyViewId, String listClickAction, 
            String refreshBtnClickAction, int refreshBtnId, Class<?> listRVServiceClass)
    {
        Log.w(TAG, "update called");

        // For each widget id
        for (int i = 0; i < appWidgetIds.length; i++) {

            Log.w(TAG, "updating widget: " + widgetProviderClass.getSimpleName() + " : " + listName);

            RemoteViews rv = new RemoteViews(context.getPackageName(), layoutId);

            // Set the empty view
            rv.setEmptyView(listViewId, emptyViewId);
            
            // Here we setup the intent which points to the ListRemoteViewsService which will
            // provide the views for this collection.
            Intent intent = new Intent(context, listRVServiceClass);
            // Add the app widget ID to the intent extras.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // From API 14 the two-argument setRemoteAdapter is used; older versions take the
            // widget id as an extra first argument.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {            	
                rv.setRemoteAdapter(listViewId, intent);
            } else {
                rv.setRemoteAdapter(appWidgetIds[i], listViewId, intent);            
            }
            
            // Here we setup the a pending intent template. Individuals items of a collection
            // cannot setup their own pending intents, instead, the collection as a whole can
            // setup a pending intent template, and the individual items can set a fillInIntent
            // to create unique before on an item to item basis.
            Intent onListClickIntent = new Intent(context, widgetProviderClass);
            onListClickIntent.setAction(listClickAction);
            onListClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Putting the intent's own URI into its data makes each widget's intent distinct,
            // since PendingIntent matching ignores extras; otherwise all widgets would share one
            // request-code-0 PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the widget id.
            onListClickIntent.setData(Uri.parse(onListClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent onListClickPendingIntent = PendingIntent.getBroadcast(context, 0, onListClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(listViewId, onListClickPendingIntent);

            // refresh button 
            Intent onRefreshBtnClickIntent = new Intent(context, widgetProviderClass);
            onRefreshBtnClickIntent.setAction(refreshBtnClickAction);
            onRefreshBtnClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
            // Same per-widget uniqueness as the list-click intent.
            onRefreshBtnClickIntent.setData(Uri.parse(onRefreshBtnClickIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent onRefreshBtnClickPendingIntent = PendingIntent.getBroadcast(context, 0, onRefreshBtnClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(refreshBtnId, onRefreshBtnClickPendingIntent);

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
        }                    
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.w(TAG, "onReceive called: " + intent.getAction());

        // assume this is not a specific needs update
        mNeedDataRefresh = true;

        String action = intent.getAction();
        if (action.equals(getListClickAction())) 
        {
            Log.w(TAG, "ACTION_LIST_CLICK handled");
            handleListClick(context, intent);
        } 
        else if (action.equals(getRefreshBtnClickAction())) 
        {
            Log.w(TAG, "ACTION_REFRESH_BTN_CLICK handled");
            handleRefreshBtnClick(context, intent);
        } 
        else if (action.equals(mVarUtil.getListViewWidgetUpdateTag())) 
        {
            Log.w(TAG, "LISTVIEW_WIDGET_UPDATE handled");

            // skip requesting a data refresh
            mNeedDataRefresh = false;

            // rebuild the views of all widgets of this provider and reload their list data
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, getProviderClass()));
            onUpdateNoSuperclassCall(context, appWidgetManager, ids);
            // After the views are rebuilt, the list adapters are told to reload so new database
            // rows appear.
            appWidgetManager.notifyAppWidgetViewDataChanged(ids, getListViewId());
        } 
        else if (action.equals("com.sec.android.widgetapp.APPWIDGET_RESIZE") ||
                 action.equals("android.appwidget.action.APPWIDGET_UPDATE"))
        {
            // The resize action and the standard update action both only rebuild the views here;
            // super.onReceive then calls onUpdate for an update intent carrying widget ids, which
            // also requests data.
            Log.w(TAG, action + " handled");

            // get current ids
            ComponentName widgetProvider = new ComponentName(context, getProviderClass());
            int[] widgetIDs = AppWidgetManager.getInstance(context).getAppWidgetIds(widgetProvider);

            // rebuild the views of all widgets of this provider
            update(context, AppWidgetManager.getInstance(context), widgetIDs, getProviderClass(), getListName(), 
                    getLayoutId(), getListViewId(), getEmptyViewId(), getListClickAction(), 
                    getRefreshBtnClickAction(), getRefreshBtnId(), 
                    getListRVServiceClass());
        }        
        else
        {
            Log.w(TAG, "   received action = " + intent.getAction());
        }
        
        // Every action, handled here or not, is passed on so AppWidgetProvider can dispatch its
        // standard callbacks.
        super.onReceive(context, intent);
    }

    public void handleRefreshBtnClick(Context context, Intent intent)
    {
        Log.w(TAG, "handleRefreshBtnClick called");

        Intent refreshIntent = new Intent(mVarUtil.getManualUpdateActionTag());
        refreshIntent.putExtra(mVarUtil.getListToUpdateTag(), getListName());
        context.sendBroadcast(refreshIntent);

        Metrics.getInstance().recordView("/Refresh/" + getMetricBaseName() + "/widget");
    }

    private void handleListClick(Context context, Intent intent)
    {
        Log.w(TAG, "handleListClick called");

        // The tapped row's id comes from that row's fill-in intent merged into the template.
        String digestId = intent.getStringExtra(mVarUtil.getClickExtraTag());

        Intent startActivityIntent = new Intent(context, getLoadingScreenClass());
        startActivityIntent.putExtra("com.renravel.widgets.list_extra", getListName());
        startActivityIntent.putExtra("com.renravel.widgets.digest_extra", digestId);
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK makes it the
        // only activity in its task.
        startActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Metrics.getInstance().recordView("/ContentView/" + getMetricBaseName() + "/widget");

        context.startActivity(startActivityIntent);
    }
}
