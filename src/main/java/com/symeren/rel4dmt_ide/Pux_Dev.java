/*
 * Drives a two-channel sensor device. After a connection it stops streaming, queries and parses
 * the device status, ends any recording in progress, sets a 250 ms update period and starts
 * real-time streaming. Start launches a DataPumper thread that reads samples from either Bluetooth
 * packets or a Wi-Fi device thread's buffer, writes them into Values and appends a copy to
 * AllValuesQueue. BtSync keeps command exchanges and the pumper's reads from interleaving, and the
 * queue has its own lock. A pumper keeps running only while mRunning holds and mPumper still
 * refers to it, so nulling or replacing mPumper ends the old thread.
 */
package com.symeren.rel4dmt_ide;

import java.io.InterruptedIOException;
import java.util.Arrays;

class Pux_Dev extends Base_Dev {   // ---------------------------------------- class: Pux_Dev

    /**
     * Number of channels kept per sample; extra channels in incoming data are dropped, and missing
     * ones read 0 in queued entries.
     */
    static final int NumSensor = 2;
    /**
     * Slot count of the sample ring; a full ring drops its oldest entry, so at most 19 samples are
     * held at once.
     */
    static final int ValuesQueueSize = 20;

    /**
     * Command codes are two lowercase hex digits, e.g. 10 becomes "0a" and 99 becomes "63";
     * UPDATE_MS takes its argument after an underscore.
     */
    static final String PUX_HCMD_NONE       = String.format("%02x",  0);
    static final String PUX_HCMD_REC_BEG    = String.format("%02x",  1);
    static final String PUX_HCMD_REC_END    = String.format("%02x",  2);
    static final String PUX_HCMD_RTM_BEG    = String.format("%02x",  3);
    static final String PUX_HCMD_RTM_END    = String.format("%02x",  4);
    static final String PUX_HCMD_UPDATE_MS  = String.format("%02x",  5);
    static final String PUX_HCMD_GET_ALL    = String.format("%02x", 10);
    static final String PUX_HCMD_GET_STA    = String.format("%02x", 11);
    static final String PUX_HCMD_ERROR      = String.format("%02x", 99);

    int PresInterDev;

    boolean Recording;
    int Rec_RomAddr;
    byte[] RecordTime;
    String UnitText="";
    /**
     * Output range from the status reply; while Max - Min is not positive, Bluetooth samples go
     * through ConvertToPsi instead of this range.
     */
    float OutputMin, OutputMax;

    /**
     * Latest value per channel, written by the pumper thread while it holds BtSync.
     */
    float[] Values = new float[NumSensor];

    /**
     * Preallocated slots handed out by AllValuesQueue.Add, so no array is allocated per sample;
     * every access here holds the AllValuesQueue lock.
     */
    final float[][] AllValuesQueueBuffer = new float[ValuesQueueSize][NumSensor];
    final ReuseRingPool AllValuesQueue = new ReuseRingPool(AllValuesQueueBuffer);

    /**
     * Current pumper; a DataPumper thread returns once this no longer refers to it.
     */
    DataPumper mPumper;

    @Override void ClearQueue() {
        synchronized(AllValuesQueue) {
            AllValuesQueue.Clear();
        }
    }

    @Override void ResetData() {
        ClearQueue();
        Arrays.fill(Values, 0f);
    }


    Pux_Dev(MainActivity _Activity, int IDD, String LogName) {
        super(_Activity, IDD, LogName);
        ResetData();
    }

    /**
     * Dropping the pumper reference makes the running DataPumper return at its next loop check.
     */
    @Override void OnStop() {
        super.OnStop();
        mPumper = null;
    }

    @Override
    void OnConnect(boolean success) {
        if (!success) { Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false); return; }

        mShouldNotifyBattery = true;
        BlueInfo.IddIndex(IDD);

        final String Tag = LogName+".OnConnect: ";

        // BtCommand returns "0" only after the device acks, so a null result here aborts the whole
        // setup.
        if (!"0".equals(BtCommand(PUX_HCMD_RTM_END))) {
            TLog.e(Tag + "Stop: failed");
            return;
        }

        // For GET_STA, BtCommand returns the first reply packet that does not start with '!',
        // unchanged.
        String StaStr = BtCommand(PUX_HCMD_GET_STA);
        if (StaStr == null){
            String LogMsg = Tag+"GET_STA: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
            return;
        }
        byte[] buf = StaStr.getBytes();

