package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

class APageEmgx extends ACtrl {
	static final int NumDevsMax = Math.min(8, 8);
	private static int InfoL, InfoR;
	private static int GrphL, GsclR;
	private static int BodyT, BodyB;

	static final Rect lToolGrid = new Rect();
	static final int mToolPlayColor = HtmlColor(0x42b2d7), mToolTickColor = HtmlColor(0xc65c39);
	static final int mToolMvicColor = HtmlColor(0xffa64d);
	static final int mBodyConnColor = HtmlColor(0xe9e8e2);
	static final String[] mToolMvicNames = new String[]{"MVIC 1", "MVIC 2", "MVIC 3"};
	static final String[] mBodyChnlNames = new String[]{"CH.01", "CH.02", "CH.03", "CH.04", "CH.05", "CH.06", "CH.07", "CH.08", "CH.09", "CH.10", "CH.11", "CH.12", "CH.13", "CH.14", "CH.15", "CH.16"};

	static final Rect lStatGrid = new Rect();
	static final Rect lStat = new Rect();

	static final int mModeColor = HtmlColor(0x4080bf);
	static final String[] mModeNames = new String[]{"Muscle Activity", "Reaction Time", "Muscle Fatigue"};
	final Rect lModeGrid = new Rect();
	long mPlayMils;
	final EmgxInfo[] mInfos = new EmgxInfo[NumDevsMax];
	int mMode = 0;
	/**
	 * One start time per MVIC button.
	 */
	final long[] mMvicGoMillis = new long[3];
	private boolean mFirstRender = true;

	/**
	 * 0 turns off the countdown, which then always shows 00:00.
	 */
	private int mAutoPlayDelay = 3; // Seconds before GO is issued automatically.

	private int mExerIndex = 0;  // Index of the exercise being displayed.
	private int mExerCfgAboveVal = 20, mExerCfgBelowVal = 50;  // Exercise thresholds.
	private final AUiValue uRangeX = new AUiValue();
	private final AUiValue uRangeY = new AUiValue();
	private final AUiValue _uStatElapsed = new AUiValue();  //00:00
	private final AUiValue _uStatReady = new AUiValue();   //Ready... 00:00
	private final AUiValue[] _uExerGridValues = {new AUiValue(), new AUiValue(), new AUiValue()};
	private final AUiValue _uExerNowValue = new AUiValue();
	AViewIdex mView = AViewIdex.This;

	private void V2_DrawStatPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: STAT panel.

		final int UiDownId = GetUiDownId(UiDown);
		final Rect rc = lStatGrid, rc2 = lStat;

		Utils.DrawRect(c, rc, HtmlColor(0xffffff), true, p);

		//xTopLineTopMargin
		Utils.DrawRect(c, rc.left, rc.top, rc.right, rc.top + Math.max(1, xPels(1)), HtmlColor(0x999999), true, p);

		//xSeparateLine
		Utils.DrawRect(c, rc2.left, rc2.top, rc2.left + 1, rc2.bottom, HtmlColor(0x999999), true, p);
		Utils.DrawRect(c, rc2.right - 1, rc2.top, rc2.right, rc2.bottom, HtmlColor(0x999999), true, p);

		final EmgxInfo info = GetFirstEnabledViceLane();
		final int PlaySecs = (int) Math.floor(AViewIdex.This.mEmgRecs[info.mIndex].TotalSeconds());
		// Check is true when the value is unchanged, so the string is formatted only on change.
		// For example, 125 s gives "02:05".
		if (!_uStatElapsed.Check(PlaySecs))
			_uStatElapsed.Text(String.format("%02d:%02d", PlaySecs / 60, PlaySecs % 60));
		p.setTextSize(xPels(30));
		p.setColor(HtmlColor(0));
		Utils.DrawTextSingle(c, 0.5f * (rc.left + rc2.left), rc.centerY(), Gravity.CENTER, _uStatElapsed.Text(), p);

