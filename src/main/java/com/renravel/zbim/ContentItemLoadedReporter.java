/*
 * Handles an executable command that records use of a content item once it has loaded. The "uri"
 * parameter may be a java.net.URI, a String or an android Uri, and is turned into a java.net.URI.
 * The item is looked up synchronously and reported to the active hub's web view client.
 */
package com.renravel.zbim;

import android.content.Context;
import android.net.Uri;

import com.amazonaws.services.cognitoidentity.model.InvalidParameterException;
import com.renravel.zbim.model.ContentItem;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.net.URI;
import java.util.Map;

/*
* Handles 'ContentItem Loaded' metrics.
* */
public class ContentItemLoadedReporter extends MetricsReporter implements Executable
{
    @Override
    public void execute(Map<String, Object> params, Context context) throws Exception
    {
        Object rawUri = params.get("uri");
        dumpMap("ContentItemLoadedReporter...", params);

        URI uri = null;

        // URI.create throws IllegalArgumentException for a malformed string. A missing parameter
        // or one of any other type leaves uri null and raises InvalidParameterException below.
        if (rawUri instanceof URI)
        {
            uri = (URI) rawUri;
        }
        else if (rawUri instanceof String)
        {
            uri = URI.create((String) rawUri);
        }
        else if (rawUri instanceof Uri)
        {
            uri = URI.create(((Uri) rawUri).toString());
        }

        if (uri == null)
        {
            throw new InvalidParameterException("No suitable URI parameter found!");
        }

        logger.debug("Content Item Loaded: {}", uri.toString());

        ZBiMInternal zbim = ZBiMInternal.getInstance(context);

        ContentItem item = zbim.getContentManager().getContentItemSync(uri);

        // A URI with no matching content item is ignored and records nothing.
        if (item != null)
        {
            /*
            * getWebViewClient()    : The active view client (not checked for null)
            *
            * recordResourceUsage() : note the resource is used to take care of metrics
            * */
            zbim.getActiveContentHub().getWebViewClient().recordResourceUsage(item);
        }
    }
}
