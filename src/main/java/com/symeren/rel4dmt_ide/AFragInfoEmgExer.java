/*
 * Drives and draws an EMG exercise panel. On each frame outside IDEX mode, it advances the
 * recording and the exercise by the elapsed time. It then rebuilds display strings only for
 * settings that changed, and lays out a grid of buttons, labels and progress gauges. Touch on a
 * setting goes through OnCmdDragEvent: a press copies the settings into mDocPrv, and a drag
 * rescales the pressed setting from that copy. A release without dragging steps or toggles the
 * setting, and a cancel restores the copy. The Start command toggles the exercise between running
 * and stopped.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoEmgExer extends AFragInfo
{
	/**
	 * These ids travel as the Cmd of each button, and OnCommand and OnCmdDragEvent dispatch on
	 * them.
	 */
	static final int Cmd_LoAboveVal = 20330001,
	                 Cmd_LoBelowVal = 20330002,
	                 Cmd_LoKeepTime = 20330003,
	                 Cmd_LoRpt      = 20330004,
	                 Cmd_LoDel      = 20330005,
	                 Cmd_LoFlt      = 20330006,
	                 Cmd_Start      = 20330007;

	/**
	 * Indexed by mDoc.Cfg_Flt, which a tap cycles between 0 and 1.
	 */
	private static final String[] Cfg_FltStrs = new String[] {"RMS", "BPF"};

	/**
	 * Snapshot taken on drag Down: Move computes new values from it rather than from the live
	 * value, and Cancel copies it back.
	 */
	private final  EmgExer       mDocPrv = new EmgExer(null, 0);
	/**
	 * Holds the last values that were formatted, so OnDraw reformats a string only when mDoc
	 * differs from it.
	 */
	private final  EmgExer       mDocTxt = new EmgExer(null, 0);
	/**
	 * mDragMoving turns true once a drag passes the distance threshold, and mDragHorz then locks
	 * the axis for the rest of the gesture.
	 */
	private        boolean       mDragMoving, mDragHorz;
	private        String        Cfg_AboveValStr = "", Cfg_BelowValStr = "", Cfg_KeepTimeStr = "", Cfg_RlxHldStr = "", Cfg_RptStr = "", Cfg_DelStr = "";
	private        String        Now_RptStr      = "";
	/**
	 * Reused on every cell to avoid allocating per frame; put throws BufferOverflowException if
	 * head, line break and body exceed 128 chars.
	 */
	private final  CharBuffer    cbDraw          = CharBuffer.allocate(128);
	/**
	 * Starts at 0, so the first frame's delta is capped at 250 ms.
	 */
	private        long          PrevMs;

	EmgRecx mRec;
	EmgExer mDoc;

	AFragInfoEmgExer(MainActivity Activity, ARecx rec, ADocx doc)
	{
		super(Activity, 20330000);

		mRec = (EmgRecx) rec;
		mDoc = (EmgExer) doc;
	}

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);

		// Resetting the mirror here and on Start leaves OnDraw's comparisons against mDoc to
		// decide which strings to rebuild.
		mDocTxt.Invalidate();
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if(Ctrl == this)
		{
			switch(CtrlId)
			{
				case Cmd_Start:
					if(!mDoc.IsRunning())
					{
						mDoc.Start(mRec);
						mDocTxt.Invalidate();
					}
					else
					{
						mDoc.Stop(mRec);
					}
					break;
			}

			// Any CtrlId aimed at this control counts as handled, including ids other than
			// Cmd_Start.
			return true;
		}
		else
		{
			return super.OnCommand(Ctrl, CtrlId);
		}
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		if(AIdex.mSaving) return;


		//
		// Advance the recording and the exercise when not in IDEX mode
		//
		if(!ADocx.IdexMode)
		{
			long NowMs     = System.currentTimeMillis();
			// The cap keeps a stall from jumping the exercise ahead: after a 5000 ms pause,
			// DeltaTime is 0.25.
			float DeltaTime = (float) (Math.min(250L, NowMs - PrevMs)) / 1000;
			      PrevMs    = NowMs;

			MyExecutor mExecutor = mActivity.mExecutor;
			Emg_Dev Emg          = mExecutor.Emg_FromIdd(IDD);
			// The change in absolute position across Update is handed to the exercise as an int
			// count.
			long PrvAbsPos       = mRec.Dat_AbsolutePosition();
			         mRec.Update(Emg, DeltaTime);
			long NowAbsPos       = mRec.Dat_AbsolutePosition();
			         mDoc.Update(mRec, DeltaTime, (int) (NowAbsPos - PrvAbsPos));
		}


		//
		// Update the strings when the properties change
		//
		if(mDocTxt.Cfg_AboveVal != mDoc.Cfg_AboveVal) Cfg_AboveValStr = String.format("%d", mDocTxt.Cfg_AboveVal = mDoc.Cfg_AboveVal) + "\u33b6";
		if(mDocTxt.Cfg_BelowVal != mDoc.Cfg_BelowVal) Cfg_BelowValStr = String.format("%d", mDocTxt.Cfg_BelowVal = mDoc.Cfg_BelowVal) + "\u33b6";
		if(mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime) Cfg_KeepTimeStr = String.format("%d seconds", mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime);
		if(mDocTxt.   Cfg_Rpt != mDoc.   Cfg_Rpt) {                     Cfg_RptStr = String.format("%d times",   mDocTxt.   Cfg_Rpt = mDoc.   Cfg_Rpt); }
		if(mDocTxt.   Cfg_Del != mDoc.   Cfg_Del) {                     Cfg_DelStr = String.format("%d seconds", mDocTxt.   Cfg_Del = mDoc.   Cfg_Del); }
		// Packs both counts into one int for a single comparison: Cfg_Rpt 5 and Now_Rpt 3 give
		// 503.
		if(mDocTxt.   Mix_Rpt != mDoc.   Cfg_Rpt*100 + mDoc.   Now_Rpt)
		{
			mDocTxt.   Mix_Rpt  = mDoc.   Cfg_Rpt*100 + mDoc.   Now_Rpt;
			// The min keeps a count past the target from showing, so 6 of 5 reads "5 / 5".
			Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
		}


		//
		// Put together the rows, and traverse their cols
		//
		int NumRows = 4 + (ADocx.IdexMode ? 0 : 1);
		Rect   rc = mCtrlRectOut;
		int rw = rc.width(), rh = rc.height();
		int mw = GetGeneralMargin(), AvlW = rw - mw*2;
		int mh = GetGeneralMargin(), AvlH = rh - mh*2;
		// Each row takes 90% of an equal share: with AvlH 500 and 5 rows, RowH is 90, and
		// StepWithSize spreads the gaps.
		int RowH = Math.round((float) AvlH / NumRows * 0.9F);
		// The text-size cap is static and shared, so it is restored after the loop.
		float                OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, (float) RowH * 0.25F);
		for(int Row=0; Row<NumRows; Row++)
		{
			int t     = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			int b     = t + RowH;
			int NumCols, ColW;

			     if(Row==0)  NumCols = 2; // Above / below thresholds
			else if(Row==1)  NumCols = 1; // Hold time
			else if(Row==2)  NumCols = 3; // Repeat, filter, interval
			else if(Row==3)  NumCols = 1; // Timer row
			else if(Row==4)  NumCols = 1; // Start button
			else             NumCols = 0; // Blank

			     // A single column takes the full width, while several columns each take 90% of an
			     // equal share.
			     if(NumCols==1)                   ColW = AvlW;
			else              ColW =         Math.round((float) AvlW / NumCols * 0.9F);


			for(int Col=0; Col<NumCols; Col++)
			{
				int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				int r = l + ColW;
				String Head = null, Body = null;
				int        Cmd = -1;
				// Highlight used for the control currently being dragged, marked by mDoc.mDragCmd.
				int        FillColor = 0, acFillColor = Utils.Lighten(Utils.Lighten(0xFFFF_0000));
				int        TextColor = 0;
				int   GaugeColor = 0;
				int   GaugeWidth = 0;

				if(Row==0)
				{
					     // A disabled threshold gets a gray fill, which later also turns its text
					     // gray.
					     if(Col==0) { Head = "Above"   ; Body = Cfg_AboveValStr; Cmd = Cmd_LoAboveVal; FillColor = mDoc.mDragCmd==Cmd_LoAboveVal  ? acFillColor :  mDoc.Cfg_AboveEnb ? 0 : 0xFFCC_CCCC; }
					else        { Head = "Below"   ; Body = Cfg_BelowValStr; Cmd = Cmd_LoBelowVal; FillColor = mDoc.mDragCmd==Cmd_LoBelowVal  ? acFillColor :  mDoc.Cfg_BelowEnb ? 0 : 0xFFCC_CCCC; }
				}
				else if(Row==1)
				{
					     if(Col==0) { Head = "Hold Time"; Body = Cfg_KeepTimeStr; Cmd = Cmd_LoKeepTime; FillColor = mDoc.mDragCmd==Cmd_LoKeepTime ? acFillColor : 0; }
				}
				else if(Row==2)
				{
					     if(Col==0) { Head = "Repeat"        ; Body = Cfg_RptStr                ; Cmd = Cmd_LoRpt      ; FillColor = mDoc.mDragCmd==Cmd_LoRpt       ? acFillColor : 0; }
					else if(Col==1) { Head = "Filter"        ; Body = Cfg_FltStrs[mDoc.Cfg_Flt] ; Cmd = Cmd_LoFlt      ; FillColor = mDoc.mDragCmd==Cmd_LoFlt       ? acFillColor : 0; }
					else if(Col==2) { Head = "Interval"      ; Body = Cfg_DelStr                ; Cmd = Cmd_LoDel      ; FillColor = mDoc.mDragCmd==Cmd_LoDel       ? acFillColor : 0; }
				}
				else if(Row==3)
				{
					Head = null;
					Body = Now_RptStr;
					FillColor = 0;

					if(mDoc.mExStep==1)
					{
						// Progress of the hold time
						GaugeColor = Utils.Lighten(0xFF00_FF00);
						// Fraction of hold time reached: mSecOk 5 of Cfg_KeepTime 10 in a ColW of
						// 400 fills 200.
						GaugeWidth = Utils.ConstrainI(0, ColW, Math.round(mDoc.mSecOk * ColW / mDoc.Cfg_KeepTime));
					}
					else if(mDoc.mExStep==2)
					{
						// Progress of the interval between repetitions
						GaugeColor = 0xFFCC_CCCC;
						// Elapsed milliseconds against Cfg_Del seconds: 1500 ms of a 3 s interval
						// in a ColW of 300 fills 150.
						GaugeWidth = Utils.ConstrainI(0, ColW, (int) (System.currentTimeMillis() - mDoc.mExDelTime) * ColW / (mDoc.Cfg_Del*1000));
						Body = "Wait...";
					}
				}
				else if(Row==4)
				{
					Head = null; Body = !mDoc.IsRunning() ? "GO" : "STOP"; Cmd = Cmd_Start; FillColor = mDoc.IsRunning() ? acFillColor : 0;
				}

				if(Head==null && Body==null) continue;


				if(FillColor == 0xFFCC_CCCC) TextColor = 0xFF88_8888; // Disabled -> gray text
				((Buffer) cbDraw).clear();
				// The CRLF splits the cell into a heading line and a value line.
				if(Head != null) { cbDraw.put(Head); if(Body != null) cbDraw.put("\r\n"); }
				if(Body != null) { cbDraw.put(Body);                  }
				             ((Buffer) cbDraw).flip();

				// Only cells with a command become pressable buttons; the rest are plain labels.
				if(Cmd >= 0)
				{
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0F : 0.0F, FillColor!=0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor!=0 ? TextColor : ACtrlUtil.ButtonTextColor);
				}
				else if(GaugeWidth > 0    ) // Gauge label
				{
					// Clips the label's flat fill to the gauge width, and the static flag is
					// cleared right after so other labels draw normally.
					ACtrlUtil.mButtonHintFlatClip = true;
					ACtrlUtil.mButtonHintFlatClipL = 0;
					ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
					ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, GaugeColor!=0 ? GaugeColor : ACtrlUtil.LabelFlatColor, TextColor!=0 ? TextColor : ACtrlUtil.LabelTextColor);
					ACtrlUtil.mButtonHintFlatClip = false;
				}
				else
				{
					ACtrlUtil.Label(c, p, l, t, r, b, cbDraw,     FillColor!=0 ? FillColor : ACtrlUtil.LabelFlatColor, TextColor!=0 ? TextColor : ACtrlUtil.LabelTextColor);
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		// Events from other controls go to the base class.
		if(Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

		//
		// Set or reset the drag command
		//
		mDoc.mDragCmd = Cmd;


		// mDragCmd was just set to Cmd so the pressed cell draws highlighted during the gesture.
		if(Evt == ACtrl.CmdDragEvent.Down)
		{
			mDocPrv.From(mDoc);
			mDragMoving = false;
		}
		else if(Evt == ACtrl.CmdDragEvent.Up ||
		        Evt == ACtrl.CmdDragEvent.Cancel)
		{
			// Clearing the drag command drops the highlight on release or cancel.
			mDoc.mDragCmd = -1;

			if(Evt == ACtrl.CmdDragEvent.Cancel)
			{
				mDoc.From(mDocPrv);
			}

			//
			// Non-drag actions
			//
			else if(Cmd == Cmd_LoAboveVal)
			{
				// Taps toggle the threshold, and if that leaves both disabled, the other one is
				// re-enabled, so at least one stays on.
				if(!mDragMoving) if(!(mDoc.Cfg_AboveEnb = !mDoc.Cfg_AboveEnb) && !mDoc.Cfg_BelowEnb) mDoc.Cfg_BelowEnb = true;
			}
			else if(Cmd == Cmd_LoBelowVal)
			{
				if(!mDragMoving) if(!(mDoc.Cfg_BelowEnb = !mDoc.Cfg_BelowEnb) && !mDoc.Cfg_AboveEnb) mDoc.Cfg_AboveEnb = true;
			}
			else if(Cmd == Cmd_LoKeepTime)
			{
				if(!mDragMoving)
				{
					// Step through 1, 2, 4, 6, 8, 10, 15, 30, 45, 60 and wrap back to 1
					int Hld            = mDoc.Cfg_KeepTime;
					         // Traced: 4 gives 6, 3 gives 10, 10 gives 15, 20 gives 30, 45 gives
					         // 60, and 60 wraps to 1.
					         Hld = Hld < 10? (Hld==1? 2 : Hld==2? 4 : Hld==4? 6 : Hld==6? 8 : 10) : Hld < 15? 15 : Hld < 60? Hld/15*15 + 15 : 1;
					mDoc.Cfg_KeepTime = Hld;
				}
			}
			else if(Cmd == Cmd_LoRpt)
			{
				// A tap counts up, and 10 wraps to 1.
				if(!mDragMoving     ) if(++mDoc.Cfg_Rpt          > 10) mDoc.Cfg_Rpt  = 1;
			}
			else if(Cmd == Cmd_LoDel)
			{
				if(!mDragMoving     ) if(++mDoc.Cfg_Del          > 10) mDoc.Cfg_Del  = 1;
			}
			else if(Cmd == Cmd_LoFlt)
			{
				// Unlike the others, the filter cycles even after a drag, but only while the
				// exercise is stopped.
				if(!mDoc.IsRunning()) mDoc.Cfg_Flt  = (mDoc.Cfg_Flt + 1) % 2;
			}
		}
		else if(Evt == ACtrl.CmdDragEvent.Move)
		{
			int DeltaX = DragEnd.x - DragBeg.x;
			int DeltaY = DragEnd.y - DragBeg.y;


			//
			// Check that the drag is far enough to be legit
			//
			if(!mDragMoving)
			{
				   float AbsX = Math.abs(DeltaX);
				   float AbsY = Math.abs(DeltaY);
				   // The threshold is 10 units scaled by the window's UI scale, so a small jitter
				   // on press does not start a drag.
				   float Allow = mWindow.mUiScale * 10.0F;

				if     (AbsX >= AbsY) { if(AbsX >= Allow) { mDragMoving = true; mDragHorz =  true; } }
				else                  { if(AbsY >= Allow) { mDragMoving = true; mDragHorz = false; } }

				// Returning false while under the threshold leaves the values untouched.
				if(!mDragMoving) return false;
			}

			// Rightward or upward motion is positive and is measured against half the control
			// width: 100 px right in a 400 px control gives 0.5.
			float Amount = ((float) (mDragHorz ? +DeltaX : -DeltaY) / (mCtrlRect.width() * 0.5F));
			     if(Cmd == Cmd_LoAboveVal)
			     {
			     	 // Each Move rescales the snapshot value, so the result depends only on the
			     	 // total offset from the press.
			     	 mDoc.Cfg_AboveVal = Math.round(ADocx.ScaleValue( mDocPrv.Cfg_AboveVal, Amount));
			     	 mDoc.Cfg_AboveVal = Utils.ConstrainI(1, 100000,    mDoc.Cfg_AboveVal);
			     }
		    else if(Cmd == Cmd_LoBelowVal)
		    {
		    	 mDoc.Cfg_BelowVal = Math.round(ADocx.ScaleValue( mDocPrv.Cfg_BelowVal, Amount));
		    	 mDoc.Cfg_BelowVal = Utils.ConstrainI(1, 100000,    mDoc.Cfg_BelowVal);
		    }
		    else if(Cmd == Cmd_LoKeepTime)
		    {
		    	 mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
		    	 // The hold time is clamped to 1 to 60 seconds, the same range the tap cycle
		    	 // covers.
		    	 mDoc.Cfg_KeepTime = Utils.ConstrainI(1,     60,               mDoc.Cfg_KeepTime);
		    }
		    else if(Cmd == Cmd_LoRpt      )
		    {
		    	 mDoc.   Cfg_Rpt = Math.round(ADocx.ScaleValue(   mDocPrv.   Cfg_Rpt, Amount));
		    	 // The repeat count and interval share the range 1 to 10 used by their tap cycles.
		    	 mDoc.   Cfg_Rpt = Utils.ConstrainI(1,     10,               mDoc.   Cfg_Rpt);
		    }
		    else if(Cmd == Cmd_LoDel      )
		    {
		    	 mDoc.   Cfg_Del = Math.round(ADocx.ScaleValue(   mDocPrv.   Cfg_Del, Amount));
		    	 mDoc.   Cfg_Del = Utils.ConstrainI(1,     10,               mDoc.   Cfg_Del);
		    }

			return true;
		}

		return false;
	}
}
