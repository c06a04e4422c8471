/*
 * Holds two serializable orientation settings: whether the orientation may change, and which
 * orientation, if any, is forced. The defaults allow changes and force nothing. Each setter
 * returns the same object so calls can be chained. toString renders both fields as one JSON object
 * through the shared ZBi Gson parser.
 */
package com.renravel.zbim.zbicommon.utilities;

import com.renravel.zbim.zbicommon.ZBi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrientationProperties implements Serializable{
	private static final long serialVersionUID = -3224201434926249533L;
	private static final Logger logger = LoggerFactory.getLogger(OrientationProperties.class);
	
	/**
	 * Allow or disable orientation changes on the device.
	 */
	private boolean allowOrientationChange;
	private ForceOrientation forceOrientation;
	
    public static enum ForceOrientation {
    	PORTRAIT, LANDSCAPE, NONE;
    	/**
    	 * Names match without regard to case, so "portrait" and "Portrait" both give PORTRAIT;
    	 * null or any unknown string is logged and becomes NONE instead of throwing.
    	 */
    	public static ForceOrientation fromString(String str) {
        	ForceOrientation[] elements = ForceOrientation.values();
        	for (ForceOrientation element : elements) {
        		if (element.name().equalsIgnoreCase(str)) {
        			return element;
        		}
        	}
        	logger.warn("ForceOrientation sent was invalid: {}",str);
        	return NONE;
        }
    }



	public OrientationProperties() {
		allowOrientationChange = true;
		forceOrientation = ForceOrientation.NONE;
	}
	
	@Override
	public String toString() {
		// Only these two keys reach the JSON; a default instance gives allowOrientationChange true
		// and forceOrientation NONE.
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("allowOrientationChange", allowOrientationChange);
		map.put("forceOrientation", forceOrientation);
		return ZBi.Gson_Parser.toJson(map);
	}

	public ForceOrientation getForceOrientation() {
		return forceOrientation;
	}

	public OrientationProperties setForceOrientation(ForceOrientation forceOrientation) {
		this.forceOrientation = forceOrientation;
		return this;
	}

	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}

	public OrientationProperties setAllowOrientationChange(boolean allowOrientationChange) {
		this.allowOrientationChange = allowOrientationChange;
		return this;
	}
	

	
}
