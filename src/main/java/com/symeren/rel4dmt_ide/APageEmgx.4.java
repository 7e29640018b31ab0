package com.symeren.rel4dmt_ide;

import java.util.ArrayList;

@SuppressWarnings("FieldCanBeLocal")
class APageEmgx extends ACtrl {

    /**
     * 8 devices form 4 main lanes of 2 channels each.
     */
    static final int NumDevsMax=Math.min(8,8);
    static final int MaxNumMainLane=NumDevsMax/2;

    private int mNowCmd;

    private MainLaneInfo[] mMainLaneInfos=new MainLaneInfo[MaxNumMainLane];
    final EmgxInfo[] mInfos=new EmgxInfo[NumDevsMax];
    private int _muscleSelectingDevice;
    int mMode=0;
    int mToolMode=11;
    final long[] mMvicGoMillis=new long[3];
    final long[] mTickMils=new long[128];
    long mPlayMils;
    int NumTicks;
    private int mAutoPlayDelay =3;

    private int mExerIndex;
    private int mExerCfgAboveVal=20,mExerCfgKeepTime=10,mExerCfgBelowVal=50,mExerCfgRpt=1,mExerCfgDel=1;
    private int mImbalGrpMode=4;


    static final String[] mBodyChnlNames=
            {
                    "CH.01","CH.02","CH.03","CH.04","CH.05","CH.06","CH.07","CH.08",
                    "CH.09","CH.10","CH.11","CH.12","CH.13","CH.14","CH.15","CH.16",
            };
    AViewIdex mView=AViewIdex.This;

