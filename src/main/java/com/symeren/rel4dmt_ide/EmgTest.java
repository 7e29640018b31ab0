/*
 * Analyses one EMG recording channel: it records or loads data through an EmgRecx, keeps
 * per-recording metadata in a JSON .met file, and computes statistics over a selected time range
 * for display. Start, Update and Stop drive live capture, and Update places the onset mark once
 * the test start condition is met. LoadData restores a saved recording and its metadata. When not
 * running, Range_CheckAndCalculate first runs Range_Calculate, which fills the shared RngStats_
 * fields and the m1, m3 and m4 holders, then adds the onset or fatigue results for those test
 * modes. These calculations are guarded by validity flags that RngStats_ResetStats clears, and the
 * MXClass subclasses turn their values into label texts.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * Instances work in pairs: Range_Calculate reads the partner document and recording at the index
 * with the lowest bit flipped, so 0 pairs with 1 and 2 with 3.
 */
class EmgTest extends ADocx {
    static final int StdDps = 1000;
    static final float StdCps = 0.001f;
    static final float __RawScaleDef = 500.0f;
    static final float __RawOffsetDef = 0.0f;
    static final int __RmsScaleDef = 100;
    static final int __FftScale10Def = 100;
    boolean RawOffsetAuto = false;
    float RawScale = __RawScaleDef;
    float RawOffset = __RawOffsetDef;
    int RmsScale = __RmsScaleDef;
    float RmsScaleUi = RmsScale;
    float RmsThres = 0.0f;
    int RmsThresScale = 100;
    int FftScale10 = 100;
    static final int RmsScaleMin = 2;
    static final int RmsScaleMax = 100000;
    /**
     * Display names indexed by the TestMode_ constants; Range_CheckAndCalculate branches only on
     * TestMode_Onset and TestMode_Endur, so every other mode gets only the range statistics.
     */
    static final String[] TestMode_Names = new String[]
            {
                    "Muscle Activity",
                    "Reaction Time",
                    "Fatigue Time",
                    "MVIC & %MVIC",
                    "RVC & %RVC",
            };
    static final int TestMode_Normal = 0;
    static final int TestMode_Onset = 1;
    static final int TestMode_Endur = 2;
    static final int TestMode_Thres = 3;
    static final int TestMode_Thres2 = 4;
    static final int TestMode_Thres3 = 5;

    /**
     * m1 and m4 receive the range statistics, m2 the onset results, and m3 the range statistics
     * plus fatigue fall-off times; AllMtdClazz lets RngStats_ResetStats clear all four in one
     * loop.
     */
    final M1Class m1 = new M1Class();
    final M2Class m2 = new M2Class();
    final M3Class m3 = new M3Class();
    final M4Class m4 = new M4Class();
    final MXClass[] AllMtdClazz = {m1, m2, m3, m4};
    /**
     * Smp1 and Smp2 are the selected range ends as sample positions before clamping; Idx1 and Idx2
     * are the clamped inclusive indices that Window_Calculate and Fft_Calculate reuse.
     */
    float RngStats_Smp1;
    float RngStats_Smp2;
    int RngStats_Idx1;
    int RngStats_Idx2;
    /**
     * Range average, maximum and minimum RMS and the sample indices where they occur, stored as
     * floats; while running, Update overwrites RngStats_Max with the recording's running maximum.
     */
    float RngStats_Avr;
    float RngStats_Avr1Smp;
    float RngStats_Avr2Smp;
    float RngStats_Max;
    float RngStats_MaxSmp;
    float RngStats_Min;
    float RngStats_MinSmp;
    /**
     * Fatigue results from Window_Calculate: indices and windowed values where the level falls
     * through five steps of the min-max span, plus the windowed peak and trough with their
     * indices.
     */
    static final int Win_NumRatios = 5;
    final int[] Win_RatioIndices = new int[Win_NumRatios];
    final float[] Win_RatioValues = new float[Win_NumRatios];
    float Win_MaxVal;
    int Win_MaxIdx;
    float Win_MinVal;
    int Win_MinIdx;

    /**
     * Same statistics as the RngStats_ fields, used for the difference between this channel and
     * its partner: RngDiffV holds raw RMS differences and RngDiffP percent-of-MVIC differences.
     */
    class RangeAvrMaxMin {
        float Avr;
        float Avr1Smp;
        float Avr2Smp;
        float Max;
        float MaxSmp;
        float Min;
        float MinSmp;

        void Reset() {
            Avr = Avr1Smp = Avr2Smp = 0;
            Max = MaxSmp = 0;
            Min = MinSmp = 0;
        }
    }

