package com.renravel.corelib;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.TextView;

import com.renravel.caching.MediaCache;
import com.renravel.commands.CommandUtility;
import com.renravel.contentstream.ContentStreamListener;
import com.renravel.contentstream.ContentStreamManager;
import com.renravel.corelib.ads.AdManager;
import com.renravel.corelib.ads.AdMediaCache;
import com.renravel.database.ContentDatabaseManager;
import com.renravel.database.DatabaseFTUIException;
import com.renravel.database.DatabaseManager;
import com.renravel.database.DatabaseMidUpdateException;
import com.renravel.database.DatabaseUpdateException;
import com.renravel.database.DatabaseUpdateListener;
import com.renravel.saving.SavedItemSQLiteOpenHelper;
import com.renravel.saving.SavedItemsDAO;
import com.renravel.woven.ContentItem;
import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import xmlwise.Plist;
import xmlwise.XmlParseException;

/**
 * Main application class for Renravel Android apps. This class eagerly caches various lazy loaded objects
 * for speed, hence the init method.
 */
public class RenravelApplicationBase extends Application {

	private static final String TAG = "RenravelApplicationBase";
	
	// --- Preferences Constants --- //
	private static final String PREFS_FIRST_RUN = "firstRun";
	private static final String PREFS_FIRST_RUN_DATE = "firstRunDate";
	private static final String PREFS_RAW_DB_ID = "prefsRawDBId";
	private static final String PREFS_REVIEW_PROMPT_SHOWN = "revPromptShown";
	
	// --- Constants --- //
	private static final String DEFAULT_PARSED_CONFIG_NAME = "parsedconfig";
	
	// --- Instance Vars --- //
	//cached databases
	protected ContentDatabaseManager database;
	protected SavedItemSQLiteOpenHelper savedHelper;
	protected HashMap<String,Typeface> fonts;

	private SharedPreferences prefs;
	
	private String unrecoverableError = null;
	protected int rawDBId;
	protected boolean isInited = false;
	private String configDBName;
	private String contentDBName;
	private String configPlistName;
	private DatabaseUpdateListener dbListener;
	private Timer reviewPromptTimer;
	
	private static WeakReference<RenravelActivityBase> currentActivity;


	private String packagename;

	/**
	 * Stores a weak reference to the currently active activity.
	 */
	protected static void setCurrentActivity(RenravelActivityBase zaba) {
		// A weak reference keeps the application from holding a finished activity alive; once the
		// activity is collected, getCurrentActivity returns null.
		currentActivity = new WeakReference<RenravelActivityBase>(zaba);
	}

	public static RenravelActivityBase getCurrentActivity() {
		// This is null before any activity has registered, and again after the registered one has
		// been collected.
		return (currentActivity == null) ? null : currentActivity.get();
	}

    /**
     * Creates the application
     */
	public RenravelApplicationBase() {
		// The helpers receive this application as their context in the constructor, so they have
		// it before onCreate loads the configuration.
		ConfigManager.setContext(this);
		AdMediaCache.setContext(this);
		MediaCache.setContext(this);
		AdManager.setContext(this);
		Metrics.setContext(this);
		SavedItemsDAO.setContext(this);

		// ZBi "global" initialization
		ZBi.getInstance().getInternalRegistry().setRegisteredCommands(CommandUtility.getRenravelDefaults());

	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	/**
	 * Getter method for the Settings Key. The key contains a string identifier for a plist section of settings.
	 * @return The key string identifier for the section of Settings that's used by this application.
	 */
	public String getSettingsKey() {
		// This default is replaced by the manifest meta-data value "settings_key". Any failure
		// reading the manifest falls back to the default, including an absent meta-data bundle,
		// which throws inside the try.
		String settingsKey = "settings_android";
		
		//if custom marketing settings exist, use those
		try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String market = ai.metaData.getString("settings_key");
            if (market != null) { settingsKey = market; }
        }
        catch (Exception e)
        {
        }
		
		return settingsKey;
	}
	
