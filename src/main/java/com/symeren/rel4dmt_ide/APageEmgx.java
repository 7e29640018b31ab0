package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;
import java.util.Arrays;
import java.util.HashMap;

class APageEmgx extends ACtrl
{
    /**
     * Position, anchor and size of one button, with separate image specs for its normal and active
     * looks.
     */
    static final class ButtonDefine
    {
        float mAncX, mAncY;
        int mCmd;
        String mKey;
        int mPosX, mPosY, mSizeX, mSizeY;
        ButtonImageSpec mImageNormalSpec=new ButtonImageSpec();
        ButtonImageSpec mImageActiveSpec=new ButtonImageSpec();
    }

    /**
     * Key and path may each be null. A zero size means the image's own size.
     */
    static class ButtonImageSpec
    {
        String mImageKey;
        String mImagePath;
        int mSizeX, mSizeY;
    }

    /**
     * Returning true from either actor stops the walk and makes that lane the result.
     */
    public interface ViceLaneActor {boolean action(int iMain, MainLaneInfo mainInfo, int iVice, EmgxInfo viceInfo);}
    public interface MainLaneActor {boolean action(int iMain, MainLaneInfo mainInfo);}

    static class MainLaneInfo {
        boolean mEnabled;int mIndex;
        final EmgxInfo[] mViceInfos=new EmgxInfo[MaxNumViceLane];
        /**
         * Each main lane starts in RMS graph mode.
         */
        int GrpMode=GrpMode_Rms;
        /**
         * A disabled main lane counts as 0 whatever its vice flags say. Needs every mViceInfos
         * slot filled, which DoInitialize does.
         */
        int GetNumEnabledViceLanes(){
            if (!mEnabled) return 0; int num=0;
            for (int iVice=0; iVice<MaxNumViceLane; ++iVice){if (mViceInfos[iVice].mEnabled) ++num;}
            return num;
        }
    }

    static private int BodyT,BodyH,BodyB;
    static private int ChnlL,ChnlW,ChnlR;

    /**
     * Body command bases are spaced 100 apart.
     */
    final static int Cmd_BodyChnl0=200;
    final static int Cmd_BodyGrph0=300;
    final static int Cmd_BodyGrphScaleNeg0=400;
    final static int Cmd_BodyGrphScalePos0=500;
    final static int Cmd_BodyInfo0=700;
    final static int Cmd_BodyUser0=600;
    final static int Cmd_Mode=10;
    final static int Cmd_Muscle0=1100; static final int Cmd_MusclePopup0=1000;
    final static int Cmd_RangeMode=11;
    final static int Cmd_RangeModeRange=12, Cmd_RangeModePoint=13;
    final static int Cmd_Sect=30;
    final static int Cmd_StatReady=800;
    final static int Cmd_Time=40;
    final static int Cmd_TimeScaleNeg=50;
    final static int Cmd_TimeScalePos=51;
    static final int Cmd_Tool4dmt=7;
    static final int Cmd_ToolAnalysis=6;
    static final int Cmd_ToolChnl0=90;
    static final int Cmd_ToolConn0=100;
    static final int Cmd_ToolDevice=1;
    static final int Cmd_ToolExerThMin=80, Cmd_ToolExerThMax=81, Cmd_ToolExerTime=82 , Cmd_ToolExerCount=83, Cmd_ToolExerDelay=84;
    static final int Cmd_ToolGuide=8;
    static final int Cmd_ToolImbalMode1=27, Cmd_ToolImbalMode2=28;
    final static int Cmd_ToolMgmt=0;
    static final int Cmd_ToolModeActivity=2;
    static final int Cmd_ToolModeExercise=5;
    static final int Cmd_ToolModeImbalance=4;
    static final int Cmd_ToolModeReaction=3;
    static final int Cmd_ToolMvic0=22;
    static final int Cmd_ToolMvic1=23;
    static final int Cmd_ToolMvic2=24;
    static final int Cmd_ToolMvicMax=25;
    static final int Cmd_ToolMvicUsr=26;
    static final int Cmd_ToolPlay=20;
    static final int Cmd_ToolQuit=9;
    static final int Cmd_ToolTick=21;

    final static int GrpMode_Cnt=4; // Number of graph display modes
    final static int GrpMode_Fft=2;
    final static int GrpMode_Raw=0;
    final static int GrpMode_Rms=1;
    final static int GrpMode_Rth=3;

