package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

//
class Pu2Exe1 extends ADocx {
	// Configuration Elements
	int Cfg_Scl; // Scale
	int Cfg_StrThr; // Start Threshold
	int Cfg_RlxThr; // Relax Threshold
	int Cfg_KeepTime; // Seconds
	final float[] Now_Val = new float[NumValues]; // Now sensor value(s)
	int Now_Rpt; // Now complete repeat(s), reset when start, increase when finished every exercise
	int Cfg_Rpt; // Repeat to test
	int Cfg_Del; // Delay to next exercise
	int Cfg_Idx; // Index of sensor used to compare with statistic, 0/1 for sensor1/2, 2 for sensor1 - sensor2, 3 for sensor1 + sensor2
	int Mix_Rpt; // Now mixed repeat of all channels

	// Real-Time Elements
	final static int NumSensors = 2;
	final static int NumValues = 4; // 0/1 are values of sensor1/2, 2 is difference, 3 is add of them

	// Exercise #1 Status
	int mExeNumOk;
	float mExeHldOk;
	long mExDelTime;
	int mExStep;

	// UI Control
	int mDragCmd = -1;
    final static int _Cmd_Start = 40330007; // Start/Stop
    final static int _Cmd_LoStrThr = 40330001; // Start Threshold
    final static int _Cmd_LoRlxThr = 40330002; // Relax Threshold
    final static int _Cmd_LoExeHld = 40330003; // Exercise Holding (Seconds)
    final static int _Cmd_LoRpt = 40330005; // Repeat to test
    final static int _Cmd_LoDel = 40330006; // Delay to next exercise
    final static int _Cmd_UpIdx = 40230001; // >Update index
    final static int _Cmd_UpGrp = 40230000; // >Update Groups
    final static int StdDps = 4;
	final static float StdCps = 250.0f / 1000; // Standard conversion-steps
	final static int IdxCompens = 2;

    /**
     * Places difference and sum after the two sensor values in Now_Val, matching NumValues = 4.
     */
    final static int IdxSub = IdxCompens;
    final static int IdxAdd = IdxCompens + 1;


	Pu2Exe1(AConfData Conf, int Key) {
		super(1, Conf, Key); // mDocType 1: exercise 1
		// Test Configuration
		Cfg_Scl = 200;
		Cfg_StrThr = 10;
		// A sample counts toward the hold only while it lies strictly between -10 and 10.
		Cfg_RlxThr = -10;
		Cfg_KeepTime = 10;
		Cfg_Rpt = 1;
		Cfg_Del = 1;
		// Default report difference
		Cfg_Idx = IdxSub; // Not only sensor1
		// No mixed repeat yet
		Mix_Rpt = -1;

	}

	Pu2Exe1(Pu2Exe1 Other) {
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		From(Other);
	}

