package com.renravel.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.renravel.corelib.Metrics;
import com.renravel.corelib.R;
import com.renravel.corelib.VersionUtility;

/**
 * An Activity that appears when the user attempts to create an app widget instance, this Activity
 * then instantiates a new instance of this app's ListViewWidgetProvider, announces the new provider
 * by broadcast and updates the new widget after a short delay.
 * 
 * This class is abstract because subclasses must supply the VarUtil instance and the Widget
 * provider implementation class.
 */
public abstract class WidgetConfigActivity extends Activity {

	private static final String TAG = "WidgetConfigActivity";

	// Non-public members
	protected VarUtil mVarUtil; 
	
	// Private members
	private int mWidgetId;

	// Constants
	protected static final int APP_NOT_RUN_DLG = 0;
	protected static final int NOT_MIN_OS_DLG = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.w(TAG,"onCreate");
		super.onCreate(savedInstanceState);
		mVarUtil = getVarUtil();
		
		// Get the widgetId from the calling Intent's extras
		Bundle extras = getIntent().getExtras();
		// Zero matches AppWidgetManager.INVALID_APPWIDGET_ID, so an Intent without extras takes
		// the early-finish branch below.
		mWidgetId = 0;
		if (extras != null) {
			mWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			Log.w(TAG,"widget ID = " + mWidgetId);
		}
		// Return a cancellation in case this Activity exits early
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
		// The host discards the new widget on RESULT_CANCELED. Only finishWithSuccess later
		// replaces this with RESULT_OK.
		setResult(RESULT_CANCELED, resultValue);

