/*
 * Callback that FavoritesManager.notifyListeners invokes on each registered listener.
 */
package com.renravel.snowreport.utilities;

public interface FavoritesListener {
	public void onFavoritesChanged();
}
