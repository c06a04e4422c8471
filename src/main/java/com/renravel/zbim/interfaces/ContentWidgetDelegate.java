package com.renravel.zbim.interfaces;

import com.renravel.zbim.exceptions.ZBiMStateException;

/**
 * Implemented by a client that embeds child ContentWidget fragments.
 */
public interface ContentWidgetDelegate {

	/**
	 * Callers must catch or declare the checked ZBiMStateException.
	 */
	void attachFragment(String feed) throws ZBiMStateException;
}
