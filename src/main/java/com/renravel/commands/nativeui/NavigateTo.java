package com.renravel.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.ViewSlideShowActivity;
import com.renravel.killerbunny.ViewVideoActivity;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens a new page by turning every param into a query string and starting a new instance of the
 * current activity.
 */
public class NavigateTo extends CommandWithItemProvider implements Executable {

    @Override
    public void execute(Map<String, Object> params, Context context)
            throws Exception {
        
    	// A finishing activity or a missing WebView means there is no page to navigate from, so
    	// the request is dropped.
    	if (getActivity().isFinishing()) {
    		Log.d(TAG, "Activity is finishing; ignoring navigateTo request " +
    				ZBi.Gson_Parser.toJson(params));
    		return;
    	}
    	
    	if (getWebView() == null) {
    		Log.d(TAG, "WebView is null; ignoring navigateTo request " +
    				ZBi.Gson_Parser.toJson(params));
    		return;
    	}
        // get the destination info
        StringBuffer destination = new StringBuffer();
        // Every param, including history and view, ends up in the query; for example {id: 5,
        // title: "a b"} gives "id=5&title=a%20b".
        for (String k : params.keySet()) {
            // we need to escape the value of the data
            // the values could also contain nested maps or other data types.

            // we need to use 'replace' because encode() doesn't replace spaces with %20
            // It uses '+' which blows up our URL parsing.
            String value = String.valueOf(params.get(k));
            // URLEncoder writes spaces as '+', which the URL parsing on the other side does not
            // accept, so they become %20.
            value = URLEncoder.encode(value).replace("+", "%20");

            destination.append(k + "=" + value + "&");
        }
        // kill the final '&'
        destination.deleteCharAt(destination.length() -1);
        
        // history defaults to true; only an explicit false finishes the current page afterwards.
        boolean history = true;
        if (params.get("history") != null) {
        	history = (Boolean)params.get("history");
        }
        // The video and slideshow views are handled before nativeView is appended, so their query
        // does not carry it.
        if (params.containsKey("view") && params.get("view") != null) {
            if( ((String) params.get("view")).equalsIgnoreCase("videoPlayer") ) {
                viewVideo((String)params.get("id"), (String) params.get("postViewQuery"));
                return;
            } else if(((String) params.get("view")).equalsIgnoreCase("slideShow")) {
                viewSlideShow(destination.toString());
                return;
            }
        }

        // add the browser context data
        destination.append("&nativeView=webView");

        Log.d(TAG, "navigateTo: " + destination);
        Intent intent = new Intent(getActivity(), getActivity().getClass());
        intent.putExtra("targetPageParam", destination.toString());
        // The new page reuses the current activity's class and reads its query from
        // targetPageParam.
        getActivity().startActivityForResult(intent, 0);

        // User wanted to not have history to this page, so kill the current activity
        // so they can't go back to the same page.
        if (!history) {
        	getActivity().finish();
        }
    }

    /**
     * Plays the "video" URL from the item's extra data and then passes postViewQuery on to the
     * next page.
     */
    protected void viewVideo(String id, String postViewQuery) {
        Log.d(TAG,"View video called with params: " + id + " -> " + postViewQuery);

        DatabaseManager lDbMgr = ((RenravelApplicationBase) getActivity().getApplicationContext()).getDatabaseManager();
        // id must be a numeric string, since it is parsed as an int.
        DetailItem videoItem = ContentDAO.findDetailItemByPk(Integer.parseInt(id), lDbMgr);
        String jsonExtraData = videoItem.getExtraData();
        // TODO: Make Cleaning JSON smarter. Handle cases when other items come through.
        jsonExtraData = jsonExtraData.replace("\\", "");
        videoItem.setExtraData(jsonExtraData);
        
        Type typeOfHashMap = new TypeToken<HashMap<String, String>>(){}.getType();
		Map<String, String> map = (HashMap<String,String>)ZBi.Gson_Parser.fromJson(videoItem.getExtraData(), typeOfHashMap);
		Intent intent = new Intent( getActivity(), ViewVideoActivity.class );
		intent.putExtra(ViewVideoActivity.EXTRA_VIDEO_URL, map.get("video"));
		intent.putExtra("EXTRA_PROCESS_POSTVIEW", true);
		intent.putExtra("targetPageParam", postViewQuery);
		// the web screen to open again after the video (KBWebActivity itself is abstract)
		intent.putExtra("webActivityClass", getActivity().getClass().getName());
		getActivity().startActivity(intent);

        // The current page is finished, so returning from the video does not land back on it.
        getActivity().finish();
    }

    protected void viewSlideShow(String params) {
        Log.d(TAG, "View slideShow called with params: " + params);
        Intent intent = new Intent(getActivity(), ViewSlideShowActivity.class);
        intent.putExtra("EXTRA_PROCESS_POSTVIEW", true);
        intent.putExtra("targetPageParam", params);
        getActivity().startActivity(intent);

        getActivity().finish();
    }
}
