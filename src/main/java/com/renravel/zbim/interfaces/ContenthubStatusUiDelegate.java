package com.renravel.zbim.interfaces;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

/**
 * Each getter builds the view for one state: downloading, checking for content, or error. The
 * NonNull and Nullable annotations are lint hints only; nothing checks them at run time.
 */
public interface ContenthubStatusUiDelegate {
	/**
	 * Returns a custom download progress view.
	 *
	 * @param parent The parent ViewGroup to inflate in to. Never null.
	 * @return Custom ViewGroup to represent download progress.  Should return null
	 * if no view is to be displayed.
	 */
	ViewGroup getDownloadProgressView(@NonNull ViewGroup parent);

	/**
	 * Informs the client of the current content download progress so that it can
	 * update it's download progress view if needed.
	 *
	 * @param progress Download progress, in percent.
	 */
	void downloadProgress(final int progress);


	/**
	 * Returns a custom "checking for content" view.
	 *
	 * @param pilotEdition The pilot edition if one exists, set to null otherwise
	 * @param parent The parent ViewGroup to inflate in to. Never null.
	 * @return Custom ViewGroup to represent checking for content.  Should return null
	 * if no view is to be displayed.
	 */
	ViewGroup getCheckingForContentView(@Nullable String pilotEdition, @NonNull ViewGroup parent);

	/**
	 * Returns a custom error view.
	 *
	 * @param errorMessage The error message
	 * @param parent The parent ViewGroup to inflate in to. Never null.
	 * @return Custom ViewGroup to represent a custom error view.  Should return null
	 * if no view is to be displayed.
	 */
	ViewGroup getErrorView(@NonNull String errorMessage, @NonNull ViewGroup parent);
}
