/*
 * Records two-sensor samples for one device channel. Update drains the device's sample queue and
 * subtracts the CalValue offsets. It clamps each reading to 0..400, adds the sum and difference,
 * and appends each four-value row to PoolBuf. Save writes the params, sampling interval, offsets
 * and all pooled rows as a text ".dat" file, and Load reads that same layout back. Reset, Load,
 * Save and Update all synchronize on PoolBuf before touching the pool.
 */
package com.symeren.rel4dmt_ide;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class Pu2Recx extends ARecx {
    final static String XpPuxUnitStrKey = "PuxUnitStr";
    final static String XpPu2TestModeKey = "Pu2TestMode";

    /**
     * Prefers the saved unit string; otherwise it uses the connected device's unit, falling back
     * to "㎜Hg" when there is no device or no unit text.
     */
    String UnitStr() {
        String SavedUnitStr = GetXpString(XpPuxUnitStrKey);
        if (!Utils.IsNullOrEmpty(SavedUnitStr))
            return SavedUnitStr;
        return ConnectedUnitStr();
    }

    String ConnectedUnitStr() {
        Pux_Dev Dev = (Pux_Dev) mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        return (Dev == null || Utils.IsNullOrEmpty(Dev.UnitText)) ? "㎜Hg" : Dev.UnitText;
    }

    //--存盘处理所需
    final static int NumSensors = 2;
    /**
     * Each row holds sensor 0, sensor 1, their sum and their difference.
     */
    final static int NumValues = NumSensors + 2;
    final static int StdDps = 4;
    final static float StdCps = 0.25F;

    final static int PoolMinutes = 10;
    /**
     * 36000 × max(10, 4) gives 360000 rows.
     */
    final static int PoolCap = 36000 * Math.max(PoolMinutes, StdDps);
    int SamplingMs = 250;//--存盘用

    /**
     * 72000 rows, the amount dropped from the front when the pool fills.
     */
    final static int PoolCut = PoolCap / 5;
    int PoolLen;

    final float[] NowValue = new float[NumValues];
    final float[] CalValue = new float[NumSensors];
    final float[] PoolBuf = new float[PoolCap * NumValues];

    @Override
    long TotalSamples() {
        return PoolLen;
    }

    /**
     * For readings 30 and 12, this stores 42 and 18.
     */
    static void CalcSumDif(float[] Buf, int Pos) {
        Buf[Pos + 2] = Buf[Pos + 0] + Buf[Pos + 1];
        Buf[Pos + 3] = Buf[Pos + 0] - Buf[Pos + 1];
    }
    //--存盘处理所需~~

    void Load(String Name) {
        File OutFile = ADocx.GetUserFile(Name);
        BufferedReader ir = null;
        try {
            int NumParse;
            String Line;
            synchronized (PoolBuf) {
                ir = new BufferedReader(new FileReader(OutFile));
                PoolLen = 0;
                for (int iLine = 0; ; iLine++) {
                    Line = ir.readLine();
                    if (Line == null) break;
                    Line = Line.trim();
                    if (iLine == 0) {
                        ImportParams(Line);
                        // max turns an unset test mode of -1 into 0.
                        AIdex.PuxTypes[mIndexInArray] = Math.max(0, GetXpInt(XpPu2TestModeKey, -1));
                        TLog.i("Pu2.Channel = " + mChannel);
                    } else if (iLine == 1) {
                        SamplingMs = Integer.parseInt(Line);
                        TLog.i("Pu2.SamplingMs = " + SamplingMs);
                    } else {
                        // Values are split on single spaces; any beyond NumSensors are ignored.
                        String[] Values = Line.split("\\ ");
                        NumParse = Math.min(NumSensors, Values.length);
                        if (iLine == 2) {
                            for (int i = 0; i < NumParse; i++) {
                                CalValue[i] = Float.parseFloat(Values[i].trim());
                            }
                            TLog.i("Pu2.CalValue = " + Arrays.toString(CalValue));
                        } else if (PoolLen < PoolCap) {
                            for (int i = 0; i < NumParse; i++) {
                                PoolBuf[PoolLen * NumValues + i] = Float.parseFloat(Values[i].trim());
                            }
                            Pu2Recx.CalcSumDif(PoolBuf, PoolLen * NumValues);
                            PoolLen++;
                        }
                    }
                }
                ir.close();
                ir = null;
                // NowValue takes the first stored row.
                System.arraycopy(PoolBuf, 0, NowValue, 0, NumValues);
                UpdateDpsInner(mSeconds);
            }
        } catch (Exception x) {
            TLog.logException(x);
        } finally {
            Utils.ForceClose(ir);
        }
    }

    Pu2Recx(MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs) {
        super(_Activity, 3, _IndexInArray, _MatchingDocs);

        // Test mode is forced to 1 only when not an Idex build and PriMod is 3; an unset -1 is
        // then replaced by 0.
        if (!Config.IdexBuild && AIdex.PriMod == 3)
            PutXpVal(XpPu2TestModeKey, 1);//--强行PUL
        if (GetXpInt(XpPu2TestModeKey, -1) < 0)//--消除没设值时-1
            PutXpVal(XpPu2TestModeKey, 0);

        Reset();
    }

    /**
     * Locale.US guarantees a decimal point, so Load's Float.parseFloat can read the output;
     * 3.14159 becomes "3.14".
     */
    private static String _Save_GenLine(float[] Values, int Pos, int Len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Len; i++) {
            float Val = Values[Pos + i];
            sb.append(String.format(Locale.US, "%.2f", Val));
            if (i < Len - 1) {
                sb.append(' ');
            }
        }
        sb.append("\r\n");
        return sb.toString();
    }

    /**
     * The prefix is returned even if writing fails, so the caller still writes its ".met" file
     * under it.
     */
    String Save(int AppMode, int AppKey, long AppStartMs) {
        String NamePrefix = ADocx.GetDevSavePrefix(3, AppMode, AppKey, AppStartMs, mChannel);
        File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(OutFile, false));
            os.write(String.format("%s\r\n", ExportParams()).getBytes());
            os.write(String.format("%d\r\n", SamplingMs).getBytes());
            os.write(Pu2Recx._Save_GenLine(CalValue, 0, NumSensors).getBytes());
            synchronized (PoolBuf) {
                for (int i = 0; i < PoolLen; i++) {
                    os.write(Pu2Recx._Save_GenLine(PoolBuf, i * NumValues, NumValues).getBytes());
                }
            }
            os.flush();
        } catch (Exception x) {
            String emsg = TLog.logException(x);
            AToast.Show(NamePrefix + ".dat save error:\r\n" + emsg);
        } finally {
            Utils.ForceClose(os);
        }
        return NamePrefix;
    }

    void Reset() {
        synchronized (PoolBuf) {
            Arrays.fill(NowValue, 0);
            Arrays.fill(PoolBuf, 0);
            PoolLen = 0;
        }
    }

    @Override
    void Start() {
        //--队列先清
        Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        // Stale queued samples are dropped so recording starts with fresh data.
        if (_Dev != null) _Dev.ClearQueue();

        Reset();
        // The interval goes back to its 250 ms default for each new recording.
        SamplingMs = 250;
        PutXpVal(XpPuxUnitStrKey, ConnectedUnitStr());
        PutXpVal(XpPu2TestModeKey, AIdex.IsPuxTypePul(mIndexInArray) ? 1 : 0);

        super.Start();
    }

    /**
     * With offset 5 and raw 12, NowValue is 7, so the offset becomes 12 and the next raw 12 reads
     * 0.
     */
    void Calibrate() {
        // NowValue already has CalValue subtracted, so the reading is added to the offset.
        for (int S = 0; S < NumSensors; S++)
            CalValue[S] += NowValue[S];
    }

    boolean NewSample;

    /**
     * Returns true when at least one queued sample was stored; NewSample carries the same result
     * for Pu2Exe2.Update.
     */
    boolean Update(Pux_Dev Pux) {
        int NumProcessed;

        NewSample = false;

        //--NoDevice 测试用

        if (Config.NoDevice && Pux != null) {
            // Without a device, both values random-walk by up to ±5 within 0..400 in Pux.Values
            // rather than the queue.
            for (int S = 0; S < NumSensors; S++) {
                Pux.Values[S] += Math.random() * 10 - 5;
                if (Pux.Values[S] < 0)
                    Pux.Values[S] = 0;
                else if (Pux.Values[S] > 400)
                    Pux.Values[S] = 400;//--注意维护处理范围上限
            }

            Pu2Recx.CalcSumDif(Pux.Values, 0);
        }

        //--采样刷新

        NumProcessed = 0;
        while (mRunning && Pux != null && Pux.AllValuesQueue.Size() > 0) {
            synchronized (Pux.AllValuesQueue) {
                float[] _Values = (float[]) Pux.AllValuesQueue.Pop();
                if (_Values == null) break;

                // The sample is copied out while holding the queue lock.
                Utils.FloatArrays_Copy(_Values, NowValue);
            }

            for (int S = 0; S < NumSensors; S++) {
                NowValue[S] -= CalValue[S];
                NowValue[S] = Utils.ConstrainF(0, 400, NowValue[S]);//--注意维护处理范围上限
            }

            Pu2Recx.CalcSumDif(NowValue, 0);

            synchronized (PoolBuf) {
                // When the next row would reach capacity, the oldest PoolCut rows are dropped and
                // the rest shifted down; at 359999 rows PoolLen becomes 287999 before appending.
                if (PoolLen + 1 >= PoolCap) {
                    PoolLen -= PoolCut;
                    System.arraycopy(PoolBuf, PoolCut * NumValues, PoolBuf, 0, PoolLen * NumValues);
                }
                System.arraycopy(NowValue, 0, PoolBuf, PoolLen * NumValues, NumValues);
                PoolLen++;
            }

            NewSample = true;
            NumProcessed++;
            // Seconds are rows times the interval, so 2400 rows at 250 ms gives 600 s.
            TLog.v("PU2 Num=" + PoolLen + ", Secs=" + (PoolLen * (SamplingMs / 1000.0F)));
        }

        return NumProcessed > 0;
    }
}
