/*
 * Turns a horizontal drag into time scrolling: OnEnter snapshots the document's time state and the
 * time under the drag start, each OnMove recomputes the live Scroll from that snapshot and
 * notifies the app, and OnLeave ends the gesture.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Point;
import android.graphics.Rect;

class UiTimeScroll
	{
	boolean Controlling;
	Rect UniRect;
	ADocx Doc;
	TS RefTs,PrvTs;
	float TouchBegTime;

	void OnEnter(Rect _UniRect, ADocx _Doc,Point DragBeg,Point DragEnd)
		{
		UniRect = _UniRect;
		Doc = _Doc;
		RefTs = Doc.RefTs();
		PrvTs = new TS(RefTs);
		Controlling = true;

		PrvTs.Scroll = TS.Range_Decode(PrvTs.Scroll,Doc.mMatchingRec.TotalSeconds());
		TouchBegTime = UiProcessor.PixelsToSeconds(PrvTs,Doc.mMatchingRec.TotalSeconds(),DragBeg.x,UniRect,false);
		}
	void OnLeave(Point DragBeg,Point DragEnd)
		{
		if(!Controlling) return;
		Controlling = false;
		}
	void OnMove(Point DragBeg,Point DragEnd)
		{
		if(!Controlling) return;
		float DeltaH = DragEnd.x - DragBeg.x;

		TS RefTs = Doc.RefTs();
		// Doubling the horizontal offset makes the view scroll twice the time the finger covers.
		float TouchEndTime = UiProcessor.PixelsToSeconds(PrvTs,Doc.mMatchingRec.TotalSeconds(),DragBeg.x+2*DeltaH,UniRect,false);
		RefTs.Scroll = PrvTs.Scroll - (TouchEndTime - TouchBegTime);
		RefTs.Scroll = TS.Range_Encode(RefTs.Scroll,Doc.mMatchingRec.TotalSeconds(),false);

		AViewIdex.This.App_OnChangeScroll(Doc);
		}
	}
