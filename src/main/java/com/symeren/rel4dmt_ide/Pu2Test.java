/*
 * Gathers statistics on two sensor channels plus their sum and difference. Update grows the live
 * set mTestValues sample by sample from the recorder pool. CalcAnalysisRangeStats recomputes a set
 * it is passed over the selected time range whenever that set is marked Invalid. Pu2RangeValues
 * holds the mean, maximum, minimum and latest sample of each value and turns them into cached
 * display texts. Start, Stop and LoadData drive the recorder and Reset before crawling, and DocTs
 * range data is kept in a .met JSON file beside each recording.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu2Test extends ADocx {
	final static int NumSensors = 2;
	final static int NumValues = 4;
	/**
	 * Slots 2 and 3 of each four-float pool sample are overwritten with sensor0+sensor1 and
	 * sensor0-sensor1, so only slots 0 and 1 come from the pool.
	 */
	final static int IdxAdd = 2;
	final static int IdxSub = 3;
	
	static final float StdCps = 0.25f;
	static final int StdDps = 4;
	/**
	 * One statistics set: the All and uAll arrays are indexed by the StatType constants, and
	 * MaxSec, MinSec and OneSec record when each extreme or the latest sample occurred.
	 */
	static class Pu2RangeValues {
		static final int StatType_Mean = 0;
		static final int StatType_Max = 1;
		static final int StatType_Min = 2;
		static final int StatType_One = 3;
		
		final float Mean[] = new float[NumValues];
		final float Max[] = new float[NumValues];
		final float Min[] = new float[NumValues];
		final float One[] = new float[NumValues];
		final float All[][] = { Mean, Max, Min, One };
		long Num;
		float OneSec;
		final float MaxSec[] = new float[NumValues];
		final float MinSec[] = new float[NumValues];
		
		boolean Invalid;
		private boolean UnitStrChanged;
		/**
		 * Each array has five entries: one per value, plus index NumValues, whose text joins the
		 * other four.
		 */
		final AUiValue uMean[] = new AUiValue[] { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };
		final AUiValue uMax[] = new AUiValue[] { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };
		final AUiValue uMin[] = new AUiValue[] { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };
		final AUiValue uOne[] = new AUiValue[] { new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue(), new AUiValue() };
		final AUiValue uAll[][] = new AUiValue[][] { uMean, uMax, uMin, uOne };
		private String UnitStr = "";
		private final String UiUnitStr[] = { "", "", "", "" };
		final AUiValue uRangeX = new AUiValue();
		final AUiValue uRangeY = new AUiValue();
		/**
		 * Running totals are kept in double so that long runs lose less precision than float sums
		 * would.
		 */
		final double Sum[] = new double[NumValues];
		
		/**
		 * Outside range mode every request maps to the last set, StatType_One (3), because only
		 * one selected sample is analysed.
		 */
		int UiConvertRangeStatType(int StatType) {
			return !AIdex.mRangeMode ? uAll.length - 1 : StatType;
		}
		AUiValue[] UiValidateAndGetValues(int StatType, TS RefTs, Pu2Recx Rec) { 
			String _UnitStr = Rec.UnitStr();
			UnitStr = _UnitStr;
			// The unit is tracked per stat type, so after a unit switch each type's texts are
			// rebuilt once.
			if (!_UnitStr.equals(UiUnitStr[StatType])) { UiUnitStr[StatType] = _UnitStr; UnitStrChanged = true; } else UnitStrChanged = false;
			UiValidate(StatType, RefTs, Rec);
			return uAll[StatType]; 
		}
		void UiValidate(int StatType, TS RefTs, Pu2Recx Rec) {
			final float TotalSeconds = Rec.TotalSeconds();
			final float Stat[] = All[StatType];
			final AUiValue uStat[] = uAll[StatType];
			boolean UpdatedAny = false;
			for (int A = 0; A < uStat.length; A++) {
				// the extra last entry joins the texts of all values
				if (A == NumValues) {
					if (UpdatedAny) uStat[A].Text(uStat[0].Text() + " " + uStat[1].Text() + " " + uStat[2].Text() + " " + uStat[3].Text());
					continue;
				}
				// A text is rebuilt when the unit changed or Check returns false, with one
				// decimal, e.g. 12.34 with unit N gives "12.3 N".
				if (UnitStrChanged || !uStat[A].Check(Stat[A])) {
					UpdatedAny = true;
					uStat[A].Text(String.format("%.1f " + UnitStr, Stat[A]));
				}
			}
			if (AIdex.mRangeMode) {
				final float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
				final float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
				if (!uRangeX.Check(RangeX)) uRangeX.Text(String.format("%.1f s", RangeX));
				if (!uRangeY.Check(RangeY)) uRangeY.Text(String.format("%.1f s", RangeY));
			} else {
				final float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
				if (!uRangeX.Check(RangeX)) uRangeX.Text(String.format("%.1f s", RangeX));
				// With no second bound, -1 is checked and shown as "- s".
				if (!uRangeY.Check(-1)) uRangeY.Text("- s");
			}
		}
		Pu2RangeValues() { Reset(); }
		void Reset() {
			Arrays.fill(Mean, 0); 
			Arrays.fill(Max, 0); Arrays.fill(Min, 0); 
			Arrays.fill(One, 0);
			Arrays.fill(MaxSec, 0); Arrays.fill(MinSec, 0);
			Num = 0; OneSec = 0;
			Arrays.fill(Sum, 0); Invalid = true;
		}
	}
	final static int _Cmd_Start = 40320000;
	final static int _Cmd_UpGrp = 40220000;
	final static int _Cmd_UpPort = 40220001;
	int PortSelTest = 2, PortSelAnal, RangeViewMode;
	Pu2RangeValues mTestValues = new Pu2RangeValues(), mAnalValues = new Pu2RangeValues();
	int mDragCmd = -1;
	int CrawlRaw;
	final float _Raw[] = new float[NumValues];
	void OnChangeRange() {
		mTestValues.Invalid = true;
		mAnalValues.Invalid = true;
	} 
	void CalcAnalysisRangeStats(Pu2Recx Rec, Pu2RangeValues Values) {
		// Only stale sets are recomputed, and never while recording runs.
		if (!Values.Invalid) return;
		if (Running) return;
		final TS RefTs = RefTs();
		int AbstractPos, AbstractEnd;
		// Times are mapped to rounded sample indices; a single selection covers [Pos, Pos+1), e.g.
		// index 10.4 gives the one sample 10.
		if (!AIdex.mRangeMode) {
			AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
			AbstractEnd = AbstractPos + 1;
		} else {
			AbstractPos = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds())));
			AbstractEnd = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()))) + 1;
		}
		// A negative start is clamped to 0, and an end before the start gives an empty range.
		AbstractPos = Math.max(0, AbstractPos);
		AbstractEnd = Math.max(AbstractPos, AbstractEnd);
		Values.Reset();
		final boolean HasMax[] = new boolean[NumValues], HasMin[] = new boolean[NumValues]; // do not count Math.Max(0)
		final float Raw[] = new float[NumValues];
		// The range is clipped to the samples in the pool; an empty range leaves Num at 0 and all
		// values 0.
		final int CrawlEnd = Math.min(Rec.PoolLen, AbstractEnd);
		for (int CrawlPos = AbstractPos; CrawlPos < CrawlEnd; CrawlPos++) {
			System.arraycopy(Rec.PoolBuf, CrawlPos * NumValues, Raw, 0, NumValues);
			// sum and difference of the two sensors
			Raw[IdxAdd] = Raw[0] + Raw[1]; Raw[IdxSub] = Raw[0] - Raw[1];
			final float NowSec = Rec.DataToTime(CrawlPos);
			Values.Num++;
			for (int A = 0; A < NumValues; A++) {
				final float Cur = Raw[A];
				// The first sample sets max and min outright, so the reset value 0 never wins:
				// samples -3 and -5 give max -3.
				if (!HasMax[A] || (Cur > Values.Max[A])) {
					HasMax[A] = true;
					Values.Max[A] = Cur;
					Values.MaxSec[A] = NowSec;
				}
				if (!HasMin[A] || (Cur < Values.Min[A])) {
					HasMin[A] = true;
					Values.Min[A] = Cur;
					Values.MinSec[A] = NowSec;
				}
				Values.Sum[A] += Cur;
				Values.Mean[A] = (float)(Values.Sum[A] / Values.Num);
			}
			Values.OneSec = NowSec;
		}
		// One takes the last sample crawled, or zeros if nothing was crawled.
		System.arraycopy(Raw, 0, Values.One, 0, NumValues);
		Values.Invalid = false;
	}

	/**
	 * CrawlRaw returns to 0 so the next Update recounts the pool from its start.
	 */
	void Reset() {
		mTestValues.Reset();
		mAnalValues.Reset();
		CrawlRaw = 0;
		OnChangeRange();
	}
	int Cfg_Scl = 200;
	void From(Pu2Test Other) {
		Cfg_Scl = Other.Cfg_Scl;
	}
	Pu2Test(AConfData Conf, int Key) {
		super(0, Conf, Key);
		Reset();
	}
	Pu2Test(Pu2Test Other) {
		// Reset is not called here; the new value sets start cleared from their own constructors,
		// and only Cfg_Scl is copied.
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		From(Other);
	}
	void Invalidate() {
		Cfg_Scl = -1;
		mTestValues.Reset(); mAnalValues.Reset();
	}
	void SaveMeta(String Name) {
		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			DocTs.Save(J);
			// The file is overwritten, not appended, and the JSON is written with an indent of 1.
			os = new FileOutputStream(OutFile, false);
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			TLog.logException(e);
		} finally {
			Utils.ForceClose(os);
		}
	} 
	void LoadMeta(Pu2Recx Rec, String Name) {
		File OutFile = GetUserFile(Name);
		// Any read or parse failure is ignored, leaving the load silently skipped.
		try {
			if (OutFile.exists()) {
				String JStr = Utils.ReadString(OutFile);
				JSONObject J = new JSONObject(JStr);
				DocTs.Load(J);
			}
		} catch (Exception E) {}
	}
	@Override void LoadData(ARecx _Rec, String Name) {
		super.LoadData(_Rec, Name);
		Pu2Recx Rec = (Pu2Recx) _Rec;
		Rec.Load(Name);
		Reset();
		// Crawling is forced so the whole loaded pool is counted even though no recording runs.
		Update(Rec, null, true);
		// Name must contain a '.'; the text before the first one gets ".met", e.g. run.dat gives
		// run.met and a.b.c gives a.met.
		LoadMeta(Rec, Name.substring(0, Name.indexOf('.')) + ".met");
	}
	@Override void Start(ARecx _Rec) {
		super.Start(_Rec);
		Pu2Recx Rec = (Pu2Recx) _Rec;
		AppStartMs = System.currentTimeMillis();
		Reset();
		if (!Rec.IsRunning()) Rec.Start();
	}
	@Override void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		Pu2Recx Rec = (Pu2Recx) _Rec;
		if (Rec.IsRunning()) Rec.Stop();
		// Recorder and metadata files are written only when logging is on, and the .met name
		// reuses the prefix returned by Rec.Save.
		if (!Logging) return;
		String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
		SaveMeta(NamePrefix + ".met");
	}
	void Update(Pu2Recx Rec, Pux_Dev Pux, boolean Crawling) {
		// Holding the pool buffer's monitor keeps out other code that locks the same buffer while
		// samples are read.
		synchronized (Rec.PoolBuf) {
			float Raw[] = _Raw;
			if ((Rec.PoolLen > 0) && (Crawling || IsRunning())) {
				// crawl pool
				boolean AnyDataUpdated = false;
				final int CrawlEnd = Rec.PoolLen;
				// Crawling resumes at CrawlRaw, so each pool sample is counted once between
				// resets.
				int CrawlPos = CrawlRaw;
				for (; CrawlPos < CrawlEnd; CrawlPos++) {
					AnyDataUpdated = true;
					System.arraycopy(Rec.PoolBuf, CrawlPos * NumValues, Raw, 0, NumValues);
					Raw[IdxAdd] = Raw[0] + Raw[1]; 
					Raw[IdxSub] = Raw[0] - Raw[1];
					// AppStartMs cancels out, so the time is SamplingMs*CrawlPos/1000, e.g. 50 ms
					// at sample 20 gives 1.0 s.
					final long NowMs = AppStartMs + (Rec.SamplingMs * CrawlPos);
					final float NowSec = (NowMs - AppStartMs) / 1000.0f;
					mTestValues.Num += 1;
					for (int A = 0; A < NumValues; A++) {
						final float Cur = Raw[A];
						// Max and Min take the first sample after Reset, then follow later samples.
						if ((mTestValues.Num == 1) || (Cur > mTestValues.Max[A])) {
							mTestValues.Max[A] = Cur;
							mTestValues.MaxSec[A] = NowSec;
						}
						if ((mTestValues.Num == 1) || (Cur < mTestValues.Min[A])) {
							mTestValues.Min[A] = Cur;
							mTestValues.MinSec[A] = NowSec;
						}
						mTestValues.Sum[A] += Cur;
						mTestValues.Mean[A] = (float)(mTestValues.Sum[A] / mTestValues.Num);
					}
					mTestValues.OneSec = NowSec;
				}
				CrawlRaw = CrawlPos;
				// Raw is the persistent _Raw, so One holds the newest crawled sample.
				if (AnyDataUpdated) System.arraycopy(Raw, 0, mTestValues.One, 0, NumValues);
			}
		}
	}
}
