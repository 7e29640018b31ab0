package com.symeren.rel4dmt_ide;

/**
 * Amplitude spectrum of one EMG channel's band-passed samples over the range its test document
 * analyses (EmgTest.RngStats_Idx1, NumSamps samples). The range is cut into one-second segments,
 * half overlapping (a shorter range is one zero-padded segment), so bin k is k Hz at the standard
 * 1 kHz rate; xp[k] is the segments' RMS amplitude in uV at bin k, a sine of amplitude A giving A.
 */
class EmgFftFilter
{
	static final int SegSize = EmgRecx.StdDps;

	final int NumSamps;
	final float[] xp = new float[SegSize / 2];

	EmgFftFilter(int NumSamps)
	{
		this.NumSamps = NumSamps;
	}

	/**
	 * Window 1 applies a Hann window to each segment, any other value none. Called under
	 * Rec.Dat_Sync.
	 */
	void After_Data_Acquistion(EmgRecx Rec, int Window)
	{
		int First = 0;
		if (Rec.mMatchingDocs != null)
			for (ADocx Doc : Rec.mMatchingDocs)
				if (Doc instanceof EmgTest) { First = ((EmgTest)Doc).RngStats_Idx1; break; }

		final int Len = Math.min(NumSamps, SegSize);
		final int Hop = SegSize / 2;
		final int NumSegs = (NumSamps <= SegSize) ? 1 : 1 + (NumSamps - SegSize + Hop - 1) / Hop;

		final float[] Win = new float[Len];
		double WinSum = 0;
		for (int n = 0; n < Len; n++) {
			Win[n] = (Window == 1 && Len > 1) ? (float)(0.5 - 0.5 * Math.cos(2 * Math.PI * n / (Len - 1))) : 1f;
			WinSum += Win[n];
		}
		final double[] Cos = new double[SegSize], Sin = new double[SegSize];
		for (int m = 0; m < SegSize; m++) {
			Cos[m] = Math.cos(2 * Math.PI * m / SegSize);
			Sin[m] = Math.sin(2 * Math.PI * m / SegSize);
		}

		final double[] Power = new double[xp.length];
		final float[] x = new float[Len];
		for (int s = 0; s < NumSegs; s++) {
			// The last segment ends with the range, so every sample is covered.
			int Beg = First + Math.min(s * Hop, NumSamps - Len);
			for (int n = 0; n < Len; n++)
				x[n] = Rec.GetOneDat(Beg + n) * Win[n];
			for (int k = 0; k < xp.length; k++) {
				double Re = 0, Im = 0;
				for (int n = 0, m = 0; n < Len; n++, m = (m + k < SegSize) ? m + k : m + k - SegSize) {
					Re += x[n] * Cos[m];
					Im -= x[n] * Sin[m];
				}
				// Single-sided: every bin but DC carries half of its sine's amplitude.
				double Amp = Math.sqrt(Re * Re + Im * Im) / WinSum * (k == 0 ? 1 : 2);
				Power[k] += Amp * Amp;
			}
		}
		for (int k = 0; k < xp.length; k++)
			xp[k] = (float)Math.sqrt(Power[k] / NumSegs);
	}
}
