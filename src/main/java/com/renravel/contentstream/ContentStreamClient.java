/*
 * Fetches content items from a remote service over HTTP GET and turns the JSON reply into
 * ContentItem objects, each with a ContentItemDetail attached. fetch builds the request URI from
 * the query and the service URL, sets connection and read timeouts, and maps the status code. A
 * 200 body goes to convertToList, a 404 yields an empty list, and any other status or an exception
 * during the request yields null. convertToList uses convertToString to flatten a map-valued
 * extra_data field into a string, so callers can tell an empty result (empty list) from a failed
 * request (null).
 */
package com.renravel.contentstream;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.renravel.zbi.utilities.NaturalDeserializer;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ContentStreamClient {

    private static final String TAG = ContentStreamClient.class.getSimpleName();

    /**
     * Milliseconds, used for both the connection timeout and the socket read timeout.
     */
    private static final int REQUEST_TIMEOUT = 10000;

    private String serviceUrl;

    public ContentStreamClient(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public List<ContentItem> fetch(ContentStreamQuery query) {

        String result = null;
        try {
            URI requestUrl = query.getRequestURI(serviceUrl);
            Log.d(TAG, "Requesting from url: " + requestUrl.toString());
            HttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);
            HttpGet getCall = new HttpGet(requestUrl);
            HttpResponse response = httpClient.execute(getCall);

            // The status code is read once per branch; only the 200 branch leaves result set, so
            // control reaches convertToList only on success.
            if (response.getStatusLine().getStatusCode() == 200) {
                result = EntityUtils.toString(response.getEntity());
            } else if (response.getStatusLine().getStatusCode() == 404) {
                Log.d(TAG, "No results found response: 404");
                // An empty list, not null, signals that the request worked but matched nothing.
                return new ArrayList<ContentItem>();
            } else if (response.getStatusLine().getStatusCode() == 400) {
                Log.e(TAG, "Bad request; wrong number of paramters: 400");
                return null;
            } else {
                Log.w(TAG, "Bad response from server: " + response.getStatusLine().getStatusCode());
                return null;
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to get Url contents", e);
            return null;
        }

        Log.d(TAG, "Got result; success");
        // Runs outside the try, so an exception thrown while converting is not caught here.
        return convertToList(result);
    }

    @SuppressWarnings("unchecked")
    protected List<ContentItem> convertToList(String result) {
        List<ContentItem> items = new ArrayList<ContentItem>();

        Map<String, Object> map = null;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Registering the adapter for Object lets untyped JSON decode into maps, arrays and boxed
        // values instead of Gson's default tree types.
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());
        Gson naturalGson = gsonBuilder.create();

        try {
            map = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, result);
        } catch (JsonSyntaxException jse) {
            return items;
        }

        // The code expects the deserializer to produce the top-level "content_items" array as
        // Object[]; a missing key or another type throws here, outside the per-item catch.
        Object[] objectList = (Object[]) map.get("content_items");

        for (Object obj : objectList) {
            try {
                // Each element is serialized again with a plain Gson and parsed back so that its
                // fields can be read by key as a Map.
                Map<String, Object> objMap = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, new Gson().toJson(obj));
                ContentItem item = new ContentItem();
                item.setTitle((String) objMap.get("title"));
                item.setDigest((String) objMap.get("digest"));
                item.setTags((String) objMap.get("tags"));
                item.setIconUrl((String) objMap.get("icon_url"));
                item.setSubtitle((String) objMap.get("subtitle"));
                // If a numeric field does not decode as an Integer, the cast throws and the outer
                // catch drops this one item while the loop goes on.
                item.setPubDate(((Integer) objMap.get("pub_date")));
                item.setPk((Integer) objMap.get("id"));
                // extra_data is stored as a string if it is one, as text from convertToString if
                // it is a HashMap, and otherwise as its toString().
                Object temp = objMap.get("extra_data");
                try {
                    item.setExtraData((String) temp);
                } catch (ClassCastException cce) {
                    try {
                        HashMap<Object, Object> convert = (HashMap<Object, Object>) temp;
                        item.setExtraData(convertToString(convert));
                    } catch (ClassCastException cce2) {
                        // give up
                        item.setExtraData(objMap.get("extra_data").toString());
                    }
                }
                item.setComponentName((String) objMap.get("component_name"));
                item.setAppUniqueKey((String) objMap.get("app_unique_key"));
                item.setKeywords((String) objMap.get("keywords"));
                item.setParentFk((Integer) objMap.get("parent_id"));
                item.setDetailFk((Integer) objMap.get("detail_id"));
                item.setDisplayOrder((Integer) objMap.get("display_order"));
                item.setSortMethod((Integer) objMap.get("sort_method"));

                ContentItemDetail detail = new ContentItemDetail();
                // The detail pk is set only when detail_id is present, so a missing id leaves the
                // field at its default.
                if (objMap.get("detail_id") != null) {
                    detail.pk = (Integer) objMap.get("detail_id");
                }
                try {
                    detail.duration = ((Integer) objMap.get("duration"));
                } catch (Exception e) {
                    // keep the default duration when the value is missing or not an integer
                }
                detail.excerpt = (String) objMap.get("excerpt");
                detail.htmlFragment = (String) objMap.get("html_fragment");
                detail.imageUrl = (String) objMap.get("image_url");
                detail.imageCaption = (String) objMap.get("image_caption");
                detail.source = (String) objMap.get("source");
                detail.sourceUrl = (String) objMap.get("source_url");

                item.setDetail(detail);

                // Only items that converted without any exception are added, so the list can be
                // shorter than the array.
                items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return items;
    }

    /**
     * Converts a HashMap into a JsonString.
     * 
     * @param map
     *            HashMap to convert to a String
     * @return String that represents the HashMap as a JSON string.
     */
    private String convertToString(HashMap map) {
        // Each value is written between quotes through its toString, so numbers and nested maps
        // become strings. For example, a=1 and b=x give {\n"a": "1",\n"b": "x"\n}, in the
        // HashMap's iteration order. An empty map gives "{\n\n}".
        Set<Object> keys;
        StringBuilder bldr = new StringBuilder();

        bldr.append("{\n");

        int count = 0;
        keys = map.keySet();
        Object[] obj = keys.toArray();
        int length = obj.length;
        if (keys != null && length > 0) {
            for (Object key : keys) {
                // The count puts a separator before every entry except the first, so no trailing
                // comma is left.
                if (count > 0) {
                    bldr.append(",\n");
                }
                ++count;
                bldr.append("\"");
                bldr.append(key);
                bldr.append("\": \"");
                bldr.append(map.get(key));
                bldr.append("\"");
            }
        }
        bldr.append("\n}");

        return bldr.toString();
    }
}
