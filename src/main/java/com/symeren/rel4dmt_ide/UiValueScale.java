/*
 * Turns a vertical drag into a scale amount for the listener given at OnEnter; moves outside an
 * OnEnter and OnLeave pair are ignored.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Point;
import android.graphics.Rect;

class UiValueScale
	{
	boolean Controlling;
	Rect VscRect;
	ADocx Doc;
	TS RefTs,PrvTs;

	Listener TheListener;
	interface Listener 
		{
		abstract void OnScale(float Amount);
		}

	void OnEnter(Rect _VscRect,ADocx _Doc,Point DragBeg,Point DragEnd,Listener _Listener)
		{
		VscRect = _VscRect;
		Doc = _Doc;
		RefTs = Doc.RefTs();
		PrvTs = new TS(RefTs);
		Controlling = true;
		TheListener = _Listener;
		}
	void OnLeave(Point DragBeg,Point DragEnd)
		{
		if(!Controlling) return;
		Controlling = false;
		}
	void OnMove(Point DragBeg,Point DragEnd)
		{
		if(!Controlling) return;
		float Amount = (DragEnd.y - DragBeg.y);
		// Normalised by half the rect height: a 100 px drag in a 400 px tall rect gives 0.5.
		Amount /= VscRect.height()*0.5f;
		TheListener.OnScale(Amount);
		}
	}
