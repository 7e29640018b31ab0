package com.symeren.rel4dmt_ide;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a sensor's side of the Bluetooth link (no real sensor can be had here). The host
 * hands it the two ends of an RFCOMM link; Serve runs on its own thread until the link closes.
 * The framing helpers speak the app's wire format (MainActivity BTX_*): '#', 8 lowercase hex
 * digits of the whole packet length, the payload, then 2 hex digits of the byte sum, which EMG
 * units leave out.
 */
abstract class SensorStandIn
{
	/** The thread that streams while the app has started the sensor. */
	volatile Thread mStreamer;

	/** Answers the app's commands until the link closes; streaming ends with it. */
	void Serve(InputStream fromApp, OutputStream toApp) throws IOException
	{
		try {
			for (;;) Answer(new String(ReadPacket(fromApp)), toApp);
		} finally { StopStreaming(); }
	}

	abstract void Answer(String Cmd, OutputStream toApp) throws IOException;

	void StopStreaming()
	{
		Thread t = mStreamer; mStreamer = null;
		if (t != null) { t.interrupt(); try { t.join(); } catch (InterruptedException e) { } }
	}

	/** The payload of the next packet the app sends (the app always adds the checksum). */
	static byte[] ReadPacket(InputStream in) throws IOException
	{
		int c;
		while ((c = in.read()) != '#') if (c < 0) throw new IOException("link closed");
		byte[] len = ReadFully(in, 8);
		byte[] payload = ReadFully(in, Integer.parseInt(new String(len), 16) - 9 - 2);
		ReadFully(in, 2);
		return payload;
	}

	static void WritePacket(OutputStream out, byte[] payload, boolean withChecksum) throws IOException
	{
		int size = 9 + payload.length + (withChecksum ? 2 : 0);
		byte[] pkt = new byte[size];
		pkt[0] = '#';
		System.arraycopy(String.format("%08x", size).getBytes(), 0, pkt, 1, 8);
		System.arraycopy(payload, 0, pkt, 9, payload.length);
		if (withChecksum) {
			int sum = 0;
			for (int i = 0; i < 9 + payload.length; i++) sum += pkt[i];
			System.arraycopy(String.format("%02x", sum & 0xff).getBytes(), 0, pkt, size - 2, 2);
		}
		synchronized (out) { out.write(pkt); out.flush(); }
	}

	static void WritePacket(OutputStream out, String payload, boolean withChecksum) throws IOException
	{
		WritePacket(out, payload.getBytes(), withChecksum);
	}

	private static byte[] ReadFully(InputStream in, int n) throws IOException
	{
		byte[] b = new byte[n];
		for (int got = 0, r; got < n; got += r) if ((r = in.read(b, got, n - got)) < 0) throw new IOException("link closed");
		return b;
	}
}