    static private int GrphL,GrphW,GrphR;
    static private int GsclL,GsclW,GsclR;
    static private int InfoL,InfoW,InfoR;
    static final int MaxNumViceLane=2;
    static private int MiniT,MiniH,MiniB;

    static final int
            ModeX_Mgmt=10
            ,ModeX_Device=11
            ,ModeX_Activity=20
            ,ModeX_Reaction=21
            ,ModeX_Imbalance=22
            ,ModeX_Exercise=23
            ,ModeX_Analysis=30
            ,ModeX_4dmt=31
            ,ModeX_Guide=32
            ,ModeX_Quit=33
            ;
    static final int
            Mode_MuscleActivity=0
            ,Mode_ReactionTime=1
            ,Mode_MuscleFatigue=2
            ,Mode_Imbalance=3
            ,Mode_Exercise=4
            ,Mode_Exit=5
            ;

    static private int PageL,PageW,PageR;
    static private int PageT,PageH,PageB;
    static private int SectT,SectH,SectB;
    static private int StatT,StatH,StatB;
    static private int TimeT,TimeH,TimeB;
    static int ToolT,ToolH,ToolB;

    static final int Up_CtrlDirNone=0;
    static final int Up_CtrlDirHorz=1;
    static final int Up_CtrlDirVert=2;
    private final static int Up_FrameColor=0xFF000000;
    private final static int Up_RawGridTextColor=0xFF888888;
    private final static int Up_RmsGridTextColor=0xFF888888;
    private final static int Up_TimeTextColor=0xFF444444;

    static int mDisplayW=0;
    static int mDisplayH=0;
    final static int mLogicalH=1600;
    final static int mLogicalW=2560;
    static float toXPels,toYPels;

    private static final int tool2ActivityNumButtons=3;
    private static final int tool2AnalysisNumButtons=2;
    private static final int tool2ExerciseNumButtons=5;
    private static final int tool2ImbalanceNumButtons=2;

    /**
     * Both arguments are 8, so NumDevsMax is 8.
     */
    static final int NumDevsMax=Math.min( 8 , 8 );
    /**
     * Integer division, 8/2 = 4 lanes. NumDevsMax must be a multiple of MaxNumViceLane, or the
     * last device in DoInitialize maps past the end of mMainLaneInfos; with 9 devices, device 8
     * maps to lane 4.
     */
    static final int MaxNumMainLane=(NumDevsMax/MaxNumViceLane);

    static final String muscleNames[] =  { "1. Brachioradialis" , "2. Flexor Digitorum\nSuperficialis"
            , "3. Biceps Brachii" , "4. Triceps Brachii" , "5. Deltoid" , "6. Stemocleidomastoid" , "7. Pectoralis Major"
            , "8. Upper Trapezius" , "9. Middle Trapezius" , "10. Lower Trapezius" , "11. Teres Major"
            , "12. Rectus Abdominals" , "13. Erector Spine" , "14. Gluteus Maximus" , "15. Gracilis"
            , "16. Rectus Femoris" , "17. Sartorius" , "18. Biceps Femoris" , "19. Tibialis Anterior" , "20. Gastrocnemius" };

    private static SparseArray<String> mIntToString =new SparseArray<String>(); /// cache of int-to-string conversions
    private static RectF _prevButtonRect=new RectF();

    final static Rect lToolGrid=new Rect();
    final static Rect lMiniGrid=new Rect();
    final static Rect lSectGrid=new Rect();
    final static Rect lSect=new Rect();
    final static Rect lBodyGrid=new Rect();
    final static Rect lTimeGrid=new Rect();
    final static Rect lTime=new Rect();
    final static Rect lStatGrid=new Rect();
    final static Rect lStat=new Rect();

    final static Rect[] lMains=new Rect[NumDevsMax];
    final static Rect[] lModls=new Rect[NumDevsMax];
    final static Rect[] lChnls=new Rect[NumDevsMax];
    final static Rect[] lGrphs=new Rect[NumDevsMax];
    final static Rect[] lInfos=new Rect[NumDevsMax];

    static private int[] BodyGapHs=new int[6];
    static int mReservedCmd=-1;
    private final static Rect UnitRect=new Rect(0,0,1,1);

