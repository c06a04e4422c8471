package com.renravel.commands.ad;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renravel.corelib.ConfigManager;
import com.renravel.corelib.RenravelApplicationBase;
import com.renravel.corelib.ads.AdManager;
import com.renravel.database.DatabaseManager;
import com.renravel.killerbunny.data.ContentDAO;
import com.renravel.killerbunny.data.DetailItem;
import com.renravel.killerbunny.utilities.Generic;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the ad configuration from the app config, and
 * sends it back to the Javascript layer
 *
 * <p/>
 * Accepted params:
 * <ul>
 * <li>requestId - Callback id of the request</li>
 * <li>adArea - Key of the content item used as a fallback for the section</li>
 * <li>adType - Ad type whose defaults are merged in</li>
 * </ul>
 */
public class GetAdConfig implements Executable {

    private static final String TAG = "AdCommand";

    /**
     * Merges the advertising defaults with the type defaults and the
     * additional params, and sends the result to the web.
     *
     * @param params
     * @param context
     * @throws Exception
     */
    @Override
    public void execute(Map<String, Object> params, final Context context) throws Exception {
        //get the args to call the endpoint
        String callback = (String) params.get("requestId");
        if (callback == null || callback.equals("")) {
            //TODO: handle missing params
            throw new MissingArgumentException("You must specify param: requestId");
        }
        String adArea = (String) params.get("adArea");
        if (adArea == null || adArea.equals("")) {
            //TODO: handle missing params
            throw new MissingArgumentException("You must specify param: adArea");
        }
        String adType = (String) params.get("adType");
        if (adType == null || adType.equals("")) {
            //TODO: handle missing params
            throw new MissingArgumentException("You must specify param: adType");
        }
        // The "Advertising" config key is read first; "AndroidAdvertising" is used only when the
        // first one is absent.
        HashMap<?, ?> advertising = ConfigManager.getInstance().hashmapForKey("Advertising");
        if (advertising == null) {
            advertising = ConfigManager.getInstance().hashmapForKey("AndroidAdvertising");
        }
        // If neither config key is present, nothing is sent back, so the requestId callback gets
        // no reply.
        if (advertising == null) {
            //TODO: handle config loading failure
            Log.w(TAG, "No config found for ads");
        } else {
            // Merge order decides which value wins on a key clash. Type defaults override the
            // general defaults, and the additional params put last override both.
            // merged into a copy, so the app's own ad config stays as configured
            HashMap advertisingDefaults = new HashMap((HashMap) advertising.get("Defaults"));
            // The config must hold a section named adType plus "Type" with its own "Defaults" map.
            // For example, adType "Banner" reads "BannerType".
            HashMap<?, ?> typeDefaults = (HashMap<?, ?>) ((HashMap<?, ?>) advertising.get(adType + "Type")).get("Defaults");
            advertisingDefaults.putAll(typeDefaults);
            //TODO: grab location from GPS or last known location, if possible
            //fill up the additional params map
            HashMap<String, Object> additionalParams = new HashMap<String, Object>();
            additionalParams.put("appname", RenravelApplicationBase.getCurrentActivity().getApplication().getPackageName());
            additionalParams.put("scale", Generic.getDisplayMetrics(RenravelApplicationBase.getCurrentActivity()).density);
            additionalParams.put("latitude", 0);
            additionalParams.put("longitude", 0);
            additionalParams.put("adlib", Float.valueOf(AdManager.AD3_BRIDGE_VERSION));
            additionalParams.put("carrier", Generic.getCarrier(RenravelApplicationBase.getCurrentActivity()));
            additionalParams.put("min_size", 0);
            additionalParams.put("max_size", 0);
            // A fresh random value is put on every call, so no two requests carry the same params.
            additionalParams.put("cb", Generic.getRandomInt());
            // Section and keywords go into additionalParams before the merge, so they replace any
            // same-named default.
            setKeywordsTagsSection(additionalParams, adArea);
            Log.d(TAG, "Additional params map: " + ZBi.Gson_Parser.toJson(additionalParams));
            advertisingDefaults.putAll(additionalParams);
            ZBi.getInstance().getClientToWebManager().sendObjectToWeb("AdCommand.getAdConfig", callback, advertisingDefaults);
        }
    }