    RangeAvrMaxMin RngDiffV = new RangeAvrMaxMin();
    RangeAvrMaxMin RngDiffP = new RangeAvrMaxMin();
    /**
     * Difference values at the last sample of the imbalance range, in RMS and in percent.
     */
    float imbalanceOneValue;
    float imbalanceOneRatio;
    /**
     * RmsThresPrev takes the recording's Rms_Max after load or stop; when RmsThresPrevSync is set,
     * RmsThres is copied from it, so the applied MVIC follows the recording's peak.
     */
    float RmsThresPrev;
    boolean RmsThresPrevSync;
    /**
     * Sixteen MVIC values, saved and restored through the .met file under one key per index.
     */
    final float[] MvicArray = new float[16];
    String MetName;
    float[] FftArray;
    /**
     * Cleared together by RngStats_ResetStats; Range_Calculate sets m1Valid and m4Valid,
     * Onset_Calculate sets m2Valid, and Window_Calculate sets m3Valid.
     */
    boolean m1Valid;
    boolean m2Valid;
    boolean m3Valid;
    boolean m4Valid;

    /**
     * Starts with every statistic and result holder cleared.
     */
    EmgTest(AConfData Conf, int Key) {
        super(0, Conf, Key);
        RngStats_ResetStats();
    }

    /**
     * A defined value of 1 or more is used as is; anything smaller falls back to the recording's
     * peak RMS, floored at 1 so callers can divide by it. Example: defined 0 with Rms_Max 0.4
     * gives 1; defined 250 gives 250.
     */
    float GetApplyMvic(EmgRecx Rec, float DefinedMvic) {
        if (DefinedMvic >= 1)
            return DefinedMvic;
        return Math.max(1, Rec.Rms_Max);
    }

    /**
     * Writes DocTs state, the onset mark, every MvicArray entry and CfgSd as indented JSON;
     * LoadMeta reads the same keys back.
     */
    void SaveMeta(String Name) {
        File File = GetUserFile(Name);
        FileOutputStream os = null;
        try {
            JSONObject J = new JSONObject();
            DocTs.Save(J);
            Utils.JsonPut(J, "Ons_Mark", m2.Ons_Mark);
            for (int i = 0; i < MvicArray.length; i++) {
                Utils.JsonPut(J, "MvicArray[" + i + "]", MvicArray[i]);
            }
            Utils.JsonPut(J, "CfgSd", m2.CfgSd);
            // Overwrites any existing file; write failures are logged.
            os = new FileOutputStream(File, false);
            os.write(J.toString(1).getBytes());
            os.flush();
        } catch (Exception e) {
            TLog.logException(e);
        } finally {
            // Reached on every path, including after a write error.
            Utils.ForceClose(os);
        }
    }

    /**
     * A missing file, or any error while reading or parsing, leaves current values as they are. An
     * absent key falls back to 0 for Ons_Mark and to the current value for the others.
     */
    void LoadMeta(EmgRecx Rec, String Name) {
        File File = GetUserFile(Name);
        try {
            if (File.exists()) {
                String JStr = Utils.ReadString(File);
                JSONObject J = new JSONObject(JStr);
                DocTs.Load(J);
                m2.Ons_Mark = Utils.JsonGetI32(J, "Ons_Mark", 0);
                for (int i = 0; i < MvicArray.length; i++) {
                    MvicArray[i] = Utils.JsonGetF32(J, "MvicArray[" + i + "]", MvicArray[i]);
                }
                m2.CfgSd = Utils.JsonGetI32(J, "CfgSd", m2.CfgSd);
            }
        } catch (Exception e) {
        }
    }

    @Override
    void LoadData(ARecx aRec, String Name) {
        // Order matters. The default onset mark is set before LoadMeta so that a saved mark
        // replaces it, and RngStats_ResetStats runs last so results are recomputed for the new
        // data. The default is five times IntDps(Dps) capped at the last index, e.g. 5000 at Dps
        // 1000 with 20000 samples read.
        super.LoadData(aRec, Name);
        EmgRecx Rec = (EmgRecx) aRec;
        Rec.Load(Name);
        DocTs.Reset(false);
        m2.Ons_Mark = Math.min(Rec.Dat_Read - 1, IntDps(Rec.Dps) * 5);
        // Name must contain a dot; everything before the first dot is kept, so "rec.1.dat" gives
        // "rec.met".
        String MetaName = Name.substring(0, Name.indexOf('.')) + ".met";
        LoadMeta(Rec, MetaName);
        RmsThresPrev = Rec.Rms_Max;
        if (RmsThresPrevSync)
            RmsThres = RmsThresPrev;
        RngStats_ResetStats();
    }

    @Override
    void Start(ARecx aRec) {
        super.Start(aRec);
        EmgRecx Rec = (EmgRecx) aRec;
        DocTs.Reset(false);
        AppStartMs = System.currentTimeMillis();
        if (!Rec.IsRunning())
            Rec.Start();
        RngStats_ResetStats();
        if (!IdexMode) {
            EmgTestStart(AppKey);
        }
        m2.Ons_Mark = 0;
    }

