package com.symeren.rel4dmt_ide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The ROM test's means, live and over the analysed range, with a relative-angle partner: each
 * axis is the mean of its own samples.
 */
@RunWith(RobolectricTestRunner.class)
public class MonTestMeansTest
{
	/** Posture sample (yaw, pitch, roll) = (0.3, 0.1, 0.2) and relative angle 0.4 at Index. */
	static void Put(MonRecx Rec, int Index)
	{
		System.arraycopy(new float[] { 0.3f, 0.1f, 0.2f }, 0, Rec.PoolPra, Index * 3, 3);
		Rec.PoolInc[Index] = 0.4f;
		Rec.PoolLen = Rec.PoolIncSync = Index + 1;
		Rec.PoolLen *= 3;
	}

	@Test
	public void meansCountEachAxisOwnSamples()
	{
		MonTest Test = new MonTest(null, 0);
		MonRecx Rec = new MonRecx(null, false, 0, new ADocx[] { Test });
		Rec.PutXpVal("TestMonInclChnl", 1);
		float[] Want = { 0.1f, 0.2f, 0.3f, 0.4f };   // X = pitch, Y = roll, Z = yaw, relative

		Test.Running = true;   // live: samples arrive over two updates
		Put(Rec, 0); Put(Rec, 1);
		Test.Update(Rec, false, 0);
		Put(Rec, 2);
		Test.Update(Rec, false, 0);
		assertArrayEquals(Want, Test.mTestValues.Mean, 1e-5f);

		Test.Running = false;  // analysed range: the whole recording
		Rec.mSeconds = 3;
		Rec.UpdateDpsInner(3);
		Test.CalcAnalysisRangeStats(Rec, Test.mAnalValues);
		assertArrayEquals(Want, Test.mAnalValues.Mean, 1e-5f);
	}
}
