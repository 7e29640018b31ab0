/*
 * Draws an exercise view: two indicator squares, A and B, with the live value between them in the
 * header, and below them a vertical bar with scale ticks on both sides. OnDraw rebuilds every
 * sub-rect from the control rect on each frame and registers the bar as drag target Cmd_UpGrp; the
 * renderers then read mDoc and mRec. mDocTxt remembers the values the cached strings were built
 * from, so the strings are reformatted only on change. mDocPrv snapshots mDoc when a drag starts;
 * scaling works from that snapshot, and a cancelled drag restores it.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagEmgExer extends AFragDiag {
  /**
   * Serves both as this control's id and as the drag-target id of the bar region.
   */
  static final int Cmd_UpGrp = 20230000;
  EmgRecx mRec;
  EmgExer mDoc;

  AFragDiagEmgExer(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
    super(Activity, Cmd_UpGrp);
    // The passed record and doc must be an EmgRecx and an EmgExer, or the casts throw
    // ClassCastException.
    mRec = ((EmgRecx)_Rec);
    mDoc = ((EmgExer)_Doc);
  }


  @Override
  void OnCreate(boolean FirstCreate) {
    super.OnCreate(FirstCreate);
    mDocTxt.Invalidate();
  }

  @Override
  boolean OnCommand(Object Ctrl, int CtrlId) {
    return super.OnCommand(Ctrl, CtrlId);
  }

  /**
   * The drag axis is chosen once per drag, after the movement passes a threshold, and stays fixed
   * until the drag ends.
   */
  private boolean mDragHorz;
  private boolean mDragMoving;

  private final Rect UpRect = new Rect();
  private final Rect UpHeadRect = new Rect();
    private final Rect UpHeadStrRect = new Rect();
    private final Rect UpHeadRlxRect = new Rect();
    private final Rect UpHeadNowRect = new Rect();
  private final Rect UpBodyRect = new Rect();
    private final Rect UpBodyUniRect = new Rect();
    private final Rect UpBodyGrpRect = new Rect();

  private final EmgExer mDocPrv = new EmgExer(null, 0);
  private final EmgExer mDocTxt = new EmgExer(null, 0);
  /**
   * When true, the scale rounds to an even integer; when false, it snaps to the 1-2-5 series.
   */
  private boolean mRmsScaleFree = true;
  private String Now_ValStr = "";
  private String Cfg_SclStr1 = "";
  private String Cfg_SclStr2 = "";
  private String Cfg_SclStr3 = "";

  @Override
  void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
    // Nothing is drawn while AIdex.mSaving is set.
    if (AIdex.mSaving) {
      return;
    }

    MyExecutor mExecutor = mActivity.mExecutor;

    Emg_Dev Emg = mExecutor.Emg_FromIdd(IDD);
    //fill content
    Rect rc = mCtrlRectOut;
    // The background is tinted red only while logging with a nonzero mNumOk.
    if (mDoc.Logging) if (mDoc.mNumOk != 0) {
      Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
    }
    UpRect.set(rc);

    // The header takes 15% of the height below a top margin; the body runs from the header bottom
    // plus a margin down to the bottom minus a margin.
    int UpGapH = GetGeneralMargin();
    UpHeadRect.set(UpRect);
    UpHeadRect.top += UpGapH;
    UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15F);
    UpBodyRect.set(UpRect);
    UpBodyRect.top = UpHeadRect.bottom + UpGapH;
    UpBodyRect.bottom -= UpGapH;

    int rw, rh, w1;
    rw = UpHeadRect.width();
    rh = UpHeadRect.height();
    // Square sides equal the header height, centered at 17.5% in from each side. For rw = 400 and
    // rh = 40, w1 = 50, so the A square spans 50..90 with its center at 70.
    w1 = Math.round(rw * 0.175F - rh * 0.5F);
    UpHeadStrRect.set(UpHeadRect);
    UpHeadStrRect.left += w1;
    UpHeadStrRect.right = UpHeadStrRect.left + rh;
    UpHeadRlxRect.set(UpHeadRect);
    UpHeadRlxRect.right -= w1;
    UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
    // The value label keeps the middle 35% of the header width.
    w1 = Math.round(UpHeadRect.width() * 0.325F);
    UpHeadNowRect.set(UpHeadRect);
    UpHeadNowRect.left += w1;
    UpHeadNowRect.right -= w1;
    // The tick area is the middle half of the body; the bar takes the value label's horizontal
    // span, so it sits inside the tick area and leaves a gap on each side for the ticks.
    w1 = Math.round(UpBodyRect.width() * 0.25F);
    UpBodyUniRect.set(UpBodyRect);
    UpBodyUniRect.left += w1;
    UpBodyUniRect.right -= w1;
    UpBodyGrpRect.set(UpBodyRect);
    UpBodyGrpRect.left = UpHeadNowRect.left;
    UpBodyGrpRect.right = UpHeadNowRect.right;

    // The bar region is added only when no entry for this id exists yet, so repeated frames do not
    // duplicate it.
    if ((UiRoot.FindFast(this, Cmd_UpGrp) == null)) {
      UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
    }

    Up_RenderHeadStr(c, p, Emg);
    Up_RenderHeadRlx(c, p, Emg);
    Up_RenderHeadNow(c, p, Emg);
    Up_RenderBodyGrp(c, p, Emg);
    Up_RenderBodyUni(c, p, Emg);
  }

  private void Up_RenderHeadStr(Canvas c, Paint p, Emg_Dev Emg) {
    float x, y;
    Rect rc = UpHeadStrRect;
    int FillColor = Color.LTGRAY;//off
    if (mDoc.Cfg_AboveEnb) {
      FillColor = Color.RED;//on
      // Step 1 blinks; any other step shows a steady lightened color.
      if (mDoc.mExStep != 1) {
        FillColor = Utils.Lighten(FillColor);//off cycle
      } else {
        //blink: lightened in the first half of each 500 ms period
        long mod = System.currentTimeMillis() % (5 * 100);
        if (mod < 250) {
          FillColor = Utils.Lighten(FillColor);//off time
        }
      }
    }
    Utils.DrawRect(c, rc, FillColor, true, p);
    p.setTextSize(rc.height() * 0.5F);
    p.setColor(Color.WHITE);
    x = rc.exactCenterX(); y = rc.exactCenterY();
    Utils.DrawTextSingle(c, x, y, Gravity.CENTER, "A", p);
  }

  private void Up_RenderHeadRlx(Canvas c, Paint p, Emg_Dev Emg) {
    float x, y;
    Rect rc = UpHeadRlxRect;
    int FillColor = Color.LTGRAY;//off
    if (mDoc.Cfg_BelowEnb) {
      FillColor = Color.BLUE;//on
      if (mDoc.mExStep != 1) {
        FillColor = Utils.Lighten(FillColor);//off cycle
      } else {
        //blink: lightened in the first half of each 500 ms period
        long mod = System.currentTimeMillis() % (5 * 100);
        if (mod < 250) {
          FillColor = Utils.Lighten(FillColor);//off time
        }
      }
    }
    Utils.DrawRect(c, rc, FillColor, true, p);
    p.setTextSize(rc.height() * 0.5F);
    p.setColor(Color.WHITE);
    x = rc.exactCenterX(); y = rc.exactCenterY();
    Utils.DrawTextSingle(c, x, y, Gravity.CENTER, "B", p);
  }

  private void Up_RenderHeadNow(Canvas c, Paint p, Emg_Dev Emg) {
    Rect rc = UpHeadNowRect;
    //sync read
    synchronized (mRec.Dat_Sync) {
      // Reads the newest sample (Dat_Read - 1) under Dat_Sync, clamped to 0 before any data
      // arrives; Cfg_Flt 0 selects RMS, any other value raw data.
      int Index = (mRec.Dat_Read - 1);
      int MaxIndex = Math.max(0, Index);
      if (mDoc.Cfg_Flt == 0) {
        mDoc.Now_Val = mRec.GetOneRms(MaxIndex);
      } else {
        mDoc.Now_Val = mRec.GetOneDat(MaxIndex);
      }
    }
    // Reformats only on change, for example 12.345 becomes "12.3㎶".
    if (mDocTxt.Now_Val != mDoc.Now_Val) {
      mDocTxt.Now_Val = mDoc.Now_Val;
      Now_ValStr = String.format("%.1f", mDocTxt.Now_Val) + "㎶";
    }

    ACtrlUtil.Label(c, p, rc.left, rc.top, rc.right, rc.bottom, Now_ValStr);
  }

  private void Up_RenderBodyUni(Canvas c, Paint p, Emg_Dev Emg) {
    int Side, r, l;
    //update str
    if (mDocTxt.Cfg_Scl != mDoc.Cfg_Scl) {
      mDocTxt.Cfg_Scl = mDoc.Cfg_Scl;
      Cfg_SclStr1 = String.valueOf(mDocTxt.Cfg_Scl) + "㎶";
      // The half-scale label stays an integer for an even scale (10 gives "5㎶") and shows one
      // decimal for an odd scale (7 gives "3.5㎶").
      if ((mDocTxt.Cfg_Scl & 1) == 0) {
        Cfg_SclStr2 = String.valueOf(mDocTxt.Cfg_Scl / 2) + "㎶";
      } else {
        Cfg_SclStr2 = String.format("%.1f", mDocTxt.Cfg_Scl * 0.5F) + "㎶";
      }
      Cfg_SclStr3 = String.valueOf(0) + "㎶";
    }

    Rect rc = UpBodyUniRect;
    Rect rc2 = UpBodyGrpRect;
    // Two tick columns, each half the gap between the tick area and the bar, with the width forced
    // odd so the vertical line falls on one pixel (a gap of 40 gives 20 | 1 = 21). Labels are
    // centered under the A and B squares.
    for (Side = 0; Side < 2; Side++) {
      int TextX;
      if (Side == 0) {
        l = rc.left; r = l + ((rc2.left - rc.left) / 2 | 1); TextX = UpHeadStrRect.centerX();
      } else {
        l = rc.right - ((rc.right - rc2.right) / 2 | 1); r = rc.right; TextX = UpHeadRlxRect.centerX();
      }
      p.setTextSize(rc2.width() / 8.0F);
      // Ticks turn red while the bar is being dragged.
      p.setColor((mDoc.mDragCmd == Cmd_UpGrp) ? Color.RED : Color.DKGRAY);
      c.drawLine((l+r-1)/2, rc.top, (l+r-1)/2, rc.bottom-1, p);

      int y;
      // Top tick is full scale, the middle tick half, the bottom tick zero.
      y = rc.top; c.drawLine(l, y, r-1, y, p);
      Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);
      y = rc.centerY(); c.drawLine(l, y, r-1, y, p);
      Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);
      y = rc.bottom-1; c.drawLine(l, y, r-1, y, p);
      Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
    }
  }

  private void Up_RenderBodyGrp(Canvas c, Paint p, Emg_Dev Emg) {
    int y, y2;
    int Thk, ThkHalf;
    Rect rc, rc2; 
    rc = UpBodyGrpRect;
    rc2 = UpBodyUniRect;

    //bkgnd
    Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);

    //value
    y = Math.round(rc.height() * mDoc.Now_Val / mDoc.Cfg_Scl);
    // The fill height is Now_Val / Cfg_Scl of the bar height, clamped and measured up from the
    // bottom: with height 200, value 30 and scale 100, the red fill covers the lowest 60 pixels.
    y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
    Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom, Utils.Lighten(Color.RED), true, p);
    Utils.DrawRect(c, rc, Color.BLUE, false, p);
    // Line thickness is 1% of the height, at least 3 and odd, so y2 ± ThkHalf with the +1 covers
    // exactly Thk rows; height 500 gives 5, spanning y2-2..y2+2.
    Thk = Math.max(3, Math.round(rc.height() * 0.01F) | 1);
    ThkHalf = Thk / 2;

    //drag pointer
    if (mDoc.Cfg_AboveEnb || (mDoc.mDragCmd == 20330001)) {
      y = Math.round(rc.height() * mDoc.Cfg_AboveVal / mDoc.Cfg_Scl);
      y2 = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
      Utils.DrawRect(c, rc2.left, y2 - ThkHalf, rc2.right, y2 + ThkHalf + 1, Color.RED, true, p);
    }
    if (mDoc.Cfg_BelowEnb || (mDoc.mDragCmd == 20330002)) {
      y = Math.round(rc.height() * mDoc.Cfg_BelowVal / mDoc.Cfg_Scl);
      y2 = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
      Utils.DrawRect(c, rc2.left, y2 - ThkHalf, rc2.right, y2 + ThkHalf + 1, Color.BLUE, true, p);
    }
  }

  /**
   * Snaps a scale to 1, 2, 5 or 10 times a power of ten: 270 becomes 2.7 with Fract 100, and 2.7 ≤
   * 3.5 gives 200; 8 gives 10; 1.2 gives 1.
   */
  private static int Up_RmsScaleCorrect(float Scale) {
    int Fract = 1;
    while (Scale >= 10) {
      Scale /= 10;
      Fract *= 10;
    }
    if (Scale <= 1.5F) {
      return Fract * 1;
    }
    if (Scale <= 3.5F) {
      return Fract * 2;
    }
    if (Scale <= 7.5F) {
      return Fract * 5;
    }
    return Fract * 10;
  }

  @Override
  boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
    // Drags aimed at other controls go to the base handler.
    if (Ctrl != this) {
      return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
    }
    // The active command is stored in the doc so the renderers can highlight the dragged element.
    mDoc.mDragCmd = Cmd;

    boolean Handled = false;
    if (Evt == ACtrl.CmdDragEvent.Down) {
      //begin drag
      mDocPrv.From(mDoc);
      mDragMoving = false;
    } else if ((Evt == ACtrl.CmdDragEvent.Move)) {
      int DeltaX = DragEnd.x - DragBeg.x;
      int DeltaY = DragEnd.y - DragBeg.y;

      //decide or check already decided
      if (!mDragMoving) {//undecided
        float AbsX = Math.abs(DeltaX);
        float AbsY = Math.abs(DeltaY);
        // Movement must reach 10 UI-scaled units along the dominant axis before the drag counts;
        // until then moves return unhandled.
        float Allow = mWindow.mUiScale * 10.0F;
        if (AbsX >= AbsY) {//horz, take X
          if (AbsX >= Allow) {
            mDragMoving = true;//beg on drag-moving
            mDragHorz = true;
          }
        } else {//vert
          if (AbsY >= Allow) {
            mDragMoving = true;//beg on drag-moving
            mDragHorz = false;
          }
        }
        if (!mDragMoving) {//wait
          return Handled;
        }
      }

      //on decided
      float Delta;
      if (mDragHorz) {
        Delta = DeltaX;
      } else {
        // Y is negated so that an upward drag counts as positive.
        Delta = -DeltaY;
      }
      // Normalized so that a drag across half the control width is 1.0.
      Delta /= (mCtrlRect.width() * 0.5F);
      if (Cmd == Cmd_UpGrp) {
        Delta = -Delta;
        // Scaled from the snapshot value each time, not accumulated across moves, because DragBeg
        // stays at the drag start.
        mDoc.Cfg_SclPre = ADocx.ScaleValue(mDocPrv.Cfg_SclPre, Delta);
        mDoc.Cfg_SclPre = Utils.ConstrainF(2, 100000, mDoc.Cfg_SclPre);
        if (mRmsScaleFree) {
          // Rounds to the nearest even integer (7.3 gives 8), which keeps the half-scale label an
          // integer.
          mDoc.Cfg_Scl = (Math.round(mDoc.Cfg_SclPre * 0.5F) * 2);
        } else {
          mDoc.Cfg_Scl = (Up_RmsScaleCorrect(mDoc.Cfg_SclPre));
        }
      }
      
      Handled = true;
    } else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
      // Clears the active command; only Cancel rolls the doc back to the snapshot.
      mDoc.mDragCmd = -1;
      if (Evt == ACtrl.CmdDragEvent.Cancel) {
        mDoc.From(mDocPrv);
      }
    }

    // Only a Move after the axis is decided reports the event as handled.
    return Handled;
  }
}
