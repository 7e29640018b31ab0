package com.symeren.rel4dmt_ide;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Emg_Dev over a real MainActivity's Bluetooth plumbing: the unit links through the app's own
 * connect path, its two channels reach recordings, and the queue reads as its readers expect.
 */
@RunWith(RobolectricTestRunner.class)
public class EmgDevTest
{
	static final String Addr = "00:11:22:33:44:01";
	MainActivity mActivity;
	MyExecutor mExecutor;

	@Before
	public void Launch()
	{
		mActivity = Phone.Launch().get();
		mExecutor = mActivity.mExecutor;
	}

	@After
	public void Close()
	{
		mActivity.BT_DisconnectAll();
		HostBluetooth.Reset();
	}

	static void WaitFor(String What, long Ms, BooleanSupplier Cond) throws InterruptedException
	{
		for (long End = System.currentTimeMillis() + Ms; !Cond.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > End) fail("timed out: " + What);
	}

	@Test
	public void UnitLinksFromIconPathAndBothChannelsReachRecordings() throws Exception
	{
		// Resume and pause walk every device; unconnected ones must return quietly.
		mExecutor.All_Start();
		mExecutor.All_Stop();

		HostBluetooth.Pair(Addr, "2EM 1", new EmgUnitStandIn());
		final Emg_Dev E0 = mExecutor.Emg_Devs[0], E1 = mExecutor.Emg_Devs[1];
		assertTrue(mExecutor.Dev_ConnectEx(BlueInfo.GetHardwareIdd(E1.IDD), Addr));
		WaitFor("both channels running", 5000, () -> E0.IsConnected(true) && E1.IsConnected(true));
		assertEquals(0.7f, E1.mBattery, 0.01f);

		EmgRecx R0 = new EmgRecx(mActivity, 0, new ADocx[] { new EmgTest(null, 0) });
		EmgRecx R1 = new EmgRecx(mActivity, 1, new ADocx[] { new EmgTest(null, 0) });
		R0.Start();
		R1.Start();
		for (int i = 0; i < 80; i++) {
			Thread.sleep(50);
			R0.Update(E0, 0.05f);
			R1.Update(E1, 0.05f);
		}
		assertEquals("3", mExecutor.A3_Command("A3_Dev_Status", "256"));
		assertTrue(R0.Dat_Read > 3000 && R1.Dat_Read > 3000);
		// The unit's channels take turns: one contracts (about 120 uV RMS) while the other rests.
		int Peak0 = PeakRms(R0), Peak1 = PeakRms(R1);
		assertEquals(120, R0.GetOneRms(Peak0), 40);
		assertEquals(120, R1.GetOneRms(Peak1), 40);
		assertTrue(R1.GetOneRms(Peak0) < 20 && R0.GetOneRms(Peak1) < 20);

		// Stopping either channel stops the unit; starting resumes it.
		E1.Stop();
		assertFalse(E0.mRunning || E1.mRunning);
		E0.ClearQueue();
		Thread.sleep(300);
		assertEquals(0, E0.NumDataRead);
		assertTrue(E1.Start());
		WaitFor("data after restart", 2000, () -> E0.NumDataRead > 0 && E1.NumDataRead > 0);

		// The status icon disconnects with the hardware IDD.
		assertTrue(mExecutor.Dev_Disconnect(0x100));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(E0.IsConnected(false) || E1.IsConnected(false) || E0.mRunning || E1.mRunning);
	}

	static int PeakRms(EmgRecx R)
	{
		int Peak = 0;
		for (int i = 0; i < R.Dat_Read; i++) if (R.GetOneRms(i) > R.GetOneRms(Peak)) Peak = i;
		return Peak;
	}

	@Test
	public void PacketSplitsIntoChannelsAndPumpReadsWhatIsStored()
	{
		Emg_Dev E2 = mExecutor.Emg_Devs[2];
		// battery 3750 mV, then samples (0x0001, 0xfffe) and (0x8000, 0x7fff) of channels 2 and 3
		E2.OnDataPacket("!0ea60001fffe80007fff".getBytes());
		assertEquals(0.3f, mExecutor.Emg_Devs[3].mBattery, 0.001f);
		assertEquals("00018000", mExecutor.A3_Command("A3_Emg_DataPump", "258"));
		assertEquals("fffe7fff", mExecutor.A3_Command("A3_Emg_DataPump", "259"));
		assertEquals("", mExecutor.A3_Command("A3_Emg_DataPump", "259"));
	}

	@Test
	public void QueueStaysInBoundsAndKeepsNewestBlocksInOrder()
	{
		Emg_Dev E4 = mExecutor.Emg_Devs[4];
		int Prev = -1;
		for (int i = 0; i < 1000; i++) {
			E4.Enqueue(new short[] { (short) i });
			// a reader that falls behind: one block taken for every three written, none at the end
			if (i % 3 == 0 && i < 900) Prev = Take(E4, Prev);
		}
		assertTrue(E4.NumDataRead - E4.NumDataUsed <= Emg_Dev.QueueSize);
		while (E4.NumDataUsed < E4.NumDataRead) Prev = Take(E4, Prev);
		assertEquals(999, Prev);
	}

	static int Take(Emg_Dev E, int Prev)
	{
		int Val = ((short[]) E.SensorDatas[E.NumDataUsed++])[0];
		assertTrue(Val > Prev);
		return Val;
	}
}