    @Override
    void Stop(ARecx aRec) {
        super.Stop(aRec);
        EmgRecx Rec = (EmgRecx) aRec;
        if (Rec.IsRunning())
            Rec.Stop();
        if (!Logging)
            return;
        RmsThresPrev = Rec.Rms_Max;
        if (RmsThresPrevSync)
            RmsThres = RmsThresPrev;
        String NamePrefix = Rec.Save(0, AppKey, AppStartMs);
        MetName = NamePrefix + ".met";
        SaveMeta(MetName);
    }

    @Override
    void OnChangeRange() {
        RngStats_ResetStats();
    }

    /**
     * Snaps a scale to 1, 2, 5 or 10 times a power of ten by dividing by 10 until the value is
     * below 10, then choosing the step by thresholds. Example: 240 becomes 2.4 with Fract 100 and
     * returns 200; 8 returns 10; values up to 1.5, including zero and negatives, return 1.
     */
    static int RmsScaleCorrect(float Scale) {
        int Fract = 1;
        while (Scale >= 10) {
            Scale /= 10;
            Fract *= 10;
        }
        if (Scale <= 1.5f)
            return Fract * 1;
        else if (Scale <= 3.5f)
            return Fract * 2;
        else if (Scale <= 7.5f)
            return Fract * 5;
        else
            return Fract * 10;
    }

    /**
     * Last usable position, five samples short of the count read and never negative: 3 samples
     * read gives 0.
     */
    static int GetMaxPos(EmgRecx Rec) {
        return Math.max(0, Rec.Dat_Read - 5);
    }

    /**
     * Rounds a rate to the nearest multiple of 500, with halves going up, and never returns less
     * than 1. Examples: 1024 gives 1000, 750 gives 1000, and 240 gives 1 because the multiple
     * would be 0.
     */
    static int IntDps(float Dps) {
        return Math.max(1, (Math.round(Dps) + 250) / 500 * 500);
    }

    /**
     * While logging, the onset mark is placed at the newest sample once at least 1000 samples
     * exist and the app has run past EmgTestRandomStartS. If the notice was already given but the
     * mark is still 0, the mark is placed on the next call.
     */
    void Update(EmgRecx Rec, float DeltaTime) {
        if (Running) {
            RngStats_Max = Rec.Rms_Max;
            if (Logging) {
                if (!EmgTestStartNotified) {
                    if (Rec.Dat_Read >= 1000 && AIdex.mAppElapsedS >= EmgTestRandomStartS) {
                        EmgTestStartNotified = true;
                        EmgTestStartNotifyMs = System.currentTimeMillis();
                        m2.Ons_Mark = Math.max(0, (Rec.Dat_Read - 1));
                    }
                } else if (m2.Ons_Mark == 0)
                    m2.Ons_Mark = Math.max(0, (Rec.Dat_Read - 1));
            }
        }
    }

    /**
     * Resets every range and difference statistic, the FFT result and each holder's values.
     * M2Class.Reset leaves Ons_Mark and CfgSd alone, so the onset mark and the chosen SD multiple
     * survive a reset.
     */
    void RngStats_ResetStats() {
        m1Valid = m2Valid = m3Valid = m4Valid = false;
        RngStats_Smp1 = RngStats_Smp2 = 0;
        RngStats_Idx1 = RngStats_Idx2 = 0;
        RngStats_Avr = RngStats_Avr1Smp = RngStats_Avr2Smp = 0;
        RngStats_Max = RngStats_MaxSmp = 0;
        RngStats_Min = RngStats_MinSmp = 0;
        RngDiffV.Reset();
        RngDiffP.Reset();
        FftArray = null;
        for (MXClass mc : AllMtdClazz) {
            mc.Reset();
        }
    }

