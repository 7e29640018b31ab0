/*
 * Draws a monitor panel for one angle value (Now_Val, in degrees, on one of three axes). The panel
 * has two toggle squares labelled A and B, an axis/value button, a vertical gauge from -180 to
 * +180 with threshold lines, and a dial. OnDraw recomputes every layout rect each frame, registers
 * hit regions in UiRoot, then renders. OnCmdDragEvent snapshots state on Down, restores it on
 * Cancel, and on Up switches unity mode on or off through the root AViewIdex's mUnityFragDiag.
 * While unity mode is on, drags on the whole area rotate or scale mDoc.UnityCamMods, and
 * OnUnityUpdate passes those values to mUnityProc.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagMonExer extends AFragDiag {
	/**
	 * These ids serve as the hit-region ids registered in UiRoot and as the values held in
	 * mDoc.mDragCmd during a drag; Cmd_UpMod is also given to the base constructor.
	 */
	static final int Cmd_UpMod = 10230000;
	static final int Cmd_UpGrp = 10230001;
	static final int Cmd_UpAxis = 10230002;
	static final int Cmd_UpUnity = 10230003;

	private static final String[] AxisNames = {"X", "Y", "Z"};

	/**
	 * Cached result of CheckNowInUnityMode, refreshed at the start of OnDraw and OnCmdDragEvent so
	 * layout and drag handling agree within one call.
	 */
	private boolean mNowInUnityMode;
	private final MonUnityProc mUnityProc = new MonUnityProc();
	private boolean mDragMoving, mDragHorz;
	private final Rect UpRect = new Rect();
	private final Rect UpUnityRect = new Rect();
	private final Rect UpHeadRect = new Rect();
	private final Rect UpBodyRect = new Rect();
	private final Rect UpHeadStrRect = new Rect();
	private final Rect UpHeadRlxRect = new Rect();
	private final Rect UpHeadNowRect = new Rect();
	private final Rect UpBodyModRect = new Rect();
	private final Rect UpBodyUniRect = new Rect();
	private final Rect UpBodyGrpRect = new Rect();
	/**
	 * Snapshot of mDoc taken on a drag Down outside unity mode and copied back into mDoc on
	 * Cancel.
	 */
	private final MonExer mDocPrv = new MonExer(null, 0);
	/**
	 * Holds the Now_Val and Cfg_Axis that Now_ValStr was last built from, so the string is
	 * reformatted only when one of them changes.
	 */
	private final MonExer mDocTxt = new MonExer(null, 0);
	private String Now_ValStr = "";

	/**
	 * Labels for five evenly spaced grid lines from top to bottom, matching the gauge, which maps
	 * -180 to the bottom and +180 to the top.
	 */
	private final String[] StrGridAngles = {
			"+180˚", "+90˚", "0˚", "-90˚", "-180˚",
	};

	MonRecx mRec;
	MonExer mDoc;

	AFragDiagMonExer(MainActivity Activity, ARecx rec, ADocx doc) {
		super(Activity, Cmd_UpMod);
		mRec = (MonRecx) rec;
		mDoc = (MonExer) doc;
	}

	@Override void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate(); // Force update
	}

	@Override boolean OnCommand(Object Ctrl, int CtrlId) {
		// Every command aimed at this control is consumed; only Cmd_UpAxis changes state here.
		if (Ctrl == this) {
			switch (CtrlId) {
				case Cmd_UpAxis:
					// Cycles the axis index 0, 1, 2, 0, which indexes AxisNames and picks the
					// dial's angle.
					mDoc.Cfg_Axis = (mDoc.Cfg_Axis + 1) % 3;
					return true;
			}
			return true;
		}
		return super.OnCommand(Ctrl, CtrlId);
	}

	private int Up_UnityScrollDir = 0; // 0-None 1-Horz 2-Vert
	/**
	 * Camera values saved on Down in unity mode; Move updates are relative to them and Cancel
	 * restores them.
	 */
	private final float[] Up_UnityCamModPrv = new float[3];

	boolean CheckNowInUnityMode() {
		ACtrl Root = Ctrl_GetRoot();
		return (mNowInUnityMode = (Root instanceof AViewIdex) && ((AViewIdex) Root).mUnityFragDiag == this);
	}

	@Override void OnUnityUpdate() {
		super.OnUnityUpdate();
		mUnityProc.OnUnityUpdate(mActivity, mRec, mDoc.UnityCamMods[0], mDoc.UnityCamMods[1], mDoc.UnityCamMods[2]);
	}

	@Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		if (AIdex.mSaving) return;
		CheckNowInUnityMode();
		final Rect rc = mCtrlRectOut;
		// Tints the background red while logging is on and mMilOk is nonzero.
		if (mDoc.Logging && mDoc.mMilOk != 0) {
			// Processing
			Utils.DrawRect(c, rc,
				Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))), true, p);
		}
		UpRect.set(rc);
		final int UpGapH = GetGeneralMargin();
		// UpUnityRect+
		{
			UpUnityRect.set(rc);
			UpUnityRect.inset(UpGapH, UpGapH);
			if (mNowInUnityMode) {
				// The FindFast check stops the same region from being added again on every frame.
				if (UiRoot.FindFast(this, Cmd_UpUnity) == null) {
					UiRoot.Add(new RectF(UpUnityRect), this, Cmd_UpUnity);
				}
			}
		}
		// UpHeadRect, UpBodyRect+
		{
			UpHeadRect.set(UpRect);
			UpHeadRect.top += UpGapH;
			// The head band takes 15% of the full height below the top margin, and the body fills
			// the rest minus margins; e.g. height 400 with gap 10 gives head 10..70 and body
			// 80..390.
			UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height() * 0.15f);
			UpBodyRect.set(UpRect);
			UpBodyRect.top = UpHeadRect.bottom + UpGapH;
			UpBodyRect.bottom -= UpGapH;
		}
		// UpHeadStrRect, UpHeadRlxRect, UpHeadNowRect+
		{
			final int rw = UpHeadRect.width(), rh = UpHeadRect.height();
			// Centres each square head button (side rh) 15% of the width in from its edge; e.g. rw
			// 600, rh 60 gives w1 60, A at 60..120, B at 480..540, and w2 135, so the value button
			// spans 135..465.
			final int w1 = Math.round(rw * 0.15f - rh * 0.5f);
			// UpHeadStrRect
			UpHeadStrRect.set(UpHeadRect);
			UpHeadStrRect.left += w1;
			UpHeadStrRect.right = UpHeadStrRect.left + rh;
			// UpHeadRlxRect
			UpHeadRlxRect.set(UpHeadRect);
			UpHeadRlxRect.right -= w1;
			UpHeadRlxRect.left = UpHeadRlxRect.right - rh;
			// UpHeadNowRect
			final int w2 = Math.round(w1 + rh + rw * 0.025f);
			UpHeadNowRect.set(UpHeadRect);
			UpHeadNowRect.left += w2;
			UpHeadNowRect.right -= w2;
		}
		// UpBodyModRect, UpBodyUniRect, UpBodyGrpRect+
		{
			final int rw = UpBodyRect.width(), rh;
			// Insets the body 15% on each side. Mod is a square of side equal to the height at the
			// right end. Grp runs from halfway across the remaining width to 10% of that width
			// short of Mod; e.g. rw 600 gives Uni 90..510.
			final int w1 = Math.round(rw * 0.15f);
			UpBodyUniRect.set(UpBodyRect);
			UpBodyUniRect.left += w1;
			UpBodyUniRect.right -= w1;
			// UpBodyModRect
			rh = UpBodyUniRect.height();
			UpBodyModRect.set(UpBodyUniRect);
			UpBodyModRect.left = UpBodyModRect.right - rh;
			// Mod and Grp regions are added only outside unity mode; switching modes calls
			// Ctrl_InvalidateCommands so the regions are rebuilt.
			if (!mNowInUnityMode) {
				if (UiRoot.FindFast(this, Cmd_UpMod) == null) {
					UiRoot.Add(new RectF(UpBodyModRect), this, Cmd_UpMod);
				}
			}
			// UpBodyGrpRect
			final int w11 = UpBodyModRect.left - UpBodyUniRect.left;
			UpBodyGrpRect.set(UpBodyUniRect);
			UpBodyGrpRect.left += Math.round(w11 * 0.5f);
			UpBodyGrpRect.right = UpBodyModRect.left - Math.round(w11 * 0.1f);
			if (!mNowInUnityMode) {
				if (UiRoot.FindFast(this, Cmd_UpGrp) == null) {
					UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
				}
			}
		}
		if (!mNowInUnityMode) {
			Up_RenderHeadStr(c, p);
			Up_RenderHeadRlx(c, p);
			Up_RenderHeadNow(c, p, UiRoot, UiDown);
			Up_RenderBodyGrp(c, p);
			Up_RenderBodyUni(c, p);
			Up_RenderBodyMod(c, p);
		}
	}

	private void Up_RenderHeadStr(Canvas c, Paint p) {
		final Rect rc = UpHeadStrRect;
		int FillColor = Color.LTGRAY;
		if (mDoc.Cfg_AboveEnb) {
			FillColor = Color.RED;
			// While mExStep is 1 the colour blinks between full and lightened every 250 ms;
			// otherwise it stays lightened.
			if (mDoc.mExStep != 1) {
				FillColor = Utils.Lighten(FillColor);
			} else if (System.currentTimeMillis() % 500 < 250) {
				FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height() * 0.5f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "A", p);
	}

	private void Up_RenderHeadRlx(Canvas c, Paint p) {
		final Rect rc = UpHeadRlxRect;
		int FillColor = Color.LTGRAY;
		if (mDoc.Cfg_BelowEnb) {
			FillColor = Color.BLUE;
			if (mDoc.mExStep != 1) {
				FillColor = Utils.Lighten(FillColor);
			} else if (System.currentTimeMillis() % 500 < 250) {
				FillColor = Utils.Lighten(FillColor);
			}
		}
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height() * 0.5f);
		p.setColor(Color.WHITE);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "B", p);
	}

	private void Up_RenderHeadNow(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		final boolean Ctrling = (mDoc.mDragCmd == Cmd_UpAxis);
		final Rect rc = UpHeadNowRect;
		// Formats text such as "  Y : 12.3˚" for axis 1 and value 12.34.
		if (mDocTxt.Now_Val != mDoc.Now_Val
				|| mDocTxt.Cfg_Axis != mDoc.Cfg_Axis) {
			mDocTxt.Now_Val = mDoc.Now_Val;
			mDocTxt.Cfg_Axis = mDoc.Cfg_Axis;
			Now_ValStr = "  " + String.format("%s : %.1f", AxisNames[mDocTxt.Cfg_Axis], mDocTxt.Now_Val) + "˚";
		}
		final float
				MaxTextS = rc.height() * 0.5f,
				OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
		// Caps the shared static button text size at half this rect's height for this one button,
		// then restores the old value.
		ACtrlUtil.mButtonMaxTextSize = Math.min(MaxTextS, OldMaxTextS);
		ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd_UpAxis,
			rc.left, rc.top, rc.right, rc.bottom,
			Now_ValStr,
			Ctrling ? 1.0f : 0.0f,
			Ctrling ? Utils.Lighten(Utils.Lighten(Color.RED)) : ACtrlUtil.ButtonFlatColor,
			ACtrlUtil.ButtonShadowColor,
			ACtrlUtil.ButtonTextColor
		);
		ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;
	}

	private void Up_RenderBodyUni(Canvas c, Paint p) {
		final Rect rc = UpBodyUniRect;
		final Rect rc2 = UpBodyGrpRect;
		// OR-ing with 1 makes the tick width odd so the centre line (l+r-1)/2 sits on a whole
		// pixel; e.g. OvrW 56 gives 28|1 = 29.
		final int
				OvrW = rc2.left - rc.left, l = rc.left, r = l + (OvrW / 2 | 1),
				TextSpaceW = rc.left - UpBodyRect.left;
		final float TextX = (UpBodyRect.left + rc.left) * 0.5f;
		// Label size is limited by a third of the label column width and by a fifteenth of the
		// height.
		p.setTextSize(Math.min(TextSpaceW / 3.0f, rc.height() / 15.0f));
		p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? Color.RED : Color.DKGRAY);
		c.drawLine((l + r - 1) / 2, rc.top, (l + r - 1) / 2, rc.bottom - 1, p);
		final int NumGrids = StrGridAngles.length;
		for (int Grid = 0; Grid < NumGrids; ++Grid) {
			// Grid 0 is at the top and the last grid at bottom-1; e.g. top 0 and bottom 401 give y
			// = 0, 100, 200, 300, 400.
			final int y = rc.top + (rc.bottom - 1 - rc.top) * Grid / (NumGrids - 1);
			c.drawLine(l, y, r - 1, y, p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, StrGridAngles[Grid], p);
		}
	}

	private void Up_RenderBodyGrp(Canvas c, Paint p) {
		final Rect rc = UpBodyGrpRect;
		final int
				LineL = UpBodyUniRect.left,
				LineR = UpBodyModRect.left;
		Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Color.BLUE)), true, p);
		// Now
		int y = Math.round(rc.height() * (mDoc.Now_Val + 180f) / 360f);
		y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
		Utils.DrawRect(c, rc.left, y, rc.right, rc.bottom,
			Utils.Lighten(Color.RED), true, p);
		Utils.DrawRect(c, rc, Color.BLUE, false, p);
		// Above
		final int
				Thk, ThkHalf;
		// Keeps line thickness odd and at least 3 so it centres on y; e.g. height 500 gives 5, and
		// height 200 gives 2|1 = 3, raised to 3.
		Thk = Math.max(3, Math.round(rc.height() * 0.01f) | 1);
		ThkHalf = Thk / 2;
		if (mDoc.Cfg_AboveEnb || mDoc.mDragCmd == 10330001) {
			y = Math.round(rc.height() * (mDoc.Cfg_AboveVal + 180) / 360);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			// Threshold lines span from the scale's left edge to the dial, across both the scale
			// and the gauge.
			Utils.DrawRect(c, LineL, y - ThkHalf, LineR, y + ThkHalf + 1, Color.RED, true, p);
		}
		if (mDoc.Cfg_BelowEnb || mDoc.mDragCmd == 10330002) {
			y = Math.round(rc.height() * (mDoc.Cfg_BelowVal + 180) / 360);
			y = rc.bottom - Utils.ConstrainI(0, rc.height(), y);
			Utils.DrawRect(c, LineL, y - ThkHalf, LineR, y + ThkHalf + 1, Color.BLUE, true, p);
		}
	}

	private void Up_RenderBodyMod(Canvas c, Paint p) {
		final Rect rc = UpBodyModRect;
		final int rw = rc.width(), rh = rc.height();
		Utils.DrawRect(c, rc, Color.LTGRAY, true, p);
		final int
				MidX = rc.centerX(), MidY = rc.centerY(),
				Radius = Math.round(rw * 0.45f);
		final float x, y;
		{
			// Shows Angles for the next axis after Cfg_Axis as radians, 0 pointing up and growing
			// clockwise; e.g. π/2 puts the tip at (MidX+Radius, MidY).
			final int OriAxis = (mDoc.Cfg_Axis + 1) % 3;
			final float angle = mDoc.Angles[OriAxis];
			x = MidX + (float) Math.sin(angle) * Radius;
			y = MidY - (float) Math.cos(angle) * Radius;
		}
		p.setColor(Color.GRAY);
		c.drawLine(rc.left, MidY, rc.right - 1, MidY, p);
		c.drawLine(MidX, rc.top, MidX, rc.bottom - 1, p);
		p.setColor(Color.WHITE);
		{
			// The Paint is shared with other drawing, so its stroke width is restored afterwards.
			final float OStrokeW = p.getStrokeWidth();
			p.setStrokeWidth(rh * 0.05f);
			final int OFlags = p.getFlags();
			if ((OFlags & 0) != 0) {
				p.setFlags(OFlags | 0);
			}
			c.drawLine(MidX, MidY, x, y, p);
			if ((OFlags & 0) != 0) {
				p.setFlags(OFlags);
			}
			p.setStrokeWidth(OStrokeW);
		}
	}

	@Override boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
		if (Ctrl != this) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		{
			CheckNowInUnityMode();
			// Renderers read mDragCmd to highlight the control being dragged.
			mDoc.mDragCmd = Cmd;
			if (Evt == CmdDragEvent.Down) {
				if (mNowInUnityMode) {
					Up_UnityScrollDir = 0;
					System.arraycopy(mDoc.UnityCamMods, 0, Up_UnityCamModPrv, 0, 3);
				} else {
					mDocPrv.From(mDoc);
					mDragMoving = false;
				}
				return false;
			} else if (Evt == CmdDragEvent.Up || Evt == CmdDragEvent.Cancel) {
				// Up and Cancel both clear the drag command; Cancel also restores the snapshot
				// taken on Down.
				mDoc.mDragCmd = -1;
				if (Evt == CmdDragEvent.Cancel) {
					if (mNowInUnityMode) {
						System.arraycopy(Up_UnityCamModPrv, 0, mDoc.UnityCamMods, 0, 3);
					} else {
						mDoc.From(mDocPrv);
					}
					return false;
				}
				// Perm Check
				if (!AViewIdex.mUPlayer_HasPermission) return false;
				switch (Cmd) {
				case Cmd_UpUnity:
				case Cmd_UpGrp:
				case Cmd_UpMod: {
					ACtrl Root = Ctrl_GetRoot();
					if (Root instanceof AViewIdex) {
						final AViewIdex mView = (AViewIdex) Root;
						if (mNowInUnityMode) {
							// A tap with no scroll direction leaves unity mode, and a tap without
							// movement enters it; invalidating commands makes the next OnDraw
							// register the regions for the new mode.
							if (Up_UnityScrollDir == 0) {
								mView.mUnityFragDiag = null;
								Ctrl_InvalidateCommands();
							}
						} else {
							if (!mDragMoving) {
								mView.mUnityFragDiag = this;
								Ctrl_InvalidateCommands();
							}
						}
					}
				}
				default:
					break;
				}
				return false;
			} else if (Evt == CmdDragEvent.Move) {
				if (mNowInUnityMode) {
					switch (Cmd) {
					case Cmd_UpUnity:
						// Thresholds scale with mUiScale, so they cover the same physical distance
						// at any UI scale.
						final float
								CheckDist = mWindow.mUiScale * 10,
								RotateDist = mWindow.mUiScale * 2,
								ScaleDist = mWindow.mUiScale * 250;
						final float DeltaX = DragEnd.x - DragBeg.x, DeltaY = DragEnd.y - DragBeg.y;
						// Up_UnityScrollDir
						if (Up_UnityScrollDir == 0) {
							if (Math.abs(DeltaX) >= CheckDist) {
								Up_UnityScrollDir = 1;
							}
							if (Math.abs(DeltaY) >= CheckDist) {
								Up_UnityScrollDir = 2;
							}
						}
						// For Rotate / Scale
						final Rect rc = UpUnityRect;
						final int
								rw = rc.width(), rh = rc.height(),
								ScaleCtrlBorder = Math.min(rw, rh) * 1 / 5,
								CenL = rc.left + ScaleCtrlBorder, CenR = rc.right - ScaleCtrlBorder,
								CenT = rc.top + ScaleCtrlBorder, CenB = rc.bottom - ScaleCtrlBorder;
						final boolean ForRotate = (DragBeg.x >= CenL && DragBeg.x < CenR && DragBeg.y >= CenT && DragBeg.y < CenB);
						if (ForRotate) {
							if (Up_UnityScrollDir != 0) {
								// With mUiScale 1, a 40 px drag to the right adds 20 to
								// UnityCamMods[0] over its value at Down.
								mDoc.UnityCamMods[0] = Up_UnityCamModPrv[0] + DeltaX / RotateDist;
								mDoc.UnityCamMods[1] = Up_UnityCamModPrv[1] + DeltaY / RotateDist;
							}
						} else {
							if (Up_UnityScrollDir != 0) {
								float DeltaU;
								if (Up_UnityScrollDir == 1) {
									DeltaU = -DeltaX;
								} else {
									DeltaU = DeltaY;
								}
								// A drag left or down grows the value; e.g. ScaleDist 250 and
								// DeltaY 125 multiply it by 1.5, and DeltaY -250 gives 0, which is
								// raised to 0.1.
								mDoc.UnityCamMods[2] = Up_UnityCamModPrv[2] * (1.0f + DeltaU / ScaleDist);
								if (mDoc.UnityCamMods[2] < 0.1f) {
									mDoc.UnityCamMods[2] = 0.1f;
								}
							}
						}
						break;
					}
					return false;
				}
				int DeltaX, DeltaY;
				DeltaX = DragEnd.x - DragBeg.x;
				DeltaY = DragEnd.y - DragBeg.y;
				// Outside unity mode, a move sets mDragMoving once the larger of |dx| and |dy|
				// reaches 10*mUiScale, and mDragHorz records which one; after that, Up does not
				// enter unity mode.
				if (!mDragMoving) {
					final float
							AbsX = Math.abs(DeltaX), AbsY = Math.abs(DeltaY),
							Allow = mWindow.mUiScale * 10.0f;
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
			}
		}
		return false;
	}

}
