package com.symeren.rel4dmt_ide;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/**
 * Measurement with each kind of sensor as a person does it: a program opened in a pane, the
 * sensor connected from the screen's status icon, READY / GO / STOP, live values while running,
 * the recording saved, then disconnected from the icon.
 */
public class MeasureTest extends PhoneTest
{
	/** Lets Ms pass, keeping the least and greatest value Value gives meanwhile. */
	float[] Track(long Ms, java.util.function.DoubleSupplier Value)
	{
		float[] MinMax = { Float.MAX_VALUE, -Float.MAX_VALUE };
		for (long End = System.currentTimeMillis() + Ms; System.currentTimeMillis() < End; phone.Pump(40)) {
			float v = (float) Value.getAsDouble();
			MinMax[0] = Math.min(MinMax[0], v); MinMax[1] = Math.max(MinMax[1], v);
		}
		return MinMax;
	}

	static void AssertSaved(List<String> Files, String... Kinds)
	{
		for (String Kind : Kinds)
			for (String Ext : new String[] { ".dat", ".met" })
				assertTrue(Kind + Ext + " in " + Files, Files.stream().anyMatch(n -> n.matches(".*_" + Kind + "_test_\\w{4}_\\d\\d\\" + Ext)));
		for (String Ext : new String[] { ".nfo", ".lay", ".html" })
			assertTrue(Ext + " in " + Files, Files.stream().anyMatch(n -> n.matches(".*_nfo_test_\\w{4}_00\\" + Ext)));
	}

	@Test
	public void EmgMeasuresMuscleActivityWithStartWait() throws Exception
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		AFrag F = Open(Pane(0), "2EM", 0);
		assertEquals(0xffcccccc, F.mHead.mDevState.mCtrlBgColor);
		Connect(F, "2em");
		assertEquals(0xff00bff3, F.mHead.mDevState.mCtrlBgColor);
		phone.TapUi("AIdexHead:" + AIdexHead.Cmd_Delay1);
		assertEquals(1, AIdex.mTestDelay1);

		EmgRecx Rec = (EmgRecx) F.mRec;
		EmgTest Doc = (EmgTest) F.mDoc;
		ReadyGo(() -> true);
		// channel 1 of the unit contracts (about 120 uV RMS) 2 s of every 4 s and rests (6 uV)
		float[] Rms = Track(4500, () -> Rec.Dat_Read > 0 ? Rec.GetOneRms(Rec.Dat_Read - 1) : 50);
		assertTrue("live RMS " + Rms[0] + ".." + Rms[1], Rms[0] < 20 && Rms[1] > 80 && Rms[1] < 200);
		assertEquals(1000, Rec.Dps, 100);
		assertTrue(AIdex.mTestDelay1Notified);
		List<String> Files = Stop();
		AssertSaved(Files, "emg");
		WaitFor("the recording's statistics", 3000, () -> Doc.m1.VarMax > 80 && Doc.m1.VarMean > 20 && Doc.m1.VarMean < Doc.m1.VarMax);
		String Dat = Files.stream().filter(n -> n.endsWith("_00.dat") && n.contains("_emg_")).findFirst().get();
		assertTrue(Utils.ReadString(ADocx.GetUserFile(Dat)).contains("TestDelay1Ms=1000"));

