/*
 * Shows Facebook sign-in status as a message line and a login button. onSuccessfulCreate creates
 * the callback manager, inflates the layout, limits the requested read permission to
 * public_profile and registers LoginResultListener with the button before calling updateUI.
 * updateUI chooses texts from mSignedIn, reading the last stored name from the facebookauth
 * preferences in the signed-in case.
 */
package com.renravel.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renravel.corelib.R;
import com.renravel.corelib.RenravelActivityBase;

import java.text.MessageFormat;

public class FacebookSigninStatusActivity extends RenravelActivityBase 
{
    private static final String TAG = FacebookSigninStatusActivity.class.getSimpleName();
     
    /**
     * %s receives the stored Facebook name; the long form is used only when that name is
     * non-empty.
     */
    private static final String MSG_STATUS_SIGNED_IN_LONG = "You are currently\nlogged in as:\n%s"; 
    private static final String MSG_STATUS_SIGNED_IN = "You are currently logged in";
    private static final String MSG_STATUS_SIGNED_OUT = "Sign in to Facebook to share Sporting News NASCAR articles and links with your friends";
    private static final String MSG_BUTTON_SIGNED_IN = "Logout";
    private static final String MSG_BUTTON_SIGNED_OUT = "Connect with Facebook";
    
    //
    // callback manager registered with the login button
    //
    private CallbackManager callbackManager;

    /**
     * Selects which branch of updateUI runs.
     */
    private boolean mSignedIn;
    
    private TextView mTxtMessage;
    private LoginButton loginButton;

    @Override
    protected void onSuccessfulCreate(Bundle savedInstanceState) 
    {
    	// Created before the button is found, so registerCallback below has a manager to attach
    	// to.
    	callbackManager = CallbackManager.Factory.create();

    	setContentView(R.layout.facebooksigninstatus_layout);

        mTxtMessage = (TextView)findViewById(R.id.signinstatus);
    	

        loginButton = (LoginButton) findViewById(R.id.facebookbutton);

        // Only the basic public profile is requested.
        loginButton.setReadPermissions("public_profile");
        loginButton.registerCallback(callbackManager, new LoginResultListener());

        // Update the FB Login button with status and text
        updateUI();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    }    
    
    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    protected boolean shouldCheckOnCreate()
    {
        return (false);
    }

    /**
     * This screen has no web view and no ads, so each of these hooks gives the base class null.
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

    /**
     * Sets the message and button text from mSignedIn. It only reads state, so it must be called
     * again after that flag changes.
     */
    protected void updateUI() {
        if (mSignedIn) {
            //
            // Pull last known User Name & Display
            //
        	SharedPreferences loadPreferences = getSharedPreferences("facebookauth", Context.MODE_PRIVATE);

        	// The empty default means a missing name falls back to the short message; a name X
        	// gives three lines ending in X.
        	String strName  = loadPreferences.getString("fb_name", "");
            if (strName.length() > 0) {
            	mTxtMessage.setText(String.format(MSG_STATUS_SIGNED_IN_LONG, strName));
            } else {
            	mTxtMessage.setText(MSG_STATUS_SIGNED_IN);
            }

            loginButton.setText(MSG_BUTTON_SIGNED_IN);
        } else {
            loginButton.setText(MSG_BUTTON_SIGNED_OUT);
        	mTxtMessage.setText(MSG_STATUS_SIGNED_OUT);
        }
    }


    /*
    *  Handler for Facebook login results; it only logs them.
    */
    private class LoginResultListener implements FacebookCallback<LoginResult> {
        @Override
        public void onSuccess(LoginResult loginResult) {
			Log.d(TAG, "Facebook::LoginResultListener Successful login");
		}

		@Override
		public void onCancel() {
			Log.d(TAG, "Facebook::LoginResultListener  User canceled login");
		}

		@Override
		public void onError(FacebookException error) {
			// MessageFormat puts the error text in place of {0}; quotes inside that text are kept,
			// because they are in the argument, not in the pattern.
			Log.d(TAG, MessageFormat.format("Facebook::LoginResultListener Login Error: {0}", error.getMessage()));
		}
    }

    protected void facebookSignIn() {
        Log.d(TAG, "No valid FB session detected - start auth process...");

    }

    protected void facebookSignOut() {
    }

    protected void facebookRequestUserInfo() {
    }

}