		//Ready... countdown; the text is rebuilt only when the value changes.
		int ReadySecs;
		if (mAutoPlayDelay == 0)
			ReadySecs = 0;
		else if (AIdex.mRunning) {
			if (AIdex.mLogging)
				ReadySecs = 0;
			else {
				// Once the delay runs out while running but not yet logging, command 20 is sent,
				// the same id as the GO button. So GO is pressed automatically. With a delay of 3
				// and 1.4 s elapsed, ElapSecs is 1 and the countdown shows 00:02.
				final int ElapSecs = (int) ((System.currentTimeMillis() - mPlayMils) / 1000);
				ReadySecs = Math.max(0, mAutoPlayDelay - ElapSecs);
				if (ReadySecs == 0)
					OnCommand(this, 20);
			}
		} else
			ReadySecs = mAutoPlayDelay;
		if (!_uStatReady.Check(ReadySecs))
			_uStatReady.Text(String.format("Ready... %02d:%02d", ReadySecs / 60, ReadySecs % 60));
		// The countdown button's style overrides sit between Save and Load, so they do not carry
		// over.
		ACtrlUtil.Save();
		ACtrlUtil.ButtonFlatColor = 0;
		ACtrlUtil.ButtonShadowColor = 0;
		ACtrlUtil.ButtonTextColor = HtmlColor(0);
		ACtrlUtil.AutoResetUserTextSize = xPels(30);
		ACtrlUtil.CmdButton(c, p, UiRoot, this, 800, rc2.left, rc2.top, rc2.right, rc2.bottom, _uStatReady.Text(), UiDownId == 800 ? 1.0f : 0.0f);
		ACtrlUtil.Load();

