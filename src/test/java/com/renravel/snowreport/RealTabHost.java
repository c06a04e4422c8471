package com.renravel.snowreport;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Test shadows that put Android's own TabHost back. Robolectric's built-in ShadowTabHost and ShadowTabSpec
 * replace addTab, setContent, getCurrentView, getTabWidget... with a bookkeeping list, so a tab whose content is
 * an activity (TabSpec.setContent(Intent)) is never started. These shadows declare no @Implementation methods:
 * registered in place of the built-in ones, every call runs the real framework code (the TabHost then starts
 * the tab activity through its LocalActivityManager, see AppRun.prepareActivityThread).
 */
public final class RealTabHost {
	private RealTabHost() {
	}

	/** Keeps ShadowViewGroup (which the View shadows expect) but shadows no TabHost method. */
	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	/** Shadows no TabSpec method, so setIndicator/setContent build the real strategies. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
