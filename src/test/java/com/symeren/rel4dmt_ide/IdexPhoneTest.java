package com.symeren.rel4dmt_ide;

/**
 * Steps the pane, measurement and analysis tests share, as a person takes them: a new user, two
 * channels of each kind in the settings, the classic head, programs opened in panes and sensors
 * connected from a screen's status icon.
 */
abstract class IdexPhoneTest extends PhoneTest
{
	AViewIdex View() { return AViewIdex.This; }

	/**
	 * Taps as a person does, a moment after the screen last changed: a screen drops its hit
	 * areas at the next frame after a change, and a finger down before that is let go unheard.
	 */
	void TapUi(String Name) { phone.Pump(600); phone.TapUi(Name); }

	void TapCtrl(Object Ctrl, int CtrlId) { phone.Pump(600); phone.TapCtrl(Ctrl, CtrlId); }

	/** From the logo: Start, a new user saved (and so logged in), 2 channels a kind, the classic head. */
	void LogInWithTwoChannels()
	{
		TapUi("AViewIdexLogo:0");
		WaitFor("the main screen", 5000, () -> Top() instanceof AViewIdex);
		TapUi("ABodyMgmtUser:10");
		TapUi("ABodyMgmtUser:100");
		phone.Type("Kim");
		TapUi("ABodyMgmtUser:102");
		phone.Type("1234");
		TapUi("ABodyMgmtUser:10");
		WaitFor("logged in", 3000, () -> ADocx.UserPath != null);
		for (int Kind = 0; Kind < 3; Kind++) {
			TapUi("ABodyMgmtConf:" + (ABodyMgmtConf.Cmd_NumEmg + Kind));
			phone.Pick(2);
		}
		TapUi("AIdexHead:7");
	}

	/** The app's statics start over, as in a new process. */
	@org.junit.Before
	public void NewProcess()
	{
		ADocx.UserPath = null; ADocx.UserInfo = null; ADocx.mKeyGen = 0;
		AIdex.is2emSkin = true; AIdex.mTestDelay1 = 0; AIdex.mRangeMode = true; AIdex.mTimeSyncEnable = true;
		java.util.Arrays.fill(AIdex.PuxTypes, 0);
	}

	void Mode(int Mode)
	{
		TapUi("AIdexHead:" + (AIdexHead.Cmd_ModeMgmt + Mode));
		WaitFor("mode " + Mode, 3000, () -> AIdex.mMode == Mode && View().mBody.mGasks[2] != null);
	}

	AIdexGask Pane(int i) { return View().mBody.mGasks[i]; }

	/** "Program - open" on an empty pane: Kind ("2EM", "ROM", "A2P/PUL") and Channel (0..). */
	AFrag Open(AIdexGask G, String Kind, int Channel)
	{
		TapCtrl(G, AIdexGask.Cmd_Menu1);
		phone.Pick("Program - open");
		phone.Pick(Kind);
		phone.Pick(Channel);
		WaitFor("a program in the pane", 3000, () -> G.mFrag != null);
		return G.mFrag;
	}

	/** Pairs sensor 1 of Kind ("rom", "2em", "a2p"), taps the screen's status icon and picks it. */
	Base_Dev Connect(AFrag F, String Kind)
	{
		phone.Pair(Kind, 1);
		TapCtrl(F.mHead.mDevState, -1);
		WaitFor("the device picker", 3000, () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
			&& org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
		phone.Pick(" = " + Kind.toUpperCase() + " 1");   // "ADDR = NAME"
		Base_Dev Dev = phone.mActivity.mExecutor.Dev_FromIdd(F.IDD);
		WaitFor("live data", 8000, () -> Dev.IsConnected(true) && F.mHead.mDevState.StaIndex == 3);
		return Dev;
	}

	/** The head's start button: READY, GO or STOP. */
	void StartButton()
	{
		TapUi("AIdexHead:" + AIdexHead.Cmd_Start);
	}

	/** READY, then GO once Ready holds (the pose to start from). */
	void ReadyGo(java.util.function.BooleanSupplier Ready)
	{
		StartButton();
		WaitFor("running", 3000, () -> AIdex.mRunning && !AIdex.mLogging);
		WaitFor("the pose to start from", 12000, Ready);
		StartButton();
		WaitFor("recording", 3000, () -> AIdex.mRunning && AIdex.mLogging);
	}

	/** STOP; the names of the files saved under the user's folder. */
	java.util.List<String> Stop()
	{
		StartButton();
		WaitFor("saved", 8000, () -> !AIdex.mRunning && !AIdex.mSaving && phone.ScreenToasts(false).contains("Saved"));
		return java.util.Arrays.asList(ADocx.GetUserDirectory().list());
	}

	/** Taps the status icon of a connected screen and waits until the link is down. */
	void Disconnect(AFrag F)
	{
		TapCtrl(F.mHead.mDevState, -1);
		WaitFor("disconnected", 5000, () -> F.mHead.mDevState.StaIndex == 0 && !phone.mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(F.IDD)).Connected);
	}
}