		Disconnect(F);
		assertEquals(0xffcccccc, F.mHead.mDevState.mCtrlBgColor);
		assertFalse(phone.mActivity.mExecutor.Emg_Devs[0].mRunning);
	}

	@Test
	public void EmgMvicValueTapStartsNoThirdMeasurement()
	{
		AFrag F = EmgMvic();
		EmgRecx Rec = (EmgRecx) F.mRec;
		ReadyGo(() -> true);
		phone.Pump(1000);
		Stop();
		int Recorded = Rec.Dat_Read;
		phone.TapCtrl(F.mInfo, AFragInfoEmgTest.Cmd_M42_Mvic3);   // the MVIC value: re-assigns the threshold
		java.io.ByteArrayOutputStream Seen = new java.io.ByteArrayOutputStream();
		phone.mOut = new java.io.PrintStream(Seen, true);
		// GO once a 3rd measurement begun at that tap would be past its first second
		ReadyGo(() -> Rec.Dat_Read > Recorded + 1200);
		FirstMvicMeasurement(F);
		Stop();
		WaitFor("the MVIC", 3000, () -> Seen.toString().contains("measurements average"));
		String Said = Seen.toString();
		assertTrue(Said, Said.contains("Assigned with 1 measurements average") && Said.indexOf("average") == Said.lastIndexOf("average"));
	}

	@Test
	public void RomMeasuresTheSwingAboutItsXAxis()
	{
		AFrag F = RomGoFromFlat();
		MonTest Doc = (MonTest) F.mDoc;
		float[] X = Track(4500, () -> Math.toDegrees(Doc.mTestValues.One[0]));
		float[] Y = Track(100, () -> Math.toDegrees(Doc.mTestValues.One[1]));
		assertEquals(30, X[1], 4);
		assertTrue("X from " + X[0], X[0] > -3);
		assertEquals(0, Y[1], 2);
		assertTrue(Doc.mTestValues.Mean[0] > Math.toRadians(8));
		AssertSaved(Stop(), "mon");
		assertEquals(3, F.mHead.mDevState.StaIndex);   // still streaming after the stop

		// a recording whose folder is gone is not saved, and the screen says so
		for (File f : ADocx.GetUserDirectory().listFiles()) f.delete();
		assertTrue(ADocx.GetUserDirectory().delete());
		ReadyGo(() -> true);
		phone.TapUi("AIdexHead:" + AIdexHead.Cmd_Start);
		WaitFor("the save error", 10000, () -> phone.ScreenToasts(false).stream().anyMatch(t -> t.contains(".dat save error")));
		Disconnect(F);
	}

	@Test
	public void A2pMeasuresBothPressuresAndSwitchesToPul()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		AFrag F = Open(Pane(2), "A2P/PUL", 1);
		assertEquals(768 + 1, F.IDD);
		Connect(F, "a2p");
		Pu2Test Doc = (Pu2Test) F.mDoc;
		ReadyGo(() -> true);
		WaitFor("pressures", 2000, () -> Doc.mTestValues.Num > 0);
		// the two pressures swing between 50 and 250 mmHg
		float[] Lt = Track(4000, () -> Doc.mTestValues.One[0]);
		assertTrue("Lt " + Lt[0] + ".." + Lt[1], Lt[0] > 45 && Lt[1] < 255 && Lt[1] - Lt[0] > 30);
		assertEquals(Doc.mTestValues.One[0] + Doc.mTestValues.One[1], Doc.mTestValues.One[2], 0.01);
		assertTrue("Min " + Doc.mTestValues.Min[0], Doc.mTestValues.Min[0] > 45);
		AssertSaved(Stop(), "pu2");
		assertTrue(F.mHead.mTitle.mCtrlText.startsWith("[A2P-02] Test: A2P"));

		phone.TapCtrl(F.mHead.mTitle, -1);
		phone.Pick("PUL mode");
		WaitFor("PUL title", 2000, () -> F.mHead.mTitle.mCtrlText.startsWith("[PUL-02] Test: PUL"));
		Disconnect(F);
	}

	/** A 2EM pane given a ROM sensor ends the link, as a ROM or A2P pane given the wrong one does. */
	@Test
	public void EmgPaneGivenARomSensorSaysConnectionFailed()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		AFrag F = Open(Pane(0), "2EM", 0);
		PickSensor(F, "rom");
		WaitFor("Connection failed, grey", 10000, () -> "Connection failed".equals(ShadowToast.getTextOfLatestToast()) && F.mHead.mDevState.StaIndex == 0);
	}
}
