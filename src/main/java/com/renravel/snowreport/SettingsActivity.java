/*
 * Settings screen with links to favorites, notifications, the privacy policy, the content hub and
 * a feedback email, plus two radio groups that store the temperature and height units.
 * useImperialTemperature and useImperialHeight read those choices from the default
 * SharedPreferences with imperial as the default, and ResortDetailsActivity reads them when it
 * builds a resort URL. A unit change is written at once, and FavoritesManager listeners are
 * notified only when the value actually changed. All clicks go through one onClick that compares
 * the clicked view with the fields set in initButtons.
 */
package com.renravel.snowreport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.snowreport.utilities.FavoritesManager;
import com.renravel.zbim.ZBiM;
import com.renravel.zbim.exceptions.ZBiMErrorType;
import com.renravel.zbim.exceptions.ZBiMStateException;

import java.util.HashMap;

public class SettingsActivity extends RenravelActivityBase implements View.OnClickListener
{
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Preference keys for the unit choices; both readers default to true, meaning Fahrenheit and
	 * inches.
	 */
	public static final String PREF_TEMP_IMPERIAL = "temperatureFahrenheit";
	public static final String PREF_HEIGHT_IMPERIAL = "distanceInches";
	private TextView mManageFaves, mManageNotifs, mAboutRenravel, mSendFeedback, mPrivacyPolicy;
	private Button mBack, mDone;

    /**
     * Keys into the "SendFeedback" config map used by sendFeedback.
     */
    public static final String SEND_FEEDBACK_KEY = "SendFeedback";
    public static final String SEND_FEEDBACK_TO_KEY = "To";
    public static final String SEND_FEEDBACK_SUBJECT_KEY = "Subject";
    public static final String SEND_FEEDBACK_BODY_KEY = "Body";
	
	// Callback to handle completion of UI creation in superclass
	@Override
	protected void onSuccessfulCreate(Bundle savedInstanceState)
	{
		setContentView(R.layout.settings);

        setMetricName("/ContentView/settings");

		initButtons();
	}

	/**
	 * This screen has no WebView, ad section or ad area, so these three methods return null.
	 */
	@Override
	protected WebView getWebView() {
		return null;
	}

    @Override
    protected String getAdSectionName() {
        return null;
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        return null;
    }

