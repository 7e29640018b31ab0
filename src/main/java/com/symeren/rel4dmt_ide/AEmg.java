/*
 * EMG constants: the microvolt unit label, a ten-hour limit of 36000 seconds and a default hold
 * time.
 */
package com.symeren.rel4dmt_ide;

class AEmg
{
	static final String UnitStr = "㎶";
	static final int MaxSeconds = 10*60*60;
	static final int ExerDefaultHoldTime = 10;
}
