package com.symeren.rel4dmt_ide;

import android.content.Context;
import android.graphics.RectF;
import android.os.Vibrator;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Exercises as a person does them in the Exercise mode: a program in a pane, its stand-in sensor
 * connected from the status icon, the settings set in its screen, GO, repetitions counted until it
 * ends by itself, STOP, and the files saved, with a bound's notification set in the Settings.
 */
public class ExerciseTest extends PhoneTest
{
	void Taps(String Ui, int N) { for (int i = 0; i < N; i++) phone.TapUi(Ui); }

	void Drag(String Ui, float Dx)
	{
		RectF r = phone.Area(Ui);
		phone.Swipe(r.centerX(), r.centerY(), r.centerX() + Dx, r.centerY());
	}

	/**
	 * A new user logged in, one channel of each kind, the Settings' notification row Noti (0..3:
	 * exceed/finish upper bound, exceed/finish lower bound; -1 none) set to vibrate, the classic
	 * head in the Exercise mode, program Kind ("2EM", "ROM", "A2P/PUL") on channel 1 in the first
	 * pane, and stand-in Sensor connected to it.
	 */
	void Ready(int Noti, String Kind, String Sensor)
	{
		LogIn();
		Channels(1, 1, 1);
		if (Noti >= 0) Taps("ABodyMgmtConf:" + (100 + Noti), 2); // None, Sound, Vib.
		ClassicHead();
		Mode(AIdex.Exer);
		Connect(Open(Pane(0), Kind, 0), Sensor);
	}