	/**
	 * Getter method for the Conversion Tracking package name.
	 * @return The conversion tracking name, normally the same as the app package name.
	 */
	public String getConversionPackageName() {
		// The package name is the default, replaced by the "conversion_tracker_bundle_id"
		// meta-data value. As in getSettingsKey, any failure keeps the default.
		String conversion = this.getPackageName();
		//if custom marketing settings exist, use those
		try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String metaValue = ai.metaData.getString("conversion_tracker_bundle_id");
            if (metaValue != null) { conversion = metaValue; }
        } catch (Exception e) {
        }
		return conversion;
	}
		
	/**
	 * Name of the raw resource holding the parsed configuration database.
	 */
	protected String getParsedConfigName() {
		return DEFAULT_PARSED_CONFIG_NAME;
	}
	
	/**
	 * This method is called by Android system when the application is created. Put your own initialization code
	 * into the init() method instead.
	 */
	@Override
	public void onCreate() {
		
		super.onCreate();
		// Each name is appended to an absolute directory path, hence the leading slash. For
		// package "a.b" this gives "/a.b.config.db", "/a.bconfig.plist" and "/a.b.content.db".
		configDBName = "/" + getPackageName() + ".config.db";
		configPlistName = "/" + getPackageName() + "config.plist";
		contentDBName = "/" + getPackageName() + ".content.db";

		prefs = getSharedPreferences("RenravelApplicationBase", MODE_PRIVATE);
		
		// The configuration must load before the metrics and social properties below, because they
		// read ConfigManager. A SQLiteException records the error text and ends onCreate; the
		// activity shows that error.
		try {
			loadConfigurationDatabase(getResources().
					getIdentifier(this.getParsedConfigName(), "raw", getPackageName()));
		} catch ( SQLiteException e ) {
			Log.e(TAG, e.toString());
			setUnrecoverableError(getResources().getString(R.string.cantLoadConfig));
			return;
		}

		final Metrics metrics = Metrics.getInstance();
		metrics.recordView(getDeviceInfoForMetrics());

		// Configure the FB and Twitter from plist
		ZBi.getInstance().getConfig().setProperty(Config.Property.FacebookApplicationId,getFacebookAppIdFromConfig());
		ZBi.getInstance().getConfig().setProperty(Config.Property.TwitterConsumerKey,ConfigManager.getInstance().getTwitterConsumerKey());
		ZBi.getInstance().getConfig().setProperty(Config.Property.TwitterConsumerSecret,ConfigManager.getInstance().getTwitterConsumerSecret());

	}
	
	public void init() {
		AdManager.getInstance().packageName = getConversionPackageName();
		// The first-run flag and date are written once. The date is stored before
		// checkForReviewPrompt, so on the first run the elapsed time is about zero.
		SharedPreferences.Editor editor = prefs.edit();
		if ( this.isFirstRun() ) {
			editor = prefs.edit();
			editor.putBoolean(PREFS_FIRST_RUN, false);
			editor.putLong(PREFS_FIRST_RUN_DATE, (new Date()).getTime());
			editor.commit();
		}
		
		//decide whether or not we want to show a prompt to review this app
		checkForReviewPrompt();
	}

	/**
	 * Instantiates a DatabaseManager if necessary
	 * @return instance of a DatabaseManager
	 */
	public DatabaseManager getDatabaseManager() {
		// The manager is created on first use and reused afterwards. It points at the content
		// database path in the cache directory.
		if ( this.database == null ) {
			this.database = new ContentDatabaseManager(this, getContentDBPath());
		} 
		return this.database;
	}

	public SavedItemSQLiteOpenHelper getSavedItemHelper() {
		if ( this.savedHelper == null ) {
			this.savedHelper = new SavedItemSQLiteOpenHelper(this);
		}
		return this.savedHelper;
	}

	/**
	 * Getter method for checking whether this run of the app is the first run
	 * @return true if this run is the first run, false otherwise
	 */
	public boolean isFirstRun() {
		return this.prefs.getBoolean(PREFS_FIRST_RUN, true);
	}
	
	/**
	 * Getter method for getting the time that the first run of this application took place.
	 * @return A long integer value representing the timestamp of the first run. It can be used as a return value for {@link java.util.Date#getTime()};
	 */
	public long getFirstRunDate() {
		// Until init has stored a date, this returns the current time, so the elapsed time since
		// first run reads as zero.
		return this.prefs.getLong(PREFS_FIRST_RUN_DATE, (new Date()).getTime());
	}
	
	/**
	 * Getter method for getting the review prompt status of this application.
	 * @return Returns true if the review prompt has been shown, false otherwise.
	 */
	public boolean getReviewPromptShown() {
		return this.prefs.getBoolean(PREFS_REVIEW_PROMPT_SHOWN, false);
	}
	
	/**
	 * Setter method used to mark when the review prompt has been shown.
	 * @param shown the boolean value passed in adjusts whether the review prompt has been shown or not.
	 */
	public void setReviewPromptShown(boolean shown) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFS_REVIEW_PROMPT_SHOWN, shown);
		editor.commit();
	}
	
	/**
	 * Getter method to fetch the status of whether this application has been initialized.
	 * @return Returns true if this application's init method has already been called, false otherwise.
	 */
	public boolean getInited() {
		return isInited;
	}

	/**
	 * Builds the path of the config database in the cache directory
	 * @return the absolute path of the config database file
	 */
	public String getConfigDBPath() {
		// The symlinked cache directory is removed before getCacheDir is read for the path.
		CacheDirUtility.removeSymLinkedCacheDir(this);
		File cacheDir = this.getCacheDir();
		return cacheDir.getAbsolutePath() + this.configDBName;
	}
	
	/**
	 * Builds the path of the content database in the cache directory
	 * @return the absolute path of the content database file
	 */
	public String getContentDBPath() {
		File cacheDir = this.getCacheDir();
		return cacheDir.getAbsolutePath() + this.contentDBName;
	}

	/**
	 * This copies the raw resource over the cached config database on every call, then parses the
	 * first row of blobs as a plist. A parse failure is only logged. A SQLiteException propagates
	 * to onCreate.
	 */
	private void loadConfigurationDatabase(int id) {
		if (prefs == null) {
			prefs = getSharedPreferences("RenravelApplicationBase", MODE_PRIVATE);
		}

		String configPath = getConfigDBPath();
		MediaCache.loadFileFromRaw(getResources().openRawResource(id), configPath);

		SQLiteDatabase db = SQLiteDatabase.openDatabase(configPath, null, SQLiteDatabase.OPEN_READWRITE);
		// "where 1" matches every row; only the first row is used.
		SQLiteCursor result = (SQLiteCursor) db.rawQuery("select data from blobs where 1", null);
		
		if ( result.moveToFirst() ) {			
			try {
				HashMap<String, Object> config = (HashMap<String, Object>) Plist.fromXml(new String( result.getBlob(result.getColumnIndex("data")) ));
				ConfigManager.getInstance().configureWithHashMap(config, true); 
				// The Android-specific ad section is preferred, with "Advertising" as the
				// fallback. If neither exists, null is passed to AdManager.
				HashMap adConfig = ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
	            if (adConfig == null) {
	                adConfig = ConfigManager.getInstance().hashmapForKey("Advertising");
	            }
	            AdManager.setConfig(adConfig);
			} catch (XmlParseException e) {
				Log.d("RenravelApplicationBase", "Problem parsing XML.", e);
			}
			 
		}
		result.close();
		db.close();
		// This is reached even when the table was empty or the plist failed to parse.
		onInterimDatabaseUpdateComplete();
	}

	/**
	 * This hook is for subclasses and does nothing by default.
	 */
	protected void onInterimDatabaseUpdateComplete() {}

	public AsyncTask updateCoreDatabase(Boolean forceUpdate, Boolean attemptIncremental, DatabaseUpdateListener listener)
					throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException,
					MalformedURLException {
		Object configDatabaseRaw = ConfigManager.getInstance().configForKey("ConfigDatabase");
		// The exact class must be HashMap; subclasses fail this check. On failure the listener is
		// told and no task is returned.
		if (configDatabaseRaw == null || configDatabaseRaw.getClass() != HashMap.class) {
			listener.onUpdateFail(new Exception("Config DB failure"));
			return null;

		} else {
			HashMap<String, String> configDatabase = (HashMap<String, String>) configDatabaseRaw;
			Object databaseUrl = configDatabase.get("DatabaseURL");
			return updateCoreDatabase(databaseUrl == null ? null : databaseUrl.toString(), forceUpdate, attemptIncremental, listener);
		}
	}
	
	protected AsyncTask updateCoreDatabase(String dbUrl, Boolean forceUpdate, Boolean attemptIncremental, final DatabaseUpdateListener listener) throws DatabaseUpdateException, DatabaseMidUpdateException, DatabaseFTUIException, MalformedURLException {
		// An incremental update needs a manager that already exists and a database file on disk.
		// Before the first full download, database is null, so the URL path is taken.
		if (attemptIncremental && this.database != null && this.database.dbExists()) {// incremental update, make sure db exists and is init'd
			return incrementalUpdateTask(listener);


		} else if (dbUrl != null) {
			Log.d("RenravelApplicationBase", String.format("Syncing database from %s", dbUrl));
			// The listener is kept in a field, so a later call redirects callbacks of an update
			// still running to the newer listener.
			this.dbListener = listener;
			getDatabaseManager();
			return this.database.updateWithURL(dbUrl.toString(), forceUpdate, new DatabaseUpdateListener() {
				@Override
				public void onStartUpdate() {
					RenravelApplicationBase.this.dbListener.onStartUpdate();
				}

				@Override
				public void onUpdateProgress(float progress) {
					RenravelApplicationBase.this.dbListener.onUpdateProgress(progress);
				}

				@Override
				public void onUpdateComplete(ContentDatabaseManager db) {
					try {
						db.openConnection();

						String settingsKey = RenravelApplicationBase.this.getSettingsKey();
						// The settings row for the market-specific key is tried first, then the
						// generic "settings" row. If neither exists, a RuntimeException leaves the
						// callback; only a SQLiteException reaches onUpdateFail.
						SQLiteCursor settings = db.query("select data from blobs where name = '" + settingsKey + "'");
						if (settings.moveToFirst() == false) {
							settings.close();
							settings = db.query("select data from blobs where name = 'settings'");
							if (settings.moveToFirst() == false) {
								settings.close();
								db.closeConnection();
								throw new RuntimeException("Settings row not found in woven app!");
							}
						}

						byte[] configData = settings.getBlob(0);
						try {
							HashMap<String, Object> config = (HashMap<String, Object>) Plist.
											fromXml(new String(configData));
							
							ConfigManager.getInstance().configureWithHashMap(config, true);
							// The raw plist is persisted only after the parse succeeded. On a
							// parse failure the configuration and ads are left as they were, but
							// completion is still reported.
							persistToConfigPlist();

							HashMap adConfig = ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
							if (adConfig == null) {
								adConfig = ConfigManager.getInstance().hashmapForKey("Advertising");
							}
							AdManager.setConfig(adConfig);
						} catch (XmlParseException e) {
							//could not parse settings blob
						}
						settings.close();
						db.closeConnection();

						// The caller's listener hears of completion only after the new
						// configuration has been applied.
						RenravelApplicationBase.this.dbListener.onUpdateComplete(db);
					} catch (SQLiteException sqlE) {
						RenravelApplicationBase.this.dbListener.onUpdateFail(sqlE);
					}
				}

				@Override
				public void onUpdateFail(Exception e) {
					RenravelApplicationBase.this.dbListener.onUpdateFail(e);
				}
			});

		} else {
			listener.onUpdateFail(new Exception("Config DB failure"));
		}

		// Only the URL path returns a task; the other branches return null.
		return null;
	}

	protected AsyncTask incrementalUpdateTask(final DatabaseUpdateListener listener) {
		ContentStreamManager asyncTask = new ContentStreamManager(
				(ContentDatabaseManager) this.getDatabaseManager(),
				new ContentStreamListener() {
					@Override
					public void onSuccess(List<ContentItem> records, boolean recordsFound) {
						Log.v("RenravelApplicationBase", "content updated succeeded");
						listener.onUpdateComplete(database);
					}

					@Override
					public void onFailure(boolean fromEmptyResultSet) {
						Log.v("RenravelApplicationBase", "content update failed");
						listener.onUpdateFail(new RuntimeException("content update failed"));
					}
				});

		//subclasses supply the items to update
		List<ContentItem> itemsForUpdate = getItemsForUpdate(this.database);
		// If getItemsForUpdate returns null, no task is started and the listener is never called.
		AsyncTask asyncRunner = null;
		if (itemsForUpdate != null) {
			asyncRunner = asyncTask.getNewerContent(new HashSet(itemsForUpdate));
		}
		return asyncRunner;
	}

	/**
	 * The default returns null, so an incremental update does nothing unless a subclass overrides
	 * this.
	 */
	protected List<ContentItem> getItemsForUpdate(ContentDatabaseManager database) {
		Log.w("RenravelApplicationBase", "getItemsForUpdate called\n" +
						"If your app supports incremental update from init, you need to override this " +
						"method.");
		return null;
	}

	private void persistToConfigPlist() {
		// The file under getFilesDir is truncated and rewritten on each call. The bytes use the
		// platform default charset, and IO errors are swallowed.
		File config = new File(this.getFilesDir() + this.configPlistName);
		try {
			config.createNewFile();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(config), 8192);
			byte[] parsedConfig = ConfigManager.getInstance().getRawPlist().getBytes();
			for(int i = 0, l = parsedConfig.length; i < l; i++) {
				out.write(parsedConfig[i]);
			}
			out.flush();
			out.close();
		} catch (IOException e) {
			//write failures are ignored
		}
	}
	
	/**
	 * Timespan and Delay are in seconds. For example, Timespan 604800 is 604800000 ms, or 7 days,
	 * after first run. Delay 30 then schedules the prompt 30 s after init.
	 */
	private void checkForReviewPrompt() {
		if (!this.getReviewPromptShown()) {
			HashMap reviewSettings = ConfigManager.getInstance().hashmapForKey("Review");
			if (reviewSettings != null) {
				long reviewTimespan = Long.parseLong(reviewSettings.get("Timespan").toString()) * 1000;
				long now = (new Date()).getTime();
				
				if (now - this.getFirstRunDate() >= reviewTimespan) {
					long reviewDelay = Long.parseLong(reviewSettings.get("Delay").toString()) * 1000;
					this.reviewPromptTimer = new Timer();
					this.reviewPromptTimer.schedule(
							new TimerTask() {
								@Override
								public void run() {
									// The timer fires on its own thread. The flag is set only when
									// an activity exists at that moment, so a missed prompt is
									// retried on a later init. The dialog is posted to the
									// activity's handler.
									final RenravelActivityBase current = RenravelApplicationBase.getCurrentActivity();
									if (current != null) {
										setReviewPromptShown(true);
										current.getHandler().post(new Runnable() {
											@Override
											public void run() {
												current.showReviewDialog();
											}
										});
									}
								}
							},
							new Date(now + reviewDelay));
				}
			}
		}
	}
	
	/**
	 * Typefaces are cached by asset name, so each font asset is read once.
	 */
	public void setFont(TextView tv, String fontName) {
		if ( this.fonts == null ) {
			this.fonts = new HashMap<String, Typeface>();
		}

		Typeface f = this.fonts.get(fontName);
		if ( f == null ) {
			f = Typeface.createFromAsset(getAssets(), fontName);
			this.fonts.put(fontName, f);
		}

		tv.setTypeface(f);
	}
	
	private String getFacebookAppIdFromConfig() {
		HashMap<?, ?> facebook = ConfigManager.getInstance().hashmapForKey("Facebook");		
		String appId;
		// If InProduction is present, it picks ProdAppId or TestAppId. If it is absent, the single
		// AppId entry is used.
		Boolean inProd = (Boolean) facebook.get("InProduction");
		if (inProd != null) {
			if (inProd) {
				appId = (String) facebook.get("ProdAppId");
			} else {
				appId = (String) facebook.get("TestAppId");
			}
		} else {
			Log.w("RenravelApplicationBase", "Only one facebook configuration! You should create a debug and production.");
			appId = (String) facebook.get("AppId");
		}
		return appId;
	}

	protected String getUnrecoverableError() {
		return unrecoverableError;
	}

	protected void setUnrecoverableError(String unrecoverableError) {
		this.unrecoverableError = unrecoverableError;
	}
	
	private String getDeviceInfoForMetrics() {
		final Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();		
		final StringBuilder bldr = new StringBuilder();

		// The result has the form "/MODEL/MANUFACTURER/BRAND/1080x1920/16_Jellybean". SDK levels
		// above 16 get no name suffix, for example ".../21".
		bldr.append('/');
		bldr.append(android.os.Build.MODEL);
		bldr.append('/');
		bldr.append(android.os.Build.MANUFACTURER);
		bldr.append('/');
		bldr.append(android.os.Build.BRAND);
		bldr.append('/');
		bldr.append(metrics.widthPixels);
		bldr.append('x');
		bldr.append(metrics.heightPixels);
		bldr.append('/');
		bldr.append(android.os.Build.VERSION.SDK_INT);
	    switch ( android.os.Build.VERSION.SDK_INT ) {
			  case 1: 
			    bldr.append('_');
			    bldr.append("Base");
			    break;
			  case 2: 
			    bldr.append('_');
			    bldr.append("Base_1.1");
			    break;
			  case 3: 
			    bldr.append('_');
			    bldr.append("Cupcake");
			    break;
			  case 4: 
			    bldr.append('_');
			    bldr.append("Donut");
			    break;
			  case 5: 
			    bldr.append('_');
			    bldr.append("Eclair");
			    break;
			  case 6: 
			    bldr.append('_');
			    bldr.append("Eclair_0.1");
			    break;
			  case 7: 
			    bldr.append('_');
			    bldr.append("Eclair_MR1");
			    break;
			  case 8: 
			    bldr.append('_');
			    bldr.append("Froyo");
			    break;
			  case 9: 
			    bldr.append('_');
			    bldr.append("Gingerbread");
			    break;
			  case 10: 
			    bldr.append('_');
			    bldr.append("Gingerbread_MR1");
			    break;
			  case 11: 
			    bldr.append('_');
			    bldr.append("Honeycomb");
			    break;
			  case 12: 
			    bldr.append('_');
			    bldr.append("Honeycomb_MR1");
			    break;
			  case 13: 
			    bldr.append('_');
			    bldr.append("Honeycomb_MR2");
			    break;
			  case 14: 
			    bldr.append('_');
			    bldr.append("Ice_Cream_Sandwich");
			    break;
			  case 15: 
			    bldr.append('_');
			    bldr.append("Ice_Cream_Sandwich_MR1");
			    break;
			  case 16: 
			    bldr.append('_');
			    bldr.append("Jellybean");
			    break;
		}
	    return bldr.toString();
	}
}