    /**
     * Runs once per range and only after recording stops, holding Rec.Dat_Sync throughout. The
     * reference level is the RMS mean and population SD over samples from one to four times the
     * rounded soft rate (1000 to 3999 at 1000), clamped to the data. An empty window gives mean 0
     * because the divisor is at least 1.
     */
    private boolean Onset_Calculate(EmgRecx Rec) {
        if (Running || m2Valid)
            return false;
        synchronized (Rec.Dat_Sync) {
            final int IntDps = Math.round(Rec._SoftDps);
            // A mark of 0 is replaced by the last sample index, so the searches below start at the
            // end of the data.
            if (m2.Ons_Mark == 0) {
                m2.Ons_Mark = Rec.Dat_Read - 1;
            }
            m2.VarStmTime = Rec.DataToTime(m2.Ons_Mark);
            final int PosMax = Math.max(0, Rec.Dat_Read - 1);
            final int Rest1 = Utils.ConstrainI(0, PosMax, IntDps * 1);
            final int Rest2 = Utils.ConstrainI(0, PosMax, IntDps * 4);
            double Sum;
            float Mean = 0, Sd = 0;
            Sum = 0;
            for (int i = Rest1; i < Rest2; i++) {
                final float Rms = Rec.GetOneRms(i);
                Sum += Rms;
            }
            m2.VarRefMean = (float) (Sum / Math.max(1, Rest2 - Rest1));
            Sum = 0;
            for (int i = Rest1; i < Rest2; i++) {
                final float Rms = Rec.GetOneRms(i);
                final float Diff = Rms - m2.VarRefMean;
                Sum += Diff * Diff;
            }
            m2.VarRefSd = (float) Math.sqrt(Sum / Math.max(1, Rest2 - Rest1));
            final float ActDetectMin = m2.VarRefMean - m2.VarRefSd * 1.5f;
            final float ActDetectMax = m2.VarRefMean + m2.VarRefSd * 1.5f;
            // Low-pass filtered RMS leaving the 1.5 SD band marks the start of activity
            float FilteredRms = m2.VarRefMean;
            // The filter starts one rate-length before the mark, seeded with the reference mean.
            // If it never leaves the band, Ons_ActMark keeps its previous value.
            for (int i = Math.max(0, m2.Ons_Mark - IntDps); i < Rec.Dat_Read; i++) {
                final float Rms = Rec.GetOneRms(i);
                FilteredRms = FilteredRms * 0.95f + Rms * 0.05f;
                if (FilteredRms <= ActDetectMin || FilteredRms >= ActDetectMax) {
                    m2.Ons_ActMark = i;
                    break;
                }
            }
            // For each SD multiple k from 1 to 5, records the first unfiltered sample at or after
            // the mark outside mean ± k·SD, and its time relative to the mark. Index 0 of both
            // arrays is never written. Example: mean 10, SD 2 and k 3 give the band 4 to 16. A
            // multiple with no crossing keeps its old entries.
            for (int SdFor = 1; SdFor <= M2Class.Ons_SdMulMax; SdFor++) {
                Mean = m2.VarRefMean;
                Sd = m2.VarRefSd * SdFor;
                final float DetectMin = Mean - Sd;
                final float DetectMax = Mean + Sd;
                for (int i = Math.max(0, m2.Ons_Mark); i < Rec.Dat_Read; i++) {
                    final float Rms = Rec.GetOneRms(i);
                    if (Rms <= DetectMin || Rms >= DetectMax) {
                        m2.Ons_OnsMarks[SdFor] = i;
                        m2.VarRacTimes[SdFor] = Rec.DataToTime(i - m2.Ons_Mark);
                        break;
                    }
                }
            }
            m2Valid = true;
            return true;
        }
    }

    /**
     * Fatigue analysis over the inclusive range RngStats_Idx1 to RngStats_Idx2, which
     * Range_Calculate must set first. The one-second window (IntDps(Rec.Dps) samples, e.g. 1000)
     * is a ring buffer that is re-summed in full at every sample, so the cost is the range length
     * times the window size.
     */
    private boolean Window_Calculate(EmgRecx Rec) {
        if (Running || m3Valid)
            return false;
        synchronized (Rec.Dat_Sync) {
            final int PosMax = Math.max(0, Rec.Dat_Read - 1);
            final TS RefTs = RefTs();
            final int r1 = RngStats_Idx1;
            final int r2 = RngStats_Idx2;
            // Moving average over a one-second window
            final int Dps = IntDps(Rec.Dps);
            final int WinSize = Math.max(1, Math.round(1.0f * Dps));
            final float InvWinSize = 1.0f / (float) WinSize;
            final float[] WinBuf = new float[WinSize];
            int WinIdx = 0, i, w;

            Win_MaxVal = 0;
            Win_MaxIdx = 0;
            Win_MinVal = (float) Integer.MAX_VALUE;
            Win_MinIdx = 0;
            float RmsMin = (float) Integer.MAX_VALUE, RmsMax = -(float) Integer.MAX_VALUE;
            double RmsSum = 0;
            // First pass: finds the peak and trough of the windowed average and the sample indices
            // where they occur.
            for (i = r1; i <= r2; i++) {
                final float Rms = Rec.GetOneRms(i);
                if (Rms < RmsMin)
                    RmsMin = Rms;
                if (Rms > RmsMax)
                    RmsMax = Rms;
                RmsSum += Rms;
                WinBuf[WinIdx] = Rms;
                WinIdx = (WinIdx + 1) % WinSize;
                float Sum = 0;
                for (w = 0; w < WinSize; w++)
                    Sum += WinBuf[w];
                float Win = Sum * InvWinSize;
                if (Win > Win_MaxVal) {
                    Win_MaxVal = Win;
                    Win_MaxIdx = i;
                }
                if (Win < Win_MinVal) {
                    Win_MinVal = Win;
                    Win_MinIdx = i;
                }
            }
            final float RefVal = r1 <= r2 ? (float)(RmsSum / (r2 - r1 + 1)) : 0;
            // After the peak, find where the windowed level falls to 90%, 80%, ... of the min-max span
            Arrays.fill(Win_RatioIndices, 0);
            Arrays.fill(WinBuf, 0.0f);
            WinIdx = 0;
            // FindRatio drops by 10 after each hit, so the five targets run from 90 down to 50
            // percent. With trough 10 and peak 50 they are 46, 42, 38, 34 and 30. Slots that are
            // never reached keep index 0.
            int FindRatio = 90;
            float FindValue = Win_MinVal + (Win_MaxVal - Win_MinVal) * FindRatio / 100.0f;
            int NumFound = 0;
            for (i = r1; i <= r2; i++) {
                final float Rms = Rec.GetOneRms(i);
                WinBuf[WinIdx] = Rms;
                WinIdx = (WinIdx + 1) % WinSize;
                if (i >= Win_MaxIdx) {
                    float Sum = 0;
                    for (w = 0; w < WinSize; w++)
                        Sum += WinBuf[w];
                    float Win = Sum * InvWinSize;
                    if (Win <= FindValue) {
                        Win_RatioIndices[NumFound] = i;
                        // The window average covers the trailing WinSize samples, so the reported
                        // index moves back half a window to the window's centre, but not before
                        // r1. The time of that index goes to m3.VarPercents.
                        Win_RatioIndices[NumFound] = Math.max(r1, Win_RatioIndices[NumFound] - WinSize/2);
                        Win_RatioValues[NumFound] = Win;
                        m3.VarPercents[NumFound] = Rec.DataToTime(Win_RatioIndices[NumFound]);
                        NumFound++;
                        if (NumFound >= Win_NumRatios)
                            break;
                        FindRatio -= 10;
                        FindValue = Win_MinVal + (Win_MaxVal - Win_MinVal) * FindRatio / 100.0f;
                    }
                }
            }
            // The peak index gets the same half-window shift, applied only after the search, which
            // compared unshifted indices.
            Win_MaxIdx = Math.max(r1, Win_MaxIdx - WinSize/2);
            m3Valid = true;
            return true;
        }
    }

