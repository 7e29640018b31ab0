package com.symeren.rel4dmt_ide;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Mon_Dev over a real MainActivity: the scene's config commands over a link to a stand-in ROM
 * sensor, the timing rule, and the angle sign the ROM screens show with each filter.
 */
@RunWith(RobolectricTestRunner.class)
public class MonDevTest
{
	MainActivity mActivity;
	Mon_Dev Mon;

	@Before
	public void setUp()
	{
		mActivity = Phone.Launch().get();
		Mon = mActivity.mExecutor.Mon_Devs[0];
		MyExecutor.Mon_AHRS_System = MyExecutor.Mon_AHRS_Custom;
	}

	static void Sleep(long Ms) { try { Thread.sleep(Ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

	/** The scene's ROM config and calibration commands, which MeasureTest's swing doesn't send. */
	@Test
	public void sceneConfigChangesRateAndCalibrationReachesSensor()
	{
		RomSensorStandIn Sensor = new RomSensorStandIn(0, 30, 4);
		HostBluetooth.Pair("00:11:22:33:44:01", "ROM 1", Sensor);
		assertTrue(mActivity.mExecutor.Dev_ConnectEx(0, "00:11:22:33:44:01"));
		for (int Ms = 0; !Mon.IsConnected(true); Ms += 20) { assertTrue("no stream", Ms < 5000); Sleep(20); }
		MyExecutor X = mActivity.mExecutor;

		// config exchange: 100 Hz, ±8g, ±2000°/s; still about 25 orientations a second
		assertEquals("1", X.A3_Command("A3_Mon_SetCfg", "0_2_3_2_3"));
		assertEquals("2_3_2_3", X.A3_Command("A3_Mon_GetCfg", "0"));
		Sleep(2300);
		assertEquals(100, Mon.Dat.Stats_Values[Mon_Dat.Stats_SpsIdx], 12);
		Mon.ClearQueue();
		Sleep(2000);
		assertEquals(50, Mon.AllEulerQueue[0].Size(), 8);

		assertEquals("1", X.A3_Command("A3_Mon_StartMagnCal", "0"));
		assertEquals(1, Sensor.mMagnCalRequests);
		assertTrue(Mon.Cal.mElapsed != 0);

		Mon.Stop();
		assertEquals("2", X.A3_Command("A3_Dev_Status", "0"));
		long Recent = Mon.RecentDataMs;
		Sleep(600);
		assertEquals(Recent, Mon.RecentDataMs);
		mActivity.BT_Disconnect(0);
	}

	static String Word(int w) { return String.format("%04x", w & 0xffff); }

	/** Samples are timed by the device tick, not by arrival. */
	@Test
	public void samplesTimedByDeviceTick()
	{
		Mon.Cfg.From(new int[] { 2, Mon_Cfg.Sampling100Hz, 2, 3 });
		StringBuilder Pkt = new StringBuilder("!").append(Word(1)).append(Word(0x0010)).append(Word(3900)).append(Word(20));
		for (int n = 0; n < 20; n++)   // 1 g on z, gyro 100 LSB on x, field 200 LSB on y
			Pkt.append(Word(0)).append(Word(0)).append(Word(4096)).append(Word(100)).append(Word(0)).append(Word(0))
				.append(Word(0)).append(Word(200)).append(Word(-400));
		assertEquals(20, Mon.OnDataPacket(Pkt.toString().getBytes()));
		assertEquals(0x10010 + 19, Mon.SampleTick);
		assertEquals(200, Mon.SampleMs);                          // 20 ticks of 10 ms in one burst
		assertEquals(200, Mon.AllAHRS_Custom[0].G_PrevMs);
		assertEquals(6, Mon.AllEulerQueue[0].Size());             // every 40 ms of device time
		float LastTick = 0;
		for (float[] E; (E = (float[]) Mon.AllEulerQueue[0].Pop()) != null; ) LastTick = E[3];
		assertEquals(0x10010 + 19, LastTick, 0);
		assertEquals(-1, Mon.OnDataPacket("!0001".getBytes()));
	}

	/**
	 * Turning the sensor by +30 degrees about each of its axes shows about +30 on that axis of
	 * the ROM test (X, Y, Z), whichever filter is selected.
	 */
	@Test
	public void tiltShowsPositiveOnItsAxisWithEveryFilter()
	{
		for (int Filter = 0; Filter < 3; Filter++) {
			for (int Axis = 0; Axis < 3; Axis++) {
				MyExecutor.Mon_AHRS_System = Filter;
				Mon.ResetData();
				RomSensorStandIn Sensor = new RomSensorStandIn(Axis, 30, 4);   // 100 ticks a swing
				MonRecx Rec = new MonRecx(mActivity, false, 0, null);
				MonTest Test = new MonTest(null, 0);
				for (int Swing = 0; Swing < 10; Swing++)                      // let the filter settle
					for (int Tick = 0; Tick < 100; Tick += 5) {
						Mon.OnDataPacket(Sensor.Packet(Swing * 100 + Tick, 5).getBytes());
						Rec.Update(Mon, false, 0);
					}
				Test.Start(Rec);
				for (int Tick = 1000; Tick <= 1050; Tick++) {
					Mon.OnDataPacket(Sensor.Packet(Tick, 1).getBytes());
					Rec.Update(Mon, false, 0);
				}
				Test.Update(Rec, false, 0);
				String What = "filter " + Filter + " axis " + Axis;
				for (int A = 0; A < 3; A++)
					assertEquals(What + " shows " + A, A == Axis ? 30 : 0, Math.toDegrees(Test.mTestValues.One[A]), 3);
			}
		}
	}
}
