/*
 * A card-style layout view that shows one content item. populateContent parses the item's JSON
 * widget metadata, fills the title and a caption built from the tags, then asks the shared
 * ContentManager for the background image item, with this view as the query listener. onSuccess
 * decodes embedded image bytes at once, or hands external assets to a background task that
 * downloads and decodes them. Every result path closes the DB that populateContent opened. The
 * attach listener and onVisibilityChanged share mMustReportImpression, so one impression is
 * reported per attached or visible period, and performAction routes the action URI to a delegate
 * or to the content hub activity.
 */
package com.renravel.zbim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.OkHttpClient;
import com.renravel.zbim.exceptions.ContentDatabaseFormatException;
import com.renravel.zbim.exceptions.CryptoOperationFailureException;
import com.renravel.zbim.exceptions.ZBiMStateException;
import com.renravel.zbim.interfaces.ContentWidgetDelegate;
import com.renravel.zbim.model.ContentItem;
import com.renravel.zbi.ZBi;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of Content Widget widget. Can be added to layouts and files by client application.
 */
public class ContentWidget extends RelativeLayout implements DatabaseQueryResultListener {

    private static final Logger logger = LoggerFactory.getLogger(ContentHubActivity.class);

    /**
     * Keys read from the parsed widget metadata; only the image key is required, and a missing
     * title or action leaves that value null.
     */
    private static final String WIDGET_METADATA_KEY_TITLE = "title";
    private static final String WIDGET_METADATA_KEY_IMAGE_URI = "image_url";
    private static final  String WIDGET_METADATA_KEY_ACTION_URI = "uri";
    private static final String WIDGET_METADATA_KEY_DETAIL = "detail";

    // Shared reference to the Content Manager, acquired on first construction.
    private static ContentManager mContentManager;

    // Must report content_widget_displayed metric when view first attaches to window and again
    // after it has been detached and re-attached.
    private boolean mMustReportImpression;

    private Context mAppContext;
    private ZBiMInternal mZBiMInternal;
    /**
     * Reported as content_id in impression metrics; it stays null if an impression fires before
     * populateContent has run.
     */
    private String mContentItemURI;

    /**
     * Set by whichever decode path runs in onSuccess or the background task; stays null if
     * decoding fails.
     */
    private Bitmap mBackgroundImage;
    /**
     * Target passed to the delegate or the content hub in performAction; null when the metadata
     * has no action key.
     */
    private String mActionURI;
    private String mTitle;
    private String mDetail;

    private ImageView mImageView;

    /**
     * Non-null only once populateContent has parsed metadata, which is how a second call is
     * detected.
     */
    private Map<String, String> mWidgetMetadata;
    /**
     * One HTTP client per widget, used only by the external image task.
     */
    private OkHttpClient mOkHttpClient;

    /**
     * Two-argument constructor, the one used when the widget is inflated from a layout.
     */
    public ContentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAppContext = context;

        mZBiMInternal = ZBiMInternal.getInstance(mAppContext);

        // The content manager is static, so the first widget built in the process fixes it for
        // every later widget.
        if (mContentManager == null) {
            mContentManager = mZBiMInternal.getContentManager();
        }

