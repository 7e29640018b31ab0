/*
 * Lays out a column of stacked regions inside the control rectangle on every draw: a top strip,
 * the wave area, a time-label row and a horizontal scroll bar. It registers these as command areas
 * and plots three angle channels, plus an optional increment channel, from the recorder.
 * OnCmdDragEvent reads the rectangles computed by the last OnDraw, so drawing must happen before
 * drags are meaningful. In unity (fullscreen) mode, drags on the wave area rotate or zoom the
 * camera values in mDoc.UnityCamMods, which OnUnityUpdate forwards each update. Otherwise, drags
 * are routed to the time, scale and selection helpers.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagMonTest extends AFragDiag {
	
	//----------------------------------------------------------------------
	//  Private Data
	//----------------------------------------------------------------------

	protected float mRecentDps;
	/**
	 * True only when the runtime class's simple name matches this class, so subclasses get false;
	 * they show the selection strip instead of the axis button and draw every axis.
	 */
	protected boolean mIsTestFrag = AFragDiagMonTest.class.getSimpleName().equals(this.getClass().getSimpleName()); //is fragment for test

	private final MonUnityProc mUnityProc = new MonUnityProc();

	// unity to fullscreen
	private int Up_CtrlCmd = -1;
	/**
	 * -1 means no direction chosen yet, 0 horizontal time scroll, 1 vertical value scale; decided
	 * on the first move past the threshold.
	 */
	private int Up_GrpDragMode = -1; // drag mode
	/**
	 * 0 means undecided, 1 horizontal, 2 vertical; the vertical test runs second, so a move past
	 * both thresholds picks 2.
	 */
	private int Up_UnityScrollDir = 0;
	/**
	 * Camera values captured on Down; each move applies the total delta since DragBeg to this
	 * snapshot instead of accumulating.
	 */
	private final float[] Up_UnityCamModPrv = new float[3];
	private long Up_PrvMs;

	// selection rectangle
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();

	// time control rectangle
	final UiTimeWindow uiTimeWindow = new UiTimeWindow();
	final UiTimeScroll uiTimeScroll = new UiTimeScroll();
	final UiValueScale uiValueScale = new UiValueScale();
	/**
	 * Recomputed in every OnDraw; the drag handlers hand these same rectangles to the helpers.
	 */
	private final Rect Up_AllRect = new Rect();
	private final Rect Up_SenRect = new Rect();
	private final Rect Up_HscRect = new Rect();
	private final Rect Up_TimRect = new Rect();
	private final Rect Up_UniRect = new Rect();
	/**
	 * Scale captured on Down so the value-scale listener scales from a fixed base instead of
	 * compounding on each move.
	 */
	private int Prv_Cfg_Scl;
	private boolean mNowInUnityMode;
	/**
	 * Command ids registered with UiRoot.Add and matched again in OnCommand and OnCmdDragEvent.
	 */
	static final int Cmd_Axis = 0;
	static final int Cmd_Uni = 3;
	static final int Cmd_Hsc = 4;
	static final int Cmd_Sel = 5;
	/**
	 * Reused one-element arrays for RenderRngRect, avoiding allocation per frame.
	 */
	final Rect[] __rc2s = new Rect[1];
	final ADocx[] __Docs = new ADocx[1];

	// variant
	private final AUiValue uRecentDps = new AUiValue();

	private static final int NumVertexSamples = 48;
	/**
	 * Each angle trace uses NumVertexSamples segments, so 49 vertices for 48.
	 */
	private static final int Up_NumVertexSamples = NumVertexSamples * 8;
	private static final int Up_RawGridTextColor = 0xFF444444;
	private static final int Up_TimeTextColor = 0xFF444444;
	// one triple of values per vertex sample (0..NumVertexSamples)
	private final float[] __Graph_Ori_Array = new float[147];
	private final float[] __Graph_Ori = new float[3];
	private final int[] __Graph_Colors = new int[4];

	/**
	 * Indexed by mDoc.AxisSel (0..4); index 4 shows every axis and index 3 matches the increment
	 * trace.
	 */
	private static final String[] SenAxisNames = {"X", "Y", "Z", "R/A", "All"};

	/**
	 * One cached label per scale tick; the tick count in Up_RenderRaw comes from this length, five
	 * here.
	 */
	private final AUiValue[] uGraphUnitDegree = new AUiValue[]
	{
	new AUiValue(), //
	new AUiValue(), //
	new AUiValue(), //
	new AUiValue(), //
	new AUiValue() //
	};

	// data:
	MonRecx mRec; // recorder
	MonTest mDoc; // document

	//----------------------------------------------------------------------
	//  Life circle methods
	//----------------------------------------------------------------------

	AFragDiagMonTest(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, 10220000);
		mRec = (MonRecx)_Rec;
		mDoc = (MonTest)_Doc;
		// IDD is replaced by whatever the recorder returns for the current value.
		IDD = mRec.GetIdd(IDD);
	}

	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);

	}

	//----------------------------------------------------------------------
	//  Rendering and control
	//----------------------------------------------------------------------
	
	@Override boolean OnCommand(Object Ctrl, int CtrlId) {
		if (Ctrl == this) {

			if (CtrlId == Cmd_Axis) {
				// Cycles through the five SenAxisNames entries, e.g. 4 wraps to 0.
				mDoc.AxisSel = (mDoc.AxisSel + 1) % 5;
			}

			// Any command from this fragment is consumed, even ids other than Cmd_Axis.
			return true;

		} else {
			return super.OnCommand(Ctrl, CtrlId);
		}
	}

	boolean CheckNowInUnityMode() {
		ACtrl Root = Ctrl_GetRoot();
		// Unity mode holds only when the root is an AViewIdex whose mUnityFragDiag is this
		// fragment; the cached flag steers later drag handling.
		mNowInUnityMode = (Root instanceof AViewIdex) && ((AViewIdex)Root).mUnityFragDiag == this;
		return mNowInUnityMode;
	}
	@Override void OnUnityUpdate() {
		super.OnUnityUpdate();
		mUnityProc.OnUnityUpdate(mActivity, mRec, mDoc.UnityCamMods[0], mDoc.UnityCamMods[1], mDoc.UnityCamMods[2]);
	}
	
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Nothing is drawn or laid out while a save is in progress.
		if (AIdex.mSaving) {
			return;
		}

		CheckNowInUnityMode();

		ACtrl Ctrl = this;
		Rect rc = Ctrl.mCtrlRectOut;
		int Inset = GetGeneralMargin();

		//
		Up_AllRect.set(rc);
		Up_AllRect.inset(Inset, Inset);

		//
		final int Gap, Thkness;
		final int UniRight;
		{
			final int MinThk = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.20f));
			// Thickness is at least min(5% of wh, 20% of height), at least 10% of height, then
			// forced odd. Example: height 400, wh 1000 gives MinThk 50, max(50, 40) = 50, odd 51,
			// Gap 8.
			Thkness = Math.max(MinThk, Math.round(Up_AllRect.height() * 0.10f)) | 1;
			Gap = Math.round(Thkness * 0.15f);
			UniRight = Up_AllRect.right;
			Up_SenRect.set(Up_AllRect);
			Up_SenRect.right = UniRight;
			Up_SenRect.bottom = Up_SenRect.top + Thkness;
			Up_UniRect.set(Up_AllRect);
			Up_UniRect.right = UniRight;
			Up_UniRect.top = Up_UniRect.top + Thkness + Gap;
			// The wave area starts below the top strip plus a gap and leaves room at the bottom
			// for the time row, a gap and the scroll bar.
			Up_UniRect.bottom = Up_UniRect.bottom - (Thkness + Gap + Thkness);
			// Added only when absent, so the rectangle captured here stays until the registration
			// is dropped; in unity mode it spans the whole inset area.
			if (UiRoot.FindFast(this, Cmd_Uni) == null) {
				UiRoot.Add(new RectF(mNowInUnityMode ? Up_AllRect : Up_UniRect), this, Cmd_Uni);
			}
		}

		// Time Control
		Up_TimRect.set(Up_AllRect);
		Up_TimRect.right = UniRight;
		// The time row sits directly under the wave area, and the scroll bar follows one gap
		// lower.
		Up_TimRect.top = Up_UniRect.bottom;
		Up_TimRect.bottom = Up_TimRect.top + Thkness;

		Up_HscRect.set(Up_AllRect);
		Up_HscRect.right = UniRight;
		Up_HscRect.top = Up_TimRect.bottom + Gap;
		Up_HscRect.bottom = Up_HscRect.top + Thkness;
		if (!mNowInUnityMode && UiRoot.FindFast(this, Cmd_Hsc) == null) {
			UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
		}

		//
		if (!BlueInfo.IsMon(IDD)) {
			return;
		}

		// get latest data
		Mon_Dev Mon = mActivity.mExecutor.Mon_Devs[IDD - 0];
		// The value at index 1 becomes mRecentDps, later printed as the DPS label in Up_RenderRaw.
		mRecentDps = Mon.Dat.Stats_Values[0b01];

		//
		Up_RenderPrepare();

		//
		if (!mNowInUnityMode) {
			// Time Scroll
			Up_RenderHscRect(c, p);

			// Time Indication
			Up_RenderTimRect(c, p);

			// Unity Rect
			{ // render mode
				Up_RenderRaw(c, p, false, true);
			}
			// The test fragment draws the axis button in the top strip; other fragments use that
			// strip as a selection area.
			if (mIsTestFrag) {
				Up_RenderSenRect(c, p, UiRoot, UiDown);
			} else {
				// 框选/范围交互区
				if (UiRoot.FindFast(this, Cmd_Sel) == null) {
					UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel);
				}
				Up_RenderSelRect(c, p);
			}
		}
	}


	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (Ctrl != this) {
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		} else {
			CheckNowInUnityMode();
		}
		// Remembered so the renderers can highlight the active control; cleared on Up or Cancel.
		Up_CtrlCmd = Cmd;

		//
		if (Evt == ACtrl.CmdDragEvent.Down) {

			if(mNowInUnityMode) {

				// drag record start
				Up_UnityScrollDir = 0;
				System.arraycopy(mDoc.UnityCamMods, 0, Up_UnityCamModPrv, 0, Up_UnityCamModPrv.length);

			}else {

				//
				Up_GrpDragMode = -1;
				Prv_Cfg_Scl = mDoc.Cfg_Scl;

				//
				if (Cmd == Cmd_Sel) {
					if (AIdex.mRangeMode) {
						uiRangePicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
					} else {
						uiSelectPicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
					}
				}  else if (Cmd == Cmd_Hsc) {
					uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
				}
			}

		} else if ((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel)) {

			// drag record end
			Up_CtrlCmd = -1;
			if(mNowInUnityMode) {

				// A tap without scrolling on the wave area leaves fullscreen mode.
				if ((Cmd == Cmd_Uni) && (Up_UnityScrollDir == 0)) {
					AViewIdex.This.mUnityFragDiag = null;
					Ctrl_InvalidateCommands();
				}

			}else {

				if (Cmd == Cmd_Uni) {
					// A tap that never chose a drag direction enters fullscreen mode, but only
					// when the player permission flag is set.
					if (Up_GrpDragMode < 0) {
						if(AViewIdex.mUPlayer_HasPermission) {//hasPermission
							AViewIdex.This.mUnityFragDiag = this;
							Ctrl_InvalidateCommands();
						}
					} else if (Up_GrpDragMode == 0) { // TimeScroll
						uiTimeScroll.OnLeave(DragBeg, DragEnd);
					} else if (Up_GrpDragMode == 1) { // vertical scale
						uiValueScale.OnLeave(DragBeg, DragEnd);
					}
				} else if (Cmd == Cmd_Sel) {
					if (AIdex.mRangeMode) {
						uiRangePicker.OnLeave(DragBeg, DragEnd);
					} else {
						uiSelectPicker.OnLeave(DragBeg, DragEnd);
					}
				} else if (Cmd == Cmd_Hsc) {
					uiTimeWindow.OnLeave(DragBeg, DragEnd);
				}
			}

		} else if (Evt == ACtrl.CmdDragEvent.Move) {

			if(mNowInUnityMode) {

				if (Cmd == Cmd_Uni) {
					// Thresholds follow the UI scale: 10 units pick a direction, each 2 units of
					// drag add 1 to the rotation value, and 250 units of drag change zoom by 100%.
					final float CheckDist = 10.0f * mWindow.mUiScale;
					final float RotateDist = 2.0f * mWindow.mUiScale;
					final float ScaleDist = 250.0f * mWindow.mUiScale;

					float DeltaX = DragEnd.x - DragBeg.x;
					float DeltaY = DragEnd.y - DragBeg.y;

					if (Up_UnityScrollDir == 0) {
						if (Math.abs(DeltaX) >= CheckDist) {
							Up_UnityScrollDir = 1;
						}
						if (Math.abs(DeltaY) >= CheckDist) {
							Up_UnityScrollDir = 2;
						}
					}

					// Sence ctrl
					final int ScaleCtrlBorder;
					final int CenL, CenR, CenT, CenB;
					final boolean ForRotate;
					{
						Rect rc = Up_AllRect;
						int rw = rc.width();
						int rh = rc.height();
						// The edge band is one fifth of the shorter side; drags that start inside
						// the central region rotate, and those starting in the band zoom. Example:
						// 1000x600 gives a 120-pixel band.
						ScaleCtrlBorder = Math.min(rw, rh) * 1/5;

						CenL = rc.left + ScaleCtrlBorder;
						CenR = rc.right - ScaleCtrlBorder;
						CenT = rc.top + ScaleCtrlBorder;
						CenB = rc.bottom - ScaleCtrlBorder;

						ForRotate = DragBeg.x >= CenL && DragBeg.x < CenR && DragBeg.y >= CenT && DragBeg.y < CenB;
					}
					if (ForRotate) {
						if (Up_UnityScrollDir != 0) {
							mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + DeltaX / RotateDist;
							mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + DeltaY / RotateDist;
						}
					} else {

						if (Up_UnityScrollDir != 0) {
							float DeltaU = Up_UnityScrollDir == 1 ? -DeltaX : DeltaY;
							// Zoom is multiplicative on the snapshot. Example: horizontal
							// direction, DeltaX +125 at scale 1 gives DeltaU -125 and a factor of
							// 0.5; the result never drops below 0.1.
							mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1 + DeltaU / ScaleDist);
							if (mDoc.UnityCamMods[2] < 0.1f) {
								mDoc.UnityCamMods[2] = 0.1f;
							}
						}

					}

				}

			} else{

				if (Cmd == Cmd_Uni) {
					float DeltaX = DragEnd.x - DragBeg.x;
					float DeltaY = DragEnd.y - DragBeg.y;

					if (Up_GrpDragMode == -1) {
						// The threshold is 2% of the smaller window side; the dominant axis wins
						// and a tie counts as horizontal.
						float DetectW = Math.min(ww, wh) * 0.02f;
						float AbsX = Math.abs(DeltaX);
						float AbsY = Math.abs(DeltaY);
						if ((AbsX >= DetectW) || (AbsY >= DetectW)) {
							if (AbsX >= AbsY) {
								Up_GrpDragMode = 0;
							} else {
								Up_GrpDragMode = 1;
							}
						}
					}

					if (Up_GrpDragMode == 0) {// 时间轴缩放

						if (!uiTimeScroll.Controlling) {
							// The helper is entered lazily on the first move after the direction
							// is known, still using the original DragBeg.
							uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
						}
						uiTimeScroll.OnMove(DragBeg, DragEnd);

					} else if (Up_GrpDragMode == 1) {// 纵轴缩放

						if (!uiValueScale.Controlling) {
							uiValueScale.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener() {
								@Override
								public void OnScale(float Amount) {
									// Scales from the Down-time snapshot and clamps to 10..180.
									AFragDiagMonTest.this.mDoc.Cfg_Scl = Utils.ConstrainI(10, 180, Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)));

								}
							});
						}
						uiValueScale.OnMove(DragBeg, DragEnd);

					}
				} else if (Cmd == Cmd_Hsc) {
					uiTimeWindow.OnMove(DragBeg, DragEnd);
				} else if (Cmd == Cmd_Sel) {
					if (AIdex.mRangeMode) {
						uiRangePicker.OnMove(DragBeg, DragEnd);
					} else {
						uiSelectPicker.OnMove(DragBeg, DragEnd);
					}
				}
			}
		}
		// Always returns false, whatever the event.
		return false;
	}

	//----------------------------------------------------------------------
	//  Renderers
	//----------------------------------------------------------------------

	private void Up_RenderPrepare() {
		// update latest data
		if (!ADocx.IdexMode) {
			// In IdexMode the recorder and document are not refreshed, so existing data is drawn.
			Mon_Dev Mon = mActivity.mExecutor.Mon_FromIdd(IDD);
			mRec.Update(Mon, false, 0);
			mDoc.Update(mRec, false, 0);
		}
	}

	// axis selection button
	private void Up_RenderSenRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// get rect
		Rect rc = Up_SenRect;
		int rw = rc.width();
		int rh = rc.height();

		//
		float TextSize = rh * 0.5f;
		float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// Caps button text at half the strip height for this button only; the old limit is
		// restored after drawing.
		ACtrlUtil.mButtonMaxTextSize = Math.min(TextSize, OldMaxTextS);

		// The button occupies the middle third of the strip.
		int l = rc.left + rw*1/3;
		int r = rc.left + rw*2/3;
		int FillColor = 0;
		if (Up_CtrlCmd == Cmd_Axis) {
			FillColor = Utils.Lighten(Utils.Lighten(0xFFFF0000));
		}
		ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Axis,
				l, rc.top, r , rc.bottom,
				SenAxisNames[mDoc.AxisSel],
				Up_CtrlCmd == Cmd_Axis ? 1.0f : 0.0f,
				FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor,
				ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);

		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	private void Up_RenderSelRect(Canvas c, Paint p) {
		__rc2s[0] =  Up_UniRect;
		__Docs[0] =  mDoc;
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, 0, null, false);
	}

	// time control rectangle
	private void Up_RenderHscRect(Canvas c, Paint p) {
		// get rect
		Rect rc = Up_HscRect;
		int rh = rc.height();

		//
		boolean Ctrling = Up_CtrlCmd == Cmd_Hsc;

		// fill
		Utils.DrawRect(c, rc, Ctrling ? 0xFFFF0000 : 0xFFCCCCCC, true, p);

		// text
		p.setTextSize(rh * 0.8f);
		p.setColor(Ctrling ? 0xFFFFFFFF : 0xFF000000);
		Utils.DrawTextSingle(c, rc.left + rh * 0.30f, rc.top + rh * 0.50f, 16, "\u21E6", p);
		Utils.DrawTextSingle(c, rc.right - rh * 0.30f, rc.top + rh * 0.50f, 18, "\u21E8", p);
	}
	private void Up_RenderTimRect(Canvas c, Paint p) {

		// get rect
		Rect rc = Up_TimRect;
		int rw = rc.width();

		// color
		boolean Ctrling = Up_CtrlCmd == Cmd_Hsc || Up_CtrlCmd == Cmd_Uni;
		int InfoColor = Ctrling ? 0xFFFF0000 : Up_TimeTextColor;

		// const
		final float TextSize = rw / 25.0f;
		final float TextY = rc.exactCenterY();
		final float Margin = TextSize * 2.0f;
		float x1 = Margin + 0;
		float x2 = rw - Margin;
		p.setTextSize(TextSize);
		p.setColor(InfoColor);

		// get drawing reference
		TS RefTs = mDoc.RefTs();
		for (int iText = 0; iText < 3; iText++) {
			// Three labels at the left margin, the centre and the right margin; x is relative to
			// rc.left and converted back to seconds on the reference time scale.
			float x = x1 + (x2 - x1) * iText / 2.0f;
			float Seconds = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + x, rc, false);
			String Text = String.format("%04.2fs", Seconds);
			Utils.DrawTextSingle(c, rc.left + x, TextY, 17, Text, p);
		}
	}

	void Up_RenderRaw(Canvas c, Paint p, boolean IsolateForEachAxis, boolean WithGridY) {
		// get drawing reference
		TS RefTs = mDoc.RefTs();

		// get rect
		Rect rc = Up_UniRect;
		final int rw = rc.width();
		int rh = rc.height();
		Utils.DrawRect(c, rc, 0xFFCCCCCC, false, p);

		// const
		final Paint.Style RStyle = Paint.Style.STROKE;
		final Paint.Style OStyle = p.getStyle();
		// Stroke is 1% of the height, clamped to 1..3 pixels; style and width are restored after
		// the waves.
		final float RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh * 0.01f));
		final float OStrokeW = p.getStrokeWidth();

		// prepare
		if (OStyle != RStyle) {
			p.setStyle(RStyle);
		}
		p.setStrokeWidth(RStrokeW);

		// Cfg_Scl degrees maps to half the band for angles and to the full band for the increment
		// trace; ValueRange2 is the full angle span.
		final float ValueRange1 = mDoc.Cfg_Scl;
		final float ValueRange2 = mDoc.Cfg_Scl * 2;
		final boolean PoolIncValid = mRec.PoolIncValid();

		// prepare
		{
			__Graph_Colors[0] = 0xFFDD3333;
			__Graph_Colors[1] = 0xFF33BB33;
			__Graph_Colors[2] = 0xFF3333FF;
			__Graph_Colors[3] = 0xFFDDDD33;
		}
		final int[] XyzColors = __Graph_Colors;
		final float[] Ori = __Graph_Ori;
		final float[] OriArray = __Graph_Ori_Array;
		final float AddX = rc.left;
		boolean BaseLineDrawed = false;

		// render waves
		c.save(Canvas.CLIP_SAVE_FLAG);
		// Clipping keeps out-of-range values inside the wave area; c.restore undoes it.
		c.clipRect(rc);
		// DataLock is held while reading the ranges, the sample data and PoolInc, so they stay
		// consistent for the whole pass.
		synchronized (mRec.DataLock) {
			int DataRange = mRec.GetSafeDataRange();
			int IncDataRange = mRec.PoolIncSync;

			// calculate
			boolean GotArray = false;
			// The fourth (increment) trace is drawn only when the increment pool is valid.
			final int NumDraws = PoolIncValid ? 4 : 3;
			for (int A = 0; A < NumDraws; A++) {

				// render all axiss
				{
					// Draws 0, 1, 2 and 3 pick colour and band index 2, 0, 1 and 3.
					final int XyzAxis = A < 3 ? (A + 2) % 3 : 3;
					final int GrpColor = XyzColors[XyzAxis];
					if (mIsTestFrag) {
						// In the test fragment only the selected axis is drawn unless "All" (4) is
						// chosen.
						if (mDoc.AxisSel != 4 && XyzAxis != mDoc.AxisSel) {
							continue;
						}
					}

					//
					final int t;
					final int b;
					if (IsolateForEachAxis) {
						t = rc.top + (XyzAxis + 0) * rh / NumDraws;
						b = rc.top + (XyzAxis + 1) * rh / NumDraws;
					} else {
						t = rc.top;
						b = rc.bottom;
					}
					// Angle traces centre on the band's middle; the increment trace rises from the
					// band's bottom edge.
					final float IncWavH = b - t - 1;
					final float IncAddY = t + IncWavH;

					// Euler Angle
					if (A < 3) {
						final float WavH = 0.5f * IncWavH;
						final float AddY = t + WavH;
						int VertCount;

						// draw baseline
						if (IsolateForEachAxis || !BaseLineDrawed) {
							BaseLineDrawed = true;
							VertCount = NumVertexSamples;
							p.setColor(0xFFCCCCCC);
							c.drawLine(rc.left, AddY, rc.right - 1, AddY, p);

						} else {
							VertCount = NumVertexSamples;
						}

						//
						boolean FirstVertex = true;
						p.setColor(GrpColor);
						float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
						for (int iVert = 0; iVert <= VertCount; iVert++) {
							// Each vertex's pixel x becomes a fractional data index; indices
							// before the data are skipped, and the loop stops past the last valid
							// sample.
							float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / VertCount, rc, false);
							if (fIndex < 0) {
								continue;
							} else if (fIndex > DataRange - 1) {
								break;
							} else {
								// Samples are fetched only during the first angle trace drawn and
								// cached per vertex for the remaining ones.
								if (!GotArray) {
									mRec.GetSafeDataAt(fIndex, Ori, 2);
									System.arraycopy(Ori, 0, OriArray, iVert * 3, 3);
								}
								float Val;
								Val = OriArray[iVert * 3 + A] * (180 / 3.1415926f); // unit is degree
								x1 = x2;
								y1 = y2;
								x2 = AddX + (rw - 1) * iVert / VertCount;
								// Example: Cfg_Scl 90, WavH 100 and a 45-degree value put the
								// point 50 pixels above the centre line.
								y2 = AddY + (-Val) * (WavH) / (ValueRange1);
								if (FirstVertex) {
									FirstVertex = false;
								} else {
									// Each vertex after the first valid one is joined to its
									// predecessor.
									c.drawLine(x1, y1, x2, y2, p);
								}
							}
						}

						GotArray = true;
					} else {// Increment
						boolean FirstVertex = true;
						p.setColor(GrpColor);
						float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
						for (int iVert = 0; iVert <= NumVertexSamples; iVert++) {
							float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
							if (fIndex < 0) {
								continue;
							} else if (fIndex > IncDataRange - 1) {
								break;
							} else {
								int iIndex = (int) fIndex;
								float v1 = mRec.PoolInc[iIndex + 0];
								float v2 = mRec.PoolInc[iIndex + 1];
								// Linear interpolation between neighbouring pool entries, e.g.
								// fIndex 3.25 with 0.2 and 0.6 gives 0.3.
								float Val = v1 + (v2 - v1) * (fIndex - iIndex);
								Val *= (180 / 3.1415926f); // unit is degree
								x1 = x2;
								y1 = y2;
								x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
								y2 = IncAddY + (-Val) * (IncWavH) / (ValueRange1);
								if (FirstVertex) {
									FirstVertex = false;
								} else {
									c.drawLine(x1, y1, x2, y2, p);
								}
							}
						}

					}
				}
			}
		}

		//
		if (OStyle != RStyle) {
			p.setStyle(OStyle);
		}
		p.setStrokeWidth(OStrokeW);
		c.restore();

		// render value
		if ((System.currentTimeMillis() & 0x7FF) < 1024) {
			final float TextSize = Math.min(rh * 0.25f, rw / 25.0f);
			p.setTextSize(TextSize);
			p.setColor(Up_RawGridTextColor);
			// The formatted text is rebuilt only when Check returns false for the current value.
			if (!uRecentDps.Check(mRecentDps)) {
				uRecentDps.Text(String.format("%.1f DPS", mRecentDps));
			}
			Utils.DrawTextSingle(c, rc.right - rw * 0.02f, rh * 0.75f + rc.top, 18, uRecentDps.Text(), p);
		} else {
			// render scale text
			if (WithGridY) {
				final int NumRects = IsolateForEachAxis ? (PoolIncValid ? 4 : 3) : 1;
				for (int A = 0; A < NumRects; A++) {
					final int A2 = IsolateForEachAxis ? (A + 2) % 3 : A;
					final int t = rc.top + (A2 + 0) * rh / NumRects;
					final int b = rc.top + (A2 + 1) * rh / NumRects;

					final float TextSize = Math.min((b - t) * 0.25f, rw / 25.0f);
					// Label columns alternate left and right by band parity.
					final float TextX = (A2 & 1) == 0 ? rc.left + TextSize * 4.0f : rc.right - TextSize * 4.0f;

					p.setTextSize(TextSize);
					p.setColor(Up_RawGridTextColor);

					final int NumTexts = uGraphUnitDegree.length;
					for (int iText = 0; iText < NumTexts; iText++) {

						if (IsolateForEachAxis) {
							float UnitValue;
							if (A < 3) {
								// Angle labels run from +Cfg_Scl to -Cfg_Scl, e.g. 90, 45, 0, -45,
								// -90; increment labels run from Cfg_Scl to 0.
								UnitValue = ValueRange2 * 0.5f - iText * ValueRange2 / (NumTexts - 1);
							} else {
								UnitValue = (ValueRange1) - iText * (ValueRange1) / (NumTexts - 1);
							}
							if (!uGraphUnitDegree[iText].Check(UnitValue)) {
								uGraphUnitDegree[iText].Text(String.format("%.1f\u02DA", UnitValue));
							}
						} else {
							if (!uGraphUnitDegree[iText].Check(ValueRange1)) {
								float Value1 = ValueRange2 * 0.5f - iText * ValueRange2 / (NumTexts - 1);
								float Value2 = (ValueRange1) - iText * (ValueRange1) / (NumTexts - 1);
								// The shared band shows both scales, e.g. "45.0(67.5)˚" for the
								// second tick at Cfg_Scl 90.
								uGraphUnitDegree[iText].Text(String.format("%.1f(%.1f)\u02DA", Value1, Value2));
							}
						}
						// Ticks are evenly spaced from the band top to its last pixel row.
						float TextY = (t) + (b - t - 1) * iText / (NumTexts - 1);
						Utils.DrawTextSingle(c, TextX, TextY, 17, uGraphUnitDegree[iText].Text(), p);
					}
				}
			}
		}

	}
}
