package com.symeren.rel4dmt_ide;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The phone's Bluetooth side under Robolectric, for the host only: paired stand-in sensors, and an
 * RFCOMM socket per link whose streams are byte queues, so that any app thread may read or write
 * them (Robolectric's own socket is one static pipe pair shared by all devices).
 */
public class HostBluetooth
{
	private static final Map<String, SensorStandIn> Sensors = new ConcurrentHashMap<>();

	/** Pairs a stand-in sensor under the given address and name, and switches Bluetooth on. */
	static void Pair(String Address, String Name, SensorStandIn Sensor)
	{
		BluetoothAdapter Adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter Shadow = org.robolectric.Shadows.shadowOf(Adapter);
		Shadow.setEnabled(true);
		BluetoothDevice Device = Adapter.getRemoteDevice(Address);
		org.robolectric.Shadows.shadowOf(Device).setName(Name);
		Set<BluetoothDevice> Bonded = new HashSet<>(Adapter.getBondedDevices());
		Bonded.add(Device);
		Shadow.setBondedDevices(Bonded);
		Sensors.put(Address, Sensor);
	}

	static void Reset() { Sensors.clear(); }

	@Implements(BluetoothDevice.class)
	public static class Device extends ShadowBluetoothDevice
	{
		@org.robolectric.annotation.RealObject private BluetoothDevice mReal;

		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException
		{
			// The UUID argument is ignored here, unlike in Android, which uses it to look up the
			// service record. The socket is bound only to the device address.
			BluetoothSocket Socket = Shadow.newInstanceOf(BluetoothSocket.class);
			((HostBluetooth.Socket) Shadow.extract(Socket)).mAddress = mReal.getAddress();
			return Socket;
		}
	}

	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket
	{
		String mAddress;
		private final ByteQueue mToApp = new ByteQueue(), mToSensor = new ByteQueue();
		private volatile boolean mConnected;

		@Implementation
		protected void connect() throws IOException
		{
			final SensorStandIn Sensor = Sensors.get(mAddress);
			if (Sensor == null) throw new IOException("read failed, socket might closed or timeout");
			mConnected = true;
			Thread t = new Thread(() -> {
				try { Sensor.Serve(mToSensor.In, mToApp.Out); } catch (IOException e) { }
				mToApp.Close();
			}, "Sensor " + mAddress);
			t.setDaemon(true);
			t.start();
		}

		@Implementation protected InputStream getInputStream() { return mToApp.In; }
		@Implementation protected OutputStream getOutputStream() { return mToSensor.Out; }
		@Implementation protected boolean isConnected() { return mConnected; }

		@Implementation
		protected void close()
		{
			mConnected = false;
			mToApp.Close(); mToSensor.Close();
		}
	}

	/** A byte queue with a stream at each end; reads block until data comes or the queue closes. */
	static class ByteQueue
	{
		private byte[] mBuf = new byte[4096];
		private int mHead, mSize;
		private boolean mClosed;

		final InputStream In = new InputStream() {
			@Override public int read() throws IOException { byte[] b = new byte[1]; return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff; }
			@Override public int read(byte[] b, int off, int len) throws IOException { return Take(b, off, len); }
			@Override public int available() { synchronized (ByteQueue.this) { return mSize; } }
			@Override public void close() { Close(); }
		};

		final OutputStream Out = new OutputStream() {
			@Override public void write(int b) throws IOException { write(new byte[] { (byte) b }, 0, 1); }
			@Override public void write(byte[] b, int off, int len) throws IOException { Put(b, off, len); }
			@Override public void close() { Close(); }
		};

		synchronized void Close() { mClosed = true; notifyAll(); }

		private synchronized void Put(byte[] b, int off, int len) throws IOException
		{
			if (mClosed) throw new IOException("Broken pipe");
			if (mSize + len > mBuf.length) {
				byte[] Grown = new byte[Math.max(mBuf.length * 2, mSize + len)];
				for (int i = 0; i < mSize; i++) Grown[i] = mBuf[(mHead + i) % mBuf.length];
				mBuf = Grown; mHead = 0;
			}
			for (int i = 0; i < len; i++) mBuf[(mHead + mSize + i) % mBuf.length] = b[off + i];
			mSize += len;
			notifyAll();
		}

		private synchronized int Take(byte[] b, int off, int len) throws IOException
		{
			if (len == 0) return 0;
			while (mSize == 0 && !mClosed) {
				try { wait(); } catch (InterruptedException e) { throw new java.io.InterruptedIOException(); }
			}
			if (mSize == 0) return -1;
			int n = Math.min(len, mSize);
			for (int i = 0; i < n; i++) b[off + i] = mBuf[(mHead + i) % mBuf.length];
			mHead = (mHead + n) % mBuf.length; mSize -= n;
			return n;
		}
	}
}
