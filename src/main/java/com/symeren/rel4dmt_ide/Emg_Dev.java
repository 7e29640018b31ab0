package com.symeren.rel4dmt_ide;

import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * Device driver for one channel of a 2EM unit. A unit carries two channels: the even channel
 * (BlueInfo.GetHardwareIdd) owns the Bluetooth link, exchanges Pux-style hex-text commands, runs the
 * reader and fills both channels' queues; the odd channel hands its link calls to it.
 *
 * Replies from the unit start with '$' ("$0" acknowledges, the status is "$" + battery mV + samples
 * per second per channel, 4 hex digits each). Data packets start with '!': battery mV, then for each
 * sample one 4-hex-digit word per channel, channels interleaved. Samples are unsigned 16-bit with
 * any DC offset, 1 unit = 1 uV, about EmgRecx.StdDps per second. No EMG packet has a checksum.
 */
class Emg_Dev extends Base_Dev {   // ---------------------------------------- class: Emg_Dev

    static final int NumChannel = 2;
    /**
     * Blocks kept per channel, about 12 s at the unit's 20 packets per second.
     */
    static final int QueueSize = 256;

    /**
     * Commands are two lowercase hex digits, as for Pux_Dev.
     */
    static final String EMG_HCMD_RTM_BEG    = String.format("%02x",  3);
    static final String EMG_HCMD_RTM_END    = String.format("%02x",  4);
    static final String EMG_HCMD_GET_STA    = String.format("%02x", 11);
    static final String EMG_ACK             = "$0";

    /**
     * The lock and the queue: entries NumDataUsed..NumDataRead-1 are unread short[] blocks of this
     * channel's samples. Readers take SensorDatas[NumDataUsed++] under the lock; Enqueue keeps
     * NumDataRead within the array.
     */
    final Object[] SensorDatas = new Object[QueueSize];
    int NumDataUsed;
    int NumDataRead;

    int SampleRate;
    DataPumper mPumper;

    Emg_Dev(MainActivity _Activity, int D) {
        // The ids start at 0x100 and the label is one-based: D = 0 gives "E[1]".
        super(_Activity, BlueInfo.MakeIdd(BlueInfo.ClassEmg, D), "E[" + (D + 1) + "]");
        ResetData();
    }

    /**
     * Channel c (0 or 1) of this channel's unit.
     */
    Emg_Dev Channel(int c) {
        return mExecutor.Emg_Devs[(BlueInfo.IddIndex(IDD) & ~1) + c];
    }

    /**
     * The channel that owns the unit's link.
     */
    Emg_Dev Unit() {
        return Channel(0);
    }

    @Override void ClearQueue() {
        synchronized (SensorDatas) {
            Arrays.fill(SensorDatas, null);
            NumDataUsed = NumDataRead = 0;
        }
    }

    @Override void ResetData() {
        ClearQueue();
    }

    /**
     * Appends one block. At the end of the array the unread blocks move to its front; when every
     * slot is unread the oldest block is dropped.
     */
    void Enqueue(short[] Block) {
        synchronized (SensorDatas) {
            if (NumDataRead >= SensorDatas.length) {
                int Keep = Math.min(NumDataRead - NumDataUsed, SensorDatas.length - 1);
                System.arraycopy(SensorDatas, NumDataRead - Keep, SensorDatas, 0, Keep);
                Arrays.fill(SensorDatas, Keep, SensorDatas.length, null);
                NumDataUsed = 0;
                NumDataRead = Keep;
            }
            SensorDatas[NumDataRead++] = Block;
        }
    }

    /**
     * Stops both channels of the unit and lets the reader end.
     */
    @Override void OnStop() {
        Unit().mPumper = null;
        for (int c = 0; c < NumChannel; ++c) {
            Channel(c).mRunning = false;
        }
    }

    /**
     * Both channels show the unit's battery; only the unit's channel, whose OnConnect asks for it,
     * shows the first value after a link.
     */
    void SetUnitBattery(int VBatMv) {
        for (int c = 0; c < NumChannel; ++c) {
            Channel(c).SetBattery(VBatMv);
        }
    }

