/*
 * Runs a two-sensor hold exercise. Update copies each new sample from a Pu2Recx into Now_Val,
 * together with the sum of both readings. While mExStep is 1, it checks the readings against the
 * enabled above/below limits. Once the limits hold for Cfg_KeepTime seconds, OnHoldTimeReach
 * counts a repetition. It then stops after Cfg_Rpt repetitions, or waits Cfg_Del seconds in
 * mExStep 2 before checking again. Start resets the counters and starts the recorder; Stop halts
 * it and, when Logging is set, saves the recorder data and then this configuration under the same
 * name prefix.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

class Pu2Exe2 extends ADocx {
	final static int NumSensors = 2;
	final static int StdDps = 4;
	final static float StdCps = 0.25F;
	/**
	 * Index of the Now_Val slot holding the sum of both sensor readings, so NumValues is 3.
	 */
	final static int IdxCompens = 2;

	final static int _Cmd_Start = 40340008;

	final static int _Cmd_LoV1AboveVal = 40340001;
	final static int _Cmd_LoV1BelowVal = 40340002;
	final static int _Cmd_LoV2AboveVal = 40340003;
	final static int _Cmd_LoV2BelowVal = 40340004;
	final static int _Cmd_LoKeepTime = 40340005;
	final static int _Cmd_LoRpt = 40340006;
	final static int _Cmd_LoDel = 40340007;
	final static int _Cmd_UpGrp = 40240000;

	final static int NumValues = IdxCompens + 1;
	final float[] Now_Val = new float[NumValues];
	int Now_Rpt;
	int mDragCmd = -1;
	/**
	 * Exercise phase: 0 idle, 1 checking limits, 2 waiting out the delay between repetitions.
	 */
	int mExStep;
	long mExDelTime;
	/**
	 * Time the limits first held in the current streak; 0 means no streak is running.
	 */
	long mMilOk;
	float mSecOk;

	int Cfg_Scl = 200;

	boolean Cfg_V1AboveEnb = true;
	int Cfg_V1AboveVal = 10;
	boolean Cfg_V1BelowEnb = true;
	int Cfg_V1BelowVal = 20;
	boolean Cfg_V2AboveEnb = true;
	int Cfg_V2AboveVal = 10;
	boolean Cfg_V2BelowEnb = true;
	int Cfg_V2BelowVal = 20;
	int Cfg_KeepTime = 10;
	int Cfg_Rpt = 1;
	int Cfg_Del = 1;
	int Mix_Rpt = -1;

	Pu2Exe2(AConfData Conf, int Key) {
		super(2, Conf, Key);
	}

	Pu2Exe2(Pu2Exe2 Other) {
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		From(Other);
	}

	/**
	 * Writes the limits, timing settings and Now_Rpt as JSON indented by one space, overwriting
	 * the file; Cfg_Scl and Now_Val are not written, and errors are only logged.
	 */
	void Save(String Name) {
		File OutFile = GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_V1AboveEnb", Cfg_V1AboveEnb);
			Utils.JsonPut(J, "Cfg_V1AboveVal", Cfg_V1AboveVal);
			Utils.JsonPut(J, "Cfg_V1BelowEnb", Cfg_V1BelowEnb);
			Utils.JsonPut(J, "Cfg_V1BelowVal", Cfg_V1BelowVal);
			Utils.JsonPut(J, "Cfg_V2AboveEnb", Cfg_V2AboveEnb);
			Utils.JsonPut(J, "Cfg_V2AboveVal", Cfg_V2AboveVal);
			Utils.JsonPut(J, "Cfg_V2BelowEnb", Cfg_V2BelowEnb);
			Utils.JsonPut(J, "Cfg_V2BelowVal", Cfg_V2BelowVal);
			Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
			Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
			Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
			Utils.JsonPut(J, "Now_Rpt", Now_Rpt);

			os = new FileOutputStream(OutFile, false);
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			TLog.logException(e);
		} finally {
			Utils.ForceClose(os);
		}
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		Pu2Recx Rec = (Pu2Recx) _Rec;

		AppStartMs = System.currentTimeMillis();
		// Setting mExStep to 1 means the very first new sample is already checked against the
		// limits.
		ResetExerVars(true);

		java.util.Arrays.fill(Now_Val, 0);
		Now_Rpt = 0;

		if (!Rec.IsRunning()) {
			Rec.Start();
		}
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		Pu2Recx Rec = (Pu2Recx) _Rec;

		mExStep = 0;

		if (Rec.IsRunning()) Rec.Stop();

		if (!Logging) return;

		// The recorder is saved first because its returned prefix names the ".met" file.
		String NamePrefix = Rec.Save(2, AppKey, AppStartMs);
		Save(NamePrefix + ".met");
	}

	/**
	 * Copies settings, live values and the repetition count, but not mExStep, mMilOk, mSecOk or
	 * mExDelTime.
	 */
	void From(Pu2Exe2 Other) {
		Cfg_Scl = Other.Cfg_Scl;
		Cfg_V1AboveEnb = Other.Cfg_V1AboveEnb;
		Cfg_V1AboveVal = Other.Cfg_V1AboveVal;
		Cfg_V1BelowEnb = Other.Cfg_V1BelowEnb;
		Cfg_V1BelowVal = Other.Cfg_V1BelowVal;
		Cfg_V2AboveEnb = Other.Cfg_V2AboveEnb;
		Cfg_V2AboveVal = Other.Cfg_V2AboveVal;
		Cfg_V2BelowEnb = Other.Cfg_V2BelowEnb;
		Cfg_V2BelowVal = Other.Cfg_V2BelowVal;
		Cfg_KeepTime = Other.Cfg_KeepTime;
		Utils.FloatArrays_Copy(Other.Now_Val, Now_Val);
		Cfg_Rpt = Other.Cfg_Rpt;
		Cfg_Del = Other.Cfg_Del;
		Now_Rpt = Other.Now_Rpt;

		Mix_Rpt = Other.Mix_Rpt;
	}

	/**
	 * Sets every setting and counter to -1 and every enable flag to false.
	 */
	void Invalidate() {
		Cfg_Scl = -1;

		Cfg_V1AboveEnb = false;
		Cfg_V1AboveVal = -1;
		Cfg_V1BelowEnb = false;
		Cfg_V1BelowVal = -1;
		Cfg_V2AboveEnb = false;
		Cfg_V2AboveVal = -1;
		Cfg_V2BelowEnb = false;
		Cfg_V2BelowVal = -1;
		Cfg_KeepTime = -1;
		java.util.Arrays.fill(Now_Val, -1);
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Now_Rpt = -1;

		Mix_Rpt = -1;
	}

	void ResetExerVars(boolean ForExercise) {
		if (ForExercise) mExStep = 1;
		else mExStep = 0;
		mExDelTime = 0;
		mMilOk = 0;
		mSecOk = 0;
	}

	void OnHoldTimeReach(Pu2Recx Rec, Pux_Dev Pux) {
		//--精华集
		OnExerEvent(false, false);
		// Clearing the streak makes the next repetition time its hold from zero.
		mMilOk = 0;
		mSecOk = 0;

		//--累加
		Now_Rpt++;

		//--判断完成
		if (Now_Rpt >= Cfg_Rpt) {
			// With Cfg_Rpt 1, the first completed hold raises Now_Rpt to 1 and ends the exercise.
			Stop(Rec);
			AToast.Show("2P-Keep Channel" + (Rec.mChannel + 1) + " completed");
			return;
		}

		//--有无延时
		if (Cfg_Del > 0) {
			mExStep = 2;
			mExDelTime = System.currentTimeMillis();
		} else mExStep = 1;
	}

	/**
	 * The wait in mExStep 2 is checked on every call, even without a new sample.
	 */
	void Update(Pu2Recx Rec, Pux_Dev Pux) {
		float SamplingSec;

		//--数据刷新时处理
		if (Rec.NewSample) {
			//--取值并求和
			Now_Val[2] = 0;
			// The sum in IdxCompens is cleared just before this loop so it holds only this
			// sample's total.
			for (int S = 0; S < NumSensors; S++) {
				Now_Val[S] = Rec.NowValue[S];
				Now_Val[IdxCompens] += Now_Val[S];
			}

			//--处理中
			if (mExStep == 1) {
				boolean Pass = true;
				// Each enabled limit must hold and disabled ones are skipped; with V1 limits 10
				// and 20, a reading of 15 passes and 25 fails.
				if (Pass && Cfg_V1AboveEnb && !(Now_Val[0] >= Cfg_V1AboveVal)) Pass = false;
				if (Pass && Cfg_V1BelowEnb && !(Now_Val[0] <= Cfg_V1BelowVal)) Pass = false;
				if (Pass && Cfg_V2AboveEnb && !(Now_Val[1] >= Cfg_V2AboveVal)) Pass = false;
				if (Pass && Cfg_V2BelowEnb && !(Now_Val[1] <= Cfg_V2BelowVal)) Pass = false;
				if (Pass) {
					SamplingSec = Rec.SamplingMs / 1000.0F;
					//--达标时
					if (mMilOk == 0) {
						//--精华集
						OnExerEvent(false, true);
						mMilOk = System.currentTimeMillis();
					}
					//--保持计时
					mSecOk = (int) ((System.currentTimeMillis() - mMilOk) / 1000);

					//--超时
					if (mSecOk >= Cfg_KeepTime) {
						// mSecOk holds whole elapsed seconds; a streak started 10.9 s ago gives
						// 10, which reaches a KeepTime of 10.
						OnHoldTimeReach(Rec, Pux);
					}
				} else {
					// Any failing sample restarts the hold timer from zero.
					mMilOk = 0;
					mSecOk = 0;
				}
			}
		}

		//--等待下轮开始 --通过 延时时间判断
		if (mExStep == 2 && System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000)
			mExStep = 1;
	}
}
