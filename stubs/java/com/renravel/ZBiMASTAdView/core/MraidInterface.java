// Stand-in for the ZBiMASTAdView ad SDK (renamed mOcean MAST SDK, not published anywhere):
// core.MraidInterface, the MRAID state and placement type of the ad shown in a view.
package com.renravel.ZBiMASTAdView.core;

public class MraidInterface {

    public enum STATES {
        LOADING,
        DEFAULT,
        EXPANDED,
        HIDDEN
    }

    public enum PLACEMENT_TYPES {
        INLINE,
        INTERSTITIAL
    }

    private STATES state = STATES.LOADING;
    private PLACEMENT_TYPES placementType = PLACEMENT_TYPES.INLINE;

    public STATES getState() {
        return state;
    }

    public void setState(STATES state) {
        this.state = state;
    }

    public PLACEMENT_TYPES getPlacementType() {
        return placementType;
    }

    public void setPlacementType(PLACEMENT_TYPES placementType) {
        this.placementType = placementType;
    }
}
