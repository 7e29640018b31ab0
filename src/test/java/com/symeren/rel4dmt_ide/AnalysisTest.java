package com.symeren.rel4dmt_ide;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Recordings loaded from the data list and analysed: a 2EM one keeps its measured MVIC, an A2P one
 * shows each port in turn, and a ROM one gives the range statistics, the search for the time an
 * angle is reached, and the values at that point.
 */
public class AnalysisTest extends PhoneTest
{
	String SearchAngle(AFrag F, String Angle)
	{
		phone.TapCtrl(F.mHead.mTitle, -1);
		phone.Pick("ROM angle searching");
		phone.Type(Angle);
		java.util.List<String> Toasts = phone.ScreenToasts(false);
		return Toasts.get(Toasts.size() - 1);
	}

	/** Management, the Data list's first recording, [ Load all ] (yes), until it has loaded. */
	void LoadAll()
	{
		Mode(AIdex.Mgmt);
		phone.TapUi("ABodyMgmtData:100");                      // the recording
		phone.TapUi("ABodyMgmtData:101");                      // [ Load all ]
		phone.Answer(true);
		WaitFor("loaded", 5000, () -> !AIdex.mSaving);
	}

	@Test
	public void LoadedEmgKeepsItsMeasuredMvic()
	{
		AFrag F = EmgMvic();
		float[] Mvic = ((EmgTest) F.mDoc).MvicArray;
		ReadyGo(() -> true);
		FirstMvicMeasurement(F);
		Stop();
		WaitFor("the MVIC shown", 3000, () -> Mvic[0] > 0);

		LoadAll();
		EmgRecx Loaded = View().mEmgRecs[2];                    // loaded to the first virtual channel
		WaitFor("the EMG data", 5000, () -> Loaded.Dat_Read > 0);
		Mode(AIdex.Anal);
		AFrag A = Pane(0).mFrag;
		assertSame(Loaded, A.mRec);
		phone.TapCtrl(A.mInfo, AFragInfoEmgTest.Cmd_M42_Mvic3);   // the MVIC value
		assertTrue(phone.ScreenToasts(false).contains("Assigned with MVIC/RVC measurement"));
		assertEquals(Mvic[0], ((EmgTest) A.mDoc).RmsThres, 0.01);
	}

	@Test
	public void LoadedA2pShowsEachPortInTurn()
	{
		LogInWithTwoChannels();
		Mode(AIdex.Test);
		Connect(Open(Pane(2), "A2P/PUL", 0), "a2p");
		ReadyGo(() -> true);
		phone.Pump(3000);
		Stop();

		LoadAll();
		Mode(AIdex.Anal);
		AFrag F = Pane(2).mFrag;
		Pu2Test Doc = (Pu2Test) F.mDoc;
		for (int Port : new int[] { 1, 2, 3, 4, 0 }) {                 // Rt, Lt+Rt, Lt-Rt, all four, Lt
			phone.TapCtrl(F.mDiag, AFragDiagPuxAnal.Cmd_Port);
			assertEquals(Port, Doc.PortSelAnal);
			phone.TapUi("AIdexHead:" + AIdexHead.Cmd_RangeMode);   // range / point: the values below the curve drawn anew
			WaitFor("the values below the curve", 3000, () -> !Doc.mAnalValues.Invalid);
		}
	}

	@Test
	public void LoadedRomSwingFindsAngleTimeAndPointValues()
	{
		RomGoFromFlat();
		phone.Pump(5000);
		Stop();

		LoadAll();
		MonRecx Rec = View().mMonRecs[2];                       // loaded to the first virtual channel
		WaitFor("the ROM data", 5000, () -> Rec.PoolLen > 0);

		Mode(AIdex.Anal);
		AFrag F = Pane(1).mFrag;
		assertTrue(F instanceof AFragMonAnal);
		assertSame(Rec, F.mRec);
		MonTest Doc = (MonTest) F.mDoc;
		assertTrue(AIdex.mRangeMode);
		WaitFor("range statistics", 3000, () -> !Doc.mAnalValues.Invalid);
		assertEquals(30, Math.toDegrees(Doc.mAnalValues.Max[0]), 4);
		assertTrue(Doc.mAnalValues.Mean[0] > Math.toRadians(8));

		assertEquals("Search for angle arrival time: Not found", SearchAngle(F, "45"));
		String Found = SearchAngle(F, "20");
		assertTrue(Found, Found.startsWith("Search for angle arrival time: Detected: "));
		float At = Doc.DocTs.Select;
		assertTrue("found at " + At, At > 0.8f && At < 3f);     // +20 is reached 2.4 s after flat (GO comes a little later), the top at 4 s

		phone.TapUi("AIdexHead:" + AIdexHead.Cmd_RangeMode);
		assertFalse(AIdex.mRangeMode);
		WaitFor("the values at the point", 3000, () -> !Doc.mAnalValues.Invalid && Doc.mAnalValues.Num > 0);
		assertEquals(20, Math.toDegrees(Doc.mAnalValues.One[0]), 2);
	}
}
