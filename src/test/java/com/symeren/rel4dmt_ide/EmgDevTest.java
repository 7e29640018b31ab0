package com.symeren.rel4dmt_ide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * Emg_Dev's packet rule, which the link tests (MeasureTest, BridgeTest) don't check word by word:
 * a unit's packet feeds its two channels in turn, and its battery shows on both.
 */
@RunWith(RobolectricTestRunner.class)
public class EmgDevTest
{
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

	@Test
	public void PacketWordsAlternateBetweenTheUnitsChannelsAndBatteryReachesBoth()
	{
		Emg_Dev E2 = mExecutor.Emg_Devs[2];
		// battery 3750 mV, then samples (0x0001, 0xfffe) and (0x8000, 0x7fff) of channels 2 and 3
		E2.OnDataPacket("!0ea60001fffe80007fff".getBytes());
		assertEquals(0.3f, E2.mBattery, 0.001f);
		assertEquals(0.3f, mExecutor.Emg_Devs[3].mBattery, 0.001f);
		assertEquals("00018000", mExecutor.A3_Command("A3_Emg_DataPump", "258"));
		assertEquals("fffe7fff", mExecutor.A3_Command("A3_Emg_DataPump", "259"));
		assertEquals("", mExecutor.A3_Command("A3_Emg_DataPump", "259"));
	}
}
