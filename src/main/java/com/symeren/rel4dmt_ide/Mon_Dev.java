package com.symeren.rel4dmt_ide;

import android.os.SystemClock;

import java.io.InterruptedIOException;

/**
 * Device driver for a ROM (range of motion) sensor: one 9-axis unit (accelerometer, gyroscope,
 * magnetometer) per device. Over Bluetooth it exchanges hex-text commands in Pux_Dev's style;
 * replies start with '$' ("$0" acknowledges), data packets with '!'. Each sample is fused by the
 * orientation filter MyExecutor.Mon_AHRS_System selects, and about StdDps orientations a second go
 * to AllEulerQueue for MonRecx.
 */
class Mon_Dev extends Base_Dev {   // ---------------------------------------- class: Mon_Dev

    static final int NumSensor = MyExecutor.Mon_NumSensor;
    static final int EulerQueueSize = 256;
    /**
     * Queue entries are spaced 40 ms of device time apart, the 25 per second MonRecx records.
     */
    static final int EulerPeriodMs = 1000 / MonRecx.StdDps;
    /**
     * Magnetometer scale in µT per LSB (16-bit output, ±4912 µT).
     */
    static final float MagnScale = 0.15f;
    static final float MagnCalPreFilterCoeff = 0.5f;
    /**
     * Longest step a filter integrates at once, as CustomAHRS caps it.
     */
    static final int MaxStepMs = 200;

    /**
     * Commands are two lowercase hex digits; SET_CFG carries the four Mon_Cfg indices as two hex
     * digits each, e.g. "06_02050101".
     */
    static final String MON_HCMD_RTM_BEG    = String.format("%02x",  3);
    static final String MON_HCMD_RTM_END    = String.format("%02x",  4);
    static final String MON_HCMD_SET_CFG    = String.format("%02x",  6);
    static final String MON_HCMD_GET_CFG    = String.format("%02x",  7);
    static final String MON_HCMD_MAG_CAL    = String.format("%02x",  8);
    static final String Mon_BtCmdMagCal = MON_HCMD_MAG_CAL;

    /**
     * Data packet: '!', then 4-digit hex words: tick high, tick low (the device's sample counter
     * at the sampling rate, for the first sample), battery mV, sample count N, then N samples of
     * nine signed words: accelerometer, gyroscope, magnetometer, each x, y, z.
     */
    static final int PktHeadWords = 4;
    static final int SampleWords = 9;

    final Mon_Cfg Cfg = new Mon_Cfg();
    final MCal Cal = new MCal();
    final Mon_Dat Dat = new Mon_Dat();

    CustomAHRS[] AllAHRS_Custom = new CustomAHRS[NumSensor];
    MahonyAHRS[] AllAHRS_Mahony = new MahonyAHRS[NumSensor];
    MadgwickAHRS[] AllAHRS_Madgwick = new MadgwickAHRS[NumSensor];

    /**
     * Entries are float[4]: yaw, pitch, roll in radians in MonUtils' convention, then the device
     * tick. Producers and consumers lock the array itself.
     */
    final float[][][] AllEulerQueueBuffer = new float[NumSensor][EulerQueueSize][4];
    final ReuseRingPool[] AllEulerQueue = new ReuseRingPool[NumSensor];

    final float[][] Accl = new float[NumSensor][3]; // m/s^2
    final float[][] Gyro = new float[NumSensor][3]; // rad/s
    final float[][] Magn = new float[NumSensor][3]; // µT
    private final float[] Ypr = new float[3];

    /**
     * Device time of the latest sample, from its tick: TickBaseMs at tick TickBase, one sampling
     * period per tick. TickBase is -1 until the first sample after a reset or a rate change.
     */
    long SampleTick;
    long SampleMs;
    private long TickBase = -1;
    private long TickBaseMs;
    private long EulerNextMs;

    DataPumper mPumper;

    Mon_Dev(MainActivity _Activity, int D) {
        // D = 0 gives IDD 0 and the label "M[1]".
        super(_Activity, BlueInfo.MakeIdd(BlueInfo.ClassMon, D), "M[" + (D + 1) + "]");
        for (int S = 0; S < NumSensor; S++) {
            AllEulerQueue[S] = new ReuseRingPool(AllEulerQueueBuffer[S]);
        }
        ResetData();
    }

