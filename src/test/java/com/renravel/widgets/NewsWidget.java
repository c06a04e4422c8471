package com.renravel.widgets;

import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.IntentFilter;
import android.widget.RemoteViewsService;

import com.renravel.snowreport.LoadingScreenActivity;
import com.renravel.snowreport.R;

/**
 * A news list widget of the app, as a caller of the widget library writes it: its action names, the
 * provider, the update service and its receiver, and the configure activity. The widget shows the
 * content list "News" (layout: a list, its empty view, a refresh button and an "updating" overlay).
 */
public final class NewsWidget {

	public static final String LIST = "News";
	static final String PREFIX = "com.renravel.snowreport.widget.";

	private NewsWidget() {
	}

	public static class Vars implements VarUtil {
		public String getAutoUpdateActionTag() { return PREFIX + "AUTO_UPDATE"; }
		public String getFullUpdateActionTag() { return PREFIX + "FULL_UPDATE"; }
		public String getManualUpdateActionTag() { return PREFIX + "MANUAL_UPDATE"; }
		public String getAddProviderTag() { return PREFIX + "ADD_PROVIDER"; }
		public String getProviderClassTag() { return PREFIX + "provider_class"; }
		public String getProviderListTag() { return PREFIX + "provider_list"; }
		public String getListViewWidgetUpdateTag() { return PREFIX + "LISTVIEW_WIDGET_UPDATE"; }
		public String getListViewWidgetIDTag() { return PREFIX + "widget_id"; }
		public String getListViewWidgetIDsTag() { return PREFIX + "widget_ids"; }
		public String getListViewWidgetListNameTag() { return PREFIX + "widget_list"; }
		public String getListToUpdateTag() { return PREFIX + "list_to_update"; }
		public String getClickExtraTag() { return PREFIX + "click_digest"; }
	}

	/** The widget's list items come from this service (the caller's factory reads the widget database). */
	public static class ListService extends RemoteViewsService {
		@Override
		public RemoteViewsFactory onGetViewFactory(android.content.Intent intent) {
			return null;
		}
	}

	public static class Provider extends ListViewWidgetProvider {
		public int getLayoutId() { return R.layout.chooseresorts; }
		public int getOverlayId() { return R.id.loading; }
		public int getListViewId() { return R.id.regionList; }
		public int getEmptyViewId() { return R.id.header; }
		public String getListClickAction() { return PREFIX + "LIST_CLICK"; }
		public String getRefreshBtnClickAction() { return PREFIX + "REFRESH_CLICK"; }
		public int getRefreshBtnId() { return R.id.done; }
		public String getListName() { return LIST; }
		public Class<?> getListRVServiceClass() { return ListService.class; }
		public String getMetricBaseName() { return "News"; }
		public Class<? extends ListViewWidgetProvider> getProviderClass() { return Provider.class; }
		public Class<?> getLoadingScreenClass() { return LoadingScreenActivity.class; }
		protected VarUtil getVarUtil() { return new Vars(); }
	}

	public static class UpdateService extends ContentUpdateService {
		protected VarUtil getVarUtil() { return new Vars(); }
	}

	/** The receiver of the update actions, handing them to the update service. */
	public static class UpdateReceiver extends ContentUpdateBCR {
		@Override
		public Class<?> getLRSClass() { return UpdateService.class; }

		/** What the caller's manifest declares for it. */
		public static void register(Context context) {
			Vars v = new Vars();
			IntentFilter filter = new IntentFilter();
			filter.addAction(v.getAutoUpdateActionTag());
			filter.addAction(v.getFullUpdateActionTag());
			filter.addAction(v.getManualUpdateActionTag());
			filter.addAction(v.getAddProviderTag());
			context.registerReceiver(new UpdateReceiver(), filter);
		}
	}

	public static class ConfigActivity extends WidgetConfigActivity {
		protected String getMetricBaseName() { return "News"; }
		protected int getLayoutId() { return R.layout.chooseresorts; }
		protected Class<? extends AppWidgetProvider> getWidgetProviderClass() { return Provider.class; }
		protected VarUtil getVarUtil() { return new Vars(); }
	}
}
