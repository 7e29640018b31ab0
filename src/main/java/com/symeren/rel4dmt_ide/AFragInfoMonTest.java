/*
 * Draws an angle panel for a monitored sensor. When the instance is an AInfoMonAnal it shows the
 * analysis layout; otherwise it shows the test layout. OnDraw fills the matching range stats in
 * mDoc, reads text values from them and draws a grid of labels and buttons. OnCommand aligns
 * sensors, starts or stops the run, and cycles the range view mode.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoMonTest extends AFragInfo
{
	AFragInfoMonTest
	(
		MainActivity Activity,
		ARecx _Rec,
		ADocx _Doc
	)
	{
		super(Activity, 10320000);
		mRec = (MonRecx) _Rec;
		// Casts _Rec to MonRecx and _Doc to MonTest, so callers must pass those types.
		mDoc = (MonTest) _Doc;
	}

	///

	final static int Cmd_Base                = 10020001;
	/**
	 * Cmd_Base and Cmd_Axis share one value. OnCommand handles Cmd_Aln, Cmd_Start and
	 * Cmd_RangeViewMode.
	 */
	final static int Cmd_Axis                = 10020001;
	final static int Cmd_Aln                 = 10020002;
	final static int Cmd_Start               = 10020012;
	final static int Cmd_RangeViewMode       = 10020013;
	/**
	 * Degrees per radian, about 180/π.
	 */
	private static final float ToDeg = 57.29578F;

	MonRecx mRec;
	MonTest mDoc;

	///

	static private final String[] RangeViewModeTexts = AFragInfoPu2Test.RangeViewModeTexts;
	private final String PointViewModeText           = "Time Point";

	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if(Ctrl==this)
		{
			switch(CtrlId)
			{
				case Cmd_Aln:
				{
					// Aligns this record on its first SenOri entry. If the "TestMonInclChnl"
					// setting holds a channel ≥ 0, that channel's record in mMonRecs is aligned
					// the same way; the default of -1 skips it.
					mRec.Ia2_Align(mRec.SenOri[0]);

					int Ch2 = mRec.GetXpInt("TestMonInclChnl", -1);
					if(Ch2>=0)
					{
						MonRecx that = AViewIdex.This.mMonRecs[Ch2];
						that.Ia2_Align(that.SenOri[0]);
					}

					AToast.Show("Two sensor directions are now aligned");
				}
				break;

				case Cmd_Start:
				{
					if(!mDoc.IsRunning())
						mDoc.Start(mRec);
					else
						mDoc.Stop(mRec);
				}
				break;

				case Cmd_RangeViewMode:
				{
					// Wraps around the mode list; with 3 texts, mode 2 goes to 0.
					mDoc.RangeViewMode = (mDoc.RangeViewMode+1)%RangeViewModeTexts.length;
				}
				break;

				default:
				break;
			}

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

		boolean TestFrag = !(this instanceof AInfoMonAnal);

		///

		TS RefTs = mDoc.RefTs();

		///

		Rect rc = mCtrlRectOut;

		int rw = rc.width();
		int rh = rc.height();

		// Only rows 0 and 1 get content; the extra row outside IdexMode draws nothing.
		int NumRows = 2+(ADocx.IdexMode?0:1);

		int mw = GetGeneralMargin();
		int AvlW = rw-mw*2;
		int mh = GetGeneralMargin();
		int AvlH = rh-mh*2;

		///

		int RowH = Math.round(AvlH/(float) NumRows*0.9f);
		
		///

		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// The shared static text cap is restored at the end of OnDraw.
		ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH*0.25f);

		///

		MonTest.MonRangeValues RangeValues;
		AUiValue[] uRefs1;
		AUiValue[] uRefs2 = null;

		// The test layout takes stat type 3 for row 0 and type 0 for row 1. The analysis layout
		// maps RangeViewMode to a stat type.
		if(TestFrag)
		{
			mDoc.CalcAnalysisRangeStats(mRec, mDoc.mTestValues);
			RangeValues = mDoc.mTestValues;

			uRefs1 = RangeValues.UiValidateAndGetValues(3, RefTs, mRec.TotalSeconds());
			uRefs2 = RangeValues.UiValidateAndGetValues(0, RefTs, mRec.TotalSeconds());
		}
		else
		{
			mDoc.CalcAnalysisRangeStats(mRec, mDoc.mAnalValues);
			RangeValues = mDoc.mAnalValues;

			int RangeStatType = RangeValues.UiConvertRangeStatType(mDoc.RangeViewMode);
			uRefs1 = RangeValues.UiValidateAndGetValues(RangeStatType, RefTs, mRec.TotalSeconds());
		}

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

			int NumCols;

			if(TestFrag)
			{
				NumCols =
					(Row==0)?4:
					(Row==1)?4:
					4;
			}
			else
			{
				// Analysis uses 4 columns in row 0 and 3 below it.
				NumCols =
					(Row==0)?4:
					3;
			}

			int ColW =
				(NumCols==1)?AvlW:
				Math.round(AvlW/(float) NumCols*0.9f);

			int l, r;
			String Head;
			String Body;
			int Cmd, FillColor;
			int AcFillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));

			for(int Col=0; Col<NumCols; Col++)
			{
				///
				// Left & Right
				///

				l = rc.left+mw+Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				r = l+ColW;

				///
				// Screen
				///

				Head = null;
				Body = null;
				Cmd = -1;
				FillColor = 0;

				///
				// Each Row
				///

				if(TestFrag)
				{
					if(/*****************/ Row==0)
					{ // Angles

						if(Col==0)
						{
							// Stretch up to the end of column 2
							r = rc.left+mw+Utils.StepWithSize(AvlW, ColW, 2, NumCols, false)+ColW;

							switch(mDoc.AxisSel)
							{
								case 0: Head = "X\nAngle"; break;
								case 1: Head = "Y\nAngle"; break;
								case 2: Head = "Z\nAngle"; break;
								case 3: Head = "Relative\nAngle"; break;
								case 4: Head = "All\nAngles"; break;
							}
							// AxisSel picks both the heading and the uRefs1 entry that is shown.
							Body = uRefs1[mDoc.AxisSel].Text();
						}
						else if(Col==3)
						{
							Head = "Align";
							Cmd = Cmd_Aln;
						}
					}
					else if(Row==1)
					{ // X,Y,Z,Rel

						// Row 1 shows the four uRefs2 values, one per column.
						Body = uRefs2[Col].Text();
						switch(Col)
						{
							case 0: Head = "X\nAngle"; break;
							case 1: Head = "Y\nAngle"; break;
							case 2: Head = "Z\nAngle"; break;
							case 3: Head = "Relative\nAngle"; break;
						}
					}
				}
				else
				{
					if(/*****************/ Row==0)
					{ // X,Y,Z,Rel

						Body = uRefs1[Col].Text();
						switch(Col)
						{
							case 0: Head = "X\nAngle"; break;
							case 1: Head = "Y\nAngle"; break;
							case 2: Head = "Z\nAngle"; break;
							case 3: Head = "Relative\nAngle"; break;
						}
					}
					else if(Row==1)
					{ // Scope Times

						switch(Col)
						{
							case 0:
							{
								Head = "Scope Time 1";
								Body = RangeValues.uRangeX.Text();
							}
							break;

							case 1:
							{
								Head = "Scope Time 2";
								Body = RangeValues.uRangeY.Text();
							}
							break;

							case 2:
							{
								Head = null;
								// In range mode the cell shows the current view mode name;
								// otherwise it shows the point text. A tap cycles the mode through
								// OnCommand.
								Body = AIdex.mRangeMode?RangeViewModeTexts[mDoc.RangeViewMode]:PointViewModeText;
								Cmd = Cmd_RangeViewMode;
							}
							break;
						}
					}
				}

				///
				// Button
				///

				if(Head!=null||Body!=null)
				{
					((Buffer) cbDraw).clear();
					if(Head!=null)
					{
						cbDraw.put(Head);
						if(Body!=null)
							cbDraw.put("\r\n");
					}
					if(Body!=null)
						cbDraw.put(Body);
					((Buffer) cbDraw).flip();

					// Cells with a command draw as pressable buttons; the rest draw as plain
					// labels.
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
							ACtrlUtil.ButtonTextColor
						);
					}
					else
					{
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (FillColor!=0)?FillColor:ACtrlUtil.LabelFlatColor, ACtrlUtil.LabelTextColor);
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
}
