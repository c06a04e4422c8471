package com.renravel.zbim;

import android.app.Application;

/** A host app that starts the ZBiM SDK and has not set up a user yet (unlike SnowReportApplication). */
public class SdkHostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		ZBiM.start(this);
	}
}
