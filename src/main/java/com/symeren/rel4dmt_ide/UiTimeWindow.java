/*
 * Resizes the document's time window during a horizontal drag, always starting from the window
 * saved at OnEnter so successive moves do not compound.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeWindow
	{
	boolean Controlling;
	Rect HscRect;
	ADocx Doc;
	TS RefTs,PrvTs;

	void OnEnter(Rect _HscRect, ADocx _Doc,Point DragBeg,Point DragEnd)
		{
		HscRect = _HscRect;
		Doc = _Doc;
		RefTs = Doc.RefTs();
		PrvTs = new TS(RefTs);
		Controlling = true;
		}
	void OnLeave(Point DragBeg,Point DragEnd)
		{
		if(!Controlling) return;
		Controlling = false;
		}
	void OnMove(Point DragBeg,Point DragEnd)
		{
		if(!Controlling) return;
		float DeltaH = (DragEnd.x - DragBeg.x)*1.0f;
		// A 50 px drag across a 200 px wide rect gives 0.25, which is passed negated to
		// ScaleValue.
		float DeltaW = DeltaH / HscRect.width();

		RefTs.Window = TS.Window_Constrain(ADocx.ScaleValue(PrvTs.Window,-DeltaW));

		AViewIdex.This.App_OnChangeWindow(Doc);
		}
	}
