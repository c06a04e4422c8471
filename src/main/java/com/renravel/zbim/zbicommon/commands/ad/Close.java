package com.renravel.zbim.zbicommon.commands.ad;

import android.app.Activity;
import android.content.Context;

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.util.Map;

/**
 * Calling this method will cause the ad to close.
 * <br> No return value.
 */
public class Close implements Executable {

	/**
	 * Closes the ad by finishing the activity that hosts the web view.
	 */
	@Override
	public void execute(Map<String, Object> params, Context context) {
		((Activity) ZBi.getInstance().getWebView().getContext()).finish();
	}

}
