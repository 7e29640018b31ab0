package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

///////////////////////////////////////////////////////////////////////////////
//
class Pu1Test extends ADocx {
	// Configuration Elements
	int Cfg_Scl; // Scale

	// Real-Time Elements
	float NowVal;
	int NowCnt; // Number of pool samples already processed

	// Statistics Results
	int NumPhs; // Amount of valid items in the phase arrays
	final int[] PhsEndIdx = new int[NumMaxPhases]; // End index of each phase
	final int[] PhsMaxIdx = new int[NumMaxPhases]; // Max index of each phase
	float MinVal, MaxVal, AvrVal;
	int MinIdx, MaxIdx;
	int MinPhs, MaxPhs;
	// Oup #1, Max, Sec
	float PhsMinToMaxSec_ForMaxPhs; 
	// Oup #2, Min, Sec
	float PhsMinToMinSec_Avr;
	// Oup #3, A90/A70/A50/A30, Sec
	// Definition of 'A90': the duration between PhsMin to search where the value >= 90% of the value difference between Avr and Min, with average
	float PhsMinToA90Sec_Avr, PhsMinToA70Sec_Avr, PhsMinToA50Sec_Avr, PhsMinToA30Sec_Avr;
	// Oup #4, Hld OvrAvr, Num/Sec/Sec
	int HltPhsOvrAvr_Num;
	float HltPhsOvrAvrSec_Max, HltPhsOvrAvrSec_Avr;

	/**
	 * Sizes PhsEndIdx and PhsMaxIdx, so phase indices run 0..15 and at most 16 phases are counted.
	 */
	final static int NumMaxPhases = 16;
	/**
	 * 250/1000 = 0.25.
	 */
	final static float StdCps = 250.0f / 1000; // Standard conversion-steps
	/**
	 * Rounds 1000/250 = 4.0 to the nearest int, giving 4.
	 */
	final static int StdDps = (int)((1000.0f / 250) + 0.5f);

	// UI Control
	int mDragCmd = -1;
    final static int _Cmd_Start = 30320000; // Start/Stop
    final static int _Cmd_UpGrp = 30220000; // >Update Groups
	
	/**
	 * Defaults the scale to 100, then zeroes all real-time and statistics fields.
	 */
	Pu1Test(AConfData Conf, int Key) {
		super(0, Conf, Key); // mDocType 0: test
		// Test Configuration
		Cfg_Scl = 100;
		Reset();
	}
	
	/**
	 * Copies only Cfg_Scl from Other; statistics keep their Java default of zero.
	 */
	Pu1Test(Pu1Test Other) {
		super(Other.mDocType, Other.AppConf, Other.AppKey);
		From(Other);
	}
	
	/**
	 * Writes the statistics as indented JSON and overwrites any existing file. Any exception is
	 * logged, and a failed save may leave a partial file.
	 */
	void Save(String Name) {
		File OutFile = ADocx.GetUserFile(Name);
		FileOutputStream os = null;
		try {
			JSONObject J = new JSONObject();
			// 1. Digital element(s)
			Utils.JsonPut(J, "NumPhs", NumPhs);
			Utils.JsonPut(J, "MinVal", MinVal);
			Utils.JsonPut(J, "MaxVal", MaxVal);
			Utils.JsonPut(J, "AvrVal", AvrVal);
			// 2. Statistics element(s)
			Utils.JsonPut(J, "PhsMinToMaxSec_ForMaxPhs", PhsMinToMaxSec_ForMaxPhs);
			Utils.JsonPut(J, "PhsMinToMinSec_Avr", PhsMinToMinSec_Avr);
			Utils.JsonPut(J, "PhsMinToA90Sec_Avr", PhsMinToA90Sec_Avr);
			Utils.JsonPut(J, "PhsMinToA70Sec_Avr", PhsMinToA70Sec_Avr);
			Utils.JsonPut(J, "PhsMinToA50Sec_Avr", PhsMinToA50Sec_Avr);
			Utils.JsonPut(J, "PhsMinToA30Sec_Avr", PhsMinToA30Sec_Avr);
			Utils.JsonPut(J, "HltPhsOvrAvr_Num", HltPhsOvrAvr_Num);
			Utils.JsonPut(J, "HltPhsOvrAvrSec_Max", HltPhsOvrAvrSec_Max);
			Utils.JsonPut(J, "HltPhsOvrAvrSec_Avr", HltPhsOvrAvrSec_Avr);
			Utils.JsonPut(J, "MinVal", MinVal);
			
			// Do save action
			os = new FileOutputStream(OutFile, false); // Overwrite
			os.write(J.toString(1).getBytes());
			os.flush();
		} catch (Exception e) {
			TLog.e("Pu1Test: Save failed: " + e);
		} finally {
			Utils.ForceClose(os);
		}
	}

