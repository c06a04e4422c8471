/*
 * Builds a share chooser for a title and link, then sends the link through the app the user picks.
 * The seven-argument onShare finds every installed activity that accepts plain-text ACTION_SEND,
 * labels and sorts them, and lists them in a themed dialog through ChooseActivityAdapter. A click
 * goes to onSharingAppSelected, which picks a ShareHandler by package name or falls back to an
 * email or generic send. The email and tweet paths fill templates from ConfigManager, trying the
 * entry for sectionKey, then "Default", then the outer map. BitlyResolver turns a loaded JSON
 * reply into a short link for a BitlyResolveListener.
 */
package com.renravel.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.renravel.caching.TextfileListener;
import com.renravel.woven.ContentItem;
import com.renravel.woven.ContentItemDetail;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SharingUtil {

    private static final String TAG = SharingUtil.class.getSimpleName();

    /**
     * Message-config entry used when sectionKey has no entry of its own.
     */
    private static final String DEFAULT_KEY = "Default";

    public static final String FB_ACCESS_TOKEN_KEY = "access_token";
    public static final String FB_ACCESS_EXPIRE_KEY = "access_expires";
    public static final String FB_ACCESS_EXPIRESIN_KEY = "expires_in";
    public static final String FB_SH_PROPS_KEY = "facebookauth";
    public static final String FB_USER_NAME_KEY = "fb_name";
    public static final String[] FB_PERMISSIONS = new String[] { "user_about_me", "publish_actions" };

    private static final int TOAST_DURATION = 3000;  //3 seconds.

    /**
     * Gives every sender one signature so the map can hold them side by side; each handler passes
     * on only the arguments its sender needs.
     */
    private interface ShareHandler {
        public void share(ResolveInfo nfo, String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl);
    };

    /**
     * Last link given to the seven-argument onShare, or null when none was given; the Twitter
     * success callback reads it later, so a newer onShare call changes the link that callback
     * shows.
     */
    private String sharingUrl;
    private Activity activity;
    /**
     * Keyed by exact package name; any package not found here goes through the substring fallback
     * in onSharingAppSelected.
     */
    private HashMap<String, ShareHandler> shareHandlers;
    /**
     * Selects the per-section message templates inside the Email and Twitter configs.
     */
    private String sectionKey;

    public SharingUtil(Activity activity, String section) {
        this.activity = activity;
        this.sectionKey = section;

        shareHandlers = new HashMap<String, ShareHandler>();

        // Passes emailUrl on as the text that fills the email's __EXCERPT__ placeholder.
        ShareHandler email = new ShareHandler() {
            @Override
            public void share(ResolveInfo nfo, String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl) {
                shareByEmail(nfo, subject, url, emailUrl);
            }
        };
        shareHandlers.put("com.google.android.gm", email);

        shareHandlers.put("com.htc.android.mail", email);
        shareHandlers.put("com.android.email", email);
        shareHandlers.put("com.amazon.email", email);

        // Passes tweetUtil true, so the filled message goes to tweetByTwitterUtil and its
        // authorization flow instead of straight to the picked app.
        ShareHandler tweetAtRetweet = new ShareHandler() {
            @Override
            public void share(ResolveInfo nfo, String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl) {
                shareByTweet(nfo, subject, url, tweetUrl, source, true);
            }
        };
        shareHandlers.put("com.twitter.android", tweetAtRetweet);

        // Same message building with tweetUtil false: the filled text goes to the picked app as
        // plain ACTION_SEND text.
        ShareHandler simpleTweet = new ShareHandler() {
            @Override
            public void share(ResolveInfo nfo, String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl) {
                shareByTweet(nfo, subject, url, tweetUrl, source, false);
            }
        };
        shareHandlers.put("com.android.mms", simpleTweet);
        shareHandlers.put("com.htc.friendstream", simpleTweet);
        shareHandlers.put("com.htc.htctwitter", simpleTweet);
        shareHandlers.put("com.levelup.touiteur", simpleTweet);
        shareHandlers.put("com.twidroid", simpleTweet);
        shareHandlers.put("com.thedeck.android.app", simpleTweet);

        // Uses twtTeaser as the Facebook link description.
        ShareHandler facebook = new ShareHandler() {
            @Override
            public void share(ResolveInfo nfo, String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl) {
                shareByFacebook(nfo, subject, url, twtTeaser, imageUrl);
            }
        };
        shareHandlers.put("com.facebook.katana", facebook);
    }

    /**
     * Falls back from the resolve entry's own label, to the activity's label, to the application
     * label. An entry with neither labelRes set still gets its app name, and the sort in onShare
     * relies on that non-null result.
     */
    public String getLabelForResolveInfo(ResolveInfo infoh, PackageManager mgr) {
        String label = null;

        if (infoh.labelRes != 0) {
            CharSequence text = mgr.getText(infoh.activityInfo.packageName, infoh.labelRes, infoh.activityInfo.applicationInfo);
            label = (text == null) ? null : text.toString();
        }

        if ((label == null) && (infoh.activityInfo.labelRes != 0)) {
            CharSequence text = mgr.getText(infoh.activityInfo.packageName, infoh.activityInfo.labelRes, infoh.activityInfo.applicationInfo);
            label = (text == null) ? null : text.toString();
        }

        if (label == null) {
            label = mgr.getApplicationLabel(infoh.activityInfo.applicationInfo).toString();
        }

        return label;
    }

    /**
     * The detail's excerpt fills the hashtag slot, so it becomes the email excerpt, the tweet
     * title text and the Facebook description.
     */
    public void onShare(ContentItem item, ContentItemDetail dtl) {
        onShare(item.getTitle(), dtl.sourceUrl, dtl.excerpt, null /*source*/, dtl.imageUrl);
    }

    /**
     * A non-null source sends tweets through the "Retweet" template with __TWEETER__ filled in.
     */
    public void onShare(ContentItem item, ContentItemDetail dtl, String source) {
        onShare(item.getTitle(), dtl.sourceUrl, dtl.excerpt, source, dtl.imageUrl);
    }

    /**
     * With the empty hashtag and no source, the email excerpt is empty and the tweet's "Message"
     * template gets "" as its title.
     */
    public void onShare(String subject, String url) {
        onShare(subject, url, "");
    }

    public void onShare(String subject, String url, String hashtag) {
        onShare(subject, url, hashtag, null /*source*/);
    }

    public void onShare(String subject, String url, String hashtag, String source) {
        onShare(subject, url, hashtag, source, null);
    }
    
    /**
     * Callers check for null first, since contains would throw on a null url.
     */
    private boolean isImageServiceUrl(String url) {
        return url.contains("cdn.imageservice");
    }
    
    /**
     * Unwraps an image-service link to the percent-encoded original address it carries; any other
     * link is returned unchanged.
     */
    private String getImageSourceUrl(String url) {
        if (isImageServiceUrl(url)) {
            String urlPrefix = "http";
            int idx = url.lastIndexOf(urlPrefix);
            // idx must be above 0: a lone "http" at the very start means no address is wrapped
            // inside, so the link stays as given.
            if (0 < idx) {
                url = url.substring(idx)
                        .replace("%25253A", ":")
                        .replace("%25252F", "/")
                        .replace("%253A", ":")
                        .replace("%252F", "/")
                        .replace("%253F", ",")
                        .replace("%253D", "?");

                // drop everything after the last comma
                idx = url.lastIndexOf(',');
                // With no comma, the whole decoded address is kept.
                if (-1 != idx) {
                    url = url.substring(0, idx);
                }
            }
        }

        return url;
    }

    /**
     * One string fills emailUrl, tweetUrl and twtTeaser alike.
     */
    public void onShare(String subject, String url, String hashtag, String source, String imageUrl) {
        onShare(subject, url, hashtag, hashtag, hashtag, source, imageUrl);
    }

    /**
     * Unwraps the links, lists the apps that can share them, and shows the chooser; nothing is
     * sent until the user picks a row.
     */
    public void onShare(String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl) {
        
        if (null != url) {
            url = getImageSourceUrl(url);
            sharingUrl = url;
        } else {
            sharingUrl = null;
        }
        if (null != imageUrl) {
            imageUrl = getImageSourceUrl(imageUrl);
        }

        // Uses the same type and extras that shareGeneric sends, so every listed app can take the
        // generic fallback.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, url);

        PackageManager mgr = activity.getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities with the default category, the ones an implicit
        // startActivity can reach.
        final List<ResolveInfo> activities = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int size = activities.size();
        for (int i = 0; i < size; i++) {
            ResolveInfo nfo = activities.get(i);
            // Caches the label in nonLocalizedLabel so the comparator and the adapter read it
            // without asking the package manager again.
            nfo.activityInfo.nonLocalizedLabel = getLabelForResolveInfo(nfo, mgr);
            Log.d(TAG, "sharing package: " + nfo.activityInfo.packageName + ", name: " +nfo.activityInfo.name);
        }

        // String.compareTo is case-sensitive: "Zmail" sorts before "chat" because uppercase
        // letters come first.
        Collections.sort(activities, new Comparator<ResolveInfo>() {
            public int compare(ResolveInfo a, ResolveInfo b) {
                return (a.activityInfo.nonLocalizedLabel.toString()).compareTo(b.activityInfo.nonLocalizedLabel.toString());
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.ShareDialog));
        builder.setTitle("Share this!");
        // url and imageUrl were reassigned above, so the click listener can capture only these
        // final copies of the unwrapped values.
        final String finalUrl = url;
        final String finalImageUrl = imageUrl;
        builder.setAdapter(new ChooseActivityAdapter(activities, mgr, activity),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        AlertDialog alert = (AlertDialog) dialog;
                        ListView lv = alert.getListView();
                        // The adapter holds the sorted list, so the clicked position maps to the
                        // entry that row showed.
                        ChooseActivityAdapter adapter = (ChooseActivityAdapter) lv.getAdapter();
                        ResolveInfo nfo = (ResolveInfo) adapter.getItem(item);
                        onSharingAppSelected(nfo, subject, finalUrl, emailUrl, tweetUrl, twtTeaser, source, finalImageUrl);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void onSharingAppSelected(ResolveInfo nfo, String subject, String url, String emailUrl, String tweetUrl, String twtTeaser, String source, String imageUrl) {

        ShareHandler handler = shareHandlers.get(nfo.activityInfo.packageName);

        if (null == handler) {
          // Example: "org.example.mail" takes the email path, while "com.example.notes" gets a
          // generic send.
          if (nfo.activityInfo.packageName.contains(".email") || nfo.activityInfo.packageName.contains(".mail")) {
            shareByEmail(nfo, subject, url, emailUrl);
          } else {
            shareGeneric(nfo, subject, url);
          }

        } else {
            handler.share(nfo, subject, url, emailUrl, tweetUrl, twtTeaser, source, imageUrl);
        }
    }

    /**
     * The explicit component sends straight to the picked activity, so no second system chooser
     * appears.
     */
    protected void shareGeneric(ResolveInfo nfo, String subject, String url) {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, url);
        i.setComponent(new ComponentName(nfo.activityInfo.packageName, nfo.activityInfo.name));

        activity.startActivity(i);
    }

    /**
     * The fourth parameter receives the caller's emailUrl and fills __EXCERPT__.
     */
    protected void shareByEmail(ResolveInfo nfo, String subject, String url, String tweetUrl) {
        try {
            HashMap<?, ?> config = ConfigManager.getInstance().hashmapForKey("Email");
            // Without an Email config, picking an email app sends nothing.
            if (config == null) return;

            HashMap<?, ?> msgConfig = (HashMap<?, ?>) config.get("Messages");

            HashMap<?, ?> emailConfig;
            if (msgConfig != null) {
                emailConfig = (HashMap<?, ?>) msgConfig.get(sectionKey);

                if (emailConfig == null) {
                    emailConfig = (HashMap<?, ?>) msgConfig.get(DEFAULT_KEY);
                }

                if (emailConfig == null) {
                    emailConfig = config;
                }

            } else {
                emailConfig = config;
            }

            // Subject is required; if it is missing, the NullPointerException is caught below,
            // only a debug log is written, and no email is sent.
            String templateSubject = emailConfig.get("Subject").toString();

            String templateBody = "<p>__TITLE__</p><p>__URL__</p><p>__EXCERPT__</p>";
            // Body is optional: a missing entry throws, and the default template above is kept.
            try {
                templateBody = emailConfig.get("Body").toString();
            } catch (NullPointerException npe) {
                // nothing to do; use the default.
            }

            // The subject takes the raw title, but the body takes an HTML-encoded one because it
            // becomes markup: "A & B" becomes "A &amp; B" in the body.
            String finalSubject = templateSubject.replace("__TITLE__", subject);
            // __URL__, __LINK__ and @SHORTENED_URL@ all take url unencoded; a null subject or url
            // makes replace throw, and the catch below logs it.
            String finalBody = templateBody.replace("__TITLE__", TextUtils.htmlEncode(subject)).replace("__URL__", url).replace("__LINK__", url)
                    .replace("__EXCERPT__", tweetUrl == null ? "" : TextUtils.htmlEncode(tweetUrl)).replace("@SHORTENED_URL@", url);

            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/html");
            i.putExtra(Intent.EXTRA_SUBJECT, finalSubject);
            // Html.fromHtml turns the markup into styled text, so the mail app receives formatting
            // rather than raw tags.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(finalBody));
            i.setComponent(new ComponentName(nfo.activityInfo.packageName, nfo.activityInfo.name));

            activity.startActivity(i);
        } catch (Exception e) {
            Log.d(TAG, "Error trying to share via email: ", e);
        }
    }

    /**
     * Opens the SDK's ShareDialog from the activity instead of sending an intent to the picked
     * app.
     */
    protected void shareByFacebook(ResolveInfo nfo, String subject, String url, String teaser, String imageUrl) {

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentDescription(teaser);
        builder.setImageUrl(Uri.parse("https://lh5.ggpht.com/K-jerQJH17iYTwyWU9TA7BdG46yD1YVN3gViqOm9VnmFPRVKnw2GBrKKpA0Mj6KWpnkv=w300-rw"));
        builder.setContentUrl(Uri.parse(url));
        builder.setContentTitle(subject);

        ShareLinkContent content = builder.build();
        ShareDialog.show(activity, content);
    }

    protected void shareByTweet(ResolveInfo nfo, String subject, String url, String tweetUrl, String source, boolean tweetUtil) {
        if ((null != source)
                || ((null != tweetUrl) && tweetUrl.equals("Retweet"))) {
            tweetIt(nfo, subject, url, "Retweet", source, tweetUtil);

        } else if (null != tweetUrl) {
            shareByTweet(nfo, tweetUrl, url, tweetUtil);
        } else {
            shareByTweet(nfo, subject, url, tweetUtil);
        }
    }

    protected void shareByTweet(ResolveInfo nfo, final String subject, String url, boolean tweetUtil) {
        tweetIt(nfo, subject, url, "Message", null, tweetUtil);
    }

    /**
     * Fills the template named by key, trying the sectionKey entry, then "Default", then the
     * Messages map itself.
     */
    protected void tweetIt(ResolveInfo nfo, String subject, String url, String key, String source, boolean tweetUtil) {
        HashMap<?, ?> twitterConfig = ConfigManager.getInstance().hashmapForKey("Twitter");

        boolean includeUrl = false;

        String message;
        if (null != twitterConfig) {
            HashMap<?, ?> messageConfig = (HashMap<?, ?>) twitterConfig.get("Messages");

            if (null != messageConfig) {
                HashMap<?, ?> retweetConfig = (HashMap<?, ?>) messageConfig.get(sectionKey);
                if (null == retweetConfig) {
                    retweetConfig = (HashMap<?, ?>) messageConfig.get(DEFAULT_KEY);
                    if (null == retweetConfig)
                        retweetConfig = messageConfig;
                }
                // The chosen map must hold key, since toString is called on the result directly.
                String template = retweetConfig.get(key).toString();
                message = template.replace("__TITLE__", subject).replace("__LINK__", url);

                // includeUrl is true only when the template has no __LINK__, telling the helper
                // the link is not already in the text.
                includeUrl = !template.contains("__LINK__");

                if (null != source)
                    message = message.replace("__TWEETER__", source);
            } else {
                message = subject + ": " + url;
            }
        } else {
            message = subject + ": " + url;
        }

        if (tweetUtil) {
            tweetByTwitterUtil(nfo, twitterConfig, message, url, includeUrl);
        } else {
            tweetByOtherApp(nfo, message);
        }
    }

    /**
     * Runs the tweet through TwitterHelper, whose listener decides between its dialog and a plain
     * send to the picked app.
     */
    protected void tweetByTwitterUtil(ResolveInfo nfo, HashMap<?, ?> config, String message, String url, boolean includeUrl) {
        final TwitterHelper twitter = new TwitterHelper(activity);
        final String msg = message;
        final ResolveInfo i = nfo;
        twitter.tweet(message, url, includeUrl, new TwitterHelper.AuthListener() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "Authorization successful");
                // Shows sharingUrl, the unwrapped link stored by onShare, rather than the url
                // argument.
                twitter.showTweetDialog(msg, sharingUrl, includeUrl, null);
            }

            @Override
            public void onFailure() {
                Log.d(TAG, "Authorization failed");

                // When authorization fails, the filled message still reaches the picked app as
                // plain text.
                Intent i1 = new Intent(Intent.ACTION_SEND);
                i1.setType("text/plain");
                i1.putExtra(Intent.EXTRA_TEXT, msg);
                i1.setComponent(new ComponentName(i.activityInfo.packageName, i.activityInfo.name));

                activity.startActivity(i1);
            }

            @Override
            public void onCancel() {
                // On cancel only a log line is written; nothing is sent.
                Log.d(TAG, "Authorization canceled");
            }
        }, false);
    }

    protected void tweetByOtherApp(ResolveInfo nfo, String message) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, message);
        i.setComponent(new ComponentName(nfo.activityInfo.packageName, nfo.activityInfo.name));

        activity.startActivity(i);
    }

    /**
     * Lists the sorted activities, one row each with the app's icon and the label cached in
     * onShare.
     */
    protected class ChooseActivityAdapter extends BaseAdapter {

        private List<ResolveInfo> activities;
        private PackageManager manager;

        public ChooseActivityAdapter(List<ResolveInfo> activities, PackageManager mgr, Context ctx) {
            this.activities = activities;
            this.manager = mgr;
        }

        @Override
        public int getCount() {
            return activities.size();
        }

        @Override
        public Object getItem(int position) {
            return activities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener in onShare works from the position, not
            // the id.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ResolveInfo nfo = activities.get(position);

            // Inflates only when no recycled row is offered.
            if (null == view) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_list_item, null);
            }

            ImageView img = (ImageView) view.findViewById(R.id.icon);
            if (null != img) {
                try {
                    // NameNotFoundException, for example when the app was removed after the query,
                    // leaves the icon as it was.
                    img.setImageDrawable(manager.getActivityIcon(new ComponentName(nfo.activityInfo.packageName, nfo.activityInfo.name)));
                } catch (PackageManager.NameNotFoundException e) {
                }
            }

            TextView tv = (TextView) view.findViewById(R.id.text1);
            // Reads the label cached in onShare; rows shown before that step would have no text.
            tv.setText(nfo.activityInfo.nonLocalizedLabel);

            return view;
        }

    }

    /**
     * Receives the outcome of one short-link lookup: onResolved with the short link, or onFail.
     */
    protected interface BitlyResolveListener {
        abstract void onResolved(String url);

        abstract void onFail();
    }

    /**
     * Takes the text load result, parses it into a short link, and reports it; with a null
     * listener the result is dropped.
     */
    protected class BitlyResolver implements TextfileListener {

        private BitlyResolveListener listener;

        public BitlyResolver(BitlyResolveListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void onTextLoadSuccess(String text, String path) {

            // Any null from parsing, whether from an error code, bad JSON or a missing shortUrl,
            // is reported as a failure.
            String bitlyUrl = getBitlyUrl(text);
            if (null != listener) {
                if (null != bitlyUrl)
                    listener.onResolved(bitlyUrl);
                else
                    listener.onFail();
            }
        }

        @Override
        public void onTextLoadProgress(float progress) {
            // Nothing to do
        }

        @Override
        public void onTextLoadFail() {
            if (null != listener)
                listener.onFail();
        }

        private String getBitlyUrl(String jsonStr) {
            String url = null;

            try {
                JSONObject json = new JSONObject(jsonStr);
                JSONArray names;
                // A non-zero errorCode returns null.
                if (0 == json.getInt("errorCode")) {
                    json = json.getJSONObject("results");
                    names = json.names();

                    int len = (names == null) ? 0 : names.length();
                    String longUrl = null;
                    // Takes the first key under results that parses as a URL as the long link.
                    for (int idx = 0; idx < len; idx++) {
                        try {
                            longUrl = names.getString(idx);
                            new URL(longUrl); // if it doesn't throw
                            break;
                        } catch (MalformedURLException e) {
                            // try again
                        }
                    }

                    if (null == longUrl) {
                        Log.d(TAG, "Problem shortening URL, JSON:" + jsonStr);

                    } else {
                        json = json.getJSONObject(longUrl);
                        url = json.getString("shortUrl");
                    }
                }
            } catch (JSONException e) {
                // A missing errorCode, results or shortUrl throws JSONException, and null is
                // returned.
                Log.d(TAG, "JSONException!", e);
            }

            return url;
        }
    }
}
