/*
 * Holds an orientation request: whether rotation is allowed (default true) and which orientation
 * is forced (default NONE). Setters return this so calls chain, and toString renders both values
 * as JSON through ZBi.Gson_Parser.
 */
package com.renravel.zbi.utilities;

import android.util.Log;

import com.renravel.zbi.ZBi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OrientationProperties implements Serializable {
	private static final long serialVersionUID = -3224201434926249533L;
	private boolean allowOrientationChange = true;
	private ForceOrientation forceOrientation = ForceOrientation.NONE;

	private static final String TAG = OrientationProperties.class
			.getSimpleName();

	@Override
	public String toString() {
		// HashMap keeps no key order, so the JSON field order is not fixed.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("allowOrientationChange", this.allowOrientationChange);
		map.put("forceOrientation", this.forceOrientation);
		return ZBi.Gson_Parser.toJson(map);
	}

	public ForceOrientation getForceOrientation() {
		return forceOrientation;
	}

	public OrientationProperties setForceOrientation(
			ForceOrientation forceOrientation) {
		this.forceOrientation = forceOrientation;
		return this;
	}

	public boolean isAllowOrientationChange() {
		return allowOrientationChange;
	}

	public OrientationProperties setAllowOrientationChange(
			boolean allowOrientationChange) {
		this.allowOrientationChange = allowOrientationChange;
		return this;
	}

	public static enum ForceOrientation {
		PORTRAIT, LANDSCAPE, NONE;

		/**
		 * Matches constant names case-insensitively, so "landscape" gives LANDSCAPE; null or an
		 * unknown string logs a warning and falls back to NONE.
		 */
		public static ForceOrientation fromString(String orientation) {
			for (ForceOrientation name : ForceOrientation.values()) {
				if (name.name().equalsIgnoreCase(orientation)) {
					return name;
				}
			}
			Log.w(TAG, "ForceOrientation sent was invalid: " + orientation);
			return ForceOrientation.NONE;
		}
	}
}