    static final int mModeColor=HtmlColor(0x4080BF);
    static final int mToolPlayColor=HtmlColor(0x42B2D7);
    static final int mToolTickColor=HtmlColor(0xC65C39);
    static final int mToolMvicColor=HtmlColor(0xFFA64D);
    static final int mSectFillColor=HtmlColor(0x7C568F);
    static final int mBodyConnColor=HtmlColor(0xE9E8E2);
    static final int mBodyVaryColor=HtmlColor(0x80B319);
    static final int mBodyMvicColor=mBodyVaryColor;
    static final int mBodyRtSdColor=mBodyVaryColor;
    static final int mBodyInfoColor=HtmlColor(0xFFA64D);
    static final int mTimeFillColor=HtmlColor(0x42B2D7);

    static final String[] mModeNames={ "Muscle Activity" , "Reaction Time" , "Muscle Fatigue" ,   };
    static final String[] mToolMvicNames={ "MVIC 1" , "MVIC 2" , "MVIC 3" ,   };
    static final String[] mBodyChnlNames={ "CH.01" , "CH.02" , "CH.03" , "CH.04" , "CH.05" , "CH.06" , "CH.07" , "CH.08" , "CH.09" , "CH.10" , "CH.11" , "CH.12" , "CH.13" , "CH.14" , "CH.15" , "CH.16" ,   };
    static final String[] mGrpModeNames={ "BPF" , "RMS" , "FFT" , "%MVIC" , "\u0394%MVIC" , "\u0394RMS" } ;

    private static String subVersionString=null;

    private static final String[] _emgHardNames={ "E001" , "E002" , "E003" , "E004" };
    private static final String[] _emgConnIconPaths={ "emgx/tool/conn0.png" , "emgx/tool/conn1.png" , "emgx/tool/conn2.png" , "emgx/tool/conn3.png" , "emgx/tool/conn4.png" };

    private static int Up_NumVertexSamples_Raw=16384;
    private static int Up_NumVertexSamples_Rms=16384;

    int NumTicks;
    private int Up_CtrlDir;
    private Bitmap _commonButton1;
    private Bitmap _commonButton2;
    private int _muscleSelectingDevice;
    private int mNowCmd;
    long mPlayMils;
    private boolean mTimeSyncEnableIde;
    private MainLaneInfo[] mMainLaneInfos=new MainLaneInfo[MaxNumMainLane];
    final EmgxInfo[] mInfos=new EmgxInfo[NumDevsMax];
    int mMode=Mode_MuscleActivity;
    int mToolMode=ModeX_Device;
    /**
     * One start time per MVIC slot, matching the three entries of mToolMvicNames.
     */
    final long[] mMvicGoMillis=new long[3];
    final long[] mTickMils=new long[128];
    private int mUiCtrlDevice=-1;
    private boolean mFirstRender=true;
    private int mAutoPlayDelay=3; ///[sec]
    private int mExerIndex=0;
    private int mExerCfgAboveVal=20,mExerCfgKeepTime=10,mExerCfgBelowVal=50;
    private int mExerCfgRpt=1,mExerCfgDel=1;
    private int mImbalGrpMode=4;
    private final int[] mImbalIndices=new int[2];

    private HashMap<String, ButtonDefine> mRegisteredButtons=new HashMap<String, ButtonDefine>();
    private boolean mIsRegisteredButtons=false;
    private int[] mNumEnabledViceLanesArray=new int[MaxNumMainLane];

    final Rect lModeGrid=new Rect();
    private int Up_CtrlCmd=-1;

    final UiSelectPicker uiSelectPicker=new UiSelectPicker();
    final UiRangePicker uiRangePicker=new UiRangePicker();
    final UiTimeWindow uiTimeWindow=new UiTimeWindow();
    final UiTimeScroll uiTimeScroll=new UiTimeScroll();
    final UiValueScale uiValueScale=new UiValueScale();

