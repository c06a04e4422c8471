/*
 * Builds an alert dialog whose title, message, buttons, icon and cancelability all come from the
 * fragment's argument Bundle. Each static factory fills that Bundle with resource ids, strings and
 * optional Intents, then hands it to newInstance(Bundle). onCreateDialog reads the Bundle back
 * when the dialog is built. Each button gets a listener that acts on its stored Intent, if any,
 * and then dismisses the dialog.
 */
package com.renravel.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

public class RenravelDialogFragment extends DialogFragment {

	public static final String PARAM_TITLE_ID = "PARAM_TITLE_ID";
	public static final String PARAM_MSG_ID = "PARAM_MSG_ID";
	public static final String PARAM_MSG_STRING = "PARAM_MSG_STRING";
  public static final String PARAM_CANCELABLE = "PARAM_CANCELABLE";
	public static final String PARAM_POSITIVE_BTN_ID = "PARAM_POSITIVE_BTN_ID";
	public static final String PARAM_NEGATIVE_BTN_ID = "PARAM_NEGATIVE_BTN_ID";
	public static final String PARAM_INTENT_ON_POSITIVE = "PARAM_INTENT_ON_POSITIVE";
	public static final String PARAM_INTENT_ON_NEGATIVE = "PARAM_INTENT_ON_NEGATIVE";
  public static final String PARAM_TITLE_STRING = "PARAM_TITLE_STRING";
  public static final String PARAM_ICON_ID = "PARAM_ICON_ID";

	public static RenravelDialogFragment newInstance(int titleRes, int messageRes, int positiveRes, int negativeRes, Intent intentOnYes, Intent intentOnNo) {
		Bundle params = new Bundle();
		params.putInt(PARAM_TITLE_ID, titleRes);
		params.putInt(PARAM_MSG_ID, messageRes);
		params.putInt(PARAM_POSITIVE_BTN_ID, positiveRes);
		params.putInt(PARAM_NEGATIVE_BTN_ID, negativeRes);

		if ( intentOnYes != null ) {
			params.putParcelable(PARAM_INTENT_ON_POSITIVE, intentOnYes);
		}

		if ( intentOnNo != null ) {
			params.putParcelable(PARAM_INTENT_ON_NEGATIVE, intentOnNo);
		}

		return newInstance(params);
	}

	public static RenravelDialogFragment newInstance(int titleRes, String msgString, Intent intentOnYes, Intent intentOnNo) {
		Bundle params = new Bundle();
		params.putInt(PARAM_TITLE_ID, titleRes);
		params.putString(PARAM_MSG_STRING, msgString);

		if ( intentOnYes != null ) {
			params.putParcelable(PARAM_INTENT_ON_POSITIVE, intentOnYes);
		}

		if ( intentOnNo != null ) {
			params.putParcelable(PARAM_INTENT_ON_NEGATIVE, intentOnNo);
		}

		return newInstance(params);
	}

	public static RenravelDialogFragment newInstance(int titleRes, String msgString) {
		Bundle params = new Bundle();
		params.putInt(PARAM_TITLE_ID, titleRes);
		params.putString(PARAM_MSG_STRING, msgString);
		return newInstance(params);
	}

	public static RenravelDialogFragment newInstance(int titleRes, int messageRes) {
		Bundle params = new Bundle();
		params.putInt(PARAM_TITLE_ID, titleRes);
		params.putInt(PARAM_MSG_ID, messageRes);
		return newInstance(params);
	}

	/**
	 * Settings go into fragment arguments rather than fields, so the dialog can be rebuilt from
	 * them when the fragment is recreated.
	 */
	public static RenravelDialogFragment newInstance(Bundle params) {
		RenravelDialogFragment fragment = new RenravelDialogFragment();
		if (params != null) {
			fragment.setArguments(params);
		}
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle params = getArguments();

		String title;
		// A title resource id takes precedence over PARAM_TITLE_STRING, and a Bundle with neither
		// gives an empty title. Only callers of newInstance(Bundle) can supply PARAM_TITLE_STRING.
		if (params.containsKey(PARAM_TITLE_ID)) {
			title = getString(params.getInt(PARAM_TITLE_ID));

		} else {
			title = params.getString(PARAM_TITLE_STRING, "");
		}

		String message;
		// The int factories store PARAM_MSG_ID and the String factories store PARAM_MSG_STRING;
		// the id wins if both are present.
		if (params.containsKey(PARAM_MSG_ID)) {
			message = getString(params.getInt(PARAM_MSG_ID));

		} else {
			message = params.getString(PARAM_MSG_STRING, "");
		}

		// Without PARAM_POSITIVE_BTN_ID the label falls back to R.string.ok, so
		// newInstance(titleRes, messageRes) shows OK and Cancel buttons.
		int positiveRes = params.getInt(PARAM_POSITIVE_BTN_ID, R.string.ok);
		

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (params.containsKey(PARAM_ICON_ID)) {
		  builder.setIcon(params.getInt(PARAM_ICON_ID));
		}
    builder.setTitle(title);
		builder.setMessage(message);
		// getParcelable returns null when no Intent was stored, in which case the button only
		// dismisses the dialog.
		builder.setPositiveButton(positiveRes, new BroadcastingOnClickListener((Intent)params.getParcelable(PARAM_INTENT_ON_POSITIVE)));

		// A negative button is added only when PARAM_CANCELABLE is absent or true. Its label
		// defaults to R.string.cancel.
		if (params.getBoolean(PARAM_CANCELABLE, true)) {
  	  builder.setCancelable(params.getBoolean(PARAM_CANCELABLE, true));
  		int negativeRes = params.getInt(PARAM_NEGATIVE_BTN_ID, R.string.cancel);
  		builder.setNegativeButton(negativeRes, new BroadcastingOnClickListener((Intent)params.getParcelable(PARAM_INTENT_ON_NEGATIVE)));
		}

		return builder.create();
	}

	private class BroadcastingOnClickListener implements DialogInterface.OnClickListener {

		private final Intent intent;

		public BroadcastingOnClickListener(@Nullable Intent intent) {
			this.intent = intent;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if ( intent != null ) {
        // An Intent naming an explicit component is started as an activity. Any other Intent is
        // sent through LocalBroadcastManager, so only receivers registered with it in this process
        // see it.
        if (intent.getComponent() != null) {
          getActivity().startActivity(intent);

        } else {
          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
			}

			// Runs after every click, whether or not an Intent was delivered.
			dialog.dismiss();
		}
	}

}
