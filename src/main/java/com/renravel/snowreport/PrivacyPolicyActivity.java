/*
 * Shows the privacy policy layout with back and done buttons, where done returns to MainActivity;
 * it supplies no web view, ad section or ad container, returning null for all three.
 */
package com.renravel.snowreport;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renravel.snowreport.utilities.ExitableActivity;

public class PrivacyPolicyActivity extends ExitableActivity {

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) {
        setContentView(R.layout.privacypolicy);
        registerBackButton(R.id.back);
        registerDoneButton(R.id.done, MainActivity.class);
    }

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
