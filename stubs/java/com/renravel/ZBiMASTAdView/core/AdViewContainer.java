// Stand-in for the ZBiMASTAdView ad SDK (renamed mOcean MAST SDK, not published anywhere):
// core.AdViewContainer, the view group an ad is shown in, with its display state.
package com.renravel.ZBiMASTAdView.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdViewContainer extends FrameLayout {

    public enum ViewState {
        DEFAULT,
        EXPANDED,
        HIDDEN
    }

    private ViewState viewState = ViewState.DEFAULT;

    public AdViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewState getViewState() {
        return viewState;
    }

    protected void setViewState(ViewState viewState) {
        this.viewState = viewState;
    }
}
