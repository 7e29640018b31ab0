package com.symeren.rel4dmt_ide;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for an A2P/PUL pressure sensor (two sensors a unit), which can't be had here. It
 * answers the commands Pux_Dev sends (stop, status, end of recording, interval, start) and, while
 * started, streams two pressures computed from slow waves at the set interval.
 */
class PuxSensorStandIn extends SensorStandIn
{
	static final float RangeMax = 300f;
	private volatile int mIntervalMs = 250;

	@Override
	void Answer(String Cmd, final OutputStream toApp) throws IOException
	{
		switch (Cmd.substring(0, 2)) {
			case "0b": // status: not recording, ROM address, record time, interval, output range and unit
				WritePacket(toApp, String.format("00%08x%014x%08x%08x%08x%s", 0, 0L, mIntervalMs,
					Float.floatToIntBits(0f), Float.floatToIntBits(RangeMax), "mmHg"), true);
				break;
			case "05":
				mIntervalMs = Integer.parseInt(Cmd.substring(3), 16);
				WritePacket(toApp, "0", true);
				break;
			case "03":
				StopStreaming();
				WritePacket(toApp, "0", true);
				mStreamer = new Thread(() -> Stream(toApp), "A2P stand-in");
				mStreamer.start();
				break;
			default: // 02 end of recording, 04 end of realtime
				if (Cmd.equals("04")) StopStreaming();
				WritePacket(toApp, "0", true);
		}
	}

	/** Words: tick, Vdd mV, reserved, battery mV, then (V0 of the output range, V1) per sensor. */
	private void Stream(OutputStream toApp)
	{
		long Start = System.currentTimeMillis();
		try {
			while (mStreamer == Thread.currentThread()) {
				double t = (System.currentTimeMillis() - Start) / 1000.0;
				float P0 = (float) (150 + 100 * Math.sin(2 * Math.PI * t / 4)), P1 = (float) (150 + 100 * Math.cos(2 * Math.PI * t / 6));
				StringBuilder Pkt = new StringBuilder("!");
				for (int w : new int[] { (int) (t * 1000), 3300, 0, 3900, Word(P0), Word(P0) / 20, Word(P1), Word(P1) / 20 })
					Pkt.append(String.format("%04x", w & 0xffff));
				WritePacket(toApp, Pkt.toString(), true);
				Thread.sleep(mIntervalMs);
			}
		} catch (IOException | InterruptedException e) { }
	}

	private static int Word(float P) { return Math.round(P / RangeMax * 65535); }
}
