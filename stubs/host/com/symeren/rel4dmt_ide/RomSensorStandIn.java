package com.symeren.rel4dmt_ide;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for a ROM (range of motion) sensor, a 9-axis unit which can't be had here. It answers
 * the commands Mon_Dev sends (03 start, 04 stop, 06_rrssaagg set config, 07 get config, 08
 * magnetometer calibration; "$0" acknowledges) and, while started, sends at the report interval
 * the samples taken since the last packet: accelerometer, gyroscope and magnetometer computed from
 * a pose that swings slowly about one sensor axis, from flat to +Amplitude and back, scaled by the
 * config's tables. The tick counts samples at the sampling rate from power-on, streaming or not.
 */
class RomSensorStandIn extends SensorStandIn
{
	static final float G = 9.81f;
	/** Earth's field in the world frame (east, north, up), µT. */
	static final float[] EarthField = { 0f, 20f, -40f };
	static final int BatteryMv = 3950;

	final int mAxis;
	final double mAmplitude, mPeriodSec;

	private final Mon_Cfg mCfg = new Mon_Cfg();
	private final long mPowerOnMs = System.currentTimeMillis();
	private long mRateMs = mPowerOnMs, mRateTick;   // the tick at mRateMs, where the rate last changed
	private long mNextTick;
	volatile int mMagnCalRequests;

	/** A swing of 30 degrees about the sensor's x axis every 8 s. */
	RomSensorStandIn() { this(0, 30, 8); }

	RomSensorStandIn(int Axis, double AmplitudeDeg, double PeriodSec)
	{
		mAxis = Axis; mAmplitude = Math.toRadians(AmplitudeDeg); mPeriodSec = PeriodSec;
	}

	@Override
	void Answer(String Cmd, final OutputStream toApp) throws IOException
	{
		switch (Cmd.substring(0, 2)) {
			case "03":
				StopStreaming();
				synchronized (this) { mNextTick = TickAt(System.currentTimeMillis()); }
				WritePacket(toApp, "$0", true);
				mStreamer = new Thread(() -> Stream(toApp), "ROM stand-in");
				mStreamer.start();
				break;
			case "04":
				StopStreaming();
				WritePacket(toApp, "$0", true);
				break;
			case "06":
				SetCfg(Cmd.substring(3));
				WritePacket(toApp, "$0", true);
				break;
			case "07":
				int[] V = mCfg.Values;
				WritePacket(toApp, String.format("$%02x%02x%02x%02x", V[0], V[1], V[2], V[3]), true);
				break;
			case "08":
				mMagnCalRequests++;
				WritePacket(toApp, "$0", true);
				break;
			default:
				WritePacket(toApp, "$63", true);
		}
	}

	private synchronized void SetCfg(String Hex)
	{
		long Now = System.currentTimeMillis();
		mRateTick = TickAt(Now); mRateMs = Now;
		if (mNextTick > mRateTick) mNextTick = mRateTick;
		for (int i = 0; i < Mon_Cfg.NumIdx; i++) mCfg.Values[i] = Integer.parseInt(Hex.substring(i * 2, i * 2 + 2), 16);
	}

	private int Freq() { return Mon_Cfg.SamplingFreqs[mCfg.Values[Mon_Cfg.SamplingIdx]]; }

	private long TickAt(long Ms) { return mRateTick + (Ms - mRateMs) * Freq() / 1000; }

	private void Stream(OutputStream toApp)
	{
		try {
			while (mStreamer == Thread.currentThread()) {
				Thread.sleep(Mon_Cfg.ReportMsMils[mCfg.Values[Mon_Cfg.ReportMsIdx]]);
				String Pkt;
				synchronized (this) {
					long Tick = TickAt(System.currentTimeMillis());
					if (Tick <= mNextTick) continue;
					Pkt = Packet(mNextTick, (int) Math.min(Tick - mNextTick, 4000));
					mNextTick = Tick;
				}
				if (mStreamer == Thread.currentThread()) WritePacket(toApp, Pkt, true);
			}
		} catch (IOException | InterruptedException e) { }
	}

	/** Words: tick high, tick low, battery mV, N, then N samples of 9 signed (clipped) words. */
	String Packet(long Tick0, int N)
	{
		StringBuilder Pkt = new StringBuilder("!");
		for (long w : new long[] { Tick0 >>> 16, Tick0, BatteryMv, N }) Pkt.append(String.format("%04x", w & 0xffff));
		float AScale = Mon_Cfg.AcclModeScales[mCfg.Values[Mon_Cfg.AcclModeIdx]];
		float GScale = Mon_Cfg.GyroModeScales[mCfg.Values[Mon_Cfg.GyroModeIdx]];
		float[] Up = { 0, 0, G };
		for (int n = 0; n < N; n++) {
			double t = (mRateMs - mPowerOnMs) / 1000.0 + (Tick0 + n - mRateTick) / (double) Freq();
			double Angle = mAmplitude * (1 - Math.cos(2 * Math.PI * t / mPeriodSec)) / 2;
			double Rate = mAmplitude * Math.PI / mPeriodSec * Math.sin(2 * Math.PI * t / mPeriodSec);
			float[] A = ToSensor(Up, Angle), M = ToSensor(EarthField, Angle);
			for (int a = 0; a < 3; a++) Word(Pkt, Math.round(A[a] / AScale));
			for (int a = 0; a < 3; a++) Word(Pkt, a == mAxis ? (int) Math.round(Rate / GScale) : 0);
			for (int a = 0; a < 3; a++) Word(Pkt, Math.round(M[a] / Mon_Dev.MagnScale));
		}
		return Pkt.toString();
	}

	/**
	 * A world vector in the frame of a sensor turned by Angle about its axis mAxis from flat
	 * (x east, y north, z up): the world vector turned by -Angle about that axis.
	 */
	private float[] ToSensor(float[] V, double Angle)
	{
		int i = (mAxis + 1) % 3, j = (mAxis + 2) % 3;
		double c = Math.cos(Angle), s = Math.sin(Angle);
		float[] R = V.clone();
		R[i] = (float) (c * V[i] + s * V[j]);
		R[j] = (float) (-s * V[i] + c * V[j]);
		return R;
	}

	private static void Word(StringBuilder Pkt, int w)
	{
		Pkt.append(String.format("%04x", Math.max(-32768, Math.min(w, 32767)) & 0xffff));
	}
}
