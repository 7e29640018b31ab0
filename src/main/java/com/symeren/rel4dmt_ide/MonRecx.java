/*
 * Records one monitor channel's orientation stream into three parallel float pools: raw sensor
 * angles, calibrated angles, and private angles. Each sample takes three consecutive floats, and
 * all pool access is guarded by DataLock. Update drains the device's Euler queue, derives axis
 * vectors, recalibrates when the running state changes, and appends samples; GetSafeDataAt reads
 * them back with interpolation. Save and Load use a text format of a parameter line, a time line,
 * a CalTrf line, a NulOri line, then six values per sample. Ia2_CalculateAvailable pairs this pool
 * with a partner channel's pool, lined up by DataTick, and fills PoolInc.
 */
package com.symeren.rel4dmt_ide;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

class MonRecx extends ARecx {
    final static int GetDataType_Sen = 0;
    final static int GetDataType_Cal = 1;
    final static int GetDataType_Pra = 2;

    /**
     * Standard samples per second; StdCps is the matching seconds per sample, 1000 / 25 / 1000 =
     * 0.04.
     */
    final static int StdDps = 25;
    final static float StdCps = 1000.0f / StdDps / 1000.0f;

    /**
     * Indices into PivotNames.
     */
    final static int PivotFlxP = 0;
    final static int PivotAbdR = 1;
    final static int PivotInrY = 2;
    final static int PivotInvY = 3;
    final static int PivotLatR = 4;
    final static int PivotSupY = 5;

    /**
     * Indices into JointNames.
     */
    final static int JointNeck = 0;
    final static int JointWaist = 1;
    final static int JointShoul = 2;
    final static int JointElbow = 3;
    final static int JointWrist = 4;
    final static int JointHip = 5;
    final static int JointKnee = 6;
    final static int JointAnkle = 7;

    final static String[] JointNames = new String[]{ "Neck","Waist",
            "Shoulder", "Elbow", "Wrist", "Hip", "Knee", "Ankle" };
    final static String [] PivotNames = new String[]{
            "flexion-extension", "abduction-adduction", "in-rotation-ex-rotation",
            "inversion-eversion", "lateral bending", "supination-pronation" };

    /**
     * Guards the pools, the orientation arrays and the calibration state, which Update, Save,
     * GetSafeDataAt and the calibration methods share.
     */
    final Object DataLock = new Object();

    long BegMs, EndMs;
    final float[] SenOri = new float[3]; // sensor orientation (yaw pitch roll)
    /**
     * Six unit axis vectors indexed by XP..ZN, rebuilt from SenOri on each processed sample;
     * Calibrate reads their Z components.
     */
    final float[][] SenDir = new float[6][3];
    final float[] NulOri = new float[3]; // zero orientation taken at calibration
    final RotationCalibrator RotCal = new RotationCalibrator();
    /**
     * Three indices from XP..ZN into SenDir: [0] is the axis treated as up, and [1] and [2] are
     * the other two passed as vanishing points.
     */
    final int[] CalTrf = new int[3]; // see GetRotationMatrixFromVanishingPoints()
    final float[] CalOri = new float[3]; // calibrated orientation
    final float[][] CalDir = new float[6][3];
    final float[] CalPra = new float[3];
    final float[] UsrPra = new float[3];
    int DataTick; // device tick used to line up two monitors
    boolean LockCalibration;
    boolean UsrPraValid;

    /**
     * In floats: 3 * 25 * 36000 = 2,700,000, which is 900,000 samples or ten hours at 25 samples
     * per second. PoolTrim removes a fifth of that (180,000 samples), and PoolCapMin of 4,500
     * floats is one minute.
     */
    final static int PoolCap = 3 * Math.max(10, MonRecx.StdDps) * (60 * 60 * 10);
    final static int PoolTrim = MonRecx.PoolCap / 5;
    final static int PoolCapMin = 3 * Math.max(10, MonRecx.StdDps) * (60 * 1);
    /**
     * Counts floats rather than samples and stays a multiple of 3; the sample count is PoolLen /
     * 3.
     */
    int PoolLen;
    long PoolCutSum; // cumulative samples cut off from previous data
    long PoolLenSum; // cumulative samples recorded while running
    /**
     * PoolSen, PoolCal and PoolPra always have the same length and share PoolLen as their fill
     * mark.
     */
    float[] PoolSen; // sensor euler angles (yaw pitch roll)
    float[] PoolCal; // calibrated angles (yaw pitch roll)
    float[] PoolPra; // angles contained user private offset
    /**
     * Holds one float per sample, so it is a third of the length of the other pools.
     */
    float[] PoolInc; // inclination angle difference (with another monitor)
                     // <<PoolIncSync>> consecutive set, unit in radians
    int PoolIncSync; // count of pool inc

