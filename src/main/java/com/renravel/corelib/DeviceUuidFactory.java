package com.renravel.corelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Gives a UUID that identifies this device for this app. It is made once, from ANDROID_ID when
 * that is usable, or at random otherwise, and kept in shared preferences so it stays the same
 * across runs.
 */
public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/** ANDROID_ID shared by many devices of a buggy Android 2.2 release; useless as an id. */
	private static final String BUGGY_ANDROID_ID = "9774d56d682e549c";

	protected static volatile UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null) {
						uuid = UUID.fromString(id);
					} else {
						final String androidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
						try {
							if (androidId != null && !BUGGY_ANDROID_ID.equals(androidId)) {
								uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
							} else {
								uuid = UUID.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							uuid = UUID.randomUUID();
						}
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	/**
	 * @return the UUID of this device for this app
	 */
	public UUID getDeviceUuid() {
		return uuid;
	}
}
