/*
 * A web-player command that answers a request for a channel's articles. It checks requestId and
 * channelId, then queries the content manager, scoped to a hub when one is given. Replies go back
 * through ZBi client callbacks keyed by requestId. A local listener class turns the article map
 * into a JSON list of uri, type and encoded partial content. A null result or a query failure
 * sends GenericError.Unknown.
 */
package com.renravel.zbim;

import android.content.Context;

import com.renravel.zbim.model.Article;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetArticlesForChannel implements Executable {
    
    /**
     * Keys of each article object in the JSON sent back to the web player.
     */
    public static final String JSON_KEY_CONTENT_ITEM_URI = "uri";
    public static final String JSON_KEY_CONTENT_ITEM_TYPE = "type";
    public static final String JSON_KEY_CONTENT_ITEM_PARTIAL_CONTENT = "content";
    
    private static final Logger logger =
            LoggerFactory.getLogger(GetArticlesForChannel.class);

    @Override
    public void execute(Map<String, Object> params, Context ctx)
            throws MissingArgumentException {

        // Check params.
        final String requestId = (String) params.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);
        // Every reply is addressed by requestId, so without one there is nowhere to send an error
        // and the command throws instead.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String channelID = (String) params.get("channelId");
        // A missing or empty channel ID is reported to the web player as IncorrectParams rather
        // than thrown.
        if (channelID == null || channelID.length() < 1) {
            logger.warn("Received incorrect parameter '{}': null or empty string.", "channelId");
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
            return;
        }

        String hub = (String) params.get("hub");
        Boolean paramRawValue = (Boolean) params.get("contentTailoringEnabled");
        // Tailoring is on when the flag is absent; otherwise the flag decides.
        boolean contentTailoringEnabled = paramRawValue == null || paramRawValue;
        
        // Local class, so its callbacks can capture requestId and reply to the right request.
        class GetArticlesForChannelDatabaseQueryResultListener implements DatabaseQueryResultListener {

            @Override
            public void onSuccess(Object result) {
                if (result != null) {
                    // The query returns a LinkedHashMap, so the JSON list keeps the order in which
                    // the query returned the articles.
                    LinkedHashMap<String, Article> articles = (LinkedHashMap<String, Article>) result;
                    ArrayList<HashMap<String, Object>> adaptedArticles = new ArrayList<>();
                    for (Article article : articles.values()) {
                        HashMap<String, Object> adaptedArticle = new HashMap<>();
                        try {
                            adaptedArticle.put(JSON_KEY_CONTENT_ITEM_URI, URLEncoder.encode(article.getUri().toString(), "UTF-8"));
                            adaptedArticle.put(JSON_KEY_CONTENT_ITEM_TYPE, article.getResourceType());
                            // The partial content is encoded twice, with spaces as %20 after the
                            // first pass. For example, "a b" becomes "a+b", then "a%20b", then
                            // "a%2520b".
                            adaptedArticle.put(JSON_KEY_CONTENT_ITEM_PARTIAL_CONTENT, URLEncoder.encode(URLEncoder.encode(new String(article.getPartialContent()),"UTF-8").replace("+", "%20"),"UTF-8"));
                            adaptedArticles.add(adaptedArticle);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                    String json = ZBi.Gson_Parser.toJson(adaptedArticles);
                    
                    ZBi.getInstance().sendClientCallback(requestId, json, null);
                } else {
                    ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
                }
            }

            @Override
            public void onFailure() {
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.Unknown);
            }
        }
        
        // Without a hub parameter, the query runs without a hub; with one, the hub-scoped overload
        // is used.
        if (hub == null) {
            ZBiMInternal.getInstance(ctx).getContentManager().getArticlesForChannel(channelID, contentTailoringEnabled, new GetArticlesForChannelDatabaseQueryResultListener());
        } else {
            ZBiMInternal.getInstance(ctx).getContentManager().getArticlesForChannel(channelID, contentTailoringEnabled, hub, new GetArticlesForChannelDatabaseQueryResultListener());
        }
    }
}