    private void NewFilters() {
        float sampleFreq = Mon_Cfg.SamplingFreqs[Cfg.Values[Mon_Cfg.SamplingIdx]];
        for (int S = 0; S < NumSensor; S++) {
            AllAHRS_Custom[S] = new CustomAHRS(MyExecutor.CustomAHRS_Coeff);
            AllAHRS_Mahony[S] = new MahonyAHRS(sampleFreq, MyExecutor.MahonyAHRS_Kp, MyExecutor.MahonyAHRS_Ki);
            AllAHRS_Madgwick[S] = new MadgwickAHRS(sampleFreq, MadgwickAHRS.betaDef);
        }
    }

    @Override void ClearQueue() {
        synchronized (AllEulerQueue) {
            for (int S = 0; S < NumSensor; S++) AllEulerQueue[S].Clear();
        }
    }

    /**
     * Starts a new stream: empty queue, fresh statistics, sample time from 0 and, unless the
     * phone's sensors drive the filters, fresh filters.
     */
    @Override void ResetData() {
        ClearQueue();
        Dat.Reset();
        Utils.FloatArrays_Fill(Accl, 0);
        Utils.FloatArrays_Fill(Gyro, 0);
        Utils.FloatArrays_Fill(Magn, 0);
        if (!mExecutor.Mon_UseMobile) NewFilters();
        TickBase = -1;
        TickBaseMs = 0;
        SampleMs = 0;
        EulerNextMs = 0;
    }

    @Override void OnStop() {
        super.OnStop();
        mPumper = null;
    }

    /**
     * Loads this device's saved magnetometer calibration when the calibrator last served another
     * device.
     */
    void CheckCalibratorId() {
        String Id = Config.WifiMod ? LogName : GetBlueInfo().ClientTargetAddr;
        String DevName = "MagnCal_" + Id.replaceAll("[^0-9A-Za-z]", "");
        if (!DevName.equals(Cal.mDevName)) {
            Cal.Init(mActivity, DevName, MagnCalPreFilterCoeff);
            Cal.LoadValues();
        }
    }

    @Override
    void OnConnect(boolean success) {
        if (!success) { OnStop(); Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false); return; }

        mShouldNotifyBattery = true;
        final String Tag = LogName+".OnConnect: ";

        // A stream left running from an earlier link is ended before the config query.
        if (!"0".equals(BtRequest(MON_HCMD_RTM_END))) {
            TLog.e(Tag + "Stop: failed");
            return;
        }

        Mon_Cfg DevCfg = ParseCfg(BtRequest(MON_HCMD_GET_CFG));
        if (DevCfg == null) {
            String LogMsg = Tag+"GET_CFG: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
            return;
        }
        Cfg.From(DevCfg);
        CheckCalibratorId();

        if (!Cfg_SetNewReportMsDesired()) {
            String LogMsg = Tag+"SET_CFG: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
            return;
        }

        if (Start()) {
            String LogMsg = Tag+"Start: success";
            TLog.i(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
        } else {
            String LogMsg = Tag+"Start: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
        }
    }

    /**
     * "rrssaagg": report, sampling, accelerometer and gyroscope indices, two hex digits each.
     * Null for a missing or malformed reply or an index outside its table.
     */
    static Mon_Cfg ParseCfg(String CfgStr) {
        if (CfgStr == null || CfgStr.length() != Mon_Cfg.NumIdx * 2) return null;
        Mon_Cfg C = new Mon_Cfg();
        byte[] buf = CfgStr.getBytes();
        for (int i = 0; i < Mon_Cfg.NumIdx; i++) C.Values[i] = DataUtils.DecodeHex(buf, i * 2, 2);
        return IsValid(C) ? C : null;
    }

    static boolean IsValid(Mon_Cfg C) {
        int[] V = C.Values;
        return V[Mon_Cfg.ReportMsIdx] >= 0 && V[Mon_Cfg.ReportMsIdx] < Mon_Cfg.ReportMsMils.length
            && V[Mon_Cfg.SamplingIdx] >= 0 && V[Mon_Cfg.SamplingIdx] < Mon_Cfg.SamplingFreqs.length
            && V[Mon_Cfg.AcclModeIdx] >= 0 && V[Mon_Cfg.AcclModeIdx] < Mon_Cfg.AcclModeScales.length
            && V[Mon_Cfg.GyroModeIdx] >= 0 && V[Mon_Cfg.GyroModeIdx] < Mon_Cfg.GyroModeScales.length;
    }

