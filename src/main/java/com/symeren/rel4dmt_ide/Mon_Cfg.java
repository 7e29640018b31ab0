/*
 * Holds a device configuration as four option indices, addressed by the *Idx constants, each
 * selecting an entry of the matching table: report interval, sampling rate, accelerometer range or
 * gyro range.
 */
package com.symeren.rel4dmt_ide;

class Mon_Cfg {
    int[] Values;

    static final int ReportMsIdx = 0;
    static final int SamplingIdx = 1;
    static final int AcclModeIdx = 2;
    static final int GyroModeIdx = 3;
    static final int NumIdx = 4;

    static final int[] ReportMsMils = { 100, 150, 200, 250, 300, 333, 400, 500, 1000 };
    static final int Sampling1000Hz = 0;
    static final int Sampling500Hz = 1;
    static final int Sampling250Hz = 2;
    static final int Sampling100Hz = 3;
    static final int Sampling50Hz = 4;
    static final int Sampling25Hz = 5;
    static final int Sampling10Hz = 6;
    static final int Sampling5Hz = 7;
    static final int[] SamplingFreqs = { 1000, 500, 250, 100, 50, 25, 10, 5 };

    static final float[] GyroModeScales = {
            0.00013323124f, 0.00026646248f, 0.00053211255f, 0.0010642251f,
    };
    static final float[] AcclModeScales = {
            0.0005987549f, 0.0011975098f, 0.0023950196f, 0.0047900393f
    };
    static final String[] AcclModeOptionStrings = { " ±2g (16384/g)" , " ±4g ( 8192/g)", " ±8g ( 4096/g)", "±16g ( 2048/g)" };
    static final String[] GyroModeOptionStrings = { " ±250°/s (131.0/°/s)", " ±500°/s ( 65.5/°/s)", "±1000°/s ( 32.8/°/s)", "±2000°/s ( 16.4/°/s)" };
    /**
     * Defaults pick 200 ms reports, 25 Hz sampling, ±4g and ±500°/s.
     */
    Mon_Cfg() { Values = new int[] { 2, 5, 1, 1 }; }
    /**
     * The copy gets its own array, so later changes to Cfg do not reach it.
     */
    Mon_Cfg(Mon_Cfg Cfg) { Values = new int[NumIdx]; From(Cfg); }
    /**
     * Copies exactly NumIdx entries, so the source needs at least four.
     */
    void From(int[] Values) { System.arraycopy(Values, 0, this.Values, 0, NumIdx); }
    void From(Mon_Cfg Cfg) { From(Cfg.Values); }
}
