/*
 * Handles a drag that sets the document's single Select position. OnEnter binds the rect and the
 * document's TS, OnMove writes the position under DragEnd.x, and OnLeave notifies the app once.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Point;
import android.graphics.Rect;

class UiSelectPicker
{
	TS			RefTs;
	TS			PrvTs;
	Rect		RngRect;
	
	boolean		Controlling;
	
	ADocx		Doc;
	
	void	OnEnter					(Rect _RngRect, ADocx _Doc, Point DragBeg, Point DragEnd)
	{
		RngRect		= _RngRect;
		
		Doc			= _Doc;
		RefTs		= Doc.RefTs();
		PrvTs		= new TS(RefTs);
		Controlling = true;
	}
	
	void	OnLeave					(Point DragBeg, Point DragEnd)
	{
		if (!Controlling)
		{
			return;
		}
		AViewIdex.This.App_OnChangeSelect(Doc);		
		Controlling = false;
	}
	
	void	OnMove					(Point DragBeg, Point DragEnd)
	{
		if (!Controlling)
		{
			return;
		}
		// The Safe conversion clamps the time to the record's length before encoding.
		float New = UiProcessor.PixelsToSeconds(RefTs, Doc.mMatchingRec.TotalSeconds(), DragEnd.x, RngRect, true);
		RefTs.Select = TS.Range_Encode(New, Doc.mMatchingRec.TotalSeconds(), false);
	}
}