    /**
     * Uses the range indices from the last Range_Calculate; a range of fewer than 2 or more than
     * 60000 samples clears the result. At most the first 500 values of xp are kept, and a shorter
     * array leaves the remaining entries zero.
     */
    void Fft_Calculate(EmgRecx Rec) {
        if (IsRunning())
            return;
        synchronized (Rec.Dat_Sync) {
            final int r1 = RngStats_Idx1;
            final int r2 = RngStats_Idx2;
            final int NumSamps = (r2 - r1 + 1);
            if (NumSamps > 60000 || NumSamps<2) {
                FftArray = null;
                return;
            }
            EmgFftFilter f = new EmgFftFilter(NumSamps);
            f.After_Data_Acquistion(Rec,1);
            float[] Array = f.xp;
            FftArray = new float[500];
            System.arraycopy(Array, 0, FftArray, 0, Math.min(FftArray.length, Array.length));
        }
    }

    /**
     * Returns true if any cached result was recomputed. Range_Calculate runs first because
     * Window_Calculate reads the indices it stores.
     */
    boolean Range_CheckAndCalculate(EmgRecx Rec, int TestMode) {
        if (Running)
            return false;
        boolean Changed = false;
        Changed = Range_Calculate(Rec);
        if (TestMode == TestMode_Onset) {
            if (Onset_Calculate(Rec))
                Changed = true;
        } else if (TestMode == TestMode_Endur) {
            if (Window_Calculate(Rec))
                Changed = true;
        }
        return Changed;
    }