    /**
     * PoolReset sets both to -1.
     */
    int Ia2_BaseIndexThis;
    int Ia2_BaseIndexThat;
    float Ia2_Azimuth;
    float Ia2_AzimuthReal;
    /**
     * Axis indices matching the row order of SenDir and CalDir, and the values stored in CalTrf.
     */
    final static int XP=0,YP=1,ZP=2,XN=3,YN=4,ZN=5;
    final float[] Ia2_Vec2InCoords1Base = new float[]{ 0,0,0 };
    final float[] Ia2_Vec2InCoords1 = new float[]{ 0,0,0 };
    final float[] Ia2_Vec2InCoords2 = new float[]{ 0,0,0 };

    /**
     * The running state of the previous processed sample; Update compares against it to detect
     * entering or leaving the running state.
     */
    private boolean WasRunning = true;
    private final float[] TmpMat = new float[16];
    private final float[] TmpOri = new float[3];
    private final float[] IncVec1 = new float[3];
    private final float[] IncVec2 = new float[3];
    private boolean MpuFlipped;


    /**
     * MpuFlipped must be assigned before Reset, because Reset calls Uncalibrate, which reads it to
     * pick the default axis mapping.
     */
    MonRecx(MainActivity _Activity, boolean MpuFlipped, int _IndexInArray, ADocx[] _MatchingDocs) {
        super(_Activity, 1, _IndexInArray, _MatchingDocs);
        this.MpuFlipped = MpuFlipped;
        Reset();
    }

    /**
     * @return Whether an inclination partner channel is configured
     */
    boolean PoolIncValid() {
        // The partner channel comes from the exported parameters; the -1 default means none.
        return GetXpInt("TestMonInclChnl", -1) >= 0;
    }

    @Override
    long TotalSamples() {
        // PoolLen holds three floats per sample.
        return PoolLen / 3;
    }

    /**
     * Estimate the dps number, snapped to either 10 or the standard dps.
     */
    int GetEstimatedDps() {
        // Guards against a zero or negative duration, for example right after Start, where BegMs
        // equals EndMs.
        if(BegMs >= EndMs) return MonRecx.StdDps;
        // 700 samples over 60 s gives 11.67, rounded to 12; |12-25| = 13 is greater than |12-10| =
        // 2, so 10 is returned. 1500 samples over 60 s gives 25, so StdDps is returned.
        int RobustDps = Math.round(PoolLen / 3 / ((EndMs - BegMs) / 1000.0f));
        return Math.abs(RobustDps - MonRecx.StdDps) > Math.abs(RobustDps - 10) ?
            10 : MonRecx.StdDps;
    }

    /**
     * Load data from file
     * @param Name user file name
     */
    void Load(String Name) {
        // Discards current data and reallocates minimum-size pools before parsing.
        PoolReset();
        File OutFile = ADocx.GetUserFile(Name);
        BufferedReader ir = null;
        try {
            ir = new BufferedReader(new FileReader(OutFile));
            String Line;
            String[] Values;
            int iLine = 0;

            LockCalibration = false;
            PoolLen = 0;
            while((Line = ir.readLine()) != null) {
                Line = Line.trim();
                if(iLine == 0) {
                    ImportParams(Line);

                    // If exactly one of this channel and the partner is at or above the
                    // real-channel count, the partner index is shifted across that boundary. With
                    // 4 real channels, this channel at 5 and a stored partner of 2, the partner
                    // becomes 6.
                    int Chnl = GetXpInt("TestMonInclChnl", -1);
                    if(Chnl >= 0) {
                        int NumRealChnls = AViewIdex.This.mConf.mNumChns[1];
                        boolean ThisIsVirtual = mChannel >= NumRealChnls;
                        boolean PartnerIsVirtual = Chnl >= NumRealChnls;
                        if(ThisIsVirtual != PartnerIsVirtual) {
                            Chnl += ThisIsVirtual ? NumRealChnls : -NumRealChnls;
                            PutXpVal("TestMonInclChnl", Chnl);
                        }
                    }
                    // Angles are stored as integers in thousandths, so 1571 reads back as 1.571.
                    for(int A=0; A<3; A++) {
                        int IntAngle = GetXpInt("DataMonUsrPra." + A, 0);
                        UsrPra[A] = IntAngle / 1000.0f;
                    }
                    // Normalizes the loaded angles in place and sets UsrPraValid.
                    SetUserPrivateAngles(UsrPra);
                    Ia2_Azimuth = GetXpInt("DataMonAzimuth", 0) / 1000.0f;
                    TLog.i("Mon.Channel = " + mChannel);
                } else if(iLine == 1) {
                    Values = Line.split(" ");
                    BegMs = Long.parseLong(Values[0].trim());
                    EndMs = Long.parseLong(Values[1].trim());
                    PoolLenSum = Long.parseLong(Values[2].trim());
                    TLog.i("Mon.BegMs = " + BegMs);
                    TLog.i("Mon.EndMs = " + EndMs);
                    TLog.i("Mon.PoolLenSum = " + PoolLenSum);
                } else if(iLine == 2) {
                    Values = Line.split(" ");
                    for(int i = 0; i < 3; i++) {
                        CalTrf[i] = Integer.parseInt(Values[i].trim());
                    }
                    TLog.i("Mon.CalTrf = " + Arrays.toString(CalTrf));
                } else if(iLine == 3) {
                    Values = Line.split(" ");
                    for(int i = 0; i < 3; i++) {
                        NulOri[i] = Float.parseFloat(Values[i].trim());
                    }
                    TLog.i("Mon.NulOri = " + Arrays.toString(NulOri));
                } else {
                    // Each later line holds three sensor angles and then three calibrated angles.
                    // PoolPra is not read from the file and keeps zeros.
                    Values = Line.split(" ");
                    // Lines beyond the cap are skipped. When PoolLen is close to PoolCap,
                    // PoolEnsureSpace can trim the front of the pools.
                    if(PoolLen < MonRecx.PoolCap) {
                        PoolEnsureSpace(3);
                        for(int i = 0, I = 0; i < 3; i++) {
                            PoolSen[PoolLen + i] = Float.parseFloat(Values[I++].trim());
                        }
                        for(int i = 0; i < 3; i++) {
                            PoolCal[PoolLen + i] = Float.parseFloat(Values[3 + i].trim());
                        }
                        PoolLen += 3;
                    }
                }
                iLine++;
            }

            ir.close();
            ir = null;
            // Both values are in floats, so the difference is the amount of the recorded session
            // that is not in the file.
            PoolCutSum = PoolLenSum - PoolLen;

            final float[] Mat = TmpMat;
            MonUtils.GetRotationMatrixFromOrientation(NulOri[0], NulOri[1], NulOri[2], Mat);
            // Restores the calibration zero saved with the recording, so RotCal uses the same
            // reference as when the data was taken.
            RotCal.UpdateZero(NulOri[0], NulOri[1], NulOri[2]);
            UpdateDpsInner(mSeconds);
        } catch(Exception e) {
            // On a parse or read error the samples parsed so far stay in the pools.
            TLog.logException(e);
        } finally {
            Utils.ForceClose(ir);
        }
    }