	long Vibrated() { return shadowOf((Vibrator) phone.mActivity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds(); }

	/**
	 * GO, until Doc has done its repetitions and ended showing Done, STOP; checks the saved files
	 * (the recording, its .met, the .nfo naming it) and returns the .met.
	 */
	JSONObject Run(ADocx Doc, long Ms, String Done, String Files) throws Exception
	{
		StartButton();
		WaitFor("the exercise's start", 3000, Doc::IsRunning);
		WaitFor(Done, Ms, () -> !Doc.IsRunning() && phone.ScreenToasts(false).contains(Done));
		List<String> Saved = Stop();
		File Dir = ADocx.GetUserDirectory();
		String Met = Saved.stream().filter(n -> n.matches("\\d{6}_\\d{6}_" + Files + "_\\p{XDigit}{4}_00\\.met")).findFirst().orElse(null);
		assertNotNull(Saved.toString(), Met);
		String Prefix = Met.substring(0, Met.length() - 4);
		assertTrue(new File(Dir, Prefix + ".dat").length() > 0);
		String Nfo = Saved.stream().filter(n -> n.endsWith(".nfo")).findFirst().get();
		assertEquals(Prefix, new JSONArray(Utils.ReadString(new File(Dir, Nfo))).getString(0));
		new File(Dir, Nfo).delete();
		return new JSONObject(Utils.ReadString(new File(Dir, Met)));
	}

	@Test
	public void Emg2ExerciseCountsHeldContractionsAndSaves() throws Exception
	{
		Ready(0, "2EM", "2em");
		phone.TapUi("AFragInfoEmgExer:20330002");        // no upper bound: a contraction of ~120 uV holds
		Taps("AFragInfoEmgExer:20330003", 5);           // hold 10 -> 15, 30, 45, 60, 1 s
		phone.TapUi("AFragInfoEmgExer:20330004");        // 2 repetitions
		EmgExer Doc = View().mEmgExer[0];
		JSONObject Met = Run(Doc, 20000, "2EM channel1 completed", "emg_exe1");
		assertEquals(2, Met.getInt("Now_Rpt"));
		assertEquals(1, Met.getInt("Cfg_KeepTime"));
		assertFalse(Met.getBoolean("Cfg_BelowEnb"));
		assertEquals(250, Vibrated());                   // a hold began: "exceed upper bound"
	}

	@Test
	public void RomExerciseCountsHeldAnglesAndSaves() throws Exception
	{
		Ready(1, "ROM", "rom");
		Taps("AFragInfoMonExer:10330003", 5);            // within 10..30 degrees for 1 s
		phone.TapUi("AFragInfoMonExer:10330004");
		MonExer Doc = View().mMonExer[0];
		MonRecx Rec = View().mMonRecs[0];                // GO at rest: the start's pose is the zero
		WaitFor("the sensor at rest", 10000, () -> Math.abs(Math.toDegrees(Rec.CalPra[1])) < 2);
		assertEquals(0, Vibrated());
		JSONObject Met = Run(Doc, 25000, "ROM channel1 completed", "mon_exe1");
		assertEquals(2, Met.getInt("Now_Rpt"));
		assertEquals(1, Met.getInt("Cfg_KeepTime"));
		assertEquals(250, Vibrated());                   // a hold ended: "finish upper bound"
	}

	@Test
	public void BalanceThenKeepExercisesCountAndSave() throws Exception
	{
		Ready(2, "A2P/PUL", "a2p");
		Drag("AFragInfoPu2Exe1:40330001", 1733);         // difference less than 100 (from 10)
		Taps("AFragInfoPu2Exe1:40330003", 5);
		Pu2Exe1 Balance = View().mPu2Exe1[0];
		assertEquals(100, Balance.Cfg_StrThr);
		JSONObject Met = Run(Balance, 25000, "2P-B Channel1 completed", "pu2_exe1");
		assertEquals(1, Met.getInt("Now_Rpt"));
		assertEquals(250, Vibrated());                   // a hold began: "exceed lower bound"

		phone.TapUi("AButton:-1");                       // the pane's menu: A2P/PUL mode, Keep
		phone.Pick(3); phone.Pick(1);
		for (int Cmd = 40340002; Cmd <= 40340004; Cmd++)  // only left above 10 stays
			phone.TapUi("AFragInfoPu2Exe2:" + Cmd);
		Taps("AFragInfoPu2Exe2:40340005", 5);
		Pu2Exe2 Keep = View().mPu2Exe2[0];
		Met = Run(Keep, 10000, "2P-Keep Channel1 completed", "pu2_exe2");
		assertEquals(1, Met.getInt("Now_Rpt"));
		assertFalse(Met.getBoolean("Cfg_V2AboveEnb"));
	}

	@Test
	public void PulExerciseCountsHeldPressuresAndSaves() throws Exception
	{
		Ready(-1, "A2P/PUL", "a2p");
		phone.TapUi("AButton:-1");
		phone.Pick(3); phone.Pick(2);                    // PUL
		Drag("AFragInfoPu1Exer:30330001", 1733);         // above 100 (from 20)
		phone.TapUi("AFragInfoPu1Exer:30330002");        // no upper bound
		Taps("AFragInfoPu1Exer:30330003", 5);
		phone.TapUi("AFragInfoPu1Exer:30330004");
		Pu1Exer Doc = View().mPu1Exer[0];
		assertEquals(100, Doc.Cfg_AboveVal);
		JSONObject Met = Run(Doc, 20000, "1P Channel1 completed", "pu1_exe1");
		assertEquals(2, Met.getInt("Now_Rpt"));
		assertEquals(100, Met.getInt("Cfg_AboveVal"));
	}

	/** With A2P/PUL channel 1 in PUL mode, 2EM channel 1 still opens the 2EM exercise. */
	@Test
	public void Emg2OpensBesideAPulChannel()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Exer);
		Open(Pane(0), "A2P/PUL", 0);
		phone.TapUi("AButton:-1");
		phone.Pick(3); phone.Pick(2);                    // PUL
		assertTrue(Open(Pane(1), "2EM", 0) instanceof AFragEmgExer);
	}

	/** "Program - open", Data list opens the Data list here too. */
	@Test
	public void DataListOpensInExercise()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Exer);
		phone.TapCtrl(Pane(0), AIdexGask.Cmd_Menu1);
		phone.Pick("Program - open");
		phone.Pick("Data list");
		WaitFor("the Data list", 3000, () -> Pane(0).mFrag instanceof AFragMgmtData);
	}
}
