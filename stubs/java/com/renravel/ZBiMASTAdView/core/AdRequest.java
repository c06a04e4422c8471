// Stand-in for the ZBiMASTAdView ad SDK (renamed mOcean MAST SDK, not published anywhere):
// core.AdRequest, the named parameters (site, zone, size, ...) of an ad request.
package com.renravel.ZBiMASTAdView.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {

    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    /** Sets a parameter; a null value removes it. */
    public synchronized void setProperty(String name, Object value) {
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /** The parameter as an Integer, or defaultValue when it is absent or not a number. */
    public synchronized Integer getProperty(String name, Integer defaultValue) {
        Object value = properties.get(name);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value != null) {
            try {
                return Integer.valueOf(value.toString().trim());
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return defaultValue;
    }

    @Override
    public synchronized String toString() {
        return properties.toString();
    }
}
