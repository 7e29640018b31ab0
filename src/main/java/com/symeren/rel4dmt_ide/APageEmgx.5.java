package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import java.util.HashMap;

class APageEmgx extends ACtrl 
{
	/**
	 * MaxNumMainLane is 4. _uBattPercents and _emgHardNames hold exactly 4 entries and are indexed
	 * by lane, so they must grow with it.
	 */
	final static int NumDevsMax 	= Math.min(8, 8);
	final static int MaxNumMainLane = NumDevsMax / 2;
	
	/** Layout元素位置 */
	private static int 	PageL;
	static int 			ToolB;
	/** 工具面板大格子, 小格子, 截面, 实时时间 */
	static final Rect	lToolGrid = new Rect(), lMiniGrid = new Rect(), lSect = new Rect();
	static final Rect 	lTime = new Rect();
	/** 框选曲线条的各个窗口矩形 */
	static final Rect[] lGrphs = new Rect[NumDevsMax];
	
	static final String[] mToolMvicNames = { "MVIC 1", "MVIC 2", "MVIC 3" };
	static final String[] mGrpModeNames = { "BPF", "RMS", "FFT", "%MVIC", "\u0394%MVIC", "\u0394RMS" };

	final EmgxInfo[]	mInfos = new EmgxInfo[NumDevsMax];
	int				mMode = 0;
	int				mToolMode = 11;

	/** MVIC开始时刻 */
	final long mMvicGoMillis[] = new long[3]; 

	/** Time line Scroll */
	final UiTimeScroll uiTimeScroll = new UiTimeScroll();
	/** Range Picker */
	final UiRangePicker uiRangePicker = new UiRangePicker();
	/** Select Picker */
	final UiSelectPicker uiSelectPicker = new UiSelectPicker();
	/** Time Window Drag */
	final UiTimeWindow uiTimeWindow = new UiTimeWindow();
	
	private int Up_CtrlDir;		// 0: None / 1: H-Track / 2 V-Track
	private int mUiCtrlDevice = -1;
	private int mExerCfgAboveVal = 20;
	private int mExerCfgKeepTime = 10;
	private int mExerCfgBelowVal = 50;
	private int mExerCfgRpt = 1;
	private int mExerCfgDel = 1;
	private int mImbalGrpMode = 4;

	private static final Rect UnitRect = new Rect(0, 0, 1, 1);
	
	AViewIdex mView = AViewIdex.This;
	private HashMap<String, ButtonDefine> mRegisteredButtons = new HashMap<String, ButtonDefine>();
	
	private MainLaneInfo mMainLaneInfos[] = new MainLaneInfo[MaxNumMainLane]; 

	/** 缓存的显示文本 */
	private final AUiValue[] _uBattPercents = { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };
	private final AUiValue _uExerAbove = new AUiValue();
	private final AUiValue _uExerBelow = new AUiValue();
	private final AUiValue _uExerHoldTime = new AUiValue();
	private final AUiValue _uExerRepeat = new AUiValue();
	private final AUiValue _uExerInterval = new AUiValue();
	
	static class ButtonDefine
	{
		String mKey;
		int mCmd;
		float mAncX;
		float mAncY;
		int mPosX;
		int mPosY;
		int mSizeX;
		int mSizeY;
		ButtonImageSpec mImageNormalSpec = new ButtonImageSpec();
		ButtonImageSpec mImageActiveSpec = new ButtonImageSpec();
	}
	