	private void initButtons()
	{
		mManageFaves = (TextView)findViewById(R.id.manageFavorites);
		mManageFaves.setOnClickListener(this);
		mManageNotifs = (TextView)findViewById(R.id.manageNotifications);
		mManageNotifs.setOnClickListener(this);
		mAboutRenravel = (TextView)findViewById(R.id.aboutRenravel);
		mAboutRenravel.setOnClickListener(this);
		mSendFeedback = (TextView)findViewById(R.id.sendFeedback);
		mSendFeedback.setOnClickListener(this);
		mBack = (Button)findViewById(R.id.back);
		mBack.setOnClickListener(this);
		mDone = (Button)findViewById(R.id.done);
		mDone.setOnClickListener(this);
		mPrivacyPolicy = (TextView)findViewById(R.id.privacyPolicy);
		mPrivacyPolicy.setOnClickListener(this);
		
		RadioGroup temperature = (RadioGroup)findViewById(R.id.temperatureEnvelope);
		// The initial state is set before the listener is attached, so it causes no preference
		// write or notification.
		temperature.check(useImperialTemperature(this)?R.id.fahrenheitButton:R.id.celsiusButton);
		temperature.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// A cleared selection (-1) counts as imperial; otherwise only the Fahrenheit
				// button does.
				boolean onNewValue = (checkedId == -1) || (checkedId == R.id.fahrenheitButton);
				// The old value is read before the write so that listeners are notified only on a
				// real change.
				boolean onValueChanged = onNewValue != useImperialTemperature(SettingsActivity.this);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this
						.getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREF_TEMP_IMPERIAL, onNewValue == true);
				// commit writes synchronously, so listeners notified next already read the new
				// value.
				editor.commit();
				if(onValueChanged)
				{
					FavoritesManager.getSharedManager().notifyListeners();
				}
			}
		});
		
		RadioGroup height = (RadioGroup)findViewById(R.id.distanceEnvelope);
		height.check(useImperialHeight(this)?R.id.inchesButton:R.id.centimetersButton);
		height.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{	
				// Same rule as temperature: a cleared selection or the inches button means
				// imperial height.
				boolean onNewValue = (checkedId == -1) || (checkedId == R.id.inchesButton);
				boolean onValueChanged = onNewValue != useImperialHeight(SettingsActivity.this);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this
						.getBaseContext());
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PREF_HEIGHT_IMPERIAL, onNewValue == true);
				editor.commit();
				if(onValueChanged)
				{
					FavoritesManager.getSharedManager().notifyListeners();
				}
			}
		});
	}

	private void launchZBiMFullscreen() {
		// Launch the Renravel Content Hub.
		try {
			// The referrer is set before the launch so the content hub receives it.
			ZBiM.setReferrerTracking("FullScreen ContentHub");
			ZBiM.launchContentHubActivity();
		}
		catch (ZBiMStateException ex) {
			// On a state exception, a dialog shows the title and message supplied by the
			// exception.
			AlertDialog.Builder alertbuilder = new AlertDialog.Builder(this);

			// Retrieve Error Code Specifics.
			alertbuilder.setTitle(ex.getUserTitle());
			alertbuilder.setMessage(ex.getUserMessage());

			// Use same icon for dialog as app's icon.
			try
			{
				String packageName = getPackageName();
				PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
				// Reuses the app's own icon; if the package lookup fails, the dialog has no icon.
				int iconid = packageInfo.applicationInfo.icon;
				alertbuilder.setIcon(iconid);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				Log.d(TAG, "Failed to obtain packageName and packageInfo");

			}

			alertbuilder.setNeutralButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					dialogInterface.dismiss();
				}
			});
			alertbuilder.show();
			// Error types are only logged, after the dialog has been shown.
			if( ex.getErrorType() == ZBiMErrorType.SDKDisabledState ){
				Log.d(TAG, "SDK is disabled");
			}
			else if( ex.getErrorType() == ZBiMErrorType.RemovedFromPilotProgram || ex.getErrorType() == ZBiMErrorType.DeniedAccessToPilotProgram )
			{
				Log.d(TAG, "Removed from Pilot Program");
			}
		}
	}

    private void sendFeedback()
    {
        //Track the view
        Metrics.getInstance().recordView("/ContentView/Settings/SendFeedback");

        HashMap<?, ?> sendFeedbackMap = ConfigManager.getInstance().hashmapForKey(SEND_FEEDBACK_KEY);
        if (sendFeedbackMap != null)
        {
            // The To, Subject and Body entries are read with toString.
            String to = sendFeedbackMap.get(SEND_FEEDBACK_TO_KEY).toString();
            String subject = sendFeedbackMap.get(SEND_FEEDBACK_SUBJECT_KEY).toString();
            try
            {
                String versionNumber = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
                // __APPVERSION__ becomes the installed versionName; if the lookup fails, the
                // placeholder stays in the subject.
                subject = subject.replace("__APPVERSION__", versionNumber);
            } catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            String body = sendFeedbackMap.get(SEND_FEEDBACK_BODY_KEY).toString();
            // Device placeholders are filled from Build: manufacturer, model and Android release.
            body = body.replace("__MAKE__", Build.MANUFACTURER);
            body = body.replace("__MODEL__", Build.MODEL);
            body = body.replace("__ANDROIDVERSION__", Build.VERSION.RELEASE);

            Intent i = new Intent(Intent.ACTION_SEND);
            // The MIME type "plain/text" is passed as written, and the chooser is titled "Send
            // feedback".
            i.setType("plain/text");
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { to });
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            i.putExtra(android.content.Intent.EXTRA_TEXT, body);
            this.startActivity(Intent.createChooser(i, "Send feedback"));
        }
    }

	public void onClick(View v) 
	{
		// Views are compared by identity with the fields set in initButtons.
		if(v == mManageFaves)
		{
			Intent i = new Intent().setClass(getApplication(), ManageFavoritesActivity.class);
			startActivity(i);
		}
		else if(v == mManageNotifs)
		{
			Intent i = new Intent().setClass(getApplication(), ManageNotificationsActivity.class);
			startActivity(i);
		}
		else if(v == mAboutRenravel)
		{
			launchZBiMFullscreen();
		}
        else if(v == mSendFeedback)
        {
            sendFeedback();
        }
		else if(v == mPrivacyPolicy)
		{
			Intent i = new Intent().setClass(getApplication(), PrivacyPolicyActivity.class);
			startActivity(i);
		}
		else if( (v == mBack) || (v == mDone) )
		{
            // Back and done behave the same and simply close the screen.
            finish();
		}
	}
	
	public static boolean useImperialTemperature(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Until the user picks a unit, the default true selects Fahrenheit, and inches in the
		// method below.
		return prefs.getBoolean(PREF_TEMP_IMPERIAL, true);
	}
	
	public static boolean useImperialHeight(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(PREF_HEIGHT_IMPERIAL, true);
	}
}
