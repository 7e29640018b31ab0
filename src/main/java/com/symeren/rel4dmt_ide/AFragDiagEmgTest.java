/*
 * Draws an interactive signal view for an EmgTest document and its EmgRecx record, and handles
 * drags on it. OnDraw lays out a range bar, a main graph area, a time-label strip, a horizontal
 * scroll bar and a vertical scale bar, registers their hit areas, and calls Up_Render each frame.
 * Up_Render first advances the record and the document by the elapsed time. It then draws the bars
 * and one graph chosen by GrpMode (Raw samples, Rms, Fft bars, or Rms as a percent of a
 * threshold), mostly through Up_RenderGraph, which reads samples straight from paged cache files
 * under mRec.Dat_Sync. OnCmdDragEvent routes drags by command id to picker, scroll and scale
 * helpers that edit view state in mDoc (scales, offsets, time window, range, selection), and the
 * next frame reads that state back.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds only per-view state: layout rects, drag state, cached label strings and scale snapshots.
 * Signal data and persistent view settings are read from mDoc and mRec.
 */
class AFragDiagEmgTest extends AFragDiag
{
	
	
	
	
	/**
	 * Command ids passed to UiRoot.Add for the range bar, horizontal scroll bar, vertical scale
	 * bar and main graph area; OnCmdDragEvent dispatches on these same values.
	 */
	static final int Cmd_Rng = 0;
	static final int Cmd_Hsc = 1;
	static final int Cmd_Vsc = 2;
	static final int Cmd_Uni = 3;
	
	/**
	 * Direction lock of a drag on the graph area. It stays none until the finger moves far enough,
	 * and a release while still none counts as a tap.
	 */
	static final int Up_CtrlDirNone = 0;
	static final int Up_CtrlDirHorz = 1;
	static final int Up_CtrlDirVert = 2;
	
	
	
	
	
	
	/**
	 * Index of the graph shown in the main area, one of the GrpMode_ constants and an index into
	 * GrpMode_Strs; starts at Rms.
	 */
	protected int     GrpMode        = 1; 
	/**
	 * True only when the runtime class has exactly this simple name, so any subclass gets false.
	 * It enables the range statistics lines and the vertical raw-offset drag, and it turns off the
	 * marker overlay in the Rms graphs.
	 */
	protected boolean mIsTestFrag    = AFragDiagEmgTest.class.getSimpleName().equals(getClass().getSimpleName());
	EmgTest mDoc;
	EmgRecx mRec;
	
	
	
	
	static private final int Up_FrameColor = Color.BLACK;
	static private final int Up_RawGridTextColor = Color.GRAY;
	static private final int Up_RmsGridTextColor = Color.GRAY;
	static private final int Up_TimeTextColor = Color.DKGRAY;
	/**
	 * Upper bounds on drawn vertices. The render methods divide these by 8, giving at most 2048
	 * vertices, and Up_RenderGraph also caps the count at the graph's pixel width.
	 */
	static private int Up_NumVertexSamples_Raw = 16384;
	static private int Up_NumVertexSamples_Rms = 16384; 
	
	/**
	 * Drag helpers fed by OnCmdDragEvent; RenderRngRect also reads the two pickers to colour the
	 * handle being dragged.
	 */
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	final UiRangePicker  uiRangePicker  = new UiRangePicker();
	final UiTimeWindow   uiTimeWindow   = new UiTimeWindow();
	final UiTimeScroll   uiTimeScroll   = new UiTimeScroll();
	final UiValueScale   uiValueScale   = new UiValueScale();
	/**
	 * Cache for the TDIV label: the string is rebuilt only when the time window differs from the
	 * value it was built from, and -1 makes the first frame rebuild it.
	 */
	private float Up_Window_Val = -1;
	private String Up_Window_Str = "";
	
	/**
	 * Layout rects, recomputed by OnDraw every frame and read by the drag handlers and render
	 * methods.
	 */
	private final Rect Up_AllRect = new Rect();
	private final Rect Up_RngRect = new Rect();
	private final Rect Up_VscRect = new Rect();
	private final Rect Up_HscRect = new Rect();
	private final Rect Up_TimRect = new Rect();
	private final Rect Up_UniRect = new Rect();
	private final Rect Up_RawRect = new Rect();
	private final Rect Up_RmsRect = new Rect();
	/**
	 * Command id of the drag in progress, or -1 when there is none; render methods compare it to
	 * highlight the bar being dragged.
	 */
	private int Up_CtrlCmd = -1;
	private int Up_CtrlDir;
	
	/**
	 * GrpMode_Cnt is the modulus used when a tap cycles the mode.
	 */
	static final int GrpMode_Raw = 0;
	static final int GrpMode_Rms = 1;
	static final int GrpMode_Fft = 2;
	static final int GrpMode_Rth = 3;
	static final int GrpMode_Cnt = 4;
	static private final String[] GrpMode_Strs = {"BPF", "RMS", "FFT", "%MVIC"};
	
	/**
	 * Casts the generic record and document to the Emg types, so any other subclass throws
	 * ClassCastException here; IDD is then taken from the record.
	 */
	AFragDiagEmgTest(MainActivity Activity, ARecx _Rec, ADocx _Doc)
	{
		super(Activity, 2022_00_00);
		mRec = (EmgRecx)_Rec;
		mDoc = (EmgTest)_Doc;
		IDD = mRec.GetIdd(IDD);
	}

