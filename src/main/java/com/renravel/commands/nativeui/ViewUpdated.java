/*
 * Handles the page's signal that its view changed. It records an optional metric, dismisses the
 * loading overlay and forwards the full parameter map to the activity's onViewUpdated. The
 * activity must be a KBWebActivity.
 */
package com.renravel.commands.nativeui;

import android.content.Context;

import com.renravel.corelib.RenravelActivityBase;
import com.renravel.killerbunny.KBWebActivity;
import com.renravel.killerbunny.commands.CommandWithItemProvider;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.util.HashMap;
import java.util.Map;

public class ViewUpdated extends CommandWithItemProvider implements Executable {

    @Override
    public void execute(Map<String, Object> params, Context applicationContext) throws Exception {

        // record the metric, if it's included
        String metric = (String)params.get("metric");
        // An absent or empty metric skips recording, but the overlay dismissal and the update
        // still run.
        if (metric != null && !metric.equals("")) {
            try {
                // Metric.recordMetric repeats this substitution on the result it is given.
                metric = metric.replace("@section@", ((RenravelActivityBase)getActivity()).getSectionName());
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
				e.printStackTrace();
			}
			
            Metric.recordMetric((RenravelActivityBase)getActivity(), metric);
        }

        // dismiss the loading overlay, if it is present
        ((KBWebActivity)getActivity()).dismissLoadingOverlay();
        // handle the onViewUpdated call with the param data
        ((KBWebActivity)getActivity()).onViewUpdated(
                    (HashMap)params );
    }


}
