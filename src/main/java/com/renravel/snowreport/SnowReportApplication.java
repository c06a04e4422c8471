/*
 * Sets up the app process when it starts. It gives the favorites and supplemental database helpers
 * the application context and the shared database manager. It turns on WebView debugging for
 * debuggable builds, then starts the ZBiM SDK with a logger, an active user and the dark color
 * scheme. Last, it compares the stored version code with the installed one. When upgrading from
 * below 14, it reads push tags from the local ua_preferences.db file and copies them into each
 * favorite resort's notifications_enabled flag. Where a messaging token is stored, it also
 * subscribes to or unsubscribes from the matching Firebase topic.
 */
package com.renravel.snowreport;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.ContentItemDAO;
import com.renravel.snowreport.data.SnowReportSupplementalDbMgr;
import com.renravel.snowreport.utilities.FavoritesManager;
import com.renravel.snowreport.utilities.SupplementDatabaseHelper;
import com.renravel.woven.ContentItem;
import com.renravel.zbim.ZBiM;
import com.renravel.zbim.ZBiMColorScheme;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unused")
public class SnowReportApplication extends RenravelApplicationBase
{
	private static String TAG = SnowReportApplication.class.getSimpleName();

	/**
	 * Key in the package-named SharedPreferences that holds the version code of the last launch.
	 */
	private static final String PREF_KEY_LAST_EXECUTED_VERSION = "LAST_EXECUTED_VERSION_KEY";
	
	public SnowReportApplication()
	{
		super();
		
		// This static on the base activity class is shared by every activity, so it is set once
		// here, when the process starts.
		RenravelActivityBase.LOADING_CLASS = LoadingScreenActivity.class;
	}
    
	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// Runs after super.attachBaseContext because it needs the base context, and before
		// onCreate so that classes from secondary dex files can load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		/** Set the database context and manager on the supplemental database helper classes. */
		FavoritesManager.setContext(this);
		// getDatabaseManager creates its manager lazily on the first call, so both helpers receive
		// the same instance.
		SupplementDatabaseHelper.setContext(this);
		FavoritesManager.setDatabaseManager(getDatabaseManager());
		SupplementDatabaseHelper.setDatabaseManager(getDatabaseManager());

		// setWebContentsDebuggingEnabled exists only from API 19, so older devices skip this
		// block.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			boolean debuggable = false;
		    debuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

