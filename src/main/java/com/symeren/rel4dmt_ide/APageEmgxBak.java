/*
 * Drives a multi-channel measurement page that shows one graph lane per enabled channel and
 * switches between three analysis modes. OnDraw first rebuilds the lane-to-channel mapping and,
 * when the enabled count changes, calls DoLayout to recompute every rectangle. It then draws the
 * mode row, the tool row, the range strip, the time axis and the lanes, registering hit areas as
 * it goes. Taps reach OnCommand and the popup callbacks, which tell which control they serve
 * through the shared mNowCmd. Drags reach OnCmdDragEvent, which hands them to picker and scroll
 * helpers. Initialize restores mode and channel state from a JSON file, and OnDestroy writes it
 * back.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

class APageEmgxBak extends ACtrl {
	// mInfos[..].GrpMode
	static final int GrpMode_Raw = 0;
	/**
	 * Graph modes for each channel. OnCmdDragEvent cycles through them using GrpMode_Cnt as the
	 * modulus, and mGrpModeNames is indexed by the first four values.
	 */
	static final int GrpMode_Rms = 1;
	static final int GrpMode_Fft = 2;
	static final int GrpMode_Rth = 3;  // Threshold Ratio
	static final int GrpMode_Cnt = 4; // Count

	// mMode
	static final int Mode_MuscleActivity = 0;
	/**
	 * Mode_Exit is 3, the index of the "Exit" item that DoMode appends after the three mModeNames.
	 * This lets a popup list index be used directly as a mode.
	 */
	static final int Mode_ReactionTime = 1;
	static final int Mode_MuscleFatigue = 2;
	static final int Mode_Exit = 3;

	// Ctrl Ids
	static final int Cmd_Mode = 10;
	static final int Cmd_RangeMode = 11;

	/**
	 * Cmd_ToolMvic0..2 are contiguous, so DoToolMvic gets the sample slot as mNowCmd -
	 * Cmd_ToolMvic0. For example, 23 gives slot 1.
	 */
	static final int Cmd_ToolPlay = 20;
	static final int Cmd_ToolTick = 21;
	static final int Cmd_ToolMvic0 = 22; // 22,23,24
	static final int Cmd_ToolMvic1 = 23; // 22,23,24
	static final int Cmd_ToolMvic2 = 24; // 22,23,24

	static final int Cmd_Sect = 30; // range selection strip
	static final int Cmd_Time = 40; // time axis

	static final int Cmd_TimeScaleNeg = 50;
	static final int Cmd_TimeScalePos = 51;

	/**
	 * Each per-lane id is a base plus the device index D, and the handlers subtract the base to
	 * recover D. The bases are 100 apart, so the eight ids of each range never overlap.
	 */
	static final int Cmd_BodyChnl0 = 100; // 100..107
	static final int Cmd_BodyConn0 = 200; // 200..207
	static final int Cmd_BodyGrph0 = 300; // 300..307
	static final int Cmd_BodyGrphScaleNeg0 = 400; // 400..407
	static final int Cmd_BodyGrphScalePos0 = 500; // 500..507
	static final int Cmd_BodyUser0 = 600; // 600..607 // MVIC or SD setting
	static final int Cmd_BodyInfo0 = 700; // 700..707

	// Data
	static final int NumDevsMax = Math.min(8, 8);
	/**
	 * Holds one channel's settings and its cached info-panel text. mMvic is the value applied as
	 * the threshold, and mMvicTemp is the last averaged measurement waiting to be adopted from the
	 * popup.
	 */
	static class EmgxInfo {
		final int mIndex;
		boolean mEnabled;
		float mMvic;
		float mMvicTemp;
		/**
		 * Read index at which each of the three MVIC samples started. Zero marks a slot that was
		 * never started, and the stop callback skips such slots.
		 */
		final int[] mMvicGoIndices = new int[3];
		/**
		 * These AUiValue caches keep formatted strings. DrawBodyPanel rebuilds a string only when
		 * Check returns false for the new value, so text is not reformatted on every frame.
		 */
		private final AUiValue uMaMvic     = new AUiValue();
		private final AUiValue uMaMvicTemp = new AUiValue();
		private final AUiValue uMaMvicInfo = new AUiValue();
		private final AUiValue uMaMinRms = new AUiValue();
		private final AUiValue uMaMaxRms = new AUiValue();
		private final AUiValue uMaAvrRms = new AUiValue();
		private final AUiValue uMaOneRms = new AUiValue();
		private final AUiValue uMaMinRto = new AUiValue();
		private final AUiValue uMaMaxRto = new AUiValue();
		private final AUiValue uMaAvrRto = new AUiValue();
		private final AUiValue uMaOneRto = new AUiValue();
		private final AUiValue uMaInfo = new AUiValue();
		private final AUiValue uRtSdMul = new AUiValue();
		private final AUiValue uRtInfo = new AUiValue();
		/**
		 * Five slots for the muscle-fatigue info text, labelled 90% down to 50% in steps of 10.
		 */
		private final AUiValue[] uMfRatios = new AUiValue[5];
		private final AUiValue uMfInfo = new AUiValue();
		/**
		 * Reset sets this to 1 (RMS). OnSetMode later forces it to GrpMode_Rth in muscle-activity
		 * mode.
		 */
		int GrpMode; // 0=Raw,1=Rms,2=Fft,3=ThresRatio
		EmgxInfo(int _Index) {
			mIndex = _Index;
			for (int i = 0; i < uMfRatios.length; i++) uMfRatios[i] = new AUiValue();
			Reset(true);
		}
		/**
		 * Clears MVIC values and start indices and restores the RMS graph. Initialize passes the
		 * current mEnabled, so the enabled state survives a reset.
		 */
		void Reset(boolean _Enabled) {
			mEnabled = _Enabled;
			mMvic = 0;
			mMvicTemp = 0;
			Arrays.fill(mMvicGoIndices, 0);
			GrpMode = 1;
		}
	}
	/**
	 * Indexed by device D, not by lane. Initialize fills every slot.
	 */
	final EmgxInfo[] mInfos = new EmgxInfo[NumDevsMax];
	int mMode = Mode_MuscleActivity;
	/**
	 * Wall-clock start of each MVIC sample, used by DrawToolPanel to choose between
	 * "Evaluating..." and "Complete!". Zero means the sample was not started in this run.
	 */
	final long[] mMvicGoMillis = new long[3];
	/**
	 * Event marks in milliseconds relative to mPlayMils. Only the first NumTicks entries are
	 * valid, and the length of 128 caps DoToolTick.
	 */
	final long[] mTickMils = new long[128];
	int NumTicks;
	long mPlayMils;

	/**
	 * The field initializers, including mView and mInfos, run after super returns and before
	 * Initialize, so Initialize can use them.
	 */
	APageEmgxBak(MainActivity _Activity) { super(_Activity, -1); Initialize(); }

	/**
	 * Starts at 0. DoLayout compares against it and skips the rebuild when the lane count is
	 * unchanged.
	 */
	int mLayoutNumLanes; // number of lanes the current layout was built for
	private int PageL, PageT, PageR, PageB; // Layout Metrics
	private int PageW, PageH; // Layout Metrics
	private int ModeT, ModeH, ModeB; // Layout Metrics
	private int ToolT, ToolH, ToolB; // Layout Metrics
	private int SectT, SectH, SectB; // Layout Metrics // where the time window show-set rectangle exist
	private int BodyT, BodyH, BodyB; // Layout Metrics
	private int TimeT, TimeH, TimeB; // Layout Metrics // time axis
	private int LaneH, LaneS; // Layout Metrics // lanes of the body
	/**
	 * Computed once, from the first layout, for a full NumDevsMax lanes. Icon and tick bitmaps are
	 * sized from these so they keep the same size when lanes are added or removed.
	 */
	private int MinLaneH, MinLaneS, MinTimeH; // Layout Metrics
	private int ChnlL, ChnlR, ChnlW; // Layout Metrics // body columns
	private int ConnL, ConnR, ConnW; // Layout Metrics // body columns
	private int GrphL, GrphR, GrphW; // Layout Metrics // body columns
	private int GsclL, GsclR, GsclW; // Layout Metrics // body columns
	private int InfoL, InfoR, InfoW; // Layout Metrics // body columns
	final Rect lModeGrid = new Rect(); // Layout Rectangles
	final Rect lToolGrid = new Rect(); // Layout Rectangles
	final Rect lSectGrid = new Rect(); // Layout Rectangles
	final Rect lSect = new Rect(); // Layout Rectangles // where the time window show-set rectangle exist
	final Rect lBodyGrid = new Rect(); // Layout Rectangles
	final Rect lTimeGrid = new Rect(); // Layout Rectangles
	final Rect lTime = new Rect(); // Layout Rectangles // where the time ruler exist
	final Rect[] lChnls = new Rect[NumDevsMax]; // Layout Rectangles
	final Rect[] lConns = new Rect[NumDevsMax]; // Layout Rectangles
	final Rect[] lGrphs = new Rect[NumDevsMax]; // Layout Rectangles
	final Rect[] lInfos = new Rect[NumDevsMax]; // Layout Rectangles

	/**
	 * The last command id received. The popup callbacks read it to know which control opened the
	 * dialog, so it must still hold that id when the selection arrives.
	 */
	private int mNowCmd;
	/**
	 * The command currently being dragged, or -1. DrawTime fills the time axis with a highlight
	 * color while this equals Cmd_Time.
	 */
	private int Up_CtrlCmd = -1;
	/**
	 * The device whose graph is being dragged, or -1. The renderers draw that lane's grid labels
	 * in the highlight color.
	 */
	private int mUiCtrlDevice = -1;
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker uiRangePicker = new UiRangePicker();
	final UiTimeWindow uiTimeWindow = new UiTimeWindow();
	final UiTimeScroll uiTimeScroll = new UiTimeScroll();
	final UiValueScale uiValueScale = new UiValueScale();
	final private AUiValue uTimeWindowText = new AUiValue();
	final private AUiValue uRangeX = new AUiValue();
	final private AUiValue uRangeY = new AUiValue();
	/**
	 * Maps lane to device; OnDraw fills it each frame. _DeviceToLane is the reverse map, holding
	 * -1 for disabled devices.
	 */
	private final int[] _EnabledDevs = new int[NumDevsMax];
	private final int[] _DeviceToLane = new int[NumDevsMax];
	/**
	 * Scratch arrays that DrawSect refills on every frame with the non-FFT lanes, compacted to the
	 * front.
	 */
	private final Rect[] __rc2s = new Rect[NumDevsMax];
	private final ADocx[] __Docs = new ADocx[NumDevsMax];
	private final int[] __Grps = new int[NumDevsMax];
	AViewIdex mView = AViewIdex.This;

	static final String[] mModeNames = new String[] { "Muscle Activity", "Reaction Time", "Muscle Fatigue"};
	static final String[] mToolMvicNames = new String[] { "MVIC\n1", "MVIC\n2", "MVIC\n3"};
	static final String[] mBodyChnlNames = new String[] { "CH.01", "CH.02", "CH.03", "CH.04", "CH.05", "CH.06", "CH.07", "CH.08", "CH.09", "CH.10", "CH.11", "CH.12", "CH.13", "CH.14", "CH.15", "CH.16", };
	static final String[] mGrpModeNames = new String[] { "BPF", "RMS", "FFT", "%MVIC" };
	/**
	 * Used as the drag rectangle for commands that are not a graph, the range strip or the time
	 * axis.
	 */
	private final static Rect UnitRect = new Rect(0, 0, 1, 1); // avoid null

	static final int mModeColor = HtmlColor(0x004080BF);
	static final int mToolPlayColor = HtmlColor(0x0042B2D7);
	static final int mToolTickColor = HtmlColor(0x00C65C39);
	static final int mToolMvicColor = HtmlColor(0x00FFA64D);
	static final int mSectFillColor = HtmlColor(0x007C568F);
	static final int mBodyConnColor = HtmlColor(0x00E9E8E2);
	static final int mBodyVaryColor = HtmlColor(0x0080B319);
	static final int mBodyMvicColor = mBodyVaryColor;
	static final int mBodyRtSdColor = mBodyVaryColor;
	static final int mBodyInfoColor = HtmlColor(0x00FFA64D);
	static final int mTimeFillColor = HtmlColor(0x0042B2D7);
	private static final int Up_FrameColor = 0xFF000000;
	private static final int Up_TimeTextColor = 0xFF444444;

	/**
	 * The drag direction on a graph lane. It stays None until movement passes a threshold and is
	 * then fixed for the rest of the gesture.
	 */
	static final int Up_CtrlDirNone = 0;
	static final int Up_CtrlDirHorz = 1;
	static final int Up_CtrlDirVert = 2;
	private int Up_CtrlDir;

	private static final int Up_RawGridTextColor = 0xFF888888;
	private static final int Up_RmsGridTextColor = 0xFF888888;
	/**
	 * Forces cached texts that normally wait for an update flag to be built on the first frame.
	 */
	private boolean mFirstRender = true;

	/**
	 * Renderers divide these by 8, so a graph uses at most 2048 vertices.
	 */
	private static int Up_NumVertexSamples_Raw = 16384;
	private static int Up_NumVertexSamples_Rms = 16384;

	private boolean mTimeSyncEnableIde;  // remember Idex.TimeSync value for OnDestroy

	/**
	 * Saves the current time-sync flag so OnDestroy can restore it, then turns time sync on and
	 * resets each channel's scales and offsets. It then loads the saved layout with WithTicks
	 * false, so saved event marks are not restored. A missing or unreadable file throws, and the
	 * exception is ignored, leaving the defaults in place.
	 */
	private void Initialize() {
		mTimeSyncEnableIde = AIdex.mTimeSyncEnable;
		AViewIdex.This.App_SetTimeSyncEnable(true);
		for (int D = 0; D < NumDevsMax; D++) {
			if (mInfos[D] == null) mInfos[D] = new EmgxInfo(D);
			mInfos[D].Reset(mInfos[D].mEnabled);
			EmgTest Doc = mView.mEmgTest[D];
			Doc.RefTs().Reset(false);
			Doc.RawScale = 500;
			Doc.RawOffset = 0;
			Doc.RmsScale = 100;
			Doc.RmsScaleUi = 100;
			Doc.FftScale10 = 100;
		}
		try {
			String LayoutString = Utils.ReadString(GetDefaultLayoutFile());
			ApplyLayout(LayoutString, false);
		}
		catch (Exception ignored) { }
	}

	/**
	 * Stacks the rows top-down from mCtrlRectOut. For example, with PageH 1000 the mode, tool,
	 * range and minimum time rows take 75, 75, 50 and 50, leaving 750. With 8 lanes, LaneS is 93,
	 * the gap is max(2, round(2.325)) = 2 and LaneH is 91. BodyH is then 744 and TimeH is 1000 -
	 * 944 = 56, so the rounding remainder goes to the time axis.
	 */
	private void DoLayout(int NumLanes) {
		if (mLayoutNumLanes == NumLanes) return;
		mLayoutNumLanes = NumLanes;
		Rect rc = mCtrlRectOut;
		PageL = rc.left; PageT = rc.top; PageR = rc.right; PageB = rc.bottom;
		PageW = PageR - PageL; PageH = PageB - PageT;
		ModeH = Math.round(PageH * 0.075f);
		ModeT = PageT;
		ModeB = ModeT + ModeH;
		ToolH = Math.round(PageH * 0.075f);
		ToolT = ModeB;
		ToolB = ToolT + ToolH;
		SectH = Math.round(PageH * 0.050f);
		SectT = ToolB;
		SectB = SectT + SectH;
		MinTimeH = Math.round(PageH * 0.050f);
		// Runs only on the first call, so MinLaneS and MinLaneH always describe the eight-lane
		// layout.
		if (MinLaneS == 0) {
			MinLaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / NumDevsMax;
			int LaneG = Math.max(2, Math.round(MinLaneS * 0.025f));
			MinLaneH = MinLaneS - LaneG;
		}
		LaneS = (PageH - (ModeH + ToolH + SectH + MinTimeH)) / mLayoutNumLanes;
		int LaneG = Math.max(2, Math.round(LaneS * 0.025f));
		LaneH = LaneS - LaneG;
		BodyH = LaneS * mLayoutNumLanes;
		BodyT = SectB;
		BodyB = BodyT + BodyH;
		TimeH = PageH - (ModeH + ToolH + SectH + BodyH);
		TimeT = BodyB;
		TimeB = TimeT + TimeH;
		// Columns take 5%, 5%, 60% and 3% of the width, and the info column gets the rest. With
		// PageW 1000 that is 50, 50, 600, 30 and 270.
		ChnlW = Math.round(PageW * 0.05f);
		ChnlL = PageL;
		ChnlR = ChnlL + ChnlW;
		ConnW = Math.round(PageW * 0.05f);
		ConnL = ChnlR;
		ConnR = ConnL + ConnW;
		GrphW = Math.round(PageW * 0.6f);
		GrphL = ConnR;
		GrphR = GrphL + GrphW;
		GsclW = Math.round(PageW * 0.03f);
		GsclL = GrphR;
		GsclR = GsclL + GsclW;
		InfoW = PageW - (ChnlW + ConnW + GrphW + GsclW);
		InfoL = GsclR;
		InfoR = InfoL + InfoW;

		lModeGrid.set(PageL, ModeT, PageR, ModeB);
		lToolGrid.set(PageL, ToolT, PageR, ToolB);
		lSectGrid.set(PageL, SectT, PageR, SectB);
		lSect.set(GrphL, SectT, GrphR, SectB);
		lBodyGrid.set(PageL, BodyT, PageR, BodyB);
		lTimeGrid.set(PageL, TimeT, PageR, TimeB);
		lTime.set(GrphL, TimeT, GrphR, TimeB);
		// Only the first NumLanes entries are updated. Drawing reads only lanes below
		// mLayoutNumLanes.
		for (int i = 0; i < mLayoutNumLanes; i++) {
			int LaneT = BodyT + LaneS * i;
			int LaneB = LaneH + LaneT;
			if (lChnls[i] == null) lChnls[i] = new Rect();
			if (lConns[i] == null) lConns[i] = new Rect();
			if (lGrphs[i] == null) lGrphs[i] = new Rect();
			if (lInfos[i] == null) lInfos[i] = new Rect();
			lChnls[i].set(ChnlL, LaneT, ChnlR, LaneB);
			lConns[i].set(ConnL, LaneT, ConnR, LaneB);
			lGrphs[i].set(GrphL, LaneT, GrphR, LaneB);
			lInfos[i].set(InfoL, LaneT, InfoR, LaneB);
		}
	}
	File GetDefaultLayoutFile() { return ADocx.GetSaveFile("EmgxLayout.json"); }

	/**
	 * On first creation, copies each stored MVIC into the document threshold before the graph mode
	 * is matched to the mode.
	 */
	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		if (FirstCreate) {
			for (int D = 0; D < NumDevsMax; D++) mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
			OnSetMode(); // ensure GrpMode matches the mode
		}
	}
	/**
	 * Restores the time-sync flag and writes mMode, the valid tick marks and each channel's
	 * enabled flag as indexed JSON keys. ApplyLayout reads these same keys. Write errors are only
	 * logged.
	 */
	@Override void OnDestroy() {
		super.OnDestroy();
		AViewIdex.This.App_SetTimeSyncEnable(mTimeSyncEnableIde);  // restore Idex.TimeSync value
		try {
			JSONObject J1 = new JSONObject();
			Utils.JsonPut(J1, "mMode", mMode);
			// The loop's local NumTicks shadows the field and is copied from it once.
			for (int iTick = 0, NumTicks = this.NumTicks; iTick < NumTicks; iTick++) Utils.JsonPut(J1, "mTickMils[" + iTick + "]", mTickMils[iTick]);
			for (int iInfo = 0; iInfo < NumDevsMax; iInfo++) Utils.JsonPut(J1, "mEnabled[" + iInfo + "]", mInfos[iInfo].mEnabled);
			Utils.WriteString(GetDefaultLayoutFile(), J1.toString(1));
		}
		catch (Exception e) {
			TLog.logException(e);
		}
	}
	/**
	 * Accepts either a plain decimal mode number or the JSON written by OnDestroy. An empty string
	 * makes charAt throw; the exception is logged and the current mode is kept.
	 */
	void ApplyLayout(String LayoutString, boolean WithTicks) {
		try {
			char FirtCh = LayoutString.charAt(0);
			if (FirtCh >= '0' && FirtCh <= '9') {
				mMode = Integer.parseInt(LayoutString); // plain mode number
			}
			else {
				JSONObject JEmgx = new JSONObject(LayoutString);
				mMode = Utils.JsonGetI32(JEmgx, "mMode", 0);
				if (WithTicks) {
					NumTicks = 0;
					// Reads consecutive mTickMils[i] keys until one is missing, where the default
					// -1 stops the loop. NumTicks ends as the number read.
					for (int iTick = 0; iTick < mTickMils.length; iTick++) {
						long TickMils = Utils.JsonGetI64(JEmgx, "mTickMils[" + iTick + "]", -1);
						if (TickMils < 0) break;
						mTickMils[iTick] = TickMils;
						NumTicks = iTick + 1;
					}
				}
				// A missing mEnabled[i] key leaves that channel enabled.
				for (int iInfo = 0; iInfo < NumDevsMax; iInfo++) mInfos[iInfo].mEnabled = Utils.JsonGetBool(JEmgx, "mEnabled[" + iInfo + "]", true);
			}
		}
		catch (Exception e) {
			TLog.logException(e);
		}
	}
	/**
	 * The first layout pass returns false without laying out. Later passes lay out for all
	 * NumDevsMax lanes, and OnDraw relays out once the real enabled count is known.
	 */
	@Override boolean OnLayoutBegin(boolean FirstLayout) {
		if (!super.OnLayoutBegin(FirstLayout)) return false;
		if (!FirstLayout) DoLayout(NumDevsMax);
		return !FirstLayout;
	}

	/**
	 * Adds a fully opaque alpha byte to a 24-bit RGB value. For example, 0x00123456 becomes
	 * 0xFF123456.
	 */
	static int HtmlColor(int rrggbb) { return 0xFF000000 + rrggbb; }

	/**
	 * Stores the id in mNowCmd before dispatching, because the popup callbacks rely on it later.
	 * Every command belonging to this control returns true.
	 */
	@Override boolean OnCommand(Object Ctrl, int CtrlId) {
		if (Ctrl != this) return super.OnCommand(Ctrl, CtrlId);
		mNowCmd = CtrlId;
		if (mNowCmd == Cmd_Mode) DoMode();
		else if (mNowCmd == Cmd_RangeMode) DoRangeMode();
		else if (mNowCmd == Cmd_ToolPlay) {
			// The play button has three states. While not running, DoToolPlay(false) only readies
			// the devices. While running without logging, DoToolPlay(true) starts logging. While
			// logging, it stops.
			if (!AIdex.mLogging) DoToolPlay(AIdex.mRunning);
			else {
				TLog.v("EMGX PLAY: stop");
				DoToolStop(false);
			}
		}
		else if (mNowCmd == Cmd_ToolTick) DoToolTick();
		else if (mNowCmd >= Cmd_ToolMvic0 && mNowCmd < Cmd_ToolMvic0 + 3) DoToolMvic();
		else if (mNowCmd >= Cmd_BodyChnl0 && mNowCmd < Cmd_BodyChnl0 + NumDevsMax) DoBodyChnl();
		else if (mNowCmd >= Cmd_BodyConn0 && mNowCmd < Cmd_BodyConn0 + NumDevsMax) DoBodyConn();
		else if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) DoBodyUser();
		else if (mNowCmd >= Cmd_BodyInfo0 && mNowCmd < Cmd_BodyInfo0 + NumDevsMax) DoBodyInfo();
		else if ((mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < Cmd_BodyGrphScaleNeg0 + NumDevsMax)
			  || (mNowCmd >= Cmd_BodyGrphScalePos0 && mNowCmd < Cmd_BodyGrphScalePos0 + NumDevsMax)) DoBodyGrphScale();
		return true;
	}
	/**
	 * Refused while running. The list holds the three mode names followed by "Exit", so each list
	 * index equals a Mode_ value.
	 */
	private void DoMode() {
		if (AIdex.mRunning) { AToast.Show("Measurement running"); return; }
		ArrayList<String> Items;
		Items = new ArrayList<>(); Collections.addAll(Items, mModeNames); Items.add("Exit");
		PopupSelectDialog("Mode select...", Items);
	}
	private void DoRangeMode() {
		AIdex.mRangeMode = !AIdex.mRangeMode;
		mView.App_OnSwitchRangeMode();
	}
	/**
	 * With PlayWithLogging false, only prepares the devices. If already running, it stops and lets
	 * DoToolStop call this method again with true, and returns here. Otherwise it sets the logging
	 * flag. In both continuing cases it clears the MVIC starts, event marks and play time, then
	 * starts every enabled device.
	 */
	private void DoToolPlay(boolean PlayWithLogging) {
		if (!PlayWithLogging) { TLog.v("EMGX PLAY: ready"); AToast.Show("Ready"); } // just ready
		else if (AIdex.mRunning) { TLog.v("EMGX PLAY: stop - for start"); DoToolStop(true); return; }
		else { TLog.v("EMGX PLAY: start"); AToast.Show("Start"); AIdex.mLogging = true; }
		ArrayList<ADocx> DocList = new ArrayList<>();
		for (int D = 0; D < NumDevsMax; D++) {
			if (!mInfos[D].mEnabled) continue;
			Arrays.fill(mInfos[D].mMvicGoIndices, 0);
			DocList.add(mView.mEmgTest[D]);
		}
		Arrays.fill(mMvicGoMillis, 0);
		mPlayMils = System.currentTimeMillis();
		Arrays.fill(mTickMils, 0);
		NumTicks = 0;
		mView.App_StartStopEx(DocList, false, null);
	}
	/**
	 * The logging flag is captured before stopping so the completion callback sees the state of
	 * the run that just ended. In muscle-activity mode, that callback averages each enabled
	 * channel's RMS over a window after each recorded MVIC start.
	 */
	private void DoToolStop(boolean PlayWithLoggingOnStop) {
		AToast.Show("Stop");
		final boolean _Logging = AIdex.mLogging;
		mView.App_StopRunning(_Logging, _Logging, true, new Runnable() {@Override public void run() {
			if (_Logging && mMode == Mode_MuscleActivity) {
				for (int D = 0; D < NumDevsMax; D++) {
					if (!mInfos[D].mEnabled) continue;
					EmgRecx mRec = mView.mEmgRecs[D];
					final int iPrev = EmgTest.IntDps(mRec.Dps);
					// Clamping to at least 0 means an empty recording gives Start == End == 0, and
					// the stage is skipped.
					final int IdxMax = Math.max(0, mRec.Dat_Read - 1);
					// use the contraction phase after the lead-in as valid range
					double ValueSum = 0;
					int NumStagesValid = 0;
					for (int iStage = 0; iStage < 3; iStage++) {
						if (mInfos[D].mMvicGoIndices[iStage] == 0) continue; // invalid
						// For example, at 1000 samples per second with 1 lead-in second and 3 body
						// seconds, a start index of 5000 gives samples 6000..8999. Those averages
						// are then averaged over the valid stages.
						int Start = Math.min(IdxMax, mInfos[D].mMvicGoIndices[iStage] + AConfData.mEmgMvicForeSecs * iPrev);
						int End = Math.min(IdxMax, Start + AConfData.mEmgMvicBodySecs * iPrev);
						if (End - Start <= 0) continue; // invalid
						double Sum = 0;
						for (int i = Start; i < End; i++) Sum += mRec.GetOneRms(i);
						float Avr = (float) (Sum / Math.max(1, End - Start));
						ValueSum += Avr;
						NumStagesValid++;
					}
					if (NumStagesValid > 0) {
						float Avr = (float) (ValueSum / NumStagesValid);
						mInfos[D].mMvicTemp = Avr;
						AToast.Show(NumStagesValid + " measurements average saved as MVIC/RVC factor: " + String.format("%.1f", Avr));
					}
				}
			}
			// The restart is posted rather than called directly, so it runs after this stop
			// callback has returned.
			if (PlayWithLoggingOnStop) mHandler.post(new Runnable() { @Override public void run() { DoToolPlay(true); } });
		}});
	}
	/**
	 * Works only while running. Stores the time since mPlayMils and silently drops marks once all
	 * 128 slots are used.
	 */
	private void DoToolTick() {
		if (!AIdex.mRunning) { AToast.Show("Add event while measurement running"); return; }
		if (NumTicks >= mTickMils.length) return; // tick buffer full
		AToast.Show("Event added");
		mTickMils[NumTicks++] = System.currentTimeMillis() - mPlayMils;
	}
	/**
	 * Works only in muscle-activity mode while running. Records each enabled, running device's
	 * current read index as the start of this MVIC slot, which DoToolStop later averages.
	 */
	private void DoToolMvic() {
		if (mMode != Mode_MuscleActivity) return;
		if (!AIdex.mRunning) { AToast.Show("Sample MVIC while measurement running"); return; }
		final int iMvic = mNowCmd - Cmd_ToolMvic0;
		AToast.Show("MVIC " + (iMvic + 1) + " sampling started");
		for (int D = 0; D < NumDevsMax; D++) {
			if (!mInfos[D].mEnabled) continue;
			if (!mView.mEmgTest[D].Running) continue;
			mInfos[D].mMvicGoIndices[iMvic] = mView.mEmgRecs[D].Dat_Read;
		}
		mMvicGoMillis[iMvic] = System.currentTimeMillis();
	}
	/**
	 * Toggles a channel when not running. The last enabled lane cannot be disabled, because
	 * mLayoutNumLanes holds the enabled count from the last frame. The next OnDraw relays out when
	 * the count changes.
	 */
	private void DoBodyChnl() {
		if (AIdex.mRunning) { AToast.Show("Measurement running"); return; }
		Ctrl_InvalidateCommands();
		final int D = mNowCmd - Cmd_BodyChnl0;
		if (!mInfos[D].mEnabled) { mInfos[D].mEnabled = true; }
		else {
			if (mLayoutNumLanes <= 1) { AToast.Show("At least one channel should be active"); return; }
			mInfos[D].mEnabled = false;
		}
	}
	/**
	 * Maps the channel to its hardware id and connects it if disconnected, otherwise disconnects
	 * it. A tap is ignored while a connection attempt is in progress.
	 */
	private void DoBodyConn() {
		if (AIdex.mRunning) { AToast.Show("Measurement running"); return; }

		final int D = mNowCmd - Cmd_BodyConn0;
		final int IDD = D + BlueInfo.IddBaseEmg;
		final int H_IDD = BlueInfo.GetHardwareIdd(IDD);
		final int DMap = H_IDD - BlueInfo.IddBaseEmg;
		BlueInfo B = mActivity.BT_GetInfo(H_IDD);
		if (B.InProgress) return;
		if (!B.Connected) {
			mActivity.mExecutor.Dev_Connect(H_IDD);
		}
		else {
			AToast.Show(mBodyChnlNames[D] + " disconnect");
			mActivity.mExecutor.Dev_Disconnect(H_IDD);
		}
	}
	/**
	 * The popup depends on the mode. The third MVIC item appears only when mMvicTemp is non-zero,
	 * so ListIndex 2 always means the measured value.
	 */
	private void DoBodyUser() {
		if (AIdex.mRunning) { AToast.Show("측정 중 설정값 변경 불가"); return; }
		final int D = mNowCmd - Cmd_BodyUser0;

		if (mMode == Mode_MuscleActivity) {
			ArrayList<String> Items = new ArrayList<>();
			Items.add("Custom input value as MVIC");
			Items.add("Measurement maximum(" + String.format("%.1f", mView.mEmgRecs[D].Rms_Max) + "㎶) as MVIC");
			if (mInfos[D].mMvicTemp != 0) {
				Items.add("Measured MVIC(" + String.format("%.1f", mInfos[D].mMvicTemp) + "㎶) as MVIC");
			}
			PopupSelectDialog("MVIC source select...", Items);
		}
		else if (mMode == Mode_ReactionTime) {
			ArrayList<String> Items = new ArrayList<>();
			// Item i is labelled "i SD", so the selection maps back as ListIndex + 1.
			for (int i = 1; i <= 5; i++) Items.add((i) + " SD"); // count from 1
			PopupSelectDialog("SD select...", Items);
		}
	}
	private void DoBodyInfo() {
	}
	/**
	 * The "-" button raises the scale value and "+" lowers it. Up_RenderGraph divides the height
	 * by the scale, so a larger value shrinks the trace.
	 */
	private void DoBodyGrphScale() {
		final boolean Negative = mNowCmd >= Cmd_BodyGrphScaleNeg0 && mNowCmd < Cmd_BodyGrphScaleNeg0 + NumDevsMax;
		final int D = Negative ? (mNowCmd - Cmd_BodyGrphScaleNeg0) : (mNowCmd - Cmd_BodyGrphScalePos0);
		EmgTest mDoc = mView.mEmgTest[D];
		int ScaleAdjust = Negative ? +1 : -1;

		switch (mInfos[D].GrpMode) {
		case GrpMode_Raw: mDoc.RawScale = GrpScaleCorrect(mDoc.RawScale, ScaleAdjust); break;
		case GrpMode_Fft: mDoc.FftScale10 = GrpScaleCorrect(mDoc.FftScale10, ScaleAdjust); break;
		case GrpMode_Rms:
			mDoc.RmsScale = GrpScaleCorrect(mDoc.RmsScale, ScaleAdjust);
			mDoc.RmsScaleUi = mDoc.RmsScale;
			break;
		case GrpMode_Rth: mDoc.RmsThresScale = GrpScaleCorrect(mDoc.RmsThresScale, ScaleAdjust); break;
		case GrpMode_Cnt: break; // UNUSED
		}
	}
	/**
	 * Snaps a scale to the 1-2-5 series and optionally steps it. For example, 500 stepped up gives
	 * Scale 5 and Fract 100, then 1 × 1000 = 1000. 100 stepped down gives 5 × 10 = 50. A value of
	 * 8 snaps to 10.
	 */
	static int GrpScaleCorrect(float Scale, int ScaleAdjust) {
		int Fract = 1;
		while (Scale >= 10) { Scale /= 10; Fract *= 10; }
		int Appt; // leading digit: 1, 2 or 5
		if (Scale <= 1.5f) Appt = 1;
		else if (Scale <= 3.5f) Appt = 2;
		else if (Scale <= 7.5f) Appt = 5;
		else { Appt = 1; Fract *= 10; }
		if (ScaleAdjust == 0) return Appt * Fract;
		if (ScaleAdjust > 0) {
			if (Appt == 5) { Appt = 1; Fract *= 10; }
			else Appt = (Appt == 1) ? 2 : 5;
		}
		else {
			if (Appt == 1) { Appt = 5; Fract /= 10; }
			else Appt = (Appt == 2) ? 1 : 2;
		}
		Appt = Appt * Fract;
		// Stepping down from 1 gives Fract 0 and Appt 0, which clamps back to 1. So 1 is the
		// floor.
		if (Appt < 2) Appt = 1;
		return Appt;
	}
	/**
	 * For the mode list, Exit switches to the management view; any other choice sets the mode and
	 * re-matches the graph modes. For the MVIC list, item 0 opens an edit dialog, item 1 adopts
	 * the recording's RMS maximum, and item 2 adopts the measured value and clears it.
	 */
	@Override void PopupSelectDialog_OnSelect(int ListIndex, String ListItem) {
		if (mNowCmd == Cmd_Mode) {
			int NewMode = ListIndex;
			if (NewMode == Mode_Exit) { mView.ChangeMode(AIdex.Mgmt); return; }
			mMode = NewMode;
			Ctrl_InvalidateCommands(); // mMode has changed
			OnSetMode();
		}
		else if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
			final int D = mNowCmd - Cmd_BodyUser0;
			if (mMode == Mode_MuscleActivity) {
				if (ListIndex == 0) {
					PopupEditDialog("MVIC edit", "Enter:", String.format("%.1f", mInfos[D].mMvic), true);
				}
				else {
					float NewMvic;
					if (ListIndex == 1) NewMvic = mView.mEmgRecs[D].Rms_Max;
					else { NewMvic = mInfos[D].mMvicTemp; mInfos[D].mMvicTemp = 0; }
					mInfos[D].mMvic = NewMvic;
					mView.mEmgTest[D].RmsThres = NewMvic;
					AToast.Show(mBodyChnlNames[D] + " MVIC" + " saved");
				}
			}
			else if (mMode == Mode_ReactionTime) {
				mView.mEmgTest[D].m2.CfgSd = ListIndex + 1; // 1 based
			}
		}
	}
	/**
	 * Parses the trimmed text as a float. Invalid input shows a toast and keeps the previous MVIC.
	 * A valid value is written both to the channel info and to the document threshold.
	 */
	@Override void PopupEditDialog_OnSelect(String Text) {
		if (mNowCmd >= Cmd_BodyUser0 && mNowCmd < Cmd_BodyUser0 + NumDevsMax) {
			final int D = mNowCmd - Cmd_BodyUser0;
			if (mMode == Mode_MuscleActivity) {
				float NewMvic;
				try { NewMvic = Float.parseFloat(Text.trim()); }
				catch (NumberFormatException e) { AToast.Show("Invalid value"); return; }
				mInfos[D].mMvic = NewMvic;
				mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
				AToast.Show(mBodyChnlNames[D] + " MVIC" + " saved");
			}
		}
	}
	/**
	 * Threshold-ratio graphs are used only in muscle-activity mode. Entering that mode forces them
	 * on every channel, and any other mode turns them back into RMS.
	 */
	private void OnSetMode() {
		if (mMode == Mode_MuscleActivity) {
			for (int i = 0; i < NumDevsMax; i++) mInfos[i].GrpMode = GrpMode_Rth;
		}
		else {
			for (int i = 0; i < NumDevsMax; i++) if (mInfos[i].GrpMode == GrpMode_Rth) mInfos[i].GrpMode = GrpMode_Rms; // alternative
		}
	}

	/**
	 * For commands that are not graphs, D is 0, so the range and time pickers act on device 0's
	 * document. The lane L is used only for graph commands.
	 */
	@Override boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		final boolean IsGrph = (Cmd >= Cmd_BodyGrph0 && Cmd < Cmd_BodyGrph0 + NumDevsMax);
		final int D = IsGrph ? (Cmd - Cmd_BodyGrph0) : 0;
		EmgRecx recx = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		int L = _DeviceToLane[D];
		Rect rc;
		if (IsGrph) rc = lGrphs[L];
		else if (Cmd == Cmd_Sect) rc = lSect;
		else if (Cmd == Cmd_Time) rc = lTime;
		else rc = UnitRect;
		Up_CtrlCmd = Cmd;
		mUiCtrlDevice = IsGrph ? D : -1;
		if (Evt == CmdDragEvent.Down) {
			if (IsGrph) Up_CtrlDir = Up_CtrlDirNone;
			else if (Cmd == Cmd_Sect) {
				if (AIdex.mRangeMode) uiRangePicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
				else uiSelectPicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
			}
			else if (Cmd == Cmd_Time) uiTimeWindow.OnEnter(rc, mDoc, DragBeg, DragEnd);
		}
		else if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel) {
			Up_CtrlCmd = -1;
			mUiCtrlDevice = -1;
			if (IsGrph) {
				if (Up_CtrlDir == Up_CtrlDirNone) {
					int GrpMode = mInfos[D].GrpMode;
					do {
						GrpMode = (GrpMode + 1) % GrpMode_Cnt;
						if (GrpMode == GrpMode_Fft) GrpMode = (GrpMode + 1) % GrpMode_Cnt; // skip FFT
						if (GrpMode == GrpMode_Rth && mMode != Mode_MuscleActivity) continue; // next
						mInfos[D].GrpMode = GrpMode;
						return false; // no frame-down capture
					} while (GrpMode != GrpMode_Cnt);
				}
				else if (Up_CtrlDir == Up_CtrlDirHorz) uiTimeScroll.OnLeave(DragBeg, DragEnd);
			}
			else if (Cmd == Cmd_Sect) {
				if (AIdex.mRangeMode) uiRangePicker.OnLeave(DragBeg, DragEnd);
				else uiSelectPicker.OnLeave(DragBeg, DragEnd);
				// After the range or point changes, every document's range statistics are reset so
				// they are recomputed.
				for (int i = 0; i < NumDevsMax; i++) mView.mEmgTest[i].RngStats_ResetStats();
			}
			else if (Cmd == Cmd_Time) uiTimeWindow.OnLeave(DragBeg, DragEnd);
		}
		else if (Evt == CmdDragEvent.Move) {
			if (IsGrph) {
				float DeltaH = DragEnd.x - DragBeg.x, DeltaV = DragEnd.y - DragBeg.y;
				if (Up_CtrlDir == Up_CtrlDirNone) {
					float DetectDelta = mWindow.mUiScale * 10;
					int DetectBits = 0;
					if (Math.abs(DeltaH) >= DetectDelta) DetectBits |= 1;
					if (Math.abs(DeltaV) >= DetectDelta) DetectBits |= 2;
					if (DetectBits != 0) {
						if (DetectBits == 1) Up_CtrlDir = Up_CtrlDirHorz;
						else if (DetectBits == 2) Up_CtrlDir = Up_CtrlDirVert;
						else Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV)) ? Up_CtrlDirHorz : Up_CtrlDirVert;
					}
				}
				if (Up_CtrlDir != Up_CtrlDirNone) {
					if (Up_CtrlDir == Up_CtrlDirHorz) {
						if (!uiTimeScroll.Controlling) uiTimeScroll.OnEnter(rc, mDoc, DragBeg, DragEnd);
						uiTimeScroll.OnMove(DragBeg, DragEnd);
					}
				}
			}
			else if (Cmd == Cmd_Sect) {
				if (AIdex.mRangeMode) uiRangePicker.OnMove(DragBeg, DragEnd);
				else uiSelectPicker.OnMove(DragBeg, DragEnd);
			}
			else if (Cmd == Cmd_Time) uiTimeWindow.OnMove(DragBeg, DragEnd);
		}
		return false; // no frame-down capture
	}


	/**
	 * Rebuilds the lane mapping on every frame, relays out and invalidates commands when the
	 * enabled count changes, then draws each section. Load is in finally, so it runs even when
	 * drawing throws; the exception is then swallowed.
	 */
	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		ACtrlUtil.Save();
		try {
			int NumEnabled = 0;
			for (int D = 0; D < NumDevsMax; D++) {
				if (mInfos[D].mEnabled) {
					_DeviceToLane[D] = NumEnabled;
					_EnabledDevs[NumEnabled++] = D;
				}
				else {
					_DeviceToLane[D] = -1;
				}
			}
			if (NumEnabled != mLayoutNumLanes) { // layout changed
				DoLayout(NumEnabled);
				Ctrl_InvalidateCommands();
			}
			DrawModePanel(c, p, UiRoot, UiDown);
			DrawToolPanel(c, p, UiRoot, UiDown);
			// Hit areas are added only if not already registered for this control and id.
			if (UiRoot.FindFast(this, Cmd_Sect) == null) UiRoot.Add(new RectF(lSect), this, Cmd_Sect);
			DrawSect(c, p);
			if (UiRoot.FindFast(this, Cmd_Time) == null) UiRoot.Add(new RectF(lTime), this, Cmd_Time);
			DrawTime(c, p);
			DrawBodyPanel(c, p, UiRoot, UiDown);
			mFirstRender = false;
		}
		catch (Exception ignored) { }
		finally {
			ACtrlUtil.Load();
		}
	}

	// Mode-Panel: mode button, range-mode button and the two range time labels
	private void DrawModePanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Splits the row into three equal columns: blank, the mode button, and a group of
		// range-mode button plus two scope-time labels. The labels come from the first enabled
		// device and are reformatted only on the first frame or when uiValidateRanges reports an
		// update.
		int UiDownId = (UiDown == null || UiDown.Ctrl != this) ? -1 : UiDown.CtrlId;
		Rect rc = lModeGrid; int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
		int w = r - l, h = b - t;
		Utils.DrawRect(c, l, t, r, b, mModeColor, true, p);
		for (int iClass = 0; iClass < 3; iClass++) {
			int ClassL = l + (iClass + 0) * w / 3;
			int ClassR = l + (iClass + 1) * w / 3;
			if (iClass == 0) { /* blank */ }
			else if (iClass == 1) {
				ACtrlUtil.ButtonFlatColor = 0;
				ACtrlUtil.ButtonTextColor = -1;
				ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Mode, ClassL, t, ClassR, b, mModeNames[mMode], (UiDownId == Cmd_Mode) ? 1 : 0);
			}
			else if (iClass == 2) {
				int Gap;
				ACtrlUtil.ButtonFlatColor = Color.LTGRAY;
				ACtrlUtil.ButtonTextColor = -16777216;
				int D = mLayoutNumLanes <= 0 ? -1 : _EnabledDevs[0];
				EmgTest mDoc = D < 0 ? null : mView.mEmgTest[D];
				EmgRecx mRec = D < 0 ? null : mView.mEmgRecs[D];
				TS RefTs = mDoc == null ? null : mDoc.RefTs();
				boolean Updated = mDoc != null ? mDoc.m1.uiValidateRanges(RefTs, mRec.TotalSeconds()) : false;
				// For example, a 300-pixel column gives 100 and then max(2, round(7.5)) = 8 pixels
				// of gap.
				Gap = (ClassR - ClassL) / 3;
				Gap = Math.max(2, Math.round(Gap * 0.075f));
				ClassL += Gap; ClassR -= Gap;
				for (int i = 0; i < 3; i++) {
					int ItemL = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, i + 0, 3, false);
					int ItemR = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, i + 1, 3, false) - Gap;
					if (i == 0) {
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_RangeMode, ItemL, t, ItemR, b, 
							(AIdex.mRangeMode ? "Analysis mode" + '\n' + "Range" : "Analysis mode" + '\n' + "Point"), (UiDownId == Cmd_RangeMode) ? 1 : 0);
					}
					else if (i == 1) {
						if (mDoc != null) {
							if (mFirstRender || Updated) { uRangeX.Map("Text", String.format("Scope Time 1" + "\r\n" + "%s", mDoc.m1.uRangeX.Text())); }
							ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeX.Text(), 0);
						}
					}
					else if (i == 2) {
						if (mDoc != null) {
							if (mFirstRender || Updated) { uRangeY.Map("Text", String.format("Scope Time 2" + "\r\n" + "%s", mDoc.m1.uRangeY.Text())); }
							ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeY.Text(), 0);
						}
					}
				}
			}
		}
	}
	private void DrawToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		int UiDownId = (UiDown == null || UiDown.Ctrl != this) ? -1 : UiDown.CtrlId;
		// Uses 13 equal slots: 8 channel toggles, 3 MVIC buttons, EVENT and play. Outside
		// muscle-activity mode, slots 8 to 11 are skipped, leaving gaps, while play keeps the last
		// slot.
		final int NumItems = NumDevsMax + 5;
		Rect rc = lToolGrid; int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
		int w = r - l, h = b - t;
		for (int i = 0; i < NumItems; i++) {
			if (i >= NumDevsMax && i < NumDevsMax + 4 && mMode != Mode_MuscleActivity) continue;
			String CmdText;
			int Cmd;
			int ItemL = l + (i + 0) * w / NumItems;
			int ItemR = l + (i + 1) * w / NumItems;
			if (i < NumDevsMax) {
				Cmd = Cmd_BodyChnl0 + i;
				CmdText = mBodyChnlNames[i];
				ACtrlUtil.ButtonFlatColor = mInfos[i].mEnabled ? mBodyConnColor : Utils.Darken(mBodyConnColor);
				ACtrlUtil.ButtonTextColor = -16777216;
			}
			else if (i < NumDevsMax + 3) {
				final int iMvic = i - NumDevsMax;
				Cmd = Cmd_ToolMvic0 + iMvic;
				// The label shows the plain name until sampling starts, then "Evaluating..." for
				// the lead-in, body and trailing seconds, and "Complete!" after that.
				if (!AIdex.mRunning || mMvicGoMillis[iMvic] == 0) CmdText = mToolMvicNames[iMvic];
				else CmdText = (System.currentTimeMillis() - mMvicGoMillis[iMvic] < (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L) ? "Evaluating..." : "Complete!";
				ACtrlUtil.ButtonFlatColor = mToolMvicColor;
				ACtrlUtil.ButtonTextColor = -1;
			}
			else if (i == NumDevsMax + 3) {
				Cmd = Cmd_ToolTick;
				CmdText = "EVENT";
				ACtrlUtil.ButtonFlatColor = mToolTickColor;
				ACtrlUtil.ButtonTextColor = -1;
			}
			else {
				Cmd = Cmd_ToolPlay;
				if (!AIdex.mRunning) CmdText = "READY";
				else if (!AIdex.mLogging) CmdText = "GO";
				else CmdText = "STOP";
				ACtrlUtil.ButtonFlatColor = mToolPlayColor;
				ACtrlUtil.ButtonTextColor = -1;
			}
			ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, ItemL, t, ItemR, b, CmdText, (UiDownId == Cmd) ? 1 : 0);
		}
	}
	/**
	 * Connection icons are loaded once into the auto-resource cache and sized from MinLaneH, so
	 * they do not change with the lane count. Icon 0 is disconnected, 1 connecting, 2 connected
	 * but not measuring, 3 receiving data, and 4 measuring with no data for 1500 ms.
	 */
	private void DrawBodyPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		int UiDownId = (UiDown == null || UiDown.Ctrl != this) ? -1 : UiDown.CtrlId;
		Bitmap[] ConnIcons = (Bitmap[])GetAutoRes("ConnIcons");
		if (ConnIcons == null) {
			int IconS = Math.round(Math.min(lConns[0].width(), MinLaneH) * 0.95f);
			ConnIcons = new Bitmap[5]; // [0~4] normal icons
			for (int i = 0; i < ConnIcons.length; i++) {
				Bitmap Icon = Utils.GetBitmapA(mActivity, "devsta2/" + (i) + ".png");
				ConnIcons[i] = Utils.ScaleBitmapFitSize1(Icon, IconS);
			}
			AddAutoRes("ConnIcons", ConnIcons);
		}
		int IconLocalL = (lConns[0].width() - ConnIcons[0].getWidth()) / 2;
		int IconLocalT = (lConns[0].height() - ConnIcons[0].getHeight()) / 2;
		boolean HasUserTab;
		int UserL = 0, UserR = 0;
		int InfoL = lInfos[0].left, InfoR = lInfos[0].right;
		// In the two modes with a settings button, the first 22% of the info column becomes that
		// button, and the info button starts after it.
		HasUserTab = (mMode == Mode_MuscleActivity || mMode == Mode_ReactionTime);
		if (HasUserTab) {
			UserL = InfoL;
			UserR = InfoL + Math.round((InfoR - InfoL) * 0.22f);
			InfoL = UserR;
		}
		// The "+" and "-" buttons split the lane height minus one lane gap. For example, LaneH 91
		// and gap 2 give halves of 44. "+" spans 0..44 and "-" starts at 47, so it ends flush with
		// the lane bottom.
		int GsclGap = LaneS - LaneH;
		int GsclHalfH = (LaneH - GsclGap) / 2;
		int GsclLocalNegT = GsclHalfH + (LaneH - (GsclHalfH + GsclHalfH));
		for (int L = 0; L < mLayoutNumLanes; L++) {
			final int D = _EnabledDevs[L];
			final int IDD = D + BlueInfo.IddBaseEmg;
			final int H_IDD = BlueInfo.GetHardwareIdd(IDD);
			final int DMap = H_IDD - BlueInfo.IddBaseEmg;
			BlueInfo B = mActivity.BT_GetInfo(H_IDD);
			Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
			final int IconIndex;
			if (!B.Connected) { IconIndex = B.InProgress ? 1 : 0; }
			else {
				boolean Running = false; long RecentMs = 0;
				if (Dev != null) {
					Running = Dev.mRunning;
					RecentMs = Dev.RecentDataMs;
				}
				boolean MeasOff = !Running;
				boolean Abnormal = !MeasOff && System.currentTimeMillis() - RecentMs >= 1500; // 1.5초동안 측정 데이터 Report가 없음
				if (MeasOff) IconIndex = 2;
				else if (Abnormal) IconIndex = 4;
				else IconIndex = 3;
			}

			EmgxInfo Info = mInfos[D];
			Rect rcChnl = lChnls[L];
			Rect rcConn = lConns[L];
			Rect rcGrph = lGrphs[L];
			Rect rcInfo = lInfos[L];
			ACtrlUtil.ButtonFlatColor = mBodyConnColor;
			ACtrlUtil.ButtonTextColor = -16777216;
			ACtrlUtil.Label(c, p, rcChnl.left, rcChnl.top, rcChnl.right, rcChnl.bottom, mBodyChnlNames[D], ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonTextColor);
			ACtrlUtil.ButtonFlatColor = mBodyConnColor;
			ACtrlUtil.ButtonTextColor = -16777216;
			if (UiRoot.FindFast(this, Cmd_BodyConn0 + D) == null) UiRoot.Add(new RectF(rcConn), this, Cmd_BodyConn0 + D);
			p.setAlpha(255);
			Utils.DrawBitmap(c, ConnIcons[IconIndex], p, rcConn.left + IconLocalL, rcConn.top + IconLocalT, 0);
			if (!Info.mEnabled) { // disabled lane
				Utils.DrawRect(c, rcGrph.left, rcGrph.top, rcInfo.right, rcInfo.bottom, Utils.Lighten(Color.LTGRAY), true, p);
			}
			else {
				// While saving, the graph, scale buttons and info buttons are not drawn.
				if (!AIdex.mSaving) {
					if (UiRoot.FindFast(this, Cmd_BodyGrph0 + D) == null) UiRoot.Add(new RectF(rcGrph), this, Cmd_BodyGrph0 + D);
					int GrpMode = Info.GrpMode;
					EmgRecx mRec = mView.mEmgRecs[D];
					EmgTest mDoc = mView.mEmgTest[D];
					TS RefTs = mDoc.RefTs();
					final int IntDps = EmgTest.IntDps(mRec.Dps);
					boolean IsFft = (GrpMode == GrpMode_Fft);
					mDoc.Range_CheckAndCalculate(mRec, mMode);
					Utils.DrawRect(c, rcGrph, 0xFF000000, false, p);
					if (GrpMode == GrpMode_Raw) Up_RenderRaw(c, p, true, D, rcGrph);
					else if (GrpMode == GrpMode_Rms) {
						Up_RenderRms(c, p, true, D, rcGrph);
					}
					else if (GrpMode == GrpMode_Fft) {
						// The FFT is computed lazily on the first FFT frame and reused while
						// FftArray stays non-null.
						if (mDoc.FftArray == null) mDoc.Fft_Calculate(mRec);
						if (mDoc.FftArray != null) Up_RenderFft(c, p, D, rcGrph);
						{
							Utils.DrawRect(c, rcGrph, (mDoc.FftArray == null) ? 0x88FFFFFF : 0x44FFFFFF, true, p);
						}
						Up_RenderRms(c, p, false, D, rcGrph);
						if (!mDoc.IsRunning() && mDoc.FftArray == null) {
							Rect rc = rcGrph;
							p.setColor(0xFF444444);
							float TextS = Math.min(rc.width() / 25.0f, rc.height() / 5.0f);
							p.setTextSize(TextS);
							Utils.DrawTextSingle(c, rc.centerX(), rc.top + rc.height() * 0.25f, 17, "Out of evaluative range.", p);
						}
					}
					else if (GrpMode == GrpMode_Rth) {
						Up_RenderRmsThres(c, p, true, D, rcGrph);
					}
					// For example, a 600×90 graph gives min(18, 24) = 18 as the text size.
					float InfoTextSize = Math.min(rcGrph.height() / 5.0f, rcGrph.width() / 25.0f);
					float InfoTextMargX = rcGrph.width() * 0.100f;
					float InfoTextMargY = InfoTextSize * 0.100f;
					p.setTextSize(InfoTextSize);
					if (!IsFft) {
						p.setColor(Color.GRAY);
						String Text = String.format("DPS: %.1f", mRec.Dps);
						Utils.DrawTextSingle(c, rcGrph.right - InfoTextMargX, rcGrph.bottom - InfoTextMargY, 34, Text, p);
						// The window value is multiplied by 0.1 to give seconds per division.
						if (!uTimeWindowText.Check(RefTs.Window)) uTimeWindowText.Text(String.format("TDIV: %.1fs", RefTs.Window * 0.1f));
						Utils.DrawTextSingle(c, rcGrph.left + InfoTextMargX, rcGrph.top + InfoTextMargY, 0, uTimeWindowText.Text(), p);
					}
					float InfoTextRawX = rcGrph.left + rcGrph.width() * 0.35f;
					String GrpModeName = mGrpModeNames[GrpMode];
					// The condition is true for every mode except raw.
					int InfoTextColor = (GrpMode == GrpMode_Rth || GrpMode != GrpMode_Raw) ? Utils.Darken(-65536) : -16776961;
					p.setColor(InfoTextColor);
					if (IsFft) Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.top + InfoTextMargY, 1, GrpModeName, p);
					else Utils.DrawTextSingle(c, InfoTextRawX, rcGrph.bottom - InfoTextMargY, 33, GrpModeName, p);
					int GsclT = rcGrph.top;
					ACtrlUtil.ButtonFlatColor = mBodyConnColor;
					ACtrlUtil.ButtonTextColor = -16777216;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScalePos0 + D, GsclL, GsclT + 0, GsclR, GsclT + 0 + GsclHalfH, "+", (UiDownId == Cmd_BodyGrphScalePos0 + D) ? 1.0f : 0);
					ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyGrphScaleNeg0 + D, GsclL, GsclT + GsclLocalNegT, GsclR, GsclT + GsclLocalNegT + GsclHalfH, "-", (UiDownId == Cmd_BodyGrphScaleNeg0 + D) ? 1.0f : 0);
					float ApplyMvic = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
					if (mMode == Mode_MuscleActivity) {
						boolean IsUpdated = false;
						if (!Info.uMaMinRms.Check(mDoc.RngStats_Min)) { IsUpdated = true; Info.uMaMinRms.Text(String.format("%.1f", mDoc.RngStats_Min) + "㎶"); }
						if (!Info.uMaMaxRms.Check(mDoc.RngStats_Max)) { IsUpdated = true; Info.uMaMaxRms.Text(String.format("%.1f", mDoc.RngStats_Max) + "㎶"); }
						if (!Info.uMaAvrRms.Check(mDoc.RngStats_Avr)) { IsUpdated = true; Info.uMaAvrRms.Text(String.format("%.1f", mDoc.RngStats_Avr) + "㎶"); }
						// In range mode the point value is checked as -1, so switching modes
						// changes the cached value and refreshes the text.
						if (!Info.uMaOneRms.Check((AIdex.mRangeMode ? -1 : mDoc.m1.VarOne))) { IsUpdated = true; Info.uMaOneRms.Text(AIdex.mRangeMode ? "-㎶" : (String.format("%.1f", mDoc.m1.VarOne) + "㎶")); }
						// Converts ㎶ to percent of the applied MVIC. For example, an MVIC of 200
						// gives 0.5, so 150㎶ shows as 75%.
						float ToRto = 100.0f / ApplyMvic;
						if (!Info.uMaMinRto.Check((mDoc.RngStats_Min * ToRto))) { IsUpdated = true; Info.uMaMinRto.Text(String.format("%.1f", mDoc.RngStats_Min * ToRto) + "%"); }
						if (!Info.uMaMaxRto.Check((mDoc.RngStats_Max * ToRto))) { IsUpdated = true; Info.uMaMaxRto.Text(String.format("%.1f", mDoc.RngStats_Max * ToRto) + "%"); }
						if (!Info.uMaAvrRto.Check((mDoc.RngStats_Avr * ToRto))) { IsUpdated = true; Info.uMaAvrRto.Text(String.format("%.1f", mDoc.RngStats_Avr * ToRto) + "%"); }
						if (!Info.uMaOneRto.Check(((AIdex.mRangeMode ? -1 : mDoc.m1.VarOne * ToRto)))) { IsUpdated = true; Info.uMaOneRto.Text(AIdex.mRangeMode ? "-%" : (String.format("%.1f", mDoc.m1.VarOne * ToRto) + "%")); }
						if (IsUpdated) {
							Info.uMaInfo.Map("Text", String.format("Mean: %s(%s)\nMax: %s(%s)\r\nMin: %s(%s)\r\nPoint: %s(%s)", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(),
								Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()
							));
						}
						IsUpdated = false;
						if (!Info.uMaMvic.Check(Info.mMvic)) { IsUpdated = true; Info.uMaMvic.Text(String.format("%.1f", Info.mMvic)); }
						if (!Info.uMaMvicTemp.Check(Info.mMvicTemp)) { IsUpdated = true; Info.uMaMvicTemp.Text(String.format("%.1f", Info.mMvicTemp)); }
						if (IsUpdated) {
							if (Info.mMvicTemp == 0) Info.uMaMvicInfo.Map("Text", String.format("MVIC:" + ("\r\n") + "%s", Info.uMaMvic.Text()) + "㎶");
							else Info.uMaMvicInfo.Map("Text", String.format("MVIC:" + ("\r\n") + "%s" + ("\r\n") + "(%s)", Info.uMaMvic.Text(), Info.uMaMvicTemp.Text()) + "㎶");
						}
						ACtrlUtil.ButtonFlatColor = mBodyMvicColor;
						ACtrlUtil.ButtonTextColor = -16777216;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom, Info.uMaMvicInfo.Text(), (UiDownId == Cmd_BodyUser0 + D) ? 1 : 0);
						ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
						ACtrlUtil.ButtonTextColor = -1;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uMaInfo.Text(), (UiDownId == Cmd_BodyInfo0 + D) ? 1 : 0);
					}
					else if (mMode == Mode_ReactionTime) {
						if (!Info.uRtSdMul.Check(mDoc.m2.CfgSd)) Info.uRtSdMul.Text(String.format("%d SD", mDoc.m2.CfgSd));
						boolean RtInfoT = mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), ApplyMvic);
						if (mFirstRender || RtInfoT) Info.uRtInfo.Map("Text", String.format("Reference Value: %s" + ("\r\n") + "Stimulation Time: %s" + ("\r\n") + "Reaction Time: %s", mDoc.m2.uVarRef.Text(), mDoc.m2.uVarStmTime.Text(), mDoc.m2.uVarRacTime.Text()));
						ACtrlUtil.ButtonFlatColor = mBodyRtSdColor;
						ACtrlUtil.ButtonTextColor = -16777216;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyUser0 + D, UserL, rcInfo.top, UserR, rcInfo.bottom, Info.uRtSdMul.Text(), (UiDownId == Cmd_BodyUser0 + D) ? 1 : 0);
						ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
						ACtrlUtil.ButtonTextColor = -1;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uRtInfo.Text(), (UiDownId == Cmd_BodyInfo0 + D) ? 1 : 0);
					}
					else { // MF mode
						// Each slot shows the seconds from the maximum to a ratio point. For
						// example, MaxIdx 2000, index 3500 and 1000 samples per second give
						// "1.50s". Index 0 shows N/A, and the line breaks after the third item.
						int NumDivs = 5;
						boolean IsUpdated;
						IsUpdated = false;
						for (int i = 0; i < NumDivs; i++) {
							if (!Info.uMfRatios[i].Check(mDoc.Win_RatioIndices[i])) {
								IsUpdated = true;
								Info.uMfRatios[i].Text(mDoc.Win_RatioIndices[i] == 0 ? "N/A" : String.format("%.2fs", ((float)(mDoc.Win_RatioIndices[i] - mDoc.Win_MaxIdx)) / IntDps));
							}
						}
						if (IsUpdated) {
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < NumDivs; i++) {
								sb.append(String.valueOf(90 - (i * 10))); sb.append("%: "); sb.append(Info.uMfRatios[i].Text());
								if (i < NumDivs - 1) {
									if (i % 3 == 2) sb.append("\r\n");
									else sb.append(" ");
								}
							}
							Info.uMfInfo.Map("Text", sb.toString());
						}
						ACtrlUtil.ButtonFlatColor = mBodyInfoColor;
						ACtrlUtil.ButtonTextColor = -1;
						ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_BodyInfo0 + D, InfoL, rcInfo.top, InfoR, rcInfo.bottom, Info.uMfInfo.Text(), (UiDownId == Cmd_BodyInfo0 + D) ? 1 : 0);
					}
				}
			}
		}
	}
	/**
	 * Collects the lanes that are not showing FFT into the scratch arrays, compacted. The range
	 * rectangle is drawn only for those.
	 */
	private void DrawSect(Canvas c, Paint p) {
		if (mLayoutNumLanes <= 0) return;
		Arrays.fill(__Docs, null); Arrays.fill(__rc2s, null); Arrays.fill(__Grps, 0);
		int NumDocs = 0;
		for (int L = 0; L < mLayoutNumLanes; L++) {
			final int D = _EnabledDevs[L];
			if (mInfos[D].GrpMode == GrpMode_Fft) continue; // no rangerect
			__Docs[NumDocs] = mView.mEmgTest[D];
			__rc2s[NumDocs] = lGrphs[L];
			__Grps[NumDocs] = mInfos[D].GrpMode;
			NumDocs++;
		}
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, lSect, __rc2s, __Docs, NumDocs, AIdex.mAppTs, uiRangePicker, uiSelectPicker, mMode, __Grps, mMode != Mode_ReactionTime);
	}
	/**
	 * The axis follows the first enabled device and fills with the highlight color while being
	 * dragged. For an FFT lane with no result yet, only the fill is drawn.
	 */
	private void DrawTime(Canvas c, Paint p) {
		Rect rc = lTime;
		int rw = rc.width(), rh = rc.height();
		int D = _EnabledDevs[0]; // time axis follows the first enabled device
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		int GrpMode = mInfos[D].GrpMode;
		@SuppressWarnings("unused") int IntDps = EmgTest.IntDps(mRec.Dps);
		final boolean Ctrling = Up_CtrlCmd == Cmd_Time;
		Utils.DrawRect(c, rc, Ctrling ? 0xFFFF0000 : Color.LTGRAY, true, p);
		if (GrpMode == GrpMode_Fft && mDoc.FftArray == null) return;
		Bitmap Tick = GetAutoBmp("EmgxTick");
		if (Tick == null) {
			int TickH = Math.round(MinTimeH * 0.96f);
			Tick = Utils.GetBitmapA(mActivity, "emgx/tick.png");
			// The tick width is scaled to keep the aspect ratio and forced odd with | 1, so
			// centering on TickX is symmetric.
			int TickW = ((Tick.getWidth() * TickH) / Tick.getHeight()) | 1;
			Tick = Utils.ScaleBitmap(Tick, TickW, TickH);
			AddAutoRes("EmgxTick", Tick);
		}
		TS RefTs = AIdex.mAppTs;
		if (NumTicks > 0) {
			p.setAlpha(255);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			int TickT = rc.top + (rh - (Tick.getHeight())) / 2;
			for (int iTick = 0; iTick < NumTicks; iTick++) {
				float Secs = mTickMils[iTick] / 1000.0f;
				UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
				float TickX = UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
				c.drawBitmap(Tick, TickX - Tick.getWidth() * 0.5f, TickT, p);
			}
			c.restore();
		}

		int InfoColor = Ctrling ? Color.WHITE : 0xFF000000;

		float Text1X, Text2X, Text3X, TextY;
		float TextSize = Math.min(rw / 25.0f, rh * 0.8f);
		// A missing FFT is treated as 500 bins, which selects the 250 Hz and 500 Hz labels.
		int FftLength = mDoc.FftArray == null ? 500 : mDoc.FftArray.length;

		TextY = rc.exactCenterY();
		Text3X = rc.right - 0.5f * TextSize;
		Text2X = rc.exactCenterX();
		Text1X = rc.left + TextSize * 0.5f;
		p.setTextSize(TextSize); p.setColor(InfoColor);
		for (int iText = 0; iText < 3; iText++) {
			float TextX, Pixels;
			int TextAnchor;
			if (iText == 0) { Pixels = 0; TextX = Text1X; TextAnchor = 16; }
			else if (iText == 1) { Pixels = rw / 2; TextX = Text2X; TextAnchor = 17; }
			else { Pixels = rw; TextX = Text3X; TextAnchor = 18; }
			String Text;
			if (GrpMode == GrpMode_Fft) {
				if (iText == 0) Text = "0Hz";
				else if (iText == 1) Text = (FftLength == 500) ? "250Hz" : "500Hz";
				else Text = (FftLength == 500) ? "500Hz" : "1000Hz";
			}
			else {
				// Formats seconds with two decimals using integer hundredths. For example, -1.234
				// gives -123, shown as "-1.23", and 2.05 gives 205, shown as "2.05".
				float Secs = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + Pixels, rc, false);
				int IntSecs = Math.round(Secs * 100);
				boolean Negative = IntSecs < 0;
				if (Negative) IntSecs = -IntSecs;
				int IntFrac = IntSecs % 100; IntSecs /= 100;
				Text = (Negative ? ("-" + IntSecs) : (IntSecs)) + ((IntFrac < 10) ? (".0" + IntFrac) : ("." + IntFrac));
			}
			Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
		}
		Utils.DrawTextSingle(c, Text1X + TextSize * 3.5f, TextY, 16, "⇦", p);
		Utils.DrawTextSingle(c, Text3X - TextSize * 3.5f, TextY, 18, "⇨", p);
	}

	@SuppressWarnings("deprecation")
	void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor, int D) {
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		int rw = rc.width(), rh = rc.height();
		float SclY = -rh / VScale;
		int AddX = rc.left;
		int AddY = Math.round(rc.bottom - 1 - (rh * GOff));
		TS RefTs = AIdex.mAppTs;
		synchronized (mRec.Dat_Sync) {
			{
				PagedCacheFile SPoolBuf = null;
				PagedCacheFile FPoolBuf = null;
				if (DataType == 0) SPoolBuf = mRec.Dat_PoolFile.fm;
				else if (DataType == 1 || DataType == 10) FPoolBuf = mRec.Rms_PoolFile.fm;
				else return;
				boolean FirstVertex = true;
				int SumDataBeg = -1, SumDataEnd = -1;
				float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres); // RMS-Threshold(Percent) = (100 * RMS_Value) / Mvic
				float ToThresRatio = 100.0f / Thres;
				Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
				if (OStyle != RStyle) p.setStyle(RStyle);
				final float OStrokeW = p.getStrokeWidth();
				p.setStrokeWidth(LineWidth);
				p.setColor(LineColor);
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(rc);
				{
					int DataFrom;
					float CompFilterCoef2, CompFilterCoef1, CompFilterd = 0;
					boolean CompForLow = true, CompSinWidthMajor = true;
					boolean IsCompressed;

					{
						// For example, a 600-pixel graph with a cap of 2048 gives 600 vertices.
						final int NumVertexSamples = Math.min(rw, NumVerticesMax);
						DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false)));
						float _Dpp = mRec.TimeToData(RefTs.Window);
						// _Dpp is the number of samples in the visible window. With 6000 samples
						// and 600 vertices, the coefficient is 0.1 and the data counts as
						// compressed, so each vertex stands for about 10 samples.
						CompFilterCoef2 = Math.min(1.0f, NumVertexSamples / _Dpp);
						CompFilterCoef1 = 1.0f - CompFilterCoef2;
						IsCompressed = _Dpp > NumVertexSamples;
						int iVertex = 0;
						// skip leading vertices that lie before the first sample
						for (; iVertex <= NumVertexSamples; iVertex++) {
							float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVertex / NumVertexSamples, rc, false);
							if (fIndex >= 0) break;
						}
						for (; iVertex <= NumVertexSamples; iVertex++) {
							float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVertex / NumVertexSamples, rc, false);
							if (fIndex > mRec.Dat_Read - 1) break;
							float Data;
							if (IsCompressed) {
								int ix = (int) fIndex;
								if (SumDataBeg < 0) SumDataBeg = ix;
								if (SumDataEnd < ix) SumDataEnd = ix;
								if (SPoolBuf != null) Data = Cache_Int16(SPoolBuf, ix); else Data = Cache_Float(FPoolBuf, ix);
								if (DataType == 10) Data *= ToThresRatio;
								// several samples per vertex: keep the one farthest from the filtered curve
								float MaxSinWidth = 0;
								// Scans every sample since the previous vertex through a one-pole
								// filter and keeps the one with the largest deviation, so short
								// peaks survive decimation. With CompSinWidthMajor true, the
								// direction test is bypassed and the largest deviation on either
								// side wins.
								for (int i = Math.min(ix, DataFrom); i <= ix; i++) {
									float Data2;
									if (SPoolBuf != null) Data2 = Cache_Int16(SPoolBuf, i); else Data2 = Cache_Float(FPoolBuf, i);
									if (DataType == 10) Data2 *= ToThresRatio;
									CompFilterd = CompFilterd * CompFilterCoef1 + Data2 * CompFilterCoef2;
									float SinDiff = Data2 - CompFilterd;
									float SinWidth;
									if (SinDiff < 0) SinWidth = -SinDiff;
									else SinWidth = SinDiff;
									if ((CompSinWidthMajor || CompForLow == (SinDiff < 0)) && SinWidth > MaxSinWidth) {
										MaxSinWidth = SinWidth;
										Data = Data2;
									}
								}
								CompForLow = !CompForLow;
								DataFrom = ix + 1;
							}
							else { // interpolate between neighbouring samples
								// For example, fIndex 10.25 between samples 100 and 140 gives 110.
								// i2 is clamped so the last sample pairs with itself.
								int i1 = (int) fIndex;
								int i2 = i1 + 1; if (i2 >= mRec.Dat_Read) i2 = mRec.Dat_Read - 1;
								if (SumDataBeg < 0) SumDataBeg = i1;
								if (SumDataEnd < i2) SumDataEnd = i2;
								float dX = fIndex - i1;
								if (dX < 0) dX = 0; else if (dX > 1) dX = 1;
								float Data1, Data2;
								if (SPoolBuf != null) { Data1 = Cache_Int16(SPoolBuf, i1); Data2 = Cache_Int16(SPoolBuf, i2); }
								else { Data1 = Cache_Float(FPoolBuf, i1); Data2 = Cache_Float(FPoolBuf, i2); }
								Data = Data1 + ((Data2 - Data1) * dX);
								if (DataType == 10) Data *= ToThresRatio;
							}
							// The first vertex only seeds x2 and y2. Each later vertex draws a
							// line from the previous one.
							x1 = x2; y1 = y2;
							x2 = AddX + ((rw - 1) * iVertex / NumVertexSamples);
							y2 = AddY + ((Data - DOff) * SclY);
							if (FirstVertex) {
								FirstVertex = false;
							}
							else {
								c.drawLine(x1, y1, x2, y2, p);
							}
						}
					}
				}
				c.restore();
				if (OStyle != RStyle) p.setStyle(OStyle);
				p.setStrokeWidth(OStrokeW);

				if (DataType == 0) {
					// Moves the raw offset 5% of the way toward the mean of the samples just
					// drawn, on each frame. For example, offset 0 and mean 40 give 2.
					if (mDoc.RawOffsetAuto && SumDataBeg >= 0) {
						long Sum = 0;
						SPoolBuf.position(SumDataBeg);
						for (int ix = SumDataBeg; ix <= SumDataEnd; ix++) {
							Sum += SPoolBuf.getShort();
						}
						float Avr = (float)(((double) Sum) / (SumDataEnd - SumDataBeg + 1));
						mDoc.RawOffset = mDoc.RawOffset + 0.05f * (Avr - mDoc.RawOffset);
					}
				}
			}
		}


		if (NumHDivs > 0) {
			p.setColor(HDivLineColor);
			for (int iDiv = 0; iDiv < NumHDivs; iDiv++) {
				int x = rc.left + rw * iDiv / NumHDivs;
				c.drawLine(x, rc.top, x, rc.bottom - 1, p);
			}
		}
		// Places NumVGrids lines evenly, excluding the edges. For example, with 3 lines, rh 200,
		// GOff 0.5 and VScale 500, the lines sit 50, 100 and 150 pixels up with labels -125, 0 and
		// 125.
		if (NumVGrids > 0) {
			float TextSize = Math.min(rw / 25.0f, rh / (float)NumVGrids * 0.5f);
			float AutoTextX;
			float AutoLineL, AutoLineR;
			// A text color of 0 means no labels, and the lines span the full width.
			if (VGridTextColor == 0) { AutoTextX = 0; AutoLineL = rc.left; AutoLineR = rc.right - 1; }
			else if (VGridTextLeft) { AutoTextX = rc.left + TextSize * 2.0f; AutoLineL = rc.left + TextSize * 4.0f; AutoLineR = rc.right - 1; }
			else { AutoTextX = rc.right - TextSize * 2.0f; AutoLineL = rc.left; AutoLineR = rc.right - TextSize * 4.0f; }
			float ZeroY = rh * GOff;
			p.setTextSize(TextSize);
			for (int iDiv = 0; iDiv < NumVGrids; iDiv++) {
				float y, v;
				y = rh * ((float)(iDiv + 1) / (NumVGrids + 1));
				v = (((y - ZeroY) * VScale) / rh) + DOff;
				y = rc.bottom - 1 - y;
				if (VGridLineColor != 0) {
					p.setColor(VGridLineColor);
					c.drawLine(AutoLineL, y, AutoLineR, y, p);
				}
				if (VGridTextColor != 0) {
					String Text;
					if (DataType == 10) Text = String.format("%.1f", v) + "%";
					else if (VGridUnitInteger) Text = Math.round(v) + "㎶";
					else Text = (String.format("%.1f", v) + "㎶");
					p.setColor(VGridTextColor);
					Utils.DrawTextSingle(c, AutoTextX, y, 17, Text, p);
				}
			}
		}
	}
	/**
	 * Reads little-endian 16-bit sample ix at byte 2·ix, loading the page when it differs from the
	 * last one used. For example, with 12 page bits, ix 3000 is byte 6000, page 1, offset 1904.
	 * The short cast sign-extends, so 0xFFFE returns -2.
	 */
	static int Cache_Int16(PagedCacheFile Cache, int ix) {
		int PosiByte = ix + ix;
		int iPage = PosiByte >>> Cache.mPageSizeBits;
		int CachePos;
		if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		CachePos = PosiByte & Cache.mPageSizeMask;
		int UInt16Val = ((CacheBuf[CachePos + 1] & 255) << 8) + (CacheBuf[CachePos + 0] & 255);
		return (short) UInt16Val; // sign-extended primitive widening of UInt16Val
	}
	/**
	 * Same paging scheme with four little-endian bytes per item at byte 4·ix.
	 */
	static int Cache_Int32(PagedCacheFile Cache, int ix) {
		int PosiByte = ix << 2;
		int iPage = PosiByte >>> Cache.mPageSizeBits;
		int CachePos;
		if (Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		CachePos = PosiByte & Cache.mPageSizeMask;
		int Int32Val = ((CacheBuf[CachePos + 3] & 255) << 24) + ((CacheBuf[CachePos + 2] & 255) << 16) + ((CacheBuf[CachePos + 1] & 255) << 8) + (CacheBuf[CachePos + 0] & 255);
		return Int32Val;
	}
	static float Cache_Float(PagedCacheFile Cache, int ix) {
		return Float.intBitsToFloat(Cache_Int32(Cache, ix));
	}

	/**
	 * Centers zero with GOff 0.5 and shifts by RawOffset. The line width is 0.75% of the height
	 * clamped to 1..3; for example, 200 pixels gives round(1.5) = 2.
	 */
	void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];
		boolean Ctrling = mUiCtrlDevice == D;
		int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
		float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		int VGridTextColor = Ctrling ? 0xFFFF0000 : Up_RawGridTextColor;
		Up_RenderGraph(c, p, rc, 0, mDoc.RawScale, 0.5f, mDoc.RawOffset, NumVerticesMax, 0xFF4488FF, LineWidth, 3, Color.LTGRAY, VGridTextColor, true, false, 10, Color.LTGRAY, D);
	}
	protected String FftScaleStr_Str = "";
	/**
	 * -32767 never matches a real scale, so the label is built on the first draw. For example,
	 * FftScale10 125 is shown as "12.5".
	 */
	protected int FftScaleStr_Val = -32767;
	protected String FftMidHzStr_Str = "";
	protected int FftMidHzStr_Val = -32767;
	/**
	 * Draws one filled bar per bin, with height as value ÷ (FftScale10 / 10) of the graph.
	 * BarWidth rounds rw / NumFfts up; for example, 600 pixels and 500 bins give 2. The color
	 * channels move linearly with the bin index.
	 */
	void Up_RenderFft(Canvas c, Paint p, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];
		int rw = rc.width(), rh = rc.height();
		float x1 = 0, y1 = 0;
		int BarWidth;
		float[] Fft = mDoc.FftArray;
		float InvFftScale = 1.0f / (mDoc.FftScale10 * 0.1f);
		int NumFfts = Fft.length;
		int MaxFfti = NumFfts - 1;
		BarWidth = ((rw + (NumFfts - 1))) / NumFfts;
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc);
		Paint.Style OldStyle = p.getStyle(), NewStyle = Paint.Style.FILL;
		if (OldStyle != NewStyle) p.setStyle(NewStyle);
		int rl = rc.left, rt = rc.top, rr = rc.right, rb = rc.bottom;
		p.setColor(Color.LTGRAY);
		for (int i = 1; i < 10; i++) {
			x1 = rl + ((i * rw) / 10);
			c.drawRect(x1, rt, x1 + BarWidth, rb, p);
		}
		for (int i = 1; i < 4; i++) {
			y1 = rb - ((i * rh) / 4);
			c.drawRect(rl, y1, rr, y1 + 1, p);
		}
		for (int iFft = 0; iFft < NumFfts; iFft++) {
			x1 = rl + (iFft * rw / NumFfts);
			y1 = Math.min(rb - 1, Math.round(rb - rh * (Fft[iFft] * InvFftScale)));
			int Mul8 = iFft * 256 / MaxFfti;
			int ColorR = (0x00 + ((Mul8 * 0xaa) >> 8)) << 16;
			int ColorG = (0xaa + ((Mul8 * -0xaa) >> 8)) << 8;
			int ColorB = (0xff + ((Mul8 * 0x0) >> 8));
			p.setColor(0xFF000000 + ColorR + ColorG + ColorB);
			c.drawRect(x1, y1, x1 + BarWidth, rb, p);
		}
		if (OldStyle != NewStyle) p.setStyle(OldStyle);
		if (FftScaleStr_Val != mDoc.FftScale10) {
			FftScaleStr_Val = mDoc.FftScale10;
			FftScaleStr_Str = (FftScaleStr_Val/10) + "." + (FftScaleStr_Val % 10);
		}
		p.setColor(0xFF000000);
		float TextS = Math.min(rw / 25.0f, rh / 5.0f);
		p.setTextSize(TextS);
		Utils.DrawTextSingle(c, rc.right - TextS * 0.25f, rc.top + TextS * 0.25f, 2, FftScaleStr_Str, p);
		Utils.DrawTextSingle(c, rc.centerX(), rc.top + rh * 0.25f, 17, FftMidHzStr_Str, p);
		c.restore();
	}
	/**
	 * Zero is at the bottom and RmsScale fills the height. Once muscle-fatigue data stops, circles
	 * mark the five ratio points and the maximum; an index of 0 marks an unset point, which is
	 * skipped.
	 */
	void Up_RenderRms(Canvas c, Paint p, boolean WithGrids, int D, Rect rc) {
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		TS RefTs = AIdex.mAppTs;
		boolean Ctrling = mUiCtrlDevice == D;
		int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
		float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		int VGridTextColor = Ctrling ? 0xFFFF0000 : Up_RmsGridTextColor;
		float Scale = mDoc.RmsScale;
		Up_RenderGraph(c, p, rc, 1, Scale, 0.0f, 0.0f, NumVerticesMax, 0xFFFF0000, LineWidth, WithGrids ? 3 : 0, Color.LTGRAY, VGridTextColor, false, false, WithGrids ? 10 : 0, Color.LTGRAY, D);
		if (mMode == Mode_MuscleFatigue && !mDoc.IsRunning()) {
			int rw = rc.width(), rh = rc.height();
			int DPos;
			float DVal;
			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			float OStrokeW = p.getStrokeWidth(), NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
			float Radius = rc.height() / 20.0f;
			p.setStrokeWidth(NStrokeW);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			for (int i = 0; i < 6; i++) {
				if (i < 5) {
					DPos = mDoc.Win_RatioIndices[i];
					DVal = mDoc.Win_RatioValues[i];
					p.setColor(0xFF888888);
				}
				else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(0xFFFF00FF);
				}
				if (DPos != 0) {
					float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
					float y = rc.bottom - 1 - ((DVal * rh) / Scale); // min=0
					c.drawCircle(x, y, Radius, p);
				}
			}
			c.restore();
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}
	/**
	 * Same as Up_RenderRms but with DataType 10 and RmsThresScale, so values and grid labels are
	 * percentages of the applied MVIC.
	 */
	void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		TS RefTs = AIdex.mAppTs;
		boolean Ctrling = mUiCtrlDevice == D;
		int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
		float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		int VGridTextColor = Ctrling ? 0xFFFF0000 : Up_RmsGridTextColor;
		float Scale = mDoc.RmsThresScale;
		Up_RenderGraph(c, p, rc, 10, Scale, 0.0f, 0.0f, NumVerticesMax, 0xFFFF0000, LineWidth, 3, Color.LTGRAY, VGridTextColor, false, false, 10, Color.LTGRAY, D);
		if (mMode == Mode_MuscleFatigue && !mDoc.IsRunning()) {
			int rw = rc.width(), rh = rc.height();
			int DPos;
			float DVal;
			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			float OStrokeW = p.getStrokeWidth(), NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
			float Radius = rc.height() / 20.0f;
			p.setStrokeWidth(NStrokeW);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			for (int i = 0; i < 6; i++) {
				if (i < 5) {
					DPos = mDoc.Win_RatioIndices[i];
					DVal = mDoc.Win_RatioValues[i];
					p.setColor(0xFF888888);
				}
				else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(0xFFFF00FF);
				}
				if (DPos != 0) {
					float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
					float y = rc.bottom - 1 - ((DVal * rh) / Scale); // min=0
					c.drawCircle(x, y, Radius, p);
				}
			}
			c.restore();
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}
}