    /**
     * Sends the config to the device, pausing a running stream around it, and takes it over once
     * acknowledged.
     */
    boolean Cfg_Set(Mon_Cfg CfgNew) {
        if (!IsValid(CfgNew)) return false;
        int[] V = CfgNew.Values;
        String Cmd = MON_HCMD_SET_CFG + "_" + String.format("%02x%02x%02x%02x", V[0], V[1], V[2], V[3]);
        synchronized (BtSync) {
            if (!BtCommand(Cmd, true)) return false;
            if (V[Mon_Cfg.SamplingIdx] != Cfg.Values[Mon_Cfg.SamplingIdx]) {
                // New tick rate: later samples are timed on from the latest one.
                TickBase = -1;
                TickBaseMs = SampleMs;
            }
            Cfg.From(CfgNew);
        }
        return true;
    }

    /**
     * Applies the report interval chosen in MyExecutor; true when it is already in place.
     */
    boolean Cfg_SetNewReportMsDesired() {
        if (Cfg.Values[Mon_Cfg.ReportMsIdx] == mExecutor.Mon_ReportMsDesiredIdx) return true;
        Mon_Cfg CfgNew = new Mon_Cfg(Cfg);
        CfgNew.Values[Mon_Cfg.ReportMsIdx] = mExecutor.Mon_ReportMsDesiredIdx;
        return Cfg_Set(CfgNew);
    }

    /**
     * Returns true if already running.
     */
    @Override boolean Start() {
        BlueInfo B = GetBlueInfo();
        String Tag = LogName+".Start: ";
        TLog.i(Tag + "Starting...");

        synchronized(BtSync) {
            // A running flag left without a pumper is stale, so clear it to allow a restart.
            if (mRunning && mPumper == null) {
                mRunning = false;
            }
        }
        if (Config.WifiMod) {
            TLog.e(Tag + "No ROM stream over WiFi.");
            return false;
        }
        if (!B.Connected) {
            TLog.e(Tag + "No connection.");
            return false;
        }
        if (mRunning) {
            TLog.e(Tag + "Already running.");
            return true;
        }
        synchronized(BtSync) {
            if (!"0".equals(BtRequest(MON_HCMD_RTM_BEG))) {
                TLog.e(Tag + "Start Error.");
                return false;
            }
            mExecutor.All_InitDataAndVars(IDD);
            mRunning = true;
            StartMs = System.currentTimeMillis();

            // Replacing mPumper makes any older pumper exit at its next "mPumper != this" check.
            mPumper = new DataPumper();
            new Thread(mPumper).start();
        }
        TLog.i(Tag + "Started.");
        return true;
    }

    @Override void Stop() {
        BlueInfo B = GetBlueInfo();
        String Tag = LogName+".Stop: ";
        TLog.i(Tag + "Terminating...");
        if (!mRunning) {
            TLog.e(Tag + "Not running.");
            return;
        }
        // OnStop nulls mPumper first, so the pumper loop ends even when the stop command cannot be
        // sent.
        OnStop();
        if (Config.WifiMod || !B.Connected) {
            TLog.e(Tag + "No connection.");
            return;
        }
        synchronized(BtSync) {
            if ("0".equals(BtRequest(MON_HCMD_RTM_END))) {
                TLog.i(Tag + "Terminated.");
            } else {
                TLog.e(Tag + "Terminating error.");
            }
        }
    }

