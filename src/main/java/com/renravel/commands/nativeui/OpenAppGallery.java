/*
 * Opens the app gallery screen in response to a web request. It does nothing if the activity is
 * finishing or has no web view. Otherwise it reads the required "ZGallery" config section and
 * starts the activity's gallery class with that section's "GalleryURL" as the target page. The
 * current activity stays open beneath it.
 */
package com.renravel.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renravel.corelib.ConfigManager;
import com.renravel.killerbunny.KBWebActivity;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;
import java.util.MissingResourceException;

public class OpenAppGallery extends CommandWithItemProvider implements Executable {


    @Override
    public void execute(Map<String, Object> params, Context context)
            throws Exception {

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
        // A missing section raises MissingResourceException naming this class and the key, instead
        // of launching with no URL.
        Map<?,?> zGalleryConfig = (Map<?,?>)ConfigManager.getInstance().configForKey("ZGallery");
        if (zGalleryConfig == null) {
            throw new MissingResourceException("Missing required config key",OpenAppGallery.class.getName(),"ZGallery");
        }
        String url = (String)zGalleryConfig.get("GalleryURL");
        Intent intent = new Intent(getActivity(), ((KBWebActivity)getActivity()).getZGalleryClass());
        intent.putExtra("targetPageParam", url);
        getActivity().startActivity(intent);
    }
}