        // Starts true so that the first attach to a window reports an impression.
        mMustReportImpression = true;
        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (mMustReportImpression) {
                    reportContentWidgetImpression();
                    mMustReportImpression = false;
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Re-enable reporting the next time view gets attached.
                mMustReportImpression = true;
            }
        });

        // Timeouts apply to the external image download: 10 seconds to connect or write, 30
        // seconds to read.
        mOkHttpClient = new OkHttpClient();
        mOkHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient.setWriteTimeout(10, TimeUnit.SECONDS);
        mOkHttpClient.setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Call once, after inflation, so the child views can be found. Throws
     * UnsupportedOperationException on a second call or for a web widget, and
     * ContentDatabaseFormatException when the content is missing, the type is unknown, or the
     * image URI is missing or malformed. The image arrives later through onSuccess or onFailure.
     */
    public void populateContent(ContentItem contentItem) throws ContentDatabaseFormatException {
        // Set before the guard below, so even a rejected second call replaces the stored URI.
        mContentItemURI = contentItem.getUri().toString();

        // Populate content based on content item model.
        if (mWidgetMetadata != null) {
            throw new UnsupportedOperationException("Calling method multiple times is not supported.");
        }

        // Confirm the type of the widget specified in the content item.
        String metadataJSON = contentItem.getWidgetContent() == null ? null
                : new String(contentItem.getWidgetContent());
        if (metadataJSON == null) {
            throw new ContentDatabaseFormatException("Missing DB data. Widget content field is missing.");
        }
        String widgetType = contentItem.getWidgetType();
        if (widgetType.equals("web")) {
            throw new UnsupportedOperationException("Calling method on web widget is not " +
                    "supported yet.");
        } else if (!widgetType.equals("native")) {
            throw new ContentDatabaseFormatException("Unexpected widget type: " + widgetType);
        }

        // The anonymous TypeToken subclass keeps the generic map type so Gson can build a map from
        // the JSON object.
        Type type = new com.google.gson.reflect.TypeToken<Map<String, Object>>() {}.getType();
        mWidgetMetadata = ZBi.Gson_Parser.fromJson(metadataJSON, type);

        mImageView = (ImageView)findViewById(R.id.imageView);

        TextView textViewTitle = (TextView)findViewById(R.id.textview_title);
        TextView textViewCaption = (TextView)findViewById(R.id.textview_caption);

        // A missing title leaves whatever text the layout already had.
        String strTitle = mWidgetMetadata.get(WIDGET_METADATA_KEY_TITLE);
        if (strTitle != null) {
            textViewTitle.setText(strTitle);
        }

        String strCaption = null;
        ArrayList<String> tags = contentItem.getTags();
        // Tags such as travel and food give the caption "travel, food"; a null or empty tag list
        // leaves the caption unchanged.
        if (tags != null && tags.size() > 0) {
            strCaption = TextUtils.join(", ", tags);
        }
        if (strCaption != null) {
            textViewCaption.setText(strCaption);
        }

        String backgroundImageURI = mWidgetMetadata.get(WIDGET_METADATA_KEY_IMAGE_URI);
        mActionURI = mWidgetMetadata.get(WIDGET_METADATA_KEY_ACTION_URI);

        if (backgroundImageURI == null) {
            throw new ContentDatabaseFormatException("Missing widget's image URI");
        }

        // The image URI names another content item in the DB, which is looked up rather than
        // fetched directly.
        URI uri;
        try {
            uri = new URI(backgroundImageURI);
        } catch (URISyntaxException ex) {
            throw new ContentDatabaseFormatException("Invalid format for widget's action URI",
                    ex);
        }

        // The DB opened here stays open until one of the result callbacks closes it.
        mContentManager.openDB(mAppContext);
        mContentManager.getContentItem(uri, this);
    }

    /**
     * Performs the configured action for this content fragment.
     *
     * @throws ZBiMStateException
     */
    public void performAction() throws ZBiMStateException {
        this.recordTagsUsage();

        ContentWidgetDelegate contentWidgetDelegate =
                mZBiMInternal.getContentWidgetDelegate();

        // Without a delegate, the action URI opens in the content hub activity instead of a
        // host-provided fragment.
        if (contentWidgetDelegate == null) {
            mZBiMInternal.launchContentHubActivity(mActionURI);
        } else {
            contentWidgetDelegate.attachFragment(mActionURI);
        }
    }

    private void recordTagsUsage() {
        // No content transaction is recorded for content widgets at the moment.
    }

    private void reportContentWidgetImpression() {
        // The impression carries the item URI plus the SDK and active user session IDs.
        HashMap<String, Object> metricAttributes= new HashMap<String, Object>();
        metricAttributes.put("content_id", mContentItemURI);
        metricAttributes.put("sdk_session_id", mZBiMInternal.getSDKSessionID());
        metricAttributes.put("user_session_id", mZBiMInternal.getUserManager().
                getActiveUserSessionID());

        mZBiMInternal.getMetricsManager().reportMetric("content_widget_displayed",
                metricAttributes);
    }

    /**
     * Shares the flag with the attach listener: repeated VISIBLE calls report only once, while any
     * other visibility value re-arms reporting for the next VISIBLE.
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        if (visibility == View.VISIBLE) {
            if (mMustReportImpression) {
                reportContentWidgetImpression();
                mMustReportImpression = false;
            }
        } else {
            mMustReportImpression = true;
        }
    }

    /** Implementation of {@link DatabaseQueryResultListener#onSuccess(java.lang.Object)}. */
    @Override
    public void onSuccess(Object result) {
        // The result is the image content item requested in populateContent.
        ContentItem contentItem = (ContentItem) result;

        // An "asset" item carries the image bytes itself, so they are decoded right here on the
        // callback's thread.
        if (contentItem.getResourceType().equals("asset")) {
            mBackgroundImage = BitmapFactory.decodeByteArray(contentItem.getContent(), 0,
                    contentItem.getContent().length);

            mContentManager.closeDB();

            // Loading successful.
            if (mBackgroundImage != null) {
                // BitmapFactory returns null for undecodable bytes, in which case the image view
                // is left as it was.
                mImageView.setImageBitmap(mBackgroundImage);
            }
        } else if (contentItem.getResourceType().equals("external_asset")) {
            // An external asset has to be downloaded, so the work moves to a background task and
            // the DB stays open until that task finishes.
            new ResolveExternalImageTask().execute(contentItem);
        } else {
            logger.error("Unexpected resource type {} for content fragment's background image " +
                    "content item.", contentItem.getResourceType());
            mContentManager.closeDB();
        }
    }

    /** Implementation of {@link DatabaseQueryResultListener#onFailure()}. */
    @Override
    public void onFailure() {
        logger.error("Failed loading ZBiM YouTube player.");

        // Closes the DB opened in populateContent, since no image will arrive.
        mContentManager.closeDB();
    }

    /**
     * Downloads and decodes the external image in doInBackground with the widget's HTTP client,
     * then sets the bitmap from onPostExecute, which AsyncTask runs on the UI thread.
     */
    private class ResolveExternalImageTask extends AsyncTask<ContentItem, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(ContentItem... params) {
            ContentItem contentItem = params[0];

            byte[] imageData = null;
            try {
                // Both network failures and integrity-check failures are logged and leave
                // imageData null, which produces a null bitmap.
                imageData = ContentHubWebViewClient.getExternalAssetData(contentItem, mOkHttpClient);
            } catch (IOException e) {
                logger.error("Failed resolving external asset: {}", e.getMessage());
            } catch (CryptoOperationFailureException e) {
                logger.error("Failed verifying integrity of external asset: {}", e.getMessage());
            }

            // No image data when resolving the external asset failed.
            Bitmap result = imageData != null
                    ? BitmapFactory.decodeByteArray(imageData, 0, imageData.length) : null;

            // Closes the DB for this path whether or not the download succeeded.
            mContentManager.closeDB();

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            mBackgroundImage = result;

            if (mBackgroundImage != null) {
                mImageView.setImageBitmap(mBackgroundImage);
            }
        }
    }
}
