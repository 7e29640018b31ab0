/*
 * Draws an exercise panel for one monitored sensor, with cells for the above and below angle
 * limits, hold time, repeat count, interval, run progress and a GO/STOP button. Outside IdexMode,
 * OnDraw first pulls live data into mRec and mDoc. It then rebuilds the cached texts whose values
 * changed and lays the cells out on a row and column grid. OnCmdDragEvent edits mDoc's settings. A
 * tap steps or toggles a value, and a drag sets it from the snapshot mDocPrv taken on Down.
 * OnCommand starts or stops the run.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonExer extends AFragInfo
{
	/**
	 * Casts _Rec to MonRecx and _Doc to MonExer, so callers must pass those types or the cast
	 * throws ClassCastException.
	 */
	AFragInfoMonExer
	(
		MainActivity Activity,
		ARecx _Rec,
		ADocx _Doc
	)
	{
		super(Activity, 10330000);
		mRec = (MonRecx) _Rec;
		mDoc = (MonExer) _Doc;
	}

	///

	final static int Cmd_LoAboveVal = 10330001;
	/**
	 * These ids come back as Cmd through CmdButton. OnCmdDragEvent handles the five Lo ids, and
	 * OnCommand handles Cmd_Start.
	 */
	final static int Cmd_LoBelowVal = 10330002;
	final static int Cmd_LoKeepTime = 10330003;
	final static int Cmd_LoRpt      = 10330004;
	final static int Cmd_LoDel      = 10330005;
	final static int Cmd_Start      = 10330006;

	MonRecx mRec;
	MonExer mDoc;
	/**
	 * Snapshot of mDoc taken on drag Down. Move events compute each value from this start point,
	 * and Cancel copies it back.
	 */
	private final MonExer mDocPrv = new MonExer(null, 0);
	/**
	 * Holds the values last formatted into the Cfg_ and Now_ strings. OnDraw compares them with
	 * mDoc and reformats only the ones that differ.
	 */
	private final MonExer mDocTxt = new MonExer(null, 0);

	// Texts
	private String Cfg_AboveValStr = "";
	/**
	 * Each string is cached and rebuilt in OnDraw only when its value in mDocTxt no longer matches
	 * mDoc.
	 */
	private String Cfg_BelowValStr = "";
	private String Cfg_KeepTimeStr = "";
	private String Cfg_RptStr      = "";
	private String Cfg_DelStr      = "";
	private String Now_RptStr      = "";

	// Dragging
	private boolean mDragMoving;
	/**
	 * mDragMoving becomes true once the drag passes the move threshold, and from then on release
	 * does not act as a tap. mDragHorz fixes the axis for the rest of that drag.
	 */
	private boolean mDragHorz;

	///

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);

		// Invalidated so the first draw rebuilds every cached text.
		mDocTxt.Invalidate();
	}

	///

	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if(Ctrl==this)
		{
			switch(CtrlId)
			{
				case Cmd_Start:
				{
					// The same command toggles the run: it starts when idle and stops when
					// running.
					if(!mDoc.IsRunning())
					{ // Start

						// Invalidate Texts
						mDocTxt.Invalidate();

						// The texts are invalidated before the start so the new run's progress
						// text is rebuilt.
						mDoc.Start(mRec);
					}
					else
					{ // Stop
						mDoc.Stop(mRec);
					}
				}
				break;

				default:
				break;
			}

			// Returns true for any id once the control is this fragment, including ids it does not
			// handle.
			return true;
		}

		return super.OnCommand(Ctrl, CtrlId);
	}

	///

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		///
		// Saving?
		///

		if(AIdex.mSaving)
			return;

		///
		// Mon
		///

		if(!ADocx.IdexMode)
		{
			// Outside IdexMode, live device data is fetched by IDD on every frame.
			Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);

			mRec.Update(Mon, false, 0);
			// mRec is refreshed before mDoc, because mDoc updates from mRec.
			mDoc.Update(mRec);
		}

		///
		// Doc Texts : Config

		if(mDocTxt.Cfg_AboveVal!=mDoc.Cfg_AboveVal)
			Cfg_AboveValStr = "  "+String.format("%d", mDocTxt.Cfg_AboveVal=mDoc.Cfg_AboveVal)+"˚";

		if(mDocTxt.Cfg_BelowVal!=mDoc.Cfg_BelowVal)
			Cfg_BelowValStr = "  "+String.format("%d", mDocTxt.Cfg_BelowVal=mDoc.Cfg_BelowVal)+"˚";

		if(mDocTxt.Cfg_KeepTime!=mDoc.Cfg_KeepTime)
			Cfg_KeepTimeStr = String.format("%d seconds", mDocTxt.Cfg_KeepTime=mDoc.Cfg_KeepTime);

		if(mDocTxt.Cfg_Rpt!=mDoc.Cfg_Rpt)
			Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt=mDoc.Cfg_Rpt);

		if(mDocTxt.Cfg_Del!=mDoc.Cfg_Del)
			Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del=mDoc.Cfg_Del);

		// Mix_Rpt packs both counts into one int; for example, Cfg_Rpt 5 and Now_Rpt 3 give 503.
		// The pair stays distinct while Now_Rpt is below 100. The shown count is capped at
		// Cfg_Rpt, so Now_Rpt 6 of 5 shows "5 / 5".
		if(mDocTxt.Mix_Rpt!=(mDoc.Cfg_Rpt*100+mDoc.Now_Rpt))
		{
			Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
			mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;
		}

		///
		// Calculate Layout
		///

		int NumRows = 4+(ADocx.IdexMode?0:1);

		Rect rc = mCtrlRectOut;

		int rw = rc.width();
		int rh = rc.height();

		int mw = GetGeneralMargin();
		int AvlW = rw-mw*2;
		int mh = GetGeneralMargin();
		int AvlH = rh-mh*2;

		// Each row gets 90% of an even share of the height; for example, AvlH 500 over 5 rows
		// gives 90.
		int RowH = Math.round(AvlH/(float) NumRows*0.9f);

		///
		// Set Max Text Size
		///

		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// The text size cap is a static shared with other drawing code. It is saved here and put
		// back at the end of OnDraw, with no return in between.
		ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH*0.25f);