        // device status: flag, ROM address, record time, interval, optional output range and unit
        int buf_ix = 0;
        // Fields sit at offsets 0, 2, 10 and 24 with widths 2, 8, 14 and 8, 32 chars in all; a
        // nonzero flag sets Recording.
        Recording     =   (DataUtils.DecodeHex(buf, buf_ix, 2) != 0); buf_ix += 2;
        Rec_RomAddr   =   DataUtils.DecodeHex(buf, buf_ix, 8);        buf_ix += 8;
        RecordTime    =   DataUtils.DecodeTime(buf, buf_ix);          buf_ix += 14;
        PresInterDev  =   DataUtils.DecodeHex(buf, buf_ix, 8);        buf_ix += 8;

        // The tail is parsed only when more than 16 chars remain past offset 32: two 8-hex-digit
        // float bit patterns, then trimmed UTF-8 unit text. A 50-char reply leaves 18 chars,
        // giving min, max and a 2-char unit; exactly 16 keeps the previous values.
        if (buf.length - buf_ix > 16) {
            OutputMin = Float.intBitsToFloat(DataUtils.DecodeHex(buf, buf_ix, 8)); buf_ix += 8;
            OutputMax = Float.intBitsToFloat(DataUtils.DecodeHex(buf, buf_ix, 8)); buf_ix += 8;
            // A decoding exception leaves the unit empty.
            try {
                UnitText = new String(buf, buf_ix, buf.length - buf_ix, "UTF-8").trim();
            } catch (Exception ex) {
                UnitText = "";
            }
        }

        if (Recording && !("0".equals(BtCommand(PUX_HCMD_REC_END)))) {
            String LogMsg = Tag+"REC_END: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
            return;
        }

        final int UpdatePeriod = 250;
        // With 250 ms this builds "05_000000fa": the code, an underscore, then the period as 8 hex
        // digits.
        String Cmd = PUX_HCMD_UPDATE_MS + "_" + String.format("%08x", UpdatePeriod);
        if (!("0".equals(BtCommand(Cmd)))){
            String LogMsg = Tag+"UPDATE_MS: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
            return;
        }

        if (Start()){
            String LogMsg = Tag+"Start: success";
            TLog.i(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
        } else {
            String LogMsg = Tag+"Start: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
        }
    }


    @Override boolean Start() {
        BlueInfo B = mActivity.BT_GetInfo(IDD);
        String Tag = LogName+".Start: ";
        TLog.i(Tag + "Starting...");

        synchronized(BtSync) {
            // A running flag with no pumper is cleared, so Start goes on to launch a new one.
            if (mRunning && mPumper == null) {
                mRunning = false;
            }
        }
        if (!Config.WifiMod && !B.Connected) {
            TLog.e(Tag + "No connection.");
            return false;
        }
        // Only Bluetooth mode reports an existing run as success. In Wi-Fi mode a new pumper
        // always replaces the old one, which then exits.
        if (!Config.WifiMod && mRunning) {
            TLog.e(Tag + "Already running.");
            return true;
        }
        synchronized(BtSync) {
            // The pumper is created only after the device acks RTM_BEG, inside the same BtSync
            // block.
            if (!Config.WifiMod && !"0".equals(BtCommand(PUX_HCMD_RTM_BEG))) {
                TLog.e(Tag + "Start Error.");
                return false;
            }
            mExecutor.All_InitDataAndVars(IDD);
            mRunning = true;
            StartMs = System.currentTimeMillis();

            mPumper = new DataPumper();
            new Thread(mPumper).start();
        }
        TLog.i(Tag + "Started.");
        return true;
    }


    @Override void Stop() {
        BlueInfo B = mActivity.BT_GetInfo(IDD);
        String Tag = LogName+".Stop: ";
        TLog.i(Tag + "Terminating...");
        if (!mRunning) {
            TLog.e(Tag + "Not running.");
            return;
        }
        // OnStop runs before the connection check, so the pumper is dropped even when RTM_END
        // cannot be sent.
        OnStop();
        if (!Config.WifiMod && !B.Connected) {
            TLog.e(Tag + "No connection.");
            return;
        }
        synchronized(BtSync) {
            if (Config.WifiMod || "0".equals(BtCommand(PUX_HCMD_RTM_END))) {
                TLog.i(Tag + "Terminated.");
            } else {
                TLog.e(Tag + "Terminating error.");
            }
        }
    }


