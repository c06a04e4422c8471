package com.renravel.corelib.ads.interfaces;

import android.view.ViewParent;

/**
 * Lifecycle contract for ads registered through IAdManager.registerAd.
 */
public interface Initable {

	

	/*
	 * Can be anything that the class needs to perform
	 * 
	 * Really should only be called on the main thread
	 */
	public void init();

	/*
	 * Clean everything up nicely
	 */
	public void close();
	
	/**
	 * Pause and resume are meant to be called alongside the host activity's own pause and resume,
	 * so the ad does not keep working in the background.
	 */
	public void pauseAd();
	
	public void resumeAd();
	
	/*
	 * Gets the parent.
	 * Used in removing the adView from the parent container
	 * This can be used like this:
	 * 
	 * if(myAdView.getParent() != null)
	 * {
	 *   ViewGroup parent = (ViewGroup)myAdView.getParent();
	 *   parent.removeView(myAdView);
	 * }
	 * 
	 * See above example in your activity. This may occur if you continue
	 * to use the ad after the activity lifecycle methods (pause/resume, etc).
	 */
	public ViewParent getParent();
	
	/*
	 * Get/set the section name.
	 * Certain ad networks allow us to set extra variables for the ad call, 
	 * many ad networks allow us to pass a section name. We'll need this for
	 * doing this.
	 */
	public String getSectionName();
	
	public void setSectionName(String sectionName);
}
