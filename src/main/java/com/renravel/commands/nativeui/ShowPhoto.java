/*
 * Opens the full-screen photo viewer for an image URL sent by the web page, passing it as the
 * "photoUrl" extra, and the current activity stays open beneath it.
 */
package com.renravel.commands.nativeui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renravel.killerbunny.ViewPhotoActivity;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class ShowPhoto extends CommandWithItemProvider implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context)
			throws Exception {
		String imageUrl = (String) params.get("url");
		// Only null is rejected, so an empty URL is still passed to the viewer.
		if ( imageUrl == null ) {
			throw new MissingArgumentException("You must specify param: url");
		}
		Log.d(TAG,"Show photo called with params: " + imageUrl);
		Intent viewPhotoIntent = new Intent(getActivity(),
				ViewPhotoActivity.class);
		viewPhotoIntent.putExtra("photoUrl", imageUrl);
		
		getActivity().startActivity(viewPhotoIntent);
	}

}