    /**
     * Writes the format Load parses, to a file named by GetDevSavePrefix plus ".dat".
     */
    String Save(int AppMode, int AppKey, long AppStartMs) {
        String NamePrefix = ADocx.GetDevSavePrefix(
            1, AppMode, AppKey, AppStartMs, mChannel);
        File OutFile = ADocx.GetUserFile(NamePrefix + ".dat");
        byte[] StrBuf;
        BufferedOutputStream os = null;

        try {
            os = new BufferedOutputStream(new FileOutputStream(OutFile, false));
            // Stored in thousandths and rounded, so 1.5708 becomes 1571; Load divides by 1000.
            PutXpVal("DataMonAzimuth", Math.round(Ia2_Azimuth * 1000));
            for(int A=0; A<3; A++) {
                int IntAngle = Math.round(UsrPra[A] * 1000);
                PutXpVal("DataMonUsrPra." + A, IntAngle);
            }
            os.write(String.format("%s\r\n", ExportParams()).getBytes());
            // If Stop was never called after Start, BegMs equals EndMs and the current time is
            // written as the end.
            os.write(String.format("%d %d %d\r\n", BegMs,
                BegMs == EndMs ? System.currentTimeMillis() : EndMs,
                PoolLenSum).getBytes());
            os.write(String.format("%d %d %d\r\n", CalTrf[0], CalTrf[1], CalTrf[2]).getBytes());
            // Locale.US keeps '.' as the decimal separator, which Float.parseFloat in Load needs;
            // values keep two decimals.
            os.write(String.format(Locale.US, "%.2f %.2f %.2f\r\n",
                NulOri[0], NulOri[1], NulOri[2]).getBytes());

            // Holding the lock keeps Update from growing or trimming the pools while samples are
            // written.
            synchronized(DataLock) {
                for(int i=0; i<PoolLen; i+=3) {
                    StrBuf = String.format(Locale.US, "%.2f %.2f %.2f %.2f %.2f %.2f\r\n",
                        PoolSen[i+0], PoolSen[i+1], PoolSen[i+2],
                        PoolCal[i+0], PoolCal[i+1], PoolCal[i+2]).getBytes();
                    os.write(StrBuf);
                }
            }

            os.flush();
        } catch(Exception e) {
            String emsg = TLog.logException(e);
            AToast.Show(NamePrefix + ".dat save error:\r\n" + emsg);
        } finally {
            Utils.ForceClose(os);
        }

        // Returns the prefix even when writing failed; the error is logged and shown.
        return NamePrefix;
    }

