/*
 * Draws and drives an analysis panel for one Pu1 or Pu2 recording: a waveform area, a time-label
 * strip, a horizontal scroll bar, a selection strip and, for Pu2 only, a port button. OnDraw lays
 * the strips out top to bottom inside the control, registers their hit regions with the UI set,
 * refreshes the record and document in live mode, then paints each strip. Drag events on those
 * regions go to picker, time-window, time-scroll and value-scale helpers, which act on the shared
 * document. Up_CtrlCmd and Up_GrpDragMode carry the current gesture from the drag handler to the
 * painters, which draw the active strip in red.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class AFragDiagPuxAnal extends AFragDiag {

    /**
     * Labels for the Pu2 port button, indexed by PortSelAnal 0 to 3; value 4 is shown as "ALL"
     * instead.
     */
    static final String[] PortNames = {
            "Lt",
            "Rt",
            "Lt+Rt",
            "Lt-Rt"
    };

    /**
     * Ids of the hit regions registered in OnDraw, passed back as CtrlId or Cmd to the command and
     * drag handlers.
     */
    static final int Cmd_Port = 0;
    static final int Cmd_Uni = 1;
    static final int Cmd_Hsc = 2;
    static final int Cmd_Sel = 3;

    private static final int Up_RawGridTextColor = 0xFF444444;
    private static final int Up_TimeTextColor = 0xFF444444;
    private static final int NumVertexSamples = 64;
    private static final int Up_NumVertexSamples = NumVertexSamples * 6;

    /**
     * Last unit text seen; compared every frame so the scale labels are rebuilt only when it
     * changes.
     */
    private String UnitStr = "";
    private String __ScaleString, __Scale0String;
    private boolean UnitStrChanged;

    /**
     * Command of the region being touched, or -1 when no gesture is active; painters use it to
     * choose red highlighting.
     */
    private int Up_CtrlCmd = -1;
    /**
     * Axis chosen for a drag in the waveform area: -1 until the finger passes the threshold, 0 for
     * horizontal time scrolling, 1 for vertical value scaling.
     */
    private int Up_GrpDragMode = -1;
    private long Up_PrvMs;
    final UiSelectPicker uiSelectPicker = new UiSelectPicker();
    final UiRangePicker uiRangePicker = new UiRangePicker();
    final UiTimeWindow uiTimeWindow = new UiTimeWindow();
    final UiTimeScroll uiTimeScroll = new UiTimeScroll();
    final UiValueScale uiValueScale = new UiValueScale();
    private final Rect Up_AllRect = new Rect();
    private final Rect Up_SenRect = new Rect();
    private final Rect Up_PortRect = new Rect();
    private final Rect Up_HscRect = new Rect();
    private final Rect Up_TimRect = new Rect();
    private final Rect Up_UniRect = new Rect();
    /**
     * One-element arrays reused every frame to pass the waveform rect and document to
     * RenderRngRect without allocating.
     */
    final Rect[] __rc2s = new Rect[1];
    final ADocx[] __Docs = new ADocx[1];
    private final int[] __Graph_Colors = new int[4];
    /**
     * Scale the cached label strings were built for; -1 never equals a clamped scale, so the first
     * render always builds them.
     */
    private int __PrevScale = -1;

    // <editor-fold defaultstate="collapsed" desc="Pu1 of Pux">
    boolean mIsPu1;
    Pu1Recx mRec1;
    Pu1Test mDoc1;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Pu2 of Pux">
    Pu2Recx mRec2;
    Pu2Test mDoc2;
    // </editor-fold>

    AFragDiagPuxAnal(MainActivity Activity, ARecx _Rec, ADocx _Doc, boolean IsPu1) {
        super(Activity, IsPu1 ? 30240000 : 40250000);
        // Casts the record and document to the Pu1 or Pu2 types chosen by IsPu1, so a mismatched
        // pair throws ClassCastException; only that pair is set and the other stays null. IDD is
        // then taken from the record, passing the current IDD.
        mIsPu1 = IsPu1;
        if (mIsPu1) {
            mRec1 = (Pu1Recx) _Rec;
            mDoc1 = (Pu1Test) _Doc;
            IDD = mRec1.GetIdd(IDD);
        } else {
            mRec2 = (Pu2Recx) _Rec;
            mDoc2 = (Pu2Test) _Doc;
            IDD = mRec2.GetIdd(IDD);
        }
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        if (Ctrl == this) {
            if (CtrlId == Cmd_Port) {
                // Cycles 0, 1, 2, 3, 4 and back to 0; 0 to 3 draw one channel and 4 draws all
                // four. Example: from 4, (4 + 1) % 5 = 0.
                mDoc2.PortSelAnal = (mDoc2.PortSelAnal + 1) % 5;
            }
            // Every command from this fragment is reported as handled, including ids other than
            // Cmd_Port.
            return true;
        }
        return super.OnCommand(Ctrl, CtrlId);
    }

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Nothing is drawn while AIdex.mSaving is set.
        if (AIdex.mSaving) return;
        Rect rc;
        int Inset;
        if (true) {
            String _UnitStr;
            if (mIsPu1) _UnitStr = mRec1.UnitStr();
            else _UnitStr = mRec2.UnitStr();
            // Flags a unit change for Up_RenderRaw, which rebuilds its label strings only on such
            // a change or a new scale.
            if (!_UnitStr.equals(UnitStr)) {
                UnitStr = _UnitStr;
                UnitStrChanged = true;
            } else UnitStrChanged = false;
        }
        if (true) { // positioning
            rc = mCtrlRectOut;
            Inset = GetGeneralMargin();
            Up_AllRect.set(rc);
            Up_AllRect.inset(Inset, Inset);
            // Strip thickness is the larger of 10% of the inner height and a minimum, then made
            // odd by setting bit 0. Example: inner height 400 and wh 1000 give MinThk = min(50,
            // 80) = 50, Thkness = max(50, 40) | 1 = 51 and Gap = round(7.65) = 8.
            int MinThk = Math.round(Math.min(wh * 0.05f, Up_AllRect.height() * 0.2f));
            int Thkness = Math.max(MinThk, Math.round(Up_AllRect.height() * 0.10f)) | 1;
            int Gap = Math.round(Thkness * 0.15f);

            int UniRight = Up_AllRect.right;
            Up_SenRect.set(Up_AllRect);
            Up_SenRect.right = UniRight;
            Up_SenRect.bottom = Up_SenRect.top + Thkness;
            Up_PortRect.set(Up_SenRect);
            // Port strip sits one gap below the selection strip; it is painted only for Pu2, but
            // the space is kept in both modes.
            Up_PortRect.offset(0, Up_SenRect.height() + Gap);

            Up_UniRect.set(Up_AllRect);
            Up_UniRect.right = UniRight;
            Up_UniRect.top = Up_PortRect.bottom + Gap;
            // Leaves room below for the time strip, a gap and the scroll strip, so the scroll
            // strip ends exactly at the inner bottom edge.
            Up_UniRect.bottom -= Thkness + Gap + Thkness;
            // FindFast stops the same hit region being added again on every frame.
            if (UiRoot.FindFast(this, Cmd_Uni) == null) UiRoot.Add(new RectF(Up_UniRect), this, Cmd_Uni);

            Up_TimRect.set(Up_AllRect);
            Up_TimRect.right = UniRight;
            // Time strip touches the waveform area with no gap.
            Up_TimRect.top = Up_UniRect.bottom;
            Up_TimRect.bottom = Up_TimRect.top + Thkness;

            Up_HscRect.set(Up_AllRect);
            Up_HscRect.right = UniRight;
            Up_HscRect.top = Up_TimRect.bottom + Gap;
            Up_HscRect.bottom = Up_HscRect.top + Thkness;
            if (UiRoot.FindFast(this, Cmd_Hsc) == null) UiRoot.Add(new RectF(Up_HscRect), this, Cmd_Hsc);
        }
        // The document is refreshed before any strip reads it, and the selection strip is painted
        // last, over the waveform.
        if (BlueInfo.IsPux(IDD)) {
            Up_RenderPrepare();
            Up_RenderHscRect(c, p);
            Up_RenderTimRect(c, p);
            if (!mIsPu1) Up_RenderPortRect(c, p, UiRoot, UiDown);
            Up_RenderRaw(c, p, true);
            if (UiRoot.FindFast(this, Cmd_Sel) == null) UiRoot.Add(new RectF(Up_SenRect), this, Cmd_Sel);
            Up_RenderSelRect(c, p);
        }
    }

    /**
     * Scale snapshot taken at the start of a drag; vertical scaling is computed from it rather
     * than from the live value, so repeated Move events do not compound.
     */
    private int Prv_Cfg_Scl;

    private void SaveGraphStats() {
        if (mIsPu1) {
            Prv_Cfg_Scl = mDoc1.Cfg_Scl;
        } else {
            Prv_Cfg_Scl = mDoc2.Cfg_Scl;
        }
    }

    /**
     * Writes the snapshot back into the document's scale.
     */
    private void LoadGraphStats() {
        if (mIsPu1) {
            mDoc1.Cfg_Scl = Prv_Cfg_Scl;
        } else {
            mDoc2.Cfg_Scl = Prv_Cfg_Scl;
        }
    }

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        ADocx mDoc;
        if (mIsPu1) mDoc = mDoc1;
        else mDoc = mDoc2;
        // Stored for the painters so the strip under the finger is highlighted.
        Up_CtrlCmd = Cmd;
        if (Evt == ACtrl.CmdDragEvent.Down) {
            // The snapshot must be taken before any Move so OnScale has a base value.
            SaveGraphStats();
            // <editor-fold defaultstate="collapsed" desc="OnLeftDown">
            Up_GrpDragMode = -1;
            if (Cmd == Cmd_Sel) {
                if (AIdex.mRangeMode) {
                    uiRangePicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnEnter(Up_SenRect, mDoc, DragBeg, DragEnd);
                }
            } else if (Cmd == Cmd_Hsc) {
                uiTimeWindow.OnEnter(Up_HscRect, mDoc, DragBeg, DragEnd);
            }
            // </editor-fold> 
        } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
            // <editor-fold defaultstate="collapsed" desc="OnLeftUp,OnCancel">
            Up_CtrlCmd = -1;
            // Only the helper chosen during the drag is told to leave; if the drag never passed
            // the threshold, neither is.
            if (Cmd == Cmd_Uni) {
                if (Up_GrpDragMode == 0) uiTimeScroll.OnLeave(DragBeg, DragEnd);
                else if (Up_GrpDragMode == 1) uiValueScale.OnLeave(DragBeg, DragEnd);
            } else if (Cmd == Cmd_Sel) {
                if (AIdex.mRangeMode) {
                    uiRangePicker.OnLeave(DragBeg, DragEnd);
                } else {
                    uiSelectPicker.OnLeave(DragBeg, DragEnd);
                }
            } else if (Cmd == Cmd_Hsc) {
                uiTimeWindow.OnLeave(DragBeg, DragEnd);
            }
            // </editor-fold> 
        } else if (Evt == ACtrl.CmdDragEvent.Move) {
            if (Cmd == Cmd_Uni) {
                // <editor-fold defaultstate="collapsed" desc="OnLeftMove Uni">
                float DeltaX = DragEnd.x - DragBeg.x;
                float DeltaY = DragEnd.y - DragBeg.y;
                if (Up_GrpDragMode == -1) {
                    // Threshold is 2% of the shorter view side; a 1080 by 1920 view gives 21.6 px.
                    // Moves inside it do nothing, and once an axis is chosen it holds until the
                    // next Down resets it.
                    float DetectW = Math.min(ww, wh) * 0.02f;
                    float AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY);
                    if (AbsX < DetectW && AbsY < DetectW) {
                    } else {
                        // A diagonal with equal X and Y movement counts as horizontal.
                        if (AbsX >= AbsY) {
                            Up_GrpDragMode = 0; // Horizontal   
                        } else {
                            Up_GrpDragMode = 1; // Vertical
                        }
                    }
                }
                if (Up_GrpDragMode == 0) {
                    // The helper is entered lazily on the first Move after the axis is fixed; its
                    // Controlling flag prevents entering again.
                    if (!uiTimeScroll.Controlling)
                        uiTimeScroll.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd);
                    uiTimeScroll.OnMove(DragBeg, DragEnd);
                } else if (Up_GrpDragMode == 1) {
                    if (!uiValueScale.Controlling)
                        uiValueScale.OnEnter(Up_UniRect, mDoc, DragBeg, DragEnd, new UiValueScale.Listener() {
                            @Override
                            public void OnScale(float Amount) {
                                // New scale comes from the drag-start snapshot and the helper's
                                // Amount, rounded and clamped to 2..800, so the divisor in
                                // Up_RenderRaw is at least 2.
                                int Cfg_Scl = Utils.ConstrainI(2, 800,
                                        Math.round(ADocx.ScaleValue(Prv_Cfg_Scl, Amount)));
                                if (mIsPu1) mDoc1.Cfg_Scl = Cfg_Scl;
                                else mDoc2.Cfg_Scl = Cfg_Scl;
                            }
                        });
                    uiValueScale.OnMove(DragBeg, DragEnd);
                }
                // </editor-fold>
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
        // Returns false for every event this fragment handles itself.
        return false;
    }

    private void Up_RenderPrepare() {
        // Live mode only: the device for IDD is fetched, the record is updated from it, and then
        // the document is updated from that record, so the record must go first.
        if (!ADocx.IdexMode) { // live mode
            MyExecutor mExecutor = mActivity.mExecutor;
            Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
            if (mIsPu1) {
                mRec1.Update(Pux);
                mDoc1.Update(mRec1, Pux);
            } else {
                mRec2.Update(Pux);
                mDoc2.Update(mRec2, Pux, false);
            }
        }
    }

    private void Up_RenderSelRect(Canvas c, Paint p) {
        ADocx mDoc;
        if (mIsPu1) mDoc = mDoc1;
        else mDoc = mDoc2;
        // The waveform rect is passed as the graph area so the selection overlay spans it; the
        // renderer shared with AFragDiagEmgTest gets a count of 1.
        __rc2s[0] = Up_UniRect;
        __Docs[0] = mDoc;
        AFragDiagEmgTest.RenderRngRect(c, p, mWindow, Up_SenRect,
                __rc2s, __Docs, 1, mDoc.RefTs(),
                uiRangePicker, uiSelectPicker, 0,
                null, false);
    }

    private void Up_RenderPortRect(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Rect rc = Up_PortRect;
        int rw = rc.width(), rh = rc.height();
        if (true) {
            float TextSize = rh * 0.50f;
            // Button text size is capped at half the strip height for this call only; the global
            // cap is restored afterwards so other buttons are unaffected.
            float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
            ACtrlUtil.mButtonMaxTextSize = Math.min(TextSize, OldMaxTextS);
            // The button fills the middle third; rw 900 gives l = left + 300 and r = left + 600.
            int l = rc.left + rw * 1 / 3, r = rc.left + rw * 2 / 3;
            int FillColor = 0;
            // While pressed, the fill is red lightened twice; otherwise the flat button colour is
            // used.
            if (Up_CtrlCmd == Cmd_Port) {
                FillColor = Color.RED;
                FillColor = Utils.Lighten(FillColor);
                FillColor = Utils.Lighten(FillColor);
            }
            ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_Port,
                    l, rc.top, r, rc.bottom, mDoc2.PortSelAnal < 4 ? PortNames[mDoc2.PortSelAnal] : "ALL",
                    Up_CtrlCmd == Cmd_Port ? 1 : 0, FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor,
                    ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
            ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
        }
    }

    private void Up_RenderHscRect(Canvas c, Paint p) {
        Rect rc = Up_HscRect;
        int rh = rc.height();
        // Scroll strip turns red with white arrows while it is being dragged.
        boolean Ctrling = Up_CtrlCmd == Cmd_Hsc ? true : false;
        Utils.DrawRect(c, rc, Ctrling ? Color.RED : Color.LTGRAY, true, p);
        p.setTextSize(rh * 0.80f);
        p.setColor(Ctrling ? Color.WHITE : Color.BLACK);
        Utils.DrawTextSingle(c, rc.left + rh * 0.30f, rc.top + rh * 0.50f, 16, "⇦", p);
        Utils.DrawTextSingle(c, rc.right - rh * 0.30f, rc.top + rh * 0.50f, 18, "⇨", p);
    }

    private void Up_RenderTimRect(Canvas c, Paint p) {
        Rect rc = Up_TimRect;
        int rw = rc.width();
        ADocx mDoc;
        ARecx mRec;
        if (mIsPu1) {
            mDoc = mDoc1;
            mRec = mRec1;
        } else {
            mDoc = mDoc2;
            mRec = mRec2;
        }
        TS RefTs = mDoc.RefTs();
        // Times are highlighted while the scroll bar is dragged or the waveform is scrolled
        // horizontally.
        boolean Ctrling = Up_CtrlCmd == Cmd_Hsc || (Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == 0) ? true : false;
        int InfoColor = Ctrling ? Color.RED : Up_TimeTextColor;
        if (true) { // TextInfo
            // Three labels sit at the left margin, the middle and the right margin. Example: rw
            // 1000 gives TextSize 40, Margin 80 and x at 80, 500 and 920, each converted from
            // pixel to seconds by PixelsToSeconds.
            float TextSize = rw / 25f;
            float TextY = rc.exactCenterY();
            float Margin = TextSize * 2f;
            float x1 = Margin + 00f, x2 = rw - Margin;
            p.setTextSize(TextSize);
            p.setColor(InfoColor);
            for (int iText = 0; iText < 3; ++iText) { // s_x.xx
                float x = x1 + (x2 - x1) * iText / 2f;
                float Seconds = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + x, rc, false);
                // Two decimals: 3.5 s prints as "3.50s".
                String Text = String.format("%04.2fs", Seconds);
                Utils.DrawTextSingle(c, rc.left + x, TextY, 17, Text, p);
            }
        }
    }

    void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY) {
        Rect rc = Up_UniRect;
        int rw = rc.width(), rh = rc.height();
        // <editor-fold defaultstate="collapsed" desc="Prepare">
        Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
        float OStrokeW = p.getStrokeWidth();
        // Line width follows 1% of the height, clamped to 1..3 px.
        float RStrokeW = Utils.ConstrainI(1, 3, Math.round(rh * 0.01f));
        // Colour per channel index; Pu1 uses only the first.
        final int[] Colors = __Graph_Colors;
        Colors[0] = 0xFFDD3333;
        Colors[1] = 0xFF33BB33;
        Colors[2] = 0xFF3333FF;
        Colors[3] = 0xFFDD33DD;

        float AddX = rc.left;
        ADocx mDoc = mIsPu1 ? mDoc1 : mDoc2;
        ARecx mRec = mIsPu1 ? mRec1 : mRec2;
        TS RefTs = mDoc.RefTs();
        int PoolLen = mIsPu1 ? mRec1.PoolLen : mRec2.PoolLen;
        int Scale = mIsPu1 ? mDoc1.Cfg_Scl : mDoc2.Cfg_Scl;
        float[] PoolBuf = mIsPu1 ? mRec1.PoolBuf : mRec2.PoolBuf;
        boolean IsPu1 = mIsPu1;
        // Label strings are rebuilt only when the unit or scale changes, not on every frame.
        if (UnitStrChanged || __PrevScale != Scale) {
            __PrevScale = Scale;
            __ScaleString = __PrevScale + UnitStr;
            __Scale0String = '0' + UnitStr;
        }
        // </editor-fold>
        synchronized (PoolBuf) {
            // Drawing holds the PoolBuf lock, so code that locks the same array cannot change it
            // while samples are read.
            if (IsPu1) {
                // <editor-fold defaultstate="collapsed" desc="RawRayDraw Pu1">
                int APos = 0, AEnd = 1;
                // Pu1 has a single channel, so this loop runs once with ch 0.
                for (int ch = APos; ch < AEnd; ++ch) {
                    // Zero sits at the vertical centre, and a value equal to Scale reaches the
                    // edge.
                    float AddY = (rc.top + rc.bottom - 1) * 0.5f;
                    float WavH = (rc.bottom - rc.top - 1) * 0.5f;
                    Utils.DrawRect(c, rc.left, rc.top, rc.right, rc.bottom, Color.LTGRAY, false, p);
                    // The clip keeps lines for out-of-range values inside the rect; restore below
                    // undoes it.
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    c.clipRect(rc.left, rc.top, rc.right, rc.bottom);
                    if (OStyle != RStyle) p.setStyle(RStyle);
                    if (OStrokeW != RStrokeW) p.setStrokeWidth(RStrokeW);
                    p.setColor(Colors[ch]);
                    float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
                    boolean FirstVertex = true;
                    // 65 vertices (0 to 64 inclusive) span the width, joined by at most 64 lines.
                    for (int iVert = 0; iVert <= NumVertexSamples; ++iVert) {
                        float xPos = rc.left + rw * iVert / NumVertexSamples;
                        // Each pixel maps to a fractional sample index; indexes before the buffer
                        // are skipped, and drawing stops at the first pair past PoolLen.
                        float fIndex = UiProcessor.PixelsToData(RefTs, mRec, xPos, rc, false);
                        int iLo = (int) fIndex, iHi = iLo + 1;
                        if (iLo < 0) continue;
                        if (iHi >= PoolLen) break;
                        float Lerp = fIndex - iLo;
                        float V1, V2;
                        if (IsPu1) {
                            // The Pu1 buffer holds one value per sample.
                            V1 = PoolBuf[iLo];
                            V2 = PoolBuf[iHi];
                        } else {
                            int idx = iLo * 4 + ch;
                            V1 = PoolBuf[idx];
                            V2 = PoolBuf[iHi * 4 + ch];
                        }
                        // Linear interpolation between neighbouring samples: V1 2, V2 4 and fIndex
                        // 10.25 give 2.5.
                        float Val = V1 + (V2 - V1) * Lerp;
                        x1 = x2;
                        y1 = y2;
                        x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
                        // Example: rect top 100 and bottom 301 give AddY 200 and WavH 100; Val 25
                        // with Scale 50 gives y2 = 150.
                        y2 = AddY + -Val * WavH / Scale;
                        // The first vertex only seeds the start point.
                        if (FirstVertex) FirstVertex = false;
                        else c.drawLine(x1, y1, x2, y2, p);
                    }
                    // Paint style and stroke are restored so later strips draw with the caller's
                    // settings.
                    if (OStyle != RStyle) p.setStyle(OStyle);
                    if (OStrokeW != RStrokeW) p.setStrokeWidth(OStrokeW);
                    c.restore();
                    if (WithGridY) { // left up texts, y0, smax
                        boolean Ctrling = Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == 1 ? true : false;
                        int InfoColor = Ctrling ? Color.RED : Up_RawGridTextColor;
                        // hLimit is twice MaxTextS, so the size is the smaller of 10% of the
                        // height and rw/25.
                        float MaxTextS = rh * 0.10f, InsetH;
                        float hLimit = (rc.bottom - rc.top) * 0.20f;
                        float wLimit = rw / 25f;
                        float TextS = Math.min(MaxTextS, Math.min(hLimit, wLimit));
                        p.setTextSize(TextS);
                        float TextX = rc.left + 2.5f * TextS;
                        p.setColor(InfoColor);
                        InsetH = Math.max(2, (rc.bottom - rc.top) * 0.02f);
                        // Scale label goes near the top edge and the zero label near the bottom,
                        // inset by at least 2 px.
                        Utils.DrawTextSingle(c, TextX, rc.top + InsetH, 1, __ScaleString, p);
                        Utils.DrawTextSingle(c, TextX, rc.bottom - InsetH, 33, __Scale0String, p);
                    }
                }
                // </editor-fold>
            } else {
                // <editor-fold defaultstate="collapsed" desc="RawRayDraw Pu2">
                int APos, AEnd;
                // PortSelAnal 0..3 draws that one channel; 4 draws all four on top of each other.
                if (mDoc2.PortSelAnal < 4) {
                    APos = mDoc2.PortSelAnal;
                    AEnd = APos + 1;
                } else {
                    APos = 0;
                    AEnd = 4;
                }
                for (int ch = APos; ch < AEnd; ++ch) {
                    float AddY = (rc.top + rc.bottom - 1) * 0.5f;
                    float WavH = (rc.bottom - rc.top - 1) * 0.5f;
                    // The frame is redrawn for each channel, so with all four it is drawn four
                    // times.
                    Utils.DrawRect(c, rc.left, rc.top, rc.right, rc.bottom, Color.LTGRAY, false, p);
                    c.save(Canvas.CLIP_SAVE_FLAG);
                    c.clipRect(rc.left, rc.top, rc.right, rc.bottom);
                    if (OStyle != RStyle) p.setStyle(RStyle);
                    if (OStrokeW != RStrokeW) p.setStrokeWidth(RStrokeW);
                    p.setColor(Colors[ch]);
                    float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
                    boolean FirstVertex = true;
                    for (int iVert = 0; iVert <= NumVertexSamples; ++iVert) {
                        // Same vertex walk as the Pu1 branch.
                        float xPos = rc.left + rw * iVert / NumVertexSamples;
                        float fIndex = UiProcessor.PixelsToData(RefTs, mRec, xPos, rc, false);
                        int iLo = (int) fIndex, iHi = iLo + 1;
                        if (iLo < 0) continue;
                        if (iHi >= PoolLen) break;
                        float Lerp = fIndex - iLo;
                        float V1, V2;
                        if (IsPu1) {
                            V1 = PoolBuf[iLo];
                            V2 = PoolBuf[iHi];
                        } else {
                            // The Pu2 buffer interleaves four channels per sample, so sample i of
                            // channel ch is at i*4 + ch; sample 10 of channel 2 is index 42.
                            int idx = iLo * 4 + ch;
                            V1 = PoolBuf[idx];
                            V2 = PoolBuf[iHi * 4 + ch];
                        }
                        float Val = V1 + (V2 - V1) * Lerp;
                        x1 = x2;
                        y1 = y2;
                        x2 = AddX + (rw - 1) * iVert / NumVertexSamples;
                        y2 = AddY + -Val * WavH / Scale;
                        if (FirstVertex) FirstVertex = false;
                        else c.drawLine(x1, y1, x2, y2, p);
                    }
                    if (OStyle != RStyle) p.setStyle(OStyle);
                    if (OStrokeW != RStrokeW) p.setStrokeWidth(OStrokeW);
                    c.restore();
                    // Labels are drawn once per channel at the same spot.
                    if (WithGridY) { // left up texts, y0, smax
                        boolean Ctrling = Up_CtrlCmd == Cmd_Uni && Up_GrpDragMode == 1 ? true : false;
                        int InfoColor = Ctrling ? Color.RED : Up_RawGridTextColor;
                        float MaxTextS = rh * 0.10f, InsetH;
                        float hLimit = (rc.bottom - rc.top) * 0.20f;
                        float wLimit = rw / 25f;
                        float TextS = Math.min(MaxTextS, Math.min(hLimit, wLimit));
                        p.setTextSize(TextS);
                        float TextX = rc.left + 2.5f * TextS;
                        p.setColor(InfoColor);
                        InsetH = Math.max(2, (rc.bottom - rc.top) * 0.02f);
                        Utils.DrawTextSingle(c, TextX, rc.top + InsetH, 1, __ScaleString, p);
                        Utils.DrawTextSingle(c, TextX, rc.bottom - InsetH, 33, __Scale0String, p);
                    }
                }
                // </editor-fold>
            }
        }
    }

}
