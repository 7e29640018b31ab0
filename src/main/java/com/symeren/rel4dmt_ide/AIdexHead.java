/*
 * Draws and handles the header bar of the main view, which has two presentations: with the 2EM
 * skin on it delegates to APageEmgx's tool panel using buttons registered once in OnLayoutBegin,
 * otherwise it draws three side-by-side groups (build name, version and user on the left, mode
 * buttons in the centre, mode-specific controls on the right). Taps reach OnCommand: ids below
 * Cmd_ModeMgmt are fixed actions, ids from Cmd_ModeMgmt select a mode by offset, and the rest
 * start or stop recording, cycle the start delay or toggle range analysis. Mode, running, logging,
 * delay, range and skin state live in static AIdex fields that OnDraw reads every frame.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;

import java.util.ArrayList;
import java.util.HashMap;

class AIdexHead extends ACtrl
{
	/**
	 * Mode commands are Cmd_ModeMgmt plus the mode index, so OnCommand recovers the mode as CtrlId
	 * - Cmd_ModeMgmt and DrawCGroup builds ids the same way; ModeNames must keep this order.
	 */
	static final int Cmd_ModeMgmt = 50000;
	static final int Cmd_ModeTest = 50001;
	static final int Cmd_ModeAnal = 50002;
	static final int Cmd_ModeExer = 50003;
	static final int Cmd_ModeEmgx = 50004;

	/**
	 * These give NewMode 10 to 12 in OnCommand, which reaches the command switch unless it equals
	 * AIdex.mMode.
	 */
	static final int Cmd_Start = 50010;
	static final int Cmd_Delay1 = 50011;
	static final int Cmd_RangeMode = 50012;

	static final int NumPanes = AIdex.NumPanes;
	static final String ModeNames[] = {"Management", "Measurement", "Analysis", "Exercise", "2EM"};

	/**
	 * Inner margins, 5% of the left group's size (at least 1 pixel), computed in OnDraw and shared
	 * by all three group painters.
	 */
	int mCmnMrgW;
	int mCmnMrgH;
	/**
	 * Width of one centre mode button, written by DrawCGroup and read by DrawRGroup to size its
	 * single centred button.
	 */
	int mCmnBtnW;

	AViewIdex mView;

	AIdexHead(MainActivity Activity, AViewIdex _View)
	{
		super(Activity, 100000);
		mView = _View;
	}

	/**
	 * Normal and active button images, loaded at the start of each non-2EM OnDraw and cleared at
	 * its end, so they are only valid during drawing.
	 */
	private Bitmap _commonButton1;
	private Bitmap _commonButton2;

	//
	// --------------------------------------------------------------------------------------------------------------------
	// OnCreate - Called by Activity.
	// --------------------------------------------------------------------------------------------------------------------
	//
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}

	/**
	 * Delay value whose label was last built; it starts at a value the delay command never
	 * produces, since that command cycles -3 to 10.
	 */
	private int RG_Delay1Val = -32767;
	private String RG_Delay1Str;

	/**
	 * Range mode of the cached label as 0 or 1; -1 matches neither, so the first Analysis draw
	 * always builds RG_RangeModeStr.
	 */
	private int RG_RangeModeVal = -1;
	private String RG_RangeModeStr;

	//
	// --------------------------------------------------------------------------------------------------------------------
	// OnLayoutBegin - Return true when layout initialization is succeeded.
	// --------------------------------------------------------------------------------------------------------------------
	//
	@Override
	boolean OnLayoutBegin(boolean FirstLayout)
	{
		if (!super.OnLayoutBegin(FirstLayout)) return false;

		// The first layout pass reports failure; button registration happens on a later pass, and
		// only while the map is still empty.
		if (FirstLayout) return false;

		// Register buttons
		if (mRegisteredButtons.size()==0)
		{
			// Determine size of certain object
			APageEmgx.LayoutBasic(ww, wh);
			// Add if the related user interface is not added yet
			APageEmgx.DoRegisterBasicButtons(this, mRegisteredButtons);
		}

		return true;
	}

	/**
	 * Removes floating gasks and enters Analysis mode; index 0 passes layout source 1, any other
	 * index passes 2.
	 */
	void OnSelectAnalysisLayout(int Index)
	{
		int LayoutFrom;
		if (Index == 0)
			LayoutFrom = 1;
		else
			LayoutFrom = 2;
		mView.mBody.DestroyFloatingGasks();
		mView.ChangeMode(AIdex.Anal, LayoutFrom, true);
	}

	/**
	 * Only commands whose source is this control are handled here; every one of them returns true,
	 * even ids no case matches.
	 */
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId)
	{
		if (Ctrl != this)
			return super.OnCommand(Ctrl, CtrlId);

		if (CtrlId < Cmd_ModeMgmt)
		{
			switch (CtrlId)
			{
			case 0:
				return true;

			// Ids 1 to 6 are kept in APageEmgx.mReservedCmd and the view switches to 2EM mode;
			// with no user path selected the tap does nothing.
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				// Reserve the command and switch to 2EM mode
				if (ADocx.UserPath == null)
					return true;
				APageEmgx.mReservedCmd = CtrlId;
				mView.mBody.DestroyFloatingGasks();
				mView.ChangeMode(AIdex.Emgx);
				return true;

			case 7:
				// Turning the skin off here holds until OnDraw sees Emgx mode again; the command
				// set is invalidated because the header's buttons change.
				AIdex.is2emSkin = false;
				Ctrl_InvalidateCommands();
				return true;

			case 8:
				UiUtil.OpenUrl(mActivity, "http://www.vendor.example/dataroom1.php");
				return true;

			case 9:
				mActivity.FinishActivity();
				return true;
			}
		}

		// Example: Cmd_ModeAnal 50002 gives 2, Cmd_Start 50010 gives 10.
		int NewMode = CtrlId - Cmd_ModeMgmt;
		// Tapping the active mode again never switches; in Idex builds for Measurement, Analysis
		// or Exercise it opens a layout dialog instead.
		if (NewMode == AIdex.mMode)
		{
			// Selecting the current mode again opens the layout options
			if (Config.IdexBuild && AIdex.IsModeOfAny(AIdex.Test, AIdex.Anal, AIdex.Exer))
			{
				final ArrayList<String> Items = new ArrayList<String>();
				Items.add("Default");
				Items.add("Empty");
				Items.add("Synchronization (Current: " + (AIdex.mTimeSyncEnable ? "Enabled" : "Disabled") + ")");
				mActivity.SelectDialog("Layout options", Items, 1, new SelectDialog.OnSelectListener(){
					@Override
					public void onSelect(int Index, String Item)
					{
						// Layout changes run under mWindow.mRenderLocker so they are serialized
						// with other code that holds the same lock.
						synchronized (mWindow.mRenderLocker)
						{
							switch (Index)
							{
							case 0: OnResetLayout(); break;
							case 1: OnClearLayout(); break;
							case 2: OnSetTimeSyncEnable(!AIdex.mTimeSyncEnable); break;
							}
						}
					}
				}, mActivity.SelectDialogOnCancelDummy);
			}
			return true;
		}

		switch (CtrlId)
		{
		case Cmd_ModeMgmt:
		case Cmd_ModeTest:
		case Cmd_ModeExer:
		case Cmd_ModeEmgx:
			mView.mBody.DestroyFloatingGasks();
			mView.ChangeMode(NewMode);
			break;

		case Cmd_ModeAnal:
			// Analysis goes through OnSelectAnalysisLayout so it gets layout source 1.
			OnSelectAnalysisLayout(0);
			break;

		case Cmd_Start:
			if (AIdex.IsMode(AIdex.Test))
			{
				// State is captured at tap time. By label: READY (idle) makes one call with false;
				// GO (running, not logging) makes one call with false whose completion posts a
				// second call with logging on; STOP (logging) makes one call with true.
				final boolean _Running = AIdex.mRunning;
				final boolean _Logging = AIdex.mLogging;

				mView.App_StartStopEx(null, _Logging, new Runnable() {
					@Override public void run()
					{
						if (_Running && !_Logging)
							mHandler.post(new Runnable() {
								@Override public void run() {
									AIdex.mLogging = true;
									mView.App_StartStopEx(null, false, null);
								}
							});
					}
				});
			}
			else
			{
				// Outside Measurement mode, starting from idle always turns logging on first.
				if (!AIdex.mRunning) AIdex.mLogging = true;
				mView.App_StartStopEx(null, true, null);
			}
			break;

		case Cmd_Delay1:
			// Cycles 0 to 10, then 10 wraps to -3, -2, -1 and back to 0; the negative values
			// select the random ranges labelled in DrawRGroup.
			AIdex.mTestDelay1++;
			if (AIdex.mTestDelay1>10) AIdex.mTestDelay1 = -3;
			break;

		case Cmd_RangeMode:
			AIdex.mRangeMode = !AIdex.mRangeMode;
			AViewIdex.This.App_OnSwitchRangeMode();
			break;
		}

		return true;
	}

	void OnResetLayout()
	{
		mView.ResetLayout();
	}

	void OnClearLayout()
	{
		mView.ClearLayout();
	}

	void OnSetTimeSyncEnable(boolean Enable)
	{
		mView.App_SetTimeSyncEnable(Enable);
	}

	private HashMap<String, APageEmgx.ButtonDefine> mRegisteredButtons = new HashMap<>();

	private void DrawButton(Canvas c, Paint p, UiSet UiRoot, int l, int t, int r, int b, int FillColor, int LineColor, int TextColor, String Text, int Cmd)
	{
		// The button is drawn pressed while mView.UiDown holds this command; FillColor 0 selects
		// ACtrlUtil.ButtonFlatColor.
		ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, l, t, r, b, Text,
			Ctrl_IsUi(mView.UiDown, this, Cmd, true) ? 1 : 0,
			FillColor != 0 ? FillColor : ACtrlUtil.ButtonFlatColor, ACtrlUtil.ButtonShadowColor, TextColor);
	}

	private String _VersionText;

	/**
	 * Splits the inset rectangle at its vertical middle m: the top half shows the build name in
	 * the left 2/5 and the version in the rest, the bottom half shows user info. Example: l=10,
	 * r=260 gives ProgR=10+250*2/5=110.
	 */
	private void DrawLGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc)
	{
		int MrgW = mCmnMrgW;
		int MrgH = mCmnMrgH;
		int l = rc.left + MrgW;
		int r = rc.right - MrgW;
		int t = rc.top + MrgH;
		int b = rc.bottom - MrgH;
		int m = (t+b)/2;
		int h = m - t;
		final float centerX = (l+r) * 0.5f;

		final float h0 = rc.width() / 6.0f;
		final float h1 = h * 0.9f;
		final float fh = Math.min(h0, h1);

		String ProgText;
		if (Config.IdexBuild)
			ProgText = "4D-MT";
		else if (Config.PrivHeal)
			ProgText = "HEALNIX";
		else
			ProgText = "4D-MT-P";

		int ProgL = l;
		int ProgR = l + (r - l) * 2 / 5;
		int VersL = ProgR;
		int VersR = r;
		ACtrlUtil.Button(c, p, ProgL, t, ProgR, m, ProgText, 0, 0, 0, Color.BLACK);

		// The version string is fetched once and reused on later frames.
		if (_VersionText == null)
			_VersionText = AViewIdexLogo.GetVersionString(mActivity);
		ACtrlUtil.Button(c, p, VersL, t, VersR, m, _VersionText, 0, 0, 0, Color.BLACK);

		// Horizontal line
		p.setColor(Color.LTGRAY);
		c.drawLine(l, m-1, r, m-1, p);
		p.setColor(Color.BLACK);
		AIdex.DrawUserInfo(c, p, l, r, m, b, Color.DKGRAY);
	}

	/**
	 * Measurement gets a delay button and a start button, Exercise a centred start/stop, Analysis
	 * a centred range toggle; other modes draw nothing here.
	 */
	private void DrawRGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc)
	{
		int MrgH = mCmnMrgH;

		if (AIdex.IsMode(AIdex.Test))
		{
			int t = rc.top + MrgH;
			int b = rc.bottom - MrgH;

			// Each button is 95% of a third of the width, placed in the first two of three slots
			// by Utils.StepWithSize, leaving the third empty.
			int w = rc.width() / 3;
			int wb = Math.round(w * 0.95f);
			for (int i=0; i<2; i++)
			{
				int l = rc.left + Utils.StepWithSize(rc.width(), wb, i, 3, false);
				int r = l + wb;

				int CmdId;
				String BtnName;
				int TextColor;

				if (i==0)
				{
					// Delay
					CmdId = Cmd_Delay1;
					// The label is rebuilt only when the delay changes. Example: 5 shows 5s, -3
					// random 3~6s, -2 random 4~8s, -1 random 5~10s.
					if (RG_Delay1Val != AIdex.mTestDelay1)
					{
						RG_Delay1Val = AIdex.mTestDelay1;
						String Title = "Start wait";
						String Value;
						if (AIdex.mTestDelay1 >= 0)
							Value = RG_Delay1Val + "s";
						else if (AIdex.mTestDelay1 <= -3)
							Value = "random 3~6s";
						else if (AIdex.mTestDelay1 == -2)
							Value = "random 4~8s";
						else
							Value = "random 5~10s";
						RG_Delay1Str = Title + "\r\n" + Value;
					}
					BtnName = RG_Delay1Str;
					TextColor = Color.BLACK;
				}
				else
				{
					// Start button
					CmdId = Cmd_Start;
					// READY when idle, GO while running without logging, STOP while logging; red
					// text marks logging.
					BtnName = !AIdex.mRunning ? "READY" : !AIdex.mLogging ? "GO" : "STOP";
					TextColor = AIdex.mLogging ? Color.RED : Color.BLACK;
				}

				UiUtil.DrawTextButton(c, p, this, UiRoot, CmdId, l, t, r, b, BtnName, TextColor, 0, Ctrl_IsUi(UiDown, this, CmdId, true) ? _commonButton2 : _commonButton1);
			}
		}
		else if (AIdex.IsMode(AIdex.Exer))
		{
			// Start button
			int l = rc.left + (rc.width() - mCmnBtnW) / 2;
			int r = l + mCmnBtnW;
			int t = rc.top + MrgH;
			int b = rc.bottom - MrgH;
			int CmdId = Cmd_Start;
			String BtnText = !AIdex.mRunning ? "GO" : "STOP";
			int TextColor = Color.BLACK;
			// Here the active image means running, not pressed.
			boolean IsActive = AIdex.mRunning;
			if (IsActive)
				TextColor = Color.RED;
			UiUtil.DrawTextButton(c, p, this, UiRoot, CmdId, l, t, r, b, BtnText, TextColor, 0, IsActive ? _commonButton2 : _commonButton1);
		}
		else if (AIdex.IsMode(AIdex.Anal))
		{
			// Range/Point toggle
			int l = rc.left + (rc.width() - mCmnBtnW) / 2;
			int r = l + mCmnBtnW;
			int t = rc.top + MrgH;
			int b = rc.bottom - MrgH;
			int CmdId = Cmd_RangeMode;
			int TextColor = Color.BLACK;
			boolean IsActive = AIdex.mRangeMode;
			// The label is rebuilt only when the toggle flips.
			if (RG_RangeModeVal != (AIdex.mRangeMode?1:0))
			{
				RG_RangeModeVal = AIdex.mRangeMode ? 1 : 0;
				RG_RangeModeStr = "Analysis mode\n" + (AIdex.mRangeMode ? "Range" : "Point");
			}
			if (IsActive)
				TextColor = Color.RED;
			UiUtil.DrawTextButton(c, p, this, UiRoot, CmdId, l, t, r, b, RG_RangeModeStr, TextColor, 0, IsActive ? _commonButton2 : _commonButton1);
		}
	}

	/**
	 * With no user path it draws an offline notice. Idex builds show five mode buttons at 18%
	 * width each; other builds show three at 31%, with slot 2 mapped to Exercise (index 3).
	 */
	private void DrawCGroup(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, Rect rc)
	{
		int rw = rc.width();
		int w = rw;
		int MrgH = mCmnMrgH;
		int ButtW =  Math.round(w * (Config.IdexBuild ? 0.18f : 0.31f));
		// Stored even when offline, because DrawRGroup sizes its centred button from it.
		mCmnBtnW = ButtW;

		int t = rc.top + MrgH;
		int b = rc.bottom - MrgH;
		int z;
		int ButtIndex;

		if (ADocx.UserPath == null)
		{
			// Offline
			p.setColor(Color.GRAY);
			Utils.DrawTextSingle(c, rc.centerX(), (t+b)*0.5f, Gravity.CENTER, "Offline (Select user)", p);
		}
		else
		{
			int NumItems = Config.IdexBuild ? 5 : 3;

			for (int i=0; i<NumItems; i++)
			{
				ButtIndex = Config.IdexBuild ? i : ( (i==2) ? 3 : i );
				// The id encodes the mode index, so OnCommand's NewMode equals ButtIndex.
				int CmdId = ButtIndex + Cmd_ModeMgmt;
				boolean IsActive = AIdex.IsMode(ButtIndex);
				int l = rc.left + Utils.StepWithSize(w, ButtW, i, NumItems, false);
				int r = l + ButtW;
				UiUtil.DrawTextButton(c, p, this, UiRoot, CmdId, l, t, r, b, ModeNames[ButtIndex], IsActive ? Color.BLACK : Color.GRAY, 0, IsActive ? _commonButton2 : _commonButton1);
			}

			// Marks the active mode after Management with a glyph 7/8 across its button; the slot
			// equals the mode because Idex builds map slots directly. Example: l=100, ButtW=80
			// gives z=100+80*7/8=170.
			if (Config.IdexBuild && AIdex.mMode > AIdex.Mgmt)
			{
				// Show on selected one only
				ButtIndex = AIdex.mMode;
				int l = rc.left + Utils.StepWithSize(w, ButtW, ButtIndex, NumItems, false);
				int r = l + ButtW;
				z = r - l;
				z *= 7;
				z /= 8;
				z += l;
				p.setTextSize((b-t)*0.25f);
				p.setColor(Color.BLACK);
				Utils.DrawTextSingle(c, z, (t+b)*0.5f, Gravity.CENTER, "\u25BC", p);
			}
		}
	}

	/**
	 * Reused on every frame rather than allocated during drawing.
	 */
	private final Rect mRectLGroup = new Rect();
	private final Rect mRectRGroup = new Rect();
	private final Rect mRectCGroup = new Rect();
	//
	// --------------------------------------------------------------------------------------------------------------------
	// OnDraw
	// --------------------------------------------------------------------------------------------------------------------
	//
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		// Entering 2EM turns the skin on, other modes except Management turn it off, and
		// Management keeps the last setting; each change invalidates commands.
		if (AIdex.mMode == AIdex.Emgx)
		{
			if (!AIdex.is2emSkin)
			{
				AIdex.is2emSkin = true;
				Ctrl_InvalidateCommands();
			}
		}
		else if (AIdex.mMode != AIdex.Mgmt)
		{
			if (AIdex.is2emSkin)
			{
				AIdex.is2emSkin = false;
				Ctrl_InvalidateCommands();
			}
		}

		// The 2EM skin draws the shared tool panel instead and releases the two normal-skin images
		// by key.
		if (AIdex.is2emSkin)
		{
			APageEmgx.V2_DrawMainToolPanel(this, mRegisteredButtons, c, p, UiRoot, UiDown, 10, 0);
			PopAutoRes("idexHeadCommonButton1");
			PopAutoRes("idexHeadCommonButton2");
			return;
		}

		// Images are square, 15% of wh per side.
		int commonButtonImageSizeX = Math.round(wh * 0.15f);
		int commonButtonImageSizeY = Math.round(wh * 0.15f);
		_commonButton1 = APageEmgx.GetImage(this, "idexHeadCommonButton1", "emgx/tool/empty", commonButtonImageSizeX, commonButtonImageSizeY);
		_commonButton2 = APageEmgx.GetImage(this, "idexHeadCommonButton2", "emgx/tool/empty_a", commonButtonImageSizeX, commonButtonImageSizeY);

		Rect rc = mCtrlRectOut; 
		int rw = rc.width();
		int rh = rc.height();
		// Outer margins are 0.5% of width (at least 3) and 1.5% of height (at least 2).
		int MrgW = Math.max(3, Math.round(rw * 0.005f));
		int MrgH = Math.max(2, Math.round(rh * 0.015f));
		// The centre gets half the width and the sides split the rest. Example: rw=1000 gives left
		// 0 to 250, centre 250 to 750, right 750 to 1000 from rc.left.
		int CenW = Math.round(rw * 0.5f);
		mRectLGroup.set(rc);
		mRectLGroup.left = rc.left;
		mRectLGroup.right = mRectLGroup.left + (rw - CenW)/2;
		mRectCGroup.set(rc);
		mRectCGroup.left = mRectLGroup.right;
		mRectCGroup.right = mRectCGroup.left + CenW;
		mRectRGroup.set(rc);
		mRectRGroup.left = mRectCGroup.right;
		mRectRGroup.right = rc.right;

		mCmnMrgW = Math.max(1, Math.round(mRectLGroup.width() * 0.05f));
		mCmnMrgH = Math.max(1, Math.round(mRectLGroup.height() * 0.05f));

		// Insets come after the common margins are measured; the centre group is drawn before the
		// right group because it sets mCmnBtnW.
		mRectLGroup.inset(MrgW, MrgH);
		mRectCGroup.inset(MrgW, MrgH);
		mRectRGroup.inset(MrgW, MrgH);

		// Draw center group.
		DrawCGroup(c, p, UiRoot, UiDown, mRectCGroup);

		// Draw left group.
		DrawLGroup(c, p, UiRoot, UiDown, mRectLGroup);

		// Draw right group.
		if (AIdex.IsMode(AIdex.Test))
		{
			// Measurement mode gets a light grey panel behind the right group, covering the area
			// before inset: square with SlickUi, rounded otherwise.
			final float radius = mRectRGroup.height() * 0.05f;
			if (ACtrlUtil.SlickUi)
			{
				Utils.DrawRect(c, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right+MrgW, mRectRGroup.bottom+MrgH, Color.LTGRAY, true, p);
			}
			else
			{
				Utils.DrawRound(c, mRectRGroup.left - MrgW, mRectRGroup.top - MrgH, mRectRGroup.right+MrgW, mRectRGroup.bottom+MrgH, radius, Color.LTGRAY, true, p);
			}
		}
		DrawRGroup(c, p, UiRoot, UiDown, mRectRGroup);

		// Release
		_commonButton1 = null;
		_commonButton2 = null;
	}
}
