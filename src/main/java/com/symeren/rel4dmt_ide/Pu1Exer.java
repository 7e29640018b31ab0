/*
 * Runs a hold-in-range training exercise for a Pu1Recx recorder and saves its settings. Start
 * resets the step state and starts the recorder; Update, fed on each refresh, times how long new
 * samples stay inside the enabled bounds, and OnHoldTimeReach counts a repetition once that lasts
 * Cfg_KeepTime seconds. Between repetitions the step waits Cfg_Del seconds when it is positive;
 * after Cfg_Rpt repetitions Stop halts the recorder and writes its data file plus a .met JSON file
 * with the same name prefix.
 */
package com.symeren.rel4dmt_ide;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

//----------------------------------------------------------------------------------------------------------------------
// PUX 训练对象
class Pu1Exer extends ADocx {

    /**
     * 0.25 s per sample matches the 4 samples per second below.
     */
    final static float StdCps = 0.25f;// 标准采样周期（秒为单位）
    final static  int StdDps = 4; // 标准采样频率（每秒多少次）

    // 记录等分数
    int          Cfg_Scl;
    boolean      Cfg_AboveEnb;
    int          Cfg_AboveVal;
    int          Cfg_KeepTime; // 均为整数，单位可以为秒
    boolean      Cfg_BelowEnb;
    int          Cfg_BelowVal;
    int          Cfg_Rpt;
    int          Cfg_Del;

    // 起始的拖放消息
    final static int _Cmd_UpGrp  = 30230000; // 更新分组
    final static int _Cmd_LoAboveVal = 30330001;
    final static int _Cmd_LoBelowVal = 30330002;
    final static int _Cmd_LoKeepTime = 30330003;
    final static int _Cmd_LoRpt      = 30330004;
    final static int _Cmd_LoDel      = 30330005;
    final static int _Cmd_Start      = 30330006;
    int mDragCmd = -1;

    float Now_Val;
    int   Now_Rpt;

    int     mExStep; // 在线训练步骤
    /**
     * mExDelTime is when the gap between repetitions began; mMilOk is when the current in-range
     * run began, 0 meaning none; mSecOk is that run's length in whole seconds.
     */
    long    mExDelTime;
    long    mMilOk;
    int     Mix_Rpt;
    float   mSecOk;

    /**
     * Writes the settings and repetition count as indented JSON, replacing any existing file;
     * failures show a toast instead of throwing.
     */
    void Save(String Name){
        File OutFile = GetUserFile(Name);
        FileOutputStream os = null;
        try {
            JSONObject J = new JSONObject();
            Utils.JsonPut(J, "Cfg_AboveEnb", Cfg_AboveEnb);
            Utils.JsonPut(J, "Cfg_AboveVal", Cfg_AboveVal);
            Utils.JsonPut(J, "Cfg_BelowEnb", Cfg_BelowEnb);
            Utils.JsonPut(J, "Cfg_BelowVal", Cfg_BelowVal);
            Utils.JsonPut(J, "Cfg_KeepTime", Cfg_KeepTime);
            Utils.JsonPut(J, "Cfg_Rpt", Cfg_Rpt);
            Utils.JsonPut(J, "Cfg_Del", Cfg_Del);
            Utils.JsonPut(J, "Now_Rpt", Now_Rpt);

            os = new FileOutputStream(OutFile, false);
            os.write(J.toString(1).getBytes());
            os.flush();
        } catch (Exception e) {
            AToast.Show("Failed to save " + Name + ": " + e.getMessage());
        } finally {
            Utils.ForceClose(os);
        }
    }
    @Override
    void Start(ARecx _Rec){
        super.Start(_Rec);

        Pu1Recx Rec= (Pu1Recx)_Rec;

        // 重要！记下训练的起始时间和精确到毫秒的起始时间
        AppStartMs = System.currentTimeMillis();
        // AppStartMs set just above is passed to Rec.Save in Stop, so both saved files are named
        // from this start time.
        ResetExerVars(true);
        Now_Val = 0; Now_Rpt = 0;

        // 如果记录对象尚未启动，则予以启动
        if(!Rec.IsRunning()) Rec.Start();
    }
    @Override
    void Stop(ARecx _Rec){
        super.Stop(_Rec);

        Pu1Recx Rec = (Pu1Recx)_Rec;
        mExStep = Pu1ExStep.Nul;
        // 如果记录对象尚未停止，则予以停止
        if(Rec.IsRunning()) Rec.Stop();

        // 保存数据
        String NamePrefix  = Rec.Save(1, AppKey, AppStartMs);
        this.Save(NamePrefix + ".met");
    }

