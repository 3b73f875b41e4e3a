/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.data;

import java.util.List;

/**
 * What a LineChart shows: the x-axis labels, one per index, and the data sets.
 */
public class LineData {

    private final List<String> mXVals;
    private final List<LineDataSet> mDataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        mXVals = xVals;
        mDataSets = dataSets;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}
