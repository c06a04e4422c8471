/*
 * Shows whether the user is signed in to Twitter and lets one button sign in or out. On create it
 * asks TwitterHelper whether the user is already authorized and, if so, fetches the screen name.
 * Every path, along with the sign-in and sign-out callbacks, records its outcome in mSignedIn and
 * mUserName and then calls updateUI, which picks the button background and status text from those
 * two fields. The button is disabled on each click and enabled again only in onVerifiedResume.
 */
package com.renravel.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.renravel.corelib.R;
import com.renravel.corelib.TwitterHelper;
import com.renravel.corelib.RenravelActivityBase;

import twitter4j.User;

public class TwitterSigninStatusActivity extends RenravelActivityBase
{
	private final String TAG = getClass().getSimpleName();
	
	
	private static final String MSG_STATUS_SIGNED_OUT = "You are not logged in to Twitter";
	private static final String MSG_STATUS_SIGNED_IN = "You are logged in to Twitter as ";
	
	
	private Button mBtnTwitter = null;
	private TextView mTxtMessage = null;
	private TwitterHelper mTwitter = null;
	private LoginListener mLoginListener = null;
	private TwitterHelper.VerifyCredentialsListener mVerifyCredentialsListener = null;
	
	/**
	 * Shared state written by the async callbacks and read by updateUI and the click handler; the
	 * signed-in display needs both a true flag and a non-null name.
	 */
	private boolean mSignedIn = false;
	private String mUserName = null;
	 
	@Override  
	protected void onSuccessfulCreate(Bundle savedInstanceState) 
	{            
		setContentView(R.layout.twittersigninstatus_layout);
		
		mLoginListener = new LoginListener();			
		mVerifyCredentialsListener = new ConcreteVerifyCredentialsListener();			
    	mTxtMessage = (TextView)findViewById(R.id.signinstatus);
    	mBtnTwitter = (Button)findViewById(R.id.twitterbutton);
    	mTwitter = new TwitterHelper(this);  
		mTwitter.isAuthorized(new TwitterHelper.SuccessFailureListener()
				{
					public void onSuccess(Object data)
					{
						mSignedIn = true;
						mTwitter.getAuthorizedScreenName(new TwitterHelper.SuccessFailureListener()
							{
								public void onSuccess(Object nameData)
								{
									mUserName = (String)nameData;
									updateUI();
								}
								// If only the name lookup fails, mSignedIn stays true, so updateUI
								// shows the signed-out text while a click still calls
								// twitterSignOut.
								public void onFailure(String message, Object errorData)
								{
									
									mUserName = null;
									updateUI();
								}			
							});						
					}
					public void onFailure(String message, Object errorData)
					{
						mSignedIn = false;
						mUserName = null;
						updateUI();
					}			
				});    		        
		
        mBtnTwitter.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The action follows mSignedIn, not what the screen currently shows.
				if(mSignedIn)
					twitterSignOut();
				else
					twitterSignIn();

				/* Prevent the user from clicking several more times while the action is going 
				 * on.  The button is enabled again on resume. */
				mBtnTwitter.setEnabled(false);					
			}
		});
 	}

    @Override
    protected void onVerifiedResume()
    {
        super.onVerifiedResume();
        /* Re-enable the button when we get back into a stable state */		
        mBtnTwitter.setEnabled(true);					
    }   	
    
	@Override
	public void onSaveInstanceState(Bundle bundle) 
	{
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onPause() 
	{
	    super.onPause();
	}
		
	@Override
	protected boolean shouldCheckOnCreate() {
		return false;
	}

	@Override
	protected WebView getWebView() {
		return null;
	}

	@Override
	protected String getAdSectionName() {
		// We don't have ads running right now
		return null;
	}

	@Override
	protected ViewGroup getAdsViewGroup() {
		// We don't have ads running right now
		return null;
	}

	public class LoginListener implements TwitterHelper.AuthListener 
	{	
		public void onSuccess()
		{
			Log.d(TAG, "Authorization successful");
			// A successful authorization does not change state here;
			// ConcreteVerifyCredentialsListener sets the name and flag once credentials are
			// verified.
			mTwitter.verifyCredentials(mVerifyCredentialsListener);					
		}
		public void onFailure()
		{
			Log.d(TAG, "Authorization failed");
		}		
		public void onCancel()
		{
			Log.d(TAG, "Authorization canceled");
		}
    }

	public class ConcreteVerifyCredentialsListener implements TwitterHelper.VerifyCredentialsListener 
	{	
		public void onSuccess(User user)
		{	
			Log.d(TAG, "Verification successful");
			
            mUserName = user.getScreenName();
			mSignedIn = true;
			updateUI();
		}
		/**
		 * Failure and cancel only log, so the state and text stay as they were and the button
		 * stays disabled until the next resume.
		 */
		public void onFailure()
		{
			Log.d(TAG, "Authorization failed");
		}		
		public void onCancel()
		{
			Log.d(TAG, "Authorization canceled");
		}		
    }

	protected void updateUI()
	{
		// Both conditions are needed; a true flag with a null name falls through to the signed-out
		// branch.
		if(true == mSignedIn && null != mUserName)
		{
			mBtnTwitter.setBackgroundResource(R.drawable.twitter_logout);
			Spanned txtSpanned = 
				Html.fromHtml(formatTextMessage(MSG_STATUS_SIGNED_IN) + formatUserName(mUserName));
			mTxtMessage.setText(txtSpanned);				
		}
		else
		{
			mBtnTwitter.setBackgroundResource(R.drawable.twitter_login);
			Spanned txtSpanned = 
				Html.fromHtml(formatTextMessage(MSG_STATUS_SIGNED_OUT));
			mTxtMessage.setText(txtSpanned);
		}			
	}
	
	protected void twitterSignIn()
	{
		mTwitter.authorize(mLoginListener);
	}
	
	protected void twitterSignOut()
	{
		mTwitter.deauthorize(new TwitterHelper.AuthListener()
			{
				@Override
				public void onSuccess() 
				{
					// Only a successful deauthorize clears the flag; mUserName is kept, but
					// updateUI ignores it once the flag is false.
					mSignedIn = false;
					updateUI();
				}
				@Override
				public void onFailure() {
				}
				@Override
				public void onCancel() {					
				}				
			});
	}
	
	private String formatTextMessage(String strIn)
	{
		// Wraps the text in bold font markup for Html.fromHtml; the text is inserted as is, so any
		// markup characters in it are interpreted too.
		return "<font face=\"sans\" color=\"#1E1E1E\"><b>" +  strIn + "</b></font>"; 
	}

	private String formatUserName(String strIn)
	{
		return "<font face=\"sans\" color=\"#D7A838\"><b>" +  strIn + "</b></font>"; 
	}

}