		//READY.GO Button.
		final int Margin = xPels(10);
		final String CmdText;
		if (!AIdex.mRunning)
			CmdText = "READY";
		else if (!AIdex.mLogging)
			CmdText = "GO";
		else
			CmdText = "STOP";
		// Set again because Load restored the saved values.
		ACtrlUtil.AutoResetUserTextSize = xPels(30);
		ACtrlUtil.ButtonFlatColor = HtmlColor(0x284776);
		ACtrlUtil.ButtonTextColor = HtmlColor(0xffffff);
		ACtrlUtil.CmdButton(c, p, UiRoot, this, 20, rc2.right + Margin, rc.top + Margin, rc.right - Margin, rc.bottom - Margin, CmdText, UiDownId == 20 ? 1.0f : 0.0f);
	}

	private void DrawModePanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: MODE panel.

		// -1 when nothing is pressed or the press belongs to another control, so no button is
		// highlighted.
		final int UiDownId = UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1;

		//List grid.
		final Rect rc = lModeGrid;
		final int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
		final int w = r - l, h = b - t;
		Utils.DrawRect(c, l, t, r, b, mModeColor, true, p);
		for (int iClass = 0; iClass < 3; iClass += 1) {
			// Multiplying before dividing spreads the remainder. With w=100 the edges are 0, 33,
			// 66 and 100.
			int ClassL = l + (iClass + 0) * w / 3, ClassR = l + (iClass + 1) * w / 3;

			if (iClass == 0) {//INFO: Title stripe.
			} else {//INFO: Content classes.
				if (iClass == 1) {//INFO: Mode name.
					ACtrlUtil.ButtonFlatColor = 0;
					ACtrlUtil.ButtonTextColor = -1;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, 10, ClassL, t, ClassR, b, mModeNames[mMode], UiDownId == 10 ? 1.0f : 0.f);
				} else if (iClass == 2) {//INFO: Analysis mode and scope times.
					ACtrlUtil.ButtonFlatColor = -0x333334;
					ACtrlUtil.ButtonTextColor = -16777216;

					final EmgxInfo info = GetFirstEnabledViceLane();
					final int D = info == null ? -1 : info.mIndex;
					final EmgTest mDoc = D < 0 ? null : mView.mEmgTest[D];
					final EmgRecx mRec = D < 0 ? null : mView.mEmgRecs[D];
					final TS RefTs = mDoc == null ? null : mDoc.RefTs();
					final boolean Updated = mDoc == null ? false : mDoc.m1.uiValidateRanges(RefTs, mRec.TotalSeconds());

					// The gap is 7.5% of a third of the class width, at least 2 px. A 300 px class
					// gives round(7.5) = 8.
					final int Gap = Math.max(2, Math.round(((ClassR - ClassL) / 3) * 0.075f));
					ClassL += Gap;
					ClassR -= Gap;
					for (int item = 0; item < 3; item += 1) {
						int ItemL = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, item + 0, 3, false);
						// Subtracting Gap leaves a gap between neighbouring items.
						int ItemR = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, item + 1, 3, false) - Gap;

						if (item == 0) {
							ACtrlUtil.CmdButton(c, p, UiRoot, this, 11, ItemL, t, ItemR, b, AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint", UiDownId == 11 ? 1.0f : 0.0f);

						} else if (item == 1) {
							if (mDoc != null) {
								// The text is rebuilt only on first render or when the ranges were
								// revalidated.
								if (mFirstRender || Updated)
									uRangeX.Map("Text", String.format("Scope Time 1\r\n%s", mDoc.m1.uRangeX.Text()));
								// Display only: id -1 and a fixed 0 press state, so it never shows
								// pressed.
								ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeX.Text(), 0.0f);
							}

						} else if (item == 2) {
							if (mDoc != null) {
								if (mFirstRender || Updated)
									uRangeY.Map("Text", String.format("Scope Time 2\r\n%s", mDoc.m1.uRangeY.Text()));
								ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeY.Text(), 0.0f);
							}
						}
					}//iItem
				}
			}
		}//iClass
	}

	private void DrawToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: TOOL panel.

		final int UiDownId = UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1;
		// With 8 lanes this gives 13 equal slots.
		final int NumItems = NumDevsMax + 5;  //Channels + 3 MVICs + Event + Play.

		//Button list grid.
		final Rect rc = lToolGrid;
		final int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
		final int w = r - l, h = b - t;
		for (int item = 0; item < NumItems; item += 1) {

			//MVIC and Event buttons are shown only in the first mode.
			if (item >= NumDevsMax && item < NumDevsMax + 4 && mMode != 0)
				continue;
			final int ItemL = l + (item + 0) * w / NumItems;
			final int ItemR = l + (item + 1) * w / NumItems;

			String CmdText;
			int Cmd;
			if (item < NumDevsMax) {//INFO: Channel buttons.
				// Channel commands are 200 to 207, MVICs 22 to 24, Event 21, and Play 20 (shared
				// with the STAT panel).
				Cmd = 200 + item;
				// Only the first NumDevsMax of the 16 names are used.
				CmdText = mBodyChnlNames[item];
				// Disabled channels are drawn in the darker shade.
				ACtrlUtil.ButtonFlatColor = mInfos[item].isEnabled() ? mBodyConnColor : Utils.Darken(mBodyConnColor);
				ACtrlUtil.ButtonTextColor = -16777216;

			} else if (item < NumDevsMax + 3) {//INFO: MVIC * 3.
				final int iMvic = item - NumDevsMax;
				Cmd = 22 + iMvic;

				// A zero start time means this MVIC was never started. The window is
				// fore+body+back seconds in ms; with 1, 3 and 1 it is 5000 ms.
				if (AIdex.mRunning && mMvicGoMillis[iMvic] != 0) {
					if (System.currentTimeMillis() - mMvicGoMillis[iMvic] < (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L) {
						CmdText = "Evaluating...";
					} else {
						CmdText = "Complete!";
					}
				} else {
					CmdText = mToolMvicNames[iMvic];
				}
				ACtrlUtil.ButtonFlatColor = mToolMvicColor;
				ACtrlUtil.ButtonTextColor = -1;

			} else {
				int iTool = item - (NumDevsMax + 3);
				if (iTool == 0) {//INFO: [Tick] Command.
					Cmd = 21;
					CmdText = "EVENT";
					ACtrlUtil.ButtonFlatColor = mToolTickColor;
					ACtrlUtil.ButtonTextColor = -1;
				} else {//INFO: [Play] Command.
					Cmd = 20;
					if (!AIdex.mRunning)
						CmdText = "READY";
					else if (!AIdex.mLogging)
						CmdText = "GO";
					else
						CmdText = "STOP";
					ACtrlUtil.ButtonFlatColor = mToolPlayColor;
					ACtrlUtil.ButtonTextColor = -1;
				}

			}
			ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, ItemL, t, ItemR, b, CmdText, UiDownId == Cmd ? 1.0f : 0.0f);

		}//iItem
	}

	private void DrawBodyPanel_Exercise(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: BODY panel, exercise mode.

		final EmgExer exer = mView.mEmgExer[mExerIndex];
		final EmgRecx recx = mView.mEmgRecs[mExerIndex];

		//Latest RMS value.
		if (!AIdex.mSaving) synchronized (recx.Dat_Sync) {
			// Dat_Read-1 is the newest sample; clamped to 0 when nothing has been read yet.
			int MaxIndex = Math.max(0, recx.Dat_Read - 1);
			exer.Now_Val = recx.GetOneRms(MaxIndex);
		}

		//INFO: adaptive scale.
		float mx = recx.Rms_Max;
		if (mExerCfgBelowVal > mx)
			mx = mExerCfgBelowVal;
		if (mExerCfgAboveVal > mx)
			mx = mExerCfgAboveVal;
		mx = mx * 1.10f;
		if (mx < 10)
			mx = 10;
		final float GrpMax = mx;

		final int BfrmL = GrphL, BfrmT = BodyT, BfrmR = GsclR, BfrmB = BodyB;
		Utils.DrawRect(c, BfrmL, BfrmT, BfrmR, BfrmB, HtmlColor(0xFFFFFF), true, p);
		Utils.DrawRect(c, BfrmL, BfrmT, BfrmR, BfrmB, HtmlColor(0x959595), false, p);
		final int IfrmL = InfoL, IfrmT = BodyT, IfrmR = InfoR, IfrmB = BodyB;
		Utils.DrawRect(c, IfrmL, IfrmT, IfrmR, IfrmB, HtmlColor(0xFFFFFF), true, p);
		Utils.DrawRect(c, IfrmL, IfrmT, IfrmR, IfrmB, HtmlColor(0x959595), false, p);

		//NowValue + BarValue.
		final int vSize = xPels(134);
		// The value box and bar are vSize tall, centered vertically in the frame.
		final int t = (BfrmB - BfrmT - vSize) / 2 + BfrmT, b = t + vSize;

		int hMargin = xPels(0x4a);
		int VthickHalf = Math.max(1, xPels(3));
		{   //Current value box.
			int l = IfrmL + hMargin, r = IfrmR - hMargin;
			Utils.DrawRect(c, l, t, r, b, HtmlColor(0xF3F3F3), true, p);
			if (!_uExerNowValue.Check(exer.Now_Val))
				_uExerNowValue.Text(String.format("%.1f%s", exer.Now_Val, "\u33b6"));
			DrawTextInRect(c, p, l, t, r, b, _uExerNowValue.Text(), HtmlColor(0x575757), xPels(68));
		}

		//Horizontal bar scaling area.
		hMargin = xPels(0x12);
		final int scaleL = BfrmL + hMargin, scaleR = BfrmR - hMargin;
		Utils.DrawRect(c, scaleL, t, scaleR, b, HtmlColor(0xF3F3F3), true, p);
		Utils.DrawRect(c, scaleL, t, scaleR, b, HtmlColor(0xBEBEBE), false, p);
		// The -1 keeps a value equal to GrpMax on the last pixel inside the scale.
		float xNow = scaleL + (scaleR - scaleL - 1) * exer.Now_Val / GrpMax;
		Utils.DrawRect(c, scaleL, t, xNow, b, HtmlColor(0x92D050), true, p);

		//Min-Mid-Max values.
		{
			// hMargin now holds the smaller bar margin set above.
			int gy = Math.round(b + hMargin);
			int TextSize = xPels(30);
			int gw = TextSize * 4, gh = Math.round(TextSize * 2.5f);
			Utils.DrawRect(c, BfrmL, gy, BfrmR, gy + 1, HtmlColor(0xFF0000), true, p);
			for (int iv = 0; iv < 3; iv += 1) {
				final int vl, vr;
				final float val;
				if (iv == 0) {
					vl = BfrmL;
					vr = vl + gw;
					val = 0;
				} else if (iv == 1) {
					vl = (BfrmR - BfrmL - gw) / 2 + BfrmL;
					vr = vl + gw;
					val = 0.50f * GrpMax;
				} else {
					vr = BfrmR;
					vl = vr - gw;
					val = GrpMax;
				}
				if (!_uExerGridValues[iv].Check(val))
					_uExerGridValues[iv].Text(String.format("%.1f", val));
				DrawTextInRect(c, p, vl, gy, vr, gy + gh, _uExerGridValues[iv].Text(), HtmlColor(0x575757), TextSize);
			}
		}

		{   //Progress bar for the exercise step.
			// The bar is half of vSize tall and starts one vSize below the RMS bar.
			final int TextSize = vSize / 2;
			final int t2 = b + vSize, b2 = t2 + TextSize;
			float progress = -1;
			int col = 0;
			String txt = "";
			// Step 1 is seconds held over keep time (3 of 5 gives 0.6). Step 2 is elapsed ms over
			// the delay in ms.
			if (exer.mExStep == 1) {
				col = Utils.Lighten(0xFF00FF00);
				progress = (float) exer.mSecOk / exer.Cfg_KeepTime;
			} else if (exer.mExStep == 2) {
				col = -0x333334;
				progress = (float) (System.currentTimeMillis() - exer.mExDelTime) / (exer.Cfg_Del * 1000);
				txt = "Wait...";
			}
			// For any other step col stays 0 and no bar is drawn.
			if (col != 0) {
				Utils.DrawRect(c, scaleL, t2, scaleL + (scaleR - scaleL) * progress, b2, col, true, p);
				Utils.DrawRect(c, scaleL, t2, scaleR, b2, HtmlColor(0xBEBEBE), false, p);
				if (!Utils.IsNullOrEmpty(txt))
					DrawTextInRect(c, p, scaleL, t2, scaleR, b2, txt, -16777216, Math.round(TextSize * 0.80f));
			}
		}

		{   //Threshold tick marks.
			// OR-ing with 1 makes the thickness odd, so the tick centers on the value pixel. For
			// example, 6 becomes 7 with a half of 3.
			final int xTickMarkThick = Math.max(1, xPels(0x06)) | 1, xTickMarkHalf = xTickMarkThick / 2;

			//Above tick mark.
			if (mExerCfgAboveVal != 0) {
				// A threshold of 0 draws no tick. The position uses the same mapping as the RMS
				// bar.
				int AboveColor = 0x800000FF, l = Math.round((scaleR - scaleL - 1) * mExerCfgAboveVal / GrpMax) + scaleL - xTickMarkHalf;
				Utils.DrawRect(c, l, BfrmT + 1, l + xTickMarkThick, BfrmB - 1, AboveColor, true, p);
			}

			//Below tick mark.
			if (mExerCfgBelowVal != 0) {
				int BelowColor = -R.dimen.activity_horizontal_margin, l = Math.round((scaleR - scaleL - 1) * mExerCfgBelowVal / GrpMax) + scaleL - xTickMarkHalf;
				Utils.DrawRect(c, l, BfrmT + 1, l + xTickMarkThick, BfrmB - 1, BelowColor, true, p);
			}
		}
	}

}//APageEmgx
