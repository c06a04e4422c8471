/*
 * Builds two-column rows of resort summaries for an ad-interleaving list, each row backed by a
 * ResortPair whose second resort may be absent. formatItem picks map keys and unit suffixes from
 * unit settings read once in the constructor, then fills each column with status, 24-hour
 * snowfall, temperature, base depth and tweet count, or a "Not reported" state when the map has no
 * status. View holders cached in view tags avoid repeated lookups, and fields are rewritten on
 * each bind because rows are recycled. Tapping a column opens the resort details screen when the
 * network check passes.
 */
package com.renravel.snowreport.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renravel.corelib.RenravelActivityBase;
import com.renravel.snowreport.R;
import com.renravel.snowreport.ResortDetailsActivity;
import com.renravel.snowreport.SettingsActivity;
import com.renravel.snowreport.utilities.FavoritesManager;
import com.renravel.snowreport.utilities.NetworkUtilities;

import java.util.ArrayList;

public class ResortsTabListAdapter extends AdAdapter<Object> {

    // Constants
    private static final String TAG = "ResortsTabListAdapter";

    private static final String IMPERIAL_TEMP = "\u00B0F";
    private static final String METRIC_TEMP = "\u00B0C";
    /**
     * The imperial height unit is one character while the metric "cm" is two; the span helpers
     * shrink exactly the last two characters.
     */
    private static final CharSequence IMPERIAL_HEIGHT = "\"";
    private static final CharSequence METRIC_HEIGHT = "cm";
    private static final String STATUS_CLOSED = "Closed";
    private static final String STATUS_OPEN = "Open";
    private static final String STATUS_NEW_SNOW = "new snow";
    private static final String NO_STATUS_REPORT_TEXT = "Not reported";

    private LayoutInflater mInflater;
    /**
     * Unit choices are captured at construction, so a settings change affects only a newly created
     * adapter.
     */
    private boolean mImperialTemp;
    private boolean mImperialHeight;
    private boolean mImperialBase;

    public ResortsTabListAdapter(Context context, RenravelActivityBase baseActivity, ArrayList<FavoritesManager.ResortPair> resorts, String pageTypeAdapter,
            int adRate, int initialAd) {
        // The list is shallow-copied with clone before reaching AdAdapter. Each item holds a pair
        // of resorts; adRate and initialAd are halved with integer division, e.g. adRate 10 and
        // initialAd 6 become 5 and 4.
        super(context, baseActivity, (ArrayList<Object>) resorts.clone(), pageTypeAdapter, (adRate / 2), (initialAd / 2) + 1);

        mInflater = LayoutInflater.from(mContext);
        mImperialTemp = SettingsActivity.useImperialTemperature(mContext);
        mImperialHeight = SettingsActivity.useImperialHeight(mContext);
        // Base depth follows the height setting; there is no separate base setting.
        mImperialBase = mImperialHeight;
    }

