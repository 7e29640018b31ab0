/*
 * Drags one endpoint of the document's RangeX..RangeY. OnEnter chooses which endpoint, OnMove
 * rewrites it in the document's own TS in place, and OnLeave reports the change once. OnMove and
 * OnLeave do nothing while Controlling is false.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Point;
import android.graphics.Rect;

class UiRangePicker
{
	boolean		Controlling;
	boolean		PickingBegin;
	
	ADocx		Doc;
	TS			RefTs;
	TS			PrvTs;
	Rect		RngRect;
	
	void	OnEnter					(Rect _RngRect, ADocx _Doc, Point DragBeg, Point DragEnd)
	{
		RngRect		= _RngRect;
		Doc				= _Doc;
		
		RefTs 			= Doc.RefTs();
		PrvTs			= new TS(RefTs);
		
		float	RangeXInPixels	= 0;
		float	RangeYInPixels	= 0;
		
		RangeXInPixels	= UiProcessor.SecondsToPixels(RefTs, Doc.mMatchingRec.TotalSeconds(), RefTs.RangeX, RngRect, false) - RngRect.left;
		RangeYInPixels	= UiProcessor.SecondsToPixels(RefTs, Doc.mMatchingRec.TotalSeconds(), RefTs.RangeY, RngRect, false) - RngRect.left;
		
		int		NowInPixels = DragBeg.x - RngRect.left;		
		int		Beg2		= Utils.ConstrainI(0, RngRect.width(), Math.round(RangeXInPixels));
		int		End2		= Utils.ConstrainI(0, RngRect.width(), Math.round(RangeYInPixels));
		
		// An empty range chooses by side: a touch at or left of it moves the begin. Otherwise the
		// nearer endpoint wins, and a tie goes to the begin; with Beg2 100, End2 300 and a touch
		// at 180, 80 <= 120 picks the begin.
		if (RefTs.RangeX == RefTs.RangeY)
		{
			PickingBegin = (NowInPixels <= Beg2);
		}
		else
		{
			PickingBegin = (Math.abs(Beg2 - NowInPixels) <= Math.abs(End2 - NowInPixels));
		}
		Controlling = true;
	}
	
	void	OnLeave					(Point DragBeg, Point DragEnd)
	{
		if (!Controlling)
		{
			return;
		}		
		AViewIdex.This.App_OnChangeRange(Doc);		
		Controlling = false;
	}
	
	void	OnMove					(Point DragBeg, Point DragEnd)
	{
		if (!Controlling)
		{
			return;
		}
		// 这里要精确，不能带偏移
		float New = UiProcessor.PixelsToSeconds(RefTs, Doc.mMatchingRec.TotalSeconds(), DragEnd.x, RngRect, true);
		// Moving one endpoint past the other drags the other along, so RangeX <= RangeY holds
		// after each move.
		if (PickingBegin)
		{
			RefTs.RangeX = TS.Range_Encode(New, Doc.mMatchingRec.TotalSeconds(), true);
			if (RefTs.RangeY < RefTs.RangeX)
			{
				RefTs.RangeY = RefTs.RangeX;
			}
		}
		else
		{
			RefTs.RangeY = TS.Range_Encode(New, Doc.mMatchingRec.TotalSeconds(), false);
			if (RefTs.RangeX > RefTs.RangeY)
			{
				RefTs.RangeX = RefTs.RangeY;
			}
		}
	}
}