		// Are we done here?
		if (mWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			// No, so continue setting up
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
			
			try {
				// getWidgetProviderClass must name a ListViewWidgetProvider subclass with a public
				// no-arg constructor. Otherwise the cast or newInstance throws, and neither the
				// broadcast nor the update happens.
				final ListViewWidgetProvider provider = (ListViewWidgetProvider)getWidgetProviderClass().newInstance();
				
				// Inform the applet's executor that a widget has been added
				Intent in = new Intent(mVarUtil.getAddProviderTag());
				// The class name and list name go under keys supplied by the subclass's VarUtil.
				in.putExtra(mVarUtil.getProviderClassTag(), provider.getProviderClass().getName());
				in.putExtra(mVarUtil.getProviderListTag(), provider.getListName());
				sendBroadcast(in);
				
				// Wait a moment before trying to update the new widget
				Handler h = new Handler();
				// This posted update is not removed when the activity finishes, so it can run
				// after finishWithSuccess.
				h.postDelayed(new Runnable() {
					public void run() {
						// Force a full update for this new widget
						ListViewWidgetProvider.update(WidgetConfigActivity.this,
													  appWidgetManager, new int[]{mWidgetId}, 
													  provider.getProviderClass(),
													  provider.getListName(), 
													  provider.getLayoutId(),
													  provider.getListViewId(),
													  provider.getEmptyViewId(),
													  provider.getListClickAction(),
													  provider.getRefreshBtnClickAction(),
													  provider.getRefreshBtnId(),
													  provider.getListRVServiceClass());
					}
				}, 250L);
			} catch (Exception e) {
				// Failures are only printed. The activity still goes on to onStart and can report
				// success.
				e.printStackTrace();
			}
		} else {
			// Yes, finish early
			finish();
		}
	}

	@Override
	public void onStart() {
		Log.w(TAG,"onStart");
		super.onStart();
		// Is the OS older than Honeycomb?
		if (!isAtLeastHoneyComb()) {
			// Yes, so display the "not for pre-Honeycomb" dialog
			showDialog(NOT_MIN_OS_DLG);
		} else {
			// No, so did the user run the main Activity at least once?
			if (!wasCurrentAppVersionRunOnce()) {
				// No, so report failure
				showDialog(APP_NOT_RUN_DLG);
			} else {
				// Yes ran at least once, report success
				finishWithSuccess();
			}
		}
	}

	/**
	 * These lifecycle overrides only log and defer to the superclass.
	 */
	@Override
	public void onStop() {
		Log.w(TAG,"onStop");
		super.onStop();
	}

	@Override
	public void onResume() {
		Log.w(TAG,"onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.w(TAG,"onPause");
		super.onPause();
	}

	@Override
	public void onDestroy() {
		Log.w(TAG,"onDestroy");
		super.onDestroy();
	}

	/**
	 * Method called if widget has been determined fully setup and ready for use 
	 * by the system's main home screen.  Finish is called afterwards.
	 * 
	 * The widget should now be operating correctly.
	 */
	protected void finishWithSuccess() {
		// The metric path is built from the subclass name, e.g. a base name "News" gives
		// "/Install/News/widget".
		Log.w(TAG,"finishWithSuccess: mWidgetId == " + mWidgetId);
		// Record the widget install metric
		Metrics.getInstance().recordView("/Install/" + getMetricBaseName() + "/widget");
		
		// All done!
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
		// RESULT_OK with the same widget id tells the host to keep the widget.
		setResult(RESULT_OK, resultValue);
		finish();		
	}

	/**
	 * Method called if widget has been determined unable to be setup and ready for use.  
	 * Finish is called afterwards.
	 * 
	 * The widget cannot be used reliably or at all at this time.
	 */
	protected void finishWithFailure() {
		Log.w(TAG,"finishWithFailure: mWidgetId == " + mWidgetId);
		// Return a cancelled response back to the widget
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mWidgetId);
		setResult(RESULT_CANCELED, resultValue);
		finish();
	}
	
	/**
	 * Check to see if the current version of the parent app was run at least once.
	 * 
	 * @return True if the version of the app has been run once, otherwise false
	 */
	private boolean wasCurrentAppVersionRunOnce() {
		Log.w(TAG,"wasCurrentAppVersionRunOnce");
		boolean result = false;
		try {
			// Versions must match exactly, so after an upgrade this fails until a run of the new
			// version is recorded. If the package lookup throws, the result stays false.
			if (getCurVersion() == getLastRunVersion()) {
				result = true;
			}	
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * @return The currently installed version of the "parent" app that the widget is hosted by
	 * @throws PackageManager.NameNotFoundException
	 */
	private int getCurVersion() throws PackageManager.NameNotFoundException {
		Log.w(TAG,"getCurVersion");
		PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
		Log.w(TAG,"   ver = " + pInfo.versionCode);
		return pInfo.versionCode;
	}
	
	/**
	 * @return The version of the "parent" app recorded as last run
	 */
	private int getLastRunVersion() {
		Log.w(TAG,"getLastRunVersion");
		VersionUtility verUtil = new VersionUtility(this);
		int lastVersion = verUtil.getCurrentRunVersion();
		Log.w(TAG,"   ver = " + lastVersion);
		return lastVersion;
	}
	
	/**
	 * Check to see if the current operating system is Android 3.0 or higher.
	 * 
	 * @return True if the OS version is Honeycomb or higher, otherwise false
	 */
	private boolean isAtLeastHoneyComb() {
		// HONEYCOMB is API level 11.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? true : false;	
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.w(TAG,"onCreateDialog");
		Dialog result = null;
		
		// An unknown id leaves result null, so no dialog is shown.
		switch (id) {
			case APP_NOT_RUN_DLG:
				result = createAppNotRunDlg();
				break;
			case NOT_MIN_OS_DLG:
				result = createNotMinOSDlg();
				break;
		}
		
		return result;
	}
	
	/**
	 * Create a dialog to notify the user that the main app needs to run at least once
	 * before the widgets can be used.
	 * 
	 * @return new created dialog to be shown
	 */
	protected Dialog createAppNotRunDlg() {
		return createUnrecoverableErrorDlg(this.getString(R.string.must_run_app_once_widget_msg), 
										   this.getString(R.string.widget_cfg_error_title));
	}

	/**
	 * Create a dialog to notify the user that the widget cannot be installed on
	 * pre-Honeycomb operating systems.
	 * 
	 * @return new created dialog to be shown
	 */
	protected Dialog createNotMinOSDlg() {
		return createUnrecoverableErrorDlg(this.getString(R.string.not_min_os_widget_msg), 
										   this.getString(R.string.widget_cfg_error_title));
	}

	/**
	 * Create a dialog to notify the user that a problem has occurred
	 * that completely prevents the widget from being able to be
	 * used.
	 * 
	 * @param message Message to be displayed by the dialog
	 * @param title Title of the dialog
	 * @return new created dialog to be shown
	 */
	protected Dialog createUnrecoverableErrorDlg(String message, String title) {
		Log.w(TAG,"createUnrecoverableErrorDlg");
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		// With cancel disabled, the OK button is the way out. Both it and the cancel listener end
		// with finishWithFailure.
		builder.setCancelable(false);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			public void onCancel(DialogInterface dialog) {
				finishWithFailure();
			}
		});
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				finishWithFailure();
			}
		});
		return builder.create();
	}
	
	/**
	 * @return The base name used when recording metrics for this widget.
	 */
	protected abstract String getMetricBaseName();
	
	/**
	 * @return The layout id for this widget.
	 */
	protected abstract int getLayoutId();

	/**
	 * @return The correct widget provider class for the parent app.
	 */
	protected abstract Class<? extends AppWidgetProvider> getWidgetProviderClass();
	
	/**
	 * @return The correct VarUtil subclass for the parent top-level container app.
	 */
	protected abstract VarUtil getVarUtil();
}