    /**
     * Fills in resort stats for the two columns of a row
     */
    @Override
    protected View formatItem(int position, View itemView, final ViewGroup parent, final Object item) {
        Log.d(TAG, "formatItem");

        if (itemView == null) {
            itemView = mInflater.inflate(R.layout.resorts_row, null);
        }

        // Works for both fresh and recycled views; see getHolderForRow.
        ResortRowViewHolder viewHolder = getHolderForRow(itemView);

        String status;
        FavoritesManager.ResortPair pair = (FavoritesManager.ResortPair) item;
        final String newSnowUnit;
        String temperatureUnit;
        String temperatureEnd;
        CharSequence snowUnit;
        final String baseUnit;
        boolean resort1DataExists = true;
        boolean resort2DataExists = true;
        boolean resort1StatusReported = false;
        boolean resort2StatusReported = false;

        // imperial or metric units
        if (this.mImperialHeight) {
            // The resort map is read with a different key per unit system, so the same map must
            // carry imperial and metric values under separate keys.
            newSnowUnit = "snow_fall_24_hrs";
        } else {
            newSnowUnit = "snow_fall_24_hrs_metric";

        }
        if (this.mImperialTemp) {
            temperatureUnit = "temperature";
        } else {
            temperatureUnit = "temperature_metric";
        }
        if (this.mImperialBase) {
            baseUnit = "base_snow_depth";
        } else {
            baseUnit = "base_snow_depth_metric";
        }

        if (this.mImperialTemp) {
            temperatureEnd = IMPERIAL_TEMP;
        } else {
            temperatureEnd = METRIC_TEMP;
        }
        if (this.mImperialHeight) {
            snowUnit = IMPERIAL_HEIGHT;
        } else {
            snowUnit = METRIC_HEIGHT;
        }

        // determine status
        String statusID = (String) pair.getFirstResort().get("status");
        // A missing status marks the resort as failed: its name is replaced, its box disabled and
        // the "Not reported" state shown. Substituting "0" lets the switch below still run.
        if (statusID == null) {
            resort1DataExists = false;
            statusID = "0";
        } else {
            resort1StatusReported = true;
        }

        // Integer.valueOf throws NumberFormatException on a non-numeric status. Only "1" counts as
        // open; "0", "2" or the substituted "0" all give Closed.
        switch (Integer.valueOf(statusID)) {
        case 1:
            status = STATUS_OPEN;
            break;
        default:
            status = STATUS_CLOSED;
            break;
        }

        viewHolder.resortBox1.setOnClickListener(getOnClickListenerForResort((String) pair
                .getFirstResort().get("sc_id")));

        viewHolder.resort1.name.setText((CharSequence) pair.getFirstResort().get("name"));
        // Re-enabled on every bind because a recycled row may have been disabled for a failed
        // resort.
        viewHolder.resortBox1.setEnabled(true);

        // it's possible that an error occurred for this resort
        if (!resort1DataExists) {
            viewHolder.resort1.name
                    .setText(R.string.resort_not_found);

            // disable listener
            viewHolder.resortBox1.setEnabled(false);
        }

        // populate status information for resort 1
        if (resort1StatusReported) {

            // set the description to the lowercased status by default
            String status_description = status.toLowerCase();

            // overwrite with "new snow" if the resort is open
            if (status.equalsIgnoreCase(STATUS_OPEN)) {
                // Open resorts show "new snow" beside the snowfall figure instead of "open".
                status_description = STATUS_NEW_SNOW;
            }

            viewHolder.resort1.description.setText(status_description);

            if (status.equalsIgnoreCase(STATUS_OPEN)) {
                // When a status is reported, the snowfall, temperature and base keys must hold
                // non-null strings, since equals is called on them here and below.
                String newSnow = (String) pair.getFirstResort().get(newSnowUnit);
                SpannableString spanText;
                spanText = getSnowfallSpannableString(newSnow, snowUnit, mImperialHeight);

                viewHolder.resort1.snow.setText(spanText);

                viewHolder.resort1.snow.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the snow view's space in the layout.
                viewHolder.resort1.snow.setVisibility(View.INVISIBLE);
            }

            String temp1 = (String) pair.getFirstResort().get(temperatureUnit);
            String base1 = (String) pair.getFirstResort().get(baseUnit);
            SpannableString spanBase;

            spanBase = getBaseSnowSpannableString(base1, snowUnit, mImperialHeight);
            Integer tweetCount1 = 0;
            // tweet_count is used only when it is an Integer; any other value or no value leaves
            // the count at 0, shown as the no-tweets text.
            if ( pair.getFirstResort().get("tweet_count")  instanceof Integer ){
            	tweetCount1 = (Integer) pair.getFirstResort().get("tweet_count");
            }

            // The unit suffix is appended in either case, e.g. "-5" becomes "-5°C" and "NA"
            // becomes "NA°C".
            if (!temp1.equals("NA")) {
                viewHolder.resort1.temp.setText(temp1 + temperatureEnd);
            } else {
                viewHolder.resort1.temp.setText(temp1 + temperatureEnd);
            }

            // Base depth is shown only for open resorts with a known value; otherwise the field is
            // blanked.
            if (!base1.equals("NA") && status.equalsIgnoreCase("Open")) {
                viewHolder.resort1.base.setText(spanBase);
            } else {
                viewHolder.resort1.base.setText("");
            }

            if (tweetCount1 != null) {
                viewHolder.resort1.twitterBox.setVisibility(View.VISIBLE);

                if (tweetCount1 > 0) {
                    // e.g. a count of 3 shows as "3 recent".
                    viewHolder.resort1.tweetCount.setText(tweetCount1 + " recent");
                } else {
                    viewHolder.resort1.tweetCount.setText(mContext.getString(R.string.no_tweets));
                }
            } else {
                viewHolder.resort1.twitterBox.setVisibility(View.GONE);
            }
        } else {
            // Every field is reset so a recycled row shows nothing left from its previous resort.
            viewHolder.resort1.description.setText(NO_STATUS_REPORT_TEXT);
            viewHolder.resort1.snow.setText("");
            viewHolder.resort1.temp.setText("");
            viewHolder.resort1.base.setText("");
            viewHolder.resort1.twitterBox.setVisibility(View.GONE);
        }

        // add second resort if it exists
        if (pair.getSecondResort() != null) {

            // Made visible again because a recycled row may have had its second column hidden.
            viewHolder.resortBox2.setVisibility(View.VISIBLE);

            // determine status
            statusID = (String) pair.getSecondResort().get("status");

            // if no status ID, then the resort data doesn't exist
            if (statusID == null) {
                resort2DataExists = false;
                statusID = "0";
            } else {
                resort2StatusReported = true;
            }

            // Same status rules as the first column: only "1" is open.
            switch (Integer.valueOf(statusID)) {
            case 1:
                status = STATUS_OPEN;
                break;
            default:
                status = STATUS_CLOSED;
                break;
            }

            // set click listener for resort 2
            viewHolder.resortBox2.setOnClickListener(getOnClickListenerForResort((String) pair
                    .getSecondResort().get("sc_id")));

            viewHolder.resort2.name.setText((CharSequence) pair.getSecondResort().get("name"));
            viewHolder.resortBox2.setEnabled(true);

            // it's possible that an error occurred for this resort
            if (!resort2DataExists) {
                viewHolder.resort2.name
                        .setText( R.string.resort_not_found);

                // disable listener
                viewHolder.resortBox2.setEnabled(false);
            }

            // populate status information for resort 2
            if (resort2StatusReported) {

                // set the description to the lowercased status by default
                String status_description = status.toLowerCase();

                // overwrite with "new snow" if the resort is open
                if (status.equalsIgnoreCase(STATUS_OPEN)) {
                    status_description = STATUS_NEW_SNOW;
                }

                viewHolder.resort2.description.setText(status_description);

                if (status.equalsIgnoreCase(STATUS_OPEN)) {
                    String newSnow = (String) pair.getSecondResort().get(newSnowUnit);
                    SpannableString spanText;

                    spanText = getSnowfallSpannableString(newSnow, snowUnit, mImperialHeight);

                    viewHolder.resort2.snow.setText(spanText);
                    viewHolder.resort2.snow.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.resort2.snow.setVisibility(View.INVISIBLE);
                }

                String temp2 = (String) pair.getSecondResort().get(temperatureUnit);
                String base2 = (String) pair.getSecondResort().get(baseUnit);
                SpannableString spanBase2;

                spanBase2 = getBaseSnowSpannableString(base2, snowUnit, mImperialHeight);

                Integer tweetCount2 = 0;
                if ( pair.getSecondResort().get("tweet_count")  instanceof Integer ){
                	tweetCount2 = (Integer) pair.getSecondResort().get("tweet_count");
                }
                if (!temp2.equals("NA")) {
                    viewHolder.resort2.temp.setText(temp2 + temperatureEnd);
                } else {
                    viewHolder.resort2.temp.setText(temp2 + temperatureEnd);
                }

                if (!base2.equals("NA") && status.equalsIgnoreCase("Open")) {
                    viewHolder.resort2.base.setText(spanBase2);
                } else {
                    viewHolder.resort2.base.setText("");
                }

                if (tweetCount2 != null) {
                    viewHolder.resort2.twitterBox.setVisibility(View.VISIBLE);

                    if (tweetCount2 > 0) {
                        viewHolder.resort2.tweetCount.setText(tweetCount2 + " recent");
                    } else {
                        viewHolder.resort2.tweetCount.setText(mContext.getString(R.string.no_tweets));
                    }
                } else {
                    viewHolder.resort2.twitterBox.setVisibility(View.GONE);
                }
            } else {
                viewHolder.resort2.description.setText(NO_STATUS_REPORT_TEXT);
                viewHolder.resort2.snow.setText("");
                viewHolder.resort2.temp.setText("");
                viewHolder.resort2.base.setText("");
                viewHolder.resort2.twitterBox.setVisibility(View.GONE);
            }

        } else { // get rid of second column
            // INVISIBLE keeps the row's two-column layout so the lone resort keeps its width;
            // clearing the listener stops taps on the hidden box.
            viewHolder.resortBox2.setVisibility(View.INVISIBLE);
            viewHolder.resortBox2.setOnClickListener(null);
        }

        return itemView;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are never enabled as list items; clicks reach only each column's own listener.
        return false;
    }
    
