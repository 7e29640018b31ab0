/*
 * AText whose constructor only sets the control background to dark gray.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Color;

class ALabel extends AText
{
	ALabel(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b)
	{
		super(Activity, CtrlId, Text, l, t, r, b);
		mCtrlBgColor = Color.DKGRAY;
	}
}
