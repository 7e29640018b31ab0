/*
 * Constants: a unit suffix, a 36000-second limit, a maximum value and a default hold time.
 */
package com.symeren.rel4dmt_ide;

class APu2
{
	static final String UnitStr = "\u339cHg";
	static final int MaxSeconds = 3600*10;
	static final int MaxValue = 400;
	static final int ExerDefaultHoldTime = 10;
}