    private final AUiValue uTimeWindowText=new AUiValue(),uRangeX=new AUiValue() ,uRangeY=new AUiValue();
    private final AUiValue uImbalCenterText=new AUiValue();
    /**
     * One battery value per entry of _emgHardNames.
     */
    private final AUiValue[] _uBattPercents=new AUiValue[]{ new AUiValue() , new AUiValue() , new AUiValue() , new AUiValue() };
    private final AUiValue _uExerAbove=new AUiValue();
    private final AUiValue _uExerBelow=new AUiValue();
    private final AUiValue _uExerHoldTime=new AUiValue();
    private final AUiValue _uExerRepeat=new AUiValue();
    private final AUiValue _uExerInterval=new AUiValue();
    private final AUiValue _uStatElapsed=new AUiValue();
    private final AUiValue _uStatReady=new AUiValue();
    private final AUiValue[] _uExerGridValues=new AUiValue[]{ new AUiValue() , new AUiValue() , new AUiValue() };
    private final AUiValue _uExerNowValue=new AUiValue();

    final Rect _rcImbalanceTempRectGrph=new Rect();
    final Rect _rcImbalanceTempRectInfo=new Rect();

    private AUiValue[] _uMuscleNames=new AUiValue[NumDevsMax];
    private final Rect[] __rc2s=new Rect[NumDevsMax];
    private final ADocx[] __Docs=new ADocx[NumDevsMax];
    private final int[] __Grps=new int[NumDevsMax];

    protected String FftScaleStr_Str="";
    protected int FftScaleStr_Val=-32767;
    protected String FftMidHzStr_Str="";
    protected int FftMidHzStr_Val=-32767;
    AViewIdex mView=AViewIdex.This;

