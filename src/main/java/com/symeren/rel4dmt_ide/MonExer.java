/*
 * Runs a range-of-motion hold exercise on a MonRecx recorder. Start resets counters, sets the Run
 * step and starts the recorder. Update is called repeatedly: it snapshots the recorder's
 * calibrated data under Rec.DataLock and times how long the chosen angle stays inside the enabled
 * bounds. OnHoldTimeReach then counts a repetition and pauses, resumes holding or calls Stop. Stop
 * halts the recorder and, when logging, saves the recording plus a JSON settings file named from
 * the prefix Rec.Save returns.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

class MonExer extends ADocx {
	/**
	 * Snapshots of the recorder's CalOri, CalDir and CalPra, copied by Update so the checks that
	 * follow read them outside the lock.
	 */
	final float[] Ori = new float[3];
	final float[][] Dirs = new float[3][3];
	final float[] Angles = new float[3];
	long mExDelTime;
	int mDragCmd = -1, mExStep;
	/**
	 * Clock time in ms when the current in-range hold began; 0 means not holding, which lets
	 * Update fire the begin event only once per hold.
	 */
	long mMilOk;
	int Cfg_Axis;
	boolean Cfg_AboveEnb;
	int Cfg_AboveVal;
	boolean Cfg_BelowEnb;
	int Cfg_BelowVal;
	int Cfg_KeepTime;
	int Cfg_Rpt;
	int Cfg_Del;
	int Now_Rpt;
	int Mix_Rpt;
	float Now_Val;
	/**
	 * Whole seconds held so far, truncated, so 10.9 s counts as 10.
	 */
	float mSecOk;

	static final int _Cmd_UpMod = 10230000;
	static final int _Cmd_UpGrp = 10230001;
	static final int _Cmd_UpAxis = 10230002;
	static final int _Cmd_UpUnity = 10230003;
	static final int _Cmd_LoAboveVal = 10330001;
	static final int _Cmd_LoBelowVal = 10330002;
	static final int _Cmd_LoKeepTime = 10330003;
	static final int _Cmd_LoRpt = 10330004;
	static final int _Cmd_LoDel = 10330005;
	static final int _Cmd_Start = 10330006;

	MonExer(AConfData Conf, int Key) {
		super(1, Conf, Key);
		Cfg_Axis = 0;
		Cfg_AboveEnb = true;
		Cfg_AboveVal = 10;
		Cfg_BelowEnb = true;
		Cfg_BelowVal = 30;
		Cfg_KeepTime = 10;
		Cfg_Rpt = 1;
		Cfg_Del = 1;
		Mix_Rpt = -1;
	}

	MonExer(MonExer Other) {
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		// Copies settings and counters but not step or timer state.
		From(Other);
	}

	void Save(String Name) {
		final File OutFile = ADocx.GetUserFile(Name);
		FileOutputStream os = null;
		try {
			final JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_Axis", Cfg_Axis);
			Utils.JsonPut(J, "Cfg_AboveEnb", Cfg_AboveEnb);
			Utils.JsonPut(J, "Cfg_AboveVal", Cfg_AboveVal);
			Utils.JsonPut(J, "Cfg_BelowEnb", Cfg_BelowEnb);
			Utils.JsonPut(J, "Cfg_BelowVal", Cfg_BelowVal);
			Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
			Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
			Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
			Utils.JsonPut(J, "Now_Rpt", Now_Rpt);
			os = new FileOutputStream(OutFile, false);
			// An indent of 1 pretty-prints the JSON, and the stream opened with append false
			// replaces any earlier file.
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			AToast.Show("Cannot save " + Name + ": " + e);
		} finally {
			Utils.ForceClose(os);
		}
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		final MonRecx Rec = (MonRecx) _Rec;
		Rec.PutXpVal("TestMonAxis", Cfg_Axis);
		ResetExerVars(true);
		AppStartMs = System.currentTimeMillis();
		Now_Val = 0f;
		Now_Rpt = 0;
		if (!Rec.IsRunning())
			Rec.Start();
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		final MonRecx Rec = (MonRecx) _Rec;
		mExStep = MonExStep.Nul;
		if (Rec.IsRunning())
			Rec.Stop();
		if (!Logging)
			return;

		final String NamePrefix = Rec.Save(1, AppKey, AppStartMs);
		Save(NamePrefix + ".met");
	}

	void From(MonExer Other) {
		Cfg_Axis = Other.Cfg_Axis;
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

	void Invalidate() {
		Cfg_Axis = -1;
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
		if (ForExercise)
			mExStep = MonExStep.Run;
		else
			mExStep = MonExStep.Nul;
		mExDelTime = 0L;
		mMilOk = 0L;
		mSecOk = 0f;
	}

	void OnHoldTimeReach(MonRecx Rec) {
		OnExerEvent(true, false); // end exercise
		mMilOk = 0L;
		mSecOk = 0f;
		// Counts a completed hold; with the default Cfg_Rpt of 1 the first hold ends the exercise.
		Now_Rpt++;
		if (Now_Rpt >= Cfg_Rpt) { // exercise finish
			Stop(Rec);
			AToast.Show("ROM channel" + (Rec.mChannel + 1) + " completed");

		} else { // next exercise
			// Cfg_Del is in seconds; Update returns to Run once that many have passed.
			if (Cfg_Del > 0) { // delay
				mExStep = MonExStep.Del;
				mExDelTime = System.currentTimeMillis();
			} else
				mExStep = MonExStep.Run;
		}
	}

	void Update(MonRecx Rec) {
		boolean Ok;
		synchronized (Rec.DataLock) { // update current data
			System.arraycopy(Rec.CalOri, 0, Ori, 0, 3);
			System.arraycopy(Rec.CalPra, 0, Angles, 0, 3);
			for (int A = 0; A < 3; A++)
				System.arraycopy(Rec.CalDir[A], 0, Dirs[A], 0, 3);
		}

		// The configured axis maps one place up: 0 reads Angles[1], 1 reads Angles[2] and 2 reads
		// Angles[0].
		final int OriAxis = (Cfg_Axis + 1) % 3;

		// update Now_Val
		final long NowMil = System.currentTimeMillis();
		float Val = Angles[OriAxis] * 57.29578f; // radians to degrees
		// Now_Val follows the sensor even while not running.
		Now_Val = Val;

		if (!Running)
			return;

		// mark holding
		if (mExStep == MonExStep.Run) {
			// With the default bounds 10 and 30, a value of 25 passes and 5 fails; a disabled
			// bound is skipped.
			Ok = true;
			if (Ok && Cfg_AboveEnb && Val < Cfg_AboveVal)
				Ok = false;
			if (Ok && Cfg_BelowEnb && Val > Cfg_BelowVal)
				Ok = false;
			if (Ok) {
				if (mMilOk == 0L) {
					OnExerEvent(true, true); // begin exercise
					mMilOk = System.currentTimeMillis();
				}
				mSecOk = (int) ((System.currentTimeMillis() - mMilOk) / 1000);
				if (mSecOk >= Cfg_KeepTime) { // keep time reach
					OnHoldTimeReach(Rec);
				}
			} else {
				// Any sample outside the bounds restarts the hold timer from zero.
				mMilOk = 0L;
				mSecOk = 0f;
			}
		}

		// check delay time
		if (mExStep == MonExStep.Del) {
			// A delay set earlier in this same call has only just started, so it ends on a later
			// call.
			if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
				mExStep = MonExStep.Run;
		}
	}
}
