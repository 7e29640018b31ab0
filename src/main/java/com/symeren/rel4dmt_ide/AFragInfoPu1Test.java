/*
 * Shows a grid of test statistics for one device, with a GO/STOP button row outside Idex mode.
 * Outside Idex mode, each draw fetches the device by IDD from the activity's executor and updates
 * mRec and mDoc from it. mDocTxt then serves as a cache of the last formatted numbers, so a string
 * is rebuilt only when its value changes. The button's rectangle is registered with UiRoot during
 * drawing, and tapping it reaches OnCommand, which toggles Start and Stop. Drag events snapshot
 * mDoc into mDocPrv on Down and restore that snapshot on Cancel.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragInfoPu1Test extends AFragInfo {
    /**
     * Command id of the start/stop button; it is passed to the base constructor and used when
     * registering the button in UiRoot.
     */
    static final int Cmd_Start = 30320000;

    Pu1Recx mRec;
    Pu1Test mDoc;
    /**
     * Copy of mDoc taken when a drag starts, so a cancelled drag can put it back.
     */
    private final Pu1Test mDocPrv = new Pu1Test(null, 0);
    /**
     * Holds the values last turned into display strings; OnDraw compares mDoc against it to skip
     * String.format for unchanged values.
     */
    private final Pu1Test mDocTxt = new Pu1Test(null, 0);
    /**
     * Body texts for the grid; each stays empty until its value first differs from the cache.
     */
    private String MaxStr     = "";
    private String AvrStr     = "";
    private String MaxTimeStr = "";
    private String AvrTimeStr = "";
    private String A90TimeStr = "";
    private String A70TimeStr = "";
    private String A50TimeStr = "";
    private String A30TimeStr = "";
    private String TMaxStr = "";
    private String TAvrStr = "";
    private String TNumStr = "";
    /**
     * Fixed headings drawn above each body text.
     */
    private final String _MaxStr = "P Max";
    private final String _AvrStr = "P Avr";
    private final String _MaxTimeStr = "P Max time";
    private final String _AvrTimeStr = "P Avr time";
    private final String _A90TimeStr = "P 90% time";
    private final String _A70TimeStr = "P 70% time";
    private final String _A50TimeStr = "P 50% time";
    private final String _A30TimeStr = "P 30% time";
    private final String _TMaxStr = "H Max";
    private final String _TAvrStr = "H Avr";
    private final String _TNumStr = "H Num";

    AFragInfoPu1Test(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
        super(Activity, Cmd_Start);
        mRec = (Pu1Recx)_Rec;
        mDoc = (Pu1Test)_Doc;
    }
    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        // Invalidates the text cache when the fragment is created; Start below does the same.
        mDocTxt.Invalidate();
    }
    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        // Only this fragment's own controls are handled here, and for them true is returned
        // whatever CtrlId is; anything else goes to the base class.
        if(Ctrl == this) {
            if(CtrlId == Cmd_Start) {
                // The single button toggles: it starts the test when idle, also invalidating the
                // text cache, and stops it when running.
                if(!mDoc.IsRunning()) {
                    mDoc.Start(mRec);
                    mDocTxt.Invalidate();
                } else {
                    mDoc.Stop(mRec);
                }
            }
            return true;
        }
        return super.OnCommand(Ctrl, CtrlId);
    }
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // Nothing at all is drawn while AIdex.mSaving is set.
        if(AIdex.mSaving) return;
        // In Idex mode the device is not read, so the document's current values are shown as they
        // are.
        if(!ADocx.IdexMode) {
            MyExecutor mExecutor = mActivity.mExecutor;
            Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
            mRec.Update(Pux);
            mDoc.Update(mRec, Pux);
        }

        // Values are printed with one decimal, so 12.345 shows as "12.3".
        if(mDocTxt.MaxVal != mDoc.MaxVal) {mDocTxt.MaxVal = mDoc.MaxVal; MaxStr = String.format("%.1f", mDocTxt.MaxVal);}
        if(mDocTxt.AvrVal != mDoc.AvrVal) {mDocTxt.AvrVal = mDoc.AvrVal; AvrStr = String.format("%.1f", mDocTxt.AvrVal);}
        if(mDocTxt.PhsMinToMaxSec_ForMaxPhs != mDoc.PhsMinToMaxSec_ForMaxPhs) {mDocTxt.PhsMinToMaxSec_ForMaxPhs = mDoc.PhsMinToMaxSec_ForMaxPhs; MaxTimeStr = String.format("%.1f", mDocTxt.PhsMinToMaxSec_ForMaxPhs);}
        if(mDocTxt.PhsMinToMinSec_Avr != mDoc.PhsMinToMinSec_Avr) {mDocTxt.PhsMinToMinSec_Avr = mDoc.PhsMinToMinSec_Avr; AvrTimeStr = String.format("%.1f", mDocTxt.PhsMinToMinSec_Avr);}
        if(mDocTxt.PhsMinToA90Sec_Avr != mDoc.PhsMinToA90Sec_Avr) {mDocTxt.PhsMinToA90Sec_Avr = mDoc.PhsMinToA90Sec_Avr; A90TimeStr = String.format("%.1f", mDocTxt.PhsMinToA90Sec_Avr);}
        if(mDocTxt.PhsMinToA70Sec_Avr != mDoc.PhsMinToA70Sec_Avr) {mDocTxt.PhsMinToA70Sec_Avr = mDoc.PhsMinToA70Sec_Avr; A70TimeStr = String.format("%.1f", mDocTxt.PhsMinToA70Sec_Avr);}
        if(mDocTxt.PhsMinToA50Sec_Avr != mDoc.PhsMinToA50Sec_Avr) {mDocTxt.PhsMinToA50Sec_Avr = mDoc.PhsMinToA50Sec_Avr; A50TimeStr = String.format("%.1f", mDocTxt.PhsMinToA50Sec_Avr);}
        if(mDocTxt.PhsMinToA30Sec_Avr != mDoc.PhsMinToA30Sec_Avr) {mDocTxt.PhsMinToA30Sec_Avr = mDoc.PhsMinToA30Sec_Avr; A30TimeStr = String.format("%.1f", mDocTxt.PhsMinToA30Sec_Avr);}
        if(mDocTxt.HltPhsOvrAvrSec_Max != mDoc.HltPhsOvrAvrSec_Max) {mDocTxt.HltPhsOvrAvrSec_Max = mDoc.HltPhsOvrAvrSec_Max; TMaxStr = String.format("%.1f", mDocTxt.HltPhsOvrAvrSec_Max);}
        if(mDocTxt.HltPhsOvrAvrSec_Avr != mDoc.HltPhsOvrAvrSec_Avr) {mDocTxt.HltPhsOvrAvrSec_Avr = mDoc.HltPhsOvrAvrSec_Avr; TAvrStr = String.format("%.1f", mDocTxt.HltPhsOvrAvrSec_Avr);}
        // The count text is rebuilt when either number changes, so 3 and 10 give "3 / 10".
        if((mDocTxt.HltPhsOvrAvr_Num != mDoc.HltPhsOvrAvr_Num) || (mDocTxt.NumPhs != mDoc.NumPhs)) {
            mDocTxt.HltPhsOvrAvr_Num = mDoc.HltPhsOvrAvr_Num;
            mDocTxt.NumPhs = mDoc.NumPhs;
            TNumStr = String.format("%d / %d", mDocTxt.HltPhsOvrAvr_Num, mDocTxt.NumPhs);
        }

        // Three value rows, plus a start/stop button row when not in Idex mode
        final int NumRows = 1 + 2 + (ADocx.IdexMode ? 0 : 1);
        Rect rc = mCtrlRectOut;
        final int rw = rc.width();
        final int rh = rc.height();
        final int mw = GetGeneralMargin() , AvlW = rw - mw * 2;
        final int mh = GetGeneralMargin() , AvlH = rh - mh * 2;
        // Each row gets 90% of an even share of the height, so AvlH 400 over 4 rows gives RowH 90.
        final int RowH = Math.round(((float)AvlH / NumRows) * 0.9f);
        for(int Row=0; Row<NumRows; Row++) {
            final int t = rc.top + mh + Utils.StepWithSize(AvlH, RowH, Row, NumRows, false), b = t + RowH;
            // Rows 0 and 1 have four boxes, row 2 has three, and the button row has one.
            final int NumCols = Row<3 ? ((Row%3==0) ? 4 : ((Row%3==1) ? 4 : 3)) : 1;
            // With AvlW 800 and four columns, ColW is 200*0.9 = 180; a single column spans the
            // full available width.
            int Col, ColW = NumCols==1 ? AvlW : Math.round(((float)AvlW / NumCols) * 0.9f);
            for(Col=0; Col<NumCols; Col++) {
                final int l = rc.left + mw + Utils.StepWithSize(AvlW, ColW, Col, NumCols, false), r = l + ColW;
                int Cmd = -1;
                String Head=null, Body=null;
                // ORing with 0xFF000000 forces a fully opaque alpha.
                int FillColor = 0xFF000000 | Color.DKGRAY;
                int LineColor = 0xFF000000 | Color.WHITE;
                int TextColor = 0xFF000000 | Color.WHITE;
                // GaugeWidth is never raised above 0 here, so the gauge bar below is not drawn.
                int GaugeWidth = 0;
                int GaugeColor = 0x00000000;
                if(Row < 3) {
                    final int Line = Row%3;
                    if(Line == 0) {
                        if(Col == 0) {Head=_MaxStr; Body=MaxStr;}
                        else if(Col == 1) {Head=_AvrStr; Body=AvrStr;}
                        else if(Col == 2) {Head=_MaxTimeStr; Body=MaxTimeStr;}
                        else if(Col == 3) {Head=_AvrTimeStr; Body=AvrTimeStr;}
                    } else if(Line == 1) {
                        if(Col == 0) {Head=_A90TimeStr; Body=A90TimeStr;}
                        else if(Col == 1) {Head=_A70TimeStr; Body=A70TimeStr;}
                        else if(Col == 2) {Head=_A50TimeStr; Body=A50TimeStr;}
                        else if(Col == 3) {Head=_A30TimeStr; Body=A30TimeStr;}
                    } else if(Line == 2) {
                        if(Col == 0) {Head=_TMaxStr; Body=TMaxStr;}
                        else if(Col == 1) {Head=_TAvrStr; Body=TAvrStr;}
                        else if(Col == 2) {Head=_TNumStr; Body=TNumStr;}
                    }
                } else {
                    // The button row has no heading, and its body names the action the next tap
                    // will take.
                    Head = null;
                    Body = mDoc.IsRunning() ? "STOP" : "GO";
                    Cmd = Cmd_Start;
                    if(mDoc.IsRunning()) FillColor = 0xFF000000 | Color.RED;

                }

                // FindFast keeps the button rectangle from being added again on every draw, so it
                // keeps the position from the first draw.
                if((Cmd >= 0) && (UiRoot.FindFast(this, Cmd)==null)) UiRoot.Add(new RectF(l, t, r, b),this, Cmd);
                if((Head != null) || (Body != null)) {
                    // Drawing order is fill, then gauge, then outline, so the outline stays on
                    // top.
                    Utils.DrawRect(c, l, t, r, b, FillColor, true, p);
                    if(GaugeWidth > 0) Utils.DrawRect(c, l, t, l + GaugeWidth, b, GaugeColor, true, p);
                    Utils.DrawRect(c, l, t, r, b, LineColor, false, p);

                    // Text size is the smaller of ColW/6 and 35% of RowH, or 50% of RowH without a
                    // heading; ColW 180 and RowH 90 give min(30, 31.5) = 30.
                    float TextSize = Math.min(ColW / 6.0f, RowH * (Head==null ? 0.50f : 0.35f));
                    p.setTextSize(TextSize);
                    p.setColor(TextColor);
                    float TextX = ((l + r) * 0.50f);
                    if(Head == null) {
                        Utils.DrawTextSingle(c, TextX, t+RowH*0.5f, Gravity.CENTER, Body, p);
                    } else {
                        // The heading is centred at 27.5% of the row height and the body at 72.5%.
                        Utils.DrawTextSingle(c, TextX, t+RowH*0.275f, Gravity.CENTER, Head, p);
                        Utils.DrawTextSingle(c, TextX, t+RowH*0.725f, Gravity.CENTER, Body, p);
                    }
                }
            }
        }
    }
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        if(Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        // The dragged command is stored in the document while the drag lasts, and reset to -1 on
        // Up or Cancel.
        mDoc.mDragCmd = Cmd;
        if(Evt == ACtrl.CmdDragEvent.Down) {
            // Snapshot taken at drag start for a possible Cancel.
            mDocPrv.From(mDoc);
        } else if(Evt == ACtrl.CmdDragEvent.Move) {
        } else if((Evt == ACtrl.CmdDragEvent.Up) || (Evt == ACtrl.CmdDragEvent.Cancel)) {
            mDoc.mDragCmd = -1;
            if(Evt == ACtrl.CmdDragEvent.Cancel) {
                // A cancelled drag restores the document to its state at Down.
                mDoc.From(mDocPrv);
            }
        }
        // This returns false even for this fragment's own drag events.
        return false;
    }
}
