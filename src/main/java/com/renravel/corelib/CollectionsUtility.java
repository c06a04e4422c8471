package com.renravel.corelib;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the configuration maps and for URL queries.
 */
public class CollectionsUtility {

	/**
	 * Merges overlay into base and returns the result as a new HashMap; neither argument is
	 * changed. A key in both maps whose values are both maps is merged the same way, otherwise the
	 * overlay's value wins. A null base gives a copy of overlay, a null overlay a copy of base.
	 */
	public static HashMap deepMergeHashMap(HashMap base, HashMap overlay) {
		HashMap merged = new HashMap();
		if (base != null) {
			merged.putAll(base);
		}
		if (overlay != null) {
			for (Object entryObj : overlay.entrySet()) {
				Map.Entry entry = (Map.Entry) entryObj;
				Object key = entry.getKey();
				Object value = entry.getValue();
				Object old = merged.get(key);
				if (old instanceof HashMap && value instanceof HashMap) {
					value = deepMergeHashMap((HashMap) old, (HashMap) value);
				}
				merged.put(key, value);
			}
		}
		return merged;
	}

	/**
	 * Parses a JSON text into plain collections: objects become HashMaps, arrays ArrayLists,
	 * JSON null becomes null, strings, numbers and booleans stay as they are.
	 */
	public static Object jsonToHashMap(String json) throws JSONException {
		Object value = new JSONObject(json);
		return toCollections(value);
	}

	private static Object toCollections(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				map.put(key, toCollections(object.get(key)));
			}
			return map;
		} else if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(toCollections(array.get(i)));
			}
			return list;
		} else if (value == JSONObject.NULL) {
			return null;
		}
		return value;
	}

	/**
	 * Returns the parameters of the query part (after '?', up to any '#') of a URL as a map of
	 * URL-decoded names to values. A parameter without '=' maps to "". A URL without a query, or
	 * null, gives an empty map.
	 */
	public static HashMap<String, String> parseGetQuery(String url) {
		HashMap<String, String> params = new HashMap<String, String>();
		if (url == null) {
			return params;
		}
		int queryStart = url.indexOf('?');
		if (queryStart == -1) {
			return params;
		}
		String query = url.substring(queryStart + 1);
		int fragmentStart = query.indexOf('#');
		if (fragmentStart != -1) {
			query = query.substring(0, fragmentStart);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = (eq == -1) ? pair : pair.substring(0, eq);
			String value = (eq == -1) ? "" : pair.substring(eq + 1);
			params.put(decode(name), decode(value));
		}
		return params;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// malformed % escape: keep the text as it came
			return s;
		}
	}
}