	/**
	 * Test mode stored on the record under EmgTestMode, 0 when absent. For subclasses, mode 1
	 * draws onset lines in the range bar and mode 2 the marker overlay; modes of 3 or more make
	 * the Rth graph available.
	 */
	int GetEmgMode()
	{
		return mRec.GetXpInt("EmgTestMode", 0);
	}
	
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		return super.OnCommand(Ctrl, CtrlId);
	}
	
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		
		// Nothing is drawn while AIdex.mSaving is set, and the record update inside Up_Render is
		// skipped along with it.
		if(AIdex.mSaving) return;
		
		
		
		
		
		final Rect rc = mCtrlRectOut;
		final int Inset = GetGeneralMargin();
		Up_AllRect.set(rc);
		Up_AllRect.inset(Inset, Inset);
		// Bar thickness is at least 5% of wh and at most 20% of the inner height, and is otherwise
		// 10% of the inner height.
		final int MinThk = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2f));
		// OR with 1 forces an odd thickness. For example, inner height 600 with wh 1000 gives
		// MinThk min(50,120)=50, Thkness max(50,60)|1=61, Thkness2 30 and Gap 9.
		final int Thkness = Math.max(MinThk, Math.round(Up_AllRect.height()*0.1f)) | 1;
		
		final int Thkness2 = Thkness / 2;
		
		
		final int Gap = Math.round(Thkness * 0.15f);
		// Everything except the vertical scale bar stops here, which leaves a right column one bar
		// thick plus a gap.
		final int UniRight = Up_AllRect.right - Thkness - Gap; 
		Up_RngRect.set(Up_AllRect); Up_RngRect.right  = UniRight; Up_RngRect.bottom = Up_RngRect.top + Thkness;
		// A hit area is added only if none with this id exists yet, so redrawing does not add a
		// duplicate each frame.
		if(UiRoot.FindFast(this, Cmd_Rng) == null) UiRoot.Add(new RectF(Up_RngRect), this, Cmd_Rng);
		
		// The graph area starts below the range bar and its gap and leaves Thkness+Gap+Thkness2 at
		// the bottom. With the numbers above it ends 100 px above the bottom; the time strip takes
		// 30 px, the gap 9 and the scroll bar the last 61, so the stack fits exactly.
		Up_UniRect.set(Up_AllRect); Up_UniRect.right  = UniRight; Up_UniRect.top += Thkness+Gap; Up_UniRect.bottom -= Thkness+Gap+Thkness2;
		if(UiRoot.FindFast(this, Cmd_Uni) == null) UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);
		
		// The time label strip sits directly under the graph area and is not registered as a hit
		// area.
		Up_TimRect.set(Up_AllRect); Up_TimRect.right = UniRight; Up_TimRect.top  = Up_UniRect.bottom; Up_TimRect.bottom  = Up_TimRect.top  + Thkness2;
		
		
		Up_HscRect.set(Up_AllRect); Up_HscRect.right = UniRight; Up_HscRect.top  = Up_TimRect.bottom + Gap; Up_HscRect.bottom  = Up_HscRect.top  + Thkness;
		if(UiRoot.FindFast(this, Cmd_Hsc) == null) UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
		
		
		// The vertical scale bar takes the right column and matches the graph area's vertical
		// extent.
		Up_VscRect.set(Up_AllRect); Up_VscRect.left = Up_VscRect.right  - Thkness; Up_VscRect.top = Up_UniRect.top; Up_VscRect.bottom = Up_UniRect.bottom;
		if(UiRoot.FindFast(this, Cmd_Vsc) == null) UiRoot.Add(new RectF(Up_VscRect), this, Cmd_Vsc);

		// Upper and lower halves of the graph area.
		Up_RawRect.set(Up_UniRect); Up_RawRect.bottom = Up_UniRect.centerY();
		Up_RmsRect.set(Up_UniRect); Up_RmsRect.top    = Up_RawRect.bottom;
		
		
		
		// Rendering happens only for an IDD that BlueInfo reports as Emg; the device is looked up
		// through the activity's executor and passed on to Up_Render.
		if(BlueInfo.IsEmg(IDD))
		{
			final MyExecutor mExecutor = mActivity.mExecutor;
			final Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);
			Up_Render(c, p, UiRoot, UiDown, Emg);
		}
		
		
	}
	
	/**
	 * Snapshot of the scales taken when a drag starts. Scale and offset drags compute from these
	 * values, so repeated move callbacks within one drag do not compound.
	 */
	private float Prv_RawScale, Prv_RawOffset;
	private float Prv_RmsScaleUi;
	private int Prv_RmsThresScale;
	private int Prv_FftScale10;
	/**
	 * Called on every Down event before any helper starts, so the snapshot matches the state at
	 * the start of the drag.
	 */
	private void SaveGraphStats()
	{
		Prv_RawScale = mDoc.RawScale; Prv_RawOffset = mDoc.RawOffset;
		Prv_RmsScaleUi = mDoc.RmsScaleUi;
		Prv_RmsThresScale = mDoc.RmsThresScale;
		Prv_FftScale10 = mDoc.FftScale10;
	}
	/**
	 * Restores the snapshot into mDoc and recomputes RmsScale from RmsScaleUi, so the derived
	 * scale stays consistent with the restored UI value.
	 */
	private void LoadGraphStats()
	{
		mDoc.RawScale = Prv_RawScale; mDoc.RawOffset = Prv_RawOffset;
		mDoc.RmsScaleUi = Prv_RmsScaleUi;
		mDoc.RmsThresScale = Prv_RmsThresScale;
		mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
		mDoc.FftScale10 = Prv_FftScale10;
	}

	/**
	 * Down snapshots the scales and starts the helper for the hit command, Move forwards to that
	 * helper, and Up or Cancel ends it. Events for other controls go to the superclass, and every
	 * path handled here returns false.
	 */
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd)
	{
		if(Ctrl != this) {return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);}
		
		EmgTest.IntDps(mRec.Dps);
		
		// Modes 3 and up make the Rth graph reachable by tapping.
		final boolean IsThresGraph = GetEmgMode() >= 3;
		
		// Set on every event so the render methods can highlight the active bar; Up and Cancel
		// reset it to -1 below.
		Up_CtrlCmd = Cmd;
		if(Evt == ACtrl.CmdDragEvent.Down)
		{
			SaveGraphStats();
			// A drag on the graph area starts with no direction; the first Move events decide
			// between time scrolling and offset dragging.
			if(Cmd == Cmd_Uni) { Up_CtrlDir = 0;}
			else if(Cmd == Cmd_Rng)
			{
				// AIdex.mRangeMode picks which helper owns the range bar, and Move and Up route
				// with the same check.
				if(AIdex.mRangeMode) {uiRangePicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);}
				else                 {uiSelectPicker.OnEnter(Up_RngRect, mDoc, DragBeg, DragEnd);}
			}
			else if(Cmd == Cmd_Hsc)
			{
				uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
			}
			else if(Cmd == Cmd_Vsc)
			{
				// The listener receives a scale Amount and applies it to the snapshot of the graph
				// currently shown, clamping each result.
				uiValueScale.OnEnter(Up_VscRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener()
				{
					@Override
					public void OnScale(float Amount)
					{
						switch(GrpMode)
						{
							case GrpMode_Raw:
							{
								// ScaleValue works from Prv_RawScale rather than the current
								// value, so the result depends only on the total drag; it is then
								// clamped to 10..100000.
								mDoc.RawScale = ADocx.ScaleValue(Prv_RawScale, Amount);
								mDoc.RawScale = Utils.ConstrainF(10, 100000, mDoc.RawScale);
							}
							break;	
							case GrpMode_Rms:
							{
								mDoc.RmsScaleUi = ADocx.ScaleValue(Prv_RmsScaleUi, Amount);
								mDoc.RmsScaleUi = Utils.ConstrainF(2, 100000, mDoc.RmsScaleUi);
								// The RmsScale used for drawing is derived from RmsScaleUi after
								// RmsScaleUi is clamped to 2..100000.
								mDoc.RmsScale = EmgTest.RmsScaleCorrect(mDoc.RmsScaleUi);
							}
							break;	
							case GrpMode_Fft:
							{
								// FftScale10 holds the scale in tenths as an integer, clamped to
								// 1..10000; Up_RenderFft multiplies it by 0.1.
								mDoc.FftScale10 = Math.round(ADocx.ScaleValue(Prv_FftScale10, Amount));
								mDoc.FftScale10 = Utils.ConstrainI(1, 10000, mDoc.FftScale10);
							}
							break;	
							case GrpMode_Rth:
							{
								float _Scale = ADocx.ScaleValue(Prv_RmsThresScale, Amount);
								_Scale = Utils.ConstrainF(10, 1000, _Scale);
								// Rounds down to a multiple of 10 but not below 10; for example, a
								// scaled 347.6 rounds to 348 and then becomes 340.
								mDoc.RmsThresScale = Math.max(10, Math.round(_Scale) / 10 * 10);
							}
							break;	
						}
					}
				});
			}
		}
		else if(Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel)
		{
			// Clearing the command here removes the bar highlight on the next frame.
			Up_CtrlCmd = -1;
			if(Cmd == Cmd_Uni) 
			{
				// A release with no direction locked is a tap, which advances GrpMode.
				if(Up_CtrlDir == 0)
				{
					do
					{
						// Trace: Raw(0) goes to Rms(1). Rms reaches Fft(2), which the next line
						// steps past to Rth(3), and the loop repeats only when Rth is not allowed,
						// wrapping 3 to 0. So taps cycle Raw, Rms and, when GetEmgMode() is at
						// least 3, Rth; Fft is never reached this way.
						GrpMode = (GrpMode + 1) % GrpMode_Cnt;
						if(GrpMode == GrpMode_Fft)
						{
							GrpMode = (GrpMode + 1) % GrpMode_Cnt;
						}
						if(!Config.IdexBuild && GrpMode == GrpMode_Fft)
						{
							GrpMode = (GrpMode + 1) % GrpMode_Cnt;
						}
					}while(GrpMode == GrpMode_Rth && !IsThresGraph);
				}
				else if(Up_CtrlDir == Up_CtrlDirHorz)
				{
					// Only a horizontal drag has started uiTimeScroll; a vertical drag writes the
					// offset directly and needs no end call.
					uiTimeScroll.OnLeave(DragBeg, DragEnd);
				}
			}
			else if(Cmd == Cmd_Rng)
			{
				if(AIdex.mRangeMode) {uiRangePicker.OnLeave(DragBeg, DragEnd);}
				else                 {uiSelectPicker.OnLeave(DragBeg, DragEnd);}
			}
			else if(Cmd == Cmd_Hsc)
			{
				uiTimeWindow.OnLeave(DragBeg, DragEnd);
			}
			else if(Cmd == Cmd_Vsc)
			{
				uiValueScale.OnLeave(DragBeg, DragEnd);
			}
		}
		else if(Evt == ACtrl.CmdDragEvent.Move)
		{
			if(Cmd == Cmd_Uni) 
			{
				// Deltas are measured from the drag start, not from the previous Move.
				final float DeltaH = (DragEnd.x - DragBeg.x);
				final float DeltaV = (DragEnd.y - DragBeg.y);
				if(Up_CtrlDir == Up_CtrlDirNone)
				{
					// The lock threshold is 10 pixels times the window's UI scale; bit 1 means
					// horizontal movement reached it, bit 2 vertical.
					final float DetectDelta = mWindow.mUiScale * 10;
					int DetectBits = 0;
					if(Math.abs(DeltaH) >= DetectDelta) {DetectBits |= 1;}
					if(Math.abs(DeltaV) >= DetectDelta) {DetectBits |= 2;}
					
					if(DetectBits != 0)
					{
						// With both bits set the larger delta wins and a tie goes to horizontal.
						// Once set, the direction holds for the rest of the drag, because this
						// block runs only while the direction is none.
						if     (DetectBits == 1) {Up_CtrlDir = Up_CtrlDirHorz;}
						else if(DetectBits == 2) {Up_CtrlDir = Up_CtrlDirVert;}
						else                     {Up_CtrlDir = Math.abs(DeltaH) >= Math.abs(DeltaV) ? Up_CtrlDirHorz : Up_CtrlDirVert;}
					}
				}
				if(Up_CtrlDir != 0)
				{
					// Vertical drags change the raw offset only in this exact class and in the Raw
					// graph; otherwise they have no effect.
					final boolean CanModifyRawOffset = mIsTestFrag && (GrpMode == GrpMode_Raw) ? true : false;
					if(Up_CtrlDir == Up_CtrlDirHorz)
					{
						// Time scrolling starts lazily on the first locked horizontal Move, so its
						// start state comes from that moment.
						if(!uiTimeScroll.Controlling) {uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);}
						uiTimeScroll.OnMove(DragBeg, DragEnd); 
					}
					else
					{
						
						if(CanModifyRawOffset)
						{
							final Rect RefRect = Up_UniRect;
							
							
							
							// Offset units per pixel of graph height, since RawScale spans the
							// whole height.
							final float BiasPerPixel = (mDoc.RawScale / RefRect.height());
							
							// For example, RawScale 1000 over a 500 px graph gives 2 units per
							// pixel, so a 50 px downward drag sets RawOffset to the snapshot plus
							// 2*50*2 = 200.
							mDoc.RawOffset = Prv_RawOffset + 2 * DeltaV * BiasPerPixel;
						}
					}
				}
			}	
			else if(Cmd == Cmd_Rng)
			{
				if(AIdex.mRangeMode) {uiRangePicker.OnMove(DragBeg, DragEnd);}
				else                 {uiSelectPicker.OnMove(DragBeg, DragEnd);}
			}
			else if(Cmd == Cmd_Hsc)
			{
				uiTimeWindow.OnMove(DragBeg, DragEnd);
			}
			else if(Cmd == Cmd_Vsc)
			{
				uiValueScale.OnMove(DragBeg, DragEnd);
			}
		}
		return false;
	}
	
	/**
	 * Opaque colour built from 0..1 components.
	 */
	static int ColorFromFloats(float r, float g, float b)
	{
		return ColorFromFloats(r, g, b, 1);
	}
	static int ColorFromFloats(float r, float g, float b, float a)
	{
		// Each component is scaled to 0..255 and rounded, so (0.80, 0.80, 0.80, 1) gives 204 each,
		// packed as 0xFFCCCCCC. Values outside 0..1 are not clamped.
		final int ir = Math.round(r * 255), ig = Math.round(g * 255), ib = Math.round(b * 255), ia = Math.round(255 * a);
		final int RGB = (ia << 24) + (ir << 16) + (ig << 8) + (ib << 0);
		return RGB;
	}
	
	
	/**
	 * Integer Dps, refreshed by Up_Render each frame.
	 */
	private int IntDps;
	
	/**
	 * Per-frame pipeline: recalculates the range for the mode, advances the record and document,
	 * draws the bars and time labels, and frames the graph area. It then draws the graph for
	 * GrpMode and its labels, and draws the range bar last so its marker lines lie over the graph.
	 */
	void Up_Render(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Emg_Dev Emg)
	{
		final int EmgTestMode = GetEmgMode();
		IntDps = EmgTest.IntDps(mRec.Dps);
		
		
		mDoc.Range_CheckAndCalculate(mRec, EmgTestMode);
		
		
		Up_RenderPrepare(Emg);
		Up_RenderHscRect(c, p);
		Up_RenderVscRect(c, p);
		Up_RenderTimRect(c, p);
		Utils.DrawRect(c, Up_UniRect, Up_FrameColor, false, p);
		
		
		
		// Rth is valid only for modes 3 and up; if the mode is lower, the view falls back to Rms
		// before drawing and before the label lookup.
		if(GrpMode == GrpMode_Rth && EmgTestMode < 3) GrpMode = GrpMode_Rms; 
		switch(GrpMode)
		{
			case GrpMode_Raw: Up_RenderRaw(c, p, true); break;
			case GrpMode_Rms: Up_RenderRms(c, p, true); break;
			case GrpMode_Fft: 
			{
				// FFT data is computed lazily on first display and reused while FftArray stays
				// non-null.
				if(mDoc.FftArray == null) {mDoc.Fft_Calculate(mRec);}
				
				if(mDoc.FftArray != null)
				{
					Up_RenderFft(c, p);
					// Translucent white washes over the bars, or more strongly over the empty
					// area, so that the grid-less Rms trace drawn next stands out.
					Utils.DrawRect(c, Up_UniRect, 0x44FFFFFF, true, p);
				}
				else
				{
					Utils.DrawRect(c, Up_UniRect, 0x88FFFFFF, true, p);
				}
				
				
				Up_RenderRms(c, p, false);
				
				// When the document is not running and no FFT could be produced, a message is
				// drawn in the upper quarter of the graph.
				if(!mDoc.IsRunning() && mDoc.FftArray == null)
				{
					final Rect rc = Up_UniRect; 
					p.setColor(Up_TimeTextColor);
					final float TextS = Math.min(rc.width() / 25.0f, rc.height() / 5.0f);
					p.setTextSize(TextS);
				    final float rcCenterX = rc.centerX();
    				final float rcTop = rc.top;
    				Utils.DrawTextSingle(c, rcCenterX,  rcTop+rc.height()*0.25f, 17, "Out of evaluative range.", p);
				}
				
			} break;
			case GrpMode_Rth: Up_RenderRmsThres(c, p, true); break;
		}
		
		// Info text size is one 25th of the graph width, and the margin is a tenth of that.
		final float InfoTextSize = Up_UniRect.width() / 25.0f;
		final float InfoTextMargin = InfoTextSize * 0.1f;
		p.setTextSize(InfoTextSize);
		if(GrpMode != GrpMode_Fft)
		{
			p.setColor(Up_RmsGridTextColor);
			final String DpsText = String.format("DPS: %.1f", mRec.Dps);
			Utils.DrawTextSingle(c, Up_UniRect.right-InfoTextMargin, Up_UniRect.bottom-InfoTextMargin, 34, DpsText, p);
			final TS RefTs = mDoc.RefTs();
			// For example, a 5 s window gives "TDIV: 0.5s", which is the time per division, since
			// the graphs draw ten horizontal divisions.
			if(Up_Window_Val != RefTs.Window)
			{
				Up_Window_Val = RefTs.Window;
				Up_Window_Str = String.format("TDIV: %.1fs", Up_Window_Val * 0.1f);
			}
			Utils.DrawTextSingle(c, Up_UniRect.left+InfoTextMargin,  Up_UniRect.top+InfoTextMargin, 0, Up_Window_Str, p);
		}
		
		// The mode name is placed at 35% of the graph width, at the top in FFT mode and at the
		// bottom otherwise; it is blue for Raw and dark red for the other modes.
		final float InfoTextRawX = (Up_UniRect.left + Up_UniRect.width() * 0.35f);
		final float RmsInfoTextX = (Up_UniRect.left + Up_UniRect.width() * 0.65f);
		final String GrpModeName = GrpMode_Strs[GrpMode];
		if(GrpMode == GrpMode_Rth)
		{
			p.setColor(Utils.Darken(Color.RED));
		}
		else if(GrpMode == GrpMode_Raw)
		{
			p.setColor(Color.BLUE);
		}
		else
		{
			p.setColor(Utils.Darken(Color.RED));
		}
		if(GrpMode == GrpMode_Fft)
		{
			Utils.DrawTextSingle(c, InfoTextRawX,  Up_UniRect.top+InfoTextMargin, 1, GrpModeName, p);
		}
		else
		{
			Utils.DrawTextSingle(c, InfoTextRawX,  Up_UniRect.bottom-InfoTextMargin, 33, GrpModeName, p);
		}
		
		Up_RenderRngRect(c, p);
	}
	
	
	/**
	 * Skipped in ADocx.IdexMode. Otherwise it advances the record and then the document, which
	 * reads the record, by the wall-clock seconds since the previous call.
	 */
	private void Up_RenderPrepare(Emg_Dev Emg)
	{
		{
			if(!ADocx.IdexMode)
			{
				final long NowMs = System.currentTimeMillis();
				// Capped at 5 s; on the first call PrevMs is 0, so the cap sets that first step.
				final float DeltaTime = Math.min(5000, NowMs - PrevMs) / 1000.0f;
				PrevMs = NowMs;
				
				
				// The flag is sampled before the updates, so the app is notified only on the frame
				// where it turns from false to true.
				final boolean WasNotified = ADocx.EmgTestStartNotified;
				mRec.Update(Emg, DeltaTime);
				mDoc.Update(mRec, DeltaTime);
				
				if(!WasNotified && ADocx.EmgTestStartNotified) {mActivity.App_Notify(true, 0);}
			}
		}
	}

	private long PrevMs;
	
	/**
	 * One-element arrays reused every frame to pass this single view to the static RenderRngRect
	 * without allocating.
	 */
	final Rect[] __rc2s = new Rect[1];
	final ADocx[] __Docs = new ADocx[1];
	final int[]   __Grps = new int[1];
	private void Up_RenderRngRect(Canvas c, Paint p)
	{
		
		
		__rc2s[0] = Up_UniRect;
		__Docs[0] = mDoc;
		__Grps[0] = GrpMode;
		RenderRngRect(c, p, mWindow, Up_RngRect, __rc2s, __Docs, 1, mDoc.RefTs(), uiRangePicker, uiSelectPicker, GetEmgMode(), __Grps, mIsTestFrag);
	}
	/**
	 * Draws the range bar for NumDocs documents that share RefTs. It shows the chosen range,
	 * per-document marker lines reaching down into each rc2s graph rect, handle circles at both
	 * ends and, in select mode, the selection line. While a picker drags, it also sets the
	 * window's overlay ring. The time-to-pixel mapping uses _Docs[0]'s record, so that entry must
	 * be non-null.
	 */
	static void RenderRngRect(Canvas c, Paint p, AWindow _Window, Rect rc, Rect[] rc2s, ADocx[] _Docs, int NumDocs, TS RefTs, UiRangePicker uiRangePicker, UiSelectPicker uiSelectPicker, int EmgTestMode, int[] EmgGrpModes, boolean EmgIsTestFrag)
	{
		int docCount = NumDocs;
		final UiRangePicker picker = uiRangePicker;
		final int rw = rc.width();
		
		Utils.DrawRect(c, rc, ColorFromFloats(0.80f, 0.80f, 0.80f), true, p);
		// With no documents, only the gray background is drawn.
		if(NumDocs <= 0) return; 
		
		final int ww = _Window.WinW, wh = _Window.WinH;
		final boolean CtrlingRange = uiRangePicker.Controlling;
		final boolean CtrlingSelect = uiSelectPicker.Controlling;
		if(CtrlingRange && (uiRangePicker.PickingBegin)) {}
		if(CtrlingRange && (!uiRangePicker.PickingBegin)) {}
			
		
		
		// Odd size of at least 3; the range fill is clipped inward by half of it on each side.
		final int SqSize = Math.max(3, Math.round(rc.height()*0.10f)) | 1;
		final int SqSizeHalf = SqSize / 2;
		
			final float UniTotalSeconds = _Docs[0].mMatchingRec.TotalSeconds();
			final float x1 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeX, rc, false);
			final float x2 = UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.RangeY, rc, false);
			// An inverted range draws no fill, but the handles below are still drawn at both
			// positions.
			if(x1 <= x2)
			{
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(rc.left+SqSizeHalf, rc.top+SqSizeHalf, rc.right-SqSizeHalf, rc.bottom-SqSizeHalf);
				int RngFillColor;
				// While the range picker drags, the fill is light red or light blue to match the
				// end being moved; otherwise it is black.
				if(CtrlingRange) {RngFillColor = Utils.Lighten(uiRangePicker.PickingBegin ? Color.RED : 0xFF4444FF);}
				else             {RngFillColor = Color.BLACK;}
				Utils.DrawRect(c, x1, rc.top, x2, rc.bottom, RngFillColor, true, p);
				c.restore();
			}
			
			
			
			
			
			// Blink phase: true for the first 250 ms of every 500 ms, used to alternate line
			// colours.
			final boolean LightenLines = ((int)(System.currentTimeMillis() % 500) < 250);
			// Stroke width is 0.5% of the bar width, limited to 1..5 px.
			final float LineWidth = Utils.ConstrainI(1, 5, Math.round(rc.width() * 0.005f));
			final float OStrW = p.getStrokeWidth();
			for(int iDoc=0; iDoc<docCount; iDoc++)
			{
				final ADocx _Doc = _Docs[iDoc];
				// Entries that are null or not EmgTest are skipped, and documents shown in FFT
				// mode get no marker lines.
				if(_Doc == null || !(_Doc instanceof EmgTest)) continue;
				final ARecx _Rec = _Doc.mMatchingRec;
				final EmgTest eDoc = (EmgTest)_Doc;
				final Rect rc2 = rc2s[iDoc];
				final int GridT = rc2.top, GridB = rc2.bottom;
				
				if(EmgGrpModes[iDoc] != GrpMode_Fft) 
				{
					
					p.setStrokeWidth(LineWidth);
					
					
					if(EmgIsTestFrag)
					{
						final float GridMin, GridMax, GridAvr1, GridAvr2;
						
						
						
						
						// The statistics lines collapse onto x1 when the stats sample span is
						// empty or the range is inverted.
						if(eDoc.RngStats_Smp2 - eDoc.RngStats_Smp1 != 0 && (x1 <= x2))
						{
							GridMin=UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MinSmp, rc, false);
							GridMax=UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_MaxSmp, rc, false);
							GridAvr1=UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr1Smp, rc, false);
							GridAvr2=UiProcessor.DataToPixels(RefTs, _Rec, eDoc.RngStats_Avr2Smp, rc, false);
						}
						else
						{
							GridMin = x1;
							GridMax = x1;
							GridAvr1 = x1;
							GridAvr2 = x1;
						}
						
						
						
						c.save(Canvas.CLIP_SAVE_FLAG);
						// The clip reaches from the bar's top down to this document's graph
						// bottom, so the lines run through the graph.
						c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
						
						
						p.setColor(LightenLines ? Utils.Lighten(Color.LTGRAY) : Color.LTGRAY );
						// Colour key: light gray for the range edges, dark gray for the two
						// averages, blue for the minimum, red for the maximum.
						c.drawLine(x1, GridT, x1, GridB, p);
						c.drawLine(x2, GridT, x2, GridB, p);
						
						
						p.setColor(LightenLines ? Utils.Lighten(Color.DKGRAY) : Color.DKGRAY);
						c.drawLine(GridAvr1, GridT, GridAvr1, GridB, p);
						c.drawLine(GridAvr2, GridT, GridAvr2, GridB, p);
						
						
						p.setColor(LightenLines ? Utils.Lighten(0xFF4488FF) : 0xFF4488FF);
						c.drawLine(GridMin, GridT, GridMin, GridB, p);
						
						p.setColor(LightenLines ? Utils.Lighten(0xFFFF0000) : 0xFFFF0000);
						c.drawLine(GridMax, GridT, GridMax, GridB, p);
						
						c.restore();
					}
					else if(EmgTestMode == 1)
					{
						
						
						c.save(Canvas.CLIP_SAVE_FLAG);
						c.clipRect(rc.left, rc.top, rc.right, rc2.bottom);
						
						{
							// Seven lines: iLine 0 is Ons_Mark, 1 is Ons_ActMark, and 2..6 read
							// Ons_OnsMarks[1..5]; the entry whose index equals CfgSd is magenta
							// and the others are gray.
							for(int iLine=0; iLine<7; iLine++)
							{
								final int DataPos, LineColor;
								if(iLine == 0)
								{
									DataPos = eDoc.m2.Ons_Mark; LineColor = 0xFF4488FF;
								}
								else if(iLine == 1)
								{
									DataPos = eDoc.m2.Ons_ActMark; LineColor = 0xFF44CC44;
								}
								else
								{
									final int SdMulThisLine = (iLine-2) + 1;
									DataPos = eDoc.m2.Ons_OnsMarks[SdMulThisLine];
									LineColor = (eDoc.m2.CfgSd == SdMulThisLine) ? 0xFFFF00FF : Color.GRAY;
								}
								
								// Positions of 0 or less mean no mark and are skipped.
								if(DataPos <= 0) continue;
								final float x = UiProcessor.DataToPixels(RefTs, _Rec, DataPos, rc, false);
								p.setColor(LightenLines ? Utils.Lighten(LineColor) : LineColor);
								c.drawLine(x, GridT, x, GridB, p);
							}
						}
						
						
						c.restore();
					}
				
					
					
					p.setStrokeWidth(OStrW);
				}
				
				
			}
		
		
		
		
			// Handle circles span the bar height, and the clip is widened by the radius so they
			// are not cut at the bar ends. The handle being dragged is red for the begin and blue
			// for the end; the others are gray.
			final int CircleRadius = (rc.height()-1)/2, CircleY = rc.centerY();
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc.left-CircleRadius, rc.top-CircleRadius, rc.right+CircleRadius, rc.bottom+CircleRadius);
			final Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(3.0f);
			for(int IsEnd=0; IsEnd<2; IsEnd++)
			{
				if(CtrlingRange && picker.PickingBegin == (IsEnd == 0)) {p.setColor(IsEnd == 0 ? Color.RED : 0xFF4444FF);}
				else                                                    {p.setColor(Color.GRAY);}
				c.drawCircle(Math.round(IsEnd == 0 ? x1 : x2), CircleY, CircleRadius, p);
			}
			
			p.setStyle(OStyle);
			p.setStrokeWidth(OStrW);
			c.restore();
		
		
		
		if(CtrlingRange)
		{
			// The overlay ring's radius is 10% of the smaller window dimension, centred on the
			// handle being moved; OvRect_Reset clears earlier settings first.
			final int OvRadius = Math.round(Math.min(ww, wh) * 0.1f); 
			final int OvX = Math.round(picker.PickingBegin ? x1 : x2); 
			_Window.OvRect_Reset();
			_Window.OvRect_Fill  = false;
			_Window.OvRect_Oval  = true;
			_Window.OvRect_Color = picker.PickingBegin ? Color.RED : 0xFF4444FF;
			_Window.OvRect_Rect.set(OvX-OvRadius, CircleY-OvRadius, OvX+OvRadius, CircleY+OvRadius);
		}
		
		
		
		
		
		{
			// Select mode: a blinking magenta line from the first document's graph top to the last
			// document's graph bottom, plus a circle on the bar at the selection point.
			if(!AIdex.mRangeMode)
			{
				final int GridSel  = Math.round(UiProcessor.SecondsToPixels(RefTs, UniTotalSeconds, RefTs.Select, rc, false));
				final int CtrlColor = LightenLines ? Utils.Lighten(Color.MAGENTA) : Color.MAGENTA;
				
				
				final int GridT = rc2s[0].top, GridB = rc2s[Math.max(0, docCount-1)].bottom;
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(rc.left, rc.top, rc.right, GridB);
				p.setColor(CtrlColor);
				p.setStrokeWidth(LineWidth);
				c.drawLine(GridSel, GridT, GridSel, GridB, p);
				p.setStrokeWidth(OStrW);
				c.restore();
				
				
				// This radius rounds up, while the handle circles above round down.
				final int Radius = (rc.height()+1)/2, sy = rc.centerY();
				c.save(Canvas.CLIP_SAVE_FLAG);
				c.clipRect(rc.left-Radius, rc.top-Radius, rc.right+Radius, rc.bottom+Radius);
				p.setColor(CtrlColor);
				c.drawCircle(GridSel, sy, Radius, p);
				c.restore();
					
				if(CtrlingSelect)
				{
					final int OvRadius = Math.round(Math.min(ww, wh) * 0.1f); 
					_Window.OvRect_Reset();
						_Window.OvRect_Fill  = false;
						_Window.OvRect_Oval  = true;
						_Window.OvRect_Color = Color.RED;
						_Window.OvRect_Rect.set(GridSel-OvRadius, sy-OvRadius, GridSel+OvRadius, sy+OvRadius);
				}
			}
		}
		
	}
	
	
	/**
	 * The scroll bar background turns red while it is dragged, and a glyph sized from the bar
	 * height is drawn near each end.
	 */
	private void Up_RenderHscRect(Canvas c, Paint p)
	{
		final Rect rc = Up_HscRect;
		final int rh = rc.height();
		final boolean Ctrling = Up_CtrlCmd == Cmd_Hsc;
		Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
		
		
		
		
		
		
		
		
		
		
		p.setTextSize(rh * 0.8f);
		p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
		Utils.DrawTextSingle(c, rc.left+rh*0.3f,  rc.top+rh*0.5f, 16, "\u21E6", p);
		Utils.DrawTextSingle(c, rc.right-rh*0.3f, rc.top+rh*0.5f, 18, "\u21E8", p);
		
		
	}
	/**
	 * Same as the scroll bar but vertical, with glyphs at the top and bottom sized from the bar
	 * width.
	 */
	private void Up_RenderVscRect(Canvas c, Paint p)
	{
		final Rect rc = Up_VscRect;
		final int rw = rc.width();
		final boolean Ctrling = Up_CtrlCmd == Cmd_Vsc;
		Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
		
		
		
		
		
		
		
		
		
		
		p.setTextSize(rw * 0.8f);
		p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
		Utils.DrawTextSingle(c, rc.left+rw*0.5f, rc.top+rw*0.3f,   1, "\u21E7", p);
		Utils.DrawTextSingle(c, rc.left+rw*0.5f, rc.bottom-rw*0.3f,33, "\u21E9", p);
		
	}
	/**
	 * Draws three labels at the left, middle and right of the strip, inset by twice the text size;
	 * they turn red while time is scrolled by either control.
	 */
	private void Up_RenderTimRect(Canvas c, Paint p)
	{
		final Rect rc = Up_TimRect;
		final int rw = rc.width(), rh = rc.height();
		final boolean Ctrling = (Up_CtrlCmd == Cmd_Hsc) || (Up_CtrlCmd == Cmd_Uni && Up_CtrlDir == Up_CtrlDirHorz);
		
		
		final int InfoColor = Ctrling ? Color.RED : Up_TimeTextColor;
		float TextSize = Math.min(rw / 25.0f, rh * 0.9f);
		float TextY = rc.exactCenterY();
		
		float Margin = TextSize * 2;
		float x1 = 0 + Margin, x2 = rw - Margin;
		
		// A null FftArray counts as 500 bins, but in FFT mode nothing is drawn until the array
		// exists.
		final int FftLength = mDoc.FftArray == null ? 500 : mDoc.FftArray.length;
		if(GrpMode == GrpMode_Fft && mDoc.FftArray == null) return;
		p.setTextSize(TextSize);
		p.setColor(InfoColor);
		
		
		TS RefTs = mDoc.RefTs();
		// The decoded scroll marks the right edge in seconds, so subtracting Window gives the time
		// at the left edge.
		final float _Scroll = TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) - RefTs.Window;
		for(int iText=0, TextCount=3; iText<TextCount; iText++)
		{
			final float x = x1 + ((x2 - x1) * iText / 2);
			final String Text;
			
			if(GrpMode == GrpMode_Fft)
			{
				if     (iText == 0) {Text = "0Hz";}
				else if(iText == 1)
				{
					// With 500 bins the labels read 0/250/500 Hz; with any other length they read
					// 0/500/1000 Hz.
					if(FftLength == 500) {Text = "250Hz";}
					else
					{
						Text = "500Hz";
					}
				}
				else
				{
					if(FftLength == 500) {Text = "500Hz";}
					else
					{
						Text = "1000Hz";
					}
				}
			}
			else
			{
				
				// Time at this x, formatted by hand to two decimals. For example, -1.234 s gives
				// IntSecs -123 and "-1.23", -0.05 gives "-0.05", and 2.05 gives frac 5, padded
				// with ".0" to "2.05".
				float Secs = _Scroll + RefTs.Window * x / rw;
				final int IntSecs = Math.round(100.0f * Secs);
				final boolean Negative = IntSecs < 0;
				int ANegIntSecs = IntSecs;
				if(Negative) {ANegIntSecs = -IntSecs;}
				
				final int IntFrac = (ANegIntSecs % 100);
				ANegIntSecs /= 100;
				
				Text = (Negative ? "-" : "") + ANegIntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
			}
			Utils.DrawTextSingle(c, rc.left+x, TextY, 17, Text, p);
		}
		
		
	}
	
	
	/**
	 * Reads signed little-endian 16-bit element ix. The byte offset is 2*ix, the page comes from
	 * shifting by mPageSizeBits, and the offset within the page from mPageSizeMask. For example,
	 * with 12 page bits, ix 3000 is byte 6000, page 1, offset 1904. Up_RenderGraph calls these
	 * readers under mRec.Dat_Sync.
	 */
	static int Cache_Int16(PagedCacheFile Cache, int ix) 
	{
		final int FilePos = (ix + ix);
		
		
		final int iPage = FilePos >>> Cache.mPageSizeBits;
		// GetLive runs only when the page differs from the last one, so sequential reads mostly
		// reuse the current buffer.
		if(Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		
		final byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		final int CachePos = Cache.mPageSizeMask & FilePos;
		final int UInt16Val = (((CacheBuf[CachePos+1] & 0x0ff) << 8) + ((CacheBuf[CachePos+0] & 0x0ff) << 0)) & 0x0000ffff;
		
		// The cast to short sign-extends, so 0xFFFF returns -1.
		return (short)UInt16Val;
	}
	/**
	 * Same paging with 4-byte elements; returns the little-endian 32-bit integer.
	 */
	static int Cache_Int32(PagedCacheFile Cache, int ix) 
	{
		final int FilePos = ix << 2;
		final int iPage = FilePos >>> Cache.mPageSizeBits;
		if(Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		final byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		final int CachePos = Cache.mPageSizeMask & FilePos;
		final int Int32Val = ((CacheBuf[CachePos+3] & 0x0ff) << 24) + ((CacheBuf[CachePos+2] & 0x0ff) << 16) + ((CacheBuf[CachePos+1] & 0x0ff) << 8) + ((CacheBuf[CachePos+0] & 0x0ff) << 0);
		return Int32Val;
	}
	/**
	 * Same 4-byte read, reinterpreted as IEEE float bits.
	 */
	static float Cache_Float(PagedCacheFile Cache, int ix) 
	{
		final int FilePos = ix << 2;
		final int iPage = FilePos >>> Cache.mPageSizeBits;
		if(Cache.mPagePrev != iPage) Cache.GetLive(iPage);
		final byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		final int CachePos = Cache.mPageSizeMask & FilePos;
		final int Int32Val = ((CacheBuf[CachePos+3] & 0x0ff) << 24) + ((CacheBuf[CachePos+2] & 0x0ff) << 16) + ((CacheBuf[CachePos+1] & 0x0ff) << 8) + ((CacheBuf[CachePos+0] & 0x0ff) << 0);
		return Float.intBitsToFloat(Int32Val);
	}
	
	/**
	 * Draws one trace of the current time window into rc, then optional grid lines and labels.
	 * VScale data units span the full height, GOff places the zero line as a fraction of height
	 * above the bottom, and DOff is subtracted from each value. DataType 0 reads 16-bit samples
	 * from Dat_PoolFile, 1 reads floats from Rms_PoolFile, and 10 reads those floats as a percent
	 * of the GetApplyMvic threshold; other types draw nothing.
	 */
	void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor)
	{
		
		final int rw = rc.width(), rh = rc.height();
		// Negative because canvas y grows downward.
		final float SclY = -rh / VScale;
		
		// Baseline pixel: for example, rh 400 with GOff 0.5 draws the value DOff 200 px above
		// bottom-1.
		final int AddX = rc.left, AddY = Math.round(rc.bottom - 1 - rh * GOff);
		
		
		// Sample files and Dat_Read are read under this lock; the grid drawing after the block
		// runs outside it.
		synchronized(mRec.Dat_Sync)
		{
			final PagedCacheFile SPoolBuf, FPoolBuf;
			if(DataType == 0) {SPoolBuf = mRec.Dat_PoolFile.fm; FPoolBuf = null;}
			else if(DataType == 1) {SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm;}
			else if(DataType == 10) {SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm;}
			else return;
			
			
			final TS RefTs = mDoc.RefTs();
			
			final float Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
			// Percent factor: with Thres 50, a value of 25 draws as 50.
			final float ToThresRatio = 100.0f / Thres;
			
			
			// First and last sample index the trace touched, used by the automatic raw offset.
			int SumDataBeg = -1, SumDataEnd = -1;
			boolean FirstVertex = true;
			
			
			
			final Paint.Style RStyle, OStyle = p.getStyle(); 
			if(OStyle != (RStyle=Paint.Style.STROKE)) {p.setStyle(RStyle);}
			final float OStrokeW = p.getStrokeWidth(); p.setStrokeWidth(LineWidth);
			p.setColor(LineColor);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			if(true)
			{
				float x1, y1, x2 = 0, y2 = 0;
				
				// For example, rw 800 with the 2048 cap gives 800 vertices, one per pixel, with
				// iVert running 0..800 inclusive.
				final int NumVertexSamples = Math.min(rw, NumVerticesMax);
				int DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false)));
				
				boolean CompForLow = true, CompSinWidthMajor = true;
				float CompFilterd = 0;
				// Samples in the visible window; when there are more samples than vertices, the
				// trace is compressed.
				final float _Dpp = mRec.TimeToData(RefTs.Window);
				
				// One-pole low-pass coefficient: 800 vertices over 8000 samples weight each new
				// value 0.1 and the old level 0.9; capped at 1.
				final float CompFilterCoef2 = Math.min(1.0f, NumVertexSamples / _Dpp), CompFilterCoef1 = 1.0f-CompFilterCoef2;
				final boolean IsCompressed = _Dpp > NumVertexSamples;
				
				// skip the leading vertices that lie before the first sample
				int iVert = 0;
				for(; iVert<=NumVertexSamples; iVert++)
				{
					// Vertices whose index is negative lie before the first sample; each drawing
					// loop below stops once its index passes Dat_Read-1.
					final float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
					if(fIndex >= 0) break; 
				}
				
				if(IsCompressed)
				{
					// several samples per vertex: keep the one swinging furthest from the low-pass filtered signal
					for(; iVert<=NumVertexSamples; iVert++)
					{
						final float fIdx = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
						if(fIdx > mRec.Dat_Read - 1) break;
						final int ix = (int)fIdx;
						
						{
							if(SumDataBeg < 0) {SumDataBeg = ix;}
							if(SumDataEnd < ix) {SumDataEnd = ix;}
						}
						float Data;
						{
							final float YValue = (SPoolBuf != null ? Cache_Int16(SPoolBuf, ix) : Cache_Float(FPoolBuf, ix));
							Data = DataType == 10 ? (YValue * ToThresRatio) : YValue;
						}
						
						float MaxSinWidth = 0;
						// Scans every sample from DataFrom up to ix, filtering as it goes and
						// keeping the value farthest from the filtered level, so short peaks
						// between vertices still show. If two vertices land on the same sample,
						// DataFrom exceeds ix and only ix is scanned.
						for(int j=Math.min(ix, DataFrom); j<=ix; j++)
						{
							{
								final float Loaded = (SPoolBuf != null ? Cache_Int16(SPoolBuf, j) : Cache_Float(FPoolBuf, j));
								final float V = DataType == 10 ? (Loaded * ToThresRatio) : Loaded;
								CompFilterd = CompFilterCoef1 * CompFilterd + CompFilterCoef2 * V;
								final float SinDiff = V - CompFilterd;
								final float SinWidth = SinDiff < 0 ? -SinDiff : SinDiff;
								if((CompSinWidthMajor) || (CompForLow == (SinDiff < 0)))
								{
									if(SinWidth > MaxSinWidth)
									{
										MaxSinWidth = SinWidth;
										Data = V;
									}
								}
							}
						}
						CompForLow = !CompForLow;
						// The next vertex scans from just after this one.
						DataFrom = ix+1;
						
						
						
						
						
						{
							// x2 steps across rw-1 pixels; the first vertex only sets the start
							// point, and each later one draws a segment from the previous one.
							x1 = x2; y1 = y2; x2 = AddX + ((rw-1)*iVert / NumVertexSamples); y2 = AddY + (Data - DOff) * SclY;
							if(FirstVertex) {FirstVertex = false;}
							else            {c.drawLine(x1, y1, x2, y2, p);}
						}
					}
				}
				else
				{
					for(; iVert<=NumVertexSamples; iVert++)
					{
						final float fIdx = UiProcessor.PixelsToData(RefTs, mRec, rc.left+rw*iVert/NumVertexSamples, rc, false);
						if(fIdx > mRec.Dat_Read - 1) break;
						final int ix = (int)fIdx;
						// Interpolates linearly between this sample and the next; the next index
						// is clamped to the last read sample, and frac is clamped to 0..1.
						final int ixA=ix+0, ixB=ix+1<mRec.Dat_Read ? ix+1 : mRec.Dat_Read - 1;
						{
							if(SumDataBeg < 0) {SumDataBeg = ixA;}
							if(SumDataEnd < ixB) {SumDataEnd = ixB;}
						}
						
						final float frac = fIdx - ix; 
						final float fracAdjust = (frac < 0 ? 0 : frac > 1 ? 1 : frac);
						final float Data;
						{
							final float Data1, Data2;
							if(SPoolBuf != null) {Data1 = Cache_Int16(SPoolBuf, ixA); Data2 = Cache_Int16(SPoolBuf, ixB);}
							else                 {Data1 = Cache_Float(FPoolBuf, ixA); Data2 = Cache_Float(FPoolBuf, ixB);}
							final float YValue = Data1 + (Data2-Data1) * fracAdjust;
							Data = DataType == 10 ? (YValue * ToThresRatio) : YValue;
						}
						
						{
							x1 = x2; y1 = y2; x2 = AddX + ((rw-1)*iVert / NumVertexSamples); y2 = AddY + (Data - DOff) * SclY;
							if(FirstVertex) {FirstVertex = false;}
							else            {c.drawLine(x1, y1, x2, y2, p);}
						}
					}
				}
			}
			c.restore();
			if(OStyle != RStyle) {p.setStyle(OStyle);}
			p.setStrokeWidth(OStrokeW);
			
			
			// Automatic offset: averages the raw samples the trace touched and moves RawOffset 5%
			// of the way toward that average each frame. For example, offset 0 and average 100
			// give 5, then 9.75.
			if(DataType == 0 && mDoc.RawOffsetAuto)
			{
				
				if(SumDataBeg >=0)
				{
					long Sum = 0;
					SPoolBuf.position(SumDataBeg);
					for(int si=SumDataBeg; si<=SumDataEnd; si++)
					{
						Sum += SPoolBuf.getShort();
					}
					final float Avr = (float)((double)Sum / (double)(SumDataEnd-SumDataBeg+1));
					mDoc.RawOffset = mDoc.RawOffset + (Avr-mDoc.RawOffset)*0.05f;
				}
			}
		}
		
		
				// Vertical division lines at equal fractions of the width, starting at the left
				// edge.
				if(NumHDivs > 0)
				{
					p.setColor(HDivLineColor);
					for(int iDiv=0; iDiv<NumHDivs; iDiv++)
					{
						final int x = rc.left + rw * iDiv / NumHDivs;
						c.drawLine(x, rc.top, x, rc.bottom-1, p);
					}
				}
			
				
				if(NumVGrids > 0)
				{
					// Label text is at most half the gap between grid lines, and at most a 25th of
					// the width.
					final float TextSize = Math.min(rw / 25.0f, (((float)rh)/NumVGrids) * 0.5f);
					final float TextX, LineL, LineR;
					// A VGridTextColor of 0 means no labels and full-width lines; otherwise the
					// lines are kept four text sizes away from the label side.
					if(VGridTextColor == 0) {TextX = 0; LineL = rc.left; LineR = rc.right-1;}
					else if(VGridTextLeft)  {TextX = rc.left + TextSize*2; LineL = rc.left + TextSize*4; LineR = rc.right-1;}
					else                    {TextX = rc.right - TextSize*2; LineL = rc.left; LineR = rc.right - TextSize*4;}
					final float ZeroY = (rh * GOff);
					p.setTextSize(TextSize);
					for(int iGrid=0; iGrid<NumVGrids; iGrid++)
					{
						// Lines sit at (i+1)/(N+1) of the height from the bottom, and Units maps
						// each back to data. For example, rh 300, N 3, GOff 0.5, VScale 1000 and
						// DOff 0 give -250, 0 and 250.
						final float y = rh * ((float)(1+iGrid) / (1+NumVGrids));
						final float Units = (y - ZeroY) * VScale / rh + DOff; 
						final float OutY  = rc.bottom-1 - y;
						if(VGridLineColor != 0)
						{
							p.setColor(VGridLineColor);
							c.drawLine(LineL, OutY, LineR, OutY, p);
						}
						if(VGridTextColor != 0)
						{
							final String Text;
							// Type 10 labels show a percent; the others show a unit suffix, either
							// rounded or to one decimal.
							if(DataType == 10) {Text = String.format("%.1f", Units) + "%";}
							else if(VGridUnitInteger) {Text = Math.round(Units) + "\u33B6";} 
							else                      {Text = String.format("%.1f", Units) + "\u33B6";}
							p.setColor(VGridTextColor);
							Utils.DrawTextSingle(c, TextX, OutY, 17, Text, p);
						}
					}
				}
	
	}

	
	/**
	 * Raw samples, centred vertically (GOff 0.5) with RawOffset subtracted, in a blue trace with
	 * three left-labelled grid lines and ten divisions; the labels turn red while either vertical
	 * control changes the view.
	 */
	void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY)
	{
		final Rect rc = Up_UniRect;
		final int NumVerticesMax = Up_NumVertexSamples_Raw / 8;
		// Line width is 0.75% of the graph height, limited to 1..3 px.
		final float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		final boolean Ctrling = (Up_CtrlCmd == Cmd_Uni && Up_CtrlDir == Up_CtrlDirVert) || Up_CtrlCmd == Cmd_Vsc;
		final int VGridTextColor = Ctrling ? Color.RED : Up_RawGridTextColor;
		
		Up_RenderGraph(c, p, rc, 0, mDoc.RawScale, 0.5f, mDoc.RawOffset, NumVerticesMax, 0xFF4488FF, LineWidth, 3, Color.LTGRAY, VGridTextColor, true, false, 10, Color.LTGRAY);
		
	}
	/**
	 * Draws FftArray as bars across the graph, each Fft[i]/(0.1*FftScale10) of the full height
	 * tall, with a fixed grid and the scale label; Up_Render calls it only when FftArray is
	 * non-null.
	 */
	void Up_RenderFft(Canvas c, Paint p)
	{
		final Rect rc = Up_UniRect;
		final int rw = rc.width(), rh = rc.height();
		final int rl = rc.left, rt = rc.top, rr = rc.right, rb = rc.bottom;
		final float[] Fft = mDoc.FftArray;
		
		
		final float FftScale  = 0.1f * mDoc.FftScale10;
		final float InvFftScale = 1.0f / FftScale;
		
		final int NumFfts = Fft.length;
		final int MaxFfti = NumFfts - 1;
		
		// Ceiling division, so the bars leave no gaps; for example, 1000 px and 500 bins give 2 px
		// bars.
		final int BarWidth = (rw + NumFfts - 1) / NumFfts;
		
		
		c.save(Canvas.CLIP_SAVE_FLAG);
		c.clipRect(rc);
		{
			final Paint.Style OldStyle = p.getStyle(), NewStyle;
			if(OldStyle != (NewStyle=Paint.Style.FILL)) {p.setStyle(NewStyle);}
			
			{
				p.setColor(Color.LTGRAY);
				// Nine vertical grid bars one bar wide, and three 1 px horizontal lines at the
				// quarter heights.
				for(int dx=1; dx<10; dx++)
				{
					final int x = rl + rw * dx / 10;
					c.drawRect(x, rt, x+BarWidth, rb, p);
				}
				for(int dy=1; dy<4; dy++)
				{
					final int y = rb - rh * dy / 4;
					c.drawRect(rl, y, rr, y+1, p);
				}
			}
			
			for(int i=0; i<NumFfts; i++)
			{
				final int x = rl + rw * i / NumFfts;
				// Clamped to rb-1 so each bar is at least one pixel tall; values above the scale
				// are clipped at the top.
				final int y = Math.min(rb-1, Math.round(rb - rh * (Fft[i] * InvFftScale)));
				// The colour runs from 0xFF00AAFF at bin 0 to 0xFFAA00FF at the last bin as Step8
				// goes from 0 to 256.
				final int Step8 = ((i * 256) / MaxFfti);
				final int 
					ColorR = ((Step8 *  170) >> 8) + 0, 
					ColorG = ((Step8 * -170) >> 8) + 170, 
					ColorB = ((Step8 *    0) >> 8) + 255; 
				p.setColor((0xFF << 24) + (ColorR << 16) + (ColorG << 8) + (ColorB << 0));
				c.drawRect(x, y, x+BarWidth, rb, p);
			}
			
			if(OldStyle != NewStyle) {p.setStyle(OldStyle);}
		}
		
		{
			// The label is rebuilt only when FftScale10 changes; for example, 25 shows "2.5".
			if(FftScaleStr_Val != mDoc.FftScale10)
			{
				FftScaleStr_Val = mDoc.FftScale10;
				FftScaleStr_Str = (FftScaleStr_Val/10) + "." + (FftScaleStr_Val%10); 
			}
			p.setColor(Color.BLACK);
			final float TextS = Math.min(rw / 25.0f, rh / 5.0f);
			p.setTextSize(TextS);
			Utils.DrawTextSingle(c, rc.right-TextS*0.25f, rc.top+TextS*0.25f, 2, FftScaleStr_Str, p);
			Utils.DrawTextSingle(c, rc.centerX(), rh*0.25f+rc.top, 17, FftMidHzStr_Str, p);
		}
		
		
		c.restore(); 
		
	}
	
	
	/**
	 * Rms trace drawn up from the bottom (GOff 0) using RmsScale; with grids off it serves as the
	 * overlay on the FFT view.
	 */
	void Up_RenderRms(Canvas c, Paint p, boolean WithGrids)
	{
		
		
		final Rect rc = Up_UniRect;
		final int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
		final float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		final boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
		final int VGridTextColor = Ctrling ? Color.RED : Up_RmsGridTextColor;
		
		final int DataType = 1;
		final float VScale = mDoc.RmsScale, GOff = 0, DOff = 0;
		final int NumVGrids = WithGrids ? 3 : 0;
		final int NumHDivs = WithGrids ? 10 : 0;
		Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff, NumVerticesMax, Color.RED, LineWidth, NumVGrids, Color.LTGRAY, VGridTextColor, false, false, NumHDivs, Color.LTGRAY);
		
		// Marker overlay for subclasses in mode 2 while the document is not running: five gray
		// circles at Win_RatioIndices/Win_RatioValues and a magenta one at the window maximum; an
		// index of 0 means unset and is skipped.
		if(!mIsTestFrag && GetEmgMode() == 2 && !mDoc.IsRunning())
		{
			final int rw = rc.width(), rh = rc.height();
			final TS RefTs = mDoc.RefTs();
			final float PxScroll = rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) / RefTs.Window;
			final Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			final float OStrokeW = p.getStrokeWidth(), NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
			final float Radius = rc.height() / 20.0f;
			p.setStrokeWidth(NStrokeW);
			
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			for(int i=0; i<6; i++)
			{
				final int DPos;
				final float DVal;
				if(i < 5)
				{
					DPos = mDoc.Win_RatioIndices[i];
					DVal = mDoc.Win_RatioValues[i];
					p.setColor(Color.GRAY);
				}
				else
				{
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}
				if(DPos == 0) continue;
				// The right edge maps to the decoded scroll time; for example, with a 10 s window,
				// rw 1000 and scroll 30 s, a point at 25 s lands 500 px left of the right edge.
				final float x = rw * mRec.DataToTime(DPos) / RefTs.Window - PxScroll + rc.right;
				final float y = rc.bottom - 1 - ((DVal - DOff) * rh / VScale);
				
				c.drawCircle(x, y, Radius, p);
			}
			c.restore();
			
			
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
		
	}

	
	/**
	 * Like Up_RenderRms, but the trace is the Rms data as a percent of the threshold, scaled by
	 * RmsThresScale, always with grids and percent labels, and with the same marker overlay.
	 */
	void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY)
	{
		final Rect rc = Up_UniRect;
		final int NumVerticesMax = Up_NumVertexSamples_Rms / 8;
		final float LineWidth = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f));
		final boolean Ctrling = (Up_CtrlCmd == Cmd_Vsc);
		final int VGridTextColor = Ctrling ? Color.RED : Up_RmsGridTextColor;
		
		final int DataType = 10;
		final float VScale = mDoc.RmsThresScale, GOff = 0, DOff = 0;
		final int NumVGrids = 3;
		final int NumHDivs = 10;
		Up_RenderGraph(c, p, rc, DataType, VScale, GOff, DOff, NumVerticesMax, Color.RED, LineWidth, NumVGrids, Color.LTGRAY, VGridTextColor, false, false, NumHDivs, Color.LTGRAY);
		
		
		if(!mIsTestFrag && GetEmgMode() == 2 && !mDoc.IsRunning())
		{
			final int rw = rc.width(), rh = rc.height();
			final TS RefTs = mDoc.RefTs();
			final float PxScroll = rw * TS.Range_Decode(RefTs.Scroll, mRec.TotalSeconds()) / RefTs.Window;
			final Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			final float OStrokeW = p.getStrokeWidth(), NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f));
			final float Radius = rc.height() / 20.0f;
			p.setStrokeWidth(NStrokeW);
			
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			for(int i=0; i<6; i++)
			{
				final int DPos;
				final float DVal;
				if(i < 5)
				{
					DPos = mDoc.Win_RatioIndices[i];
					DVal = mDoc.Win_RatioValues[i];
					p.setColor(Color.GRAY);
				}
				else
				{
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}
				if(DPos == 0) continue;
				final float x = rw * mRec.DataToTime(DPos) / RefTs.Window - PxScroll + rc.right;
				final float y = rc.bottom - 1 - ((DVal - DOff) * rh / VScale);
				
				c.drawCircle(x, y, Radius, p);
			}
			c.restore();
			
			
			
			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
		
	}

	
	
	
	/**
	 * Cached FFT scale label; the -32767 sentinel forces a rebuild on first use.
	 */
	protected String FftScaleStr_Str = "";
	protected int FftScaleStr_Val = -32767;
	protected String FftMidHzStr_Str = "";
	protected int FftMidHzStr_Val = -32767;

	private float SelStr_Val = -32767;
	private String SelStr_Str = "";
	
}
