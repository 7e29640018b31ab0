/*
 * Shows an exercise's settings in a panel of buttons and edits them: two thresholds, hold time,
 * repeat count and interval, plus a progress row and, outside IdexMode, a GO/STOP button. OnDraw
 * first refreshes mRec and mDoc from the device when not in IdexMode, reformats only the strings
 * whose values changed, then lays out the rows. OnCmdDragEvent edits mDoc. A tap cycles the hold,
 * repeat or interval value, a drag scales a value from a snapshot taken at Down, and Cancel
 * restores that snapshot. mDoc.mDragCmd is shared between the two methods so OnDraw can highlight
 * the button being edited.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Exe1 extends AFragInfo
{
	/**
	 * All ids are positive, so OnDraw can tell buttons from plain labels, which keep Cmd at -1,
	 * with the test Cmd >= 0.
	 */
	final static int Cmd_LoStrThr= 40330001, Cmd_LoRlxThr= 40330002, Cmd_LoExeHld= 40330003, Cmd_LoRpt= 40330005, Cmd_LoDel= 40330006, Cmd_Start= 40330007;
	Pu2Recx mRec;
	Pu2Exe1 mDoc;
	/**
	 * mDocPrv holds the values at drag Down, as the base for scaling and the state restored on
	 * Cancel; mDocTxt holds the values last formatted into strings.
	 */
	private final Pu2Exe1 mDocPrv= new Pu2Exe1(null, 0), mDocTxt= new Pu2Exe1(null, 0);
	
	//String
	private String Cfg_StrThrStr= "", Cfg_RlxThrStr= "", Cfg_KeepTimeStr= "", Cfg_RptStr= "", Cfg_DelStr= "", Now_RptStr= "";
	private String UnitStr= "";
	private boolean UnitStrChanged;
	/**
	 * Reused for every cell, so Head plus a line break plus Body must fit in 128 chars, or put
	 * throws BufferOverflowException.
	 */
	private final CharBuffer cbDraw= CharBuffer.allocate(128);
	//Drag
	private boolean mDragMoving, mDragHorz;

	/**
	 * The casts throw ClassCastException unless the record is a Pu2Recx and the document a
	 * Pu2Exe1.
	 */
	AFragInfoPu2Exe1(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, 40330000);
		mRec= (Pu2Recx)_Rec;
		mDoc= (Pu2Exe1)_Doc;
	}

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		// OnDraw compares mDocTxt's fields against mDoc to decide which strings to rebuild.
		mDocTxt.Invalidate();
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if(Ctrl == this)
		{
			if(CtrlId == Cmd_Start)
			{
				if(!mDoc.IsRunning())
				{
					mDoc.Start(mRec);
					mDocTxt.Invalidate();
				}
				else
				{
					mDoc.Stop(mRec);
				}
			}
			// Every command from this fragment is reported as handled, even ids other than
			// Cmd_Start.
			return true;
		}
		return super.OnCommand(Ctrl, CtrlId);
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		if(AIdex.mSaving) return;
		if(!ADocx.IdexMode)
		{
			MyExecutor mExecutor= mActivity.mExecutor;
			Pux_Dev Pux= mExecutor.Pux_FromIdd(IDD);
			mRec.Update(Pux);
			mDoc.Update(mRec, Pux);
		}
		String _UnitStr= mRec.UnitStr();
		// The threshold strings carry the unit, so a unit change alone must force both to be
		// rebuilt.
		if(!_UnitStr.equals(UnitStr)) { UnitStr= _UnitStr; UnitStrChanged= true; }
		else UnitStrChanged= false;
		if(UnitStrChanged || mDocTxt.Cfg_StrThr != mDoc.Cfg_StrThr)
		{
			mDocTxt.Cfg_StrThr= mDoc.Cfg_StrThr;
			Cfg_StrThrStr= String.format("%d", mDocTxt.Cfg_StrThr)+UnitStr;
		}
		if(UnitStrChanged || mDocTxt.Cfg_RlxThr != mDoc.Cfg_RlxThr)
		{
			mDocTxt.Cfg_RlxThr= mDoc.Cfg_RlxThr;
			Cfg_RlxThrStr= String.format("%d", mDocTxt.Cfg_RlxThr)+UnitStr;
		}
		if(mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime)
		{
			mDocTxt.Cfg_KeepTime= mDoc.Cfg_KeepTime;
			Cfg_KeepTimeStr= String.format("%d seconds", mDocTxt.Cfg_KeepTime);
		}
		if(mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt)
		{
			mDocTxt.Cfg_Rpt= mDoc.Cfg_Rpt;
			Cfg_RptStr= String.format("%d times", mDocTxt.Cfg_Rpt);
		}
		if(mDocTxt.Cfg_Del != mDoc.Cfg_Del)
		{
			mDocTxt.Cfg_Del= mDoc.Cfg_Del;
			Cfg_DelStr= String.format("%d seconds", mDocTxt.Cfg_Del);
		}
		// Cfg_Rpt and Now_Rpt are packed into one int so that a change in either triggers a
		// rebuild, e.g. 5 and 3 give 503. The text caps the current count at the total, so Now_Rpt
		// 6 of 5 reads "5 / 5".
		if(mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt)
		{
			mDocTxt.Mix_Rpt= mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
			Now_RptStr= String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
		}
		
		// Five rows outside IdexMode, where the GO/STOP row is added, otherwise four.
		int
			NumRows= 4 + (!ADocx.IdexMode ? 1 : 0), //Row
			NumCols, //Col
			AvlW, AvlH //Row
			, RowH //Row
			, ColW //Col
			, l, t, r, b //Button
			, FillColor, TextColor //BtnColor
			, GaugeColor, GaugeWidth //Gauge
			, Cmd //Btn
		;
		Rect rc= mCtrlRectOut;
		int rw= rc.width(), rh= rc.height();
		int mw= GetGeneralMargin();
		AvlW= rw - mw * 2;
		int mh= GetGeneralMargin();
		AvlH= rh - mh * 2;
		// Each row gets 90% of an equal share, e.g. AvlH 500 over 5 rows gives 90.
		RowH= Math.round(AvlH / (float)NumRows * 0.9f);
		String Head, Body; //ColBtn
		float OldMaxTextS= ACtrlUtil.mButtonMaxTextSize;
		// The button text is capped at a quarter of the row height. The old static value is saved
		// and put back after the loop so other controls keep their size.
		ACtrlUtil.mButtonMaxTextSize= Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);
		for(int Row= 0; Row < NumRows; ++Row)
		{
			t= rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			b= t + RowH;
			if(Row == 0) NumCols= 2;
			else if(Row == 1) NumCols= 1;
			else if(Row == 2) NumCols= 2;
			else NumCols= 1;
			// A one-column row spans the full width, and each cell of a two-column row gets 45% of
			// AvlW.
			ColW= NumCols == 1 ? AvlW : Math.round(AvlW / (float)NumCols * 0.9f);
			for(int Col= 0; Col < NumCols; ++Col)
			{
				l= rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				r= l + ColW;
				Head= null;
				Body= null;
				Cmd= -1; FillColor= 0; TextColor= 0; GaugeColor= 0; GaugeWidth= 0;
				if(Row == 0)
				{
					if(Col == 0)
					{ Head= "Less than"; Body= Cfg_StrThrStr; Cmd= Cmd_LoStrThr; FillColor= mDoc.mDragCmd == Cmd_LoStrThr ? Utils.Lighten(Utils.Lighten(Color.RED)) : 0; }
					else
					{ Head= "Greater than"; Body= Cfg_RlxThrStr; Cmd= Cmd_LoRlxThr; FillColor= mDoc.mDragCmd == Cmd_LoRlxThr ? Utils.Lighten(Utils.Lighten(Color.RED)) : 0; }
				}
				else if(Row == 1)
				{
					if(Col == 0)
					{ Head= "Hold Time"; Body= Cfg_KeepTimeStr; Cmd= Cmd_LoExeHld; FillColor= mDoc.mDragCmd == Cmd_LoExeHld ? Utils.Lighten(Utils.Lighten(Color.RED)) : 0; }
				}
				else if(Row == 2)
				{
					if(Col == 0)
					{ Head= "Repeat"; Body= Cfg_RptStr; Cmd= Cmd_LoRpt; FillColor= mDoc.mDragCmd == Cmd_LoRpt ? Utils.Lighten(Utils.Lighten(Color.RED)) : 0; }
					else
					{ Head= "Interval"; Body= Cfg_DelStr; Cmd= Cmd_LoDel; FillColor= mDoc.mDragCmd == Cmd_LoDel ? Utils.Lighten(Utils.Lighten(Color.RED)) : 0; }
				}
				else if(Row == 3)
				{
					Head= null; Body= Now_RptStr; FillColor= 0;
					// During hold (step 1) the gauge fills by mExeHldOk over Cfg_KeepTime. During
					// the wait (step 2) it fills by the time elapsed since mExDelTime over Cfg_Del
					// seconds, e.g. ColW 300, Cfg_Del 4 and 2000 ms give 150. Both widths are
					// clamped to 0..ColW.
					if(mDoc.mExStep == 1)
					{ GaugeColor= Utils.Lighten(Color.GREEN); GaugeWidth= Utils.ConstrainI(0, ColW, Math.round(ColW * mDoc.mExeHldOk / mDoc.Cfg_KeepTime)); }
					else if(mDoc.mExStep == 2)
					{ GaugeColor= Color.LTGRAY; GaugeWidth= Utils.ConstrainI(0, ColW, (int)(System.currentTimeMillis() - mDoc.mExDelTime) * ColW / ((mDoc.Cfg_Del * 1000))); Body= "Wait..."; }
				}
				else if(Row == 4)
				{
					Head= null; Body= !mDoc.IsRunning() ? "GO" : "STOP"; Cmd= Cmd_Start; FillColor= mDoc.IsRunning() ? Utils.Lighten(Utils.Lighten(Color.RED)) : 0;
				}
				if(Head == null && Body == null) continue;
				
				if(FillColor == Color.LTGRAY) TextColor= Color.GRAY;
				((Buffer)cbDraw).clear();
				if(Head != null)
				{
					cbDraw.put(Head);
					if(Body != null) cbDraw.put("\r\n");
				}
				if(Body != null) cbDraw.put(Body);
				((Buffer)cbDraw).flip();
				if(Cmd >= 0)
				{
					// The button is drawn pressed (1.0f) while UiDown points at this control and
					// command.
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b,
						cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f,
						FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor,
						TextColor != 0 ? TextColor : ACtrlUtil.ButtonTextColor
					);
				}
				else if(GaugeWidth > 0)
				{
					// The gauge is the label's flat fill clipped at l + GaugeWidth. The flag is
					// cleared right after so later labels draw unclipped.
					ACtrlUtil.mButtonHintFlatClip= true;
					ACtrlUtil.mButtonHintFlatClipL= 0;
					ACtrlUtil.mButtonHintFlatClipR= l + GaugeWidth;
					ACtrlUtil.Label(c, p,
						l, t, r, b,
						cbDraw,
						GaugeColor != 0 ? GaugeColor : ACtrlUtil.LabelFlatColor,
						TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor
					);
					ACtrlUtil.mButtonHintFlatClip= false;
				}
				else
				{
					ACtrlUtil.Label(c, p,
						l, t, r, b,
						cbDraw,
						FillColor != 0 ? FillColor : ACtrlUtil.LabelFlatColor,
						TextColor != 0 ? TextColor : ACtrlUtil.LabelTextColor
					);
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize= OldMaxTextS;
	}

	@Override boolean OnCmdDragEvent(
		ACtrl.CmdDragEvent Evt
		, ACtrl Ctrl, int Cmd
		, Point DragBeg, Point DragEnd
	)
	{
		if(Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		// Set on every event so OnDraw highlights the active button, and cleared again on Up or
		// Cancel.
		mDoc.mDragCmd= Cmd;
		if(Evt == ACtrl.CmdDragEvent.Down)
		{
			mDocPrv.From(mDoc);
			mDragMoving= false;
		}
		else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
		{
			mDoc.mDragCmd= -1;
			if(Evt == ACtrl.CmdDragEvent.Cancel)
			{
				mDoc.From(mDocPrv);
			}
			else if(Cmd == Cmd_LoExeHld)
			{
				// A tap without movement steps the hold time 1→2→4→6→8→10→15→30→45→60→1. Other
				// values below 10 jump to 10 (3→10), 10..14 go to 15, 15..59 round down to a
				// multiple of 15 and add 15 (20→30), and 60 or more wraps to 1.
				if(!mDragMoving)
				{
					int Hld= mDoc.Cfg_KeepTime;
					if(Hld < 10)
					{
						switch(Hld)
						{
							case 1: Hld= 2; break;
							case 2: Hld= 4; break;
							case 4: Hld= 6; break;
							case 6: Hld= 8; break;
							default: Hld= 10; break;
						}
					}
					else if(Hld < 15)
					{
						Hld= 15;
					}
					else if(Hld < 60)
					{
						Hld= Hld / 15 * 15 + 15;
					}
					else
					{
						Hld= 1;
					}
					mDoc.Cfg_KeepTime= Hld;
				}
			}
			else if(Cmd == Cmd_LoRpt)
			{
				if(!mDragMoving)
				{
					// A tap cycles 1..10 and wraps back to 1; the interval tap below works the
					// same way.
					++mDoc.Cfg_Rpt;
					if(mDoc.Cfg_Rpt > 10) mDoc.Cfg_Rpt= 1;
				}
			}
			else if(Cmd == Cmd_LoDel)
			{
				if(!mDragMoving)
				{
					++mDoc.Cfg_Del;
					if(mDoc.Cfg_Del > 10) mDoc.Cfg_Del= 1;
				}
			}
		}
		else if(Evt == ACtrl.CmdDragEvent.Move)
		{
			int DeltaX= DragEnd.x - DragBeg.x;
			int DeltaY= DragEnd.y - DragBeg.y;
			if(!mDragMoving)
			{
				// Moves under 10 UI-scaled pixels on the dominant axis change nothing. Once
				// passed, that axis is kept for the rest of the drag.
				float AbsX= Math.abs(DeltaX), AbsY= Math.abs(DeltaY), Allow= mWindow.mUiScale * 10;
				if(AbsX >= AbsY)
				{
					if(AbsX >= Allow)
					{
						mDragMoving= true;
						mDragHorz= true;
					}
				}
				else
				{
					if(AbsY >= Allow)
					{
						mDragMoving= true;
						mDragHorz= false;
					}
				}
				if(!mDragMoving) return false;
			}
			// Right or up is positive, since screen y grows downward, and half the control width
			// maps to 1.0. Every move scales from the Down snapshot, so steps don't accumulate.
			float Amount= (mDragHorz ? DeltaX : -DeltaY) / (mCtrlRect.width() * 0.5f);
			if(Cmd == Cmd_LoStrThr)
			{
				mDoc.Cfg_StrThr= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_StrThr, Amount));
				// Thresholds are kept in -100..100, hold time in 1..60 seconds, and repeat and
				// interval in 1..10.
				mDoc.Cfg_StrThr= Utils.ConstrainI(-100, 100, mDoc.Cfg_StrThr);
			}
			else if(Cmd == Cmd_LoRlxThr)
			{
				mDoc.Cfg_RlxThr= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_RlxThr, Amount));
				mDoc.Cfg_RlxThr= Utils.ConstrainI(-100, 100, mDoc.Cfg_RlxThr);
			}
			else if(Cmd == Cmd_LoExeHld)
			{
				mDoc.Cfg_KeepTime= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
				mDoc.Cfg_KeepTime= Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
			}
			else if(Cmd == Cmd_LoRpt)
			{
				mDoc.Cfg_Rpt= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
				mDoc.Cfg_Rpt= Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
			}
			else if(Cmd == Cmd_LoDel)
			{
				mDoc.Cfg_Del= Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
				mDoc.Cfg_Del= Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
			}
		}
		return false;
	}
}