/////////////////////////////////////////////////////////////////////////////////

		///
		// Each row
		///

		for(int Row=0; Row<NumRows; Row++)
		{
			///
			// Top & Bottom
			///

			int t = rc.top+mh+Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			int b = t+RowH;

			///
			// Each item
			///

			int NumCols =
				(Row==0)?2:
				(Row==1)?1:
				(Row==2)?2:
				(Row==3)?1:
				(Row==4)?1:
				4;

			// A single column takes the full width; otherwise each column gets 90% of an even
			// share.
			int ColW =
				(NumCols==1)?AvlW:
				Math.round(AvlW/(float) NumCols*0.9f);

			int l, r;
			String Head;
			String Body;
			int Cmd, FillColor, TextColor, GaugeColor, GaugeWidth;
			// The highlight fill marks the cell being dragged, and also the STOP button while
			// running.
			int AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));

			for(int Col=0; Col<NumCols; Col++)
			{
				///
				// Left & Right
				///

				l = rc.left+mw+Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				r = l+ColW;

				///
				// Ui
				///

				Head = null;
				// All cell fields are reset per cell so values from the previous column do not
				// carry over.
				Body = null;
				Cmd = -1;
				FillColor = 0;
				TextColor = 0;
				GaugeColor = 0;
				GaugeWidth = 0;

				///
				// Each Row
				///

				if(/*****************/ Row==0)
				{ // Detection Angle

					if(Col==0)
					{
						Head = "Above";
						Body = Cfg_AboveValStr;
						Cmd = Cmd_LoAboveVal;
						// The fill is the highlight while dragging this cell, 0xFFCCCCCC grey when
						// Above is disabled, and 0 otherwise, which means the default fill.
						FillColor = (mDoc.mDragCmd==Cmd_LoAboveVal)?AcFillColor:(mDoc.Cfg_AboveEnb?0:0xFFCCCCCC);
					}
					else
					{
						Body = Cfg_BelowValStr;
						Cmd = Cmd_LoBelowVal;
						FillColor = (mDoc.mDragCmd==Cmd_LoBelowVal)?AcFillColor:(mDoc.Cfg_BelowEnb?0:0xFFCCCCCC);
						Head = "Below";
					}
				}
				else if(Row==1)
				{ // Min KeepTime

					if(Col==0)
					{
						Body = Cfg_KeepTimeStr;
						Cmd = Cmd_LoKeepTime;
						FillColor = (mDoc.mDragCmd==Cmd_LoKeepTime)?AcFillColor:0;
						Head = "Hold Time";
					}

				}
				else if(Row==2)
				{ // Repeat

					if(Col==0)
					{
						Head = "Repeat";
						Body = Cfg_RptStr;
						Cmd = Cmd_LoRpt;
						if(mDoc.mDragCmd==Cmd_LoRpt)
							FillColor = AcFillColor;
					}
					else
					{
						Head = "Interval";
						Body = Cfg_DelStr;
						Cmd = Cmd_LoDel;
						if(mDoc.mDragCmd==Cmd_LoDel)
							FillColor = AcFillColor;
					}
				}
				else if(Row==3)
				{ // Now_Rpt

					Head = null;
					Body = Now_RptStr;
					FillColor = 0;
					if(mDoc.mExStep==1)
					{
						GaugeColor = Utils.Lighten(0xFF00FF00);
						// During step 1 the gauge grows with mSecOk over Cfg_KeepTime; for
						// example, ColW 200, mSecOk 3 and KeepTime 6 give 100.
						GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(ColW*mDoc.mSecOk/mDoc.Cfg_KeepTime));
					}
					else if(mDoc.mExStep==2)
					{
						GaugeColor = 0xFFCCCCCC;
						// During step 2 the gauge tracks milliseconds since mExDelTime over
						// Cfg_Del seconds; for example, 1000 ms with Cfg_Del 4 and ColW 200 gives
						// 1000*200/4000 = 50.
						GaugeWidth = Utils.ConstrainI(0, ColW, (int) (System.currentTimeMillis()-mDoc.mExDelTime)*ColW/(mDoc.Cfg_Del*1000));
						Body = "Wait...";
					}
				}
				else if(Row==4)
				{ // Start/Stop

					Head = null;
					Body = mDoc.IsRunning()?"STOP":"GO";
					Cmd = Cmd_Start;
					if(mDoc.IsRunning())
						FillColor = AcFillColor;
				}

				///
				// Button
				///

				if(Head!=null||Body!=null)
				{
					// A grey fill also gets grey text.
					if(FillColor==0xFFCCCCCC)
						TextColor = 0xFF888888;

					((Buffer) cbDraw).clear();
					// Builds "Head\r\nBody" in the reused buffer, and flip exposes only what was
					// written. Text over 128 chars would throw BufferOverflowException.
					if(Head!=null)
					{
						cbDraw.put(Head);
						if(Body!=null)
							cbDraw.put("\r\n");
					}
					if(Body!=null)
						cbDraw.put(Body);
					((Buffer) cbDraw).flip();

					if(Cmd>=0)
					{
						ACtrlUtil.CmdButton(
							c, p, UiRoot, this,
							Cmd,
							l, t, r, b,
							cbDraw,
							Ctrl_IsUi(UiDown, this, Cmd, true)?1:0,
							(FillColor!=0)?FillColor:ACtrlUtil.ButtonFlatColor,
							ACtrlUtil.ButtonShadowColor,
							(TextColor!=0)?TextColor:ACtrlUtil.ButtonTextColor
						);
					}
					else if(GaugeWidth>0)
					{
						// The clip limits the gauge colour to the span from l to l+GaugeWidth. The
						// flag is cleared right after so later labels draw unclipped.
						ACtrlUtil.mButtonHintFlatClip = true;
						ACtrlUtil.mButtonHintFlatClipL = 0;
						ACtrlUtil.mButtonHintFlatClipR = l+GaugeWidth;
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (GaugeColor!=0)?GaugeColor:ACtrlUtil.LabelFlatColor, (TextColor!=0)?TextColor:ACtrlUtil.LabelTextColor);
						ACtrlUtil.mButtonHintFlatClip = false;
					}
					else
					{
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (FillColor!=0)?FillColor:ACtrlUtil.LabelFlatColor, (TextColor!=0)?TextColor:ACtrlUtil.LabelTextColor);
					}
				}
			}
		}

		///
		// Restore Max Text Size
		///

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	///

	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	///

	private static float SignedSquare(float Val)
	{
		// Squares the value but keeps its sign, so -3 gives -9. Small drags change little and long
		// drags change fast.
		return (Val<0)?-(Val*Val):(Val*Val);
	}

	///

	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		if(Ctrl!=this)
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

		// Records the dragged command so OnDraw highlights its cell. Up and Cancel reset it to -1.
		mDoc.mDragCmd = Cmd;

		if(Evt==ACtrl.CmdDragEvent.Down)
		{
			mDocPrv.From(mDoc);
			mDragMoving = false;
		}
		else if(Evt==ACtrl.CmdDragEvent.Up||Evt==ACtrl.CmdDragEvent.Cancel)
		{
			mDoc.mDragCmd = -1;

			if(Evt==ACtrl.CmdDragEvent.Cancel)
			{
				// Cancel restores every setting from the Down snapshot.
				mDoc.From(mDocPrv);
			}
			else if(Cmd==Cmd_LoAboveVal)
			{ // Above Enable

				if(!mDragMoving)
				{
					// A tap toggles Above. If that leaves both limits disabled, Below is turned
					// back on, so at least one limit stays enabled.
					if(!(mDoc.Cfg_AboveEnb=!mDoc.Cfg_AboveEnb)&&!mDoc.Cfg_BelowEnb)
						mDoc.Cfg_BelowEnb = true;
				}
			}
			else if(Cmd==Cmd_LoBelowVal)
			{ // Below Enable

				if(!mDragMoving)
				{
					// Mirrors the Above case, so disabling Below with Above already off re-enables
					// Above.
					if(!(mDoc.Cfg_BelowEnb=!mDoc.Cfg_BelowEnb)&&!mDoc.Cfg_AboveEnb)
						mDoc.Cfg_AboveEnb = true;
				}
			}
			else if(Cmd==Cmd_LoKeepTime)
			{ // Min KeepTime : 1, 2, 4, 6, 8, 10, 15, 30, 45, 60, 1

				if(!mDragMoving)
				{
					int Hld = mDoc.Cfg_KeepTime;

					// Steps 1→2→4→6→8→10→15→30→45→60→1. Other values under 10 jump to 10, and 10
					// to 14 go to 15. Values from 15 to 59 go to the next multiple of 15, for
					// example 20 to 30, and 60 or more wraps to 1.
					Hld =
					(Hld<10)? (
						(Hld==4)?6:
						(Hld==6)?8:
						(Hld==1)?2:
						(Hld==2)?4:
						10
					):
					(Hld<15)?15:
					(Hld<60)?((Hld/15)*15+15):1;

					mDoc.Cfg_KeepTime = Hld;
				}
			}
			else if(Cmd==Cmd_LoRpt)
			{ // Repeat : 1~~10

				if(!mDragMoving)
				{
					// A tap steps 1 to 10, then wraps back to 1.
					if(++mDoc.Cfg_Rpt>10)
						mDoc.Cfg_Rpt = 1;
				}
			}
			else if(Cmd==Cmd_LoDel)
			{ // Delay : 1~~10

				if(!mDragMoving)
				{
					if(++mDoc.Cfg_Del>10)
						mDoc.Cfg_Del = 1;
				}
			}
		}
		else if(Evt==ACtrl.CmdDragEvent.Move)
		{
			int DeltaX = DragEnd.x-DragBeg.x;
			int DeltaY = DragEnd.y-DragBeg.y;

			if(!mDragMoving)
			{
				float AbsX = Math.abs(DeltaX);
				float AbsY = Math.abs(DeltaY);

				// The threshold is 10 scaled by mUiScale, and the larger delta picks the axis.
				// Below the threshold nothing changes.
				float Allow = mWindow.mUiScale*10;

				if(AbsX>=AbsY)
				{
					if(AbsX>=Allow)
					{
						mDragMoving = true;
						mDragHorz = true;
					}
				}
				else
				{
					if(AbsY>=Allow)
					{
						mDragMoving = true;
						mDragHorz = false;
					}
				}

				///

				if(!mDragMoving)
					return false;
			}

			// The delta is measured against half the control width, so 100 px on a 400 px width
			// gives 0.5. Vertical drags are negated so that up counts as positive.
			float Amount = (mDragHorz?DeltaX:(-DeltaY))/(mCtrlRect.width()*0.5f);

			if(Cmd==Cmd_LoAboveVal)
			{ // Above Value
				// The angle is the start value plus signed (8*Amount)²; for example, Amount 0.5
				// adds 16 and 1.0 adds 64. The result is clamped to -180..180.
				mDoc.Cfg_AboveVal = Math.round(mDocPrv.Cfg_AboveVal+SignedSquare(8*Amount));
				mDoc.Cfg_AboveVal = Utils.ConstrainI(-180, 180, mDoc.Cfg_AboveVal);
			}
			else if(Cmd==Cmd_LoBelowVal)
			{ // Below Value
				mDoc.Cfg_BelowVal = Math.round(mDocPrv.Cfg_BelowVal+SignedSquare(8*Amount));
				mDoc.Cfg_BelowVal = Utils.ConstrainI(-180, 180, mDoc.Cfg_BelowVal);
			}
			else if(Cmd==Cmd_LoKeepTime)
			{ // KeepTime
				mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
				// Clamped to the same 1..60 range that the tap cycle covers.
				mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
			}
			else if(Cmd==Cmd_LoRpt)
			{ // Repeat
				mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
				// Both repeat and interval are clamped to 1..10, the range their tap cycles use.
				mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
			}
			else if(Cmd==Cmd_LoDel)
			{ // Delay
				mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
				mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
			}
		}

		///

		return false;
	}
}