		    if(debuggable)
		    {
		        WebView.setWebContentsDebuggingEnabled(true);
		    }
		}

        // All other ZBiM calls below follow start.
        ZBiM.start(this);
        ZBiM.setLoggingHandler(new ZBiMSDKLogger());
        setupActiveUser();
        ZBiM.setColorScheme(ZBiMColorScheme.Dark);

		// Runs last, after FavoritesManager has its database manager, because the favorites
		// upgrade reads and saves through it.
		performUpgradeCheck();
	}
	
	/*
	 * When upgrading from a version code below 14, gather all push subscriptions
	 * from Urban Airship and set the notification enabled property of the
	 * favorite resorts appropriately.
	 */
	private void performUpgradeCheck()
	{
		SharedPreferences pref = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
		PackageInfo info;
		
		try
		{
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			// Defaults to 0 when nothing is stored, so a first install also counts as coming from
			// below 14. Example: stored 12 and installed 15 stores 15 and runs the favorites
			// upgrade; on the next launch 15 < 15 is false, so nothing runs.
			int lastExecVersion = pref.getInt(PREF_KEY_LAST_EXECUTED_VERSION, 0);
			if (lastExecVersion < info.versionCode)
			{
				// The new version is stored before the upgrade runs, so an upgrade that fails part
				// way is not retried on a later launch.
				pref.edit().putInt(PREF_KEY_LAST_EXECUTED_VERSION, info.versionCode).apply();
				
				if (lastExecVersion < 14)
				{
					performFavoritesUpgrade();
				}
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(TAG, "Should never occur...this is our package!");
		}
	}
	
	private void performFavoritesUpgrade()
	{
		FavoritesManager fm = FavoritesManager.getSharedManager();
		
		// With no favorites, nothing is read or saved.
		if (fm.getNumberOfResorts() > 0)
		{
			Set<String> notifiedResortTags = getUrbanAirshipTags();
			
			Set<String> notifiedResortIds = new HashSet<String>();
			
			Iterator<String> itor = notifiedResortTags.iterator();
			while (itor.hasNext())
			{
				// getUrbanAirshipTags already strips this prefix, so this second strip only
				// changes ids that still carry it.
				String idOnly = itor.next().replace("SnoCountry ", "");
				notifiedResortIds.add(idOnly);				
				Log.d(TAG, MessageFormat.format("Subscribed to :{0} idOnly", idOnly));
			}
			
			ArrayList<HashMap<String,Object>> favoriteResorts = fm.getResorts();
			Iterator<HashMap<String, Object>> favoriteItor = favoriteResorts.iterator();
			
			SharedPreferences prefs = getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);
			// A stored gcm_instance_id key is taken to mean a token exists. Without it, the topic
			// calls are skipped but the flags are still written.
			boolean fcmTokenSet = prefs.contains("gcm_instance_id");
			
			while (favoriteItor.hasNext())
			{
				HashMap<String, Object> resort = favoriteItor.next();
				
				String resortId = (String) resort.get("sc_id");
				if (notifiedResortIds.contains(resortId))
				{
					if (fcmTokenSet)
					{
						// The topic name uses the same prefix as
						// NotificationsListAdapter.NOTIFICATION_KEY.
						FirebaseMessaging.getInstance().subscribeToTopic("SnoCountry_" + resortId);
					}
					resort.put("notifications_enabled", "true");
					Log.d(TAG, MessageFormat.format("Setting notifications ON for resort:{0}", resort.get("name")));
				}
				else
				{
					if (fcmTokenSet)
					{
						FirebaseMessaging.getInstance().unsubscribeFromTopic("SnoCountry_" + resortId);
					}
					resort.put("notifications_enabled", "false");
					Log.d(TAG, MessageFormat.format("Setting notifications OFF for resort:{0}", resort.get("name")));
				}
			}
			// Writes the changed resort maps back once, after every favorite has been updated.
			fm.saveFavorites();
		}
	}
	
	/*
	 * Reads the push tags that Urban Airship stored in its preferences database.
	 */
	private Set<String> getUrbanAirshipTags()
	{
		Set<String> resultSet = new HashSet<String>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try
		{
			long startTime = System.currentTimeMillis();

			File f = this.getDatabasePath("ua_preferences.db");
			if ((f != null) && (f.exists()))
			{
				// Flag 0 opens the database read-write.
				db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, 0);
				cursor = db.rawQuery("SELECT * FROM preferences WHERE "
						+ "_id='com.urbanairship.push.TAGS' ", new String[] {});

				if ((cursor != null) && (cursor.moveToFirst()))
				{
					// The value column holds a bracketed, quoted, comma-separated list. Example:
					// ["SnoCountry 12","SnoCountry 34"] loses its brackets and quotes, splits into
					// two parts, and each part is stripped and trimmed to 12 and 34.
					String tagString = cursor.getString(cursor.getColumnIndex("value"));
					String[] tagArray = tagString.replace("[", "").replace("]", "").replace("\"", "").split(",");
					for (String s : tagArray)
					{
						s = s.replace("SnoCountry ", "").trim();
						resultSet.add(s);
					}
				}

				cursor.close();
				db.close();
			}
			Log.d(TAG, "elapsed ms: " + String.valueOf(System.currentTimeMillis() - startTime));
		}
		catch (Exception ex)
		{
			// On any failure the set is returned holding whatever tags were collected before it,
			// and the finally block closes what is still open.
			Log.d(TAG, "Exception trying to deal with push", ex);
		}
		catch (Throwable t)
		{
			// errors are ignored as well
		}
		finally
		{
			if ((cursor != null) && !cursor.isClosed())
			{
				cursor.close();
			}
			if ((db != null) && db.isOpen())
			{
				db.close();
			}
		}
		
		return resultSet;
	}
	
	@Override
	public ContentDatabaseManager getDatabaseManager()
	{
		// database is the base-class field. The supplemental manager is built on first use from
		// the content database path.
		if (database == null)
			database = new SnowReportSupplementalDbMgr(this, getContentDBPath());

		return database;
	}

	/**
	 * An incremental update asks the content stream for news articles newer than the first one the
	 * News tab lists.
	 */
	@Override
	protected List<ContentItem> getItemsForUpdate(ContentDatabaseManager database)
	{
		// Returns null, not an empty list, when there is no item with the unique id "news" or when
		// it has no children.
		ContentItem news = ContentItemDAO.getInstance().findByAppUniqueId("news", database);
		List<ContentItem> newest = (news == null) ? null : ContentItemDAO.getInstance().findChildren(news, database, 1);
		return (newest == null || newest.isEmpty()) ? null : newest;
	}

    /**
     * Reuses the stored active user. If there is none, it generates a default id, creates that
     * user and makes it active.
     */
    private void setupActiveUser() {
        String userId = ZBiM.getActiveUser();
        if(userId == null)
        {
            userId = ZBiM.generateDefaultUserID();
            ZBiM.createUser(userId, null);
            ZBiM.setActiveUser(userId);
        }
        else
        {
            ZBiM.setActiveUser(userId);
        }
    }
}