	@Override
	void LoadData(ARecx _Rec, String Name) {
		// Order matters: load the pool first, then clear old results, then recompute from the
		// loaded samples.
		super.LoadData(_Rec, Name);
		Pu1Recx Rec = (Pu1Recx)_Rec;
		// Load Result
		Rec.Load(Name);
		Reset();
		CalcStatistics(Rec);
	}

	@Override
	void Start(ARecx _Rec) {
		super.Start(_Rec);
		Pu1Recx Rec = (Pu1Recx)_Rec;
		AppStartMs = System.currentTimeMillis();
		// Clears NowCnt so Update rescans the pool from index 0, and restarts the running MaxVal
		// at 0.
		Reset();
		
		// Start data capture
		if (!Rec.IsRunning()) {
			Rec.Start();
		}
	}
	
	@Override
	void Stop(ARecx _Rec) {
		super.Stop(_Rec);
		Pu1Recx Rec = (Pu1Recx)_Rec;

		// Stop collecting data
		if (Rec.IsRunning()) {
			Rec.Stop();
		}

		// Without logging, statistics are neither recomputed nor saved.
		if (!Logging) {
			return;
		}
		
		// Must run before the save so the .met file holds results for this run.
		CalcStatistics(Rec);
		// Save data collected
		String NamePrefix = Rec.Save(0, AppKey, AppStartMs); // Returns filename without extension
		Save(NamePrefix + ".met");
	}
	
	void Reset() {
		NowVal = 0;
		NowCnt = 0;
		ResetStatistics(0);
	}
	
	void ResetStatistics(int ResetValue) {
		// Reset passes 0 and Invalidate passes -1, so every counter, index and result takes the
		// same marker value.
		NumPhs = ResetValue;
		Arrays.fill(PhsEndIdx, ResetValue);
		Arrays.fill(PhsMaxIdx, ResetValue);
		MinVal = ResetValue;
		MinIdx = ResetValue;
		MinPhs = ResetValue;
		MaxVal = ResetValue;
		MaxIdx = ResetValue;
		MaxPhs = ResetValue;
		AvrVal = ResetValue;
	    PhsMinToMaxSec_ForMaxPhs = ResetValue; 
	    PhsMinToMinSec_Avr = ResetValue;
	    PhsMinToA90Sec_Avr = ResetValue;
	    PhsMinToA70Sec_Avr = ResetValue;
	    PhsMinToA50Sec_Avr = ResetValue;
	    PhsMinToA30Sec_Avr = ResetValue;
	    HltPhsOvrAvr_Num = ResetValue;
	    HltPhsOvrAvrSec_Max = ResetValue;
	    HltPhsOvrAvrSec_Avr = ResetValue;
	}
	
	void From(Pu1Test Other) {
		Cfg_Scl = Other.Cfg_Scl;
	}
	
	void Invalidate() {
		// 1. UI Variable(s)
		Cfg_Scl = -1;
		// 2. Real-Time Variable(s)
		NowVal = -1;
		// 3. Reset All Statistical Variables
		ResetStatistics(-1);
	}
	
	/**
	 * Scans only samples added since the last call (NowCnt..PoolLen-1), so each sample is visited
	 * once. Only MaxVal is tracked here; CalcStatistics recomputes everything.
	 */
	void Update(Pu1Recx Rec, Pux_Dev Pux) {
		// 1. Update statistics
		// Only record while data-capturing is running
		if (IsRunning()) {
			for (int i = NowCnt; i < Rec.PoolLen; i++) {
				float Val = Rec.PoolBuf[i];
				if (Val > MaxVal) {
					MaxVal = Val;
				}
			}
			NowCnt = Rec.PoolLen;
		}
		// 2. Update UI elements
		if (Rec.NewSample) {
			// Take the latest value
			NowVal = Rec.NowValue;
		} else if (!Running) {
			// Not running, still show the latest value
			NowVal = Rec.NowValue;
		}
	}