    /**
     * Links come with the hardware IDD, so this runs on the even channel.
     */
    @Override
    void OnConnect(boolean success) {
        if (!success) { Toaster.Show(mActivity, mHandler, RSTR.ConnectionFailed, false); return; }
        if (Unit() != this) { Unit().OnConnect(true); return; }

        mShouldNotifyBattery = true;
        final String Tag = LogName + ".OnConnect: ";

        // Streaming left on by an earlier link ends before the status query.
        if (!EMG_ACK.equals(BtCommand(EMG_HCMD_RTM_END))) {
            TLog.e(Tag + "Stop: failed");
            mActivity.BT_Disconnect(IDD);
            return;
        }

        String StaStr = BtCommand(EMG_HCMD_GET_STA);
        if (StaStr == null || StaStr.length() < 9) {
            String LogMsg = Tag + "GET_STA: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
            return;
        }
        byte[] buf = StaStr.getBytes();
        SampleRate = DataUtils.DecodeHex(buf, 5, 4);
        TLog.i(Tag + SampleRate + " samples/s");
        int VBatMv = DataUtils.DecodeHex(buf, 1, 4);
        if (VBatMv >= 0) SetUnitBattery(VBatMv);

        if (Start()) {
            String LogMsg = Tag + "Start: success";
            TLog.i(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
        } else {
            String LogMsg = Tag + "Start: failed";
            TLog.e(LogMsg);
            Toaster.Show(mActivity, mHandler, LogMsg, false);
        }
    }

    /**
     * Starts the unit's streaming and reader; returns true if already running, false when not
     * connected or on error.
     */
    @Override boolean Start() {
        if (Unit() != this) { return Unit().Start(); }
        BlueInfo B = GetBlueInfo();
        String Tag = LogName + ".Start: ";

        synchronized (BtSync) {
            // A running flag left without a pumper is stale, so clear it to allow a restart.
            if (mRunning && mPumper == null) {
                OnStop();
            }
        }
        if (!B.Connected) {
            TLog.i(Tag + "No connection.");
            return false;
        }
        if (mRunning) {
            TLog.i(Tag + "Already running.");
            return true;
        }
        synchronized (BtSync) {
            if (!EMG_ACK.equals(BtCommand(EMG_HCMD_RTM_BEG))) {
                TLog.e(Tag + "Start Error.");
                return false;
            }
            long NowMs = System.currentTimeMillis();
            for (int c = 0; c < NumChannel; ++c) {
                Emg_Dev Chn = Channel(c);
                mExecutor.All_InitDataAndVars(Chn.IDD);
                Chn.StartMs = NowMs;
                Chn.mRunning = true;
            }
            // Replacing mPumper makes any older pumper exit at its next "mPumper != this" check.
            mPumper = new DataPumper();
            new Thread(mPumper).start();
        }
        TLog.i(Tag + "Started.");
        return true;
    }

    @Override void Stop() {
        if (Unit() != this) { Unit().Stop(); return; }
        BlueInfo B = GetBlueInfo();
        String Tag = LogName + ".Stop: ";
        if (!mRunning) {
            return;
        }
        // OnStop nulls mPumper first, so the pumper ends even when the stop command cannot be sent.
        OnStop();
        if (!B.Connected) {
            TLog.i(Tag + "No connection.");
            return;
        }
        synchronized (BtSync) {
            if (EMG_ACK.equals(BtCommand(EMG_HCMD_RTM_END))) {
                TLog.i(Tag + "Terminated.");
            } else {
                TLog.e(Tag + "Terminating error.");
            }
        }
    }

    /**
     * Sends a command and returns the unit's reply ('$' first), skipping data packets; null when
     * disconnected, without reply or on error. One read timeout is retried; the second is passed to OnBtError.
     */
    String BtCommand(String BtCmd) {
        String Tag = LogName + ".BtCmd: ";
        BlueInfo B = GetBlueInfo();
        if (!B.Connected) { return null; }

        String BtRes = null;
        try {
            synchronized (BtSync) {
                mActivity.BTX_SendPacket(IDD, BtCmd.getBytes());
                // Gives up after about 5 s of data packets without a reply.
                for (int NumPending = 0, NumSkipped = 0; BtRes == null && NumSkipped < 100; ++NumSkipped) {
                    try {
                        byte[] buf = mActivity.BTX_RecvPacket(IDD);
                        if (buf != null && buf.length > 0 && buf[0] == '$') {
                            BtRes = new String(buf);
                        }
                    } catch (InterruptedIOException ie) {
                        if (++NumPending < 2) {
                            if (Config.BlueToast) {
                                Toaster.Show(mActivity, mHandler, Tag + "pending..", false);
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
        return (B.Connected ? BtRes : null);
    }

    /**
     * Splits one data packet into a block per channel. A packet with a bad hex digit is dropped.
     */
    void OnDataPacket(byte[] buf) {
        int NumSamples = (buf.length - 5) / (4 * NumChannel);
        if (NumSamples <= 0) { return; }
        short[][] Blocks = new short[NumChannel][NumSamples];
        for (int i = 0; i < NumSamples; ++i) {
            for (int c = 0; c < NumChannel; ++c) {
                int Val = DataUtils.DecodeHex(buf, 5 + (i * NumChannel + c) * 4, 4);
                if (Val < 0) {
                    TLog.e(LogName + ": Ignored invalid data packet..");
                    return;
                }
                Blocks[c][i] = (short) Val;
            }
        }
        int VBatMv = DataUtils.DecodeHex(buf, 1, 4);
        if (VBatMv < 0) {
            TLog.e(LogName + ": Ignored invalid data packet..");
            return;
        }
        SetUnitBattery(VBatMv);
        long NowMs = System.currentTimeMillis();
        for (int c = 0; c < NumChannel; ++c) {
            Channel(c).Enqueue(Blocks[c]);
            Channel(c).RecentDataMs = NowMs;
        }
    }


    // --------------------------------------------------------------------- class DataPumper
    class DataPumper implements Runnable {

        String Tag = LogName + ".Pumper: ";

        /**
         * Receives under BtSync, so BtCommand replies cannot be read here. Runs until stopped,
         * disconnected or replaced as mPumper.
         */
        @Override
        public void run() {
            BlueInfo B = GetBlueInfo();
            for (;;) {
                try { Thread.sleep(mExecutor.IntendedStop ? 250 : 2); } catch (Exception ignore) {}   // give time to die

                synchronized (BtSync) {
                    if (!B.Connected || !mRunning || (mPumper != this)) {
                        break;
                    }
                    try {
                        byte[] buf = mActivity.BTX_RecvPacket(IDD);
                        if (buf != null && buf.length > 0 && buf[0] == '!') {
                            OnDataPacket(buf);
                        }
                    } catch (InterruptedIOException ie) {
                        // A read timeout is not fatal: the loop retries.
                        TLog.e(Tag + "Delay...");
                    } catch (Exception ex) {
                        mExecutor.OnBtError(IDD, ex);
                        break;
                    }
                }
            }
            TLog.i(Tag + "Terminated.");
        }
    }
}