	/**
	 * Saves configuration and completed repeats. A failure to write is reported with a toast.
	 */
	void Save(String Name) {
		File OutFile = ADocx.GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			Utils.JsonPut(J, "Cfg_StrThr", Cfg_StrThr);
			Utils.JsonPut(J, "Cfg_RlxThr", Cfg_RlxThr);
			Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
			Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
			Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
			
			Utils.JsonPut(J, "Now_Rpt", Now_Rpt);
			
			// Do save action
			os = new FileOutputStream(OutFile, false); // Overwrite
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			AToast.Show("Failed to save " + Name);
		} finally {
			Utils.ForceClose(os);
		}
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		Pu2Recx Rec = (Pu2Recx)_Rec;
		AppStartMs = System.currentTimeMillis();
		// Enters Exe immediately, so holding is counted from the first new sample.
		ResetExerVars(true);
		Arrays.fill(Now_Val, 0);
		Now_Rpt = 0;
		// Start data capture
		if (!Rec.IsRunning()) {
			Rec.Start();
		}
	}

	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		Pu2Recx Rec = (Pu2Recx)_Rec;
		// Set before stopping the recorder so Update stops counting holds.
		mExStep = Pu2E1Step.Nul; 
		// Stop collecting data
		if (Rec.IsRunning()) {
			Rec.Stop();
		}
		
		if (!Logging) {
			return;
		}

		// Save data collected
		String NamePrefix = Rec.Save(1, AppKey, AppStartMs); // Returns filename without extension
		Save(NamePrefix + ".met");
	}

	void From(Pu2Exe1 Other) {
		Cfg_Scl = Other.Cfg_Scl;
		Cfg_StrThr = Other.Cfg_StrThr;
		Cfg_RlxThr = Other.Cfg_RlxThr;
		Cfg_KeepTime = Other.Cfg_KeepTime;
		Utils.FloatArrays_Copy(Other.Now_Val, Now_Val);
		Cfg_Rpt = Other.Cfg_Rpt;
		Cfg_Del = Other.Cfg_Del;
		Cfg_Idx = Other.Cfg_Idx;
		Now_Rpt = Other.Now_Rpt;
		Mix_Rpt = Other.Mix_Rpt;
	}

	void Invalidate() {
		Cfg_Scl = -1;
		// The relax threshold mirrors the start threshold, giving a symmetric band.
		Cfg_StrThr = 2048*256 - 1;
		Cfg_RlxThr = -Cfg_StrThr;
		Cfg_KeepTime = -1;
		Arrays.fill(Now_Val, -1);
		Cfg_Rpt = -1;
		Cfg_Del = -1;
		Cfg_Idx = -1;
		Now_Rpt = -1;
		Mix_Rpt = -1;
	}

	void ResetExerVars(boolean ForExercise) {
		if (ForExercise) {
			mExStep = Pu2E1Step.Exe;
		} else {
			mExStep = Pu2E1Step.Nul;
		}
		mExDelTime = 0;
		mExeNumOk = 0;
		mExeHldOk = 0;
	}

	/**
	 * A hold counts as one repeat. After Cfg_Rpt repeats the test stops, otherwise it waits
	 * Cfg_Del seconds or restarts at once.
	 */
	void OnHoldTimeReach(Pu2Recx Rec, Pux_Dev Pux) {
		OnExerEvent(false, false);
		mExeNumOk = 0;
		mExeHldOk = 0;
		Now_Rpt++;
		// With Cfg_Rpt 1, the first completed hold ends the test.
		if (Now_Rpt >= Cfg_Rpt) {
			// All completed
			Stop(Rec);
			AToast.Show("2P-B Channel" + (Rec.mChannel+1) + " completed");
		} else {
			if (Cfg_Del > 0) {
				mExStep = Pu2E1Step.Del; // Start delay
				mExDelTime = System.currentTimeMillis();
			} else {
				// Don't-wait for another Exercise
				mExStep = Pu2E1Step.Exe; // Start exercise
			}
		}
	}

	void Update(Pu2Recx Rec, Pux_Dev Pux) {

		// Update UI by samples
		if (Rec.NewSample) {
			// 1. Update real-time 
			for (int S = 0; S < NumSensors; S++) {
				Now_Val[S] = Rec.NowValue[S];
 			}
			// Computed only after both sensor values are copied, so sum and difference use the
			// same sample.
			Now_Val[IdxAdd] = Now_Val[0] + Now_Val[1];
			Now_Val[IdxSub] = Now_Val[0] - Now_Val[1];
			// Cfg_Idx must be 0..3 here. The -1 set by Invalidate would index outside Now_Val.
			float Val = Now_Val[Cfg_Idx]; // Selected value (sensor, difference or sum)
			
			// 2. Update status
			if (mExStep == Pu2E1Step.Exe) {
				if (Val < Cfg_StrThr && Val > Cfg_RlxThr) {
					// One sample by scl
					float Spd = Rec.SamplingMs / 1000.f;
					if (mExeNumOk == 0) {
						// Found a new start
						OnExerEvent(false, true); // Reset vars for start exercise, reset dots
					}
					mExeNumOk++;
					// Counts consecutive in-band samples. For example, SamplingMs 250 needs 40
					// samples to reach a KeepTime of 10 s.
					mExeHldOk = mExeNumOk * Spd;
					// To next step if finished
					if (mExeHldOk >= Cfg_KeepTime) {
						// Judge if completed the statistic-template
						OnHoldTimeReach(Rec, Pux);
					}
				} else {
					// Out of range
					mExeNumOk = 0;
					// Leaving the band restarts the hold from zero.
					mExeHldOk = 0;
				}
			}
		}

		// Real-time update
		if (mExStep == Pu2E1Step.Del) {
			// Delay elapsed, back to exercise
			if (System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000) {
				mExStep = Pu2E1Step.Exe;
			}
		}
	}
}
/////////////////////////////////////////////////////////////////////////////