    APageEmgx(MainActivity _Activity) {super(_Activity, -1); DoInitialize();}
    private void DoInitialize()
    {
        // Reads AIdex.mTimeSyncEnable into mTimeSyncEnableIde before time sync is switched on, so
        // it holds the value from before that call.
        mTimeSyncEnableIde=AIdex.mTimeSyncEnable;
        AViewIdex.This.App_SetTimeSyncEnable(true);

        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        {
            MainLaneInfo mainInfo=(mMainLaneInfos[iMain]=new MainLaneInfo());
            // Only lane 0 starts enabled, so just devices 0 and 1 can count as enabled vice lanes
            // at first.
            mainInfo.mIndex =iMain; mainInfo.mEnabled=(iMain==0);
        }
        for (int D=0; D<NumDevsMax; ++D)
        {
            // Device D belongs to main lane D/MaxNumViceLane at vice slot D%MaxNumViceLane, so
            // device 5 lands in lane 2, slot 1. The EmgxInfo is given its lane before the
            // arraycopy below fills that lane's vice slots.
            int iMain=(D/MaxNumViceLane); MainLaneInfo mainInfo=mMainLaneInfos[iMain];
            // An existing EmgxInfo is kept, and Reset is passed its current enabled flag, so a
            // repeated initialize keeps each device's enabled state.
            if (mInfos[D]==null) mInfos[D]=new EmgxInfo(mainInfo,D);
            mInfos[D].Reset(mInfos[D].mEnabled); EmgTest Doc=mView.mEmgTest[D];
            // Every device's document gets these default scales and offset on each initialize.
            Doc.RefTs().Reset(false); Doc.RawScale=500f;Doc.RawOffset=0f;Doc.RmsScale=100;Doc.RmsScaleUi=100f; Doc.FftScale10=100;
        }
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain) //2ch each
        {
            MainLaneInfo mainInfo=mMainLaneInfos[iMain];
            // Copies references, not objects, so each main lane's vice slots and mInfos share the
            // same EmgxInfo instances. With two vice lanes, lane 1 gets devices 2 and 3.
            System.arraycopy(mInfos, iMain*MaxNumViceLane, mainInfo.mViceInfos, 0, MaxNumViceLane);
        }
        // -1 lies outside the 0..MaxNumViceLane range that GetNumEnabledViceLanes can return.
        Arrays.fill(mNumEnabledViceLanesArray, -1);
        // Any failure reading or applying the default layout is swallowed, so construction still
        // completes with the defaults set above.
        try { ApplyLayout(Utils.ReadString(GetDefaultLayoutFile()), false);}catch(Exception e){}
    }

    private int GetTotalEnabledViceLanes() {
        int num=0;
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        { MainLaneInfo mainInfo=mMainLaneInfos[iMain]; num+=mainInfo.GetNumEnabledViceLanes(); }
        return num;
    }

    /**
     * Unlike ForEachViceLane, this visits disabled main lanes too. Returns the first lane whose
     * actor returns true, or null.
     */
    private MainLaneInfo ForEachMainLane(MainLaneActor actor) {
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        {MainLaneInfo mainInfo=mMainLaneInfos[iMain]; if (actor.action(iMain,mainInfo)) return mainInfo;}
        return null;
    }
    /**
     * Skips disabled main lanes and goes lane by lane, then slot by slot. Returns the first vice
     * lane whose actor returns true, or null if none does.
     */
    private EmgxInfo ForEachViceLane(ViceLaneActor actor) {
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        {
            MainLaneInfo mainInfo=mMainLaneInfos[iMain]; if (!mainInfo.mEnabled) continue;
            for (int iVice=0; iVice<MaxNumViceLane; ++iVice)
            {
                EmgxInfo viceInfo=mainInfo.mViceInfos[iVice];
                if (actor.action(iMain,mainInfo,iVice,viceInfo)) return viceInfo;
            }
        }
        return null;
    }
    /**
     * Null when no vice lane in an enabled main lane is enabled.
     */
    private EmgxInfo GetFirstEnabledViceLane() {
        return ForEachViceLane(
                new ViceLaneActor(){@Override public boolean action(int iMain, MainLaneInfo mainInfo,int iVice, EmgxInfo viceInfo){
                    return viceInfo.isEnabled();}}
        );
    }

    /**
     * The static cache is never cleared, so it grows by one entry per distinct value ever
     * converted.
     */
    private static String IntToString(int _Int){ /// cached to avoid repeated allocations
        String R=mIntToString.get(_Int);
        if (R==null) {R=String.valueOf(_Int);mIntToString.put(_Int,R);}
        return R;
    }

    static public Bitmap GetImage(ACtrl ctrl, String key, String path, int sizeX, int sizeY)
    {
        // If only one of key and path is given, it serves as both.
        if (key ==null) key =path; if (path ==null) path =key ;
        // The cache is looked up by key alone, so a later call with the same key gets the first
        // bitmap whatever size it asks for.
        Bitmap Res=ctrl.GetAutoBmp(key); if (Res!=null) return Res;
        // A name with no dot gets ".png" appended, e.g. "emgx/tool/conn0" becomes
        // "emgx/tool/conn0.png". A dot anywhere in the path, even in a folder name, stops the
        // suffix.
        if (path.lastIndexOf('.')<0) path +=".png";
        Res= Utils.GetBitmapA(ctrl.mActivity, path);
        // A zero in either dimension makes both come from the image, each at least 1.
        if (sizeX==0||sizeY==0) // derive the size from the image itself
        {sizeX=Math.max(1,xPels(Res.getWidth()));sizeY=Math.max(1,xPels(Res.getHeight()));}
        // Scales only when the size differs, so the loaded bitmap is cached as is when it already
        // fits.
        if (sizeX!=Res.getWidth()||sizeY!=Res.getHeight()) {Res= Utils.ScaleBitmap(Res, sizeX, sizeY);}
        ctrl.AddAutoRes(key, Res); return Res;
    }
    static public Bitmap GetImage(ACtrl ctrl, String key, String path){return GetImage(ctrl, key, path, 0, 0);}
    private Bitmap GetImage(String key, String path, int sizeX, int sizeY){return GetImage(this,key,path,sizeX,sizeY);}
    private Bitmap GetImage(String key, String path){return GetImage(this,key, path);}
    /**
     * With no key, the button is found by the decimal text of its command, e.g. cmd 200 looks up
     * "200".
     */
    static private ButtonDefine GetButton(HashMap<String, ButtonDefine> mRegisteredButtons, String key, int cmd)
    {return mRegisteredButtons.get(key==null? IntToString(cmd) : key);}
    private ButtonDefine GetButton(String key, int cmd){return GetButton(mRegisteredButtons,key,cmd);}
    static public Bitmap GetButtonImage(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, String key, int cmd, boolean active)
    {
        // Null when no button is registered under that key or command.
        ButtonDefine btn=GetButton(mRegisteredButtons, key, cmd); if (btn==null) return null;
        ButtonImageSpec imageSpec; if (active) imageSpec=btn.mImageActiveSpec; else imageSpec=btn.mImageNormalSpec;
        return GetImage(ctrl, imageSpec.mImageKey, imageSpec.mImagePath, btn.mSizeX, btn.mSizeY);
    }
    private Bitmap GetButtonImage(String key, int cmd, boolean active){return GetButtonImage(this,mRegisteredButtons,key,cmd,active);}
}
