/*
 * Draws a test panel with a header row of port labels above vertical bar gauges, one per shown
 * port, plus scale ticks on both sides, and lets a drag on the bar area change the full-scale
 * value Cfg_Scl. OnDraw rebuilds every layout rectangle and the shared column positions in
 * UpBodyGrpSpecX from mCtrlRectOut before calling the render helpers, which only read that layout.
 * On Down the drag handler copies the document into mDocPrv, on Move it derives Cfg_Scl from that
 * copy, and on Cancel it restores it.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

import java.util.Arrays;

class AFragDiagPu2Test extends AFragDiag {
	static final int Cmd_UpGrp = 40220000;
	static final int Cmd_UpPort = 40220001;
	private static final String[] PortNames = AFragInfoPu2Test.PortNames;

	private String UnitStr = "";
	/**
	 * True only in the frame where the unit string differs from the previous frame, which forces
	 * the scale labels to be rebuilt.
	 */
	private boolean UnitStrChanged;

	Pu2Recx mRec;
	Pu2Test mDoc;
	
	private final Rect UpRect = new Rect();
	private final Rect UpHeadRect = new Rect();
	private final Rect UpBodyRect = new Rect();
	private final Rect UpHeadStrRect = new Rect();
	private final Rect UpHeadRlxRect = new Rect();
	private final Rect UpHeadNowRect = new Rect();
	private final Rect UpBodyUniRect = new Rect();
	private final Rect UpBodyGrpRect = new Rect();
	private final Rect UpBodyPhsRect = new Rect();
	private final Rect UpBodyPhsTimeRect = new Rect();
	private int UpBodyGrpSpecT, UpBodyGrpSpecB, UpBodyGrpSpecW;
	private final int[] UpBodyGrpSpecX = new int[4];
	/**
	 * The drag axis is locked once per drag, and mDragMoving stays false until the pointer passes
	 * the threshold.
	 */
	private boolean mDragHorz, mDragMoving;
	/**
	 * Snapshot of the document taken on drag Down, used as the base for scaling and for restoring
	 * on Cancel.
	 */
	private final Pu2Test mDocPrv = new Pu2Test(null, 0);
	
	private final AUiValue uCfg_SclStr1 = new AUiValue();
	private final AUiValue uCfg_SclStr2 = new AUiValue();
	private final AUiValue uCfg_SclStr3 = new AUiValue();
	/**
	 * Cached values in tenths with their formatted strings, per port, so the strings are rebuilt
	 * only when the shown value changes.
	 */
	private final int[] GrpMaxStr_V10s = new int[4];
	private final String[] GrpMaxStr_Strs = new String[4];
	private final int[] GrpNowStr_V10s = new int[4];
	private final String[] GrpNowStr_Strs = new String[4];
	
	AFragDiagPu2Test(MainActivity Activity, ARecx _Rec, ADocx _Doc) {
		super(Activity, Cmd_UpGrp);
		mRec = (Pu2Recx)_Rec;
		mDoc = (Pu2Test)_Doc;
		// The -32767 sentinel can never equal a computed value, because those are clamped to at
		// least 0, so the first draw always builds the strings.
		Arrays.fill(GrpMaxStr_V10s, -32767);
		Arrays.fill(GrpNowStr_V10s, -32767);

		IDD = mRec.GetIdd(IDD);
	}
	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
	}
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		return super.OnCommand(Ctrl, CtrlId);
	}
	
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// The whole frame is skipped while AIdex.mSaving is set.
		if (AIdex.mSaving)
			return;

		String _UnitStr = mRec.UnitStr();
		if (!_UnitStr.equals(UnitStr)) {
			UnitStr = _UnitStr;
			UnitStrChanged = true;
		} else {
			UnitStrChanged = false;
		}

		MyExecutor mExecutor = mActivity.mExecutor;
		mExecutor.Pux_FromIdd(IDD);
		
		final Rect rc = mCtrlRectOut;
		UpRect.set(rc);
		final int UpGapH = GetGeneralMargin();
		{
			UpHeadRect.set(UpRect);
			UpHeadRect.top += UpGapH;
			// The header takes 15% of the height after the top gap. Example: height 400 and gap 10
			// give a header from 10 to 70 and a body from 80 to 390.
			UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
			UpBodyRect.set(UpRect);
			UpBodyRect.top = UpHeadRect.bottom + UpGapH;
			UpBodyRect.bottom -= UpGapH;
			
			int rw = UpHeadRect.width();
			int rh = UpHeadRect.height();
			// Insets the square side boxes from the header ends. Example: width 500 and height 60
			// give 50 - 30 = 20.
			final int w1 = Math.round(Math.max(0, rw * 0.10f - rh * 0.50f));
			UpHeadStrRect.set(UpHeadRect);
			UpHeadStrRect.left += w1;
			UpHeadStrRect.right = UpHeadStrRect.left + rh;
			UpHeadRlxRect.set(UpHeadRect);
			UpHeadRlxRect.right -= w1;
			UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
			
			// The centre label strip is the middle 60% of the header.
			int w = Math.round(UpHeadRect.width() * 0.20f);
			UpHeadNowRect.set(UpHeadRect);
			UpHeadNowRect.left += w;
			UpHeadNowRect.right -= w;
			
			UpBodyUniRect.set(UpBodyRect);
			w = Math.round(UpBodyRect.width() * 0.15f);
			UpBodyUniRect.left += w;
			UpBodyUniRect.right -= w;
			
			UpBodyGrpRect.set(UpBodyRect);
			// The bar area shares the horizontal bounds of the header centre strip, so the column
			// labels line up over the bars.
			UpBodyGrpRect.left = UpHeadNowRect.left;
			UpBodyGrpRect.right = UpHeadNowRect.right;
			// The drag target is added only once, so it keeps the rectangle from the frame in
			// which it was first added.
			if (UiRoot.FindFast(this, Cmd_UpGrp) == null) {
				UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
			}
			rw = UpBodyGrpRect.width();
			final int GrpSpecInH = Math.round(UpBodyGrpRect.height() * 0.025f);
			UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH;
			UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH;
			// Each column is 85% of a third of the bar area's width. Example: a width of 300 gives
			// 85.
			UpBodyGrpSpecW = Math.round((rw / 3.0f) * 0.85f);
			for (int i=0; i<3; ++i) {
				// Step 1 is stored in slot 2 and step 2 in slot 1, so slot 2 gets the second
				// position from Utils.StepWithSize.
				final int Index = (i==0) ? (0) : (i==1) ? (2) : (1);
				UpBodyGrpSpecX[Index] = UpBodyGrpRect.left + Utils.StepWithSize(rw, UpBodyGrpSpecW, i, 3, true);
			}
		}

		Up_RenderHeadStr(c, p, UiRoot, UiDown);
		Up_RenderHeadRlx(c, p, UiRoot, UiDown);
		Up_RenderHeadNow(c, p, UiRoot, UiDown);
		Up_RenderBodyGrp(c, p, UiRoot, UiDown);
		Up_RenderBodyUni(c, p, UiRoot, UiDown);
	}
	
	private void Up_RenderHeadStr(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
	}
	private void Up_RenderHeadRlx(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
	}
	private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		boolean _Pu2TestMode = AIdex.IsPuxTypePul(mRec.mIndexInArray);
		final Rect rc = UpHeadNowRect;
		p.setTextSize(rc.height() * 0.50f);
		int t = rc.top, b = rc.bottom;
		rc.exactCenterY();
		// A PUL-type record shows one column, and any other record shows three.
		int _SEnd = _Pu2TestMode ? (4 - 3) : (4 - 1);
		for (int _S=0; _S<_SEnd; ++_S) {
			// In PUL mode the single column uses slot 2.
			int l = UpBodyGrpSpecX[_Pu2TestMode ? 2 : _S];
			int r = l + UpBodyGrpSpecW;
			// The first two columns are fixed to ports 0 and 1, and the third shows the port
			// chosen by PortSelTest.
			int S = (_S == 2) ? (mDoc.PortSelTest) : (_S);
			ACtrlUtil.Label(c, p, l, t, r, b, _Pu2TestMode ? "PUL" : PortNames[S]);
		}
	}
	private void Up_RenderBodyUni(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// The labels are rebuilt when the unit changed or when the Check on Cfg_Scl fails.
		if (UnitStrChanged || !uCfg_SclStr1.Check(mDoc.Cfg_Scl)) {
			uCfg_SclStr1.Map(mDoc.Cfg_Scl, mDoc.Cfg_Scl + UnitStr);
			// The mid label is half of the scale, with a decimal only when needed. Example: 8
			// gives "4" and 7 gives "3.5".
			if ((mDoc.Cfg_Scl & 1) == 0) {
				uCfg_SclStr2.Text((mDoc.Cfg_Scl / 2) + UnitStr);
			} else {
				uCfg_SclStr2.Text(
						String.format("%.1f", mDoc.Cfg_Scl * 0.5f)
						+  UnitStr);
			}
			uCfg_SclStr3.Text(0 + UnitStr);
		}
		
		final Rect rc = UpBodyUniRect;
		final Rect rc_grp = UpBodyGrpRect;

		p.setTextSize(UpHeadNowRect.height() * 0.40f);
		for (int i=0; i<2; ++i) {
			int l, r;
			float cx;
			if (i == 0) {
				final int OvrW = (rc_grp.left - rc.left);
				l = rc.left;
				// Each tick is half of the gap, made odd with |1 so that (l + r - 1) / 2 is its
				// exact centre. Example: a gap of 40 gives 21.
				r = rc.left + (OvrW / 2 | 1);
				// The labels sit midway between the outer control edge and the tick.
				cx = (mCtrlRectOut.left + l) * 0.5f;
			} else {
				final int OvrW = (rc.right - rc_grp.right);
				r = rc.right;
				l = rc.right - (OvrW / 2 | 1);
				cx = (mCtrlRectOut.right + r) * 0.5f;
			}

			{
				// The axis turns red while a drag on the bar area is active.
				p.setColor(Cmd_UpGrp == mDoc.mDragCmd ? 0xffff0000 : 0xff444444);
				c.drawLine((l + r - 1) / 2, rc.top, (l + r - 1) / 2, rc.bottom - 1, p);
			}
			
			{
				int cy = rc.top;
				c.drawLine(l, cy, r - 1, cy, p);
				Utils.DrawTextSingle(c, cx, cy, Gravity.CENTER, uCfg_SclStr1.Text(), p);
			}

			{
				int cy = rc.centerY();
				c.drawLine(l, cy, r - 1, cy, p);
				Utils.DrawTextSingle(c, cx, cy, Gravity.CENTER, uCfg_SclStr2.Text(), p);
			}

			{
				int cy = rc.bottom - 1;
				c.drawLine(l, cy, r - 1, cy, p);
				Utils.DrawTextSingle(c, cx, cy, Gravity.CENTER, uCfg_SclStr3.Text(), p);
			}
		}
	}
	private void Up_RenderBodyGrp(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		final boolean _Pu2TestMode = AIdex.IsPuxTypePul(mRec.mIndexInArray);
		int t = UpBodyGrpSpecT + 0;
		int b = UpBodyGrpSpecB + 0;
		int h = b - t;
		int ovr = Math.max(1, Math.round(UpBodyGrpSpecW * 0.025f));
		
		int FillColorEmpty = Utils.Lighten(Utils.Lighten(0xff0000ff));
		int FillColorValue = Utils.Lighten(0xffff0000);

		// Bars show the current reading while the test runs and the maximum otherwise.
		final float[] Ref_NowVal = mDoc.IsRunning() ? (mDoc.mTestValues.One) : (mDoc.mTestValues.Max);
		
		float TextS = UpBodyGrpSpecW / 2.40f;
		float TextSpacing = TextS * 1.20f;
		float TextY1 = (t + b) * 0.5f - TextSpacing * 0.5f;
		float TextY2 = TextY1 + TextSpacing;
		p.setTextSize(TextS);
		
		int _SEnd = _Pu2TestMode ? (4 - 3) : (4 - 1);
		for (int _S=0; _S<_SEnd; ++_S) {
			int l = UpBodyGrpSpecX[_Pu2TestMode ? 2 : _S];
			int r = UpBodyGrpSpecW + l;
			int S = (_S == 2) ? (mDoc.PortSelTest) : (_S);

			final boolean IsDiff = (S == 3);
			// Port 3 is drawn from the midline, so its zero sits halfway up the bar.
			float yBase = IsDiff ? (h * 0.50f) : (0.0f);

			{
				final int l1 = l;
				Utils.DrawRect(c, l, t, r, b, FillColorEmpty, true, p);
				
				// Maps a value to a height of h * v / Cfg_Scl above the base, clamped to [0, h]
				// and measured up from b. Example: h 200, scale 100 and v 25 give b - 50.
				int y = Math.round(yBase + h * Ref_NowVal[S] / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0, h, y);
				Utils.DrawRect(c, l1, y, r, b, FillColorValue, true, p);
				Utils.DrawRect(c, l1, t, r, b, 0xff0000ff, false, p);
				
				// 画mean和max线
				int Thk = Math.max(3, Math.round(h * 0.01f) | 1);
				int ThkHalf = Thk / 2;
				float f;
				f = mDoc.mTestValues.Mean[S];
				// Only positive values get a marker, and each marker overhangs the bar by ovr on
				// both sides.
				if (f > 0) {
					y = Math.round(yBase + h * f / mDoc.Cfg_Scl);
					y = b - Utils.ConstrainI(0, h, y);
					Utils.DrawRect(c, l1 - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, 0xffffcccc, true, p);
				}
				f = mDoc.mTestValues.Max[S];
				if (f > 0) {
					y = Math.round(yBase + h * f / mDoc.Cfg_Scl);
					y = b - Utils.ConstrainI(0, h, y);
					Utils.DrawRect(c, l1 - ovr, y - ThkHalf, r + ovr, y + ThkHalf + 1, 0xffff0000, true, p);
				}
				
				// 文本框
				int MaxV10 = Math.max(0, Math.round(mDoc.mTestValues.Max[S] * 10));
				// Example: 12.34 becomes 123, which gives "12.3". Negative values show as "0.0".
				if (GrpMaxStr_V10s[S] != MaxV10) {
					GrpMaxStr_V10s[S] = MaxV10;
					GrpMaxStr_Strs[S] = (GrpMaxStr_V10s[S] / 10) + "." + (GrpMaxStr_V10s[S] % 10);
				}
				int NowV10 = Math.max(0, Math.round(mDoc.mTestValues.One[S] * 10));
				if (GrpNowStr_V10s[S] != NowV10) {
					GrpNowStr_V10s[S] = NowV10;
					GrpNowStr_Strs[S] = (GrpNowStr_V10s[S] / 10) + "." + (GrpNowStr_V10s[S] % 10);
				}
				
				p.setColor(0xff000000);
				Utils.DrawTextSingle(c, (l1 + r) * 0.5f, TextY1, Gravity.CENTER, GrpMaxStr_Strs[S], p);
				p.setColor(0xff888888);
				Utils.DrawTextSingle(c, (l1 + r) * 0.5f, TextY2, Gravity.CENTER, GrpNowStr_Strs[S], p);
			}
		}		
	}
	
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		// Drags that belong to other controls go to the base class.
		if (Ctrl != this)
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		
		// mDragCmd stays set for the whole drag and is cleared to -1 on Up or Cancel.
		mDoc.mDragCmd = Cmd;
		if (Evt == ACtrl.CmdDragEvent.Down) {
			mDocPrv.From(mDoc);
			mDragMoving = false;
		}
		else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) {
			mDoc.mDragCmd = -1;
			if (Evt == ACtrl.CmdDragEvent.Cancel) {
				mDoc.From(mDocPrv);
			}
		}
		else if (Evt == ACtrl.CmdDragEvent.Move) {
			int DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;
			// No scaling happens until the pointer moves 10 UI-scaled units, and the larger axis
			// at that moment sets the drag direction.
			if (!mDragMoving) {
				float AbsX = (float)Math.abs(DeltaX);
				float AbsY = (float)Math.abs(DeltaY);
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
				
				if (!mDragMoving) {
					return false;
				}
			}
			
			// The movement is relative to half the control width, with right or up counted as
			// positive. Example: a width of 400 and a drag of 100 up give 0.5, which becomes -0.5
			// for the bar area.
			float Amount = (mDragHorz ? DeltaX : -DeltaY) / (mCtrlRect.width() * 0.5f);
			if (Cmd == Cmd_UpGrp) {
				Amount *= -1.0f;
				// The new value comes from the snapshot rather than the current value, so repeated
				// Move events do not compound, and it is clamped to the range 2 to 800.
				mDoc.Cfg_Scl = Utils.ConstrainI(2, 800,
						Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, Amount))
				);
			}
		}
		return false;
	}
}
