/*
 * Draws a fixed-rectangle text control, as a button when the instance is an AButton and as a label
 * otherwise, after registering it through Ctrl_AddToCommands.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

class AText extends ACtrl {
	// ===============================================================
	// construction
	// ===============================================================
	AText(MainActivity Activity, int CtrlId, String Text, int l, int t, int r, int b) {
		super(Activity, CtrlId);
		mCtrlText = Text;
		mCtrlRect.set(l, t, r, b);
	}
	
	// ===============================================================
	// drawing
	// ===============================================================
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		Ctrl_AddToCommands(UiRoot);
		
		// gather draw params
		Rect rc = mCtrlRectOut;
		
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// The shared static cap is lowered to the smallest of its current value, the UI maximum
		// and this control's size for this draw only, and restored afterwards so later controls
		// see the previous cap.
		ACtrlUtil.mButtonMaxTextSize = Math.min(OldMaxTextS, Math.min(ACtrlUtil.UiButtonMaxTextSize, mCtrlTextSize));
		// draw the text
		if (this instanceof AButton) {
			// The pressed look (1) is used only while this control is the one held in UiDown.
			ACtrlUtil.Button(c, p, rc.left, rc.top, rc.right, rc.bottom, mCtrlText,
				Ctrl_IsUi(UiDown, this, mCtrlId, true) ? 1f : 0f);
		} else {
			// Only an ALabel gets the flat button background; other non-button texts pass 0.
			ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, mCtrlText,
				(this instanceof ALabel) ? ACtrlUtil.ButtonFlatColor : 0, mCtrlFgColor);
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}
}