    /**
     * Will self-formulate sections based on the current content
     *
     * @param params
     */
    private void setKeywordsTagsSection(HashMap<String, Object> params, String adArea) {
        // Fills "section" and possibly "keywords" from the item shown in the web view. Otherwise
        // it falls back to the item keyed by adArea.
        RenravelApplicationBase zap = (RenravelApplicationBase) RenravelApplicationBase.getCurrentActivity().getApplication();
        DatabaseManager dbMgr = zap.getDatabaseManager();
        try {
            // Query parameters are tried in order: digest, then id, then key. The first one
            // present wins, and a URL with none of them gets section "root".
            Uri uri = Uri.parse(ZBi.getInstance().getWebView().getUrl());
            if (uri.getQueryParameter("digest") != null) {
                DetailItem chItem = ContentDAO.findDetailItemByDigest(uri.getQueryParameter("digest"), dbMgr);
                DetailItem section = ContentDAO.findDetailItemByPk(chItem.getParentFk(), dbMgr);
                params.put("section", section.getAppUniqueKey());
                String kwOrTags = getKeywordsOrTagsFromItems(chItem, section);
                if (kwOrTags != null) {
                    params.put("keywords", kwOrTags);
                }
            } else if (uri.getQueryParameter("id") != null) {
                DetailItem chItem = ContentDAO.findDetailItemByPk(Integer.parseInt(uri.getQueryParameter("id")), dbMgr);
                DetailItem section = ContentDAO.findDetailItemByPk(chItem.getParentFk(), dbMgr);
                params.put("section", section.getAppUniqueKey());
                String kwOrTags = getKeywordsOrTagsFromItems(chItem, section);
                if (kwOrTags != null) {
                    params.put("keywords", kwOrTags);
                }
            } else if (uri.getQueryParameter("key") != null) {
                DetailItem chItem = ContentDAO.findDetailItemByKey(uri.getQueryParameter("key"), dbMgr);
                DetailItem section = ContentDAO.findDetailItemByPk(chItem.getParentFk(), dbMgr);
                // Unlike the digest and id branches, this branch sends the item's own key as the
                // section, not its parent's.
                params.put("section", chItem.getAppUniqueKey());
                String kwOrTags = getKeywordsOrTagsFromItems(chItem, section);
                if (kwOrTags != null) {
                    params.put("keywords", kwOrTags);
                }
            } else {
                params.put("section", "root");
            }
        } catch (Exception e) {
            //fall back to the item given by the ad area
            DetailItem chItem = ContentDAO.findDetailItemByKey(adArea, dbMgr);
            // Any exception from the lookup above lands here, e.g. a non-numeric id from
            // Integer.parseInt. An exception thrown in this fallback escapes from execute.
            DetailItem section = ContentDAO.findDetailItemByPk(chItem.getParentFk(), dbMgr);
            params.put("section", chItem.getAppUniqueKey());
            String kwOrTags = getKeywordsOrTagsFromItems(chItem, section);
            if (kwOrTags != null) {
                params.put("keywords", kwOrTags);
            }
        }
    }

    /**
     * Keywords take precedence over tags. Item values come first and section values second, joined
     * by a comma, and the result is null when all four are null. For example, item keywords "a"
     * and section keywords "b" give "a,b". Item tags "t" with no keywords anywhere give "t".
     */
    private String getKeywordsOrTagsFromItems(DetailItem chItem, DetailItem section) {
        String keywordsOrTags = null;
        String sechKeywords = null;
        String sechTags = null;
        String chKeywords = null;
        String chTags = null;
        if (chItem != null) {
            chKeywords = chItem.getKeywords();
            chTags = chItem.getTags();
        }
        if (section != null) {
            sechKeywords = section.getKeywords();
            sechTags = section.getTags();
        }
        if (chKeywords == null && chTags == null && sechKeywords == null && sechTags == null) {
            return keywordsOrTags;
        }
        //tags
        if (chKeywords == null && sechKeywords == null) {
            if (chTags != null && sechTags != null) {
                keywordsOrTags = chTags + "," + sechTags;
            } else {
                if (chTags == null && sechTags != null) {
                    keywordsOrTags = sechTags;
                } else {
                    keywordsOrTags = chTags;
                }
            }
        }
        //keywords
        if (chKeywords != null || sechKeywords != null) {
            // Any keyword present overwrites the tags result built above, so tags are never
            // combined with keywords.
            if (chKeywords != null && sechKeywords != null) {
                keywordsOrTags = chKeywords + "," + sechKeywords;
            } else {
                if (chKeywords == null && sechKeywords != null) {
                    keywordsOrTags = sechKeywords;
                } else {
                    keywordsOrTags = chKeywords;
                }
            }
        }
        return keywordsOrTags;
    }
}
