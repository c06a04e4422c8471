/*
 * Records a page-view metric named by the web page. It replaces "@section@" with the current
 * activity's section name before handing the name to the metrics singleton.
 */
package com.renravel.commands.nativeui;

import android.content.Context;
import android.util.Log;

import com.renravel.corelib.Metrics;
import com.renravel.corelib.RenravelActivityBase;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.Map;

public class Metric extends CommandWithItemProvider implements Executable {

	@Override
	public void execute(Map<String, Object> params, Context context)
			throws Exception {
		String metric = (String) params.get("metric");
		if (metric == null || metric.equals("") ) {
			throw new MissingArgumentException("You must specify param: metric");
		}
        recordMetric((RenravelActivityBase)getActivity(), metric);
	}

	/**
	 * ViewUpdated also calls this directly with its own activity, which must be a
	 * RenravelActivityBase.
	 */
	public static void recordMetric(RenravelActivityBase activityBase, String metric) {
        String fullMetric = null;
        try {
            // Every occurrence of the placeholder is replaced, and a metric without it passes
            // through unchanged.
            fullMetric = metric.replace("@section@", activityBase.getSectionName());
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "Sending metric: " + fullMetric);
		Metrics lMetricsSingleton = Metrics.getInstance();
		lMetricsSingleton.recordView(fullMetric);
	}
}
