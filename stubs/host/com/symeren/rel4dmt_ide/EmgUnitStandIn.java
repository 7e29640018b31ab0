package com.symeren.rel4dmt_ide;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

/**
 * Stand-in for a 2EM unit (two EMG channels), as no real unit can be had here. It answers the
 * commands Emg_Dev sends ("03" start, "04" stop, "0b" status) and, while started, streams two
 * computed channels at 1000 samples per second in packets of 50 samples, without checksum:
 * '!' + battery mV + per sample one word per channel, 4 lowercase hex digits each. Replies are
 * "$0" (acknowledge), "$" + battery mV + samples per second for the status, "$1" for anything else.
 *
 * The signal is band-limited noise (1 unit = 1 uV, 1.17 scales it to unit RMS) on a DC offset of
 * 0x8000 plus a slow drift. The channels alternate: channel 0 contracts (about 120 uV RMS) for 2 s
 * of every 4 s and rests (about 6 uV RMS) otherwise, channel 1 contracts while channel 0 rests.
 */
class EmgUnitStandIn extends SensorStandIn
{
	static final int Rate = 1000, SamplesPerPacket = 50, BatteryMv = 3950;

	private final Random mNoise = new Random(2);
	private final double[] mLow1 = new double[2], mLow2 = new double[2];
	private long mSample;

	@Override
	void Answer(String Cmd, OutputStream toApp) throws IOException
	{
		if (Cmd.equals("03")) {
			StartStreaming(toApp);
			WritePacket(toApp, "$0", false);
		} else if (Cmd.equals("04")) {
			StopStreaming();
			WritePacket(toApp, "$0", false);
		} else if (Cmd.equals("0b")) {
			WritePacket(toApp, String.format("$%04x%04x", BatteryMv, Rate), false);
		} else {
			WritePacket(toApp, "$1", false);
		}
	}

	private void StartStreaming(final OutputStream toApp)
	{
		if (mStreamer != null) return;
		mStreamer = new Thread(() -> {
			long T0 = System.currentTimeMillis(), Sent = 0;
			try {
				while (mStreamer == Thread.currentThread()) {
					long Due = (System.currentTimeMillis() - T0) * Rate / 1000;
					if (Due - Sent < SamplesPerPacket) { Thread.sleep(5); continue; }
					WritePacket(toApp, NextPacket(), false);
					Sent += SamplesPerPacket;
				}
			} catch (Exception e) {
			}
		}, "2EM stand-in stream");
		mStreamer.setDaemon(true);
		mStreamer.start();
	}

	private String NextPacket()
	{
		StringBuilder sb = new StringBuilder(5 + SamplesPerPacket * 8);
		sb.append('!').append(String.format("%04x", BatteryMv));
		for (int i = 0; i < SamplesPerPacket; i++, mSample++) {
			double t = (double) mSample / Rate;
			for (int c = 0; c < 2; c++) {
				// Two one-pole low-passes (about 450 Hz and 20 Hz) make a band-pass of white noise.
				double w = mNoise.nextGaussian();
				mLow1[c] += 0.94 * (w - mLow1[c]);
				mLow2[c] += 0.12 * (mLow1[c] - mLow2[c]);
				boolean Active = ((mSample / (2 * Rate)) % 2) == c;
				// The rise and fall take about 0.2 s.
				double Phase = (mSample % (2 * Rate)) / (double) Rate;
				double Env = Active ? Math.min(1, Math.min(Phase, 2 - Phase) / 0.2) : 0;
				double uV = (6 + 114 * Env) * 1.17 * (mLow1[c] - mLow2[c]);
				int Val = (int) Math.round(0x8000 + 30 * Math.sin(2 * Math.PI * 0.01 * t) + uV);
				sb.append(String.format("%04x", Math.max(0, Math.min(0xffff, Val))));
			}
		}
		return sb.toString();
	}
}
