/*
 * Records one channel's samples from a Pux_Dev into PoolBuf and saves or loads them as text.
 * Update drains the device's value queue, clamps each value to 0..400 and appends it, dropping the
 * oldest fifth of the pool when nearly full; Update, Load, Save and Reset all hold PoolBuf's lock
 * while touching the buffer and PoolLen. The file holds the exported parameters, the sampling
 * period in ms, the calibration value, then one sample per line.
 */
package com.symeren.rel4dmt_ide;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.Arrays;
import java.util.Locale;

//----------------------------------------------------------------------------------------------------------------------
// PUX 数据录制实例
class Pu1Recx extends ARecx {
    final static float StdCps = Pu1Exer.StdCps;// 标准采样周期（秒为单位）
    final static  int StdDps = Pu1Exer.StdDps; // 标准采样频率（每秒多少次）

    // 至多360000个采样点
    final static int PoolCap = Math.max(10, StdDps) * 36000; // 单位为 float
    final static int PoolCut = PoolCap / 5;
    final float[] PoolBuf = new float[PoolCap];
    int    PoolLen;

    float  NowValue; boolean NewSample;
    /**
     * (int)(0.25 * 1000) = 250 ms.
     */
    int    SamplingMs = (int)(Pu1Recx.StdCps * 1000);
    float  CalValue; // 校准值

    Pu1Recx(MainActivity _Activity, int _IndexInArray, ADocx[] _MatchingDocs) {
        super(_Activity, 2, _IndexInArray, _MatchingDocs);
        Reset();
    }

    // 返回当前量程字符串
    String UnitStr(){
        // The unit stored when recording started wins; otherwise the connected device's unit,
        // falling back to ㎜Hg with no device or no unit text.
        String SavedUnitStr = GetXpString("PuxUnitStr");
        if(!Utils.IsNullOrEmpty(SavedUnitStr)) return SavedUnitStr;
        else return ConnectedUnitStr();
    }
    String ConnectedUnitStr(){
        Pux_Dev Dev = (Pux_Dev)mActivity.mExecutor.Dev_FromIdd( GetIdd(-1));
        return (Dev == null || Utils.IsNullOrEmpty(Dev.UnitText)) ? "㎜Hg" : Dev.UnitText;
    }
    // 获取数据件总数
    @Override
    long TotalSamples( ) {
        return  PoolLen;
    }

    // 从文件读取数据到本到集入对象
    void Load(String Name) {
        File OutFile = ADocx.GetUserFile( Name );
        BufferedReader ir = null;
        synchronized (PoolBuf) {
            try {
                ir = new BufferedReader(new FileReader(OutFile));
                String Line; int iLine = 0; PoolLen = 0;
                while ((Line = ir.readLine()) != null) {
                    Line = Line.trim();
                    if (iLine == 0) {ImportParams(Line); TLog.i("Pu1.Channel = " + mChannel); }
                    else if(iLine == 1) { SamplingMs = Integer.parseInt(Line); TLog.i("Pu1.SamplingMs = " + SamplingMs); }
                    else if(iLine == 2) { CalValue = Float.parseFloat(Line); TLog.i("Pu1.CalValue = " + CalValue); }
                    else if(PoolLen < PoolCap)  PoolBuf[PoolLen ++] = Float.parseFloat(Line);
                    iLine++;
                }
                ir.close(); ir = null;
                NowValue = Pu1Recx.this.PoolBuf[0];
            } catch (Exception Ex) {
                TLog.logException(Ex);
            } finally {
                Utils.ForceClose(ir);
            }
        }
    }

    // 从此集入对象存数据到本地文件
    String Save(int AppMode, int AppKey, long AppStartMs) {
        String NamePrefix  = ADocx.GetDevSavePrefix(2, AppMode, AppKey, AppStartMs, mChannel);
        File OutFile = ADocx.GetUserFile( NamePrefix + ".dat");
        BufferedOutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(OutFile, false));
            os.write(String.format("%s\r\n", ExportParams()).getBytes());
            os.write(String.format("%d\r\n", SamplingMs).getBytes());
            // Locale.US keeps a dot as decimal separator, which Float.parseFloat in Load expects.
            os.write(String.format(Locale.US, "%.2f\r\n", CalValue).getBytes());
            synchronized (PoolBuf) {
                for (int i = 0; i < PoolLen; i++) {
                    float Val = PoolBuf[i];
                    os.write(String.format(Locale.US, "%.2f\r\n", Val).getBytes());
                }
            }
            os.flush();
        } catch (Exception Ex) {
            String emsg = TLog.logException(Ex);
            AToast.Show(NamePrefix + ".dat save error:\r\n" + emsg);
        } finally {
            Utils.ForceClose(os);
        }
        return NamePrefix;
    }

    void Reset() {
        NowValue = 0;
        synchronized (PoolBuf) {
            Arrays.fill(PoolBuf, 0); PoolLen = 0;
        }
    }

    @Override
    void Start() {
        final Base_Dev _Dev = mActivity.mExecutor.Dev_FromIdd(GetIdd(-1));
        if(_Dev != null) _Dev.ClearQueue();
        Reset(); SamplingMs= (int)(Pu1Recx.StdCps * 1000 ) ;   //设置采样时间
        // Stores the connected unit so UnitStr later reports the unit in use when this recording
        // began.
        PutXpVal("PuxUnitStr", ConnectedUnitStr());// 保存返回结果
        super.Start();
    }
    void Calibrate() {
        // Keeps the current sample as the calibration value, which Save writes on the third line.
        CalValue = NowValue;
    }
    boolean Update(Pux_Dev Pux) {
        NewSample = false;// 此次刷新是否包含新的数据
        int cNew = 0;

        // 模拟数据返回
        if(Config.NoDevice && Pux != null) {
            // With no device, Values[0] moves by a random step in [-5, 5) and is kept within
            // 0..400.
            Pux.Values[0] += Math.random() * 10 - 5;//返回结果
            if(Pux.Values[0] < 0) Pux.Values[0] = 0;
            else if(Pux.Values[0] > 400) Pux.Values[0] = 400;
        }

        if( mRunning && Pux != null ) {
            // 会有多个数值在队列中逐个读出
            for(; Pux.AllValuesQueue.Size() > 0; cNew++) {
                synchronized (Pux.AllValuesQueue) {
                    float[] _Values = (float[])Pux.AllValuesQueue.Pop();
                    if(_Values == null) break;
                    NowValue = _Values[0];
                }

                // 控制幅值
                NowValue = Utils.ConstrainF(0, 400, NowValue);

                synchronized (PoolBuf) {
                    // Trims before appending: at PoolLen 359999 the oldest 72000 are dropped,
                    // leaving 287999, and the new value makes 288000, so Update never fills the
                    // last slot.
                    if (PoolLen + 1 >= PoolCap) {
                        PoolLen -= PoolCut;
                        System.arraycopy(PoolBuf, PoolCut, PoolBuf, 0, PoolLen);
                    }
                    PoolBuf[PoolLen++] = NowValue;

                }
                NewSample = true;
            }
        }
        return cNew > 0;
    }
}
