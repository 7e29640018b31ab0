/*
 * A panel drawn straight onto a Canvas for editing and running the settings held in mDoc. It
 * covers four threshold values with enable flags, a hold time, a repeat count and an interval,
 * plus a GO/STOP button. OnDraw first refreshes mRec and mDoc from the executor's device when not
 * in IdexMode, then reformats a cell's text only when mDoc differs from the copy cached in
 * mDocTxt. OnCmdDragEvent snapshots mDoc into mDocPrv on Down and sets values from that snapshot
 * on Move. It restores the snapshot on Cancel, and on an Up without movement it toggles a flag or
 * steps a value. The mDoc.mDragCmd field it sets is what OnDraw reads to highlight the cell being
 * edited.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Exe2 extends AFragInfo {
    /**
     * Cell command ids; OnDraw treats any Cmd >= 0 as a button, so these must stay non-negative
     * and distinct from the -1 used for "no command" and idle mDragCmd.
     */
    static final int Cmd_LoV1AboveVal = 40340001;
    static final int Cmd_LoV1BelowVal = 40340002;
    static final int Cmd_LoV2AboveVal = 40340003;
    static final int Cmd_LoV2BelowVal = 40340004;
    static final int Cmd_LoKeepTime = 40340005;
    static final int Cmd_LoRpt = 40340006;
    static final int Cmd_LoDel = 40340007;

    static final int Cmd_Start = 40340008;

    /**
     * Snapshot taken on drag Down; Move scales from these values, so the result follows the total
     * drag distance instead of compounding per event, and Cancel copies it back into mDoc.
     */
    private final Pu2Exe2 mDocPrv = new Pu2Exe2(null, 0);
    /**
     * Holds the values last formatted into the strings below; OnDraw compares it against mDoc so
     * String.format runs only when a value changes. OnCreate and a successful Start call
     * Invalidate on it.
     */
    private final Pu2Exe2 mDocTxt = new Pu2Exe2(null, 0);
    private String strV1AboveVal = "";
    private String strV1BelowVal = "";
    private String strV2AboveVal = "";
    private String strV2BelowVal = "";
    private String strKeepTime = "";
    private String Cfg_RptStr = "";
    private String Cfg_DelStr = "";
    /**
     * Progress text shown in row 3, in the form "done / total".
     */
    private String Now_RptStr = "";
    Pu2Recx mRec;
    Pu2Exe2 mDoc;

    /**
     * The record and document passed in must be a Pu2Recx and a Pu2Exe2, otherwise the casts throw
     * ClassCastException.
     */
    AFragInfoPu2Exe2(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, 40340000);
        mRec = (Pu2Recx) _Rec;
        mDoc = (Pu2Exe2) _Doc;
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        mDocTxt.Invalidate();
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        // Every command from this fragment is consumed with true, even ids other than Cmd_Start;
        // commands from other controls go to the base class.
        if (Ctrl == this) {
            // The GO/STOP cell toggles: it starts when idle and stops when running.
            if (CtrlId == Cmd_Start) {
                if (!mDoc.IsRunning()) {
                    mDoc.Start(mRec);
                    mDocTxt.Invalidate();
                } else {
                    mDoc.Stop(mRec);
                }
            }
            return true;
        } else
            return super.OnCommand(Ctrl, CtrlId);
    }

    /**
     * Reused text buffer for each cell; Head, the CRLF separator and Body together must fit in 128
     * chars or put throws BufferOverflowException.
     */
    private final CharBuffer cbDraw = CharBuffer.allocate(128);
    private boolean UnitStrChanged;
    private String UnitStr = "";

    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Nothing is drawn while AIdex.mSaving is set.
        if (AIdex.mSaving)
            return;
        // Outside IdexMode, live device data for this fragment's IDD is pulled into the record and
        // the document before any text is built.
        if (!ADocx.IdexMode) {
            MyExecutor mExecutor = mActivity.mExecutor;
            Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
            mRec.Update(Pux);
            mDoc.Update(mRec, Pux);
        }

        // The four threshold strings carry the unit suffix, so a unit change forces all four to be
        // reformatted even when the numbers are unchanged.
        String _UnitStr = mRec.UnitStr();
        if (!_UnitStr.equals(UnitStr)) {
            UnitStr = _UnitStr;
            UnitStrChanged = true;
        } else {
            UnitStrChanged = false;
        }
        // For example, a value of 120 with unit string U is shown as "120" followed by U.
        if (UnitStrChanged || mDocTxt.Cfg_V1AboveVal != mDoc.Cfg_V1AboveVal) {
            mDocTxt.Cfg_V1AboveVal = mDoc.Cfg_V1AboveVal;
            strV1AboveVal = String.format("%d", mDocTxt.Cfg_V1AboveVal) + UnitStr;
        }
        if (UnitStrChanged || mDocTxt.Cfg_V1BelowVal != mDoc.Cfg_V1BelowVal) {
            mDocTxt.Cfg_V1BelowVal = mDoc.Cfg_V1BelowVal;
            strV1BelowVal = String.format("%d", mDocTxt.Cfg_V1BelowVal) + UnitStr;
        }
        if (UnitStrChanged || mDocTxt.Cfg_V2AboveVal != mDoc.Cfg_V2AboveVal) {
            mDocTxt.Cfg_V2AboveVal = mDoc.Cfg_V2AboveVal;
            strV2AboveVal = String.format("%d", mDocTxt.Cfg_V2AboveVal) + UnitStr;
        }
        if (UnitStrChanged || mDocTxt.Cfg_V2BelowVal != mDoc.Cfg_V2BelowVal) {
            mDocTxt.Cfg_V2BelowVal = mDoc.Cfg_V2BelowVal;
            strV2BelowVal = String.format("%d", mDocTxt.Cfg_V2BelowVal) + UnitStr;
        }
        // Hold time, repeat count and interval carry no unit, so only a change in the value itself
        // reformats them.
        if (mDocTxt.Cfg_KeepTime != mDoc.Cfg_KeepTime) {
            mDocTxt.Cfg_KeepTime = mDoc.Cfg_KeepTime;
            strKeepTime = String.format("%d seconds", mDocTxt.Cfg_KeepTime);
        }
        if (mDocTxt.Cfg_Rpt != mDoc.Cfg_Rpt) {
            mDocTxt.Cfg_Rpt = mDoc.Cfg_Rpt;
            Cfg_RptStr = String.format("%d times", mDocTxt.Cfg_Rpt);
        }
        if (mDocTxt.Cfg_Del != mDoc.Cfg_Del) {
            mDocTxt.Cfg_Del = mDoc.Cfg_Del;
            Cfg_DelStr = String.format("%d seconds", mDocTxt.Cfg_Del);
        }
        // Packs total and current repeats into one int, e.g. Cfg_Rpt 3 and Now_Rpt 2 give 302, so
        // a change in either one triggers a reformat. The min keeps the shown count from exceeding
        // the total: Now_Rpt 4 of 3 reads "3 / 3".
        if (mDocTxt.Mix_Rpt != mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt) {
            mDocTxt.Mix_Rpt = mDoc.Cfg_Rpt * 100 + mDoc.Now_Rpt;
            Now_RptStr = String.format("%d / %d", Math.min(mDoc.Cfg_Rpt, mDoc.Now_Rpt), mDoc.Cfg_Rpt);
        }

        // IdexMode drops the GO/STOP row, leaving 4 rows.
        int NumRows = ADocx.IdexMode ? 4 : 5;
        Rect rc = mCtrlRectOut;
        int rw = rc.width();
        int rh = rc.height();
        int mw = GetGeneralMargin();
        int AvlW = rw - mw * 2;
        int mh = GetGeneralMargin();
        int AvlH = rh - mh * 2;
        int l, r, t, b;
        int Row = 0;
        int Col = 0;
        final int Cmd_None = -1;
        String Head = null;
        String Body = null;
        int Cmd = -1;
        int FillColor = 0;
        int TextColor = 0;
        int GaugeColor = 0;
        int GaugeWidth = 0;
        // Each row gets 90% of an even share of the height, e.g. AvlH 500 over 5 rows gives 90;
        // Utils.StepWithSize positions the rows within the rest.
        int RowH = Math.round(AvlH / (float) NumRows * 0.9f);
        int NumCols;
        int i;
        // The button text-size cap is shared static state. It is limited to a quarter of the row
        // height for this panel and restored after the loops.
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        ACtrlUtil.mButtonMaxTextSize = Math.min(ACtrlUtil.UiButtonMaxTextSize, RowH * 0.25f);
        for (Row = 0; Row < NumRows; Row++) {
            t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false);
            b = t + RowH;

            // Rows 0 and 1 hold two cells, row 2 holds three, and rows 3 and 4 hold one full-width
            // cell.
            NumCols = (Row == 0) ? 2 : (Row == 1) ? 2 : (Row == 2) ? 3 : 1;
            // i is the cell width. A single cell spans the full width, and several cells get 90%
            // of an even share each. Row 3 also uses it as the gauge's full length.
            i = (NumCols == 1) ? AvlW : Math.round(AvlW / (float) NumCols * 0.9f);
            for (Col = 0; Col < NumCols; Col++) {
                l = rc.left + mw + Utils.StepWithSize(AvlW, i, Col, NumCols, false);
                r = l + i;

                Head = null;
                Body = null;
                Cmd = Cmd_None;
                FillColor = 0;
                TextColor = 0;
                GaugeColor = 0;
                GaugeWidth = 0;
                // Double-lightened red marks the cell being dragged, and the GO/STOP cell while
                // running.
                int _AcFillColor = Utils.Lighten(Utils.Lighten(Color.RED));
                if (Row == 0) {
                    if (Col == 0) {
                        Head = "Lt Above";
                        Body = strV1AboveVal;
                        Cmd = Cmd_LoV1AboveVal;
                        // Fill precedence: the dragged cell is highlighted, a disabled threshold
                        // is LTGRAY, and 0 means the default color.
                        FillColor = (mDoc.mDragCmd == Cmd_LoV1AboveVal) ? _AcFillColor : (
                                (mDoc.Cfg_V1AboveEnb) ? 0 : Color.LTGRAY);
                    } else {
                        Body = strV1BelowVal;
                        FillColor = (mDoc.mDragCmd == Cmd_LoV1BelowVal) ? _AcFillColor : (
                                (mDoc.Cfg_V1BelowEnb) ? 0 : Color.LTGRAY);
                        Cmd = Cmd_LoV1BelowVal;
                        Head = "Lt Below";
                    }
                } else if (Row == 1) {
                    if (Col == 0) {
                        Body = strV2AboveVal;
                        FillColor = (mDoc.mDragCmd == Cmd_LoV2AboveVal) ? _AcFillColor : (
                                (mDoc.Cfg_V2AboveEnb) ? 0 : Color.LTGRAY);
                        Cmd = Cmd_LoV2AboveVal;
                        Head = "Rt Above";
                    } else {
                        Body = strV2BelowVal;
                        FillColor = (mDoc.mDragCmd == Cmd_LoV2BelowVal) ? _AcFillColor : (
                                (mDoc.Cfg_V2BelowEnb) ? 0 : Color.LTGRAY);
                        Cmd = Cmd_LoV2BelowVal;
                        Head = "Rt Below";
                    }
                } else if (Row == 2) {
                    if (Col == 0) {
                        Head = "Repeat";
                        Body = Cfg_RptStr;
                        Cmd = Cmd_LoRpt;
                        FillColor = (mDoc.mDragCmd == Cmd_LoRpt) ? _AcFillColor : 0;
                    } else if (Col == 1) {
                        Head = "Hold Time";
                        Body = strKeepTime;
                        Cmd = Cmd_LoKeepTime;
                        // Hold time is greyed only when all four thresholds are disabled.
                        FillColor = (mDoc.mDragCmd == Cmd_LoKeepTime) ? _AcFillColor :
                                (mDoc.Cfg_V1AboveEnb || mDoc.Cfg_V1BelowEnb || mDoc.Cfg_V2AboveEnb || mDoc.Cfg_V2BelowEnb) ? 0 : Color.LTGRAY;
                    } else {
                        Head = "Interval";
                        Body = Cfg_DelStr;
                        Cmd = Cmd_LoDel;
                        FillColor = (mDoc.mDragCmd == Cmd_LoDel) ? _AcFillColor : 0;
                    }
                } else if (Row == 3) {
                    // Row 3 keeps Cmd_None, so it is drawn as a label or gauge, never as a button.
                    Head = null;
                    Body = Now_RptStr;
                    // While the hold time is counting, the gauge grows with mSecOk over
                    // Cfg_KeepTime, e.g. i 300, mSecOk 2, hold 4 gives 150.
                    if (mDoc.mExStep == 1) { //1Saw TimeOk
                        FillColor = 0;
                        GaugeColor = Utils.Lighten(0xff00ff00);
                        GaugeWidth = Utils.ConstrainI(0, i, Math.round(i * mDoc.mSecOk / mDoc.Cfg_KeepTime));
                    } else if (mDoc.mExStep == 2) { //2Ng Delay
                        FillColor = 0;
                        GaugeColor = Color.LTGRAY;
                        // The gauge fills with milliseconds elapsed since mExDelTime over the
                        // interval, clamped between 0 and i. For example, 2500 ms of a 5 s
                        // interval with i 300 gives 150.
                        GaugeWidth = Utils.ConstrainI(0, i, ((int) (System.currentTimeMillis() - mDoc.mExDelTime)) * i / (mDoc.Cfg_Del * 1000));
                        Body = "Wait...";
                    }
                } else if (Row == 4) {
                    Head = null;
                    Body = (!mDoc.IsRunning()) ? "GO" : "STOP";
                    Cmd = Cmd_Start;
                    FillColor = (mDoc.IsRunning()) ? _AcFillColor : 0;
                }
                if (Head != null || Body != null) {
                    // Greyed cells get grey text; otherwise 0 falls back to the default text
                    // color.
                    if (FillColor == Color.LTGRAY)
                        TextColor = Color.GRAY;
                    ((Buffer) cbDraw).clear();
                    // The text is Head, then CRLF, then Body, or either one alone when the other
                    // is null.
                    if (Head != null) {
                        cbDraw.put(Head);
                        if (Body != null)
                            cbDraw.put("\r\n");
                    }
                    if (Body != null)
                        cbDraw.put(Body);
                    ((Buffer) cbDraw).flip();

                    // Cells with a command become buttons, drawn pressed when UiDown currently
                    // holds this command.
                    if (Cmd >= 0) {
                        ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd,
                                l, t, r, b, cbDraw,
                                (Ctrl_IsUi(UiDown, this, Cmd, true)) ? 1 : 0,
                                (FillColor != 0) ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor,
                                (TextColor != 0) ? TextColor : ACtrlUtil.ButtonTextColor);
                    } else if (GaugeWidth > 0) {
                        // The static clip flags limit the flat fill to the gauge. The right edge
                        // is an absolute x, l plus GaugeWidth, and the flag is cleared afterwards
                        // so later labels fill fully.
                        ACtrlUtil.mButtonHintFlatClip = true;
                        ACtrlUtil.mButtonHintFlatClipL = 0;
                        ACtrlUtil.mButtonHintFlatClipR = l + GaugeWidth;
                        ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (GaugeColor != 0) ? GaugeColor : ACtrlUtil.LabelFlatColor,
                                (TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor);
                        ACtrlUtil.mButtonHintFlatClip = false;
                    } else
                        ACtrlUtil.Label(c, p, l, t, r, b, cbDraw, (FillColor != 0) ? FillColor : ACtrlUtil.LabelFlatColor,
                                (TextColor != 0) ? TextColor : ACtrlUtil.LabelTextColor);
                }
            } //Col
        } //Row
        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
    }

    /**
     * Set once a drag passes the dead zone; Up uses it to tell a tap from a drag.
     */
    private boolean mDragMoving;
    /**
     * Axis locked at the moment the dead zone was passed; the later Move events of that drag keep
     * it.
     */
    private boolean mDragHorz;

    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, final ACtrl Ctrl, final int Cmd, final Point DragBeg, final Point DragEnd) {
        if (Ctrl == this) {
            // Set on every event so OnDraw highlights the active cell; Up and Cancel reset it to
            // -1.
            mDoc.mDragCmd = Cmd;
            if (Evt == ACtrl.CmdDragEvent.Down) {
                // Snapshot before any Move changes values, used as the base for scaling and for
                // Cancel.
                mDocPrv.From(mDoc);
                mDragMoving = false;
            } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
                mDoc.mDragCmd = -1;
                if (Evt == ACtrl.CmdDragEvent.Cancel) {
                    mDoc.From(mDocPrv);
                } else {
                    // A tap toggles a threshold's enable flag only while stopped; the Move branch
                    // has no such check.
                    if (Cmd == Cmd_LoV1AboveVal) {
                        if (!mDragMoving) {
                            if (!mDoc.IsRunning())
                                mDoc.Cfg_V1AboveEnb = (!mDoc.Cfg_V1AboveEnb);
                        }
                    } else if (Cmd == Cmd_LoV1BelowVal) {
                        if (!mDragMoving) {
                            if (!mDoc.IsRunning()) {
                                mDoc.Cfg_V1BelowEnb = (!mDoc.Cfg_V1BelowEnb);
                            }
                        }
                    } else if (Cmd == Cmd_LoV2AboveVal) {
                        if (!mDragMoving) {
                            if (!mDoc.IsRunning()) {
                                mDoc.Cfg_V2AboveEnb = (!mDoc.Cfg_V2AboveEnb);
                            }
                        }
                    } else if (Cmd == Cmd_LoV2BelowVal) {
                        if (!mDragMoving) {
                            if (!mDoc.IsRunning())
                                mDoc.Cfg_V2BelowEnb = (!mDoc.Cfg_V2BelowEnb);
                        }
                    } else if (Cmd == Cmd_LoKeepTime) {
                        if (!mDragMoving) {
                            int Hld = mDoc.Cfg_KeepTime;
                            // Tap sequence: 1, 2, 4, 6, 8, then 10; any other value under 10 jumps
                            // to 10, e.g. 3 becomes 10. Values 10 to 14 become 15, values 15 to 59
                            // go to the next multiple of 15 (45 becomes 60), and 60 or more wraps
                            // to 1.
                            if (Hld < 10) Hld = (Hld == 1) ? 2 : (Hld == 2) ? 4 : (Hld == 4) ? 6 : (Hld == 6) ? 8 : 10;
                            else if (Hld < 15) Hld = 15;
                            else if (Hld < 60) Hld = 15 + (Hld / 15) * 15;
                            else Hld = 1;
                            mDoc.Cfg_KeepTime = Hld;
                        }
                    } else if (Cmd == Cmd_LoRpt) {
                        if (!mDragMoving) {
                            // A tap steps the repeat count up by one, wrapping from 10 back to 1;
                            // the interval below behaves the same way.
                            if (++mDoc.Cfg_Rpt > 10)
                                mDoc.Cfg_Rpt = 1;
                        }
                    } else if (Cmd == Cmd_LoDel) {
                        if (!mDragMoving) {
                            if (++mDoc.Cfg_Del > 10)
                                mDoc.Cfg_Del = 1;
                        }
                    }
                }
            } else if (Evt == ACtrl.CmdDragEvent.Move) {
                // Deltas are measured from the drag start, not from the previous event, matching
                // scaling from the snapshot.
                int DeltaX = DragEnd.x - DragBeg.x;
                int DeltaY = DragEnd.y - DragBeg.y;
                if (!mDragMoving) {
                    float AbsX = Math.abs(DeltaX);
                    float AbsY = Math.abs(DeltaY);
                    // The dead zone is 10 times the UI scale. The larger delta picks the axis,
                    // ties go horizontal, and until movement passes the zone the event returns
                    // false without changing anything.
                    float Allow = mWindow.mUiScale * 10;
                    if (AbsX >= AbsY) {
                        if (AbsX >= Allow) {
                            mDragMoving = true;
                            mDragHorz = true;
                        }
                    } else {
                        if (AbsY >= Allow) {
                            mDragMoving = true;
                            mDragHorz = false;
                        }
                    }
                    if (!mDragMoving)
                        return false;
                }
                //dragging upwards increases the value
                float Amount = ((mDragHorz) ? DeltaX : -DeltaY);
                Amount /= mCtrlRect.width() * 0.5f;
                if (Cmd == Cmd_LoV1AboveVal) {
                    mDoc.Cfg_V1AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1AboveVal, Amount));
                    // Drag ranges: thresholds 0 to 400, hold time 1 to 60, repeat count and
                    // interval 1 to 10.
                    mDoc.Cfg_V1AboveVal = Utils.ConstrainI(0, 400, mDoc.Cfg_V1AboveVal);
                } else if (Cmd == Cmd_LoV1BelowVal) {
                    mDoc.Cfg_V1BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V1BelowVal, Amount));
                    mDoc.Cfg_V1BelowVal = Utils.ConstrainI(0, 400, mDoc.Cfg_V1BelowVal);
                } else if (Cmd == Cmd_LoV2AboveVal) {
                    mDoc.Cfg_V2AboveVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2AboveVal, Amount));
                    mDoc.Cfg_V2AboveVal = Utils.ConstrainI(0, 400, mDoc.Cfg_V2AboveVal);
                } else if (Cmd == Cmd_LoV2BelowVal) {
                    mDoc.Cfg_V2BelowVal = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_V2BelowVal, Amount));
                    mDoc.Cfg_V2BelowVal = Utils.ConstrainI(0, 400, mDoc.Cfg_V2BelowVal);
                } else if (Cmd == Cmd_LoKeepTime) {
                    mDoc.Cfg_KeepTime = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime, Amount));
                    mDoc.Cfg_KeepTime = Utils.ConstrainI(1, 60, mDoc.Cfg_KeepTime);
                } else if (Cmd == Cmd_LoRpt) {
                    mDoc.Cfg_Rpt = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt, Amount));
                    mDoc.Cfg_Rpt = Utils.ConstrainI(1, 10, mDoc.Cfg_Rpt);
                } else if (Cmd == Cmd_LoDel) {
                    mDoc.Cfg_Del = Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del, Amount));
                    mDoc.Cfg_Del = Utils.ConstrainI(1, 10, mDoc.Cfg_Del);
                }
            }
            // Events from this fragment return false after handling; other controls' events go to
            // the base class.
            return false;
        } else
            return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
    }
}
