package com.symeren.rel4dmt_ide;

import android.app.Dialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;

/**
 * MyExecutor.A3_Command as the Unity scene calls it: the report interval, pressure values, and a
 * 2EM unit connected, pumped and dropped through either of its channel IDDs. Status, connect and
 * ROM config at unit level are in EmgDevTest and MonDevTest.
 */
public class BridgeTest extends PhoneTest
{
	String A3(String Cmd, String Arg)
	{
		return phone.A3(Cmd, Arg);
	}

	/** Connects as the scene asks, picking the sensor paired Nth (0..) as a person does. */
	void ConnectFromScene(String Idd, int Nth)
	{
		assertEquals("1", A3("A3_Dev_Connect", Idd));
		WaitFor("the device picker", 3000, () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing();
		});
		phone.Pick(Nth);
		WaitFor(Idd + " running", 5000, () -> "3".equals(A3("A3_Dev_Status", Idd)));
	}

	@Test
	public void ReportIntervalPressureAndEmgUnitByChannel() throws Exception
	{
		phone.TapUi("AViewIdexLogo:0");
		MyExecutor X = phone.mActivity.mExecutor;

		// the report interval snaps to the nearest entry, the earlier one on a tie, and reaches a
		// ROM sensor when it connects
		assertEquals("1", A3("A3_Mon_SetPrefReportMs", "0_175"));
		assertEquals(150, Mon_Cfg.ReportMsMils[X.Mon_ReportMsDesiredIdx]);
		phone.Pump(200);
		assertEquals("Changed report interval: 150ms", ShadowToast.getTextOfLatestToast());
		phone.Pair("rom", 1);
		ConnectFromScene("0", 0);
		assertEquals(1, X.Mon_Devs[0].Cfg.Values[Mon_Cfg.ReportMsIdx]);
		assertEquals("3", A3("A3_Dev_Status", "x"));                  // no number: IDD 0

		// pressure: the first sensor's value in the unit's range, following its wave
		phone.Pair("a2p", 1);
		ConnectFromScene("768", 1);
		assertEquals("0", A3("A3_Dev_Connect", "768"));
		String P0 = A3("A3_Apr_Value", "768_1");
		assertTrue(P0, Integer.parseInt(P0) >= 40 && Integer.parseInt(P0) <= 260);
		WaitFor("the next pressure", 2000, () -> !P0.equals(A3("A3_Apr_Value", "768")));

		// 2EM: the scene names a channel; the link and its status are the unit's
		phone.Pair("2em", 1);
		ConnectFromScene("257", 2);
		assertEquals("3", A3("A3_Dev_Status", "256"));
		// the screens' recorders drain the same queue each frame, a block every 50 ms: the scene
		// gets the blocks it asks for first, asking again at once as the engine does each frame
		String Block = "";
		for (long End = System.currentTimeMillis() + 3000; Block.isEmpty(); Thread.sleep(1)) {
			assertTrue("a block of channel 2", System.currentTimeMillis() < End);
			Block = X.A3_Command("A3_Emg_DataPump", "257");
		}
		assertEquals(200, Block.length());                              // 50 samples of 4 hex digits
		assertEquals("1", A3("A3_Emg_DataClear", "257"));
		assertTrue(Integer.parseInt(A3("A3_Emg_DataCount", "257")) <= 1);
		assertEquals("1", A3("A3_Dev_Disconnect", "257"));
		WaitFor("unit dropped", 3000, () -> "0".equals(A3("A3_Dev_Status", "256")));
		assertFalse(X.Emg_Devs[1].mRunning);
		assertEquals("3", A3("A3_Dev_Status", "768"));
	}
}