	static float GetPoolValue(Pu1Recx Rec, int i) {
        return Rec.PoolBuf[i];
    }
	
	/**
	 * Splits the pool into phases with hysteresis thresholds, then derives timings per phase. Spd
	 * is seconds per sample, e.g. SamplingMs 250 gives 0.25.
	 */
	void CalcStatistics(Pu1Recx Rec) {
		final float Spd = Rec.SamplingMs / 1000.0f; 
		// 1.1. Get min/max values
        MinVal = 32767; 
        MaxVal = -32767;
		for (int i = 0; i < Rec.PoolLen; i++) {
			float Val = Rec.PoolBuf[i];
			if (Val < MinVal) {
				MinVal = Val;
				MinIdx = i;
			}
			if (Val > MaxVal) {
				MaxVal = Val;
				MaxIdx = i;
			}
		}
		// 1.2. Get phase number(s)
		NumPhs = -1; // Means no Phase had been found
		boolean StrPhase = false; // Start-phase was not found
		float PhsMin = 32767, PhsMax = -32767;
		MinPhs = -1;
		MaxPhs = -1;
		// 1.2.1. Set thresholds (for found phase)
		float ThrHi = MinVal + (MaxVal - MinVal) * 0.4f;
		float ThrLo = MinVal + (MaxVal - MinVal) * 0.2f;
		// 1.2.2. Do separate
		// Phase-0: The phase NewSample directly after Start was the first phase, with a accending period then a decending period, it will the 1st phase
		// Phase-1: Do separate, find 2nd phase(s), while NewSample fall to the threshold1, had reach the end of that phase
		for (int i = 0; i < Rec.PoolLen; i++) {
			float Val = Rec.PoolBuf[i];
			// Phase start/stop detection, 
			if (StrPhase) {
				// To find end of the phase, stop only when NewSample fall to thr1 start found
				if (Val <= ThrLo) {
					StrPhase = false; // Found the end of the phase
				}
			} else /*!StrPhase*/ { 
				// To find start of the phase, start only when NewSample raises above thr2
                if (Val >= ThrHi) {
					StrPhase = true; // Found a start of the phase
		            // When the 16th start pushes NumPhs to 16, the loop stops. StrPhase is still
		            // true then, so the final increment is skipped and NumPhs stays 16.
		            if (NumPhs < NumMaxPhases) {
		            	NumPhs++;
		            }
		            if (NumPhs >= NumMaxPhases) {
		            	// Reached max number of phases
		            	break;
		            }
    				// Per-phase extremes restart at each new phase start.
    				PhsMin = 32767;  
    				PhsMax = -32767;
                }
            }

			// Capture the phase info
            if (NumPhs >= 0) {
            	if (StrPhase) {
            		if (Val > PhsMax) {
            			PhsMax = Val;
            			PhsMaxIdx[NumPhs] = i;
            		}
            	} else /*!StrPhase*/ {
	                // After a phase ends, the lowest point before the next start becomes that
	                // phase's end. The end is therefore the trough, not the threshold crossing.
	                if (Val < PhsMin) {
	                	PhsMin = Val;
	                	PhsEndIdx[NumPhs] = i;  // End index of the phase, means there was another phase start directly with NewSample
						// Assigns the global minimum to the first phase whose trough tracking
						// reaches MinIdx. MaxPhs at 267 is set the same way for MaxIdx.
						if (MinPhs == -1 && MinIdx <= i) {
	                		MinPhs = NumPhs;
	                	}
	                	if (MaxPhs == -1 && MaxIdx <= i) {
	                		MaxPhs = NumPhs;
	                	}
	                }
            	}
            }
		} // end of each NewSample
        // Check for restrictions, Add 1 to NumPhs because the NumPhs->Index convert
        if (NumPhs < NumMaxPhases && !StrPhase) {
        	NumPhs++;
        }

        TLog.e("Pu1Test: NumPhs = "+NumPhs);

        // 2. Calculate values(max) by phases
        // Calc: Avr
        {
	        // AvrVal is the mean of the phase peaks, not of all samples.
	        final int NumPhases = NumPhs;
	        float SumOfMax = 0;
	        for (int P = 0; P < NumPhases; P++) {
	        	int iBeg, iEnd;
	        	if (P == 0) {
	        		iBeg = 0;
	        	} else {
	        		// Phase P spans from the sample after the previous trough up to its own
	        		// trough, so phases tile the pool without gaps.
	        		iBeg = PhsEndIdx[P - 1] + 1; // The 1st index after previous end
	        	}
	        	iEnd = PhsEndIdx[P];
	        	
	        	
	        	{
		        	int iMax = PhsMaxIdx[P];
		        	TLog.e("Pu1Test: ["+P+"] iBeg = "+iBeg+", Val = "+GetPoolValue(Rec,iBeg));
		        	TLog.e("Pu1Test: ["+P+"] iMax = "+iMax+", Val = "+GetPoolValue(Rec,iMax));
		        	TLog.e("Pu1Test: ["+P+"] iEnd = "+iEnd+", Val = "+GetPoolValue(Rec,iEnd));
	        	}
	        	
	        	{	
		        	// 2.1. Max
		        	int i = PhsMaxIdx[P];
		        	float Val = GetPoolValue(Rec, i);
					SumOfMax += Val;
	        	}
	        } // end of phase
	        AvrVal = (NumPhases > 0) ? SumOfMax / NumPhases : 0;
	        TLog.e("Pu1Test:  Avr = "+AvrVal);
        }
        
        // Calc: PhsMinToMaxSec_ForMaxPhs
        if (NumPhs <= 0 || MaxPhs < 0) {
        	PhsMinToMaxSec_ForMaxPhs = 0;
        } else {
        	int MaxP = MaxPhs;
        	// Min ~ Max
        	int Beg, End;
			if (MaxP == 0) {
        		Beg = 0;
        	} else {
        		Beg = PhsEndIdx[MaxP - 1] + 1; // The 1st index after previous end
        	}
        	End = PhsMaxIdx[MaxP];
        	// Counts samples inclusively. For example, Beg 10 and End 17 give 8 samples × 0.25 s =
        	// 2.0 s.
        	PhsMinToMaxSec_ForMaxPhs = (End - Beg + 1) * Spd;
        }
        
        // Calc: PhsMinToMinSec_Avr
        {
	        final int NumPhases = NumPhs;
	        if (NumPhases <= 0) {
	        	PhsMinToMinSec_Avr = 0;
	        } else {
		        float SumOfElp = 0; // Sum of Elapsed in seconds
		        for (int P = 0; P < NumPhases; P++) {
		        	int Beg, End;
		        	if (P == 0) {
		        		Beg = 0;
		        	} else {
		        		Beg = PhsEndIdx[P - 1] + 1; // The 1st index after previous end
		        	}
		        	End = PhsEndIdx[P];
		        	// Trough-to-trough duration of the phase.
		        	SumOfElp += (End - Beg + 1) * Spd;
		        }
		        PhsMinToMinSec_Avr = SumOfElp / NumPhases;
	        }
        }
        
        // Calc: PhsMinToA90Sec_Avr/70/50/30
        {
        	// Runs for 90, 70, 50 and 30, in that order.
        	for (int Percent = 90; Percent >= 30; Percent -= 20) {
		        final int NumPhases = NumPhs;
		        float Avr;
		        if (NumPhases <= 0) {
		        	Avr = 0;
		        } else {
		        	// The threshold is measured from MinVal towards the peak average, not towards
		        	// MaxVal. For example, Min 0, Avr 80 and 90% give 72.
		        	final float Thr = MinVal + (AvrVal - MinVal) * Percent / 100;
		        	float SumOfElp = 0;
	        		for (int P = 0; P < NumPhases; P++) {
	        			int Beg;
	        			int End;
	        			// 1. Check if this peak reached specified level
	        			if (P == 0) {
	        				Beg = 0;
	        			} else {
	        				Beg = PhsEndIdx[P-1] + 1;
	        			}
	        			End = PhsMaxIdx[P]; // Max is just OK for the phase
						{
			        		float ThisPhsMaxVal = GetPoolValue(Rec, End);
			        		// A skipped phase adds nothing to the sum but is still counted in the
			        		// divisor at 387.
			        		if (ThisPhsMaxVal < Thr) {
			        			continue; // This phase do not reached the limitation
			        		}
	        			}
	        			// Start seperate to find the position its value reach Thr
	        			for (int i = Beg; i <= End; i++) {
	        				float Val = Rec.PoolBuf[i];
			        		if (Val >= Thr) {
			        			// Found, Get the time elapsed
			        			SumOfElp += (i - Beg + 1) * Spd;
			        			break;
			        		}
	        			} // end of element
		        	} // end of phase
	        		Avr = SumOfElp / NumPhases;
		        }
		        if (Percent == 90) {
		        	PhsMinToA90Sec_Avr = Avr;
		        } else if (Percent == 70) {
		        	PhsMinToA70Sec_Avr = Avr;
		        } else if (Percent == 50) {
		        	PhsMinToA50Sec_Avr = Avr;
		        } else if (Percent == 30) {
		        	PhsMinToA30Sec_Avr = Avr;
		        }
	        } // for(Percent)
        }

        // Calc: HltPhsOvrAvr_Num/Max/Avr
        {
	        final int NumPhases = NumPhs;
	        if (NumPhases <= 0) {
	        	HltPhsOvrAvr_Num = 0;
	        	HltPhsOvrAvrSec_Max = 0;
	        	HltPhsOvrAvrSec_Avr = 0;
	        } else {
	        	// Only phases whose peak reaches the peak average count as holding.
	        	final float Thr = AvrVal;
	        	int NumOvrAvr = 0;
	        	float MaxHoldSec = 0, SumHoldSec = 0;
		        for (int P = 0; P < NumPhases; P++) {
		        	int PhsBeg, PhsEnd, PhsMid;
		        	int Beg, End;
		        	float HoldSec;
		        	if (P == 0) {
		        		PhsBeg = 0;
		        	} else {
		        		PhsBeg = PhsEndIdx[P - 1] + 1; // The 1st index after previous end
		        	}
		        	PhsEnd = PhsEndIdx[P];
		        	PhsMid = PhsMaxIdx[P];
		        	// 1. Check if it not be Avr Over 
					{
		        		float ThisPhsMax = GetPoolValue(Rec, PhsMid);
		        		if (ThisPhsMax < Thr) {
		        			continue; // This phase do not reached the limitation
		        		}
					}
	        		// 2. Hold mean All/Total that values belongs to this phase is OvrAvr, So, find cut between this phase/prev/next phases
	        		// 2.1. Previous is always NotOvr for hold-cut detection
        			End = PhsMid;
        			Beg = End;
	        		// Extends left from the peak while samples stay >= Thr, never past the phase
	        		// start.
	        		for (; Beg - 1 >= PhsBeg && GetPoolValue(Rec, Beg - 1) >= Thr; Beg--);
	        		// 2.2. Forward also stop at phase-end
	        		for (; End + 1 <= PhsEnd && GetPoolValue(Rec, End + 1) >= Thr; End++);
	        		// 3. Update time span
	        		HoldSec = (End - Beg + 1) * Spd;
	        		SumHoldSec += HoldSec;
	        		if (HoldSec > MaxHoldSec) {
	        			MaxHoldSec = HoldSec;
	        		}
	        		NumOvrAvr++;
		        } // end of each Phase
		        // 4. Copy info to member
		        HltPhsOvrAvr_Num = NumOvrAvr;
		        HltPhsOvrAvrSec_Max = MaxHoldSec;
		        // The highest peak is not below the mean of the peaks, so at least one phase is
		        // counted here.
		        HltPhsOvrAvrSec_Avr = SumHoldSec / NumOvrAvr;
	        }
        }
	}
}
/////////////////////////////////////////////////////////////////////////////
