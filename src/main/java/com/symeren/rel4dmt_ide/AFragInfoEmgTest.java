/*
 * Shows an EMG test's result grid and lets touch drive the MVIC/RVC threshold. OnDraw runs each
 * frame. When a run has just stopped in modes 3 and up, it averages RMS over each marked
 * measurement window and stores the mean in the document. It then refreshes the active mode's
 * values and draws rows of labels and buttons laid out by mode. OnCommand records start indices
 * for the three measurement buttons while running and cycles SD when stopped. OnCmdDragEvent lets
 * the threshold cell be dragged to rescale RmsThres or tapped to reassign it, with mMvicGoIndices
 * and WasRunning carrying state between calls.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;
import java.util.Arrays;

class AFragInfoEmgTest extends AFragInfo {

	/**
	 * Ids are offsets from Cmd_Base, and several groups share values (M32 and M41 with M11, Mvic1
	 * with M11_Tp), so an id alone does not tell the mode; handlers also check the mode or running
	 * state.
	 */
	static final int
		Cmd_Base = 20020001,
		Cmd_M11_Mean = Cmd_Base + 100,
		Cmd_M11_Max = Cmd_Base + 101,
		Cmd_M11_Min = Cmd_Base + 102,
		Cmd_M11_Tp = Cmd_Base + 103,
		Cmd_M12_St1 = Cmd_Base + 104, // Time 1
		Cmd_M12_St2 = Cmd_Base + 105, // Time 2
		Cmd_M21_Ref = Cmd_Base + 200,
		Cmd_M21_Stm = Cmd_Base + 201,
		Cmd_M22_Detect = Cmd_Base + 202,
		Cmd_M22_SdOrRt = Cmd_Base + 204,
		Cmd_M31_Mean = Cmd_Base + 300,
		Cmd_M31_Max = Cmd_Base + 301,
		Cmd_M31_Min = Cmd_Base + 302,
		Cmd_M31_Tp = Cmd_Base + 303,
		Cmd_M32_St1 = Cmd_Base + 104,
		Cmd_M32_St2 = Cmd_Base + 105,
		Cmd_M33_90p = Cmd_Base + 306,
		Cmd_M33_80p = Cmd_Base + 307,
		Cmd_M33_70p = Cmd_Base + 308,
		Cmd_M33_60p = Cmd_Base + 309,
		Cmd_M33_50p = Cmd_Base + 310,
		Cmd_M41_Mean = Cmd_Base + 100,
		Cmd_M41_Max = Cmd_Base + 101,
		Cmd_M41_Min = Cmd_Base + 102,
		Cmd_M42_Mvic1 = Cmd_Base + 103,
		Cmd_M42_Mvic2 = Cmd_Base + 104,
		Cmd_M42_Mvic3 = Cmd_Base + 105;
	/**
	 * Indexed both by column and by CtrlId - Cmd_M42_Mvic1, so order must match the three Mvic
	 * ids.
	 */
	static final String[] MvicGoButtons = {
		"1st measurement",
		"2nd measurement",
		"3rd measurement"
	};

	/**
	 * Zero means that measurement has not started, and OnDraw clears all three when a run ends.
	 */
	private final int[] mMvicGoIndices = new int[3]; // measurement data index that user switched it on
	/**
	 * Holds the id of the drag in progress, and -1 after Up or Cancel.
	 */
	private int mDragCmd = -1;
	private boolean mDragMoving, mDragHorz; // dragging start
	/**
	 * Snapshot of RmsThres at Down, which each Move scales from and Cancel restores.
	 */
	private float mRmsThresOld;
	/**
	 * Cached threshold text, rebuilt only when Check reports the value changed.
	 */
	private final AUiValue uRmsThres = new AUiValue();
	/**
	 * Heads of the mode-2 endurance row, which has five columns, so only the first five are drawn.
	 */
	private final String[] EndurTags = {"90%","80%","70%","60%","50%","40%","30%","20%","10%", "0%"};
	/**
	 * Reused for every cell's head and body text, so a cell's combined text must fit in 128 chars.
	 */
	private final CharBuffer cbDraw = CharBuffer.allocate(128);

	/**
	 * Compared with IsRunning in OnDraw so the stop-time averaging runs once, on the
	 * running-to-stopped frame.
	 */
	private boolean WasRunning = false; // remember previous running state

	EmgRecx mRec;
	EmgTest mDoc;


	/// Class Operation

	AFragInfoEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, 20320000);
		mRec = (EmgRecx)_Rec;
		mDoc = (EmgTest)_Doc;
	}

	/**
	 * Read from the record with default 0, and modes 3 and above are threshold modes, labelled
	 * MVIC for 3 and RVC otherwise.
	 */
	int GetEmgMode() { return mRec.GetXpInt("EmgTestMode", 0); }

	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId) {
		// Events from other controls go to the base class, and every event from this control is
		// consumed by returning true.
		if (Ctrl != this) return super.OnCommand(Ctrl, CtrlId);

		final int EmgTestMode = GetEmgMode();

		switch (CtrlId) {
		case Cmd_M42_Mvic1:
		case Cmd_M42_Mvic2:
		case Cmd_M42_Mvic3: {
			// Mvic1..3 map to slots 0..2, matching MvicGoButtons. The current read index marks
			// where that measurement starts, and 0 means not started. Stopped, the MVIC/RVC cell
			// shares Mvic3's id and only re-assigns the threshold (OnCmdDragEvent).
			if (mDoc.IsRunning()) mMvicGoIndices[CtrlId - Cmd_M42_Mvic1] = mRec.Dat_Read;
		} break;

		case Cmd_M22_SdOrRt: {
			// SD cycles 1..5 in stimulation mode
			if (!mDoc.IsRunning() && EmgTestMode == 1 && !(mCtrlParent instanceof AFragEmgAnal)) {
				// Wraps after five, so CfgSd 5 becomes 6 and then 1, and clearing m2Valid marks
				// the mode-2 results as no longer valid.
				if (++mDoc.m2.CfgSd > 5)
					mDoc.m2.CfgSd = 1;
				mDoc.m2Valid = false;
			}
		} break;
		}

		return true;
	}

	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);

		// Stored for every event, so Up and Cancel must reset it afterwards.
		mDragCmd = Cmd;

		switch (Evt) {
		case Down: {
			mDragMoving = false;
			mRmsThresOld = mDoc.RmsThres;
		} break;

		case Up: case Cancel: {
			mDragCmd = -1;

			switch (Evt) {
			case Cancel: {
				mDoc.RmsThres = mRmsThresOld;
			} break;

			case Up: {
				// A tap without movement on the threshold cell while not running reassigns the
				// value rather than dragging it.
				if (Cmd == Cmd_M42_Mvic3 && !mDragMoving && !AIdex.mRunning) {
					boolean GotThres = false;
					final int EmgTestMode = GetEmgMode();
				if (EmgTestMode >= 3)
				{
					// Mode 3 uses slot 0 and mode 4 slot 1, and a zero slot means no stored
					// measurement, so the code falls back to RmsThresPrev.
					final int iMvicIndex = EmgTestMode - 3;
					if (mDoc.MvicArray[iMvicIndex] != 0){
						mDoc.RmsThres = mDoc.MvicArray[iMvicIndex];
						mDoc.RmsThresPrevSync = false;
						AToast.Show("Assigned with MVIC/RVC measurement");
						GotThres = true;
					}
				}

					if (!GotThres) {
						mDoc.RmsThres = mDoc.RmsThresPrev;
						AToast.Show("Assigned with previous measurement maximum");
					}
				}

			}break;
			}
		} break;

		case Move: {
			int dx = DragEnd.x - DragBeg.x, dy = DragEnd.y - DragBeg.y; // unit: pixels, direction: right-down positive

			// Direction locks on the first movement past ten UI-scaled pixels, so with mUiScale 2,
			// dx 25 and dy 8 give horizontal moving; until then it returns false.
			if (!mDragMoving) {
				final float ax = Math.abs(dx), ay = Math.abs(dy);
				final float Allow = mWindow.mUiScale * 10f; // start moving with this dist
				if (ax >= ay) {
					if (ax >= Allow) mDragMoving = true;
					mDragHorz = true;
				} else {
					if (ay >= Allow) mDragMoving = true;
					mDragHorz = false;
				}
				if (!mDragMoving) return false;
			}

			// Y is negated so an upward drag raises the threshold like a rightward one.
			dx = +dx; dy = -dy; // screen down for Rms value means moving upwards / rightwards
			// Half the control width counts as 100%, so a 100 px drag on a 400 px control gives
			// 0.5.
			final float MovePercent = (mDragHorz ? dx : dy) / (mCtrlRect.width() * 0.5f); // 50% of control width for 100%
			if (Cmd == Cmd_M42_Mvic3 && !AIdex.mRunning)
			{
				mDoc.RmsThresPrevSync = false;
				// Scales from the Down snapshot rather than the last value, so moves do not
				// accumulate, then rounds and clamps at zero.
				mDoc.RmsThres = Math.round(ADocx.ScaleValue(mRmsThresOld, MovePercent));
				mDoc.RmsThres = Math.max(0, mDoc.RmsThres);
			}
		} return true;
		}

		return false;
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Skips the whole frame while saving, so WasRunning is not updated then either.
		if (AIdex.mSaving) return;

		final boolean NowRunning = mDoc.IsRunning();
		final int EmgTestMode = GetEmgMode();
		final boolean ThresMode = EmgTestMode >= 3; // MVIC / RVC modes

		// 1. AUTO MEASURING

		final int IntDps = EmgTest.IntDps(mRec.Dps);
		// Last read sample index, clamped to 0 when nothing has been read.
		final int IdxMax = Math.max(0, mRec.Dat_Read - 1);

		if (WasRunning && !NowRunning)
		{
			if (ThresMode) /// process auto measuring
			{
				double ValueSum = 0;
				int iStage, NumStagesValid = 0;

				for (iStage = 0; iStage < mMvicGoIndices.length; ++iStage)
				{
					int Start = mMvicGoIndices[iStage],
							End = 0; // start index and index before stop index

					if (Start != 0) // start
					{
						// Skips fore seconds, then takes body seconds, both clipped to IdxMax:
						// with IntDps 100, fore 1, body 3 and start 500, it averages samples 600
						// to 899.
						Start = Math.min(IdxMax, Start + AConfData.mEmgMvicForeSecs * IntDps); // + fore secs
						End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs * IntDps); // body secs for average

						// A stage that stopped before any body sample contributes nothing to the
						// average.
						if (End - Start > 0) // complete?
						{
							double Sum = 0;

							for (int i = Start; i < End; ++i) {
								Sum += mRec.GetOneRms(i);
							}

							float Avr = (float)(Sum / Math.max(1, End - Start));
							ValueSum += Avr;

							++NumStagesValid;
						}
					}
				}

				if (NumStagesValid > 0){
					float Avr = (float)(ValueSum / NumStagesValid);

					// Stores the mean of the stage means. Mode 3 uses slot 0, and mode 4 uses slot
					// 1. Stop wrote the .met before this frame: a recording's is written again.
					mDoc.MvicArray[EmgTestMode - 3] = Avr;
					if (mDoc.Logging) mDoc.SaveMeta(mDoc.MetName);
					AToast.Show("Assigned with " + NumStagesValid + " measurements average: " + String.format("%.1f", Avr));
				}
			} // if mode

			// Cleared in every mode so the next run starts with no measurements marked.
			Arrays.fill(mMvicGoIndices, 0);
		}

		// process zoom slider range and function evaluation
		mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);

		// Updated after the edge check so the stop edge is seen exactly once.
		WasRunning = NowRunning;

		// 2. UI UPDATING

		if (!uRmsThres.Check(mDoc.RmsThres)) {
			uRmsThres.Text(String.format("%.1f ㎶", mDoc.RmsThres));
		}

		// set mode values
		final TS RefTs = mDoc.RefTs();
		// Mode 4 and higher all fall into m4.
		final float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);

		switch (EmgTestMode) {
		case 0: mDoc.m1.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic); break;
		case 1: mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic); break;
		case 2: mDoc.m3.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic); break;
		default: mDoc.m4.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic); break;
		}

		// 3. UI DRAWING

		final Rect rc = mCtrlRectOut;
		// Mode 2 adds a third row for the endurance percentages.
		final int rw = rc.width(), rh = rc.height(), NumRows = 2 + (EmgTestMode == 2 ? 1 : 0);
		final int mw = GetGeneralMargin(), AvlW = rw - mw - mw;
		final int mh = GetGeneralMargin(), AvlH = rh - mh - mh;
		// Rows share 90% of the available height, leaving the rest as gaps.
		final int RowH = Math.round(AvlH / (float)NumRows * 0.90f);

		final int ButtonFlatColor = ACtrlUtil.ButtonFlatColor;
		final int ButtonTextColor = ACtrlUtil.ButtonTextColor;
		final int ButtonShadowColor = ACtrlUtil.ButtonShadowColor;
		final int LabelFlatColor = ACtrlUtil.LabelFlatColor;
		final int LabelTextColor = ACtrlUtil.LabelTextColor;

		// limit the text size to a quarter of the row height
		final float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// This is a shared static that is restored after drawing, so other controls keep their own
		// text limit.
		ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);

		// rows
		for (int Row = 0, t,b,l,r; Row < NumRows; ++Row) {
			t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
			b = t + RowH;

			// column count for each row
			final int ColW, NumCols;
			switch (EmgTestMode) {
			case 1:
				NumCols = Row == 0 ? 2 : 2; break;
			case 2:
				NumCols = Row == 0 ? 4 : Row == 1 ? 2 : 5; break;
			case 0:
				NumCols = Row == 0 ? 4 : 2; break;
			default:
				NumCols = Row == 0 ? 4 : 3; break;
			}
			// Cells take 80% of an equal share, so AvlW 1000 over 4 columns gives 200 px cells.
			ColW = NumCols == 1 ? AvlW : Math.round((AvlW / (float)NumCols * 0.8f)); // 0.8 for 20% separations

			// cols
			for (int Col = 0; Col < NumCols; ++Col) {
				l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false);
				r = l + ColW;

				int FillColor = 0;
				int Cmd = -1;
				String Head = null;
				String Body = null;

				Utils.Lighten(Utils.Lighten(Color.RED));

				if (EmgTestMode == 1) { // stimulation
					if (Row == 0) {
						switch (Col) {
						case 0: { Head = "Reference Value"; Body = mDoc.m2.uVarRef.Text(); } break;
						case 1: { Head = "Stimulation Time"; Body = mDoc.m2.uVarStmTime.Text(); } break;
						}
					} else
					if (Row == 1) {
						switch (Col) {
						case 0: { Head = "Detection Value"; Body = mDoc.m2.uVarDtc.Text(); } break;
						case 1:
						if (mCtrlParent instanceof AFragEmgAnal) {
							Head = "Reaction Time"; Body = mDoc.m2.uVarRacTime.Text(); }
						else {
							Head = "SD"; Body = mDoc.m2.uCfgSd.Text(); Cmd = Cmd_M22_SdOrRt; }
						break; }
					}
				} else {
					final EmgTest.M1Class mx;
					if (EmgTestMode == 0) mx = mDoc.m1;
					else if (EmgTestMode == 2) mx = mDoc.m3;
					else mx = mDoc.m4;

					if (Row == 0) {
						switch (Col) {
						case 0: { Head = "Mean"; Body = mx.uVarMean.Text(); } break;
						case 1: { Head = "Max"; Body = mx.uVarMax.Text(); } break;
						case 2: { Head = "Min"; Body = mx.uVarMin.Text(); } break;
						case 3: { Head = "Time\nPoint"; Body = mx.uVarOne.Text(); } break;
						}
					} else
					if (Row == 1) {
						if (EmgTestMode == 0 || EmgTestMode == 2) {
							switch (Col) {
							case 0: { Head = "Scope Time 1"; Body = mx.uRangeX.Text(); } break;
							case 1: { Head = "Scope Time 2"; Body = mx.uRangeY.Text(); } break;
							}
						} else
						if (mDoc.IsRunning()) {
							// While running in modes 3 and up, row 1 becomes the three measurement
							// buttons, whose status compares IdxMax against start plus fore, body
							// and back seconds.
							Head = MvicGoButtons[Col];
							Cmd = Cmd_M42_Mvic1 + Col;
							if (mMvicGoIndices[Col] == 0)
								Body = "Touch to go";
							else
							if (IdxMax < mMvicGoIndices[Col] + (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * IntDps)
								Body = "Evaluating...";
							else
								Body = "Complete!";
						} else {
							switch (Col) {
							case 0: { Head = "Scope Time 1"; Body = mx.uRangeX.Text(); } break;
							case 1: { Head = "Scope Time 2"; Body = mx.uRangeY.Text(); } break;
							case 2: {
								// Stopped, the third cell shows the threshold and carries Mvic3's
								// id, so taps and drags reach OnCmdDragEvent.
								Head = EmgTestMode == 3 ? "MVIC" : "RVC";
								Body = uRmsThres.Text();
								Cmd = Cmd_M42_Mvic3;
							} break;
							}
						}
					} else
					if (Row == 2 && EmgTestMode == 2) {
						Head = EndurTags[Col]; Body = mDoc.m3.uVarPercents[Col].Text();
					}
				}

				if (Head != null || Body != null) {
					((Buffer)cbDraw).clear();
					if (Head != null) {
						cbDraw.put(Head);
						if (Body != null) cbDraw.put("\r\n");
					}
					if (Body != null) {
						cbDraw.put(Body);
					}
					((Buffer)cbDraw).flip();
					
					
					// Cells with a command draw as buttons shown pressed when UiDown matches, and
					// the rest as labels, and FillColor stays 0, so default colors apply.
					if (Cmd >= 0) { // draw button
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, cbDraw, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1f : 0, FillColor != 0 ? FillColor : ButtonFlatColor, ButtonShadowColor, ButtonTextColor);
					}
					else {
						ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, FillColor != 0 ? FillColor : LabelFlatColor, LabelTextColor);
					}
				}
			}
		}

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

}
