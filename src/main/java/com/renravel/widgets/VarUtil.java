/*
 * Supplies the action and extra-key strings that ContentUpdateService and ListViewWidgetProvider
 * exchange in their broadcasts.
 */
package com.renravel.widgets;

public interface VarUtil
{
    public String getAutoUpdateActionTag();
    public String getFullUpdateActionTag();
    public String getManualUpdateActionTag();
    public String getAddProviderTag();
    public String getProviderClassTag();
    public String getProviderListTag();
    public String getListViewWidgetUpdateTag();
    public String getListViewWidgetIDTag();
    public String getListViewWidgetIDsTag();
    public String getListViewWidgetListNameTag();
    public String getListToUpdateTag();
    public String getClickExtraTag();
}
