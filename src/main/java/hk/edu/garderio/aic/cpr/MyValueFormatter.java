/*
 * Turns chart values into text with at most two decimals, ignoring the entry, data set and
 * viewport arguments.
 */
package hk.edu.garderio.aic.cpr;

import java.text.DecimalFormat;

import com.github.mikephil.charting.data.Entry;

import com.github.mikephil.charting.formatter.ValueFormatter;

import com.github.mikephil.charting.utils.ViewPortHandler;

public class MyValueFormatter implements ValueFormatter {

	private DecimalFormat mFormat;

	public MyValueFormatter() {
		// Optional digits drop trailing zeros, so 3.10 prints as 3.1 and 4.0 as 4.
		mFormat = new DecimalFormat("#.##"); // up to two decimals
	}

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		return mFormat.format(value);
	}
}
