/*
 * Handles a notification launch: it reads the title, body, URI and UUID from the starting intent's
 * extras and appends the UUID to a private app file. With no URI it shows an alert dialog, and the
 * activity closes when OK is pressed. With a URI it starts the ZBiM SDK if needed, opens the
 * content hub at that URI and finishes at once.
 */
package com.renravel.zbi.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.renravel.zbim.ZBiM;
import com.renravel.zbim.ZBiMColorScheme;
import com.renravel.zbim.exceptions.ZBiMErrorType;
import com.renravel.zbim.exceptions.ZBiMStateException;

import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  NotifyReceiveActivity extends Activity {

	//File for storing UUIDs
	public static final String FILENAME_NOTIFICATION_SHOWN_UUID = "notifications_shown";
	private static final Logger logger = LoggerFactory.getLogger(NotifyReceiveActivity.class);
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle intentExtras = intent.getExtras();
		
		String strTitle = intentExtras.getString("extra_title");
		String strBody  = intentExtras.getString("extra_body");
		String strURI = intentExtras.getString("extra_uri");
		String strUUID = intentExtras.getString("extra_uuid");
		
		logger.debug("received notification: " + strTitle + " | " + strBody + " | " + strUUID);
		
		FileOutputStream fOut = null;
		try{
			//Write out Notification UUID to a file
			fOut = openFileOutput(FILENAME_NOTIFICATION_SHOWN_UUID, MODE_APPEND);
			// Each UUID is appended in the platform default charset with no separator, so entries
			// "a1" then "b2" end up stored as "a1b2".
			fOut.write(strUUID.getBytes());
			
			logger.trace("Appended Notification file with UUID " + strUUID);
			
		}catch(Exception e){
			e.printStackTrace();
			logger.error(getClass().getSimpleName(), e.getMessage());
		}finally{
			// fOut is still null when openFileOutput threw, so there is nothing to close in that
			// case.
			if(fOut != null){
				try{
					fOut.close();
				}catch(Exception e){
					logger.error(getClass().getSimpleName(), e.getMessage());
				}
			}
		}
	
		AlertDialog.Builder alertbuilder;
		
		//Only try to display and alert if the notification does not have a URI
		if(strURI == null){
			alertbuilder = new AlertDialog.Builder(this);
			alertbuilder.setMessage(strBody);
			alertbuilder.setTitle(strTitle);
	
			// use the application icon if it can be found
			try {
				String packageName = this.getPackageName();
				PackageInfo packageInfo = getPackageManager()	.getPackageInfo(packageName, 0);
				// The icon comes from the app's own package info; on NameNotFoundException the
				// dialog is shown without an icon.
				int iconid = packageInfo.applicationInfo.icon;
				alertbuilder.setIcon(iconid);
			} catch (PackageManager.NameNotFoundException e)
			{}

			alertbuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// In the dialog path the activity stays open until this button is pressed.
					finish();
				}
			});
			alertbuilder.show();
		}else{
			
			// start() must come before setColorScheme and the hub launch, since those calls need
			// an initialized SDK.
			if(!ZBiM.isInitialized()){
				logger.debug("ZBiM is not yet initialized, so initialize with start()");
				ZBiM.start(getApplication());
			}

			try {
				ZBiM.setColorScheme(ZBiMColorScheme.Light);
				ZBiM.launchContentHubActivity(strURI);
			} catch (ZBiMStateException e) {
				// state errors are ignored here
				if(e.getErrorType() == ZBiMErrorType.SDKDisabledState){

				}else if(e.getErrorType() == ZBiMErrorType.RemovedFromPilotProgram){

				}else if (e.getErrorType() == ZBiMErrorType.DeniedAccessToPilotProgram){

				}
            }
			// Reached after a successful launch or a caught ZBiMStateException, so in the URI path
			// the activity never stays on screen.
			finish();

        }
		
	}

}
