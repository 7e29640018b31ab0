package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The 2EM page with the stand-in unit (channel 1 contracts about 120 uV RMS for 2 s of every 4,
 * channel 2 in the other 2 s): lanes, muscle activity with MVIC and logging, muscle selection,
 * reaction, imbalance, analysis and exercise.
 */
public class EmgxPageTest extends PhoneTest
{
	APageEmgx P;

	void Tool(int Cmd)
	{
		phone.TapUi("APageEmgx:" + Cmd);
	}

	File[] Saved(String Ext)
	{
		File[] Files = ADocx.GetUserDirectory().listFiles((d, n) -> n.endsWith(Ext));
		return Files == null ? new File[0] : Files;
	}

	@Test
	public void LanesMvicLoggingMusclesModesAndExercise() throws Exception
	{
		LogIn();
		phone.TapUi("AIdexHead:2");
		WaitFor("2EM page", 5000, () -> AIdex.mMode == 4);
		phone.Settle();
		AViewIdex V = View();
		P = V.mEmgx;

		// one frame after choosing the device tool draws the whole page
		synchronized (phone.mActivity.mWindow.mRenderLocker) {
			P.OnCommand(P, APageEmgx.Cmd_ToolDevice);
			UiSet Frame = new UiSet(null, null, null, -1, 0, UiSet.ATTR_ACTIVE);
			P.OnDraw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)), new Paint(), Frame, null);
			assertNotNull(Frame.FindFast(P, APageEmgx.Cmd_ToolPlay));
		}

		// the unit links from lane E001's icon; lane E002 switches on and off, channel 2 off and on
		PageConnect();
		Tool(APageEmgx.Cmd_ToolChnl0 + 1);
		assertTrue(P.mInfos[2].isEnabled() && P.mInfos[3].isEnabled());
		Tool(APageEmgx.Cmd_ToolChnl0 + 1);
		Tool(APageEmgx.Cmd_BodyChnl0 + 1);
		assertFalse(P.mInfos[1].isEnabled());
		Tool(APageEmgx.Cmd_BodyChnl0 + 1);
		assertFalse(P.mInfos[2].isEnabled());
		assertTrue(P.mInfos[1].isEnabled());

		// muscle activity: READY, GO after the countdown, MVIC 1 and a landmark, STOP saves the log
		Tool(APageEmgx.Cmd_ToolModeActivity);
		PagePlay();
		Tool(APageEmgx.Cmd_ToolMvic0);
		Tool(APageEmgx.Cmd_ToolTick);
		phone.Pump(5000);
		Stop("APageEmgx:" + APageEmgx.Cmd_ToolPlay);
		assertEquals(1, Saved(".emgx").length);
		JSONObject Log = new JSONObject(Utils.ReadString(Saved(".emgx")[0]));
		assertEquals(0, Log.getInt("mMode"));
		assertTrue(Log.getLong("mTickMils[0]") > 0);
		assertTrue(Log.getBoolean("mEnabled[1]"));
		assertEquals(2, new JSONArray(Utils.ReadString(Saved(".nfo")[0])).length());
		float Measured = P.mInfos[0].mMvicTemp;
		assertTrue("MVIC 1 measured " + Measured, Measured > 10);
		Tool(APageEmgx.Cmd_BodyUser0);
		phone.Pick(2);
		assertEquals(Measured, V.mEmgTest[0].RmsThres, 0);
		Tool(APageEmgx.Cmd_ToolMvicMax);
		assertEquals(V.mEmgRecs[1].Rms_Max, P.mInfos[1].mMvic, 0);
		assertEquals(120, P.mInfos[1].mMvic, 40);
		Tool(APageEmgx.Cmd_ToolMvicUsr);
		phone.Type("80");
		assertEquals(80, V.mEmgTest[1].RmsThres, 0);

		// a tap on a graph shows the band-passed signal, whose + zooms in a 1-2-5 step
		Tool(APageEmgx.Cmd_BodyGrph0);
		assertEquals(APageEmgx.GrpMode_Raw, P.mInfos[0].GrpMode);
		Tool(APageEmgx.Cmd_BodyGrphScalePos0);
		assertEquals(200, V.mEmgTest[0].RawScale, 0);

		// muscle selection
		Tool(APageEmgx.Cmd_MusclePopup0);
		phone.TapUi("AViewEmgxMuscle:" + (AViewEmgxMuscle.Cmd_Muscle0 + 3));
		phone.TapUi("AViewEmgxMuscle:" + AViewEmgxMuscle.Cmd_DirR);
		phone.TapUi("AViewEmgxMuscle:" + AViewEmgxMuscle.Cmd_Close);
		assertEquals(3, P.mInfos[0].mMuscle);
		assertEquals(1, P.mInfos[0].mMuscleDir);

		// reaction takes an SD; imbalance draws one graph for the pair; analysis picks point or range
		Tool(APageEmgx.Cmd_ToolModeReaction);
		Tool(APageEmgx.Cmd_BodyUser0);
		phone.Pick(2);
		assertEquals(3, V.mEmgTest[0].m2.CfgSd);
		Tool(APageEmgx.Cmd_ToolModeImbalance);
		assertEquals(APageEmgx.Mode_Imbalance, P.mMode);
		phone.Settle();
		WaitFor("the pair's graph", 3000, () -> phone.UiAreas().containsKey("APageEmgx:300"));
		assertFalse(phone.UiAreas().containsKey("APageEmgx:301"));
		Tool(APageEmgx.Cmd_ToolAnalysis);
		Tool(APageEmgx.Cmd_RangeModePoint);
		assertFalse(AIdex.mRangeMode);
		Tool(APageEmgx.Cmd_RangeModeRange);
		assertTrue(AIdex.mRangeMode);

		// exercise: hold channel 1 above 60 uV for 1 s, twice, 1 s apart
		Tool(APageEmgx.Cmd_ToolModeExercise);
		int[] Cfg = { APageEmgx.Cmd_ToolExerThMin, 60, APageEmgx.Cmd_ToolExerThMax, 0, APageEmgx.Cmd_ToolExerTime, 1,
			APageEmgx.Cmd_ToolExerCount, 2, APageEmgx.Cmd_ToolExerDelay, 1 };
		for (int i = 0; i < Cfg.length; i += 2) {
			Tool(Cfg[i]);
			phone.Type(String.valueOf(Cfg[i + 1]));
		}
		PagePlay();
		WaitFor("exercise done", 20000, () -> phone.ScreenToasts(false).contains("2EM channel1 completed"));
		Stop("APageEmgx:" + APageEmgx.Cmd_ToolPlay);
		assertEquals(2, Saved(".emgx").length);
		File Met = java.util.Arrays.stream(Saved(".met")).filter(f -> f.getName().contains("_exe1_")).findFirst().get();
		assertEquals(2, new JSONObject(Utils.ReadString(Met)).getInt("Now_Rpt"));
	}
}
