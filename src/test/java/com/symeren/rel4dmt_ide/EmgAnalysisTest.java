package com.symeren.rel4dmt_ide;


import java.util.function.IntUnaryOperator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The exercise and the spectrum over a recording fed, as on screen, through a channel's queue and
 * EmgRecx.Update (the channel is marked connected and running).
 */
@RunWith(RobolectricTestRunner.class)
public class EmgAnalysisTest
{
	MainActivity mActivity;
	Emg_Dev mDev;
	EmgTest mTest = new EmgTest(null, 0);
	EmgExer mExer = new EmgExer(null, 0);
	EmgRecx mRec;
	int mSample;

	@Before
	public void Launch()
	{
		mActivity = Phone.Launch().get();
		mDev = mActivity.mExecutor.Emg_Devs[0];
		mActivity.BT_GetInfo(mDev.IDD).Connected = true;
		mDev.mRunning = true;
		mRec = new EmgRecx(mActivity, 0, new ADocx[] { mTest, mExer });
	}

	/** Ms of samples at 1 kHz around a DC offset, in 50-sample blocks, each followed by the frame's updates. */
	void Feed(int Ms, IntUnaryOperator uV)
	{
		for (int b = 0; b < Ms / 50; b++) {
			short[] Block = new short[50];
			for (int i = 0; i < 50; i++, mSample++) Block[i] = (short) (0x8000 + uV.applyAsInt(mSample));
			mDev.Enqueue(Block);
			long Prv = mRec.Dat_AbsolutePosition();
			mRec.Update(mDev, 0.05f);
			mExer.Update(mRec, 0.05f, (int) (mRec.Dat_AbsolutePosition() - Prv));
		}
	}

	/** A square wave of amplitude A: its RMS is A. */
	static IntUnaryOperator Rms(int A) { return n -> (n & 1) == 0 ? A : -A; }

	/** What ExerciseTest's run doesn't reach: a hold above the upper bound starts over, and nothing counts within the interval. */
	@Test
	public void ExerciseHoldStartsOverAboveUpperBoundAndNothingCountsInTheInterval()
	{
		mExer.Cfg_AboveVal = 20; mExer.Cfg_BelowVal = 50;
		mExer.Cfg_KeepTime = 1; mExer.Cfg_Rpt = 2; mExer.Cfg_Del = 10;
		mExer.Start(mRec);

		Feed(600, Rms(35));
		assertTrue(mExer.mNumOk > 400);
		Feed(300, Rms(90));
		assertEquals(0, mExer.mNumOk);
		Feed(1500, Rms(35));
		assertEquals(1, mExer.Now_Rpt);
		Feed(1500, Rms(35));
		assertEquals(1, mExer.Now_Rpt);
		assertEquals(0, mExer.mNumOk);
	}

	@Test
	public void SpectrumBinIsHertz()
	{
		mRec.Start();
		Feed(2000, n -> (int) Math.round(100 * Math.sin(2 * Math.PI * 60 * n / 1000.0) + 30 * Math.sin(2 * Math.PI * 150 * n / 1000.0)));
		mRec.Stop();
		mTest.RngStats_Idx1 = 1000;
		mTest.RngStats_Idx2 = 1999;
		mTest.Fft_Calculate(mRec);
		assertEquals(100, mTest.FftArray[60], 5);
		assertEquals(30, mTest.FftArray[150], 3);
		assertEquals(0, mTest.FftArray[100], 2);
	}
}