    static class MainLaneInfo {
        boolean mEnabled;
        int mIndex;
        final EmgxInfo[] mViceInfos=new EmgxInfo[NumDevsMax/MaxNumMainLane];
        int GrpMode=1;
        /**
         * A disabled lane always counts 0 enabled channels.
         */
        int GetNumEnabledViceLanes() {
            if (!mEnabled) {return 0;}
            int ret=0;
            for (int i=0;i < mViceInfos.length;++i) {
                if (mViceInfos[i].mEnabled) {++ret;}
            }
            return ret;
        }
    }
    /**
     * Stop measurement
     * @param PlayWithLoggingOnStop If true, start playing again with logging after stopping
     */
    private void DoToolStop(final boolean PlayWithLoggingOnStop) {
        AToast.Show("Stop");
        // Logging is read when stop is requested, and that value is used later inside the
        // callback. The MVIC average is only computed when logging was on and the page is in mode
        // 0.
        final boolean _Logging=AIdex.mLogging;
        mView.App_StopRunning(_Logging,_Logging,true,new Runnable() {
            @Override
            public void run() {
                if (_Logging && mMode==0) {
                    for (int D=0;D < NumDevsMax;++D) {
                        if (mInfos[D].isEnabled()) {
                            final EmgRecx mRec=mView.mEmgRecs[D];
                            final int IntDps=EmgTest.IntDps(mRec.Dps);
                            final int IdxMax=Math.max(0,mRec.Dat_Read-1);
                            double ValueSum=0;
                            int NumStagesValid=0;
                            /*
                            3 mvic samplings are used as the average
                             */
                            for (int iStage=0;iStage < 3;++iStage) {
                                /*
                                Skip stages that were not sampled
                                */
                                if (mInfos[D].mMvicGoIndices[iStage]==0) {continue;}
                                // Each stage window starts mEmgMvicForeSecs after the go index and
                                // lasts mEmgMvicBodySecs, both clamped to the last read sample.
                                // With IntDps 1000, ForeSecs 1, BodySecs 3 and go index 5000,
                                // samples 6000 to 8999 are averaged. A stage started near the end
                                // of the recording shrinks, or is dropped by the next check.
                                final int Start=Math.min(IdxMax,mInfos[D].mMvicGoIndices[iStage]+AConfData.mEmgMvicForeSecs*IntDps);
                                final int End=Math.min(IdxMax,Start+AConfData.mEmgMvicBodySecs*IntDps);
                                if (End-Start <=0) {continue;}
                                double Sum=0;
                                for (int i=Start;i < End;++i) {
                                    Sum+=mRec.GetOneRms(i);
                                }
                                final float Avr=(float)(Sum/Math.max(1,End-Start));
                                ValueSum+=Avr;
                                ++NumStagesValid;
                            }
                            if (NumStagesValid > 0) {
                                // Every valid stage counts equally, whatever its window length, so
                                // a shortened stage weighs as much as a full one.
                                final float Avr=(float)(ValueSum/NumStagesValid);
                                mInfos[D].mMvicTemp=Avr;
                                AToast.Show(NumStagesValid+" measurements average saved as MVIC/RVC factor: "+String.format("%.1f",Avr));
                            }
                        }
                    }
                }
                if (PlayWithLoggingOnStop) {
                    // The restart is queued on the handler, so it runs only after this stop
                    // callback has returned.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DoToolPlay(true);
                        }});
                }
            }});
    }
    private void DoToolTick() {
        if (!AIdex.mRunning) {
            AToast.Show("Add landmark while measurement running");
            return;
        }
        AToast.Show("Landmark added");
        // Landmarks are stored as milliseconds since play started.
        mTickMils[NumTicks++]= System.currentTimeMillis()-mPlayMils;
    }
    private void DoToolMvic() {
        if (mMode != 0) {return;}
        if (!AIdex.mRunning) {
            AToast.Show("Sample MVIC while measurement running");
            return;
        }
        // Commands 22, 23 and 24 select MVIC stages 0, 1 and 2. A go index of 0 marks a stage as
        // not sampled, so a stage started at read position 0 is skipped when averaging.
        final int iMvic=mNowCmd-22;
        AToast.Show("MVIC "+(iMvic+1)+" sampling started");
        for (int D=0;D < NumDevsMax;++D) {
            if (mInfos[D].isEnabled() && mView.mEmgTest[D].Running) {
                // Only devices whose test is running get a new go index. The others keep the index
                // from any earlier sampling.
                mInfos[D].mMvicGoIndices[iMvic]=mView.mEmgRecs[D].Dat_Read;
            }
        }
        mMvicGoMillis[iMvic]= System.currentTimeMillis();
    }
    /**
     * MVIC: use maximum values
     */
    private void DoToolMvicMax() {
        if (AIdex.mRunning) {
            AToast.Show("Can not change settings in action");
            return;
        }
        for (int D=0;D < NumDevsMax;++D) {
            if (mInfos[D].isEnabled()) {
                // The maximum RMS becomes both the MVIC and the test's RMS threshold.
                mInfos[D].mMvic=mView.mEmgRecs[D].Rms_Max;
                mView.mEmgTest[D].RmsThres=mView.mEmgRecs[D].Rms_Max;
            }
        }
        AToast.Show(" MVIC saved");
    }

    private void DoToolMvicUsr() {
        if (AIdex.mRunning) {
            AToast.Show("Can not change settings in action");
            return;
        }
        PopupEditDialog("MVIC edit"
                ,"Enter:"
                ,String.format("%.1f",0f),true);
    }
    private void DoBodyChnl() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
            return;
        }
        Ctrl_InvalidateCommands();
        final int D=mNowCmd-200;
        if (!mInfos[D].mEnabled) {
            mInfos[D].mEnabled=true;
            // In exercise mode a newly enabled channel becomes the exercise channel.
            if (mMode==4) {mExerIndex=D;}
        } else {
            // A channel's main lane is D/2, with two channels per lane. Disabling is refused when
            // it would leave the lane with no enabled channel. It is also refused while the lane
            // itself is disabled, because the count is then 0.
            MainLaneInfo I=mMainLaneInfos[D/2];
            if (I.GetNumEnabledViceLanes() <= 1) {
                AToast.Show("At least one channel should be active");
                return;
            }
            mInfos[D].mEnabled=false;
        }
        if (mMode==4) {SelectCorrectLaneForExercise();}
        if (mMode==3) {SelectCorrectLanesForImbalance();}
    }
    private void DoBodyConn() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
            return;
        }
        // Command 100+k acts on device 2k, the first channel of pair k. The connection goes
        // through that pair's hardware id (device + 256).
        final int D=(mNowCmd-100)*2;
        final int IDD=D+256;
        final int H_IDD=BlueInfo.GetHardwareIdd(IDD);
        final int i=H_IDD-256;
        final BlueInfo B=mActivity.BT_GetInfo(H_IDD);
        // Connect and disconnect requests are ignored while a previous one is still in progress.
        if (B.InProgress) {return;}
        if (!B.Connected) {
            mActivity.mExecutor.Dev_Connect(H_IDD);
        } else {
            AToast.Show(mBodyChnlNames[D]+" disconnect");
            mActivity.mExecutor.Dev_Disconnect(H_IDD);
        }
    }

    private void DoBodyUser() {
        if (AIdex.mRunning) {
            AToast.Show("Can not change settings in action");
            return;
        }
        final int D=mNowCmd-600;
        if (mMode==0) {
            ArrayList<String> Items=new ArrayList<>();
            Items.add("Custom input value as MVIC");
            Items.add("Measurement maximum("+String.format("%.1f",mView.mEmgRecs[D].Rms_Max)+"\u33b6) as MVIC");
            // A zero mMvicTemp means no measured MVIC exists, so that third option is left out.
            if (mInfos[D].mMvicTemp !=0) {
                Items.add("Measured MVIC("+String.format("%.1f",mInfos[D].mMvicTemp)+"\u33b6) as MVIC");
            }
            PopupSelectDialog("MVIC source select...",Items);
        } else if (mMode==1) {
            ArrayList<String> Items=new ArrayList<>();
            // Offers 1 SD to 5 SD.
            for (int i=1;i <= 5;i++) {
                Items.add(i+" SD");
            }
            PopupSelectDialog("SD select...",Items);
        }
    }
    private void DoBodyInfo() {

    }
    private void DoBodyGrphScale() {
        // Commands 400+D step the scale with +1 and commands 500+D with -1.
        final boolean Negative = (mNowCmd >= 400 && mNowCmd < 400 + NumDevsMax);
        final int D=Negative ? mNowCmd-400 : mNowCmd-500;
        final EmgTest mDoc=mView.mEmgTest[D];
        int d=Negative ? +1 : -1;
        // Modes 3 and 4 share the threshold scale. Modes 1 and 5 both keep RmsScaleUi in step with
        // RmsScale.
        switch (GetGrpMode(D)) {
            case 0:
                mDoc.RawScale=GrpScaleCorrect(mDoc.RawScale,d);
                break;
            case 1:
                mDoc.RmsScale=GrpScaleCorrect(mDoc.RmsScale,d);
                mDoc.RmsScaleUi=mDoc.RmsScale;
                break;
            case 2:
                mDoc.FftScale10=GrpScaleCorrect(mDoc.FftScale10,d);
                break;
            case 3:
            case 4:
                mDoc.RmsThresScale=GrpScaleCorrect(mDoc.RmsThresScale,d);
                break;
            case 5:
                mDoc.RmsScale=GrpScaleCorrect(mDoc.RmsScale,d);
                mDoc.RmsScaleUi=mDoc.RmsScale;
                break;
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    boolean OnCommand(Object Ctrl,int CtrlId) {
        if (Ctrl!=this) {
            return super.OnCommand(Ctrl,CtrlId);
        }
        // Stored before dispatch because the Do handlers derive the device or stage index from
        // mNowCmd.
        mNowCmd = CtrlId;
        if (mNowCmd==10) {
            DoMode();
        } else if (mNowCmd==0) {
            mToolMode=10;
            AIdex.is2emSkin=true;
            mView.ChangeMode(0);
        } else if (mNowCmd==1) {
            mToolMode=11;
        } else if (mNowCmd==2) {
            mToolMode=20;
            mMode=0;
            OnSetMode();
        } else if (mNowCmd==3) {
            mToolMode=21;
            mMode=1;
            OnSetMode();
        } else if (mNowCmd==4) {
            mToolMode=22;
            mMode=3;
            OnSetMode();
        } else if (mNowCmd==5) {
            mToolMode=23;
            mMode=4;
            OnSetMode();
        } else if (mNowCmd==6) {
            mToolMode=30;
        } else if (mNowCmd==7) {
            mToolMode=31;
            mView.ChangeMode(0);
        } else if (mNowCmd==8) {
            UiUtil.OpenUrl(mActivity,"http://www.emg-vendor.example/dataroom1.php");
        } else if (mNowCmd==9) {
            mToolMode = 33;
            mActivity.FinishActivity();
        } else if (mNowCmd>=90 && mNowCmd < 90+MaxNumMainLane) {
            int d=mNowCmd-90;
            mMainLaneInfos[d].mEnabled=!mMainLaneInfos[d].mEnabled;
            EmgxInfo def=GetFirstEnabledViceLane();
            if (def==null) {
                mMainLaneInfos[d].mEnabled=true;
                AToast.Show("At least one device should be active");
            }
            if (mMode==4) {SelectCorrectLaneForExercise();}
            if (mMode==3) {SelectCorrectLanesForImbalance();}
        } else if (mNowCmd >= 100 && mNowCmd < 100+MaxNumMainLane) {
            DoBodyConn();
        } else if (mNowCmd == 800) {
            PopupEditDialog("Ready Seconds"
                    ,"Enter:"
                    ,String.format("%d",mAutoPlayDelay),true);
        } else if (mNowCmd==27) {
            mImbalGrpMode=4;
        } else if (mNowCmd==28) {
            mImbalGrpMode=5;
        } else if (mNowCmd==80) {
            PopupEditDialog("Above (0 to disable)"
            ,"Enter:"
                    ,String.format("%d",mExerCfgAboveVal),true);
        } else if (mNowCmd==81) {
            PopupEditDialog("Below (0 to disable)"
                    ,"Enter:"
                    ,String.format("%d",mExerCfgBelowVal),true);
        } else if (mNowCmd==82) {
            PopupEditDialog("Hold time"
                    ,"Enter:"
                    ,String.format("%d",mExerCfgKeepTime),true);
        } else if (mNowCmd==83) {
            PopupEditDialog("Repeat"
                    ,"Enter:"
                    ,String.format("%d",mExerCfgRpt),true);
        } else if (mNowCmd==84) {
            PopupEditDialog("Delay"
                    ,"Enter:"
                    ,String.format("%d",mExerCfgDel),true);
        } else if (mNowCmd==11) {
            DoRangeMode();
        } else if (mNowCmd==12) {
            if (!AIdex.mRangeMode) { DoRangeMode(); }
        } else if (mNowCmd==13) {
            if (AIdex.mRangeMode) { DoRangeMode(); }
        } else if (mNowCmd==20) {
            if (!AIdex.mLogging) {
                // When a measurement is already running without logging, play is started again
                // with logging.
                DoToolPlay(AIdex.mRunning);
            } else {
                TLog.v("EMGX PLAY: stop");
                DoToolStop(false);
            }
        } else if (mNowCmd==21) {
            DoToolTick();
        } else if (mNowCmd >= 22 && mNowCmd < 22+3) {
            DoToolMvic();
        } else if (mNowCmd==25) {
            DoToolMvicMax();
        } else if (mNowCmd==26) {
            DoToolMvicUsr();
        } else if (mNowCmd >= 200 && mNowCmd < 200+NumDevsMax) {
            DoBodyChnl();
        } else if (mNowCmd >= 100 && mNowCmd < 100+NumDevsMax) {
            DoBodyConn();
        } else if (mNowCmd >= 600 && mNowCmd < 600+NumDevsMax) {
            DoBodyUser();
        } else if (mNowCmd >= 700 && mNowCmd < 700+NumDevsMax) {
            DoBodyInfo();
        } else if ((mNowCmd >= 400 && mNowCmd < 400+NumDevsMax)||
                ((mNowCmd >= 500 && mNowCmd < 500+NumDevsMax))) {
            DoBodyGrphScale();
        } else if (mNowCmd >= 1000 && mNowCmd < 1000+NumDevsMax) {
            int D=mNowCmd-1000;
            _muscleSelectingDevice=D;
            mWindow.View_Add(true,new AViewEmgxMuscle(
                    this,mInfos[D].mMuscle
                    ,mInfos[D].mMuscleDir
            ));
        }
        // Every command addressed to this page is reported as handled, even one that matches no
        // branch.
        return true;
    }
    void OnSelectMuscle(int muscle, int muscleDir) {
        int D=_muscleSelectingDevice;
        // Any out-of-range muscle clears the choice to -1 with direction 0.
        if (muscle>=0 && muscle<muscleNames.length) {
            mInfos[D].mMuscle = muscle;
            mInfos[D].mMuscleDir = muscleDir;
        } else {
            mInfos[D].mMuscle = -1;
            mInfos[D].mMuscleDir = 0;
        }
    }
}
