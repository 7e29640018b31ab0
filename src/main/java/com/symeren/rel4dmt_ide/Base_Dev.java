/*
 * Common state and behaviour for one sensor device: it takes the activity's handler and executor,
 * tracks battery level and run state, and reports connection status. Depending on Config.WifiMod,
 * that status comes from a Wi-Fi device thread or from the Bluetooth record for its hardware id.
 * Start, Stop and OnConnect throw unless a subclass overrides them.
 */
package com.symeren.rel4dmt_ide;

import android.os.Handler;

class Base_Dev
{
	long StartMs = 0;
	long RecentDataMs = 0;

	boolean mRunning;
	boolean mShouldNotifyBattery;

	final Object BtSync = new Object();

	MainActivity  mActivity;
	Handler     mHandler;
	MyExecutor  mExecutor;

	int IDD;
	String LogName;
	int mVBatMv;
	float mBattery;

	Base_Dev(MainActivity _Activity, int IDD, String LogName)
	{
		mActivity = _Activity;
		mHandler  = mActivity.mHandler;
		mExecutor = mActivity.mExecutor;
		this.IDD = IDD;
		this.LogName = LogName;
		// Starts at the 4100 mV top of the range, consistent with mBattery 1.0.
		mVBatMv = 4100;
		mBattery = (float)1.0;
	}

	void ClearQueue()
	{
	}

	void ResetData()
	{
	}

	void OnStop()
	{
		mRunning = false;
	}

	/**
	 * 3600 mV maps to 0% and 4100 mV to 100%, e.g. 3850 mV gives 0.5. The first value after a
	 * link is shown once.
	 */
	void SetBattery(int VBatMv)
	{
		mVBatMv = VBatMv;
		mBattery = Utils.ConstrainF(0f, 1f, (mVBatMv - 3600) / 500.0f);   // ASSUME: 3600 ~ 4100
		if (mShouldNotifyBattery) {
			mShouldNotifyBattery = false;
			AToast.Show(LogName + " : Battery " + Math.round(mBattery * 100) + "%");
		}
	}

	boolean Start()
	{
		throw new RuntimeException("Unimplemented [Start]!");
	}

	void Stop()
	{
		throw new RuntimeException("Unimplemented [Stop]!");
	}

	void OnConnect(boolean success)
	{
		throw new RuntimeException("Unimplemented [OnConnect]!");
	}

	static
		BlueInfo
		GetBlueInfo(MainActivity mActivity, int IDD)
	{
		// Two EMG ids that differ only in the lowest bit are looked up under one hardware id.
		int HardwareIDD = BlueInfo.GetHardwareIdd(IDD);
		return mActivity.BT_GetInfo(HardwareIDD);
	}

	BlueInfo
		GetBlueInfo()
	{
		return GetBlueInfo(mActivity, IDD);
	}

	boolean
		IsConnected(boolean AndRunning)
	{
		if (Config.WifiMod)
		{
			WifiSensorThread t = mExecutor.Wifi_GetDeviceThread(IDD);
			if ( t == null )  return false;
			// With AndRunning false only the link matters; with true the data stream must also be
			// running.
			return !AndRunning || t.IsDataRunning;
		}
		else
		{
			BlueInfo B = GetBlueInfo();

			if ( !B.Connected )  return false;
			return !AndRunning || mRunning;
		}
	}
}
