/*
 * Base activity that wires a back button to finish itself and a done button to return to a given
 * activity class. All three ad and web-view hooks of its base return null.
 */
package com.renravel.snowreport.utilities;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.renravel.corelib.RenravelActivityBase;

public abstract class ExitableActivity extends RenravelActivityBase {
	
    /**
     * Call only after the layout holding buttonResId is set; findViewById returns null otherwise
     * and setOnClickListener throws.
     */
    protected void registerBackButton(int buttonResId) {
        Button backButton = (Button) findViewById(buttonResId);
        backButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
            	finish();
            }
        });
    }

    /**
     * Register a done button. Done will simply go back to the class passed in.
     */
    protected void registerDoneButton(int buttonResId, final Class<?> mainClass) {
        Button doneButton = (Button) findViewById(buttonResId);
        doneButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent().setClass(
                		ExitableActivity.this.getApplication(), mainClass);
                // If mainClass is already in the task, CLEAR_TOP finishes the activities above it
                // rather than stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });
    }

	@Override
	protected String getAdSectionName() {
		return null;
	}
	
	@Override
	protected ViewGroup getAdsViewGroup() {
		return null;
	}
	
	@Override
	protected WebView getWebView() {
		return null;
	}
}
