package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * EMG exercise on one channel: a value counts while it stays within the enabled bounds, holding it
 * for Cfg_KeepTime seconds counts one repetition, Cfg_Del seconds pass between repetitions, and the
 * exercise ends after Cfg_Rpt repetitions. The value is the channel's RMS (Cfg_Flt 0) or its
 * band-passed sample (Cfg_Flt 1), in uV; the hold is counted in samples.
 */
class EmgExer extends ADocx {
	/**
	 * Values of mExStep: not started, checking the hold, waiting between repetitions.
	 */
	static final int StepNul = 0, StepRun = 1, StepDel = 2;

	int Cfg_Scl;
	float Cfg_SclPre;
	int Cfg_Flt;
	boolean Cfg_AboveEnb;
	int Cfg_AboveVal;
	boolean Cfg_BelowEnb;
	int Cfg_BelowVal;
	int Cfg_KeepTime;
	int Cfg_Rpt;
	int Cfg_Del;
	int mDragCmd = -1;

	float Now_Val;
	int Now_Rpt;
	int Mix_Rpt;

	int mExStep;
	long mExDelTime;
	/**
	 * Consecutive samples within the bounds; mSecOk is the same in seconds.
	 */
	int mNumOk;
	float mSecOk;

	EmgExer(AConfData Conf, int Key) {
		super(1, Conf, Key);
		Cfg_Scl = 100;
		Cfg_SclPre = 100;
		Cfg_Flt = 0;
		Cfg_AboveEnb = true;
		Cfg_AboveVal = 20;
		Cfg_BelowEnb = true;
		Cfg_BelowVal = 50;
		Cfg_KeepTime = 10;
		Cfg_Rpt = 1;
		Cfg_Del = 1;
		Mix_Rpt = -1;
	}

	void Save(String Name) {
		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_Flt", Cfg_Flt);
			Utils.JsonPut(J, "Cfg_AboveEnb", Cfg_AboveEnb);
			Utils.JsonPut(J, "Cfg_AboveVal", Cfg_AboveVal);
			Utils.JsonPut(J, "Cfg_BelowEnb", Cfg_BelowEnb);
			Utils.JsonPut(J, "Cfg_BelowVal", Cfg_BelowVal);
			Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
			Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
			Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
			Utils.JsonPut(J, "Now_Rpt", Now_Rpt);
			os = new FileOutputStream(OutFile, false);
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			AToast.Show("Failed to save " + Name + ": " + e.getMessage());
		} finally {
			Utils.ForceClose(os);
		}
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		EmgRecx Rec = (EmgRecx) _Rec;
		AppStartMs = System.currentTimeMillis();
		ResetExerVars(true);
		Now_Val = 0f;
		Now_Rpt = 0;
		if (!Rec.IsRunning())
			Rec.Start();
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		EmgRecx Rec = (EmgRecx) _Rec;
		ResetExerVars(false);
		if (Rec.IsRunning())
			Rec.Stop();
		if (!Logging)
			return;

		// The ".met" file shares its name prefix with the recording's ".dat" file.
		String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
		Save(NamePrefix + ".met");
	}

	void From(EmgExer Other) {
		Cfg_Scl = Other.Cfg_Scl;
		Cfg_SclPre = Other.Cfg_SclPre;
		Cfg_Flt = Other.Cfg_Flt;
		Cfg_AboveEnb = Other.Cfg_AboveEnb;
		Cfg_AboveVal = Other.Cfg_AboveVal;
		Cfg_BelowEnb = Other.Cfg_BelowEnb;
		Cfg_BelowVal = Other.Cfg_BelowVal;
		Cfg_KeepTime = Other.Cfg_KeepTime;
		Now_Val = Other.Now_Val;
		Cfg_Rpt = Other.Cfg_Rpt;
		Cfg_Del = Other.Cfg_Del;
		Now_Rpt = Other.Now_Rpt;
		Mix_Rpt = Other.Mix_Rpt;
	}

	/**
	 * -1 marks each numeric field unset, and both bounds are disabled.
	 */
	void Invalidate() {
		Cfg_Scl = -1;
		Cfg_SclPre = -1;
		Cfg_Flt = -1;
		Cfg_AboveEnb = false;
		Cfg_AboveVal = -1;
		Cfg_BelowEnb = false;
		Cfg_BelowVal = -1;
		Cfg_KeepTime = -1;
		Now_Val = -1;
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Now_Rpt = -1;
		Mix_Rpt = -1;
	}

	void ResetExerVars(boolean ForExercise) {
		mExStep = ForExercise ? StepRun : StepNul;
		mExDelTime = 0L;
		mNumOk = 0;
		mSecOk = 0f;
	}

	void OnHoldTimeReach(EmgRecx Rec) {
		OnExerEvent(true, false); // end of one repetition
		mNumOk = 0;
		mSecOk = 0f;
		Now_Rpt++;
		if (Now_Rpt >= Cfg_Rpt) { // exercise finished
			Stop(Rec);
			AToast.Show("2EM channel" + (Rec.mChannel + 1) + " completed");
		} else if (Cfg_Del > 0) { // wait before the next repetition
			mExStep = StepDel;
			mExDelTime = System.currentTimeMillis();
		} else {
			mExStep = StepRun;
		}
	}

	/**
	 * NumNew is the number of samples the recording read since the last call; each is checked in
	 * order. The wait between repetitions runs on the clock, as the screens draw it.
	 */
	void Update(EmgRecx Rec, float DeltaTime, int NumNew) {
		if (!Running)
			return;

		if (mExStep == StepDel && System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000L)
			mExStep = StepRun;

		synchronized (Rec.Dat_Sync) {
			float Dps = (Rec.Dps > 0) ? Rec.Dps : EmgRecx.StdDps;
			int End = Rec.Dat_Read;
			for (int i = Math.max(0, End - NumNew); i < End && mExStep == StepRun; i++) {
				float Val = (Cfg_Flt == 0) ? Rec.GetOneRms(i) : Rec.GetOneDat(i);
				Now_Val = Val;
				// Both bounds are inclusive; a disabled bound passes everything.
				boolean Ok = !(Cfg_AboveEnb && Val < Cfg_AboveVal) && !(Cfg_BelowEnb && Val > Cfg_BelowVal);
				if (!Ok) {
					mNumOk = 0;
					mSecOk = 0f;
					continue;
				}
				if (mNumOk == 0)
					OnExerEvent(true, true); // a hold begins
				mNumOk++;
				mSecOk = mNumOk / Dps;
				if (mSecOk >= Cfg_KeepTime)
					OnHoldTimeReach(Rec);
			}
		}
	}
}
