/*
 * Mutable settings for the ad layer with public fields; only adsEnabled (true) and the conversion
 * tracker URL have defaults.
 */
package com.renravel.corelib.ads;

import java.util.HashMap;

public class AdManagerConfig {
    public String appCode;
    public String platform;
    public String deviceId;
    public HashMap<String, HashMap<?, ?>> advertisingSectionConfig;
    public String conversionTrackerInstallURL = "http://convert.adtracker.example/convertbot/installation/record" ;
    public boolean adsEnabled = true;
    public String admobPublisherID;
    public String reachabilityHost;
}