    /**
     * Type 0 gives this channel's RMS minus the partner's at sample i; any other type compares
     * each as a percent of its own applied MVIC. Example: 50 over an MVIC of 200 is 25 percent and
     * 30 over 100 is 30, giving -5. Index i must be valid for both recordings.
     */
    static float RngDiff_GetValue(int type, EmgTest Doc1, EmgRecx Rec1, EmgTest Doc2, EmgRecx Rec2, int i)
    {
        if (type==0)
            return Rec1.GetOneRms(i) - Rec2.GetOneRms(i);
        else {
            float v1 = Rec1.GetOneRms(i) * 100 / Doc1.GetApplyMvic(Rec1, Doc1.RmsThres);
            float v2 = Rec2.GetOneRms(i) * 100 / Doc2.GetApplyMvic(Rec2, Doc2.RmsThres);
            return v1 - v2;
        }
    }
    /**
     * Resolves the selection to an inclusive sample range and scans it once for sum, minimum and
     * maximum; ties keep the earliest index. In range mode the ends come from RangeX and RangeY,
     * otherwise the single selected point makes r1 equal r2. Since r2 is clamped to at least r1,
     * NumSamps is at least 1 and the average never divides by zero.
     */
    private boolean Range_Calculate(EmgRecx Rec) {
        if (m1Valid && m4Valid)
            return false;
        final boolean isImbalance;
        EmgRecx Rec2 = AViewIdex.This.mEmgRecs[Rec.mIndexInArray^1];
        EmgTest Doc2 = AViewIdex.This.mEmgTest[Rec.mIndexInArray^1];
        // Difference statistics are computed only in the Emgx mode when that view's mode value is
        // 3.
        if (AIdex.IsMode(AIdex.Emgx) && (Rec.mIndexInArray & 0) == 0)
            isImbalance = AViewIdex.This.mEmgx.mMode == 3;
        else
            isImbalance = false;
        double Sum;
        float One;
        int i, NumSamps;
        int r1, r2;
        synchronized (Rec.Dat_Sync) {
            final int PosMax = Math.max(0, Rec.Dat_Read - 1);
            final TS RefTs = RefTs();
            if (AIdex.mRangeMode) {
                RngStats_Smp1 = Rec.TimeToData(TS.Range_Decode(RefTs.RangeX, Rec.TotalSeconds()));
                RngStats_Smp2 = Rec.TimeToData(TS.Range_Decode(RefTs.RangeY, Rec.TotalSeconds()));
            } else {
                RngStats_Smp1 = Math.round(Rec.TimeToData(TS.Range_Decode(RefTs.Select, Rec.TotalSeconds())));
                RngStats_Smp2 = RngStats_Smp1;
            }
            r1 = Utils.ConstrainI(0, PosMax, Math.round(RngStats_Smp1));
            r2 = Utils.ConstrainI(r1, PosMax, Math.round(RngStats_Smp2));
            RngStats_Idx1 = r1;
            RngStats_Idx2 = r2;
            NumSamps = (r2 - r1 + 1);
            int MaxMark, MinMark;
            int MaxIndex;
            MaxMark = MinMark = MaxIndex = r1;
            // Seeding the minimum and maximum with the first sample means a flat range reports r1
            // for both.
            One = RngStats_Min = RngStats_Max = Rec.GetOneRms(r1);
            for (Sum = 0, i = r1; i <= r2; i++) {
                One = Rec.GetOneRms(i);
                Sum += One;
                if (One > RngStats_Max) {
                    RngStats_Max = One;
                    MaxMark = MaxIndex = i;
                }
                if (One < RngStats_Min) {
                    RngStats_Min = One;
                    MinMark = i;
                }
            }
            RngStats_MaxSmp = MaxMark;
            RngStats_MinSmp = MinMark;
            RngStats_Avr = (float) (Sum / NumSamps);
            // First sample at or above the average before the peak, and at or below it after the peak
            for (i = r1; i <= MaxIndex; i++) {
                if (Rec.GetOneRms(i) >= RngStats_Avr)
                    break;
            }
            // This loop always stops by MaxIndex at the latest, since the peak is at least the
            // average.
            RngStats_Avr1Smp = i;
            for (i = MaxIndex; i <= r2; i++) {
                if (Rec.GetOneRms(i) <= RngStats_Avr)
                    break;
            }
            // If no sample after the peak is at or below the average, the loop runs past the end
            // and leaves r2 + 1 here.
            RngStats_Avr2Smp = i;
            m1.VarMean = m3.VarMean = m4.VarMean = RngStats_Avr;
            m1.VarMin = m3.VarMin = m4.VarMin = RngStats_Min;
            m1.VarMax = m3.VarMax = m4.VarMax = RngStats_Max;
            // After the scan, One holds the value at r2, which is shown as the last-sample
            // reading.
            m1.VarOne = m3.VarOne = m4.VarOne = One;
            if (isImbalance) {
                // The difference range is limited to the samples both recordings have, and its
                // start is raised to at least 500 when that many exist. Example: 3000 and 2000
                // samples give bounds 500 to 1999.
                int i1 = Rec.Dat_Read - 1;
                int i2 = Rec2.Dat_Read - 1;
                int MaxIndex1 = Math.min(Math.max(0, i1),  Math.max(0, i2));
                r1 = Utils.ConstrainI(Math.min(MaxIndex1, 500), MaxIndex1, Math.round(RngStats_Smp1));
                r2 = Utils.ConstrainI(r1, MaxIndex1, Math.round(RngStats_Smp2));
                NumSamps = (r2 - r1 + 1);
                // type 0: difference in RMS, type 1: difference in percent of MVIC
                for(int type = 0; type < 2; type++) {
                    RangeAvrMaxMin stat = type==0?RngDiffV:RngDiffP;
                    int MaxMark1, MinMark1;
                    int MaxIndex2;
                    MaxMark1 = MinMark1 = MaxIndex2 = r1;
                    // Same scan as the main statistics, applied to difference values and
                    // recomputing each value on every pass.
                    One = stat.Min = stat.Max = RngDiff_GetValue(type, this, Rec, Doc2, Rec2, r1);
                    for (Sum = 0, i = r1; i <= r2; i++) {
                        One = RngDiff_GetValue(type, this, Rec, Doc2, Rec2, i);
                        Sum += One;
                        if (One > stat.Max) {
                            stat.Max = One;
                            MaxMark1 = MaxIndex2 = i;
                        }
                        if (One < stat.Min) {
                            stat.Min = One;
                            MinMark1 = i;
                        }
                    }
                    stat.MaxSmp = MaxMark1;
                    stat.MinSmp = MinMark1;
                    stat.Avr = (float) (Sum / NumSamps);
                    for (i = r1; i <= MaxIndex2; i++) {
                        if (RngDiff_GetValue(type, this, Rec, Doc2, Rec2, i) >= stat.Avr)
                            break;
                    }
                    stat.Avr1Smp = i;
                    for (i = MaxIndex2; i <= r2; i++) {
                        if (RngDiff_GetValue(type, this, Rec, Doc2, Rec2, i) <= stat.Avr)
                            break;
                    }
                    stat.Avr2Smp = i;
                    // The difference at r2 is kept for display.
                    if (type == 0)
                        imbalanceOneValue = One;
                    else
                        imbalanceOneRatio = One;
                }
            }
            // A new range invalidates the FFT result, so Fft_Calculate must run again.
            FftArray = null;
            m4Valid = m1Valid = true;
            return true;
        }
    }

