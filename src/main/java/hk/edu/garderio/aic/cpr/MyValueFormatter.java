package hk.edu.garderio.aic.cpr;

import java.text.DecimalFormat;

import m2.o_2;

import n2.f_2;

import s2.g_2;

public class MyValueFormatter implements f_2 {

	private DecimalFormat mFormat;

	public MyValueFormatter() {
		// "#.##" drops trailing zeros, so 3.10 shows as 3.1 and 2.0 as 2.
		mFormat = new DecimalFormat("#.##"); // up to two decimals
	}

	@Override
	public String getFormattedValue(float value, o_2 yAxis, int ent, g_2 vh) {
		return mFormat.format(value);
	}
}
