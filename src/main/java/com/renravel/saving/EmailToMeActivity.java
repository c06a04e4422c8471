/*
 * Screen where the user enters the Email to Me address. On creation it applies the configured
 * background, if any, and pre-fills the field from the stored address. It writes the field back
 * whenever the activity pauses or saves its state. EmailToMeHelper holds the stored value, so the
 * address typed here is the one its sendEmail later reads.
 */
package com.renravel.saving;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;

public class EmailToMeActivity extends RenravelActivityBase {

    private static final String TAG = "EmailToMeActivity";

    @Override
    @SuppressLint("NewApi")
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        setContentView(R.layout.emailtome_layout);
        Drawable bgDrawable = EmailToMeHelper.getBackgroundDrawable(this);
        if (bgDrawable != null) {
            // setBackground exists only from API 16, so older devices fall back to the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findViewById(R.id.emailtomelayout).setBackground(bgDrawable);
            }
            else {
                findViewById(R.id.emailtomelayout).setBackgroundDrawable(bgDrawable);
            }
        }

        String address = getEmailAddress();
        if (address != null) {
            EditText addressET = (EditText) findViewById(R.id.emailaddress_et);
            addressET.setText(address);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saving here as well as in onPause stores the address before state is saved. An empty
        // field removes the stored value.
        saveEmailAddress();
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onPause() {
        saveEmailAddress();
        super.onPause();
    }

    private void saveEmailAddress() {
        EditText addressET = (EditText) findViewById(R.id.emailaddress_et);
        String address = addressET.getText().toString();
        EmailToMeHelper.saveEmailAddress(this, address);
    }

    private String getEmailAddress() {
        return EmailToMeHelper.getEmailAddress(this);
    }

    @Override
    protected boolean shouldCheckOnCreate() {
        return false;
    }

    /**
     * This screen has no web view and no ads section, so these hooks return null.
     */
    @Override
    protected WebView getWebView() {
        return null;
    }

    @Override
    protected String getAdSectionName() {
        return null;
    }

    @Override
    protected ViewGroup getAdsViewGroup() {
        return null;
    }
}
