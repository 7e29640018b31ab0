package com.symeren.rel4dmt_ide;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.fail;

/**
 * Tests of jobs as a person does them: each starts the whole program with the host (Phone), as
 * the README's start command does. The steps several jobs share are here: a new user, the channel
 * counts in the settings, the classic head and its modes, programs opened in panes, sensors
 * connected from a screen's status icon, READY / GO / STOP.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest
{
	Phone phone;

	/** Boots the program with the app's statics as a new process has them (a class's tests share one JVM). */
	@Before
	public void Boot()
	{
		ADocx.UserPath = null; ADocx.UserInfo = null; ADocx.mKeyGen = 0;
		AIdex.mMode = 0; AIdex.mRunning = AIdex.mLogging = false; AIdex.is2emSkin = true;
		AIdex.mTestDelay1 = 0; AIdex.mRangeMode = true; AIdex.mTimeSyncEnable = true;
		Arrays.fill(AIdex.PuxTypes, 0);
		AConfData.mEmgRmsExScale = 1; AConfData.mEmgRmsWinSize = 400;
		AConfData.mEmgMvicForeSecs = AConfData.mEmgMvicBackSecs = 1; AConfData.mEmgMvicBodySecs = 3;
		phone = new Phone();
	}

	@After
	public void Close()
	{
		phone.Close();
		HostBluetooth.Reset();
	}

	/** Pumps the program until Cond holds, failing after Ms. */
	void WaitFor(String What, long Ms, BooleanSupplier Cond)
	{
		for (long End = System.currentTimeMillis() + Ms; !Cond.getAsBoolean(); phone.Pump(50))
			if (System.currentTimeMillis() > End) fail("timed out: " + What);
	}

	AView Top()
	{
		return phone.mActivity.mWindow.View_TopView();
	}

	AViewIdex View() { return AViewIdex.This; }

	AIdexGask Pane(int i) { return View().mBody.mGasks[i]; }

	/** From the logo, Start: the main screen with its three Management panes. */
	AViewIdex Main()
	{
		phone.TapUi("AViewIdexLogo:0");
		WaitFor("the main screen", 5000, () -> Top() instanceof AViewIdex && View().mBody.mGasks[2] != null && Pane(2).mFrag != null);
		return View();
	}

	/** A new user Kim (registration number 1234) saved from the user list, and so logged in. */
	void NewUser()
	{
		phone.TapUi("ABodyMgmtUser:10");
		phone.TapUi("ABodyMgmtUser:100");
		phone.Type("Kim");
		phone.TapUi("ABodyMgmtUser:102");
		phone.Type("1234");
		phone.TapUi("ABodyMgmtUser:10");
		WaitFor("logged in", 3000, () -> ADocx.UserPath != null);
	}

	/** From the logo: Start and a new user. */
	void LogIn()
	{
		Main();
		NewUser();
	}

	/** Settings: the number of 2EM, ROM and A2P/PUL channels. */
	void Channels(int Emg, int Rom, int Pux)
	{
		int[] N = { Emg, Rom, Pux };
		for (int Kind = 0; Kind < 3; Kind++) {
			phone.TapUi("ABodyMgmtConf:" + (ABodyMgmtConf.Cmd_NumEmg + Kind));
			phone.Pick(N[Kind]);
		}
	}

	/** From the logo: Start, a new user, 2 channels a kind, the classic head. */
	void LogInWithTwoChannels()
	{
		LogIn();
		Channels(2, 2, 2);
		ClassicHead();
	}

	/** The 2EM skin's button to the classic head. */
	void ClassicHead()
	{
		phone.TapUi("AIdexHead:7");
		WaitFor("the classic head", 3000, () -> !AIdex.is2emSkin);
	}

	/** A mode button of the classic head, and the mode's screen. */
	void Mode(int Mode)
	{
		phone.TapUi("AIdexHead:" + (AIdexHead.Cmd_ModeMgmt + Mode));
		WaitFor("mode " + Mode, 5000, () -> AIdex.mMode == Mode && (Mode == 4 ? View().mEmgx != null : View().mBody.mGasks[2] != null));
	}

	/** "Program - open" on an empty pane: Kind ("2EM", "ROM", "A2P/PUL") and Channel (0..). */
	AFrag Open(AIdexGask G, String Kind, int Channel)
	{
		phone.TapCtrl(G, AIdexGask.Cmd_Menu1);
		phone.Pick("Program - open");
		phone.Pick(Kind);
		phone.Pick(Channel);
		WaitFor("a program in the pane", 3000, () -> G.mFrag != null);
		return G.mFrag;
	}

	/** PickSensor, then waits for the screen's live data. */
	Base_Dev Connect(AFrag F, String Kind)
	{
		PickSensor(F, Kind);
		Base_Dev Dev = phone.mActivity.mExecutor.Dev_FromIdd(F.IDD);
		WaitFor("live data", 10000, () -> Dev.IsConnected(true) && F.mHead.mDevState.StaIndex == 3);
		return Dev;
	}

	/** Pairs sensor 1 of Kind ("rom", "2em", "a2p"), taps the screen's status icon and picks it. */
	void PickSensor(AFrag F, String Kind)
	{
		phone.Pair(Kind, 1);
		phone.TapCtrl(F.mHead.mDevState, -1);
		WaitFor("the device picker", 3000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		phone.Pick(" = " + Kind.toUpperCase() + " 1");   // "ADDR = NAME"
	}

	/** Taps the status icon of a connected screen and waits until the link is down. */
	void Disconnect(AFrag F)
	{
		phone.TapCtrl(F.mHead.mDevState, -1);
		WaitFor("disconnected", 5000, () -> F.mHead.mDevState.StaIndex == 0 && !phone.mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(F.IDD)).Connected);
	}

	/** The head's start button: READY, GO or STOP. */
	void StartButton()
	{
		phone.TapUi("AIdexHead:" + AIdexHead.Cmd_Start);
	}

	/** READY, then GO once Ready holds (the pose to start from). */
	void ReadyGo(BooleanSupplier Ready)
	{
		StartButton();
		WaitFor("running", 3000, () -> AIdex.mRunning && !AIdex.mLogging);
		WaitFor("the pose to start from", 12000, Ready);
		StartButton();
		WaitFor("recording", 3000, () -> AIdex.mRunning && AIdex.mLogging);
	}

	/** STOP; the names of the files saved under the user's folder. */
	List<String> Stop()
	{
		return Stop("AIdexHead:" + AIdexHead.Cmd_Start);
	}

	/** Button stops the recording; the names of the files saved under the user's folder. */
	List<String> Stop(String Button)
	{
		phone.TapUi(Button);
		WaitFor("saved", 10000, () -> !AIdex.mRunning && !AIdex.mSaving && phone.ScreenToasts(false).contains("Saved"));
		return Arrays.asList(ADocx.GetUserDirectory().list());
	}

	/** From the logo: the 2EM unit linked in Measurement's first pane, in "MVIC & %MVIC" mode. */
	AFrag EmgMvic()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		AFrag F = Open(Pane(0), "2EM", 0);
		Connect(F, "2em");
		phone.TapCtrl(F.mHead.mTitle, -1);
		phone.Pick("2EM mode");
		phone.Pick("MVIC & %MVIC");
		return F;
	}

	/** Taps the MVIC screen's "1st measurement" and waits until the span it evaluates is recorded. */
	void FirstMvicMeasurement(AFrag F)
	{
		EmgRecx Rec = (EmgRecx) F.mRec;
		phone.TapCtrl(F.mInfo, AFragInfoEmgTest.Cmd_M42_Mvic1);
		int At = Rec.Dat_Read;
		WaitFor("the 1st measurement evaluated", 8000, () -> Rec.Dat_Read > At + 4200);
	}

	/** The ROM stand-in (a swing from flat to +30 degrees about x and back every 8 s) in Measurement's second pane, READY, and GO while flat. */
	AFrag RomGoFromFlat()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		AFrag F = Open(Pane(1), "ROM", 0);
		Mon_Dev Mon = (Mon_Dev) Connect(F, "rom");
		int Swing = 8 * Mon_Cfg.SamplingFreqs[Mon.Cfg.Values[Mon_Cfg.SamplingIdx]];
		ReadyGo(() -> Mon.SampleTick % Swing >= Swing - 10);
		return F;
	}

	/** The 2EM page: the unit paired and linked from lane E001's icon in the device tool. */
	void PageConnect()
	{
		phone.Pair("2em", 1);
		phone.TapUi("APageEmgx:" + APageEmgx.Cmd_ToolDevice);
		phone.TapUi("APageEmgx:" + APageEmgx.Cmd_ToolConn0);
		phone.Pick(0);
		WaitFor("the unit streaming", 10000, () -> phone.mActivity.mExecutor.Emg_Devs[1].IsConnected(true));
	}

	/** The 2EM page's play: READY, and GO after the countdown. */
	void PagePlay()
	{
		phone.TapUi("APageEmgx:" + APageEmgx.Cmd_ToolPlay);
		WaitFor("GO after the ready countdown", 6000, () -> AIdex.mRunning && AIdex.mLogging);
	}
}
