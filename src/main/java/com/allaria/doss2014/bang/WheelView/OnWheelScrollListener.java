package com.allaria.doss2014.bang.WheelView;

/**
 * Notified when a wheel begins and ends scrolling; each callback receives that wheel.
 */
public interface OnWheelScrollListener {
    /** Callback method to be invoked when scrolling started.*/
    void onScrollingStarted(WheelView wheel);
    /** Callback method to be invoked when scrolling ended.*/
    void onScrollingFinished(WheelView wheel);
}
