/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * A labelled list of entries that the chart draws or leaves out.
 */
public abstract class DataSet<T extends Entry> {

    private final List<T> mYVals;
    private final String mLabel;
    private boolean mVisible = true;
    private boolean mDrawValues = true;

    public DataSet(List<T> yVals, String label) {
        mYVals = yVals;
        mLabel = label;
    }

    public List<T> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    /**
     * Whether each point's value is written next to it.
     */
    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
