package com.renravel.corelib.ads.interfaces;

/**
 * Central point where ads register themselves and request tracking URLs.
 */
public interface IAdManager {
	
	/**
	 * Register ad with adManager.
	 * @param ad the ad to register
	 */
	public void registerAd(Initable ad);
	
	public void hitTrackingURL(String url);
}