    // 默认构造函数
    Pu1Exer(AConfData Conf, int Key) {
        super(1, Conf, Key);

        // 初始赋值
        Cfg_Scl   = 100;
        // Defaults: the value must stay from 20 to 50 for 10 seconds, once, with a 1 second gap.
        Cfg_AboveEnb = true;
        Cfg_AboveVal = 20;
        Cfg_KeepTime = 10;
        Cfg_BelowEnb = true;
        Cfg_BelowVal = 50;
        Cfg_Rpt = 1;
        Cfg_Del = 1;
        Mix_Rpt = -1;
    }
    Pu1Exer(Pu1Exer Other) {
        super(Other.mDocType, Other.AppConf, Other.AppKey);
        From(Other);
    }
    void From(Pu1Exer Other){
        Cfg_Scl    = Other.Cfg_Scl;
        Cfg_AboveEnb = Other.Cfg_AboveEnb;
        Cfg_KeepTime = Other.Cfg_KeepTime;
        Cfg_AboveVal = Other.Cfg_AboveVal;
        Cfg_BelowEnb = Other.Cfg_BelowEnb;
        Cfg_BelowVal = Other.Cfg_BelowVal;

        Now_Val    = Other.Now_Val;
        Cfg_Rpt    = Other.Cfg_Rpt;
        Cfg_Del    = Other.Cfg_Del;
        Now_Rpt    = Other.Now_Rpt;
        Mix_Rpt    = Other.Mix_Rpt;
    }
    void Invalidate(){
        Cfg_Scl    = -1;
        Cfg_AboveEnb = false;
        Cfg_AboveVal = -1;
        Cfg_KeepTime = -1;
        Cfg_BelowEnb = false;
        Cfg_BelowVal = -1;
        Now_Val    = -1;
        Cfg_Rpt    = -1;
        Cfg_Del    = -1;
        Now_Rpt    = -1;
        Mix_Rpt    = -1;
    }
    void ResetExerVars(boolean ForExercise){
        if(ForExercise)
            mExStep = Pu1ExStep.Run;
        else
            mExStep = Pu1ExStep.Nul;
        mExDelTime = 0;
        mMilOk = 0; mSecOk = 0;
    }
    /**
     * Clearing the timer makes the next repetition enter the range afresh; with Cfg_Rpt 1 the
     * first completed hold ends the exercise.
     */
    void OnHoldTimeReach(Pu1Recx Rec, Pux_Dev Pux) {
        OnExerEvent(true, false); // 此时可以抄练一次，给一个停止的。
        mMilOk = 0; mSecOk = 0;
        Now_Rpt++; if(Now_Rpt >= Cfg_Rpt) {

            // 停止当前训练并保存结果（讲Rec停下来吧）
            Stop(Rec);
            AToast.Show("1P Channel" + (Rec.mChannel+1) + " completed");
        }else {
            // 重复之间有间隔
            if (Cfg_Del > 0) {
                mExStep = Pu1ExStep.Del;
                mExDelTime = System.currentTimeMillis();
            } else {
                mExStep = Pu1ExStep.Run;
            }
        }
    }

    // 更新训练状态
    void Update(Pu1Recx Rec, Pux_Dev Pux) {
        if(!IsRunning()) return;

        if(Rec.NewSample) {
            Now_Val = Rec.NowValue; //更新上传数据至当前活动窗口
            if( mExStep == Pu1ExStep.Run) {
                boolean Ok = true;
                // Only enabled bounds are tested: the value fails below Cfg_AboveVal or above
                // Cfg_BelowVal, so with defaults 20 to 50 inclusive passes.
                if(Ok && Cfg_AboveEnb && Now_Val < (float)Cfg_AboveVal) Ok = false;
                if(Ok && Cfg_BelowEnb && Now_Val > (float)Cfg_BelowVal) Ok = false;

                if(Ok) {
                    if (mMilOk == 0) {
                        OnExerEvent(true, true); // 此时不能抄练。
                        mMilOk = System.currentTimeMillis();
                    }
                    // Whole seconds since the run began; a sample 9.9 s in gives 9, one at 10.0 s
                    // gives 10 and meets a keep time of 10.
                    mSecOk = (int) ( (System.currentTimeMillis() - mMilOk) / 1000 );
                    if (mSecOk >= Cfg_KeepTime) OnHoldTimeReach(Rec, Pux);
                }else{
                    mMilOk = 0; mSecOk = 0;
                }
            }
        }

        // 重复之间的延时时间已到，重设状态为 Run等待合格，重新开始计时
        if(mExStep == Pu1ExStep.Del && System.currentTimeMillis() - mExDelTime >= Cfg_Del * 1000) {
            mExStep = Pu1ExStep.Run;
        }
    }
}