	private int Up_CtrlCmd = -1;
	
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) 
	{
		if (Ctrl != this)
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		
		// 300+D: 曲线窗口, 30: 截面选择, 40: 时间窗口
		boolean IsGrph = Cmd >= 300 && Cmd < (300 + NumDevsMax);
		// Non-graph commands use device 0, so the section and time-window pickers always work on
		// device 0's document.
		int D = (IsGrph) ? (Cmd - 300) : 0;
		EmgRecx recx = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		
		// Commands other than graph, section or time window get a 1×1 placeholder rectangle.
		Rect rc = (IsGrph) ? lGrphs[D] : (Cmd == 30) ? lSect : (Cmd == 40) ? lTime : UnitRect;
		// These are set on every event and cleared again on Up or Cancel, so they mark only an
		// active drag.
		Up_CtrlCmd = Cmd; mUiCtrlDevice = (IsGrph) ? D : -1;
		
		if (Evt == ACtrl.CmdDragEvent.Down)
		{
			if (IsGrph) {
				Up_CtrlDir = 0;
			}
			else if (Cmd == 30) {
				if (AIdex.mRangeMode) {
					uiRangePicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
				}
				else {
					uiSelectPicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
				}
			}
			else if (Cmd == 40) {
				uiTimeWindow.OnEnter(rc, mDoc, DragBeg, DragEnd);
			}
		}
		else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) 
		{
			Up_CtrlCmd = -1; mUiCtrlDevice = -1;
			if (IsGrph) {
				// A drag that never crossed the direction threshold counts as a tap and advances
				// the graph mode.
				if (Up_CtrlDir == 0) {
					// A tap in mode 3 toggles the shared imbalance mode instead of this device's
					// mode. The mask maps any value into 4..5, so 6 becomes (3 & 1) + 4 = 5.
					if (mMode == 3) {
						// 4->5 / 5->4
						mImbalGrpMode = ((mImbalGrpMode - 4 + 1) & 1) + 4;
					}
					else {
						int GrpMode = mInfos[D].GrpMode;
						// Cycles the graph mode 0 → 1 → 3 → 0 and always skips 2 (FFT). Mode 3
						// (%MVIC) is accepted only when mMode is 0, so outside mode 0 the cycle is
						// just 0 ↔ 1. For example, from 1 with mMode 1 it goes 1 → 2 → 3, is
						// rejected, and wraps to 0. The loop always ends because 0 and 1 are never
						// rejected.
						do {
							GrpMode = (GrpMode + 1) % 4;
							if (GrpMode == 2) 
								GrpMode = (GrpMode + 1) % 4;
						} while (GrpMode == 3 && mMode != 0);
						mInfos[D].GrpMode = GrpMode;
					}
				}
				else if (Up_CtrlDir == 1) {
					uiTimeScroll.OnLeave(DragBeg, DragEnd);
				}
			}
			else if (Cmd == 30) {
				if (AIdex.mRangeMode) {
					uiRangePicker.OnLeave(DragBeg, DragEnd);
				}
				else {
					uiSelectPicker.OnLeave(DragBeg, DragEnd);
				}
				
				 // Every device's range statistics are reset, not only those of device 0, whose
				 // document the picker edited.
				 for (int i = 0; i < NumDevsMax; i++) {
						mView.mEmgTest[i].RngStats_ResetStats();
					}
			}
			else if (Cmd == 40) {
				uiTimeWindow.OnLeave(DragBeg, DragEnd);
			}
		}
		else if (Evt == ACtrl.CmdDragEvent.Move)
		{
			if (IsGrph) {
				float DeltaH = DragEnd.x - DragBeg.x, DeltaV = DragEnd.y - DragBeg.y;
				if (Up_CtrlDir == 0) {
					// The direction threshold scales with the UI; at mUiScale 2 a drag must move
					// 20 px on one axis before it is classified.
					float DetectDelta = mWindow.mUiScale * 10.0f;
					int DetectBits = 0;
					if (Math.abs(DeltaH) >= DetectDelta) DetectBits |= 0x01;
					if (Math.abs(DeltaV) >= DetectDelta) DetectBits |= 0x02;
					if (DetectBits != 0) {
						if (DetectBits == 1) {
							Up_CtrlDir = 1;			// 水平
						}
						else if (DetectBits == 2) {
							Up_CtrlDir = 2;			// 垂直
						}
						else {
							// When both axes pass the threshold, the larger movement wins, and a
							// tie goes horizontal.
							Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV)) ? 1 : 2;
						}
					}
				}

				if (Up_CtrlDir != 0) {
					if (Up_CtrlDir == 1) {
						// The time scroll starts lazily on the first horizontal move. Vertical
						// drags are classified but start no control here.
						if (!uiTimeScroll.Controlling)
							uiTimeScroll.OnEnter(rc, mDoc, DragBeg, DragEnd);
						uiTimeScroll.OnMove(DragBeg, DragEnd);
					}
				}
			} else if (Cmd == 30) {
				if (AIdex.mRangeMode) {
					uiRangePicker.OnMove(DragBeg, DragEnd);
				}
				else {
					uiSelectPicker.OnMove(DragBeg, DragEnd);
				}
			} else if (Cmd == 40) {
				uiTimeWindow.OnMove(DragBeg, DragEnd);
			}
		}
		
		// Always returns false for this control's own commands.
		return false;
	}

	private int GetUiDownId(UiSet UiDown) {
		if (UiDown == null || UiDown.Ctrl != this) return -1;
		return UiDown.CtrlId;
	}
	/**
	 * Adds an opaque alpha byte, so 0xeaeaea becomes 0xffeaeaea. The argument must stay within
	 * 0..0xffffff.
	 */
	static int HtmlColor(int rrggbb) { return -0x1000000 + rrggbb; }
	
	private int GetDeviceIconIndex(int D) {
		int IDD = 256 + D;
		int H_IDD = BlueInfo.GetHardwareIdd(IDD);
		int H = H_IDD - 256;
		BlueInfo B = mActivity.BT_GetInfo(H_IDD);
		Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
		int IconIndex = 0;
		// Icon index into _emgConnIconPaths: 0 disconnected, 1 connecting, 2 connected but not
		// running (also when no device object exists), 3 receiving data, 4 running with no data
		// for 1500 ms or more.
		if (B.Connected) {
			boolean Running = false; long RecentMs = 0;
			if (Dev != null) {
				Running   = Dev.mRunning;
				RecentMs  = Dev.RecentDataMs;
			}
			if (Running == false) {
				IconIndex = 2;
			}
			else if (System.currentTimeMillis() - RecentMs >= 1500) {
				IconIndex = 4;
			}
			else {
				IconIndex = 3;
			}
		}
		else if (B.InProgress) {
			IconIndex = 1;
		}
		else {
			IconIndex = 0;
		}
		
		return IconIndex;
	}
	
	/*
	 * V2 - Draw
	 */
	public static void V2_DrawMainToolPanel(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, int mToolMode, int mMode) 
	{
		int UiDownId = (UiDown == null || UiDown.Ctrl != ctrl) ? -1 : UiDown.CtrlId;
		Rect rc = lToolGrid; 
		Utils.DrawRect(c, rc, HtmlColor(0xeaeaea), true, p);
		// The bottom border is at least 1 px even when the scaled width rounds down to 0.
		Utils.DrawRect(c, rc.left, rc.bottom - Math.max(1, xPels(2)), rc.right, rc.bottom, HtmlColor(0x999999), true, p);

		Bitmap title1 = GetImage(ctrl, null, "emgx/tool/title_1");
		Bitmap title2 = GetImage(ctrl, null, "emgx/tool/title_2");
		Utils.DrawBitmap(c, title1, p, PageL + xPels(19), ToolB - xPels(15), 32);
		Utils.DrawBitmap(c, title2, p, PageL + xPels(19), 0, 0);

		// A failure while reading the user info stops both the name and the birth date from being
		// drawn.
		try {
			String UserName = Utils.JsonGetString(ADocx.UserInfo, "Name");
			String UserBirth = Utils.JsonGetString(ADocx.UserInfo, "Date of Birth");
			p.setColor(HtmlColor(0x0e2952));
			p.setTextSize(xPels(22));
			Utils.DrawTextSingle(c, xPels(170), xPels(128), 17, UserName, p);
			Utils.DrawTextSingle(c, xPels(314), xPels(128), 17, UserBirth, p);
		} catch (Exception e) {
			// 解析出错时不影响界面显示
		}

		// Built once and cached in a static field that every instance of the page shares.
		if (subVersionString == null) {
			String versionName = Utils.GetAppVersionText(ctrl.mActivity, true);
			subVersionString = "." + versionName;
		}
		p.setColor(HtmlColor(0xffffff));
		p.setTextSize(xPels(28));
		Utils.DrawTextSingle(c, xPels(402), xPels(62), 16, subVersionString, p);
	
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 0, mToolMode == 10, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 1, mToolMode == 11, UiRoot, UiDown);
		// Buttons 2..5 light up for modes 0, 1, 3 and 4; mode 2 has no button.
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 2, mMode == 0, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 3, mMode == 1, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 4, mMode == 3, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 5, mMode == 4, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 6, mToolMode == 30, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 7, mToolMode == 31, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 8, mToolMode == 32, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 9, mToolMode == 33, UiRoot, UiDown);
	}
	
	private static String subVersionString = null;

	/** Main Tool Bar */
	private void V2_DrawMainToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		V2_DrawMainToolPanel(this, mRegisteredButtons, c, p, UiRoot, UiDown, mToolMode, mMode);
	}

	/** Mini Tool Bar */
	private void V2_DrawMiniToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		GetUiDownId(UiDown);
		Rect rc = lMiniGrid;
		Utils.DrawRect(c, rc, HtmlColor(0xeaeaea), true, p);
		Utils.DrawRect(c, rc.left, rc.bottom - Math.max(1, xPels(1)), rc.right, rc.bottom, HtmlColor(0x999999), true, p);
		DrawButton(c, p, null, 21, false, UiRoot, UiDown);
		DrawTextInPrevButtonRect(c, p, "Landmark", HtmlColor(0x000000), xPels(24));
		if (mToolMode == 20 || mToolMode == 22) {
			DrawButton(c, p, null, 25, false, UiRoot, UiDown);
			DrawTextInPrevButtonRect(c, p, "Max", HtmlColor(0x000000), xPels(24));
			DrawButton(c, p, null, 26, false, UiRoot, UiDown);
			DrawTextInPrevButtonRect(c, p, "Custom", HtmlColor(0x000000), xPels(24));
		}
		
		// 主轨道: 名称, 电量, 连接状态
		if (mToolMode == 11) {
			for (int lane = 0; lane < MaxNumMainLane; lane++) {
				int ChnlCmd = lane + 90;
				int ConnCmd = lane + 100;
				ButtonDefine btn = GetButton(null, ChnlCmd);
				Bitmap image = GetButtonImage(null, ChnlCmd, false);
				float l = btn.mPosX - btn.mAncX * image.getWidth();
				float r = l + image.getWidth();
				float t = btn.mPosY - btn.mAncY * image.getHeight();
				float b = t + image.getHeight();
				float connL = r - xPels(64);
				// The connection hit area is the right 64 px of the channel button. It is
				// registered once per lane, and later layout changes keep the first rectangle.
				if (UiRoot.FindFast(this, ConnCmd) == null) {
					UiRoot.Add(new RectF(connL, t, r, b), this, ConnCmd);
				}
				DrawButton(c, p, null, ChnlCmd, mMainLaneInfos[lane].mEnabled, UiRoot, UiDown);
				p.setColor(mMainLaneInfos[lane].mEnabled ? HtmlColor(0xffffff) : HtmlColor(0x000000));
				p.setTextSize(xPels(24));
				Utils.DrawTextSingle(c, l + xPels(46), (t + b) * 0.5f, 17, _emgHardNames[lane], p);
				
				// Main lane n reads device 2n, so lanes 0..3 show the even devices 0, 2, 4 and 6.
				// The status icon below uses the same mapping.
				float batt = mActivity.mExecutor.Emg_Devs[lane + lane].mBattery;
				AUiValue uBatt = _uBattPercents[lane];
				if (uBatt.Check(batt)) {
					// The battery value is a fraction; 0.87 is shown as "87%".
					uBatt.Text(Math.round(100.0f * batt) + "%");
				}
				boolean mEnabled = mMainLaneInfos[lane].mEnabled;
				p.setColor(HtmlColor(0xe55b5b));
				p.setTextSize(xPels(24));
				Utils.DrawTextSingle(c, l + xPels(108), (t + b) * 0.5f, 17, uBatt.Text(), p);
				
				int iconIndex = GetDeviceIconIndex(lane + lane);
				Bitmap icon = GetImage(null, _emgConnIconPaths[iconIndex]);
				p.setAlpha(255);
				Utils.DrawBitmap(c, icon, p, r - xPels(32), (t + b) * 0.5f, 17);
			}
		}
		
		// MVIC
		if (mToolMode == 20) {
			for (int i = 0; i < 3; i++) {
				boolean active = false;
				int cmd;
				String text;
				if (i < 3) {
					cmd = i + 22;
					// A zero start time means this MVIC has not been started. "Evaluating..."
					// shows while elapsed time is under fore + body + back seconds; for 3 + 5 + 2
					// s that is 10000 ms, after which the button shows "Complete!".
					if (AIdex.mRunning && mMvicGoMillis[i] != 0) {
						if (System.currentTimeMillis() - mMvicGoMillis[i] < (AConfData.mEmgMvicForeSecs
								+ AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L) {
							text = "Evaluating...";
							active = true;
						}
						else {
							text = "Complete!";
						}
					}
					else {
						text = mToolMvicNames[i];
					}
				}
				else {
					cmd = 21;
					text = "Event";
				}
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
		
		// 不平衡显示模式
		if (mToolMode == 22) {
			for (int i = 0; i < 2; i++) {
				// Buttons 27 and 28 select imbalance modes 4 and 5, which are also the indexes
				// into mGrpModeNames.
				int cmd = i + 27;
				int tarGrpMode = i + 4;
				String text = mGrpModeNames[tarGrpMode];
				boolean active = mImbalGrpMode == tarGrpMode;
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
		
		// 训练参数
		if (mToolMode == 23) {
			for (int i = 0; i < 5; i++) {
				boolean active = false;
				int cmd;
				String text;
				if (i == 0) {
					cmd = 80;
					if (!_uExerAbove.Check(mExerCfgAboveVal)) {
						// A value of 0 disables this threshold, and the button is drawn inactive.
						if (mExerCfgAboveVal == 0) {
							_uExerAbove.Text("Above (disabled)");
						}
						else {
							_uExerAbove.Text(String.format("Above %d%s", Integer.valueOf(mExerCfgAboveVal), "\u33b6"));
						}
					}
					text = _uExerAbove.Text();
					active = mExerCfgAboveVal != 0;
				}
				else if (i == 1) {
					cmd = 81;
					if (!_uExerBelow.Check(mExerCfgBelowVal)) {
						if (mExerCfgBelowVal == 0) {
							_uExerBelow.Text("Below (disabled)");
						}
						else {
							_uExerBelow.Text(String.format("Below %d%s", Integer.valueOf(mExerCfgBelowVal), "\u33b6"));
						}
					}
					text = _uExerBelow.Text();
					active = mExerCfgBelowVal != 0;
				}
				else if (i == 2) {
					cmd = 82;
					if (!_uExerHoldTime.Check(mExerCfgKeepTime)) {
						_uExerHoldTime.Text(String.format("Hold time %ds", Integer.valueOf(mExerCfgKeepTime)));
					}
					text = _uExerHoldTime.Text();
				}
				else if (i == 3) {
					cmd = 83;
					if (!_uExerRepeat.Check(mExerCfgRpt)) {
						_uExerRepeat.Text(String.format("Repeat %d", Integer.valueOf(mExerCfgRpt)));
					}
					text = _uExerRepeat.Text();
				}
				else {
					cmd = 84;
					if (!_uExerInterval.Check(mExerCfgDel)) {
						_uExerInterval.Text(String.format("Interval %ds", Integer.valueOf(mExerCfgDel)));
					}
					text = _uExerInterval.Text();
				}
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
		
		// 点选 / 范围选
		if (mToolMode == 30) {
			for (int i = 0; i < 2; i++) {
				boolean active;
				int cmd;
				String text;
				if (i == 0) {
					cmd = 13;
					text = "Point";
					active = !AIdex.mRangeMode;
				}
				else {
					cmd = 12;
					text = "Range";
					active = AIdex.mRangeMode;
				}
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
	}
	
	private static final String _emgHardNames[] = {
		"E001", "E002", "E003", "E004"
	};

	private static final String _emgConnIconPaths[] = {
		"emgx/tool/conn0.png", "emgx/tool/conn1.png", 
		"emgx/tool/conn2.png", "emgx/tool/conn3.png", 
		"emgx/tool/conn4.png"
	};

}