    /**
     * Sets formatting for the snowfall string for a resort.
     * If the string is "NA", no formatting will be applied.
     */
    private static SpannableString getSnowfallSpannableString(String snowfall, CharSequence newSnowUnit, boolean imperialHeight) {
        
        SpannableString spanText;
       
        // snowfall must be non-null; "NA" is returned as plain text with no unit.
        if (!snowfall.equals("NA")) {
            CharSequence newSnowResult = TextUtils.concat(snowfall, newSnowUnit);
            
            spanText = new SpannableString(newSnowResult);
            
            if (!imperialHeight) {
                 // Shrinks the last two characters to 70% size, which covers "cm"; e.g. "15cm"
                 // gets the span on indices 2 to 4. The one-character imperial unit gets no span.
                 spanText.setSpan(new RelativeSizeSpan(.7f), newSnowResult.length() - 2, newSnowResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             }
            
        }
        else {
            spanText = new SpannableString(snowfall);
        }
        
        return spanText;
    }
    
    /**
     * Sets formatting for the base snow string for a resort.
     * If the base snow string is "NA", no formatting will be applied.
     */
    private static SpannableString getBaseSnowSpannableString(String baseSnow, CharSequence newSnowUnit, boolean imperialHeight) {
        
        SpannableString spanText;
       
        if (!baseSnow.equals("NA")) {
            // e.g. "120" gives "base 120cm" with "cm" at 70% size in metric, or base 120" in
            // imperial.
            CharSequence newSnowResult = TextUtils.concat("base ", baseSnow, newSnowUnit);
            
            spanText = new SpannableString(newSnowResult);
            
            if (!imperialHeight) {
                 spanText.setSpan(new RelativeSizeSpan(.7f), newSnowResult.length() - 2, newSnowResult.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             }
            
        }
        else {
            spanText = new SpannableString(baseSnow);
        }
        
        return spanText;
    }

    /**
     * Reference to the view of a resort row
     */
    private static class ResortRowViewHolder {
        ResortViewHolder resort1;
        ResortViewHolder resort2;
        RelativeLayout resortBox1;
        RelativeLayout resortBox2;
    }

    /**
     * Reference to views of a resort in a row
     */
    private static class ResortViewHolder {
        TextView name;
        TextView snow;
        TextView description;
        TextView temp;
        TextView base;
        RelativeLayout twitterBox;
        TextView tweetCount;
    }

    /**
     * The row holder is created once per inflated row and stored in the row's tag; later binds of
     * the recycled view reuse it. Each column box keeps its own ResortViewHolder in its tag the
     * same way.
     */
    private static ResortRowViewHolder getHolderForRow(View itemView) {

        ResortRowViewHolder resortRowViewHolder;

        if (itemView.getTag() == null) {
            resortRowViewHolder = new ResortRowViewHolder();

            resortRowViewHolder.resortBox1 = (RelativeLayout) itemView.findViewById(R.id.resort1);
            resortRowViewHolder.resort1 = getHolderForResort(resortRowViewHolder.resortBox1);

            resortRowViewHolder.resortBox2 = (RelativeLayout) itemView.findViewById(R.id.resort2);

            resortRowViewHolder.resort2 = getHolderForResort(resortRowViewHolder.resortBox2);

            itemView.setTag(resortRowViewHolder);
        } else {
            resortRowViewHolder = (ResortRowViewHolder) itemView.getTag();
        }
        return resortRowViewHolder;
    }

    private static ResortViewHolder getHolderForResort(View parentView) {

        ResortViewHolder resortViewHolder;

        if (parentView.getTag() == null) {
            resortViewHolder = new ResortViewHolder();

            resortViewHolder.name = (TextView) parentView.findViewById(R.id.name);
            resortViewHolder.snow = (TextView) parentView.findViewById(R.id.snow);
            resortViewHolder.description = (TextView) parentView.findViewById(R.id.description);
            resortViewHolder.temp = (TextView) parentView.findViewById(R.id.temp);
            resortViewHolder.base = (TextView) parentView.findViewById(R.id.base);
            resortViewHolder.twitterBox = (RelativeLayout) parentView.findViewById(R.id.tweet_box);
            resortViewHolder.tweetCount = (TextView) parentView.findViewById(R.id.tweet_count);

            parentView.setTag(resortViewHolder);
        } else {
            resortViewHolder = (ResortViewHolder) parentView.getTag();
        }

        return resortViewHolder;
    }

    /**
     * Listener for when a resort has been clicked
     */
    private View.OnClickListener getOnClickListenerForResort(final String otsId) {
        // otsId is captured per call, so a new listener is built on each bind to match the pair
        // currently shown.
        return new View.OnClickListener() {
            public void onClick(View v) {

                // The details activity is started only when isNetworkAvailableDialog returns true.
                if (NetworkUtilities.isNetworkAvailableDialog(mContext)) {
                    Intent resortDetailsIntent = new Intent(ResortsTabListAdapter.this.mContext,
                            ResortDetailsActivity.class);
                    resortDetailsIntent.putExtra("BUNDLE_PARAM_FCM_PUSH_EXTRA", otsId);
                    ResortsTabListAdapter.this.mContext.startActivity(resortDetailsIntent);
                }
            }
        };
    }
}