    /**
     * Allocates new minimum-size arrays instead of clearing the old ones, so memory grown in a
     * long session is released.
     */
    void PoolReset() {
        synchronized(DataLock) {
            DataTick = 0;
            PoolLen = 0;
            PoolCutSum = 0;
            PoolLenSum = 0;
            PoolSen = new float[MonRecx.PoolCapMin];
            PoolCal = new float[MonRecx.PoolCapMin];
            PoolPra = new float[MonRecx.PoolCapMin];
            PoolInc = new float[MonRecx.PoolCapMin / 3];
            PoolIncSync = 0;
            Ia2_BaseIndexThis = Ia2_BaseIndexThat = -1;
            // Restores the working azimuth to the last aligned value.
            Ia2_Azimuth = Ia2_AzimuthReal;
            Arrays.fill(Ia2_Vec2InCoords1Base, 0.0f);
            Arrays.fill(Ia2_Vec2InCoords1, 0.0f);
            Arrays.fill(Ia2_Vec2InCoords2, 0.0f);
        }
    }

    /**
     * Makes room for NumFloats plus three floats of headroom. The check runs only when the arrays
     * are full; it then either grows them or, at the cap, trims from the front.
     */
    void PoolEnsureSpace(final int NumFloats) {
        final int AddCap = NumFloats + 3;
        synchronized(DataLock) {
            if(PoolLen + AddCap > PoolSen.length) {
                // Trim path: drops the oldest PoolTrim floats (PoolTrim / 3 entries of PoolInc)
                // and records the drop in PoolCutSum.
                if (PoolLen + AddCap > PoolCap) {
                    int _Len = PoolLen;
                    PoolLen -= PoolTrim;
                    PoolCutSum += PoolTrim;
                    System.arraycopy(PoolSen, PoolTrim, PoolSen, 0, PoolLen);
                    System.arraycopy(PoolCal, PoolTrim, PoolCal, 0, PoolLen);
                    System.arraycopy(PoolPra, PoolTrim, PoolPra, 0, PoolLen);
                    System.arraycopy(PoolInc, PoolTrim / 3, PoolInc, 0, PoolLen / 3);
                    // Moves the resume point of the inclination computation back by the same
                    // number of samples, so it continues at the same sample.
                    PoolIncSync = Math.max(0, PoolIncSync - PoolTrim / 3);

                    TLog.e("MonPool: Data buffer compact (" +
                        _Len + " to " + PoolLen + ")");
                } else {
                    // Growth example: length 4500, PoolLen 4497, NumFloats 3 gives AddCap 6. The
                    // minimum is (4497+6+5)/3*3 = 4506, the automatic 1.5x is 6750, so the new
                    // capacity is 6750 and PoolInc becomes 2250. Both results are kept multiples
                    // of 3 and capped at PoolCap.
                    int MinRequiredCap = (PoolLen + AddCap + 5) / 3 * 3;
                    int AutomaticCap = (PoolSen.length * 3 / 2) / 3 * 3;
                    int CalculatedCap = Math.max(MinRequiredCap, AutomaticCap);
                    int XPoolCap = Math.min(MonRecx.PoolCap, CalculatedCap);
                    float[] __PoolSen = new float[XPoolCap];
                    System.arraycopy(PoolSen, 0, __PoolSen, 0, PoolLen);
                    PoolSen = __PoolSen;
                    float[] __PoolCal = new float[XPoolCap];
                    System.arraycopy(PoolCal, 0, __PoolCal, 0, PoolLen);
                    PoolCal = __PoolCal;
                    float[] __PoolPra = new float[XPoolCap];
                    System.arraycopy(PoolPra, 0, __PoolPra, 0, PoolLen);
                    PoolPra = __PoolPra;
                    float[] __PoolInc = new float[XPoolCap / 3];
                    System.arraycopy(PoolInc, 0, __PoolInc, 0, PoolLen / 3);
                    PoolInc = __PoolInc;
                }
            }
        }
    }

    /**
     * Returns a sample count that stops growing at PoolCap - PoolTrim floats (720,000 samples), so
     * positions stay in a fixed range once the pool is that full.
     */
    int GetSafeDataRange() {
        synchronized(DataLock) {
            return Math.min(PoolLen, MonRecx.PoolCap - MonRecx.PoolTrim) / 3;
        }
    }

