package com.symeren.rel4dmt_ide;
import android.graphics.Rect;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

class APageEmgx extends ACtrl {
    static final int NumDevsMax = Math.min(8, 8);
    static final int MaxNumMainLane = NumDevsMax / 2;
    static final Rect[] lMains = new Rect[NumDevsMax];   //Main function bar
    static final Rect[] lModls = new Rect[NumDevsMax];   //Modular selection row

    static final Rect[] lChnls = new Rect[NumDevsMax];   //Inner function bar
    static final Rect[] lGrphs = new Rect[NumDevsMax];   //Inner waveform area (right)
    static final Rect[] lInfos = new Rect[NumDevsMax];   //Inner parameter area (left)
    private static int   PageL, PageR, BodyT, BodyH, ChnlL, ChnlR, GrphL, GrphR, InfoL, InfoR;
    private static int[] BodyGapHs = new int[6];
    private MainLaneInfo[] mMainLaneInfos = new MainLaneInfo[MaxNumMainLane];  static class MainLaneInfo
    {
        int GrpMode = 1;
        boolean mEnabled;
        int mIndex;
        final EmgxInfo[] mViceInfos = new EmgxInfo[2];
        /**
         * Returns 0 for a disabled main lane whatever its vice lanes say. Both mViceInfos entries
         * must be non-null.
         */
        int GetNumEnabledViceLanes() {
            if (!mEnabled)
                return 0;
            int N = 0;
            for (int i = 0; i < 2; ++i)
            {
                if (mViceInfos[i].mEnabled)
                    ++N;
            }
            return N;
        }
    }
    static final String[] mModeNames = {"Muscle Activity", "Reaction Time", "Muscle Fatigue"};
    int NumTicks;
    static final String[] mBodyChnlNames = new String[] {"CH.01", "CH.02", "CH.03", "CH.04",
            "CH.05", "CH.06", "CH.07", "CH.08", "CH.09", "CH.10", "CH.11", "CH.12",
            "CH.13", "CH.14", "CH.15", "CH.16", };
    private int mNowCmd;
    final EmgxInfo[] mInfos = new EmgxInfo[NumDevsMax];
    int mMode = 0;
    final long[] mMvicGoMillis = new long[3];
    final long[] mTickMils = new long[128];  long mPlayMils;
    private boolean mFirstRender = true;
    private boolean mTimeSyncEnableIde;
    private int mAutoPlayDelay = 3;
    private int mExerIndex = 0, mExerCfgAboveVal = 20, mExerCfgKeepTime = 10, mExerCfgBelowVal = 50, mExerCfgRpt = 1, mExerCfgDel = 1;
    private int mImbalGrpMode = 4;
    private final int[] mImbalIndices = new int[2];
    AViewIdex mView = AViewIdex.This;
    /**
     * Last vice-lane counts seen by DoLayout. They start at zero, so with every lane disabled the
     * first call finds no change and lays nothing out.
     */
    private int[] mNumEnabledViceLanesArray = new int[MaxNumMainLane];
    private boolean DoLayout()
    {
        int numMainLanes = 0;
        boolean layoutChanged = false;
        // re-layout only when the number of enabled vice lanes of some main lane changed
        for (int i = 0; i < MaxNumMainLane; i++) {
            MainLaneInfo mainLane = this.mMainLaneInfos[i];
            if (mainLane.mEnabled) {
                numMainLanes++;
            }
            int numViceLanes = mainLane.GetNumEnabledViceLanes();
            if (this.mNumEnabledViceLanesArray[i] != numViceLanes) {
                this.mNumEnabledViceLanesArray[i] = numViceLanes;
                layoutChanged = true;
            }
        }
        if (!layoutChanged) {
            return false;
        }
        LayoutBasic(this.ww, this.wh);

        // Main-lane gap is about 6% of BodyH shared over the numMainLanes-1 gaps, at least 1 px,
        // and 0 for a single lane. For BodyH 1000 and three lanes: 1000*0.0598/2 rounds to 30.
        BodyGapHs[3] = (numMainLanes > 1) ? Math.max(1, Math.round(((float) BodyH) * 0.059813086f / ((float) (numMainLanes - 1)))) : 0;
        // Vice-lane gap is about 6% of one main lane's height, at least 1 px. With BodyH 1000,
        // three lanes and a 30 px main gap: 1030/3 = 343, minus 30 is 313, times 0.0605 gives 19.
        // The division is integer, so it needs at least one enabled main lane.
        BodyGapHs[2] = Math.max(1, Math.round(((BodyH + BodyGapHs[3]) / numMainLanes - BodyGapHs[3]) * 0.06048387f));
        int iEnabledMain = 0;
        for (int mainLaneIndex = 0; mainLaneIndex < MaxNumMainLane; ++mainLaneIndex)
        {
            MainLaneInfo mainLane = mMainLaneInfos[mainLaneIndex];
            int MainT, MainB;
            // A disabled main lane gets a zero-height rect and takes no slot, because iEnabledMain
            // only advances for enabled lanes.
            if (!mainLane.mEnabled) {
                MainT = 0;
                MainB = 0;
            } else {
                MainT = BodyT + Utils.StepWithGap(BodyH, BodyGapHs[3], iEnabledMain, numMainLanes, false);
                MainB = BodyT + Utils.StepWithGap(BodyH, BodyGapHs[3], iEnabledMain + 1, numMainLanes, false) - BodyGapHs[3];
                iEnabledMain++;
            }
            // The rects are static and shared by all instances. They are allocated once here and
            // then reused through set().
            if (lMains[mainLaneIndex] == null)
                lMains[mainLaneIndex] = new Rect();
            if (lModls[mainLaneIndex] == null)
                lModls[mainLaneIndex] = new Rect();
            lMains[mainLaneIndex].set(PageL, MainT, PageR, MainB);
            int MainH = lMains[mainLaneIndex].height();

            // Channel gap is 24/495 of the main height, at least 1 px. For MainH 313: 7512/495 =
            // 15.
            int ChnlG = Math.max(1, (24 * MainH) / 495);
            int ModuSpaceT = MainT + ChnlG;
            int ModuSpaceB = MainB - ChnlG;
            int ModuSpaceH = ModuSpaceB - ModuSpaceT;
            int ModuL = ChnlL + xPels(15);
            int ModuR = ChnlR - xPels(15);
            // The module row takes one fifth of the lane space left after two channel gaps.
            lModls[mainLaneIndex].set(ModuL, ModuSpaceT, ModuR, ModuSpaceT + (ModuSpaceH - ChnlG * 2) / 5);
            int ChnlSpaceT = lModls[mainLaneIndex].bottom + ChnlG;
            int ChnlSpaceB = ModuSpaceB;
            int ChnlSpaceH = ChnlSpaceB - ChnlSpaceT;

            int numViceLanes = mainLane.GetNumEnabledViceLanes();
            int iEnabledVice = 0;
            for (int viceLaneIndex = 0; viceLaneIndex < 2; ++viceLaneIndex)
            {
                // Main lane k owns device slots 2k and 2k+1, and MaxNumMainLane is NumDevsMax/2,
                // so i stays below NumDevsMax.
                int i = mainLaneIndex * 2 + viceLaneIndex;
                if (lChnls[i] == null)
                    lChnls[i] = new Rect();
                if (lGrphs[i] == null)
                    lGrphs[i] = new Rect();
                if (lInfos[i] == null)
                    lInfos[i] = new Rect();
                EmgxInfo info = mainLane.mViceInfos[viceLaneIndex];
                int ChnlT, ChnlB;
                // Channel bars always take both fixed slots of an enabled main lane. Graph and
                // info areas below are stacked only over enabled vice lanes, using the running
                // iEnabledVice.
                if (mainLane.mEnabled) {
                    ChnlT = ChnlSpaceT + Utils.StepWithGap(ChnlSpaceH, ChnlG, viceLaneIndex, 2, false);
                    ChnlB = ChnlSpaceT + Utils.StepWithGap(ChnlSpaceH, ChnlG, viceLaneIndex + 1, 2, false) - ChnlG;
                }
                else
                {
                    ChnlT = 0;
                    ChnlB = 0;
                }
                int ViceT = 0, ViceB = 0;
                if (info.isEnabled()) {
                    ViceT = MainT + Utils.StepWithGap(MainH, BodyGapHs[2], iEnabledVice, numViceLanes, false);
                    ViceB = MainT + Utils.StepWithGap(MainH, BodyGapHs[2], iEnabledVice + 1, numViceLanes, false) - BodyGapHs[2];
                    iEnabledVice++;
                }
                lChnls[i].set(ModuL,     ChnlT, ModuR, ChnlB);
                lGrphs[i].set(GrphL,     ViceT, GrphR, ViceB);
                lInfos[i].set(InfoL,     ViceT, InfoR, ViceB);
            }
        }
        // Buttons are registered only after every rect holds its new bounds.
        DoRegisterButtons();
        return true;
    }
    File GetDefaultLayoutFile() {
        return ADocx.GetSaveFile("EmgxLayout.json");
    }
    @Override
    void OnCreate(boolean FirstCreation) {
        super.OnCreate(FirstCreation);
        if (!FirstCreation)
            return;
        // Runs only on first creation, and copies each saved MVIC into the test threshold before
        // the mode is applied.
        for (int D = 0; D < NumDevsMax; ++D) {
            mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
        }
        OnSetMode();
    }
    @Override
    void OnDestroy() {
        // Stores the time-sync setting, then saves mode, ticks and lane settings under the same
        // indexed keys ApplyLayout reads. Failures are only logged.
        super.OnDestroy();
        AViewIdex.This.App_SetTimeSyncEnable(mTimeSyncEnableIde);
        try {
            JSONObject JEmgx = new JSONObject();
            Utils.JsonPut(JEmgx, "mMode", mMode);
            for (int t = 0; t < NumTicks; ++t)
                Utils.JsonPut(JEmgx, "mTickMils[" + t + "]", mTickMils[t]);
            for (int i = 0; i < MaxNumMainLane; ++i)
                Utils.JsonPut(JEmgx, "mMainEnabled[" + i + "]", mMainLaneInfos[i].mEnabled);
            for (int i = 0; i < NumDevsMax; ++i)
                Utils.JsonPut(JEmgx, "mEnabled[" + i + "]", mInfos[i].mEnabled);
            for (int i = 0; i < NumDevsMax; ++i)
                Utils.JsonPut(JEmgx, "mMuscle[" + i + "]", mInfos[i].mMuscle);
            for (int i = 0; i < NumDevsMax; ++i)
                Utils.JsonPut(JEmgx, "mMuscleDir[" + i + "]", mInfos[i].mMuscleDir);
            Utils.WriteString(GetDefaultLayoutFile(), JEmgx.toString(1));
        } catch (Exception ex) { TLog.logException(ex); }
    }
    void ApplyLayout(String JString, boolean WithTicks) {
        try {
            // A leading digit means the string is only a mode number. An empty string throws here,
            // and the catch leaves every field as it was.
            char ch = JString.charAt(0);
            if (ch >= '0' && ch <= '9') {
                mMode = Integer.parseInt(JString);
                return;
            }
            JSONObject JEmgx = new JSONObject(JString);
            mMode = Utils.JsonGetI32(JEmgx, "mMode", 0);
            if (WithTicks) {
                NumTicks = 0;
                for (int t = 0; t < mTickMils.length; ++t) {
                    // Ticks are read until the first missing key, which defaults to -1. Saved
                    // ticks must therefore be contiguous from index 0, as OnDestroy writes them.
                    long m = Utils.JsonGetI64(JEmgx, "mTickMils[" + t + "]", -1L);
                    if (m < 0)
                        break;
                    mTickMils[t] = m;
                    NumTicks = t + 1;
                }
            }
            for (int i = 0; i < MaxNumMainLane; ++i)
                mMainLaneInfos[i].mEnabled = Utils.JsonGetBool(JEmgx, "mMainEnabled[" + i + "]", mMainLaneInfos[i].mEnabled);
            for (int i = 0; i < NumDevsMax; ++i)
                mInfos[i].mEnabled = Utils.JsonGetBool(JEmgx, "mEnabled[" + i + "]", true);
            for (int i = 0; i < NumDevsMax; ++i)
                mInfos[i].mMuscle = Utils.JsonGetI32(JEmgx, "mMuscle[" + i + "]", -1);
            for (int i = 0; i < NumDevsMax; ++i)
                mInfos[i].mMuscleDir = Utils.JsonGetI32(JEmgx, "mMuscleDir[" + i + "]", 0);
        } catch (Exception ex) { TLog.logException(ex); }
    }
    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        if (!super.OnLayoutBegin(FirstLayout))
            return false;
        // The first layout does not compute lane rects here.
        if (FirstLayout)
            return false;
        DoLayout();
        return true;
    }


    /**
     * Snaps scale to the 1-2-5 series, taking mantissas up to 1.5 as 1, up to 3.5 as 2, up to 7.5
     * as 5, and above that as the next 1. Dir > 0 moves one step up and Dir < 0 one step down. For
     * 42: 4.2 becomes 5, giving 50, or 100 with Dir > 0, or 20 with Dir < 0. Scales below 1 are
     * not scaled up.
     */
    static int GrpScaleCorrect(float scale, int Dir) {
        int fact = 1;
        while (scale >= 10) {
            scale /= 10;
            fact *= 10;
        }
        int ret;
        if (scale <= 1.5f) {
            ret = 1;
        } else if (scale <= 2.5f + 1.0f) {
            ret = 2;
        } else if (scale <= 5.0f + 2.5f) {
            ret = 5;
        } else {
            fact *= 10;
            ret = 1;
        }
        if (Dir == 0)
            return ret * fact;
        if (Dir > 0) {
            if (ret == 5) {
                ret = 1;
                fact *= 10;
            } else if (ret == 1) {
                ret = 2;
            } else {
                ret = 5;
            }
        } else {
            if (ret == 1) {
                ret = 5;
                fact /= 10;
            } else if (ret == 2) {
                ret = 1;
            } else {
                ret = 2;
            }
        }
        // Stepping down from 1 leaves fact at 0 when it was 1, so the result is held at 1.
        return Math.max(1, ret * fact);
    }
    private int GetGrpMode(int D)
    {
        return (mMode == 3) ? mImbalGrpMode : mInfos[D].GrpMode;
    }
    private void SelectCorrectLaneForExercise() {
        if (!mInfos[mExerIndex].isEnabled())
            mExerIndex = GetFirstEnabledViceLane().mIndex;
    }
    /**
     * Keeps two different enabled lanes. Slot 0 is repaired first, so slot 1 is compared against
     * the repaired value. If no other lane is enabled, slot 1 falls back to slot 0.
     */
    private void SelectCorrectLanesForImbalance() {
        for (int L = 0; L < mImbalIndices.length; ++L) {
            int D = mImbalIndices[L];
            boolean enabled = mInfos[D].isEnabled();
            if (enabled) {
                if (L == 1) {
                    if (mImbalIndices[0] == mImbalIndices[L])
                        enabled = false;
                }
            }
            if (enabled)
                continue;
            if (L == 0) {
                mImbalIndices[L] = GetFirstEnabledViceLane().mIndex;
            } else {
                mImbalIndices[L] = mImbalIndices[0];
                for (D = 0; D < NumDevsMax; ++D) {
                    if (D == mImbalIndices[0])
                        continue;
                    if (!mInfos[D].isEnabled())
                        continue;
                    mImbalIndices[L] = D;
                    break;
                }
            }
        }
    }
    private void OnSetMode() {
        mFirstRender = true;
        // Mode 0 forces GrpMode 3 on every device. Leaving mode 0 turns 3 back into 1, so GrpMode
        // 3 is left only in mode 0.
        if (mMode == 0) {
            for (int D = 0; D < NumDevsMax; ++D)
                mInfos[D].GrpMode = 3;
        } else {
            for (int D = 0; D < NumDevsMax; ++D) {
                if (mInfos[D].GrpMode == 3)
                    mInfos[D].GrpMode = 1;
            }
        }
        if (mMode == 4)
            SelectCorrectLaneForExercise();
        if (mMode == 3)
            SelectCorrectLanesForImbalance();
    }
    @Override
    void PopupEditDialog_OnSelect(String Text) {
        // Commands 600 to 600+NumDevsMax-1 address device D.
        if (mNowCmd >= 100 + 500 && mNowCmd < 100 + 500 + NumDevsMax) {
            int D = (mNowCmd - (100 + 500));
            if (mMode == 0) {
                mInfos[D].mMvic = Float.parseFloat(Text.trim());
                mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
                AToast.Show(mBodyChnlNames[D] + " MVIC saved");
            }
        } else if (mNowCmd == 26) {
            float MvicVal = Float.parseFloat(Text.trim());
            for (int D = 0; D < NumDevsMax; ++D) {
                if (mInfos[D].isEnabled()) {
                    mInfos[D].mMvic = MvicVal;
                    mView.mEmgTest[D].RmsThres = MvicVal;
                }
            }
            AToast.Show(" MVIC saved");
        } else if (mNowCmd == 800) {
            // Auto-play delay is held to 0..300, and exercise settings to 0..9999.
            mAutoPlayDelay = Utils.ConstrainI(0, 300, Integer.parseInt(Text));
        } else if (mNowCmd == 80) {
            mExerCfgAboveVal = Utils.ConstrainI(0, 9999, Integer.parseInt(Text));
        } else if (mNowCmd == 81) {
            mExerCfgBelowVal = Utils.ConstrainI(0, 9999, Integer.parseInt(Text));
        } else if (mNowCmd == 82) {
            mExerCfgKeepTime = Utils.ConstrainI(0, 9999, Integer.parseInt(Text));
        } else if (mNowCmd == 83) {
            mExerCfgRpt = Utils.ConstrainI(0, 9999, Integer.parseInt(Text));
        } else if (mNowCmd == 84) {
            mExerCfgDel = Utils.ConstrainI(0, 9999, Integer.parseInt(Text));
        }
    }
    @Override
    void PopupSelectDialog_OnSelect(int SelIndex, String SelString) {
        int D;
        if (mNowCmd == 10) { //Mode dialog list
            int NewMode = SelIndex;
            if (NewMode == mModeNames.length) { //"Exit" is listed right after the mode names
                mView.ChangeMode(0);
                return;
            }
            mMode = NewMode;
            Ctrl_InvalidateCommands();
            OnSetMode();
        } else if (mNowCmd >= 100 + 500 && mNowCmd < 100 + 500 + NumDevsMax) {
            D = (mNowCmd - (100 + 500));
            if (mMode == 0) {
                // Item 0 opens manual entry and item 1 takes the recorded RMS maximum. Any other
                // item takes the temporary MVIC and clears it.
                if (SelIndex == 0) {
                    PopupEditDialog("MVIC edit", "Enter:", String.format("%.1f", mInfos[D].mMvic), true);
                } else {
                    float NewMvic;
                    if (SelIndex == 1) {
                        NewMvic = mView.mEmgRecs[D].Rms_Max;
                    } else {
                        NewMvic = mInfos[D].mMvicTemp;
                        mInfos[D].mMvicTemp = 0;
                    }
                    mInfos[D].mMvic = NewMvic;
                    mView.mEmgTest[D].RmsThres = NewMvic;
                    AToast.Show(mBodyChnlNames[D] + " MVIC saved");
                }
            } else if (mMode == 1) {
                // The first list item maps to CfgSd 1.
                mView.mEmgTest[D].m2.CfgSd = SelIndex + 1;
            }
        }
    }
    private void DoMode() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
            return;
        }
        ArrayList<String> Items = new ArrayList<String>();
        Collections.addAll(Items, mModeNames);
        Items.add("Exit");
        PopupSelectDialog("Mode select...", Items);
    }
    private void DoRangeMode() {
        // XOR with true toggles the flag.
        AIdex.mRangeMode = AIdex.mRangeMode ^ true;
        mView.App_OnSwitchRangeMode();
    }



    /**
     * Called with IsStart false, this only announces Ready but still builds the document list and
     * hands it over. Called with IsStart true while running, it stops and returns instead.
     */
    private void DoToolPlay(boolean IsStart) {
        if (!IsStart) {
            TLog.v("EMGX PLAY: ready");
            AToast.Show("Ready");
        } else if (AIdex.mRunning) {
            TLog.v("EMGX PLAY: stop - for start");
            DoToolStop(true); return;
        } else {
            TLog.v("EMGX PLAY: start");
            AToast.Show("Start");
            AIdex.mLogging = true;
        }
        ArrayList<ADocx> DocList = new ArrayList<ADocx>();
        // Outside mode 4 every enabled device's test document runs. In mode 4 only the exercise
        // document of mExerIndex runs.
        if (mMode != 4) {
            for (int D = 0; D < NumDevsMax; ++D) {
                if (mInfos[D].isEnabled()) {
                    Arrays.fill(mInfos[D].mMvicGoIndices, 0);
                    DocList.add(mView.mEmgTest[D]);
                }
            }
        } else {
            EmgExer Doc = mView.mEmgExer[mExerIndex];
            // A zero threshold disables that check.
            Doc.Cfg_AboveEnb = (mExerCfgAboveVal != 0);
            Doc.Cfg_AboveVal = mExerCfgAboveVal;
            Doc.Cfg_BelowEnb = (mExerCfgBelowVal != 0);
            Doc.Cfg_BelowVal = mExerCfgBelowVal;
            Doc.Cfg_KeepTime = mExerCfgKeepTime;
            Doc.Cfg_Rpt = mExerCfgRpt;
            Doc.Cfg_Del = mExerCfgDel;
            DocList.add(Doc);
        }
        // MVIC timing, tick history and the play baseline are reset before handing over, so this
        // run starts with no earlier ticks.
        Arrays.fill(mMvicGoMillis, 0L);
        mPlayMils = System.currentTimeMillis();
        Arrays.fill(mTickMils, 0L); NumTicks = 0;
        mView.App_StartStopEx(DocList, false, null);
    }
}