    /**
     * Sends a command and waits for its reply under BtSync. Commands other than GET_STA wait until
     * a packet equal to "0" arrives, ignoring other replies, then pause 100 ms and return "0" if
     * still connected. Any exception is passed to OnBtError and yields null, as does a lost
     * connection.
     */
    String BtCommand(String BtCmd) {
        String Tag = LogName+".BtCmd: ";
        if (Config.WifiMod) { String WiFiErrMsg = Tag + "In WiFi mode"; TLog.e(WiFiErrMsg); throw new RuntimeException(WiFiErrMsg); }

        BlueInfo B = mActivity.BT_GetInfo(IDD);
        if (!B.Connected) { return null; }

        try {
            synchronized (BtSync) {
                boolean IsGetStaCmd = BtCmd.equals(PUX_HCMD_GET_STA);
                mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());
                // One read timeout is tolerated and the wait restarts without resending; a second
                // is rethrown and reported through OnBtError.
                for (int NumPending=0;;) {
                    try {
                        // skip packets starting with '!' until the reply arrives
                        for (;;) {
                            byte[] buf = mActivity.BTX_RecvPacket(IDD);
                            // A null packet is skipped and reading continues.
                            String BtRes = (buf != null) ? new String(buf) : null;
                            if ((BtRes != null) && !BtRes.startsWith("!")) {
                                if (IsGetStaCmd) {
                                    return BtRes;
                                } else {
                                    boolean AckOk = BtRes.equals("0");
                                    if (AckOk) { break; }
                                }
                            }
                        }
                        break;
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
        // Every acked command pauses 100 ms; the "0" result then depends on the link still being
        // connected.
        try { Thread.sleep(100); } catch (Exception ignore) {;}
        return (B.Connected ? "0" : null);
    }


    /**
     * Multiplies the raw reading by 382.5 (3.75 * 102) and divides by the supply in mV, clamped at
     * 0. Val 1000 at 3300 mV gives about 115.9; a negative Val gives 0.
     */
    static float ConvertToPsi(int VxxMv, int Val) {
        return Math.max(0, (Val * 3.75f * 102.0f) / VxxMv);
    }


    // --------------------------------------------------------------------- class DataPumper
    class DataPumper implements Runnable {

        String Tag = LogName+"Pumper: ";
        int mNumSamples;

        /**
         * Built under BtSync in Start, it empties the queue and zeroes Values before its thread
         * starts.
         */
        DataPumper() {
            TLog.i(Tag + "Start.");
            ResetData();
        }


        /**
         * Polls the Wi-Fi device thread every 5 ms (250 ms during an intended stop) for unread
         * shorts between DPos and DLen, grouped into frames of NumDataInRecentPacket values.
         */
        private void runWifi() {

            WifiSensorThread thread;

            while (true) {
                try { Thread.sleep(mExecutor.IntendedStop ? 250 : 5); } catch (Exception ignore) {}   // give time to die
                if (!mRunning || (mPumper != this)) { return; }

                short[] RawValues = null;
                int NumSensorReal = 0;

                thread = mExecutor.Wifi_GetDeviceThread(IDD);
                if (thread == null) continue;

                synchronized (thread.DLock) {
                    if (thread.IsDataRunning) {
                        if (mExecutor.IntendedStop) {
                            // On an intended stop, unread data is discarded by moving DLen back to
                            // DPos.
                            thread.DLen = thread.DPos;
                            return;
                        }
                        NumSensorReal = thread.NumDataInRecentPacket;
                        int NumData = thread.DLen - thread.DPos;
                        // All unread values are copied only when at least one whole frame is
                        // present, and they are marked read at once.
                        if (NumData >= NumSensorReal) {
                            RawValues = new short[NumData];
                            System.arraycopy(thread.DBuf, thread.DPos, RawValues, 0, NumData);
                            thread.DPos += NumData;
                        }
                    }
                }
                if (RawValues == null) continue;


                synchronized (BtSync) {
                    if (!mRunning || (mPumper != this)) { return; }
                    int Consume = 0;
                    // Each frame yields one queue entry. With 7 values at 3 per frame this gives 2
                    // entries, and the 7th value is not kept because DPos already moved past it.
                    while (RawValues.length - Consume >= NumSensorReal) {
                        int NumCopy = Math.min(NumSensorReal, NumSensor);
                        for (int S1 = 0; S1 < NumCopy; ++S1) {
                            Values[S1] = RawValues[Consume + S1];
                        }
                        Consume += NumSensorReal;

                        synchronized (AllValuesQueue) {
                            // When the ring is full, Add hands back the oldest slot. The slot is
                            // zeroed so channels beyond NumCopy read 0.
                            float[] NewQueue = (float[]) AllValuesQueue.Add();
                            Arrays.fill(NewQueue, 0f);
                            System.arraycopy(Values, 0, NewQueue, 0, NumCopy);
                        }

                        ++mNumSamples;
                        RecentDataMs = System.currentTimeMillis();
                        // Logs progress once every 25 samples.
                        if (mNumSamples % 25 == 0) {
                            TLog.i(Tag+"Got "+mNumSamples+" samples");
                        }
                    }
                }
            }
        }


        /**
         * Reads one packet per pass while holding BtSync, so sample reads never overlap a
         * BtCommand exchange.
         */
        private void runBlue() {
            BlueInfo B = mActivity.BT_GetInfo(IDD);
            main_loop:
            for (;;) {
                try { Thread.sleep(mExecutor.IntendedStop ? 250 : 5); } catch (Exception ignore) {}   // give time to die

                synchronized (BtSync) {
                    if (!B.Connected || !mRunning || (mPumper != this)) {
                        return;
                    }

                    boolean io_error=false;
                    try {
                        byte[] buf = mActivity.BTX_RecvPacket(IDD);
                        // A null packet is logged as a checksum failure and skipped.
                        if (buf == null) {
                            String Msg = Tag+"Ignored invalid checksum..";
                            if (Config.BlueToast) {
                                Toaster.Show(mActivity, mHandler, Msg, false);
                            }
                            TLog.e(Msg);
                            continue;
                        }
                        // packet: one leading byte, then 4-digit hex words
                        int NumShorts = (buf.length - 1) / 4;
                        // A 33-byte packet gives (33 - 1) / 4 = 8 words; a trailing partial word
                        // is ignored.
                        int[] Shorts = new int[NumShorts];
                        for (int i = 0; i < Shorts.length; ++i) {
                            Shorts[i] = DataUtils.DecodeHex(buf, i * 4 + 1, 4);
                        }
                        // Words 0 to 3 are a header (word 1 is the supply in mV, word 3 the
                        // battery level), and at least one channel pair must follow.
                        if (NumShorts < 6) {
                            String Msg = Tag+"Ignored invalid length of packet..";
                            if (Config.BlueToast) {
                                Toaster.Show(mActivity, mHandler, Msg, false);
                            }
                            TLog.e(Msg);
                            continue;
                        }

                        SetBattery(Shorts[3]);

                        int Vdd1 = Shorts[1];                   // [mV]
                        // Channel pairs (V0, V1) start at word 4; 8 words give 2 pairs and 7 words
                        // give 1.
                        int NumDataInPacket = (NumShorts - 4) / 2;

                        int NumCopy = Math.min(NumDataInPacket, NumSensor);
                        for (int S1 = 0; S1 < NumCopy; ++S1) {
                            int S2 = S1 * 2;
                            int V0 = Shorts[0 + 4 + S2];
                            int V1 = Shorts[1 + 4 + S2];

                            // scale to the configured output range if the device reported one
                            if (OutputMax - OutputMin > 0) {
                                // V0 is taken as a fraction of 65536, so a range of 0 to 100 with
                                // V0 = 32768 gives 50.
                                Values[S1] = OutputMin + (OutputMax - OutputMin) * (V0 / 65536.0f);
                            } else {
                                Values[S1] = ConvertToPsi(Vdd1, V1);
                            }
                        }

                        synchronized (AllValuesQueue) {
                            float[] NewQueue = (float[]) AllValuesQueue.Add();
                            Arrays.fill(NewQueue, 0f);
                            System.arraycopy(Values, 0, NewQueue, 0, NumCopy);
                        }

                        ++mNumSamples;
                        RecentDataMs = System.currentTimeMillis();
                        if (mNumSamples % 25 == 0) {
                            TLog.i(Tag+"Got "+mNumSamples+" samples");
                        }
                        continue main_loop;
                    } catch (InterruptedIOException ie) {
                        // A read timeout only logs a delay and retries; any other exception is
                        // reported and ends the thread.
                        io_error=true;
                    } catch (Exception ex) {
                        mExecutor.OnBtError(IDD, ex);
                        return;
                    }
                    if (io_error) {
                        String Msg = Tag+"Delay...";
                        if (Config.BlueToast) {
                            Toaster.Show(mActivity, mHandler, Msg, false);
                        }
                        TLog.e(Msg);
                    }
                }
            }
        }


        @Override
        public void run() {
            // The mode is read from Config.WifiMod once, when the thread starts.
            if (Config.WifiMod) { runWifi(); } else { runBlue(); }
            TLog.e(Tag + "Terminated.");
        }
    }



}