    /**
     * DataPos is a sample position within 0..GetSafeDataRange(), counted back from the end onto
     * the real pool. With PoolLen 2,400,000, LenReal is 800,000 and LenVirt is 720,000; DataPos
     * 700,000.5 maps to FwdPos 780,000.5, IntPos 780,000 and Lerp 0.5. Below the cap the two
     * lengths match and FwdPos equals DataPos.
     */
    void GetSafeDataAt(final float DataPos, float[] Out, final int DataType) {
        synchronized(DataLock) {
            final int LenVirt = GetSafeDataRange(); // end data offset
            final int LenReal = PoolLen / 3; // end data offset

            float RevPos = LenVirt - DataPos; // position counted back from the end
            float FwdPos = LenReal - RevPos;
            if(FwdPos < 0) { Out[0] = Out[1] = Out[2] = 0; return; }

            int IntPos = (int) FwdPos;
            // Interpolation needs the next sample, so the last sample and anything past it return
            // zeros.
            if(IntPos >= LenReal - 1) { Out[0] = Out[1] = Out[2] = 0; return; }
            float Lerp = FwdPos - IntPos;
            // Fractions under 0.001 use the sample directly and skip reading the next one.
            boolean HasLerp = Math.abs(Lerp) >= 0.001f;
            int PoolIndexBase0 = (IntPos + 0) * 3;
            int PoolIndexBase1 = (IntPos + 1) * 3;

            if(DataType == GetDataType_Sen) {
                for(int A = 0; A < 3; A++) {
                    float v1 = PoolSen[PoolIndexBase0 + A];
                    if(HasLerp) {
                        float v2 = PoolSen[PoolIndexBase1 + A];
                        // The difference is normalized before scaling so the blend follows the
                        // wrapped angle difference; the sum is normalized again. The Cal and Pra
                        // branches below work the same way on their pools.
                        v1 = (float) PhyMath.NormalizeRads(v1 + (float) PhyMath.NormalizeRads(v2 - v1) * Lerp);
                    }
                    Out[A] = v1;
                }
            } else if(DataType == GetDataType_Cal) {
                for(int A = 0; A < 3; A++) {
                    float v1 = PoolCal[PoolIndexBase0 + A];
                    if(HasLerp) {
                        float v2 = PoolCal[PoolIndexBase1 + A];
                        v1 = (float) PhyMath.NormalizeRads(v1 + (float) PhyMath.NormalizeRads(v2 - v1) * Lerp);
                    }
                    Out[A] = v1;
                }
            } else if(DataType == GetDataType_Pra) {
                for(int A = 0; A < 3; A++) {
                    float v1 = PoolPra[PoolIndexBase0 + A];
                    if(HasLerp) {
                        float v2 = PoolPra[PoolIndexBase1 + A];
                        v1 = (float) PhyMath.NormalizeRads(v1 + (float) PhyMath.NormalizeRads(v2 - v1) * Lerp);
                    }
                    Out[A] = v1;
                }
            }
        }
    }

    @Override
    void Start() {
        // Drops queued samples from before the start so they are not recorded.
        Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if(_Dev != null) _Dev.ClearQueue();
        PoolReset();
        // With BegMs equal to EndMs, GetEstimatedDps returns StdDps and Save writes the current
        // time until Stop sets EndMs.
        BegMs = EndMs = System.currentTimeMillis();
        PoolIncSync = 0;
        // Every start is an entry into the running state, even when no sample came in while stopped.
        synchronized(DataLock) { WasRunning = false; }
        // Setting WasRunning to false makes the first running sample in Update call Calibrate,
        // unless calibration is locked.
        super.Start();
    }

    @Override
    void Stop() {
        super.Stop();
        // Marks the end of the recorded span used for the dps estimate and the saved time line.
        EndMs = System.currentTimeMillis();
    }

    /**
     * Clears calibration, the user offsets, the zero orientation and all orientation arrays, then
     * reallocates the pools, all under one lock.
     */
    void Reset() {
        synchronized(DataLock) {
            LockCalibration = false;
            Uncalibrate();
            Utils.FloatArrays_Fill(NulOri, 0.0f);
            Utils.FloatArrays_Fill(UsrPra, 0.0f);
            SetUserPrivateAngles(UsrPra);
            Utils.FloatArrays_Fill(SenOri, 0.0f);
            Utils.FloatArrays_Fill(SenDir, 0.0f);
            Utils.FloatArrays_Fill(CalOri, 0.0f);
            Utils.FloatArrays_Fill(CalDir, 0.0f);
            PoolReset();
        }
    }

    static boolean IsMpuFlipped(final MainActivity mActivity) {
        // MPU flipped is no longer used
        if(mActivity.mExecutor.Mon_UseMobile) return false;
        return false;
    }

