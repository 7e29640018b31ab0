/*
 * Holds per-sensor sample buffers with their processing counters, plus packet and sample
 * statistics and a small table of rates derived from them. Reset must run before use, since it
 * creates the buffers and sets every counter and timestamp.
 */
package com.symeren.rel4dmt_ide;

import java.util.ArrayList;
import java.util.Arrays;

class Mon_Dat {
    static final int NumSensor = 1;

    static final int SensorDataProcMsInterleaving = 100;
    static final int SensorDataProcMsReduction = 20;
    static final int SensorDataBufferSize = 12 * 188;
    static final int SensorDataCutoff = 256;

    final ArrayList[] SensorDatas = new ArrayList[NumSensor];
    final long[] SensorDataProcTotal = new long[NumSensor];
    final int[] SensorDataProcCutoff = new int[NumSensor];
    final long[] SensorDataProcMs = new long[NumSensor];
    final long[] SensorDataProcMsInterleaved = new long[NumSensor];

    //---------------------------
    long Stats_PrevMs;
    long Stats_NumPackets;
    long Stats_NumSamples;
    long Stats_NumBadSams;
    static final int Stats_PpsIdx = 0;
    static final int Stats_SpsIdx = 1;
    static final int Stats_CpsIdx = 2;
    static final int Stats_BpsIdx = 3;
    /**
     * Stats_Values has Stats_NumIdx (5) slots, one per rate index 0 to 4.
     */
    static final int Stats_XpsIdx = Stats_BpsIdx + 1;
    static final int Stats_NumIdx = Stats_XpsIdx + 1;
    float[] Stats_Values = new float[Stats_NumIdx];
    //---------------------------
    void Reset() {
        long NowMs = System.currentTimeMillis();
        for (int S = 0; S < NumSensor; S ++) {
            // Initial capacity is 12*188 = 2256 elements.
            SensorDatas[S] = new ArrayList(SensorDataBufferSize);
            SensorDataProcCutoff[S] = 0;
            SensorDataProcTotal[S] = 0;
            SensorDataProcMs[S] = NowMs;
            // Stores the current time in 100 ms units, e.g. 12345 ms gives 123.
            SensorDataProcMsInterleaved[S] = NowMs / SensorDataProcMsInterleaving;
        }
        Stats_PrevMs = 0;
        Stats_NumPackets = 0;
        Stats_NumSamples = 0;
        Stats_NumBadSams = 0;
        Arrays.fill(Stats_Values, 0);
    }
}
