/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.components;

/**
 * The axis under the chart, labelled with the data's x values.
 */
public class XAxis extends AxisBase {

    private boolean mAvoidFirstLastClipping = false;

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }

    /**
     * When enabled, labels at the edges are moved inwards so that they are not cut off.
     */
    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }
}
