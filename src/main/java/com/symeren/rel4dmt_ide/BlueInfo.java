/*
 * Packs a device class and index into one int id, and holds the per-device Bluetooth connection
 * state: classic socket streams, the BLE gatt and receive buffer, and server or client settings.
 * The static helpers decode ids, while instances keep mutable fields shared by the connect and
 * data paths.
 */
package com.symeren.rel4dmt_ide;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import java.io.InputStream;
import java.io.OutputStream;

class BlueInfo
{
	static final int ClassMon = 0,
	ClassEmg = ClassMon + 1,
	ClassPus = ClassEmg + 1,
	ClassPul = ClassPus + 1;

	/**
	 * Class sits in bits 8-15 and index in bits 0-7; MakeIdd(ClassEmg, 3) gives 0x103 = 259.
	 */
	static final int IddBaseMon = ClassMon << 8,
	IddBaseEmg = ClassEmg << 8,
	IddBasePus = ClassPus << 8,
	IddBasePul = ClassPul << 8;

	static int MakeIdd(int DClass, int DIndex)
	{
		return ( DClass << 8 ) + DIndex;
	}

	static int IddClass(int Idd)
	{
		return ( Idd >>> 8 ) & 0x00FF;
	}

	static int IddIndex(int Idd)
	{
		return Idd & 0x00FF;
	}

	static boolean IsMon(int Idd)
	{
		// Monitor and EMG accept indexes 0-7; the two pulse classes accept 0-5.
		return (byte)IddClass(Idd)  == ClassMon && (byte)IddIndex(Idd) < 8;
	}

	static boolean IsEmg(int Idd)
	{
		return (byte)IddClass(Idd) == ClassEmg && (byte)IddIndex(Idd) < 8;
	}

	static boolean IsPus(int Idd)
	{
		return (byte)IddClass(Idd) == ClassPus && (byte)IddIndex(Idd) < 6;
	}

	static boolean IsPul(int Idd)
	{
		return (byte)IddClass(Idd) == ClassPul && (byte)IddIndex(Idd) < 6;
	}

	static boolean IsPux(int Idd)
	{
		return IsPus(Idd)||IsPul(Idd);
	}

	//common

	int IDD;
	boolean Connected;
	boolean EverSucceededToConnect;
	boolean InProgress;

	/**
	 * Alias of this, so locking Sync and locking the instance take the same lock.
	 */
	final Object Sync = this;

	/* ClassicBluetooth(Bluetooth2.0)、*/
	MainActivity.BT_ConnectListener Listener;
	BluetoothDevice RemoteDevice;

	/* BLE(Bluetooth4.0 Low Energy), Android >= 4.3 */
	MainActivity.BTLE_ConnStep mLeConnStep = MainActivity.BTLE_ConnStep.Disconnected;
	BluetoothGatt      mLeGatt;
	boolean            mLeReading;
	byte[]             mLeRecvBuf;

	/*Server*/
	boolean ServerMode;
	BluetoothServerSocket ServerSocket;

	/*Client*/
	String ClientTargetAddr = "---";
	String ClientTargetName = "---";

	/**
	 * E.g. EMG ids 0x104 and 0x105 both map to 0x104; ids of other classes pass through unchanged.
	 */
	static int
		GetHardwareIdd(int Idd)
	{
		// EMG sensors come in pairs sharing one hardware device
		return IsEmg(Idd) ? (Idd&~1) : Idd;
	}

	BlueInfo(int IDD)
	{
		this.IDD       = IDD;
	}

	/*BluetoothDataIO*/
	BluetoothSocket Socket;
	InputStream  bt_is;
	OutputStream bt_os;

	void ResetLeAttrs()
	{
		mLeReading = false;
		mLeRecvBuf = null;
	}

	int GetLeRecvAvail()
	{
		// A disconnect may null mLeGatt at any time; with no gatt nothing is available.
		BluetoothGatt Gatt = mLeGatt;
		if (Gatt == null) return 0;
		// Locks the local copy, so a later change of mLeGatt does not change which monitor guards
		// this read.
		synchronized (Gatt)
		{
			return mLeRecvBuf==null?0:mLeRecvBuf.length;
		}
	}
}