    /**
     * Display holders: Reset zeroes computed values, and uiValidate rebuilds each label whose
     * Check fails and returns true if any text changed. Only M4Class uses ThresRef.
     */
    static abstract class MXClass {
        abstract void Reset();
        abstract boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef);
    }

    static class M1Class extends MXClass {
        float VarMean;
        float VarMax;
        float VarMin;
        float VarOne;
        final AUiValue uVarMean = new AUiValue();
        final AUiValue uVarMax = new AUiValue();
        final AUiValue uVarMin = new AUiValue();
        final AUiValue uVarOne = new AUiValue();
        final AUiValue uRangeX = new AUiValue();
        final AUiValue uRangeY = new AUiValue();

        /**
         * In range mode, shows both range ends in seconds; otherwise shows the selected point and
         * checks -1 for the second label, which is displayed as a dash.
         */
        boolean uiValidateRanges(TS RefTs, float TotalSeconds) {
            boolean Updated = false;
            if (AIdex.mRangeMode) {
                float RangeX = TS.Range_Decode(RefTs.RangeX, TotalSeconds);
                float RangeY = TS.Range_Decode(RefTs.RangeY, TotalSeconds);
                if (!uRangeX.Check(RangeX)) {
                    uRangeX.Text(String.format("%.1f s", RangeX));
                    Updated = true;
                }
                if (!uRangeY.Check(RangeY)) {
                    uRangeY.Text(String.format("%.1f s", RangeY));
                    Updated = true;
                }
            } else {
                float RangeX = TS.Range_Decode(RefTs.Select, TotalSeconds);
                if (!uRangeX.Check(RangeX)) {
                    uRangeX.Text(String.format("%.1f s", RangeX));
                    Updated = true;
                }
                if (!uRangeY.Check(-1)) {
                    uRangeY.Text("- s");
                    Updated = true;
                }
            }
            return Updated;
        }
        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = false;
            if (!uVarMean.Check(VarMean)) {
                uVarMean.Text(String.format("%.1f \u33b6", VarMean));
                Updated = true;
            }
            if (!uVarMax.Check(VarMax)) {
                uVarMax.Text(String.format("%.1f \u33b6", VarMax));
                Updated = true;
            }
            if (!uVarMin.Check(VarMin)) {
                uVarMin.Text(String.format("%.1f \u33b6", VarMin));
                Updated = true;
            }
            if (!uVarOne.Check(VarOne)) {
                uVarOne.Text(String.format("%.1f \u33b6", VarOne));
                Updated = true;
            }
            if (uiValidateRanges(RefTs, TotalSeconds))
                Updated = true;
            return Updated;
        }
        @Override
        void Reset() {
            VarMean = VarMax = VarMin = VarOne = 0;
        }
    }

    /**
     * Onset results indexed by SD multiple 1 to 5, with CfgSd choosing which multiple is shown.
     * Ons_Mark and CfgSd are not cleared by Reset and are persisted in the .met file.
     */
    static class M2Class extends MXClass {
        static final int Ons_SdMulMin = 1;
        static final int Ons_SdMulMax = 5;
        static final int Ons_SdMulNum = Ons_SdMulMax - Ons_SdMulMin + 1;
        int Ons_Mark;
        int CfgSd = Ons_SdMulMin;
        float VarRefMean;
        float VarRefSd;
        float VarStmTime;
        final float[] VarRacTimes = new float[Ons_SdMulMax + 1];
        final int[] Ons_OnsMarks = new int[Ons_SdMulMax + 1];
        int Ons_ActMark;

        final AUiValue uCfgSd = new AUiValue();
        final AUiValue uVarRef = new AUiValue();
        final AUiValue uVarStmTime = new AUiValue();
        final AUiValue uVarDtc = new AUiValue();
        final AUiValue uVarRacTime = new AUiValue();

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = false;
            if (!uCfgSd.Check(CfgSd)) {
                uCfgSd.Text(String.valueOf(CfgSd));
                Updated = true;
            }
            // Mean times 1000 plus SD combines both values into one check key, so a change in
            // either refreshes the label.
            if (!uVarRef.Check(VarRefMean * 1000 + VarRefSd)) {
                uVarRef.Text(String.format("%.1f \u00b1 %.1f \u33b6", VarRefMean, VarRefSd));
                Updated = true;
            }
            if (!uVarStmTime.Check(VarStmTime)) {
                uVarStmTime.Text(String.format("%.1f s", VarStmTime));
                Updated = true;
            }
            if (!uVarDtc.Check(VarRefMean * 1000 + VarRefSd * CfgSd)) {
                uVarDtc.Text(String.format("%.1f + %.1f \u33b6", VarRefMean, VarRefSd * CfgSd));
                Updated = true;
            }
            // CfgSd indexes VarRacTimes, so it must stay between 0 and Ons_SdMulMax.
            if (!uVarRacTime.Check(VarRacTimes[CfgSd])) {
                uVarRacTime.Text(String.format("%.1f s", VarRacTimes[CfgSd]));
                Updated = true;
            }
            return Updated;
        }

        @Override
        void Reset() {
            VarStmTime = VarRefSd = 0;
            Arrays.fill(VarRacTimes, 0);
            VarRefSd = VarRefMean = 0;
            Arrays.fill(Ons_OnsMarks, 0);
            Ons_ActMark = 0;
        }
    }

    /**
     * Range statistics plus the five fall-off times from Window_Calculate, each with its own
     * label.
     */
    static class M3Class extends M1Class {
        final float[] VarPercents = new float[Win_NumRatios];
        final AUiValue[] uVarPercents = new AUiValue[]{
                new AUiValue(),
                new AUiValue(),
                new AUiValue(),
                new AUiValue(),
                new AUiValue()
        };

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = super.uiValidate(RefTs, TotalSeconds, ThresRef);
            for (int i = 0; i < VarPercents.length; i++) {
                if (!uVarPercents[i].Check(VarPercents[i])) {
                    uVarPercents[i].Text(String.format("%.1f s", VarPercents[i]));
                    Updated = true;
                }
            }
            return Updated;
        }

        @Override
        void Reset() {
            super.Reset();
            Arrays.fill(VarPercents, 0.0f);
        }
    }

    /**
     * Shows each statistic in RMS and as a percent of the applied MVIC. The MVIC is ThresRef if at
     * least 1, otherwise the range maximum floored at 1, unlike GetApplyMvic, which falls back to
     * the recording's Rms_Max. Example: VarMean 40 with ThresRef 200 shows 20 percent.
     */
    static class M4Class extends M1Class {
        final AUiValue uiCfgMvic = new AUiValue();

        @Override
        boolean uiValidate(TS RefTs, float TotalSeconds, float ThresRef) {
            boolean Updated = false;
            float ApplyMvic;
            if (ThresRef >= 1)
                ApplyMvic = ThresRef;
            else
                ApplyMvic = Math.max(1, VarMax);
            float InvApplyMvic = 1.0f / ApplyMvic;
            // Check keys are ratios to the MVIC, so a changed MVIC also refreshes the labels. The
            // maximum checks a pair instead, because its ratio stays 1 whenever it is itself the
            // MVIC.
            if (!uVarMean.Check(VarMean * InvApplyMvic)) {
                uVarMean.Text(String.format("%.1f \u33b6\n%.1f %%", VarMean, VarMean * 100.0f / ApplyMvic));
                Updated = true;
            }
            if (!uVarMax.Check(Arrays.asList(VarMax, ApplyMvic))) {
                uVarMax.Text(String.format("%.1f \u33b6\n%.1f %%", VarMax, VarMax * 100.0f / ApplyMvic));
                Updated = true;
            }
            if (!uVarMin.Check(VarMin * InvApplyMvic)) {
                uVarMin.Text(String.format("%.1f \u33b6\n%.1f %%", VarMin, VarMin * 100.0f / ApplyMvic));
                Updated = true;
            }
            if (!uVarOne.Check(VarOne * InvApplyMvic)) {
                uVarOne.Text(String.format("%.1f \u33b6\n%.1f %%", VarOne, VarOne * 100.0f / ApplyMvic));
                Updated = true;
            }
            if (uiValidateRanges(RefTs, TotalSeconds))
                Updated = true;
            if (!uiCfgMvic.Check(ApplyMvic)) {
                uiCfgMvic.Text(String.format("%.1f \u33b6", ApplyMvic));
                Updated = true;
            }
            return Updated;
        }
    }
}
