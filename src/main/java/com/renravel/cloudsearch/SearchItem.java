/*
 * Extends DetailItem with a search flag, an appGenId and an overflow URL, and builds instances
 * from two JSON shapes. fromString reads the flat JSON that the cache stores through Gson (keys
 * such as appGenId, title and a nested detailObj). fromCloudSearchMap reads a cloud search hit
 * whose fields arrive as arrays, and whose data and resources fields hold JSON strings that are
 * parsed into maps. Both methods parse with a Gson that has NaturalDeserializer registered for
 * Object, and both return null when that parsing fails. getAsMap adds the search flag and appGenId
 * to the parent's map.
 */
package com.renravel.cloudsearch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.data.DetailObject;
import com.renravel.zbi.utilities.NaturalDeserializer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class SearchItem extends DetailItem {

    /**
     * Starts as true, so every instance is flagged as a search item unless the setter changes it;
     * getAsMap exposes it as "search_item".
     */
    private boolean searchItem = true;

    private Integer appGenId;
    private URL overflowUrl;

    public boolean isSearchItem() {
        return searchItem;
    }

    public void setSearchItem(boolean searchItem) {
        this.searchItem = searchItem;
    }

    public Integer getAppGenId() {
        return appGenId;
    }

    public void setAppGenId(Integer appGenId) {
        this.appGenId = appGenId;
    }

    public URL getOverflowUrl() {
        return overflowUrl;
    }

    public void setOverflowUrl(URL overflowUrl) {
        this.overflowUrl = overflowUrl;
    }

    /**
     * A malformed string does not throw: it prints the stack trace and leaves the previous URL in
     * place, which for a new item is null.
     */
    public void setOverflowUrl(String overflowUrl) {
        try {
            this.overflowUrl = new URL(overflowUrl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every exception in the body, such as a failed cast, a missing detailObj or a non-numeric
     * pubDate, is caught and turned into a null result.
     */
    public static SearchItem fromString(String itemJson) {
        SearchItem item;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());

        Gson naturalGson = gsonBuilder.create();
        try {
            // The cast is unchecked; JSON that is not an object fails with ClassCastException,
            // which the catch handles.
            Map<String, Object> rawItem = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, itemJson);

            item = new SearchItem();

            item.setAppGenId((Integer) rawItem.get("appGenId"));
            // The primary key mirrors appGenId, so both hold the same value.
            item.setPk(item.getAppGenId());
            item.setTitle((String) rawItem.get("title"));
            item.setDigest((String) rawItem.get("digest"));
            item.setTags((String) rawItem.get("tags"));
            item.setIconUrl((String) rawItem.get("iconUrl"));
            item.setSubtitle((String) rawItem.get("subtitle"));
            // pubDate is parsed through its string form, so a value such as "1400000000" becomes
            // 1400000000L; an absent pubDate becomes "null" and fails the whole parse.
            item.setPubDate(Long.parseLong(String.valueOf(rawItem.get("pubDate"))));
            item.setPk(item.getPrimaryKey());
            item.setExtraData((String) rawItem.get("extraData"));
            item.setOverflowUrl((String) rawItem.get("overflowUrl"));

            //the detailObj attribute holds the details of the object
            DetailObject detail = new DetailObject();

            // detailObj must be a JSON object; if it is absent, the next line throws a
            // NullPointerException and the method returns null.
            Map<String, Object> rawDetailItem = (Map<String, Object>) rawItem.get("detailObj");
            detail.duration = (Integer) rawDetailItem.get("duration");
            detail.excerpt = (String) rawDetailItem.get("excerpt");
            detail.htmlFragment = (String) rawDetailItem.get("htmlFragment");
            detail.imageUrl = (String) rawDetailItem.get("imageUrl");
            detail.imageCaption = (String) rawDetailItem.get("imageCaption");
            detail.source = (String) rawDetailItem.get("source");
            detail.sourceUrl = (String) rawDetailItem.get("sourceUrl");

            item.setDetailObj(detail);
        } catch (Exception e) {
            e.printStackTrace();
            item = null;
        }
        return item;
    }

    /**
     * Each field in the hit map is an Object[] and only its first element is read. A failure while
     * parsing data or resources returns null. Later steps run outside the try, so an exception
     * there, such as a failed pubDate parse, reaches the caller.
     */
    public static SearchItem fromCloudSearchMap(Map<String, Object> rawItemMap) {
        SearchItem item = new SearchItem();
        Object[] dataJson = (Object[])rawItemMap.get(SearchQuery.RETURN_FIELD_DATA);
        Object[] resourcesJson = (Object[]) rawItemMap.get(SearchQuery.RETURN_FIELD_RESOURCES);


        Map<String, Object> dataMap;
        Map<String, Object> resourcesMap;

        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Object.class, new NaturalDeserializer());

        Gson naturalGson = gsonBuilder.create();
        try {
            // Only the first element of the data array is parsed as JSON.
            dataMap = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, (String) dataJson[0]);
            item.setDigest((String) dataMap.get(SearchQuery.RETURN_FIELD_DIGEST));
            item.setAppGenId((Integer) dataMap.get(SearchQuery.RETURN_FIELD_APP_GEN_ID));
            // The primary key mirrors appGenId, as in fromString.
            item.setPk(item.getAppGenId());
            item.setExtraData((String) dataMap.get(SearchQuery.RETURN_FIELD_EXTRA_DATA));
            item.setSubtitle((String) dataMap.get(SearchQuery.RETURN_FIELD_SUBTITLE));

            resourcesMap = (Map<String, Object>) NaturalDeserializer.fromJson(naturalGson, (String)resourcesJson[0]);
            item.setIconUrl((String) resourcesMap.get(SearchQuery.RETURN_FIELD_ICON_URL));

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Title and pubDate are required, and the first element of each array is read without a
        // length check.
        Object[] list = (Object[])rawItemMap.get(SearchQuery.RETURN_FIELD_TITLE);
        item.setTitle((String)list[0]);
        list = (Object[])rawItemMap.get(SearchQuery.RETURN_FIELD_PUB_DATE);
        item.setPubDate(Long.parseLong((String)list[0]));

        //optional by configuration
        list = (Object[])rawItemMap.get(SearchQuery.RETURN_FIELD_TAGS);
        // These fields are optional, so an empty array leaves the item's value untouched.
        if (list.length > 0) item.setTags((String)list[0]);

        list = (Object[])rawItemMap.get(SearchQuery.RETURN_FIELD_KEYWORDS);
        if (list.length > 0) item.setKeywords((String)list[0]);

        list = (Object[])rawItemMap.get(SearchQuery.RETURN_FIELD_OVERFLOW_URL);
        if (list.length > 0) item.setOverflowUrl((String)list[0]);

        //by default, we request this field to be returned
        DetailObject detailObj = new DetailObject();

        list = (Object[]) rawItemMap.get(SearchQuery.RETURN_FIELD_HTML_FRAGMENT);
        // The html fragment is read without a length check; SearchManager always requests this
        // field.
        detailObj.htmlFragment = (String) list[0];
        // The excerpt comes from the parsed data map, not from a top-level field.
        detailObj.excerpt = (String) dataMap.get(SearchQuery.RETURN_FIELD_EXCERPT);
        try {
            // A missing or non-numeric duration throws inside the try and leaves duration unset;
            // the rest of the item is still returned.
            detailObj.duration = Long.parseLong(String.valueOf(dataMap.get(SearchQuery.RETURN_FIELD_DURATION)));
        } catch (Exception e) {
            //safely ignore if we cannot read this, it is not critical
        }
        // The source, image and caption fields come from the resources map; a missing key gives
        // null.
        detailObj.source =  (String) resourcesMap.get(SearchQuery.RETURN_FIELD_SOURCE);
        detailObj.sourceUrl = (String) resourcesMap.get(SearchQuery.RETURN_FIELD_SOURCE_URL);
        detailObj.imageCaption = (String) resourcesMap.get(SearchQuery.RETURN_FIELD_IMAGE_CAPTION);
        detailObj.imageUrl = (String) resourcesMap.get(SearchQuery.RETURN_FIELD_IMAGE_URL);

        item.setDetailObj(detailObj);

        return item;
    }

    @Override
    public Map<String, Object> getAsMap(Boolean verbose) {
        // Extends the parent's map with two keys, "search_item" and "app_gen_id".
        Map<String, Object> tempMap = super.getAsMap(verbose);
        tempMap.put("search_item", searchItem);
        tempMap.put("app_gen_id", appGenId);
        return tempMap;
    }

}
