package com.symeren.rel4dmt_ide;


import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The counting rules the exercises rest on, fed as the frames feed them: a repetition counts only
 * after an unbroken hold of the keep time, leaving the bounds starts the hold over, nothing counts
 * in the interval, and the exercise ends after its repetitions. ROM times the hold on the clock in
 * whole seconds, Balance in samples of the sampling period. (2EM's: EmgAnalysisTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class ExerciseRulesTest
{
	MainActivity mActivity;
	File mUserDir;

	@Before
	public void Launch()
	{
		mActivity = Phone.Launch().get();
		AIdex.mLogging = false;
		ADocx.UserPath = "rules";
		mUserDir = ADocx.GetUserDirectory();
		mUserDir.mkdirs();
	}

	@After
	public void Close()
	{
		ADocx.UserPath = null;
	}

	static void Sleep(long Ms) throws InterruptedException { Thread.sleep(Ms); }

	@Test
	public void RomHoldCountsAfterWholeKeepSecondsUnbrokenThenWaitsTheInterval() throws Exception
	{
		MonExer Exer = new MonExer(null, 0);
		MonRecx Rec = new MonRecx(mActivity, false, 0, new ADocx[] { new MonTest(null, 0), Exer });
		Exer.Cfg_KeepTime = 1; Exer.Cfg_Rpt = 2; Exer.Cfg_Del = 2;   // within 10..30 degrees
		Exer.Start(Rec);
		Runnable In = () -> { Rec.CalPra[1] = (float) Math.toRadians(20); Exer.Update(Rec); };
		Runnable Out = () -> { Rec.CalPra[1] = (float) Math.toRadians(40); Exer.Update(Rec); };

		In.run(); Sleep(500); In.run();
		Out.run();                                   // the hold starts over
		In.run(); Sleep(600); In.run();
		assertEquals(0, Exer.Now_Rpt);               // 1.1 s within, but not 1 s unbroken
		Sleep(500); In.run();
		assertEquals(1, Exer.Now_Rpt);
		assertEquals(MonExStep.Del, Exer.mExStep);
		Sleep(1000); In.run();                       // within the interval nothing counts
		assertEquals(0L, Exer.mMilOk);
		Sleep(1100); In.run(); In.run();
		assertEquals(MonExStep.Run, Exer.mExStep);
		Sleep(1000); In.run();
		assertEquals(2, Exer.Now_Rpt);
		assertFalse(Exer.IsRunning() || Rec.IsRunning());
		assertEquals(0, mUserDir.list().length);     // not logging: nothing saved
	}

	@Test
	public void BalanceHoldCountsSamplesOfTheSamplingPeriod()
	{
		Pu2Exe1 Exer = new Pu2Exe1(null, 0);
		Pu2Recx Rec = new Pu2Recx(mActivity, 0, new ADocx[] { new Pu2Test(null, 0), Exer, new Pu2Exe2(null, 0) });
		Exer.Cfg_KeepTime = 1; Exer.Cfg_Rpt = 1;    // difference within -10..10, 4 samples of 250 ms
		Exer.Start(Rec);
		java.util.function.IntConsumer Dif = d -> {
			Rec.NowValue[0] = 100 + d; Rec.NowValue[1] = 100; Rec.NewSample = true;
			Exer.Update(Rec, null);
		};
		for (int d : new int[] { 5, -5, 9 }) Dif.accept(d);
		Dif.accept(10);                              // the bounds are open: the hold starts over
		assertEquals(0, Exer.mExeNumOk);
		for (int d : new int[] { 0, 0, 0 }) Dif.accept(d);
		assertEquals(0, Exer.Now_Rpt);
		Dif.accept(0);
		assertEquals(1, Exer.Now_Rpt);
		assertFalse(Exer.IsRunning() || Rec.IsRunning());
	}
}
