package com.draritix.dmmapreaderforandroid.adv;

/**
 * An interface which a custom indicator implement to work with ViewFlow
 * 
 * @see ViewFlow
 *
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

    /**
     * The method is used by ViewFlow to set the reference to itselfs.
     * 
     * @param view
     */
    public void setViewFlow(ViewFlow view);

    /**
     * The method is called by ViewFlow when it is scrolling.
     * 
     * @param h
     * @param v
     * @param oldh
     * @param oldv
     */
    public void onScrolled(int h, int v, int oldh, int oldv);

}