    /**
     * Uses the current SenDir, so it needs at least one processed sample. The sensor axis pointing
     * most upward becomes the reference up axis, and its orientation becomes the new zero in
     * NulOri and RotCal. WithLock true stops Update from recalibrating on later running-state
     * changes.
     */
    void Calibrate(boolean WithLock) {
        synchronized(DataLock) {
            final int[] TRF = CalTrf;
            final float[] Mat = TmpMat;

            { // find the axis pointing highest along Z
                int HighestAxis = 0;
                // Starting at -1, the first axis with a Z component above -1 wins; later axes must
                // be strictly higher. With the sensor's negative Y axis pointing up, YN is chosen.
                float HighestZ = -1;
                for(int VecA=0; VecA < 6; VecA++) {
                    float Z = SenDir[VecA][2];
                    if(Z > HighestZ) {
                        HighestAxis = VecA;
                        HighestZ = Z;
                    }
                }
                TRF[0] = HighestAxis;
            }

            // pick the other two axes from that one
            switch(TRF[0]) {
                // Each up axis has a fixed pair of companion axes; for example XP up without
                // flipping gives YP and ZP, and ZP up gives XP and YP in either case.
                case XP:
                    if(!MpuFlipped) { TRF[1] = YP; TRF[2] = ZP; }
                    else { TRF[1] = YN; TRF[2] = ZN; }
                    break;
                case YP:
                    if(!MpuFlipped) { TRF[1] = XN; TRF[2] = ZP; }
                    else { TRF[1] = XP; TRF[2] = ZN; }
                    break;
                case ZP:
                    TRF[1] = XP; TRF[2] = YP;
                    break;
                case XN:
                    if(!MpuFlipped) { TRF[1] = YN; TRF[2] = ZP; }
                    else { TRF[1] = YP; TRF[2] = ZN; }
                    break;
                case YN:
                    if(!MpuFlipped) { TRF[1] = XP; TRF[2] = ZP; }
                    else { TRF[1] = XN; TRF[2] = ZN; }
                    break;
                case ZN:
                    TRF[1] = XN; TRF[2] = YP;
                    break;
            }

            // TmpMat holds 16 floats read with a stride of 4, the same layout GetPrivateAngles
            // reads.
            MonUtils.GetRotationMatrixFromVanishingPoints(4,
                SenDir[TRF[1]], SenDir[TRF[2]], SenDir[TRF[0]], Mat);
            MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);
            // The calibrated orientation at this moment becomes the stored zero, which Save writes
            // and Load restores.
            System.arraycopy(CalOri, 0, NulOri, 0, 3);
            RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);
            LockCalibration = WithLock;
        }
    }

    void Uncalibrate() {
        synchronized(DataLock) {
            final int[] TRF = CalTrf;
            // Default mapping, Z up with X and Y as the other two axes (or the negated variant
            // when flipped), so later samples pass through without reorientation.
            if(!MpuFlipped) { TRF[0] = ZP; TRF[1] = XP; TRF[2] = YP; }
            else { TRF[0] = ZN; TRF[1] = XN; TRF[2] = YP; }
            CalOri[0] = CalOri[1] = CalOri[2] = 0;
            RotCal.UpdateZero(CalOri[0], CalOri[1], CalOri[2]);
            LockCalibration = false;
        }
    }

    void SetUserPrivateAngles(final float[] NewPra) {
        synchronized (DataLock) {
            // UsrPraValid becomes true only if some component is at least 0.00001 in magnitude
            // after normalization. NewPra may be UsrPra itself, as in Load and Reset; each index
            // is read before it is written.
            UsrPraValid = false;
            for(int A = 0; A < 3; A++) {
                UsrPra[A] = (float) PhyMath.NormalizeRads(NewPra[A]);
                if (!UsrPraValid && Math.abs(UsrPra[A]) >= 0.00001f) UsrPraValid = true;
            }
        }
    }

    /**
     * TmpMat is not rebuilt here; it is read as the caller left it. In Update that is the matrix
     * just passed to RotCal.Calibrate, so the call order there matters. CalDir is refreshed from
     * it as well.
     */
    void GetPrivateAngles(final float [] OutPra, boolean WithUserPrivateAngles) {
        synchronized(DataLock) {
            float[] Mat = TmpMat;
            MonUtils.GenerateAxisVectors(Mat, 4, CalDir, 6);
            final boolean UseASinForPitchRoll = false;

            // Columns of the 4-stride matrix: the right axis at 0/4/8, forward at 1/5/9 and top at
            // 2/6/10.
            float Rgt_X = Mat[0];
            float Rgt_Y = Mat[4];
            float Rgt_Z = Mat[8];
            float Fwd_X = Mat[1];
            float Fwd_Y = Mat[5];
            float Fwd_Z = Mat[9];
            float Top_X = Mat[2];
            float Top_Y = Mat[6];
            float Top_Z = Mat[10];

            // A forward axis of (1,0,0) gives atan2(1,0) = π/2, which the yaw reversal below turns
            // into -π/2.
            OutPra[0] = (float) Math.atan2(Fwd_X, Fwd_Y); // fwd-XY swapped
            if (UseASinForPitchRoll) {
                OutPra[1] = (float) Math.asin(-Fwd_Z);
                OutPra[2] = (float) Math.asin(-Rgt_Z);
                if (Top_Z < 0) {
                    OutPra[1] = MonUtils.FlipRotation(OutPra[1]);
                    OutPra[2] = MonUtils.FlipRotation(OutPra[2]);
                }
            } else {
                // With top (0,0,1) and a level forward axis, pitch is atan2(0,1) = 0; the roll
                // uses the right axis in the same way.
                OutPra[1] = (float) Math.atan2(-Fwd_Z, Top_Z);
                OutPra[2] = (float) Math.atan2(-Rgt_Z, Top_Z);
            }

            { // reverse yaw direction
                OutPra[0] *= -1.0f;
            }

            { // reverse pitch direction
                OutPra[1] *= -1.0f;
            }

            // if apply private angles
            if(WithUserPrivateAngles && UsrPraValid) {
                // The offsets are subtracted only when UsrPraValid is set; the result is
                // normalized again.
                for(int A = 0; A < 3; A++) {
                    OutPra[A] = (float) PhyMath.NormalizeRads(OutPra[A] - UsrPra[A]);
                }
            }
        }
    }

    void Ia2_Align(float OriY) {
        // Update calls this on a running sample while the real azimuth is still 0, so that
        // sample's yaw becomes the reference. A value of exactly 0 counts as unset here and in
        // Ia2_CalculateAvailable.
        Ia2_AzimuthReal = OriY;
        Ia2_Azimuth = Ia2_AzimuthReal;
    }

    private float Ia2_CalibrateAzimuthYaw(float OriY) {
        // The result is not normalized: yaw 1.2 with azimuth 0.2 gives 1.0.
        float SensorRotation = -Ia2_Azimuth;
        return OriY + SensorRotation;
    }

    private void Ia2_CalculateAvailable() {
        // Each call resumes at PoolIncSync, so only pairs added since the last call are computed.
        if(!PoolIncValid()) return;
        int Chnl = GetXpInt("TestMonInclChnl", -1);
        MonRecx that = AViewIdex.This.mMonRecs[Chnl];
        // Both monitors must have an aligned, nonzero azimuth.
        if(Ia2_Azimuth == 0 || that.Ia2_Azimuth == 0) return;

        int ThisLength = PoolLen / 3;
        int ThatLength = that.PoolLen / 3;
        final float[] Mat = TmpMat;
        float[] VBase = Ia2_Vec2InCoords1Base;
        float[] VCurr = Ia2_Vec2InCoords1;
        float[] VTemp = Ia2_Vec2InCoords2;

        // Aligns the pools by tick. If this DataTick is 100 and the partner's is 103, this pool
        // starts at index 3 against partner index 0. In the reverse case this pool starts at 0
        // against partner index 3.
        int ThisBeginPos = Math.max(0, that.DataTick - DataTick);
        for(int i=PoolIncSync;; i++) {
            int ThisIndex = ThisBeginPos + i;
            int ThatIndex = (DataTick - that.DataTick) + ThisIndex;
            if(ThisIndex >= ThisLength || ThatIndex >= ThatLength) break;

            // Partner sensor angles are its raw yaw, pitch and roll; its own azimuth is removed
            // from the yaw before the matrix is built.
            float _Y = that.PoolSen[ThatIndex * 3 + 0];
            float _P = that.PoolSen[ThatIndex * 3 + 1];
            float _R = that.PoolSen[ThatIndex * 3 + 2];
            MonUtils.GetRotationMatrixFromOrientation(that.Ia2_CalibrateAzimuthYaw(_Y), _P, _R, Mat);
            // forward axis of the other monitor in world coordinates,
            // then transformed into this monitor's coordinates
            VTemp[0] = Mat[1]; VTemp[1] = Mat[5]; VTemp[2] = Mat[9];
            // The inverse of this monitor's rotation maps the partner's world-space vector into
            // this monitor's frame; the three products below apply its rows.
            _Y = PoolSen[ThisIndex * 3 + 0];
            _P = PoolSen[ThisIndex * 3 + 1];
            _R = PoolSen[ThisIndex * 3 + 2];
            MonUtils.GetInverseRotationMatrixFromOrientation(Ia2_CalibrateAzimuthYaw(_Y), _P, _R, Mat);
            VCurr[0] = Mat[0] * VTemp[0] + Mat[1] * VTemp[1] + Mat[2] * VTemp[2];
            VCurr[1] = Mat[4] * VTemp[0] + Mat[5] * VTemp[1] + Mat[6] * VTemp[2];
            VCurr[2] = Mat[8] * VTemp[0] + Mat[9] * VTemp[1] + Mat[10] * VTemp[2];

            // The first pair sets the base vector, so each later value is the angle moved relative
            // to where the partner pointed at the start.
            if(i == 0) System.arraycopy(VCurr, 0, VBase, 0, 3);
            double Dot = Vec3.DotD(VCurr, VBase); // dot product may exceed range of +1 ~ -1
            float ACos = (float) Math.acos(Dot);// vectors are normalized in general
            // For example, a Dot of 1.0000001 makes acos return NaN, which becomes 0; just below
            // -1 it becomes π.
            if(Float.isNaN(ACos)) ACos = (Dot < 0 ? (float)Math.PI : 0.0f);
            // PoolInc is indexed by pair count, not by ThisIndex; PoolIncSync becomes the next
            // pair to compute.
            PoolInc[i] = ACos;
            PoolIncSync = i + 1;

            TLog.i(String.format("Ia2: %.1f", ACos));
        }
    }

    /**
     * Update Calibrated, Private-angled data.
     * In walk mode, recompute the entry at WalkIndex from stored sensor data instead.
     */
    void Update(Mon_Dev Mon, boolean WalkMode, int WalkIndex) {
        PoolIncValid();

        // Without walk mode it drains the device's Euler queue, processing one sample per loop
        // pass. A sample is always written at PoolLen but PoolLen advances only while running, so
        // samples taken while stopped are overwritten by the next one. In walk mode one stored
        // sensor sample at WalkIndex is reprocessed and its calibrated and private entries are
        // overwritten.
        synchronized(DataLock) {
            boolean LogOriAngles = false;
            for(;;) {
                if(!WalkMode) {
                    if(Mon == null) break;
                    if(Mon.AllEulerQueue[0].Size() <= 0) break;
                    // Space is checked before the write at PoolLen, which also covers the slot
                    // reused while not running.
                    PoolEnsureSpace(3);
                }

                final boolean _Running = WalkMode || mRunning;
                if(WalkMode) {
                    System.arraycopy(PoolSen, WalkIndex * 3, SenOri, 0, 3);
                } else {
                    synchronized(Mon.AllEulerQueue) {
                        // Each entry holds at least four floats: yaw, pitch, roll, then the device
                        // tick at index 3.
                        float[] Euler = (float[]) Mon.AllEulerQueue[0].Pop();
                        if(Euler == null) break;
                        System.arraycopy(Euler, 0, PoolSen, PoolLen, 3);
                        System.arraycopy(Euler, 0, SenOri, 0, 3);
                        if(DataTick < 0) DataTick = Math.round(Euler[3]);
                    }
                }

                final int[] TRF = CalTrf;
                final float[] Mat = TmpMat;
                // Rebuilds SenDir from the raw angles before calibration, which reads its Z
                // components.
                MonUtils.GetRotationMatrixFromOrientation(SenOri[0], SenOri[1], SenOri[2], Mat);
                MonUtils.GenerateAxisVectors(Mat, 4, SenDir, 6);
                // Only live running samples set the azimuth reference; walk mode never does.
                if (mRunning && Ia2_AzimuthReal == 0) Ia2_Align(SenOri[0]);

                if(LogOriAngles) TLog.i(String.format("SenOri: %.1f %.1f %.1f",
                    SenOri[0], SenOri[1], SenOri[2]));

                // Recalibrates only on a running-state change, outside walk mode and when no lock
                // is set. Entering running calls Calibrate; leaving it restores the default
                // mapping.
                if(!LockCalibration) if(!WalkMode) if(_Running != WasRunning) {
                    if(_Running) Calibrate(false);
                    else Uncalibrate();
                }

                // calculate CalOri
                MonUtils.GetRotationMatrixFromVanishingPoints(4,
                    SenDir[TRF[1]], SenDir[TRF[2]], SenDir[TRF[0]], Mat);
                // CalOri is the sensor orientation re-expressed through the axis mapping in
                // CalTrf, then passed to RotCal.Calibrate with the same matrix.
                MonUtils.GetOrientationFromRotationMatrix(Mat, 4, CalOri);
                RotCal.Calibrate(CalOri, Mat);

                // Must follow RotCal.Calibrate, because GetPrivateAngles reads TmpMat as it is
                // left at this point.
                GetPrivateAngles(CalPra, true);
                if(LogOriAngles) TLog.i(String.format("CalOri: %.1f %.1f %.1f",
                    CalOri[0], CalOri[1], CalOri[2]));

                // store CalOri and CalPra
                final int OutPoolPos = WalkMode ? WalkIndex * 3 : PoolLen;
                // The calibrated and private results go to the same index as the sensor sample,
                // which keeps the three pools aligned.
                System.arraycopy(CalOri, 0, PoolCal, OutPoolPos, 3);
                System.arraycopy(CalPra, 0, PoolPra, OutPoolPos, 3);

                // Walk mode is one pass and leaves PoolLen, PoolLenSum and WasRunning unchanged.
                if(WalkMode) break;
                if(_Running) {
                    // PoolLenSum keeps counting across trims, while PoolLen drops by PoolTrim.
                    PoolLen += 3;
                    PoolLenSum += 3;
                }
                WasRunning = _Running;
            }

            // Runs once after the queue is drained, so pairs from this batch are computed
            // together, also in walk mode.
            Ia2_CalculateAvailable();
        }
    }

    @Override
    void OnLayoutLoadComplete() {
        // The partner channel's data may be available after the layout loads, so the pending
        // inclination pairs are computed here too.
        Ia2_CalculateAvailable();
    }
}
