/*
 * Stand-in for MPAndroidChart 2.x, written for this project: only what the CPR trainer's chart uses.
 */
package com.github.mikephil.charting.components;

/**
 * A value axis on the left or right of the chart.
 */
public class YAxis extends AxisBase {
}
