/*
 * Declares one refresh method that takes any object as its receiver.
 */
package com.renravel.snowreport.utilities;

public interface Refreshable {
	public void refresh(Object receiver);
}
