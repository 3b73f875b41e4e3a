/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.components;

/**
 * An axis: labels along one side of the chart and, optionally, a grid line at each label.
 */
public abstract class AxisBase extends ComponentBase {

    private boolean mDrawGridLines = true;

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }
}