    /**
     * Sends BtCmd and returns the reply without its '$' ("0" for an acknowledgement), or null when
     * disconnected or on error. Data packets arriving first are skipped. One read timeout is
     * retried; the second is passed to OnBtError.
     */
    String BtRequest(String BtCmd) {
        String Tag = LogName+".BtCmd: ";
        if (Config.WifiMod) { String WiFiErrMsg = Tag + "In WiFi mode"; TLog.e(WiFiErrMsg); throw new RuntimeException(WiFiErrMsg); }

        BlueInfo B = GetBlueInfo();
        if (!B.Connected) { return null; }

        try {
            synchronized (BtSync) {
                mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());
                for (int NumPending=0;;) {
                    try {
                        for (;;) {
                            byte[] buf = mActivity.BTX_RecvPacket(IDD);
                            if (buf != null && buf.length > 0 && buf[0] == '$') {
                                return new String(buf, 1, buf.length - 1);
                            }
                        }
                    } catch (InterruptedIOException ie) {
                        if (++NumPending < 2) {
                            if (Config.BlueToast) {
                                Toaster.Show(mActivity, mHandler, Tag+"pending..", false);
                            }
                            continue;
                        }
                        throw ie;
                    }
                }
            }
        } catch (Exception ex) {
            mExecutor.OnBtError(IDD, ex);
            return null;
        }
    }

    /**
     * True once the device acknowledges BtCmd. With PauseStream a running stream is stopped
     * around the command, so no sample is read under a config the app has not taken yet. An
     * acknowledged magnetometer calibration starts the calibrator on the samples that follow.
     */
    boolean BtCommand(String BtCmd, boolean PauseStream) {
        synchronized (BtSync) {
            boolean Pause = PauseStream && mRunning;
            if (Pause && !"0".equals(BtRequest(MON_HCMD_RTM_END))) return false;
            boolean AckOk = "0".equals(BtRequest(BtCmd));
            if (AckOk && BtCmd.equals(Mon_BtCmdMagCal)) {
                CheckCalibratorId();
                Cal.Start();
            }
            if (Pause && !"0".equals(BtRequest(MON_HCMD_RTM_BEG))) return false;
            return AckOk;
        }
    }

    /**
     * Takes the orientation of the filter MyExecutor.Mon_AHRS_System selects and queues about
     * StdDps of them a second, spaced by device time (the phone's clock in mobile mode).
     */
    void CalculateSensorData() {
        long NowMs = mExecutor.Mon_UseMobile ? SystemClock.elapsedRealtime() : SampleMs;
        // A grid point more than a period ahead means the clock changed: queue now and restart.
        if (NowMs < EulerNextMs && EulerNextMs - NowMs <= EulerPeriodMs) return;
        EulerNextMs = (NowMs - EulerNextMs >= EulerPeriodMs || NowMs < EulerNextMs) ? NowMs + EulerPeriodMs : EulerNextMs + EulerPeriodMs;
        float Tick = mExecutor.Mon_UseMobile ? NowMs / EulerPeriodMs : SampleTick;

        for (int S = 0; S < NumSensor; S++) {
            if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Mahony) {
                AllAHRS_Mahony[S].EulerAngles(Ypr);
            } else if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Madgwick) {
                AllAHRS_Madgwick[S].EulerAngles(Ypr);
            } else {
                AllAHRS_Custom[S].EulerAngles(Ypr);
            }
            synchronized (AllEulerQueue) {
                float[] Euler = (float[]) AllEulerQueue[S].Add();
                // The filters give SensorManager's azimuth, pitch and roll; MonUtils builds the
                // same rotation from negated yaw and pitch.
                Euler[0] = -Ypr[0];
                Euler[1] = -Ypr[1];
                Euler[2] = Ypr[2];
                Euler[3] = Tick;
            }
        }
    }

    /**
     * Decodes one data packet at the current config's scales and fuses its samples. Returns the
     * number of samples, or -1 for a malformed packet.
     */
    int OnDataPacket(byte[] buf) {
        if (buf.length < 1 || buf[0] != '!' || (buf.length - 1) % 4 != 0) return -1;
        int NumWords = (buf.length - 1) / 4;
        if (NumWords < PktHeadWords) return -1;
        int[] Words = new int[NumWords];
        for (int i = 0; i < NumWords; ++i) {
            Words[i] = DataUtils.DecodeHex(buf, i * 4 + 1, 4);
            if (Words[i] < 0) return -1;
        }
        int NumSamples = Words[3];
        if (NumWords != PktHeadWords + NumSamples * SampleWords) return -1;

        long Tick0 = ((long) Words[0] << 16) | Words[1];
        SetBattery(Words[2]);

        int Freq = Mon_Cfg.SamplingFreqs[Cfg.Values[Mon_Cfg.SamplingIdx]];
        float AScale = Mon_Cfg.AcclModeScales[Cfg.Values[Mon_Cfg.AcclModeIdx]];
        float GScale = Mon_Cfg.GyroModeScales[Cfg.Values[Mon_Cfg.GyroModeIdx]];
        for (int n = 0; n < NumSamples; n++) {
            int W = PktHeadWords + n * SampleWords;
            long Tick = Tick0 + n;
            if (TickBase < 0 || Tick < TickBase) {
                // first sample since a reset or rate change: one period after the latest
                TickBase = Tick - 1;
                TickBaseMs = SampleMs;
            }
            long PrevMs = SampleMs;
            SampleTick = Tick;
            SampleMs = TickBaseMs + (Tick - TickBase) * 1000 / Freq;
            int ElapsedMs = (int) Math.min(MaxStepMs, SampleMs - PrevMs);

            for (int S = 0; S < NumSensor; S++) {
                for (int a = 0; a < 3; a++) {
                    Accl[S][a] = (short) Words[W + a] * AScale;
                    Gyro[S][a] = (short) Words[W + 3 + a] * GScale;
                    Magn[S][a] = (short) Words[W + 6 + a] * MagnScale;
                }
                if (Cal.OnMagn(Magn[S], 0, ElapsedMs)) {
                    Toaster.Show(mActivity, mHandler, LogName + ": magnetometer calibrated", false);
                }
                Cal.Apply(Magn[S], 0);
                // In mobile mode the phone's sensors drive the filters.
                if (!mExecutor.Mon_UseMobile && ElapsedMs > 0) Fuse(S, ElapsedMs);
            }
            if (!mExecutor.Mon_UseMobile) CalculateSensorData();
        }
        return NumSamples;
    }

    private void Fuse(int S, int ElapsedMs) {
        float[] A = Accl[S], G = Gyro[S], M = Magn[S];
        if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Mahony) {
            // Mahony and Madgwick step by 1/sampleFreq, so the tick gap sets it.
            AllAHRS_Mahony[S].sampleFreq = 1000f / ElapsedMs;
            AllAHRS_Mahony[S].MahonyAHRSupdate(G[0], G[1], G[2], A[0], A[1], A[2], M[0], M[1], M[2]);
        } else if (MyExecutor.Mon_AHRS_System == MyExecutor.Mon_AHRS_Madgwick) {
            AllAHRS_Madgwick[S].sampleFreq = 1000f / ElapsedMs;
            AllAHRS_Madgwick[S].MadgwickAHRSupdate(G[0], G[1], G[2], A[0], A[1], A[2], M[0], M[1], M[2]);
        } else {
            AllAHRS_Custom[S].Update(G, A, M, SampleMs);
        }
    }

    /**
     * Counts packets, samples and bad packets (NumBadSams), and turns them into rates once a
     * second.
     */
    private void UpdateStats(int NumSamples) {
        long NowMs = System.currentTimeMillis();
        // The first packet only opens the window.
        if (Dat.Stats_PrevMs == 0) { Dat.Stats_PrevMs = NowMs; return; }
        if (NumSamples < 0) Dat.Stats_NumBadSams++;
        else { Dat.Stats_NumPackets++; Dat.Stats_NumSamples += NumSamples; }
        if (NowMs - Dat.Stats_PrevMs >= 1000) {
            float Sec = (NowMs - Dat.Stats_PrevMs) / 1000f;
            Dat.Stats_Values[Mon_Dat.Stats_PpsIdx] = Dat.Stats_NumPackets / Sec;
            Dat.Stats_Values[Mon_Dat.Stats_SpsIdx] = Dat.Stats_NumSamples / Sec;
            Dat.Stats_Values[Mon_Dat.Stats_BpsIdx] = Dat.Stats_NumBadSams / Sec;
            Dat.Stats_NumPackets = Dat.Stats_NumSamples = Dat.Stats_NumBadSams = 0;
            Dat.Stats_PrevMs = NowMs;
        }
    }


    // --------------------------------------------------------------------- class DataPumper
    class DataPumper implements Runnable {

        String Tag = LogName+"Pumper: ";
        int mNumPackets;

        DataPumper() {
            TLog.i(Tag + "Start.");
        }

        /**
         * Receive and decode run under BtSync, so BtCommand replies cannot be read here.
         */
        @Override
        public void run() {
            BlueInfo B = GetBlueInfo();
            main_loop:
            for (;;) {
                try { Thread.sleep(mExecutor.IntendedStop ? 250 : 5); } catch (Exception ignore) {}   // give time to die

                synchronized (BtSync) {
                    if (!B.Connected || !mRunning || (mPumper != this)) {
                        break;
                    }

                    try {
                        byte[] buf = mActivity.BTX_RecvPacket(IDD);
                        if (buf == null) {
                            TLog.e(Tag+"Ignored invalid checksum..");
                            UpdateStats(-1);
                            continue;
                        }
                        // a late reply is no data
                        if (buf.length > 0 && buf[0] == '$') continue;
                        int NumSamples = OnDataPacket(buf);
                        UpdateStats(NumSamples);
                        if (NumSamples < 0) {
                            TLog.e(Tag+"Ignored invalid packet..");
                            continue;
                        }
                        RecentDataMs = System.currentTimeMillis();
                        if (++mNumPackets % 25 == 0) {
                            TLog.i(Tag+"Got "+mNumPackets+" packets");
                        }
                        continue main_loop;
                    } catch (InterruptedIOException ie) {
                        // A read timeout is not fatal: the loop retries. Any other exception ends
                        // the pumper.
                        TLog.e(Tag+"Delay...");
                    } catch (Exception ex) {
                        mExecutor.OnBtError(IDD, ex);
                        break;
                    }
                }
            }
            TLog.e(Tag + "Terminated.");
        }
    }
}
