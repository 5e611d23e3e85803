package com.allaria.doss2014.bang.WheelView;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {

    /** @return the wheel cells count */
    int getItemsCount();

    /** @return the wheel cells max length (in symbols) */
    int getMaximumLength();

    /**
     * Returns the value for cell with specified index
     * @param index the item index
     * @return the value or null if item values are not defined
     */
    String getItem(int index);
}
