/*
 * Implements the EMG measurement page as one control. It owns up to eight device lanes, grouped as
 * four main lanes of two vice lanes, and lays them out on a 2560x1600 logical grid scaled to the
 * display. It draws toolbars, per-lane graphs, info texts, section and time strips, and turns taps
 * and drags into commands. OnDraw drives each frame: it runs any reserved command, re-lays out
 * when lane counts change, then draws panels that register hit rectangles into UiRoot. OnCommand
 * and OnCmdDragEvent consume those ids, and mNowCmd keeps the id so later dialog callbacks know
 * their source. Lane settings are written as JSON in OnDestroy and read back by ApplyLayout during
 * construction.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;

class APageEmgx extends ACtrl
{
    /**
     * Placement and image pair for one registered button. The drawn image's top-left is (mPosX -
     * mAncX*width, mPosY - mAncY*height), so an anchor of 0.5 centres the image on the position.
     * mSizeX/mSizeY are the requested bitmap size; 0 lets GetImage derive it from the image.
     */
    static final class ButtonDefine
    {
        float mAncX, mAncY;
        int mCmd;
        String mKey;
        int mPosX, mPosY, mSizeX, mSizeY;
        /**
         * Filled in by RegisterButton. Each spec holds the cache key and path of one image, and
         * its own size records the bitmap actually loaded.
         */
        ButtonImageSpec mImageNormalSpec=new ButtonImageSpec();
        ButtonImageSpec mImageActiveSpec=new ButtonImageSpec();
    }

    static class ButtonImageSpec
    {
        String mImageKey;
        String mImagePath;
        int mSizeX, mSizeY;
    }

    /**
     * Callbacks for the lane iterators: returning true stops the walk, and the iterator returns
     * the lane being visited.
     */
    public interface ViceLaneActor {boolean action(int iMain, MainLaneInfo mainInfo, int iVice, EmgxInfo viceInfo);}
    public interface MainLaneActor {boolean action(int iMain, MainLaneInfo mainInfo);}

    /**
     * One main lane, that is a device slot. Its two vice lanes are the same EmgxInfo objects
     * stored in mInfos, so a change made through either path is seen by both.
     */
    static class MainLaneInfo {
        boolean mEnabled;int mIndex;
        final EmgxInfo[] mViceInfos=new EmgxInfo[MaxNumViceLane];
        int GrpMode=GrpMode_Rms;
        /**
         * Counts vice lanes whose own flag is set, but returns 0 whenever the main lane itself is
         * disabled. Layout and the last-channel check both rely on this, so a disabled main lane
         * takes no body height.
         */
        int GetNumEnabledViceLanes(){
            if (!mEnabled) return 0; int num=0;
            for (int iVice=0; iVice<MaxNumViceLane; ++iVice){if (mViceInfos[iVice].mEnabled) ++num;}
            return num;
        }
    }

    /**
     * Static layout bands in device pixels (top/height/bottom or left/width/right), computed by
     * LayoutBasic and shared by all instances. They hold zeros until the first layout.
     */
    static private int BodyT,BodyH,BodyB;
    static private int ChnlL,ChnlW,ChnlR;

    /**
     * Command ids carried by hit rectangles and handled in OnCommand, which compares against the
     * same numbers written as literals. Names ending in 0 are bases to which a lane index 0..7 is
     * added: 200+3 is lane 3's channel button and 500+3 its + gain button.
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

    /**
     * Graph modes index mGrpModeNames. Values 4 and 5 (difference of %MVIC and of RMS) are reached
     * only through mImbalGrpMode, never through the per-lane tap cycle.
     */
    final static int GrpMode_Cnt=4; // Number of graph display modes
    final static int GrpMode_Fft=2;
    final static int GrpMode_Raw=0;
    final static int GrpMode_Rms=1;
    final static int GrpMode_Rth=3;

    static private int GrphL,GrphW,GrphR;
    static private int GsclL,GsclW,GsclR;
    static private int InfoL,InfoW,InfoR;
    /**
     * Each main lane pairs two vice lanes, so device D belongs to main lane D/2 and vice slot D%2.
     * With eight devices this gives four main lanes.
     */
    static final int MaxNumViceLane=2;
    static private int MiniT,MiniH,MiniB;

    /**
     * Values stored in mToolMode. OnCommand sets them from toolbar commands 0..9, and the mini
     * toolbar picks its contents from them.
     */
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
    /**
     * Values of mMode. Only the first three have entries in mModeNames, so the mode list dialog
     * can only choose among those three.
     */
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

    /**
     * Display size and the ratios from the 2560x1600 logical grid to it. xPels and yPels multiply
     * by these ratios, so InitMetric must run before any layout or button registration.
     */
    static int mDisplayW=0;
    static int mDisplayH=0;
    final static int mLogicalH=1600;
    final static int mLogicalW=2560;
    static float toXPels,toYPels;

    private static final int tool2ActivityNumButtons=3;
    private static final int tool2AnalysisNumButtons=2;
    private static final int tool2ExerciseNumButtons=5;
    private static final int tool2ImbalanceNumButtons=2;

    static final int NumDevsMax=Math.min( 8 , 8 );
    static final int MaxNumMainLane=(NumDevsMax/MaxNumViceLane);

    static final String muscleNames[] =  { "1. Brachioradialis" , "2. Flexor Digitorum\nSuperficialis"
            , "3. Biceps Brachii" , "4. Triceps Brachii" , "5. Deltoid" , "6. Stemocleidomastoid" , "7. Pectoralis Major"
            , "8. Upper Trapezius" , "9. Middle Trapezius" , "10. Lower Trapezius" , "11. Teres Major"
            , "12. Rectus Abdominals" , "13. Erector Spine" , "14. Gluteus Maximus" , "15. Gracilis"
            , "16. Rectus Femoris" , "17. Sartorius" , "18. Biceps Femoris" , "19. Tibialis Anterior" , "20. Gastrocnemius" };

    /**
     * Gains one entry per distinct value and is filled only through IntToString, which also
     * supplies the map keys of buttons registered without a key.
     */
    private static SparseArray<String> mIntToString =new SparseArray<String>(); /// cache of int-to-string conversions
    /**
     * Hit rectangle of the button most recently drawn by DrawButton. DrawTextInPrevButtonRect
     * reads it, so each label must be drawn right after its own button and before the next one.
     */
    private static RectF _prevButtonRect=new RectF();

    /**
     * Fixed band rectangles set by LayoutBasic. The *Grid ones span the whole page width, while
     * lSect, lTime and lStat span only the graph column.
     */
    final static Rect lToolGrid=new Rect();
    final static Rect lMiniGrid=new Rect();
    final static Rect lSectGrid=new Rect();
    final static Rect lSect=new Rect();
    final static Rect lBodyGrid=new Rect();
    final static Rect lTimeGrid=new Rect();
    final static Rect lTime=new Rect();
    final static Rect lStatGrid=new Rect();
    final static Rect lStat=new Rect();

    /**
     * Per-lane rectangles indexed by device, created lazily in DoLayout. lMains and lModls use
     * only the first MaxNumMainLane slots and are indexed by main lane.
     */
    final static Rect[] lMains=new Rect[NumDevsMax];
    final static Rect[] lModls=new Rect[NumDevsMax];
    final static Rect[] lChnls=new Rect[NumDevsMax];
    final static Rect[] lGrphs=new Rect[NumDevsMax];
    final static Rect[] lInfos=new Rect[NumDevsMax];

    /**
     * Vertical gaps: 0 after the mini bar, 1 after the section strip, 2 between vice lanes, 3
     * between main lanes, 4 before the time strip and 5 after it. Slots 2 and 3 are computed in
     * DoLayout.
     */
    static private int[] BodyGapHs=new int[6];
    /**
     * A command to run at the start of the next OnDraw; -1 means none.
     */
    static int mReservedCmd=-1;
    /**
     * Fallback drag rectangle for a drag command that has no area of its own.
     */
    private final static Rect UnitRect=new Rect(0,0,1,1);

    /**
     * Opaque colours built by HtmlColor from 0xRRGGBB values.
     */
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
    /**
     * Indexed by graph mode, so the order must follow GrpMode values 0..3 and then the imbalance
     * modes 4 and 5.
     */
    static final String[] mGrpModeNames={ "BPF" , "RMS" , "FFT" , "%MVIC" , "\u0394%MVIC" , "\u0394RMS" } ;

    /**
     * Version suffix built once from the app version and reused by every later toolbar draw.
     */
    private static String subVersionString=null;

    private static final String[] _emgHardNames={ "E001" , "E002" , "E003" , "E004" };
    /**
     * Connection icons indexed by the 0..4 result of GetDeviceIconIndex.
     */
    private static final String[] _emgConnIconPaths={ "emgx/tool/conn0.png" , "emgx/tool/conn1.png" , "emgx/tool/conn2.png" , "emgx/tool/conn3.png" , "emgx/tool/conn4.png" };

    /**
     * Vertex budgets. Each renderer passes one eighth of these, 2048 vertices, to Up_RenderGraph.
     */
    private static int Up_NumVertexSamples_Raw=16384;
    private static int Up_NumVertexSamples_Rms=16384;

    /**
     * Number of valid entries at the front of mTickMils.
     */
    int NumTicks;
    private int Up_CtrlDir;
    private Bitmap _commonButton1;
    private Bitmap _commonButton2;
    private int _muscleSelectingDevice;
    /**
     * Id of the command being handled. Dialogs opened from OnCommand report back later and branch
     * on this value, so it must not change before they return.
     */
    private int mNowCmd;
    /**
     * Wall-clock start of the current run. Landmarks and the ready countdown are measured from it.
     */
    long mPlayMils;
    /**
     * The app-wide time-sync setting found on creation, restored in OnDestroy after this page has
     * forced sync on.
     */
    private boolean mTimeSyncEnableIde;
    private MainLaneInfo[] mMainLaneInfos=new MainLaneInfo[MaxNumMainLane];
    final EmgxInfo[] mInfos=new EmgxInfo[NumDevsMax];
    int mMode=Mode_MuscleActivity;
    int mToolMode=ModeX_Device;
    /**
     * Wall-clock time at which each of the three MVIC stages was started; 0 means not started in
     * this run.
     */
    final long[] mMvicGoMillis=new long[3];
    /**
     * Landmark offsets in milliseconds from mPlayMils, at most 128.
     */
    final long[] mTickMils=new long[128];
    /**
     * Lane whose graph is being dragged, so its grid labels are drawn red; -1 when none.
     */
    private int mUiCtrlDevice=-1;
    /**
     * Forces every cached info text to be rebuilt on the next draw. Mode changes set it, and it is
     * cleared only at the end of an OnDraw that completes without an exception.
     */
    private boolean mFirstRender=true;
    /**
     * Clamped to 0..300 when edited; 0 turns the countdown off.
     */
    private int mAutoPlayDelay=3; ///[sec]
    private int mExerIndex=0;
    /**
     * Exercise settings copied into the EmgExer document when a run starts. A threshold of 0
     * disables that side.
     */
    private int mExerCfgAboveVal=20,mExerCfgKeepTime=10,mExerCfgBelowVal=50;
    private int mExerCfgRpt=1,mExerCfgDel=1;
    /**
     * Graph mode shown in imbalance mode, either 4 or 5. GetGrpMode returns it for every lane in
     * that mode instead of the lane's own GrpMode.
     */
    private int mImbalGrpMode=4;
    /**
     * The two lanes chosen for imbalance, kept enabled and distinct by
     * SelectCorrectLanesForImbalance.
     */
    private final int[] mImbalIndices=new int[2];

    private HashMap<String, ButtonDefine> mRegisteredButtons=new HashMap<String, ButtonDefine>();
    private boolean mIsRegisteredButtons=false;
    /**
     * Enabled vice-lane count per main lane as of the last layout. Starting at -1 guarantees a
     * difference, so the first DoLayout always rebuilds.
     */
    private int[] mNumEnabledViceLanesArray=new int[MaxNumMainLane];

    final Rect lModeGrid=new Rect();
    /**
     * Command of the drag in progress, -1 when none. DrawTime paints the time strip red while it
     * is 40.
     */
    private int Up_CtrlCmd=-1;

    final UiSelectPicker uiSelectPicker=new UiSelectPicker();
    final UiRangePicker uiRangePicker=new UiRangePicker();
    final UiTimeWindow uiTimeWindow=new UiTimeWindow();
    final UiTimeScroll uiTimeScroll=new UiTimeScroll();
    final UiValueScale uiValueScale=new UiValueScale();

    /**
     * Cached display texts. From how the class uses it, AUiValue.Check compares a value with the
     * one the text was last built for, and the text is reformatted only when that check fails.
     */
    private final AUiValue uTimeWindowText=new AUiValue(),uRangeX=new AUiValue() ,uRangeY=new AUiValue();
    private final AUiValue uImbalCenterText=new AUiValue();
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

    /**
     * Scratch rectangles reused each frame for the merged graph and info area of a lane pair in
     * imbalance mode.
     */
    final Rect _rcImbalanceTempRectGrph=new Rect();
    final Rect _rcImbalanceTempRectInfo=new Rect();

    private AUiValue[] _uMuscleNames=new AUiValue[NumDevsMax];
    /**
     * Scratch arrays refilled by DrawSect with the lanes it passes to the range renderer.
     */
    private final Rect[] __rc2s=new Rect[NumDevsMax];
    private final ADocx[] __Docs=new ADocx[NumDevsMax];
    private final int[] __Grps=new int[NumDevsMax];

    /**
     * Cached FFT scale label and the value it was built from; the start value -32767 forces the
     * first build.
     */
    protected String FftScaleStr_Str="";
    protected int FftScaleStr_Val=-32767;
    protected String FftMidHzStr_Str="";
    protected int FftMidHzStr_Val=-32767;
    AViewIdex mView=AViewIdex.This;

    /**
     * The parent is created with id -1, then the lanes and the saved layout are set up.
     */
    APageEmgx(MainActivity _Activity) {super(_Activity, -1); DoInitialize();}
    private void DoInitialize()
    {
        // Remembers the app-wide sync flag so OnDestroy can restore it, then forces sync on while
        // this page exists.
        mTimeSyncEnableIde=AIdex.mTimeSyncEnable;
        AViewIdex.This.App_SetTimeSyncEnable(true);

        // Only main lane 0 starts enabled; ApplyLayout below may change this from the saved file.
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        {
            MainLaneInfo mainInfo=(mMainLaneInfos[iMain]=new MainLaneInfo());
            mainInfo.mIndex =iMain; mainInfo.mEnabled=(iMain==0);
        }
        // Creates each lane once, binds it to main lane D/2, and resets its document to default
        // scales: raw 500, RMS 100 and FFT 100 in tenths.
        for (int D=0; D<NumDevsMax; ++D)
        {
            int iMain=(D/MaxNumViceLane); MainLaneInfo mainInfo=mMainLaneInfos[iMain];
            if (mInfos[D]==null) mInfos[D]=new EmgxInfo(mainInfo,D);
            // Passes the lane's own current flag to Reset; a freshly constructed EmgxInfo has it
            // set to true.
            mInfos[D].Reset(mInfos[D].mEnabled); EmgTest Doc=mView.mEmgTest[D];
            Doc.RefTs().Reset(false); Doc.RawScale=500f;Doc.RawOffset=0f;Doc.RmsScale=100;Doc.RmsScaleUi=100f; Doc.FftScale10=100;
        }
        // Copies references, not objects: main lane i gets devices 2i and 2i+1, so its mViceInfos
        // share state with mInfos.
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain) //2ch each
        {
            MainLaneInfo mainInfo=mMainLaneInfos[iMain];
            System.arraycopy(mInfos, iMain*MaxNumViceLane, mainInfo.mViceInfos, 0, MaxNumViceLane);
        }
        Arrays.fill(mNumEnabledViceLanesArray, -1);
        // Restores mode, main-lane and lane flags and muscle choices from the saved JSON, but not
        // landmarks. A file that cannot be read leaves the defaults without any message.
        try { ApplyLayout(Utils.ReadString(GetDefaultLayoutFile()), false);}catch(Exception e){}
    }

    /**
     * Sums over all main lanes; disabled main lanes contribute zero.
     */
    private int GetTotalEnabledViceLanes() {
        int num=0;
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        { MainLaneInfo mainInfo=mMainLaneInfos[iMain]; num+=mainInfo.GetNumEnabledViceLanes(); }
        return num;
    }

    /**
     * Walks every main lane, enabled or not, and returns the first one the actor accepts, or null.
     */
    private MainLaneInfo ForEachMainLane(MainLaneActor actor) {
        for (int iMain=0; iMain<MaxNumMainLane; ++iMain)
        {MainLaneInfo mainInfo=mMainLaneInfos[iMain]; if (actor.action(iMain,mainInfo)) return mainInfo;}
        return null;
    }
    /**
     * Visits vice lanes only inside enabled main lanes, in device order, and returns the first
     * lane the actor accepts, or null.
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
     * Returns the lowest-indexed lane that is enabled and whose main lane is enabled, or null when
     * there is none.
     */
    private EmgxInfo GetFirstEnabledViceLane() {
        return ForEachViceLane(
                new ViceLaneActor(){@Override public boolean action(int iMain, MainLaneInfo mainInfo,int iVice, EmgxInfo viceInfo){
                    return viceInfo.isEnabled();}}
        );
    }

    private static String IntToString(int _Int){ /// cached to avoid repeated allocations
        String R=mIntToString.get(_Int);
        if (R==null) {R=String.valueOf(_Int);mIntToString.put(_Int,R);}
        return R;
    }

    /**
     * Returns a bitmap from the control's cache, loading and scaling it on a miss. A null key
     * falls back to the path and a null path to the key, and a path without a dot gets .png
     * appended. With a zero size, the image's own size is mapped through xPels, at least 1 each
     * way: a 200x100 image on a 1280-wide display (ratio 0.5) becomes 100x50. The result is stored
     * under key, so later calls return it as cached whatever size they ask for.
     */
    static public Bitmap GetImage(ACtrl ctrl, String key, String path, int sizeX, int sizeY)
    {
        if (key ==null) key =path; if (path ==null) path =key ;
        Bitmap Res=ctrl.GetAutoBmp(key); if (Res!=null) return Res;
        if (path.lastIndexOf('.')<0) path +=".png";
        Res= Utils.GetBitmapA(ctrl.mActivity, path);
        if (sizeX==0||sizeY==0) // derive the size from the image itself
        {sizeX=Math.max(1,xPels(Res.getWidth()));sizeY=Math.max(1,xPels(Res.getHeight()));}
        if (sizeX!=Res.getWidth()||sizeY!=Res.getHeight()) {Res= Utils.ScaleBitmap(Res, sizeX, sizeY);}
        ctrl.AddAutoRes(key, Res); return Res;
    }
    static public Bitmap GetImage(ACtrl ctrl, String key, String path){return GetImage(ctrl, key, path, 0, 0);}
    private Bitmap GetImage(String key, String path, int sizeX, int sizeY){return GetImage(this,key,path,sizeX,sizeY);}
    private Bitmap GetImage(String key, String path){return GetImage(this,key, path);}
    /**
     * Buttons registered without a key are stored under their command number as text.
     */
    static private ButtonDefine GetButton(HashMap<String, ButtonDefine> mRegisteredButtons, String key, int cmd)
    {return mRegisteredButtons.get(key==null? IntToString(cmd) : key);}
    private ButtonDefine GetButton(String key, int cmd){return GetButton(mRegisteredButtons,key,cmd);}
    /**
     * Picks the active or normal image spec and loads it at the button's requested size; returns
     * null for an unknown button.
     */
    static public Bitmap GetButtonImage(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, String key, int cmd, boolean active)
    {
        ButtonDefine btn=GetButton(mRegisteredButtons, key, cmd); if (btn==null) return null;
        ButtonImageSpec imageSpec; if (active) imageSpec=btn.mImageActiveSpec; else imageSpec=btn.mImageNormalSpec;
        return GetImage(ctrl, imageSpec.mImageKey, imageSpec.mImagePath, btn.mSizeX, btn.mSizeY);
    }
    private Bitmap GetButtonImage(String key, int cmd, boolean active){return GetButtonImage(this,mRegisteredButtons,key,cmd,active);}

    /**
     * Stores a button and loads both of its images at once so their real sizes are known. A null
     * normal path takes the active one and vice versa. Image cache keys combine the button key and
     * the path, so two buttons using the same file get separate cache entries. The map entry is
     * added before the images load, so if loading throws, the button stays registered while null
     * is returned after logging.
     */
    static public ButtonDefine RegisterButton(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, String key, int cmd, int posX, int posY, float ancX, float ancY, int sizeX, int sizeY, String imagePathNormal, String imagePathActive) {
        try {
            if (key == null) {
                key = IntToString(cmd);
            }

            ButtonDefine btn = new ButtonDefine();
            btn.mKey = key;
            btn.mCmd = cmd;

            if (imagePathNormal == null) imagePathNormal = imagePathActive;
            btn.mImageNormalSpec.mImagePath = imagePathNormal;
            btn.mImageNormalSpec.mImageKey = btn.mKey + "://" + btn.mImageNormalSpec.mImagePath;

            if (imagePathActive == null) imagePathActive = imagePathNormal;
            btn.mImageActiveSpec.mImagePath = imagePathActive;
            btn.mImageActiveSpec.mImageKey = btn.mKey + "://" + btn.mImageActiveSpec.mImagePath;

            btn.mSizeX = sizeX;
            btn.mSizeY = sizeY;

            btn.mPosX = posX;
            btn.mPosY = posY;

            btn.mAncX = ancX;
            btn.mAncY = ancY;

            mRegisteredButtons.put(key, btn);

            Bitmap image = GetButtonImage(ctrl, mRegisteredButtons, key, cmd, false);
            btn.mImageNormalSpec.mSizeX = image.getWidth();
            btn.mImageNormalSpec.mSizeY = image.getHeight();

            image = GetButtonImage(ctrl, mRegisteredButtons, key, cmd, true);
            btn.mImageActiveSpec.mSizeX = image.getWidth();
            btn.mImageActiveSpec.mSizeY = image.getHeight();

            return btn;
        }
        catch (Exception e) {
            Log.wtf("RegisterButton", e);
            return null;
        }
    }
    private ButtonDefine RegisterButton(String key, int cmd, int posX, int posY, float ancX, float ancY, int sizeX, int sizeY, String imagePathNormal, String imagePathActive) {
        return RegisterButton(this, mRegisteredButtons, key, cmd, posX, posY, ancX, ancY, sizeX, sizeY, imagePathNormal, imagePathActive) ;
    }

    // Main toolbar buttons, commands 0..9.
    static public void DoRegisterBasicButtons(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons) {
        // Positions and sizes are logical units scaled by xPels; y = 9 places the row near the top
        // of the tool band. The quit button's 0.5 anchors centre it on its point instead of using
        // it as a corner.
        int toolSizeX = xPels(166);
        int toolSizeY = xPels(148);

        RegisterButton(ctrl, mRegisteredButtons, null, 0,    xPels(560),    xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/mgmt", "emgx/tool/mgmt_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 1,    xPels(732),    xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/device", "emgx/tool/device_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 2,    xPels(959),    xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/activity", "emgx/tool/activity_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 3,    xPels(1131),   xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/reaction", "emgx/tool/reaction_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 4,    xPels(1303),   xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/imbalance", "emgx/tool/imbalance_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 5,    xPels(1475),   xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/exercise", "emgx/tool/exercise_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 6,    xPels(1705),   xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/analysis", "emgx/tool/analysis_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 7,    xPels(1933),   xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/4dmt", "emgx/tool/4dmt_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 8,    xPels(2105),   xPels(    9), 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/guide", "emgx/tool/guide_a");
        RegisterButton(ctrl, mRegisteredButtons, null, 9,    xPels(2417),   xPels(   80), 0.5f, 0.5f, toolSizeX,toolSizeY, "emgx/tool/quit", "emgx/tool/quit");
    }

    /**
     * Registers the mini-toolbar buttons once. Positions use MiniT, PageW and ww as they stand at
     * the first DoLayout, so later layouts do not move these buttons.
     */
    private void DoRegisterButtons() {
        if (mIsRegisteredButtons) return ;
        mIsRegisteredButtons = true ;

        DoRegisterBasicButtons(this, mRegisteredButtons) ;

        int toolSizeX = xPels(207);
        int toolSizeY = xPels(49);

        int y ;
        int i ;

        int CtrlH = MiniH ;
        // Centres the 49-unit buttons vertically in the mini band; at ratio 1 this is 165 +
        // (66-49)/2 = 173.
        y = MiniT + (CtrlH - toolSizeY) / 2 ;
        int gap ;
        int reqSpaceW ;
        int startX ;

        {
            gap = xPels(9);

            // Landmark (21) sits at the right edge. Max (25) and Custom (26) sit at the left edge,
            // the second one button width plus a gap further right.
            RegisterButton(null, 21, ww - xPels(20) - toolSizeX,            y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");
            RegisterButton(null, 25, xPels(20),                             y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");
            RegisterButton(null, 26, xPels(20) + toolSizeX + gap,           y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");

            // Each group is centred in the page: its width is n buttons plus n-1 gaps. At ratio 1
            // with four main lanes this is 4*207 + 3*9 = 855, so the row starts at (2560-855)/2 =
            // 852.
            gap = xPels(9);
            reqSpaceW = toolSizeX*MaxNumMainLane + gap*(MaxNumMainLane-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
            for(i = 0 ; i < MaxNumMainLane ; i++) {
                // Device-mode lane buttons, commands 90..93.
                RegisterButton(null, 90 + i, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*3 + gap*2 ;
            startX = PageL + (PageW - reqSpaceW) / 2;

            // MVIC stage buttons, commands 22..24.
            for(i = 0 ; i < 3 ; i++) {
                RegisterButton(null, 22 + i, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_activity_bg", "emgx/tool/tool2_activity_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*2 + gap*(2-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
            for(i = 0 ; i < 2 ; i++) {
                // Imbalance display buttons 27 and 28, which select graph modes 4 and 5.
                RegisterButton(null, 27 + i, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_imbalance_bg", "emgx/tool/tool2_imbalance_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*5 + gap*(5-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
            // Exercise setting buttons 80..84, in the order Above, Below, Hold time, Repeat,
            // Interval.
            for(i = 0 ; i < 5 ; i++) {
                int cmd;
                if (i == 0) {cmd = 80;}
                else if (i == 1) {cmd = 81;}
                else if (i == 2) {cmd = 82;}
                else if (i == 3) {cmd = 83;}
                else {cmd = 84;}
                RegisterButton(null, cmd, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_exercise_bg", "emgx/tool/tool2_exercise_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*2 + gap*(2-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
            // Point (13) comes first and Range (12) second, the same order the mini panel draws
            // them in.
            for(i = 0 ; i < 2 ; i++) {
                int cmd;
                if (i == 0) {cmd = 13;}
                else {cmd = 12;}
                RegisterButton(null, cmd, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_analysis_bg", "emgx/tool/tool2_analysis_bg_a");
            }
        }

    }

    /**
     * Draws a registered button and registers its hit rectangle the first time. The active image
     * is used when the caller asks for it, or while this control's pressed id equals the button's
     * command.
     */
    public static void DrawButton(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, Canvas c, Paint p, String key, int cmd, boolean active, UiSet UiRoot, UiSet UiDown) {
        int UiDownId ;
        if (UiDown != null && UiDown.Ctrl == ctrl) UiDownId = UiDown.CtrlId ; else UiDownId = -1 ;

        ButtonDefine btn = GetButton(mRegisteredButtons, key, cmd) ;
        if (btn == null) return ;

        Bitmap image = GetButtonImage(ctrl, mRegisteredButtons, key, cmd, active || (btn.mCmd >= 0 && UiDownId == btn.mCmd)) ;
        if (image == null) return ;
        // Anchors turn the button position into the image's top-left corner: anchor 0.5 with a
        // 166-pixel image moves it 83 pixels left.
        float x = btn.mPosX - btn.mAncX * image.getWidth();
        float y = btn.mPosY - btn.mAncY * image.getHeight();
        p.setAlpha(255);
        c.drawBitmap(image, x, y, p);
        // The hit rectangle always follows the normal (inactive) image.
        image = GetButtonImage(ctrl, mRegisteredButtons, key, cmd, false);
        x = btn.mPosX - btn.mAncX * image.getWidth();
        y = btn.mPosY - btn.mAncY * image.getHeight();
        _prevButtonRect.set(x, y, x + image.getWidth(), y + image.getHeight());

        // Only buttons with a non-negative command get a hit area, and only once per UiRoot,
        // because FindFast then finds the earlier entry.
        if (btn.mCmd >= 0 && UiRoot != null &&  UiRoot.FindFast(ctrl, btn.mCmd) == null) UiRoot.Add(new RectF(_prevButtonRect), ctrl, btn.mCmd);
    }

    private void DrawButton(Canvas c, Paint p, String key, int cmd, boolean active, UiSet UiRoot, UiSet UiDown) {
        DrawButton(this, mRegisteredButtons, c, p, key, cmd, active, UiRoot, UiDown) ;
    }

    private void DrawTextInPrevButtonRect(Canvas c, Paint p, String text, int color, float size) {
        DrawTextInRect(c, p, _prevButtonRect.left, _prevButtonRect.top, _prevButtonRect.right, _prevButtonRect.bottom, text, color, size) ;
    }
    static void DrawTextInRect(Canvas c, Paint p, float l, float t, float r, float b, String text, int color, float size) {
        UiUtil.DrawTextInRect(c, p, l, t, r, b, text, color, size) ;
    }

    /**
     * Rounds a logical coordinate on the 2560-wide grid to device pixels: 166 at ratio 0.5 gives
     * 83. Most vertical sizes in this class also go through xPels, so they scale with the display
     * width.
     */
    static int xPels(int logicalX) {
        return Math.round(logicalX*toXPels) ;
    }
    static int yPels(int logicalY) {
        return Math.round(logicalY*toYPels) ;
    }

    /**
     * Must run before xPels or yPels are used; DoLayout reaches it through LayoutBasic.
     */
    static void InitMetric(int ww, int wh) {
        mDisplayW   = ww;
        mDisplayH   = wh;

        toXPels = (float)(mDisplayW/2560.) ;
        toYPels = (float)(mDisplayH/1600.) ;
    }

    /**
     * Computes the static column and band boundaries. The columns are channel buttons, graphs with
     * a gain-scale strip carved off their right side, and info. Bands stack Tool, Mini and Sect
     * from the top and Stat and Time from the bottom, and Body takes what remains. At ratio 1 on a
     * 2560x1600 display, Body runs from 165+66+14+66+14 = 325 down to 1600-91-14-60-14 = 1421.
     */
    static void LayoutBasic(int ww, int wh) {
        InitMetric(ww, wh) ;

        ChnlL = xPels(  19) ;
        ChnlR = xPels( 307) ;
        ChnlW = ChnlR - ChnlL ;

        GrphL = xPels( 438) ;
        GrphR = xPels(2110) ;
        GrphW = GrphR - GrphL ;

        // The gain-scale strip is the last 60 units of the graph column, and the graph gives up
        // that width: at ratio 1, graphs span 438..2050 and the strip 2050..2110.
        GsclW = xPels(60) ;
        GsclR = GrphR ;
        GsclL = GsclR - GsclW ;

        GrphR -= GsclW ;
        GrphW -= GsclW ;

        InfoL = xPels(2122) ;
        InfoR = xPels(2548) ;

        PageL   = 0 ;
        PageT   = 0 ;
        PageR   = ww ;
        PageB   = wh ;
        PageW   = PageR - PageL ;
        PageH   = PageB -  PageT ;

        BodyGapHs[0] = xPels(14) ; // Gap After Mini
        BodyGapHs[1] = xPels(14) ; // Gap After Sect
        BodyGapHs[4] = xPels(14) ; // Gap Before Time
        BodyGapHs[5] = xPels(14) ; // Gap After Time

        int TempY ;

        // Tool
        ToolH = xPels( 165) ;
        ToolT = PageT ;
        ToolB = ToolT + ToolH ;
        // Mini
        MiniH = xPels(66) ;
        MiniT = ToolB ;
        MiniB = MiniT + MiniH ;
        TempY  = MiniB ; TempY += BodyGapHs[0] ;
        // Sect
        SectH = xPels(66) ;
        SectT = TempY ;
        SectB = SectT + SectH ;

        // Stat
        StatH = xPels(91) ;
        StatB = PageB ;
        StatT = StatB - StatH ;
        TempY  = StatT ; TempY -= BodyGapHs[5] ;
        // Time
        TimeH = xPels(60) ;
        TimeB = TempY ;
        TimeT = TimeB - TimeH ;

        // Body
        BodyT = SectB + BodyGapHs[1] ;
        BodyB = TimeT - BodyGapHs[4] ;
        BodyH = BodyB - BodyT ;

        lToolGrid.set(PageL,  ToolT,  PageR,  ToolB) ;
        lMiniGrid.set(PageL,  MiniT,  PageR,  MiniB) ;
        lSectGrid.set(PageL,  SectT,  PageR,  SectB) ; lSect.set(GrphL,  SectT,  GrphR,  SectB) ;
        lBodyGrid.set(PageL,  BodyT,  PageR,  BodyB) ;
        lTimeGrid.set(PageL,  TimeT,  PageR,  TimeB) ; lTime.set(GrphL,  TimeT,  GrphR,  TimeB) ;
        lStatGrid.set(PageL,  StatT,  PageR,  StatB) ; lStat.set(GrphL,  StatT,  GrphR,  StatB) ;
    }

    /**
     * Rebuilds the per-lane rectangles and returns whether it did; OnDraw then invalidates the
     * registered commands. Enabled main lanes share the body height with gaps between them, and
     * inside each one the enabled vice lanes share its height. Disabled lanes get empty rectangles
     * and take no space.
     */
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

        // The gap between main lanes is about 6% of the body height, split over the n-1 gaps. The
        // gap between vice lanes is about 6% of one main lane's share. For BodyH 1000 and two
        // lanes, gap3 = 60; then (1000+60)/2 - 60 = 470, and 470*0.0605 rounds to 28.
        BodyGapHs[3] = (numMainLanes > 1) ? Math.max(1, Math.round(((float) BodyH) * 0.059813086f / ((float) (numMainLanes - 1)))) : 0;
        BodyGapHs[2] = Math.max(1, Math.round(((BodyH + BodyGapHs[3]) / numMainLanes - BodyGapHs[3]) * 0.06048387f));
        int iEnabledMain = 0;
        for (int mainLaneIndex = 0; mainLaneIndex < MaxNumMainLane; ++mainLaneIndex)
        {
            MainLaneInfo mainLane = mMainLaneInfos[mainLaneIndex];
            int MainT, MainB;
            if (!mainLane.mEnabled) {
                MainT = 0;
                MainB = 0;
            } else {
                // Enabled main lanes are placed by their rank among enabled lanes, not by their
                // index, so lane 2 alone fills the body when lanes 0 and 1 are off. The gap is
                // taken from the end of each slice.
                MainT = BodyT + Utils.StepWithGap(BodyH, BodyGapHs[3], iEnabledMain, numMainLanes, false);
                MainB = BodyT + Utils.StepWithGap(BodyH, BodyGapHs[3], iEnabledMain + 1, numMainLanes, false) - BodyGapHs[3];
                iEnabledMain++;
            }
            if (lMains[mainLaneIndex] == null)
                lMains[mainLaneIndex] = new Rect();
            if (lModls[mainLaneIndex] == null)
                lModls[mainLaneIndex] = new Rect();
            lMains[mainLaneIndex].set(PageL, MainT, PageR, MainB);
            int MainH = lMains[mainLaneIndex].height();

            // The channel gap scales with lane height, 24 pixels per 495 (24 for a 495-pixel
            // lane). The device label takes a fifth of the space left after two gaps.
            int ChnlG = Math.max(1, (24 * MainH) / 495);
            int ModuSpaceT = MainT + ChnlG;
            int ModuSpaceB = MainB - ChnlG;
            int ModuSpaceH = ModuSpaceB - ModuSpaceT;
            int ModuL = ChnlL + xPels(15);
            int ModuR = ChnlR - xPels(15);
            lModls[mainLaneIndex].set(ModuL, ModuSpaceT, ModuR, ModuSpaceT + (ModuSpaceH - ChnlG * 2) / 5);
            // Channel buttons split the remaining height into two fixed halves by vice index,
            // whether or not that vice lane is enabled. A disabled vice lane therefore keeps its
            // channel button.
            int ChnlSpaceT = lModls[mainLaneIndex].bottom + ChnlG;
            int ChnlSpaceB = ModuSpaceB;
            int ChnlSpaceH = ChnlSpaceB - ChnlSpaceT;

            int numViceLanes = mainLane.GetNumEnabledViceLanes();
            int iEnabledVice = 0;
            for (int viceLaneIndex = 0; viceLaneIndex < 2; ++viceLaneIndex)
            {
                int i = mainLaneIndex * 2 + viceLaneIndex;
                if (lChnls[i] == null)
                    lChnls[i] = new Rect();
                if (lGrphs[i] == null)
                    lGrphs[i] = new Rect();
                if (lInfos[i] == null)
                    lInfos[i] = new Rect();
                EmgxInfo info = mainLane.mViceInfos[viceLaneIndex];
                int ChnlT, ChnlB;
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
                // Graph and info rows count only enabled vice lanes, so a single enabled lane
                // takes the whole main-lane height.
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
        // Registration takes effect only on the first layout.
        DoRegisterButtons();
        return true;
    }
    File GetDefaultLayoutFile() {
        return ADocx.GetSaveFile("EmgxLayout.json");
    }
    /**
     * On first creation only, copies each lane's MVIC into its document as the RMS threshold and
     * applies the current mode.
     */
    @Override
    void OnCreate(boolean FirstCreation) {
        super.OnCreate(FirstCreation);
        if (!FirstCreation)
            return;
        for (int D = 0; D < NumDevsMax; ++D) {
            mView.mEmgTest[D].RmsThres = mInfos[D].mMvic;
        }
        OnSetMode();
    }
    /**
     * Restores the app's sync setting, then saves the layout JSON with keys such as "mEnabled[3]"
     * that ApplyLayout reads back. Failures are only logged.
     */
    @Override
    void OnDestroy() {
        super.OnDestroy();
        AViewIdex.This.App_SetTimeSyncEnable(mTimeSyncEnableIde);
        try {
            JSONObject JEmgx = new JSONObject();
            Utils.JsonPut(JEmgx, "mMode", mMode);
            // Landmarks are written for indexes below NumTicks, so a reader stops at the first
            // absent index.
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
    /**
     * Accepts either a bare mode number, recognised by a leading digit, or the JSON written by
     * OnDestroy. Absent keys fall back: main lanes keep their current flag, lanes become enabled
     * and muscles become unset. With WithTicks, landmarks are read from index 0 up to the first
     * absent one. An empty string or bad JSON is caught and logged, and whatever was set before
     * the failure stays.
     */
    void ApplyLayout(String JString, boolean WithTicks) {
        try {
            char ch = JString.charAt(0);
            if (ch >= '0' && ch <= '9') {
                mMode = Integer.parseInt(JString);
                return;
            }
            JSONObject JEmgx = new JSONObject(JString);
            mMode = Utils.JsonGetI32(JEmgx, "mMode", Mode_MuscleActivity);
            if (WithTicks) {
                NumTicks = 0;
                for (int t = 0; t < mTickMils.length; ++t) {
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
    /**
     * The first layout is left to the base class. Later ones rerun DoLayout, which returns early
     * when lane counts have not changed.
     */
    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        if (!super.OnLayoutBegin(FirstLayout))
            return false;
        if (FirstLayout)
            return false;
        DoLayout();
        return true;
    }


    /**
     * Snaps a scale to the 1-2-5 sequence and, for a non-zero Dir, steps one place up or down. The
     * value is divided by 10 until it is below 10. The mantissa then maps to 1 (up to 1.5), 2 (up
     * to 3.5), 5 (up to 7.5) or the next decade. Example: 500 gives mantissa 5 with factor 100, so
     * Dir 0 returns 500, +1 returns 1000 and -1 returns 200. Stepping down from 1 makes the
     * integer factor 0, so the result floors at 1.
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
        return Math.max(1, ret * fact);
    }
    /**
     * In imbalance mode every lane shows the shared imbalance mode; otherwise each lane shows its
     * own.
     */
    private int GetGrpMode(int D)
    {
        return (mMode == Mode_Imbalance) ? mImbalGrpMode : mInfos[D].GrpMode;
    }
    /**
     * If the exercise lane is no longer enabled, falls back to the lowest enabled lane.
     */
    private void SelectCorrectLaneForExercise() {
        if (!mInfos[mExerIndex].isEnabled())
            mExerIndex = GetFirstEnabledViceLane().mIndex;
    }
    /**
     * Keeps two imbalance lanes that are enabled and distinct. Slot 0 falls back to the first
     * enabled lane. Slot 1 falls back to the lowest enabled lane other than slot 0, or to slot 0
     * itself when no other lane is enabled. For example, {0,0} with lanes 0 and 1 enabled becomes
     * {0,1}.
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
    /**
     * Applies per-mode rules after mMode changes. Muscle activity shows every lane as %MVIC. Other
     * modes turn %MVIC back into RMS, matching the tap cycle, which reaches %MVIC only in muscle
     * activity. Exercise and imbalance then re-check their lane choices.
     */
    private void OnSetMode() {
        mFirstRender = true;
        if (mMode == Mode_MuscleActivity) {
            for (int D = 0; D < NumDevsMax; ++D)
                mInfos[D].GrpMode = 3;
        } else {
            for (int D = 0; D < NumDevsMax; ++D) {
                if (mInfos[D].GrpMode == GrpMode_Rth)
                    mInfos[D].GrpMode = 1;
            }
        }
        if (mMode == Mode_Exercise)
            SelectCorrectLaneForExercise();
        if (mMode == Mode_Imbalance)
            SelectCorrectLanesForImbalance();
    }
    /**
     * Receives edited text for the command kept in mNowCmd. 600+D sets that lane's MVIC in
     * muscle-activity mode, and 26 sets it for every enabled lane. 800 sets the ready delay
     * clamped to 0..300 seconds, and 80..84 set exercise values clamped to 0..9999. Integer fields
     * are parsed without trimming, so surrounding spaces count as invalid; invalid text shows a
     * toast and changes nothing.
     */
    @Override
    void PopupEditDialog_OnSelect(String Text) {
        try {
        if (mNowCmd >= 100 + 500 && mNowCmd < 100 + 500 + NumDevsMax) {
            int D = (mNowCmd - (100 + 500));
            if (mMode == Mode_MuscleActivity) {
                mInfos[D].mMvic = Float.parseFloat(Text.trim());
                // The MVIC also becomes the document's RMS threshold, which Up_RenderGraph uses to
                // express RMS as percent of MVIC.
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
        } catch (NumberFormatException e) {
            AToast.Show("Invalid value");
        }
    }
    /**
     * Handles list choices. For the mode list (10), indexes 0..2 become the mode, and the index
     * just past the names is the Exit item that DoMode appends. For lane info (600+D) in muscle
     * activity, following the item order of DoBodyUser: 0 opens an MVIC edit whose result arrives
     * with mNowCmd unchanged, 1 takes the run's RMS maximum, and 2 takes the measured MVIC and
     * clears it. In reaction-time mode the index picks 1..5 SD.
     */
    @Override
    void PopupSelectDialog_OnSelect(int SelIndex, String SelString) {
        int D;
        if (mNowCmd == 10) { //Mode dialog list
            int NewMode = SelIndex;
            if (NewMode == mModeNames.length) { //"Exit" is listed right after the mode names
                mView.ChangeMode(AIdex.Mgmt);
                return;
            }
            mMode = NewMode;
            Ctrl_InvalidateCommands();
            OnSetMode();
        } else if (mNowCmd >= 100 + 500 && mNowCmd < 100 + 500 + NumDevsMax) {
            D = (mNowCmd - (100 + 500));
            if (mMode == Mode_MuscleActivity) {
                if (SelIndex == 0) {
                    PopupEditDialog("MVIC edit", "Enter:", String.format(Locale.US, "%.1f", mInfos[D].mMvic), true);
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
            } else if (mMode == Mode_ReactionTime) {
                mView.mEmgTest[D].m2.CfgSd = SelIndex + 1;
            }
        }
    }
    /**
     * Refused while measuring. The list shows the three mode names and then Exit.
     */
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
        AIdex.mRangeMode = AIdex.mRangeMode ^ true;
        mView.App_OnSwitchRangeMode();
    }



    /**
     * IsStart is the running flag passed in by OnCommand. When not running, it starts streaming
     * without logging ("Ready"). When running without logging, it stops through DoToolStop(true),
     * which calls back with true. If running is cleared by then, that call takes the Start branch
     * and turns logging on. Every start clears MVIC marks, landmarks and the run clock. Exercise
     * mode runs only the selected lane with its settings copied in; other modes run every enabled
     * lane.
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
        if (mMode != Mode_Exercise) {
            for (int D = 0; D < NumDevsMax; ++D) {
                if (mInfos[D].isEnabled()) {
                    Arrays.fill(mInfos[D].mMvicGoIndices, 0);
                    DocList.add(mView.mEmgTest[D]);
                }
            }
        } else {
            EmgExer Doc = mView.mEmgExer[mExerIndex];
            // A threshold of 0 disables that side of the exercise check.
            Doc.Cfg_AboveEnb = (mExerCfgAboveVal != 0);
            Doc.Cfg_AboveVal = mExerCfgAboveVal;
            Doc.Cfg_BelowEnb = (mExerCfgBelowVal != 0);
            Doc.Cfg_BelowVal = mExerCfgBelowVal;
            Doc.Cfg_KeepTime = mExerCfgKeepTime;
            Doc.Cfg_Rpt = mExerCfgRpt;
            Doc.Cfg_Del = mExerCfgDel;
            DocList.add(Doc);
        }
        Arrays.fill(mMvicGoMillis, 0L);
        mPlayMils = System.currentTimeMillis();
        Arrays.fill(mTickMils, 0L); NumTicks = 0;
        mView.App_StartStopEx(DocList, false, null);
    }

    /**
     * Stop measurement
     * @param PlayWithLoggingOnStop If true, start playing again with logging after stopping
     */
    private void DoToolStop(final boolean PlayWithLoggingOnStop) {
        AToast.Show("Stop");
        // The logging flag is read before stopping and passed to App_StopRunning. The callback
        // uses this copy to decide whether MVIC stages are evaluated.
        final boolean _Logging=AIdex.mLogging;
        mView.App_StopRunning(_Logging,_Logging,true,new Runnable() {
            @Override
            public void run() {
                // After a logged muscle-activity run, each enabled lane's measured MVIC is the
                // mean RMS of each sampled stage window, averaged over the stages that had data.
                if (_Logging && mMode==Mode_MuscleActivity) {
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
                                // A stage window starts mEmgMvicForeSecs after the press and lasts
                                // mEmgMvicBodySecs, both clamped to the last read sample. At 1000
                                // samples per second, fore 1 and body 3, a press at 5000 averages
                                // samples 6000..8999.
                                final int Start=Math.min(IdxMax,mInfos[D].mMvicGoIndices[iStage]+AConfData.mEmgMvicForeSecs*IntDps);
                                final int End=Math.min(IdxMax,Start+AConfData.mEmgMvicBodySecs*IntDps);
                                // A stage pressed too close to the end of the data has an empty
                                // window and is skipped.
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
                                final float Avr=(float)(ValueSum/NumStagesValid);
                                mInfos[D].mMvicTemp=Avr;
                                AToast.Show(NumStagesValid+" measurements average saved as MVIC/RVC factor: "+String.format("%.1f",Avr));
                            }
                        }
                    }
                }
                if (PlayWithLoggingOnStop) {
                    // Posted to the handler, so the restart runs as a separate step after this
                    // callback returns.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DoToolPlay(true);
                        }});
                }
            }});
    }
    /**
     * Landmarks need a running measurement. They are stored as milliseconds since the run began,
     * 128 at most.
     */
    private void DoToolTick() {
        if (!AIdex.mRunning) {
            AToast.Show("Add landmark while measurement running");
            return;
        }
        if (NumTicks >= mTickMils.length) {
            AToast.Show("No more landmarks can be added");
            return;
        }
        AToast.Show("Landmark added");
        mTickMils[NumTicks++]= System.currentTimeMillis()-mPlayMils;
    }
    /**
     * Marks the start of MVIC stage 0..2 (commands 22..24) at each running enabled lane's current
     * read count; DoToolStop later averages from that point. The press time drives the
     * Evaluating/Complete labels.
     */
    private void DoToolMvic() {
        if (mMode != Mode_MuscleActivity) {return;}
        if (!AIdex.mRunning) {
            AToast.Show("Sample MVIC while measurement running");
            return;
        }
        final int iMvic=mNowCmd-22;
        AToast.Show("MVIC "+(iMvic+1)+" sampling started");
        // A mark of 0 means "not sampled" later, so a stage pressed before any sample has been
        // read is ignored.
        for (int D=0;D < NumDevsMax;++D) {
            if (mInfos[D].isEnabled() && mView.mEmgTest[D].Running) {
                mInfos[D].mMvicGoIndices[iMvic]=mView.mEmgRecs[D].Dat_Read;
            }
        }
        mMvicGoMillis[iMvic]= System.currentTimeMillis();
    }
    /**
     * MVIC: use maximum values
     */
    private void DoToolMvicMax() {
        // Outside a run, sets every enabled lane's MVIC and threshold to that lane's recorded RMS
        // maximum.
        if (AIdex.mRunning) {
            AToast.Show("Can not change settings in action");
            return;
        }
        for (int D=0;D < NumDevsMax;++D) {
            if (mInfos[D].isEnabled()) {
                mInfos[D].mMvic=mView.mEmgRecs[D].Rms_Max;
                mView.mEmgTest[D].RmsThres=mView.mEmgRecs[D].Rms_Max;
            }
        }
        AToast.Show(" MVIC saved");
    }

    /**
     * Opens an edit dialog; PopupEditDialog_OnSelect applies the value to all enabled lanes under
     * command 26.
     */
    private void DoToolMvicUsr() {
        if (AIdex.mRunning) {
            AToast.Show("Can not change settings in action");
            return;
        }
        PopupEditDialog("MVIC edit"
                ,"Enter:"
                ,String.format(Locale.US, "%.1f",0f),true);
    }
    /**
     * Toggles lane D = command - 200. Enabling a lane in exercise mode also makes it the exercise
     * lane. Disabling is refused when the lane is its main lane's last enabled vice lane. That
     * count is 0 for a disabled main lane, so lanes of a disabled main lane cannot be switched off
     * here. Lane choices are re-checked afterwards.
     */
    private void DoBodyChnl() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
            return;
        }
        Ctrl_InvalidateCommands();
        final int D=mNowCmd-200;
        if (!mInfos[D].mEnabled) {
            mInfos[D].mEnabled=true;
            if (mMode==Mode_Exercise) {mExerIndex=D;}
        } else {
            MainLaneInfo I=mMainLaneInfos[D/2];
            if (I.GetNumEnabledViceLanes() <= 1) {
                AToast.Show("At least one channel should be active");
                return;
            }
            mInfos[D].mEnabled=false;
        }
        if (mMode==Mode_Exercise) {SelectCorrectLaneForExercise();}
        if (mMode==Mode_Imbalance) {SelectCorrectLanesForImbalance();}
    }
    /**
     * Connects or disconnects the device behind main lane command-100. It uses the lane's first
     * channel D = 2*(command-100), mapped through BlueInfo to a hardware id, and leaves a
     * connection in progress alone.
     */
    private void DoBodyConn() {
        if (AIdex.mRunning) {
            AToast.Show("Measurement running");
            return;
        }
        final int D=(mNowCmd-100)*2;
        final int IDD=D+BlueInfo.IddBaseEmg;
        final int H_IDD=BlueInfo.GetHardwareIdd(IDD);
        final int i=H_IDD-BlueInfo.IddBaseEmg;
        final BlueInfo B=mActivity.BT_GetInfo(H_IDD);
        if (B.InProgress) {return;}
        if (!B.Connected) {
            mActivity.mExecutor.Dev_Connect(H_IDD);
        } else {
            AToast.Show(mBodyChnlNames[D]+" disconnect");
            mActivity.mExecutor.Dev_Disconnect(H_IDD);
        }
    }

    /**
     * In muscle-activity mode, opens the lane's MVIC source list, offering the measured value only
     * when one exists. In reaction-time mode, opens an SD choice of 1..5. Other modes do nothing.
     */
    private void DoBodyUser() {
        if (AIdex.mRunning) {
            AToast.Show("Can not change settings in action");
            return;
        }
        final int D=mNowCmd-600;
        if (mMode==Mode_MuscleActivity) {
            ArrayList<String> Items=new ArrayList<>();
            Items.add("Custom input value as MVIC");
            Items.add("Measurement maximum("+String.format("%.1f",mView.mEmgRecs[D].Rms_Max)+"\u33b6) as MVIC");
            if (mInfos[D].mMvicTemp !=0) {
                Items.add("Measured MVIC("+String.format("%.1f",mInfos[D].mMvicTemp)+"\u33b6) as MVIC");
            }
            PopupSelectDialog("MVIC source select...",Items);
        } else if (mMode==Mode_ReactionTime) {
            ArrayList<String> Items=new ArrayList<>();
            for (int i=1;i <= 5;i++) {
                Items.add(i+" SD");
            }
            PopupSelectDialog("SD select...",Items);
        }
    }
    private void DoBodyInfo() {

    }
    /**
     * The - button (400+D) steps the scale up and + (500+D) steps it down. The scale is the value
     * span of the full graph height, so a larger scale draws the trace smaller. The lane's graph
     * mode picks which scale changes, and the RMS-based modes keep RmsScaleUi in step.
     */
    private void DoBodyGrphScale() {
        final boolean Negative = (mNowCmd >= 400 && mNowCmd < 400 + NumDevsMax);
        final int D=Negative ? mNowCmd-400 : mNowCmd-500;
        final EmgTest mDoc=mView.mEmgTest[D];
        int d=Negative ? +1 : -1;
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

    /**
     * Commands from other controls go to the base class. The id is kept in mNowCmd before dispatch
     * so later dialog callbacks can branch on it. Branch order matters where ranges overlap:
     * 100..103 reach the connection branch for main lanes before the per-lane range 100..107.
     * Every command of this control returns true.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    boolean OnCommand(Object Ctrl,int CtrlId) {
        if (Ctrl!=this) {
            return super.OnCommand(Ctrl,CtrlId);
        }
        mNowCmd = CtrlId;
        if (mNowCmd==10) {
            DoMode();
        } else if (mNowCmd==0) {
            // Commands 0 and 7 both leave for the management view and differ only in the skin flag
            // and the tool mode.
            mToolMode=10;
            AIdex.is2emSkin=true;
            mView.ChangeMode(AIdex.Mgmt);
        } else if (mNowCmd==1) {
            mToolMode=11;
        } else if (mNowCmd==2) {
            mToolMode=20;
            mMode=Mode_MuscleActivity;
            OnSetMode();
        } else if (mNowCmd==3) {
            mToolMode=21;
            mMode=Mode_ReactionTime;
            OnSetMode();
        } else if (mNowCmd==4) {
            mToolMode=22;
            mMode=Mode_Imbalance;
            OnSetMode();
        } else if (mNowCmd==5) {
            mToolMode=23;
            mMode=Mode_Exercise;
            OnSetMode();
        } else if (mNowCmd==6) {
            mToolMode=30;
        } else if (mNowCmd==7) {
            mToolMode=31;
            AIdex.is2emSkin=false;
            mView.ChangeMode(AIdex.Mgmt);
        } else if (mNowCmd==8) {
            // Opens the guide web page in an external browser.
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
            if (mMode==Mode_Exercise) {SelectCorrectLaneForExercise();}
            if (mMode==Mode_Imbalance) {SelectCorrectLanesForImbalance();}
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
            // One play button cycles READY, GO and STOP: without logging it starts or upgrades the
            // run, and with logging it stops it.
            if (!AIdex.mLogging) {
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
            // Opens the muscle picker; the lane is remembered so OnSelectMuscle knows where the
            // result goes.
            mWindow.View_Add(true,new AViewEmgxMuscle(
                    this,mInfos[D].mMuscle
                    ,mInfos[D].mMuscleDir
            ));
        }
        return true;
    }
    /**
     * Result of the picker for the remembered lane. An index outside muscleNames clears the
     * choice.
     */
    void OnSelectMuscle(int muscle, int muscleDir) {
        int D=_muscleSelectingDevice;
        if (muscle>=0 && muscle<muscleNames.length) {
            mInfos[D].mMuscle = muscle;
            mInfos[D].mMuscleDir = muscleDir;
        } else {
            mInfos[D].mMuscle = -1;
            mInfos[D].mMuscleDir = 0;
        }
    }

	/**
	 * Handles drags on graphs (300+D), the section strip (30) and the time strip (40); drags on
	 * the section and time strips act on lane 0's document. A graph drag picks its direction on
	 * the first move beyond ten UI-scaled pixels. Horizontal scrolls time, and vertical is
	 * recorded but drives nothing here. A release before any direction is picked counts as a tap
	 * and cycles the graph mode. Returns false for this control's own drags.
	 */
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) 
	{
		if (Ctrl != this)
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
		
		// 300+D: 曲线窗口, 30: 截面选择, 40: 时间窗口
		boolean IsGrph = Cmd >= 300 && Cmd < (300 + NumDevsMax);
		int D = (IsGrph) ? (Cmd - 300) : 0;
		EmgRecx recx = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		
		Rect rc = (IsGrph) ? lGrphs[D] : (Cmd == 30) ? lSect : (Cmd == 40) ? lTime : UnitRect;
		// Recorded for the draw code: the time strip turns red while dragged, and so do the
		// dragged lane's grid labels.
		Up_CtrlCmd = Cmd; mUiCtrlDevice = (IsGrph) ? D : -1;
		
		if (Evt == ACtrl.CmdDragEvent.Down)
		{
			if (IsGrph) {
				Up_CtrlDir = 0;
			}
			else if (Cmd == 30) {
				if (AIdex.mRangeMode) {
					uiRangePicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
				}
				else {
					uiSelectPicker.OnEnter(rc, mDoc, DragBeg, DragEnd);
				}
			}
			else if (Cmd == 40) {
				uiTimeWindow.OnEnter(rc, mDoc, DragBeg, DragEnd);
			}
		}
		else if (Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel) 
		{
			Up_CtrlCmd = -1; mUiCtrlDevice = -1;
			if (IsGrph) {
				if (Up_CtrlDir == 0) {
					if (mMode == Mode_Imbalance) {
						// 4->5 / 5->4
						mImbalGrpMode = ((mImbalGrpMode - 4 + 1) & 1) + 4;
					}
					else {
						// The tap cycle skips FFT and, outside muscle activity, also %MVIC: in
						// muscle activity it goes 0 -> 1 -> 3 -> 0, elsewhere 0 -> 1 -> 0. Tracing
						// 1 outside it: 2 is skipped to 3, 3 is rejected, and the next step wraps
						// to 0.
						int GrpMode = mInfos[D].GrpMode;
						do {
							GrpMode = (GrpMode + 1) % 4;
							if (GrpMode == GrpMode_Fft) 
								GrpMode = (GrpMode + 1) % 4;
						} while (GrpMode == GrpMode_Rth && mMode != Mode_MuscleActivity);
						mInfos[D].GrpMode = GrpMode;
					}
				}
				else if (Up_CtrlDir == 1) {
					uiTimeScroll.OnLeave(DragBeg, DragEnd);
				}
			}
			else if (Cmd == 30) {
				if (AIdex.mRangeMode) {
					uiRangePicker.OnLeave(DragBeg, DragEnd);
				}
				else {
					uiSelectPicker.OnLeave(DragBeg, DragEnd);
				}
				
				 // Every lane's range statistics are reset when a selection ends, not only lane
				 // 0's, whose document the picker used.
				 for (int i = 0; i < NumDevsMax; i++) {
						mView.mEmgTest[i].RngStats_ResetStats();
					}
			}
			else if (Cmd == 40) {
				uiTimeWindow.OnLeave(DragBeg, DragEnd);
			}
		}
		else if (Evt == ACtrl.CmdDragEvent.Move)
		{
			if (IsGrph) {
				float DeltaH = DragEnd.x - DragBeg.x, DeltaV = DragEnd.y - DragBeg.y;
				if (Up_CtrlDir == 0) {
					// A movement counts once its horizontal or vertical extent reaches the
					// threshold. If both do, the larger extent wins, and a tie goes to horizontal.
					float DetectDelta = mWindow.mUiScale * 10.0f;
					int DetectBits = 0;
					if (Math.abs(DeltaH) >= DetectDelta) DetectBits |= 0x01;
					if (Math.abs(DeltaV) >= DetectDelta) DetectBits |= 0x02;
					if (DetectBits != 0) {
						if (DetectBits == 1) {
							Up_CtrlDir = 1;			// 水平
						}
						else if (DetectBits == 2) {
							Up_CtrlDir = 2;			// 垂直
						}
						else {
							Up_CtrlDir = (Math.abs(DeltaH) >= Math.abs(DeltaV)) ? 1 : 2;
						}
					}
				}

				if (Up_CtrlDir != 0) {
					if (Up_CtrlDir == 1) {
						// The scroll begins on the first horizontal move and then follows every
						// later move event.
						if (!uiTimeScroll.Controlling)
							uiTimeScroll.OnEnter(rc, mDoc, DragBeg, DragEnd);
						uiTimeScroll.OnMove(DragBeg, DragEnd);
					}
				}
			} else if (Cmd == 30) {
				if (AIdex.mRangeMode) {
					uiRangePicker.OnMove(DragBeg, DragEnd);
				}
				else {
					uiSelectPicker.OnMove(DragBeg, DragEnd);
				}
			} else if (Cmd == 40) {
				uiTimeWindow.OnMove(DragBeg, DragEnd);
			}
		}
		
		return false;
	}

	private int GetUiDownId(UiSet UiDown) {
		if (UiDown == null || UiDown.Ctrl != this) return -1;
		return UiDown.CtrlId;
	}
	/**
	 * Adds full alpha to a 0xRRGGBB value, since -0x1000000 is 0xFF000000: 0x4080BF gives
	 * 0xFF4080BF. Inputs above 0xFFFFFF would carry into the alpha byte.
	 */
	static int HtmlColor(int rrggbb) { return -0x1000000 + rrggbb; }
	
	/**
	 * Maps lane D's device state to an icon index. 0 is not connected and 1 is connecting. 2 is
	 * connected but not running, 3 is running with data in the last 1500 ms, and 4 is running with
	 * older data. A null device object counts as not running.
	 */
	private int GetDeviceIconIndex(int D) {
		int IDD = BlueInfo.IddBaseEmg + D;
		int H_IDD = BlueInfo.GetHardwareIdd(IDD);
		int H = H_IDD - BlueInfo.IddBaseEmg;
		BlueInfo B = mActivity.BT_GetInfo(H_IDD);
		Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
		int IconIndex = 0;
		if (B.Connected) {
			boolean Running = false; long RecentMs = 0;
			if (Dev != null) {
				Running   = Dev.mRunning;
				RecentMs  = Dev.RecentDataMs;
			}
			if (Running == false) {
				IconIndex = 2;
			}
			else if (System.currentTimeMillis() - RecentMs >= 1500) {
				IconIndex = 4;
			}
			else {
				IconIndex = 3;
			}
		}
		else if (B.InProgress) {
			IconIndex = 1;
		}
		else {
			IconIndex = 0;
		}
		
		return IconIndex;
	}
	
	/*
	 * V2 - Draw
	 */
	public static void V2_DrawMainToolPanel(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, Canvas c, Paint p, UiSet UiRoot, UiSet UiDown, int mToolMode, int mMode) 
	{
		// Draws the top toolbar band with its bottom rule, the title images, user name and birth
		// date, the version suffix and the ten main buttons. The four measurement buttons light up
		// from mMode and the others from mToolMode. Because it is static and takes the control and
		// button map as arguments, any ACtrl can draw this bar.
		int UiDownId = (UiDown == null || UiDown.Ctrl != ctrl) ? -1 : UiDown.CtrlId;
		Rect rc = lToolGrid; 
		Utils.DrawRect(c, rc, HtmlColor(0xeaeaea), true, p);
		Utils.DrawRect(c, rc.left, rc.bottom - Math.max(1, xPels(2)), rc.right, rc.bottom, HtmlColor(0x999999), true, p);

		Bitmap title1 = GetImage(ctrl, null, "emgx/tool/title_1");
		Bitmap title2 = GetImage(ctrl, null, "emgx/tool/title_2");
		Utils.DrawBitmap(c, title1, p, PageL + xPels(19), ToolB - xPels(15), 32);
		Utils.DrawBitmap(c, title2, p, PageL + xPels(19), 0, 0);

		try {
			String UserName = Utils.JsonGetString(ADocx.UserInfo, "Name");
			String UserBirth = Utils.JsonGetString(ADocx.UserInfo, "Date of Birth");
			p.setColor(HtmlColor(0x0e2952));
			p.setTextSize(xPels(22));
			Utils.DrawTextSingle(c, xPels(170), xPels(128), 17, UserName, p);
			Utils.DrawTextSingle(c, xPels(314), xPels(128), 17, UserBirth, p);
		} catch (Exception e) {
			// 解析出错时不影响界面显示
		}

		// Built once per process and shared by all instances.
		if (subVersionString == null) {
			String versionName = Utils.GetAppVersionText(ctrl.mActivity, true);
			subVersionString = "." + versionName;
		}
		p.setColor(HtmlColor(0xffffff));
		p.setTextSize(xPels(28));
		Utils.DrawTextSingle(c, xPels(402), xPels(62), 16, subVersionString, p);
	
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 0, mToolMode == 10, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 1, mToolMode == 11, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 2, mMode == Mode_MuscleActivity, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 3, mMode == Mode_ReactionTime, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 4, mMode == Mode_Imbalance, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 5, mMode == Mode_Exercise, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 6, mToolMode == 30, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 7, mToolMode == 31, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 8, mToolMode == 32, UiRoot, UiDown);
		DrawButton(ctrl, mRegisteredButtons, c, p, null, 9, mToolMode == 33, UiRoot, UiDown);
	}

	/** Main Tool Bar */
	private void V2_DrawMainToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		V2_DrawMainToolPanel(this, mRegisteredButtons, c, p, UiRoot, UiDown, mToolMode, mMode);
	}

	/** Mini Tool Bar */
	private void V2_DrawMiniToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
		// Draws the second toolbar, whose contents depend on mToolMode. Landmark is always shown,
		// and Max and Custom appear in activity and imbalance. Per-device controls appear in
		// device mode, MVIC stages in activity, graph choices in imbalance, settings in exercise
		// and point/range in analysis. Each label is drawn straight after its button because it
		// reads _prevButtonRect.
		GetUiDownId(UiDown);
		Rect rc = lMiniGrid;
		Utils.DrawRect(c, rc, HtmlColor(0xeaeaea), true, p);
		Utils.DrawRect(c, rc.left, rc.bottom - Math.max(1, xPels(1)), rc.right, rc.bottom, HtmlColor(0x999999), true, p);
		DrawButton(c, p, null, 21, false, UiRoot, UiDown);
		DrawTextInPrevButtonRect(c, p, "Landmark", HtmlColor(0x000000), xPels(24));
		if (mToolMode == 20 || mToolMode == 22) {
			DrawButton(c, p, null, 25, false, UiRoot, UiDown);
			DrawTextInPrevButtonRect(c, p, "Max", HtmlColor(0x000000), xPels(24));
			DrawButton(c, p, null, 26, false, UiRoot, UiDown);
			DrawTextInPrevButtonRect(c, p, "Custom", HtmlColor(0x000000), xPels(24));
		}
		
		// 主轨道: 名称, 电量, 连接状态
		if (mToolMode == 11) {
			for (int lane = 0; lane < MaxNumMainLane; lane++) {
				int ChnlCmd = lane + 90;
				int ConnCmd = lane + 100;
				ButtonDefine btn = GetButton(null, ChnlCmd);
				Bitmap image = GetButtonImage(null, ChnlCmd, false);
				float l = btn.mPosX - btn.mAncX * image.getWidth();
				float r = l + image.getWidth();
				float t = btn.mPosY - btn.mAncY * image.getHeight();
				float b = t + image.getHeight();
				float connL = r - xPels(64);
				// The connect tap area is the rightmost 64 logical units of the lane button. It is
				// registered with 100+lane before the lane button registers 90+lane over its whole
				// width.
				if (UiRoot.FindFast(this, ConnCmd) == null) {
					UiRoot.Add(new RectF(connL, t, r, b), this, ConnCmd);
				}
				DrawButton(c, p, null, ChnlCmd, mMainLaneInfos[lane].mEnabled, UiRoot, UiDown);
				p.setColor(mMainLaneInfos[lane].mEnabled ? HtmlColor(0xffffff) : HtmlColor(0x000000));
				p.setTextSize(xPels(24));
				Utils.DrawTextSingle(c, l + xPels(46), (t + b) * 0.5f, 17, _emgHardNames[lane], p);
				
				// Battery is read from the pair's first channel device and shown as a rounded
				// percent, so 0.874 shows as 87%.
				float batt = mActivity.mExecutor.Emg_Devs[lane + lane].mBattery;
				AUiValue uBatt = _uBattPercents[lane];
				if (!uBatt.Check(batt)) {
					uBatt.Text(Math.round(100.0f * batt) + "%");
				}
				boolean mEnabled = mMainLaneInfos[lane].mEnabled;
				p.setColor(HtmlColor(0xe55b5b));
				p.setTextSize(xPels(24));
				Utils.DrawTextSingle(c, l + xPels(108), (t + b) * 0.5f, 17, uBatt.Text(), p);
				
				int iconIndex = GetDeviceIconIndex(lane + lane);
				Bitmap icon = GetImage(null, _emgConnIconPaths[iconIndex]);
				p.setAlpha(255);
				Utils.DrawBitmap(c, icon, p, r - xPels(32), (t + b) * 0.5f, 17);
			}
		}
		
		// MVIC
		if (mToolMode == 20) {
			for (int i = 0; i < 3; i++) {
				boolean active = false;
				int cmd;
				String text;
				if (i < 3) {
					cmd = i + 22;
					// A stage label reads "Evaluating..." during the fore, body and back seconds
					// after its press, then "Complete!". It shows the stage name when not running
					// or not yet pressed.
					if (AIdex.mRunning && mMvicGoMillis[i] != 0) {
						if (System.currentTimeMillis() - mMvicGoMillis[i] < (AConfData.mEmgMvicForeSecs
								+ AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L) {
							text = "Evaluating...";
							active = true;
						}
						else {
							text = "Complete!";
						}
					}
					else {
						text = mToolMvicNames[i];
					}
				}
				else {
					cmd = 21;
					text = "Event";
				}
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
		
		// 不平衡显示模式
		if (mToolMode == 22) {
			for (int i = 0; i < 2; i++) {
				int cmd = i + 27;
				int tarGrpMode = i + 4;
				String text = mGrpModeNames[tarGrpMode];
				// Button i selects graph mode i+4 and is lit while that mode is current.
				boolean active = mImbalGrpMode == tarGrpMode;
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
		
		// 训练参数
		if (mToolMode == 23) {
			for (int i = 0; i < 5; i++) {
				boolean active = false;
				int cmd;
				String text;
				if (i == 0) {
					cmd = 80;
					// A setting that can be 0 shows "(disabled)" and is lit only while it is
					// non-zero; the value labels carry the ㎶ microvolt sign.
					if (!_uExerAbove.Check(mExerCfgAboveVal)) {
						if (mExerCfgAboveVal == 0) {
							_uExerAbove.Text("Above (disabled)");
						}
						else {
							_uExerAbove.Text(String.format("Above %d%s", Integer.valueOf(mExerCfgAboveVal), "\u33b6"));
						}
					}
					text = _uExerAbove.Text();
					active = mExerCfgAboveVal != 0;
				}
				else if (i == 1) {
					cmd = 81;
					if (!_uExerBelow.Check(mExerCfgBelowVal)) {
						if (mExerCfgBelowVal == 0) {
							_uExerBelow.Text("Below (disabled)");
						}
						else {
							_uExerBelow.Text(String.format("Below %d%s", Integer.valueOf(mExerCfgBelowVal), "\u33b6"));
						}
					}
					text = _uExerBelow.Text();
					active = mExerCfgBelowVal != 0;
				}
				else if (i == 2) {
					cmd = 82;
					if (!_uExerHoldTime.Check(mExerCfgKeepTime)) {
						_uExerHoldTime.Text(String.format("Hold time %ds", Integer.valueOf(mExerCfgKeepTime)));
					}
					text = _uExerHoldTime.Text();
				}
				else if (i == 3) {
					cmd = 83;
					if (!_uExerRepeat.Check(mExerCfgRpt)) {
						_uExerRepeat.Text(String.format("Repeat %d", Integer.valueOf(mExerCfgRpt)));
					}
					text = _uExerRepeat.Text();
				}
				else {
					cmd = 84;
					if (!_uExerInterval.Check(mExerCfgDel)) {
						_uExerInterval.Text(String.format("Interval %ds", Integer.valueOf(mExerCfgDel)));
					}
					text = _uExerInterval.Text();
				}
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
		
		// 点选 / 范围选
		if (mToolMode == 30) {
			for (int i = 0; i < 2; i++) {
				boolean active;
				int cmd;
				String text;
				if (i == 0) {
					cmd = 13;
					text = "Point";
					active = !AIdex.mRangeMode;
				}
				else {
					cmd = 12;
					text = "Range";
					active = AIdex.mRangeMode;
				}
				DrawButton(c, p, null, cmd, active, UiRoot, UiDown);
				DrawTextInPrevButtonRect(c, p, text, active ? HtmlColor(0xffffff) : HtmlColor(0x000000), xPels(24));
			}
		}
	}

	/**
	 * Draws the bottom band. It shows the first enabled lane's elapsed recording time, the ready
	 * countdown as tappable text (800), and the READY/GO/STOP button (20) to the right of the
	 * graph column.
	 */
	private void V2_DrawStatPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: STAT panel.

		final int UiDownId = GetUiDownId(UiDown);
		final Rect rc = lStatGrid, rc2 = lStat;

		Utils.DrawRect(c, rc, HtmlColor(0xffffff), true, p);

		//xTopLineTopMargin
		Utils.DrawRect(c, rc.left, rc.top, rc.right, rc.top + Math.max(1, xPels(1)), HtmlColor(0x999999), true, p);

		//xSeparateLine
		Utils.DrawRect(c, rc2.left, rc2.top, rc2.left + 1, rc2.bottom, HtmlColor(0x999999), true, p);
		Utils.DrawRect(c, rc2.right - 1, rc2.top, rc2.right, rc2.bottom, HtmlColor(0x999999), true, p);

		final EmgxInfo info = GetFirstEnabledViceLane();
		// Elapsed seconds are floored and shown as mm:ss, so 125 becomes 02:05.
		final int PlaySecs = (int) Math.floor(AViewIdex.This.mEmgRecs[info.mIndex].TotalSeconds());
		if (!_uStatElapsed.Check(PlaySecs))
			_uStatElapsed.Text(String.format("%02d:%02d", PlaySecs / 60, PlaySecs % 60));
		p.setTextSize(xPels(30));
		p.setColor(HtmlColor(0));
		Utils.DrawTextSingle(c, 0.5f * (rc.left + rc2.left), rc.centerY(), Gravity.CENTER, _uStatElapsed.Text(), p);

		//Ready... countdown; the text is rebuilt only when the value changes.
		int ReadySecs;
		// The countdown is 0 when the delay is off or logging is on, the remaining delay while
		// running unlogged, and the full delay when stopped. Reaching 0 while running unlogged
		// issues the play command from inside the draw, the same as pressing GO.
		if (mAutoPlayDelay == 0)
			ReadySecs = 0;
		else if (AIdex.mRunning) {
			if (AIdex.mLogging)
				ReadySecs = 0;
			else {
				final int ElapSecs = (int) ((System.currentTimeMillis() - mPlayMils) / 1000);
				ReadySecs = Math.max(0, mAutoPlayDelay - ElapSecs);
				if (ReadySecs == 0)
					OnCommand(this, 20);
			}
		} else
			ReadySecs = mAutoPlayDelay;
		if (!_uStatReady.Check(ReadySecs))
			_uStatReady.Text(String.format("Ready... %02d:%02d", ReadySecs / 60, ReadySecs % 60));
		// Button style globals are saved and restored around the ready text so its flat,
		// shadowless style does not carry over.
		ACtrlUtil.Save();
		ACtrlUtil.ButtonFlatColor = 0;
		ACtrlUtil.ButtonShadowColor = 0;
		ACtrlUtil.ButtonTextColor = HtmlColor(0);
		ACtrlUtil.AutoResetUserTextSize = xPels(30);
		ACtrlUtil.CmdButton(c, p, UiRoot, this, 800, rc2.left, rc2.top, rc2.right, rc2.bottom, _uStatReady.Text(), UiDownId == 800 ? 1.0f : 0.0f);
		ACtrlUtil.Load();

		//READY.GO Button.
		final int Margin = xPels(10);
		final String CmdText;
		if (!AIdex.mRunning)
			CmdText = "READY";
		else if (!AIdex.mLogging)
			CmdText = "GO";
		else
			CmdText = "STOP";
		ACtrlUtil.AutoResetUserTextSize = xPels(30);
		ACtrlUtil.ButtonFlatColor = HtmlColor(0x284776);
		ACtrlUtil.ButtonTextColor = HtmlColor(0xffffff);
		ACtrlUtil.CmdButton(c, p, UiRoot, this, 20, rc2.right + Margin, rc.top + Margin, rc.right - Margin, rc.bottom - Margin, CmdText, UiDownId == 20 ? 1.0f : 0.0f);
	}

	/**
	 * Draws a three-column mode band. The first column is left empty and the second holds the mode
	 * name button (10) that opens the mode list. The third holds the analysis-mode toggle (11) and
	 * the two scope-time texts of the first enabled lane.
	 */
	private void DrawModePanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: MODE panel.

		final int UiDownId = UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1;

		//List grid.
		final Rect rc = lModeGrid;
		final int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
		final int w = r - l, h = b - t;
		Utils.DrawRect(c, l, t, r, b, mModeColor, true, p);
		for (int iClass = 0; iClass < 3; iClass += 1) {
			int ClassL = l + (iClass + 0) * w / 3, ClassR = l + (iClass + 1) * w / 3;

			if (iClass == 0) {//INFO: Title stripe.
			} else {//INFO: Content classes.
				if (iClass == 1) {//INFO: Mode name.
					ACtrlUtil.ButtonFlatColor = 0;
					ACtrlUtil.ButtonTextColor = -1;
					ACtrlUtil.CmdButton(c, p, UiRoot, this, 10, ClassL, t, ClassR, b, mModeNames[mMode], UiDownId == 10 ? 1.0f : 0.f);
				} else if (iClass == 2) {//INFO: Analysis mode and scope times.
					ACtrlUtil.ButtonFlatColor = -0x333334;
					ACtrlUtil.ButtonTextColor = -16777216;

					final EmgxInfo info = GetFirstEnabledViceLane();
					final int D = info == null ? -1 : info.mIndex;
					final EmgTest mDoc = D < 0 ? null : mView.mEmgTest[D];
					final EmgRecx mRec = D < 0 ? null : mView.mEmgRecs[D];
					final TS RefTs = mDoc == null ? null : mDoc.RefTs();
					// Scope texts are reformatted only on the first render or when the range check
					// reports a change.
					final boolean Updated = mDoc == null ? false : mDoc.m1.uiValidateRanges(RefTs, mRec.TotalSeconds());

					// The gap is 7.5% of a third of the column, at least 2 pixels.
					final int Gap = Math.max(2, Math.round(((ClassR - ClassL) / 3) * 0.075f));
					ClassL += Gap;
					ClassR -= Gap;
					for (int item = 0; item < 3; item += 1) {
						int ItemL = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, item + 0, 3, false);
						int ItemR = ClassL + Utils.StepWithGap(ClassR - ClassL, Gap, item + 1, 3, false) - Gap;

						if (item == 0) {
							ACtrlUtil.CmdButton(c, p, UiRoot, this, 11, ItemL, t, ItemR, b, AIdex.mRangeMode ? "Analysis mode\nRange" : "Analysis mode\nPoint", UiDownId == 11 ? 1.0f : 0.0f);

						} else if (item == 1) {
							if (mDoc != null) {
								if (mFirstRender || Updated)
									uRangeX.Map("Text", String.format("Scope Time 1\r\n%s", mDoc.m1.uRangeX.Text()));
								ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeX.Text(), 0.0f);
							}

						} else if (item == 2) {
							if (mDoc != null) {
								if (mFirstRender || Updated)
									uRangeY.Map("Text", String.format("Scope Time 2\r\n%s", mDoc.m1.uRangeY.Text()));
								ACtrlUtil.CmdButton(c, p, UiRoot, this, -1, ItemL, t, ItemR, b, uRangeY.Text(), 0.0f);
							}
						}
					}//iItem
				}
			}
		}//iClass
	}

	/**
	 * Lays out thirteen equal slots across the tool band: eight channel buttons, three MVIC
	 * stages, EVENT and the play button. Outside muscle activity the MVIC and EVENT slots are
	 * skipped but keep their space, so play stays in the last slot.
	 */
	private void DrawToolPanel(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: TOOL panel.

		final int UiDownId = UiDown != null && UiDown.Ctrl == this ? UiDown.CtrlId : -1;
		final int NumItems = NumDevsMax + 5;  //Channels + 3 MVICs + Event + Play.

		//Button list grid.
		final Rect rc = lToolGrid;
		final int l = rc.left, t = rc.top, r = rc.right, b = rc.bottom;
		final int w = r - l, h = b - t;
		for (int item = 0; item < NumItems; item += 1) {

			//MVIC and Event buttons are shown only in the first mode.
			if (item >= NumDevsMax && item < NumDevsMax + 4 && mMode != Mode_MuscleActivity)
				continue;
			final int ItemL = l + (item + 0) * w / NumItems;
			final int ItemR = l + (item + 1) * w / NumItems;

			String CmdText;
			int Cmd;
			if (item < NumDevsMax) {//INFO: Channel buttons.
				Cmd = 200 + item;
				CmdText = mBodyChnlNames[item];
				ACtrlUtil.ButtonFlatColor = mInfos[item].isEnabled() ? mBodyConnColor : Utils.Darken(mBodyConnColor);
				ACtrlUtil.ButtonTextColor = -16777216;

			} else if (item < NumDevsMax + 3) {//INFO: MVIC * 3.
				final int iMvic = item - NumDevsMax;
				Cmd = 22 + iMvic;

				if (AIdex.mRunning && mMvicGoMillis[iMvic] != 0) {
					if (System.currentTimeMillis() - mMvicGoMillis[iMvic] < (AConfData.mEmgMvicForeSecs + AConfData.mEmgMvicBodySecs + AConfData.mEmgMvicBackSecs) * 1000L) {
						CmdText = "Evaluating...";
					} else {
						CmdText = "Complete!";
					}
				} else {
					CmdText = mToolMvicNames[iMvic];
				}
				ACtrlUtil.ButtonFlatColor = mToolMvicColor;
				ACtrlUtil.ButtonTextColor = -1;

			} else {
				int iTool = item - (NumDevsMax + 3);
				if (iTool == 0) {//INFO: [Tick] Command.
					Cmd = 21;
					CmdText = "EVENT";
					ACtrlUtil.ButtonFlatColor = mToolTickColor;
					ACtrlUtil.ButtonTextColor = -1;
				} else {//INFO: [Play] Command.
					Cmd = 20;
					if (!AIdex.mRunning)
						CmdText = "READY";
					else if (!AIdex.mLogging)
						CmdText = "GO";
					else
						CmdText = "STOP";
					ACtrlUtil.ButtonFlatColor = mToolPlayColor;
					ACtrlUtil.ButtonTextColor = -1;
				}

			}
			ACtrlUtil.CmdButton(c, p, UiRoot, this, Cmd, ItemL, t, ItemR, b, CmdText, UiDownId == Cmd ? 1.0f : 0.0f);

		}//iItem
	}

	/**
	 * Draws the exercise view for mExerIndex. It shows a horizontal bar of the latest RMS against
	 * an adaptive maximum, the value as a number, and 0/half/max labels. It also shows step
	 * progress and markers for the Above and Below thresholds.
	 */
	private void DrawBodyPanel_Exercise(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {//INFO: BODY panel, exercise mode.

		final EmgExer exer = mView.mEmgExer[mExerIndex];
		final EmgRecx recx = mView.mEmgRecs[mExerIndex];

		//Latest RMS value.
		if (!AIdex.mSaving) synchronized (recx.Dat_Sync) {
			// The latest RMS is read under the record's lock. The read is skipped while saving,
			// which keeps the previous value.
			int MaxIndex = Math.max(0, recx.Dat_Read - 1);
			exer.Now_Val = recx.GetOneRms(MaxIndex);
		}

		//INFO: adaptive scale.
		float mx = recx.Rms_Max;
		// The scale maximum is the largest of the run's RMS maximum and both thresholds, plus 10%,
		// and at least 10. A maximum of 80 with thresholds 20 and 50 gives 88.
		if (mExerCfgBelowVal > mx)
			mx = mExerCfgBelowVal;
		if (mExerCfgAboveVal > mx)
			mx = mExerCfgAboveVal;
		mx = mx * 1.10f;
		if (mx < 10)
			mx = 10;
		final float GrpMax = mx;

		final int BfrmL = GrphL, BfrmT = BodyT, BfrmR = GsclR, BfrmB = BodyB;
		Utils.DrawRect(c, BfrmL, BfrmT, BfrmR, BfrmB, HtmlColor(0xFFFFFF), true, p);
		Utils.DrawRect(c, BfrmL, BfrmT, BfrmR, BfrmB, HtmlColor(0x959595), false, p);
		final int IfrmL = InfoL, IfrmT = BodyT, IfrmR = InfoR, IfrmB = BodyB;
		Utils.DrawRect(c, IfrmL, IfrmT, IfrmR, IfrmB, HtmlColor(0xFFFFFF), true, p);
		Utils.DrawRect(c, IfrmL, IfrmT, IfrmR, IfrmB, HtmlColor(0x959595), false, p);

		//NowValue + BarValue.
		final int vSize = xPels(134);
		final int t = (BfrmB - BfrmT - vSize) / 2 + BfrmT, b = t + vSize;

		int hMargin = xPels(0x4a);
		int VthickHalf = Math.max(1, xPels(3));
		{   //Current value box.
			int l = IfrmL + hMargin, r = IfrmR - hMargin;
			Utils.DrawRect(c, l, t, r, b, HtmlColor(0xF3F3F3), true, p);
			if (!_uExerNowValue.Check(exer.Now_Val))
				_uExerNowValue.Text(String.format("%.1f%s", exer.Now_Val, "\u33b6"));
			DrawTextInRect(c, p, l, t, r, b, _uExerNowValue.Text(), HtmlColor(0x575757), xPels(68));
		}

		//Horizontal bar scaling area.
		hMargin = xPels(0x12);
		final int scaleL = BfrmL + hMargin, scaleR = BfrmR - hMargin;
		Utils.DrawRect(c, scaleL, t, scaleR, b, HtmlColor(0xF3F3F3), true, p);
		Utils.DrawRect(c, scaleL, t, scaleR, b, HtmlColor(0xBEBEBE), false, p);
		// The fill is the value's share of the maximum, so 44 of 88 reaches the middle.
		float xNow = scaleL + (scaleR - scaleL - 1) * exer.Now_Val / GrpMax;
		Utils.DrawRect(c, scaleL, t, xNow, b, HtmlColor(0x92D050), true, p);

		//Min-Mid-Max values.
		{
			int gy = Math.round(b + hMargin);
			int TextSize = xPels(30);
			int gw = TextSize * 4, gh = Math.round(TextSize * 2.5f);
			Utils.DrawRect(c, BfrmL, gy, BfrmR, gy + 1, HtmlColor(0xFF0000), true, p);
			for (int iv = 0; iv < 3; iv += 1) {
				final int vl, vr;
				final float val;
				if (iv == 0) {
					vl = BfrmL;
					vr = vl + gw;
					val = 0;
				} else if (iv == 1) {
					vl = (BfrmR - BfrmL - gw) / 2 + BfrmL;
					vr = vl + gw;
					val = 0.50f * GrpMax;
				} else {
					vr = BfrmR;
					vl = vr - gw;
					val = GrpMax;
				}
				if (!_uExerGridValues[iv].Check(val))
					_uExerGridValues[iv].Text(String.format("%.1f", val));
				DrawTextInRect(c, p, vl, gy, vr, gy + gh, _uExerGridValues[iv].Text(), HtmlColor(0x575757), TextSize);
			}
		}

		{   //Progress bar for the exercise step.
			final int TextSize = vSize / 2;
			final int t2 = b + vSize, b2 = t2 + TextSize;
			float progress = -1;
			int col = 0;
			String txt = "";
			// Step 1 shows hold progress in green. Step 2 shows the wait between repetitions as
			// elapsed milliseconds over Cfg_Del seconds. Other steps draw no bar.
			if (exer.mExStep == 1) {
				col = Utils.Lighten(0xFF00FF00);
				progress = exer.mSecOk / exer.Cfg_KeepTime;
			} else if (exer.mExStep == 2) {
				col = -0x333334;
				progress = (float) (System.currentTimeMillis() - exer.mExDelTime) / (exer.Cfg_Del * 1000);
				txt = "Wait...";
			}
			if (col != 0) {
				Utils.DrawRect(c, scaleL, t2, scaleL + (scaleR - scaleL) * progress, b2, col, true, p);
				Utils.DrawRect(c, scaleL, t2, scaleR, b2, HtmlColor(0xBEBEBE), false, p);
				if (!Utils.IsNullOrEmpty(txt))
					DrawTextInRect(c, p, scaleL, t2, scaleR, b2, txt, -16777216, Math.round(TextSize * 0.80f));
			}
		}

		{   //Threshold tick marks.
			// Forcing the thickness odd gives the marker a centre pixel: xPels(6) = 6 becomes 7
			// with half 3, so the marker is centred on the value's position.
			final int xTickMarkThick = Math.max(1, xPels(0x06)) | 1, xTickMarkHalf = xTickMarkThick / 2;

			//Above tick mark.
			if (mExerCfgAboveVal != 0) {
				int AboveColor = 0x800000FF, l = Math.round((scaleR - scaleL - 1) * mExerCfgAboveVal / GrpMax) + scaleL - xTickMarkHalf;
				Utils.DrawRect(c, l, BfrmT + 1, l + xTickMarkThick, BfrmB - 1, AboveColor, true, p);
			}

			//Below tick mark.
			if (mExerCfgBelowVal != 0) {
				int BelowColor = -R.dimen.activity_horizontal_margin, l = Math.round((scaleR - scaleL - 1) * mExerCfgBelowVal / GrpMax) + scaleL - xTickMarkHalf;
				Utils.DrawRect(c, l, BfrmT + 1, l + xTickMarkThick, BfrmB - 1, BelowColor, true, p);
			}
		}
	}

    /**
     * Draws each enabled main lane's device label and, for each lane, its channel and muscle
     * buttons. In non-exercise modes it then draws the graph, its labels, the gain buttons and a
     * mode-specific info text. A pair of lanes shares one info frame spanning both graph rows, and
     * in imbalance mode one graph as well. Exercise mode draws only the buttons and a red outline
     * on the active lane, then the exercise view.
     */
    private void DrawBodyPanel(Canvas canvas, Paint p, UiSet uiRoot, UiSet uiDown) {
        final int uiDownId = uiDown != null && uiDown.Ctrl == this ? uiDown.CtrlId : -1;

        // Info columns: the left half for even lanes, the right half for odd lanes.
        int InfoL = lInfos[0].left, InfoR = lInfos[0].right,
                L2 = InfoL, R2 = (InfoL + InfoR) / 2,
                L3 = R2, R3 = InfoR;

        for (int d = 0; d < NumDevsMax; d++) {
            int iMain = d / 2;
            MainLaneInfo m = mMainLaneInfos[iMain];
            if (!m.mEnabled)
                continue;
            int iVice = d % 2;
            EmgxInfo info = m.mViceInfos[iVice];

            // Device name.
            if (iVice == 0) {
                Rect rcModl = lModls[iMain];
                ACtrlUtil.AutoResetUserTextSize = xPels(32);
                ACtrlUtil.Label(canvas, p, rcModl.left, rcModl.top, rcModl.right, rcModl.bottom, _emgHardNames[iMain],
                        0, HtmlColor(0x6D6D6D));
            }

            // Channel
            Rect rcChnl = lChnls[d];
            int ChnlW = xPels(64);
            int Margin = Math.max(1, xPels(4));
            float TextSize = Math.min(ChnlW / 3f, rcChnl.height() / 3f);
            for (int btn = 0, bn = 2; btn < bn; btn++) {
                ACtrlUtil.ButtonFlatColor = HtmlColor(0xCCCCCC);
                String ChnlT;
                int cmd;
                if (btn == 0) {
                    ChnlT = mBodyChnlNames[d];
                    // Selected device index.
                    cmd = d + 200;
                    ACtrlUtil.ButtonTextColor = !info.isEnabled() ? HtmlColor(0x7E7E7E) :
                            (iVice == 0) ? HtmlColor(0x016CBA) : HtmlColor(0xD43737);
                } else {
                    if (_uMuscleNames[d] == null)
                        _uMuscleNames[d] = new AUiValue();
                    if (info.mMuscle < 0 || info.mMuscle >= muscleNames.length) {
                        ChnlT = "Muscle";
                    } else {
                        // The check key packs muscle and direction, so muscle 4 with direction 1
                        // is 1004. Changing either rebuilds the label, with a circled L for
                        // direction 0 and a circled R otherwise.
                        if (!_uMuscleNames[d].Check(info.mMuscle + info.mMuscleDir * 1000)) {
                            _uMuscleNames[d].Text(muscleNames[info.mMuscle] +
                                    ((info.mMuscleDir == 0) ? "\u24C1" : "\u24C7"));
                        }
                        ChnlT = _uMuscleNames[d].Text();
                    }

                    // Muscle selection.
                    cmd = d + 1000;
                    ACtrlUtil.ButtonTextColor = HtmlColor(0x5D5D5D);
                }

                ACtrlUtil.AutoResetMaxTextSize = xPels(32);
                int T = rcChnl.top;
                int B = rcChnl.bottom;
                int L, R;
                if (btn == 0) {
                    L = rcChnl.left;
                    R = rcChnl.left + ChnlW;
                } else {
                    L = rcChnl.left + ChnlW + Margin;
                    R = rcChnl.right;
                }
                // The pressed state swaps in the second common button bitmap, which OnDraw loads
                // for this frame.
                boolean itemPushed = cmd >= 0 && uiDownId == cmd;
                UiUtil.DrawTextButton(canvas, p, this, uiRoot, cmd,
                        L, T, R, B, null, 0, 0f, itemPushed ? _commonButton2 : _commonButton1);
                p.setTextSize(TextSize);
                p.setColor(ACtrlUtil.ButtonTextColor);
                float yChnl = rcChnl.exactCenterY();
                if (btn == 0)
                    Utils.DrawTextSingle(canvas, (L + R) * .5f, yChnl, 17, ChnlT, p);
                else
                    Utils.DrawTextMultiRect(canvas, L + Margin, T, R - Margin, B, 17, ChnlT, 1f, p);
            }

            if (mMode == Mode_Exercise) {
                if (d == mExerIndex) {
                    int l = rcChnl.left, t = rcChnl.top, r = rcChnl.right, b = rcChnl.bottom;
                    Utils.DrawRect(canvas, l - 2, t - 2, r + 2, b + 2, 0xFFFF0000, /* filled = */ false, p);
                }
            } else {
                if (AIdex.mSaving || !info.isEnabled())
                    continue;
                // dTop and dBot bound the pair's enabled rows. d&~1 and d|1 are the even and odd
                // lanes of the pair, and each is replaced by d when that lane is disabled. For
                // lane 3 with lane 2 off both are 3; for lane 2 with lane 3 on they are 2 and 3.
                int dTop = !mInfos[d & ~1].isEnabled() ? d : d & ~1;
                int dBot = !mInfos[d | 1].isEnabled() ? d : d | 1;

                int GrpLT = lGrphs[dTop].top;
                int grppG = lGrphs[dBot].bottom;
                // The shared frame is drawn once per pair: by the even lane, or by an odd lane
                // whose partner is off.
                if ((d & 1) == 0 || !mInfos[d ^ 1].isEnabled()) {
                    Utils.DrawRect(canvas, lInfos[d].left, GrpLT, lInfos[d].right, grppG, HtmlColor(0xFFFFFF), true, p);
                    Utils.DrawRect(canvas, lInfos[d].left, GrpLT, lInfos[d].right, grppG, HtmlColor(0x959595), false, p);
                }

                // Imbalance mode renders only from the even lane of an enabled pair.
                if (mMode == Mode_Imbalance && ((d & 1) != 0 || !mInfos[d ^ 1].isEnabled()))
                    continue;

                // Render
                GetDeviceIconIndex(d);
                EmgxInfo Info = mInfos[d];
                Rect rcGrph;

                if (mMode == Mode_Imbalance /* Imbalance */) {
                    // The pair shares one graph spanning both lanes.
                    rcGrph = _rcImbalanceTempRectGrph;
                    Rect rcInfo = _rcImbalanceTempRectInfo;
                    // The even lane's rectangles are stretched down to the odd lane's bottom; lane
                    // d+1 exists because only even lanes get this far in imbalance mode.
                    rcGrph.set(lGrphs[d]);
                    rcGrph.bottom = lGrphs[d + 1].bottom;
                    rcInfo.set(lInfos[d]);
                    rcInfo.bottom = lInfos[d + 1].bottom;
                } else {
                    rcGrph = lGrphs[d];
                }

                // Register graph.
                if (uiRoot.FindFast(this, d + 300) == null)
                    uiRoot.Add(new RectF(rcGrph), this, d + 300);

                int GrpMode = GetGrpMode(d);
                EmgRecx mRec = mView.mEmgRecs[d];
                EmgTest mDoc = mView.mEmgTest[d];
                final TS RefTs = mDoc.RefTs();
                final int IntDps = EmgTest.IntDps(mRec.Dps);
                boolean IsFft = GrpMode == GrpMode_Fft /* FFT */;

                mDoc.Range_CheckAndCalculate(mRec, mMode);
                Utils.DrawRect(canvas, rcGrph, 0xFF000000, false, p);
                switch (GrpMode) {
                    case 0: // BPF
                        Up_RenderRaw(canvas, p, true, d, rcGrph);
                        break;
                    case 1: // RMS
                        Up_RenderRms(canvas, p, true, d, rcGrph);
                        break;
                    case 2: // FFT
                        // The spectrum is computed on first use and kept in the document. The
                        // graph gets a lighter wash while none exists, and the RMS trace is drawn
                        // over it without grids.
                        if (mDoc.FftArray == null)
                            mDoc.Fft_Calculate(mRec);
                        // Render the spectrum only once it has been calculated.
                        if (mDoc.FftArray != null) {
                            Up_RenderFft(canvas, p, d, rcGrph);
                            Utils.DrawRect(canvas, rcGrph, 0x44FFFFFF, true, p);
                        } else {
                            Utils.DrawRect(canvas, rcGrph, 0x88FFFFFF, true, p);
                        }
                        Up_RenderRms(canvas, p, false, d, rcGrph);
                        if (!mDoc.IsRunning() && mDoc.FftArray == null) {
                            Rect rp = rcGrph;
                            p.setColor(0xFF444444);
                            float Font = Math.min(rp.width() / 25f, rp.height() / 5f);
                            p.setTextSize(Font);
                            Utils.DrawTextSingle(canvas, rp.centerX(), rp.top + rp.height() * .25f, 17,
                                    "Out of evaluative range.", p);
                        }
                        break;
                    case 3: // %MVIC
                        Up_RenderRmsThres(canvas, p, true, d, rcGrph);
                        break;
                    case 4: // Diff %MVIC
                        Up_RenderRmsThresDiff(canvas, p, true, d, d + 1, rcGrph);
                        break;
                    case 5: // Diff RMSs
                        Up_RenderRmsDiff(canvas, p, true, d, d + 1, rcGrph);
                        break;
                    default:
                        break;
                }

                // Font
                {
                    // Label size is capped at 22 logical units and by a fifth of the graph height
                    // or a 25th of its width.
                    float FontE = Math.min(xPels(22), Math.min(rcGrph.height() / 5f, rcGrph.width() / 25f));
                    float L = rcGrph.left - xPels(11);
                    float MgnV = FontE * .1f;
                    p.setTextSize(FontE);
                    // DPS
                    if (!IsFft) {
                        p.setColor(0xFF888888);
                        String TxtDps = String.format("DPS: %.1f", mRec.Dps);
                        Utils.DrawTextSingle(canvas, L, rcGrph.bottom - MgnV, 34, TxtDps, p);
                    }
                    // Time division
                    if (!IsFft) {
                        // Window is multiplied by 0.1 for display, so 50 shows as "TDIV: 5.0s".
                        if (!uTimeWindowText.Check(RefTs.Window))
                            uTimeWindowText.Text(String.format("TDIV: %.1fs", RefTs.Window * .1f));
                        Utils.DrawTextSingle(canvas, L, rcGrph.top + MgnV, 2, uTimeWindowText.Text(), p);
                    }
                    // Mode name
                    float RawSpc = rcGrph.left + rcGrph.width() * .35f;
                    String ModeText = mGrpModeNames[GrpMode];
                    int modeForeColor = GrpMode != 0 ? Utils.Darken(0xFFFF0000) : 0xFF0000FF;
                    p.setColor(modeForeColor);
                    if (IsFft)
                        Utils.DrawTextSingle(canvas, RawSpc, rcGrph.top + MgnV, 1, ModeText, p);
                    else
                        Utils.DrawTextSingle(canvas, RawSpc, rcGrph.bottom - MgnV, 33, ModeText, p);
                    // Difference value of the pair at the last read sample.
                    if (GrpMode >= 4) {
                        EmgRecx mRecDiv = mView.mEmgRecs[d];
                        EmgTest mDocDiv = mView.mEmgTest[d];
                        EmgRecx mRecDiv2 = mView.mEmgRecs[d ^ 1];
                        EmgTest mDocDiv2 = mView.mEmgTest[d ^ 1];
                        // Difference modes show the pair's difference at the last sample both
                        // lanes have: the smaller read count minus one.
                        final int Idx = Math.min(Math.max(0, mRecDiv.Dat_Read - 1), Math.max(0, mRecDiv2.Dat_Read - 1));
                        boolean Mvic = (GrpMode == 4);
                        final float Vall = EmgTest.RngDiff_GetValue(Mvic ? 1 : 0, mDocDiv, mRecDiv, mDocDiv2, mRecDiv2, Idx);

                        // The offsets 100000 and 200000 make the same number count as changed
                        // across the two modes, so a mode switch rebuilds the text with the right
                        // unit.
                        if (!uImbalCenterText.Check((Mvic ? 100000 : 200000) + Vall)) {
                            if (Mvic)
                                uImbalCenterText.Text(String.format("%.1f%%", Vall));
                            else
                                uImbalCenterText.Text(String.format("%.1f%s", Vall, "\u33b6"));
                        }

                        p.setTextSize(Math.min(xPels(72), Math.min(rcGrph.height() / 5f, rcGrph.width() / 25f)));
                        p.setColor(0xFF444444);
                        Utils.DrawTextSingle(canvas, rcGrph.centerX(), rcGrph.centerY(), 17,
                                uImbalCenterText.Text(), p);
                    }
                }
                // Gain scale buttons: + on the upper half, - on the lower half.
                {
                    // + takes the upper half and - the lower half, and any rounding remainder goes
                    // into the gap. For a 101-pixel graph the gap is 5 and each half 48, so -
                    // starts 53 pixels below the top.
                    int GsclT = rcGrph.top;
                    int gsclGap = Math.max(1, Math.round(rcGrph.height() * .05f));
                    int gsclHalfH = (rcGrph.height() - gsclGap) / 2;
                    int gsclLocalNegT = gsclHalfH + (rcGrph.height() - (gsclHalfH + gsclHalfH));
                    int LocalCmd;
                    ACtrlUtil.ButtonFlatColor = HtmlColor(0xE8E8E8);
                    ACtrlUtil.ButtonTextColor = 0xFF000000;

                    ACtrlUtil.AutoResetUserTextSize = xPels(30);
                    ACtrlUtil.CmdButton(canvas, p, uiRoot, this, (LocalCmd = d + 500), GsclL, GsclT, GsclR, GsclT + gsclHalfH,
                            "+", uiDownId == LocalCmd ? 1f : 0f);

                    ACtrlUtil.AutoResetUserTextSize = xPels(30);
                    ACtrlUtil.CmdButton(canvas, p, uiRoot, this, (LocalCmd = d + 400), GsclL, GsclT + gsclLocalNegT, GsclR,
                            GsclT + gsclLocalNegT + gsclHalfH, "-", uiDownId == LocalCmd ? 1f : 0f);
                }

                // Infos
                {
                    int infoTextL = ((d & 1) == 0) ? L2 : L3;
                    int infoTextR = ((d & 1) == 0) ? R2 : R3;
                    int InfoT = GrpLT;
                    int infoB = grppG;

                    int InfoColor = ((d & 1) == 0) ? HtmlColor(0x016CBA) : HtmlColor(0xD43737);
                    // The MVIC the document actually applies, used to turn values into percent of
                    // MVIC.
                    float MvicApply = mDoc.GetApplyMvic(mRec, mDoc.RmsThres);
                    // For different mode render different info.

                    // Mode MVIC
                    if (mMode == Mode_MuscleActivity) {
                        boolean Changed = mFirstRender;
                        if (mFirstRender || !Info.uMaMvic.Check(Info.mMvic)) {
                            Changed = true;
                            Info.uMaMvic.Text(String.format("%.1f", Info.mMvic));
                        }
                        if (mFirstRender || !Info.uMaMvicTemp.Check(Info.mMvicTemp)) {
                            Changed = true;
                            Info.uMaMvicTemp.Text(String.format("%.1f", Info.mMvicTemp));
                        }
                        if (mFirstRender || !Info.uMaMinRms.Check(mDoc.RngStats_Min)) {
                            Changed = true;
                            Info.uMaMinRms.Text(String.format("%.1f", mDoc.RngStats_Min) + "\u33b6");
                        }
                        if (mFirstRender || !Info.uMaMaxRms.Check(mDoc.RngStats_Max)) {
                            Changed = true;
                            Info.uMaMaxRms.Text(String.format("%.1f", mDoc.RngStats_Max) + "\u33b6");
                        }
                        if (mFirstRender || !Info.uMaAvrRms.Check(mDoc.RngStats_Avr)) {
                            Changed = true;
                            Info.uMaAvrRms.Text(String.format("%.1f", mDoc.RngStats_Avr) + "\u33b6");
                        }
                        // In range mode no single point exists; the -1 key keeps the "-"
                        // placeholder cached.
                        if (mFirstRender || !Info.uMaOneRms.Check(AIdex.mRangeMode ? -1f : mDoc.m1.VarOne)) {
                            Changed = true;
                            Info.uMaOneRms.Text(AIdex.mRangeMode ? "-\u33b6" : String.format("%.1f", mDoc.m1.VarOne) + "\u33b6");
                        }
                        // Ratios are value*100/MVIC, so a mean of 50 with an MVIC of 200 shows
                        // 25%.
                        float FullScale = 100 / MvicApply;
                        if (mFirstRender || !Info.uMaMinRto.Check(mDoc.RngStats_Min * FullScale)) {
                            Changed = true;
                            Info.uMaMinRto.Text(String.format("%.1f", mDoc.RngStats_Min * FullScale) + "%");
                        }
                        if (mFirstRender || !Info.uMaMaxRto.Check(mDoc.RngStats_Max * FullScale)) {
                            Changed = true;
                            Info.uMaMaxRto.Text(String.format("%.1f", mDoc.RngStats_Max * FullScale) + "%");
                        }
                        if (mFirstRender || !Info.uMaAvrRto.Check(mDoc.RngStats_Avr * FullScale)) {
                            Changed = true;
                            Info.uMaAvrRto.Text(String.format("%.1f", mDoc.RngStats_Avr * FullScale) + "%");
                        }
                        if (mFirstRender || !Info.uMaOneRto.Check(AIdex.mRangeMode ? -1f : mDoc.m1.VarOne * FullScale)) {
                            Changed = true;
                            Info.uMaOneRto.Text(AIdex.mRangeMode ? "-%" : String.format("%.1f", mDoc.m1.VarOne * FullScale) + "%");
                        }
                        // The full text is reassembled only when some part changed. The measured
                        // MVIC is shown next to the saved one when it is non-zero.
                        if (Changed) {
                            if (Info.mMvicTemp == 0f)
                                Info.uMaInfo.Map("Text", String.format("`808080`MVIC:\r\n``%s\r\n\r\n`808080`Mean:\r\n``%s(%s)\r\n\r\n`808080`Max:\r\n``%s(%s)\r\n\r\n`808080`Min:\r\n``%s(%s)\r\n\r\n`808080`Point:\r\n``%s(%s)",
                                        Info.uMaMvic.Text() + "\u33b6", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(), Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
                            else
                                Info.uMaInfo.Map("Text", String.format("`808080`MVIC:\r\n``%s(%s)\r\n\r\n`808080`Mean:\r\n``%s(%s)\r\n\r\n`808080`Max:\r\n``%s(%s)\r\n\r\n`808080`Min:\r\n``%s(%s)\r\n\r\n`808080`Point:\r\n``%s(%s)",
                                        Info.uMaMvic.Text() + "\u33b6", Info.uMaMvicTemp.Text() + "\u33b6", Info.uMaAvrRms.Text(), Info.uMaAvrRto.Text(), Info.uMaMaxRms.Text(), Info.uMaMaxRto.Text(), Info.uMaMinRms.Text(), Info.uMaMinRto.Text(), Info.uMaOneRms.Text(), Info.uMaOneRto.Text()));
                        }
                        ACtrlUtil.Save();
                        ACtrlUtil.ButtonFlatColor = 0;
                        ACtrlUtil.ButtonShadowColor = 0;
                        ACtrlUtil.ButtonTextColor = InfoColor;
                        ACtrlUtil.AutoResetUserTextSize = xPels(30);
                        ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 600, infoTextL, InfoT, infoTextR, infoB,
                                Info.uMaInfo.Text(), uiDownId == d + 600 ? 1f : 0f);
                        ACtrlUtil.Load();
                    }
                    // Mode reaction time
                    else if (mMode == Mode_ReactionTime) {
                        boolean Changed;
                        // Reaction info is rebuilt on the first render, when the document reports
                        // changed values, or when the SD multiplier changes.
                        if (mFirstRender || mDoc.m2.uiValidate(RefTs, mRec.TotalSeconds(), MvicApply))
                            Changed = true;
                        else
                            Changed = false;

                        if (!Info.uRtSdMul.Check(mDoc.m2.CfgSd)) {
                            Changed = true;
                            Info.uRtSdMul.Text(String.format("%d SD", mDoc.m2.CfgSd));
                        }
                        if (Changed) {
                            Info.uRtInfo.Map("Text", String.format("%s\r\n\r\n`808080`Reference Value:\r\n``%s\r\n\r\n`808080`Stimulation Time:\r\n``%s\r\n\r\n`808080`Reaction Time:\r\n``%s",
                                    Info.uRtSdMul.Text(), mDoc.m2.uVarRef.Text(), mDoc.m2.uVarStmTime.Text(), mDoc.m2.uVarRacTime.Text()));
                        }
                        ACtrlUtil.Save();
                        ACtrlUtil.ButtonFlatColor = 0;
                        ACtrlUtil.ButtonShadowColor = 0;
                        ACtrlUtil.ButtonTextColor = InfoColor;
                        ACtrlUtil.AutoResetUserTextSize = xPels(30);
                        ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 600, infoTextL, InfoT, infoTextR, infoB,
                                Info.uRtInfo.Text(), uiDownId == d + 600 ? 1f : 0f);
                        ACtrlUtil.Load();
                    }
                    // Mode ratio times
                    else if (mMode == Mode_MuscleFatigue) {
                        boolean Changed = mFirstRender;
                        for (int ri = 0, rn = 5; ri < rn; ri++) {
                            // Each of the five ratio points shows its delay after the maximum in
                            // seconds. An index of 12000 with the maximum at 10000 and 1000
                            // samples per second gives 2.00s; index 0 means not found and shows
                            // N/A.
                            if (!Info.uMfRatios[ri].Check(mDoc.Win_RatioIndices[ri])) {
                                Changed = true;
                                Info.uMfRatios[ri].Text(mDoc.Win_RatioIndices[ri] == 0 ? "N/A" : String.format("%.2fs", (mDoc.Win_RatioIndices[ri] - mDoc.Win_MaxIdx) / (float) IntDps));
                            }
                        }

                        if (Changed) {
                            // Labels run from 90% down to 50%, separated by spaces, with a line
                            // break after the third.
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0, ii = 5; i < ii; i++) {
                                sb.append(String.valueOf(90 - i * 10)).append("%: ").append(Info.uMfRatios[i].Text());
                                if (i < ii - 1) {
                                    if (i % 3 == 2)
                                        sb.append("\r\n");
                                    else
                                        sb.append(" ");
                                }
                            }
                            Info.uMfInfo.Map("Text", sb.toString());
                        }

                        ACtrlUtil.Save();
                        ACtrlUtil.ButtonFlatColor = 0;
                        ACtrlUtil.ButtonShadowColor = 0;
                        ACtrlUtil.ButtonTextColor = InfoColor;
                        ACtrlUtil.AutoResetUserTextSize = xPels(30);
                        ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 700, infoTextL, InfoT, infoTextR, infoB,
                                Info.uMfInfo.Text(), uiDownId == d + 700 ? 1f : 0f);
                        ACtrlUtil.Load();
                    }
                    // Imbalance mode uses the pair lanes of EMG.
                    else if (mMode == Mode_Imbalance) {
                        // Two info blocks: the even-lane column shows the percent difference and
                        // the odd-lane column the ㎶ difference. Both come from the even lane's
                        // document but are cached in each lane's own EmgxInfo.
                        for (int dghi = 0, dghi2 = 2; dghi < dghi2; dghi++) {
                            int dgh = dghi == 0 ? d : d ^ 1;
                            Info = mInfos[dgh];

                            infoTextL = ((dgh & 1) == 0) ? L2 : L3;
                            infoTextR = ((dgh & 1) == 0) ? R2 : R3;

                            InfoColor = ((dgh & 1) == 0) ? HtmlColor(0x016CBA) : HtmlColor(0xD43737);
                            String Sym = (dghi == 0) ? "%" : "\u33b6";
                            EmgTest.RangeAvrMaxMin rngVar;
                            boolean Changed;

                            rngVar = (dghi == 0) ? mDoc.RngDiffP : mDoc.RngDiffV;
                            Changed = mFirstRender;
                            if (mFirstRender || !Info.uMaMvic.Check(MvicApply)) {
                                Changed = true;
                                Info.uMaMvic.Text(String.format("%.1f", MvicApply));
                            }
                            if (mFirstRender || !Info.uMaMinRms.Check(rngVar.Min)) {
                                Changed = true;
                                Info.uMaMinRms.Text(String.format("%.1f", rngVar.Min) + Sym);
                            }
                            if (mFirstRender || !Info.uMaMaxRms.Check(rngVar.Max)) {
                                Changed = true;
                                Info.uMaMaxRms.Text(String.format("%.1f", rngVar.Max) + Sym);
                            }
                            if (mFirstRender || !Info.uMaAvrRms.Check(rngVar.Avr)) {
                                Changed = true;
                                Info.uMaAvrRms.Text(String.format("%.1f", rngVar.Avr) + Sym);
                            }
                            if (dghi == 0) {
                                if (mFirstRender || !Info.uMaOneRms.Check(AIdex.mRangeMode ? -1f : mDoc.imbalanceOneRatio)) {
                                    Changed = true;
                                    Info.uMaOneRms.Text(AIdex.mRangeMode ? "-%" : String.format("%.1f", mDoc.imbalanceOneRatio) + "%");
                                }
                            } else {
                                if (mFirstRender || !Info.uMaOneRms.Check(AIdex.mRangeMode ? -1f : mDoc.imbalanceOneValue)) {
                                    Changed = true;
                                    Info.uMaOneRms.Text(AIdex.mRangeMode ? "-\u33b6" : String.format("%.1f", mDoc.imbalanceOneValue) + "\u33b6");
                                }
                            }
                            if (Changed) {
                                Info.uMaInfo.Map("Text", String.format("`808080`1. Difference V - %s\r\n\r\nMean:\r\n``%s\r\n\r\n`808080`Max:\r\n``%s\r\n\r\n`808080`Min:\r\n``%s\r\n\r\n`808080`2. Time:\r\n``%s\r\n\r\n`808080`3. Reference V:\r\n``%s",
                                        Sym, Info.uMaAvrRms.Text(), Info.uMaMaxRms.Text(), Info.uMaMinRms.Text(), Info.uMaOneRms.Text(), Info.uMaMvic.Text() + "\u33b6"));
                            }
                            ACtrlUtil.Save();
                            ACtrlUtil.ButtonFlatColor = 0;
                            ACtrlUtil.ButtonShadowColor = 0;
                            ACtrlUtil.ButtonTextColor = InfoColor;
                            ACtrlUtil.AutoResetUserTextSize = xPels(30);
                            ACtrlUtil.CmdButton(canvas, p, uiRoot, this, d + 700, infoTextL, InfoT, infoTextR, infoB,
                                    Info.uMaInfo.Text(), uiDownId == d + 700 ? 1f : 0f);
                            ACtrlUtil.Load();
                        }
                    }
                }
            }
        }

        if (mMode == Mode_Exercise) {
            DrawBodyPanel_Exercise(canvas, p, uiRoot, uiDown);
        }
    }

	/**
	 * Runs a reserved command first, then redraws the page between a save and restore of the
	 * button style globals. Panel order decides what covers what: toolbars, body background, the
	 * section and time strips outside exercise mode, the body, then the status band. If an
	 * exception is logged, mFirstRender stays set, so the next frame rebuilds all texts.
	 */
	@Override
	void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown)
	{
		if (mReservedCmd >= 0)
		{
			int cmd = mReservedCmd;
			mReservedCmd = -1;
			OnCommand(this, cmd);
		}

		ACtrlUtil.Save();
		try
		{
			if (DoLayout())
				Ctrl_InvalidateCommands();

			// Common button bitmaps are square, 15% of the control height, and cached by key.
			int commonButtonImageSizeX = Math.round(wh * 0.15f);
			int commonButtonImageSizeY = Math.round(wh * 0.15f);
			_commonButton1 = GetImage(this, "emgxCommonButton1", "emgx/tool/empty", commonButtonImageSizeX,
				commonButtonImageSizeY);
			_commonButton2 = GetImage(this, "emgxCommonButton2", "emgx/tool/empty_a", commonButtonImageSizeX,
				commonButtonImageSizeY);

			V2_DrawMainToolPanel(c, p, UiRoot, UiDown);
			V2_DrawMiniToolPanel(c, p, UiRoot, UiDown);

			{
				Utils.DrawRect(c, PageL, MiniB, PageR, StatT, HtmlColor(0xF3F3F3), true, p);
			}

			if (mMode != Mode_Exercise)
			{
				// 0x1E and 0x28 are commands 30 and 40, the section and time drag areas.
				if (UiRoot.FindFast(this, 0x1E) == null)
					UiRoot.Add(new RectF(lSect), this, 0x1E);

				DrawSect(c, p);
			}

			if (mMode != Mode_Exercise)
			{
				if (UiRoot.FindFast(this, 0x28) == null)
					UiRoot.Add(new RectF(lTime), this, 0x28);
				DrawTime(c, p);
			}

			DrawBodyPanel(c, p, UiRoot, UiDown);
			V2_DrawStatPanel(c, p, UiRoot, UiDown);
			mFirstRender = false;
		}
		catch (Exception e)
		{
			TLog.logException(e);
		}
		finally
		{
			// Runs even after a logged exception. The button bitmaps are held only for the
			// duration of one draw.
			ACtrlUtil.Load();

			_commonButton1 = null;
			_commonButton2 = null;
		}
	}

	/**
	 * Collects the graph rectangle, document and mode of each enabled lane not showing FFT and
	 * passes them to the shared range renderer. Nothing is drawn when no lane is enabled.
	 */
	private void DrawSect(Canvas c, Paint p)
	{
		if (GetTotalEnabledViceLanes() <= 0)
			return;

		Arrays.fill(__Docs, null);
		Arrays.fill(__rc2s, null);
		Arrays.fill(__Grps, 0);

		int NumDocs = 0;
		for (int L = 0; L < NumDevsMax; L++)
		{
			int D = L;
			MainLaneInfo mainInfo = mMainLaneInfos[D / 2];
			int iVice = D % 2;
			EmgxInfo viceInfo = mainInfo.mViceInfos[iVice];
			if (viceInfo.isEnabled())
			{
				int GrpMode = GetGrpMode(D);
				if (GrpMode != GrpMode_Fft)
				{
					__Docs[NumDocs] = mView.mEmgTest[D];
					__rc2s[NumDocs] = lGrphs[L];
					__Grps[NumDocs] = GrpMode;
					NumDocs++;
				}
			}
		}
		AFragDiagEmgTest.RenderRngRect(c, p, mWindow, lSect, __rc2s, __Docs, NumDocs, AIdex.mAppTs, uiRangePicker,
			uiSelectPicker, mMode, __Grps, mMode != Mode_ReactionTime);
	}

	/**
	 * Draws the time strip for the first enabled lane: background, landmark ticks, and start,
	 * middle and end labels, as seconds or, in FFT mode, as frequencies.
	 */
	private void DrawTime(Canvas c, Paint p)
	{
		Rect rc = lTime;
		int rw = rc.width();
		int rh = rc.height();
		EmgxInfo info = GetFirstEnabledViceLane();
		int D = info.mIndex;
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgTest mDoc = mView.mEmgTest[D];
		int GrpMode = GetGrpMode(D);
		EmgTest.IntDps(mRec.Dps);
		TS RefTs = AIdex.mAppTs;
		boolean Ctrling = Up_CtrlCmd == 40;
		Utils.DrawRect(c, rc, Ctrling ? -65536 : HtmlColor(13553358), true, p);
		// With FFT selected but not yet computed, only the background is drawn.
		if (GrpMode == GrpMode_Fft && mDoc.FftArray == null)
			return;

		if (NumTicks > 0)
		{
			Bitmap Tick = GetAutoBmp("EmgxTick");
			if (Tick == null)
			{
				// The tick image is scaled to 96% of the strip height keeping its aspect ratio,
				// then cached. A 10x40 image at height 58 gets width 14, which the odd-width rule
				// makes 15.
				int TickH = Math.max(1, Math.round(TimeH * 0.96f));
				Tick = Utils.GetBitmapA(mActivity, "emgx/tick.png");
				// odd width so the tick has a center pixel
				int TickW = Tick.getWidth() * TickH / Tick.getHeight() | 1;
				Tick = Utils.ScaleBitmap(Tick, TickW, TickH);
				AddAutoRes("EmgxTick", Tick);
			}
			p.setAlpha(255);
			c.save(2);
			c.clipRect(rc);
			int TickT = rc.top + (rh - Tick.getHeight()) / 2;
			for (int iTick = 0; iTick < NumTicks; iTick++)
			{
				// Ticks use the same seconds-to-pixels mapping as the graphs.
				float Secs = mTickMils[iTick] / 1000.0f;
				UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
				float TickX = UiProcessor.SecondsToPixels(RefTs, mRec.TotalSeconds(), Secs, rc, false);
				c.drawBitmap(Tick, TickX - Tick.getWidth() * 0.5f, TickT, p);
			}
			c.restore();
		}

		int InfoColor;
		if (Ctrling)
			InfoColor = HtmlColor(16777215);
		else
			InfoColor = HtmlColor(0);

		float TextSize = xPels(22);
		float[] fs = mDoc.FftArray;
		int FftLength = fs == null ? 500 : mDoc.FftArray.length;
		float TextY = rc.exactCenterY();
		float Text1X = rc.left + TextSize * 0.5f;
		float Text2X = rc.exactCenterX();
		float Text3X = rc.right - TextSize * 0.5f;
		p.setTextSize(TextSize);
		p.setColor(InfoColor);

		for (int iText = 0; iText < 3; iText++)
		{
			float TextX;
			float Pixels;
			int TextAnchor;
			if (iText == 0)
			{
				Pixels = 0.0f;
				TextX = Text1X;
				TextAnchor = 16;
			}
			else if (iText == 1)
			{
				Pixels = rw / 2;
				TextX = Text2X;
				TextAnchor = 17;
			}
			else
			{
				Pixels = rw;
				TextX = Text3X;
				TextAnchor = 18;
			}

			String Text;
			if (GrpMode == GrpMode_Fft)
			{
				// Labels take 500 bins to span 0..500 Hz and any other length 0..1000 Hz. With no
				// spectrum, a length of 500 is assumed.
				Text = iText == 0 ? "0Hz"
					: iText == 1 ? (FftLength == 500 ? "250Hz" : "500Hz") : (FftLength == 500 ? "500Hz" : "1000Hz");
			}
			else
			{
				// Seconds are rounded to hundredths and formatted by hand with a two-digit
				// fraction: -1.05 becomes -105 and prints as -1.05, and 2.5 prints as 2.50.
				float Secs = UiProcessor.PixelsToSeconds(RefTs, mRec.TotalSeconds(), rc.left + Pixels, rc, false);
				int IntSecs = Math.round(100.0f * Secs);
				boolean Negative = IntSecs < 0;
				if (Negative)
					IntSecs = -IntSecs;
				int IntFrac = IntSecs % 100;
				IntSecs /= 100;
				if (Negative)
					Text = "-" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
				else
					Text = "" + IntSecs + (IntFrac < 10 ? ".0" : ".") + IntFrac;
			}
			Utils.DrawTextSingle(c, TextX, TextY, TextAnchor, Text, p);
		}
		Utils.DrawTextSingle(c, rc.left - TextSize * 0.5f, TextY, 18, "\u25c1", p);
		Utils.DrawTextSingle(c, rc.right + 0.5f * TextSize, TextY, 16, "\u25b7", p);
		Utils.DrawTextSingle(c, rc.left - 2.0f * TextSize, TextY, 18, "Time", p);
	}

	/**
	 * Reads sample ix as a signed little-endian 16-bit value from the paged cache. Byte position
	 * 2*ix gives the page by shifting out mPageSizeBits and the offset by masking. A page is
	 * fetched only when it differs from the previous one. With 4096-byte pages, ix 3 is byte 6 of
	 * page 0, and bytes 0xFF,0xFF give -1.
	 */
	static int Cache_Int16(PagedCacheFile Cache, int ix)
	{
		int FilePos = ix + ix;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int UInt16Val = ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
		return (short) UInt16Val;
	}

	/**
	 * Same paging at 4 bytes per sample, assembled little-endian.
	 */
	static int Cache_Int32(PagedCacheFile Cache, int ix)
	{
		int FilePos = ix << 2;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24) + ((CacheBuf[CachePos + 2] & 0xff) << 16)
			+ ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
		return Int32Val;
	}

	/**
	 * Reinterprets the 4 little-endian bytes as IEEE float bits.
	 */
	static float Cache_Float(PagedCacheFile Cache, int ix)
	{
		int FilePos = ix << 2;
		int iPage = FilePos >>> Cache.mPageSizeBits;
		if (Cache.mPagePrev != iPage)
			Cache.GetLive(iPage);
		byte[] CacheBuf = Cache.mLiveDatas[Cache.mLivePrev];
		int CachePos = Cache.mPageSizeMask & FilePos;
		int Int32Val = ((CacheBuf[CachePos + 3] & 0xff) << 24) + ((CacheBuf[CachePos + 2] & 0xff) << 16)
			+ ((CacheBuf[CachePos + 1] & 0xff) << 8) + (CacheBuf[CachePos + 0] & 0xff);
		return Float.intBitsToFloat(Int32Val);
	}

	/**
	 * Draws one trace from the record's cached data. DataType 0 is raw 16-bit samples, 1 is RMS,
	 * 10 is RMS as percent of MVIC, 11 is the percent-of-MVIC difference of D minus Dx and 12 the
	 * RMS difference. Other types draw only the white background. VScale is the value span of the
	 * full height, GOff the baseline's height fraction and DOff the value drawn on the baseline.
	 * Grids are drawn after the data lock is released.
	 */
	void Up_RenderGraph(Canvas c, Paint p, Rect rc, int DataType, float VScale, float GOff, float DOff, int NumVerticesMax, int LineColor, float LineWidth, int NumVGrids, int VGridLineColor, int VGridTextColor, boolean VGridTextLeft, boolean VGridUnitInteger, int NumHDivs, int HDivLineColor, int D, int Dx) {
		Utils.DrawRect(c, rc, 0xFFFFFFFF, true, p);
		EmgRecx mRec = mView.mEmgRecs[D];
		EmgRecx mRec2 = mView.mEmgRecs[Dx];
		EmgTest mDoc = mView.mEmgTest[D];
		EmgTest mDoc2 = mView.mEmgTest[Dx];
		int rw = rc.width(), rh = rc.height();
		boolean FirstVertex;
		// A value v is drawn at AddY + (v - DOff)*SclY. With height 200, VScale 500 and GOff 0.5,
		// v = 250 sits 100 pixels above the centre, at the top edge.
		float SclY = -rh / VScale;
		float LineL = rc.left, LineR = rc.right - 1, LineT = rc.top, LineB = rc.bottom - 1;
		int i, AddX = rc.left, AddY = Math.round(rc.bottom - 1 - rh * GOff);
		float OStrokeW;
		float CompFilterCoef1, CompFilterCoef2, CompFilterd;
		float MaxSinWidth;
		boolean CompForLow, CompSinWidthMajor;
		TS RefTs = AIdex.mAppTs;
		synchronized (mRec.Dat_Sync) {
			float VertexX1, VertexY1, VertexX2, VertexY2, VertexYSub1, VertexData;
			int iVert, NumVertexSamples;
			float ToThresRatio, ToThresRatio2, Thres, Thres2;
			PagedCacheFile SPoolBuf, FPoolBuf, XPoolBuf;
			switch (DataType) {
			case 11: case 12: SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm; XPoolBuf = mRec2.Rms_PoolFile.fm; break;
			case 10: case 1: SPoolBuf = null; FPoolBuf = mRec.Rms_PoolFile.fm; XPoolBuf = null; break;
			case 0: SPoolBuf = mRec.Dat_PoolFile.fm; FPoolBuf = null; XPoolBuf = null; break;
			default: return;
			}
			int xData, DataFrom, DataTo;
			int SumDataBeg = -1, SumDataEnd = -1;
			// Only samples already read are drawn; difference types stop at the shorter of the two
			// records.
			DataTo = mRec.Dat_Read - 1;
			FirstVertex = true;
			if (DataType == 11 || DataType == 12) DataTo = Math.min(DataTo, mRec2.Dat_Read - 1);
			// 100/MVIC turns RMS into percent of MVIC, so 40 with an MVIC of 200 gives 20%.
			Thres = mDoc.GetApplyMvic(mRec, mDoc.RmsThres); ToThresRatio = 100.f / Thres;
			Thres2 = mDoc2.GetApplyMvic(mRec2, mDoc2.RmsThres); ToThresRatio2 = 100f / Thres2;
			Paint.Style RStyle = Paint.Style.STROKE, OStyle = p.getStyle();
			if (OStyle != RStyle) p.setStyle(RStyle);
			OStrokeW = p.getStrokeWidth();
			p.setStrokeWidth(LineWidth);
			p.setColor(LineColor);
			c.save(Canvas.CLIP_SAVE_FLAG);
			c.clipRect(rc);
			VertexX2 = VertexY2 = 0;
			float CompVertWid;
			// At most one vertex per pixel, and the renderers cap the count at 2048.
			NumVertexSamples = Math.min(rw, NumVerticesMax);
			DataFrom = Math.max(0, Math.round(UiProcessor.PixelsToData(RefTs, mRec, rc.left, rc, false)));
			CompForLow = true; CompSinWidthMajor = true; CompFilterd = 0;
			{
				float _Dpp; boolean doDiffer;
				// _Dpp is the number of samples in the time window. When it exceeds the vertex
				// count, several samples fall on each vertex and are decimated; otherwise the
				// trace is interpolated. The filter coefficient is vertices over samples, at most
				// 1.
				_Dpp = mRec.TimeToData(RefTs.Window); CompFilterCoef2 = Math.min(1, NumVertexSamples / _Dpp); CompFilterCoef1 = 1 - CompFilterCoef2;
				doDiffer = _Dpp > NumVertexSamples;
				// skip the vertices that lie before the start of the data
				for (iVert = 0; iVert <= NumVertexSamples; iVert++) {
					if (UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false) >= 0) break;
				}
				if (doDiffer) {
					// more samples than vertices: each vertex takes the sample that deviates most from the filtered signal
					for (; iVert <= NumVertexSamples; ++iVert) {
						float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
						if (fIndex > DataTo) break;
						xData = (int) fIndex;
						if (SumDataBeg < 0) SumDataBeg = xData;
						if (SumDataEnd < xData) SumDataEnd = xData;
						if (DataType == 10) VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData)) * ToThresRatio;
						else if (DataType == 11) VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData)) * ToThresRatio - Cache_Float(XPoolBuf, xData) * ToThresRatio2;
						else if (DataType == 12) VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData)) - Cache_Float(XPoolBuf, xData);
						else VertexData = (SPoolBuf != null ? Cache_Int16(SPoolBuf, xData) : Cache_Float(FPoolBuf, xData));
						MaxSinWidth = 0;
						// Runs the samples since the previous vertex through an exponential filter
						// and keeps the one deviating most from it, so short spikes survive
						// decimation. Because CompSinWidthMajor stays true here, the sign
						// alternation in CompForLow does not restrict which sample is picked.
						for (i = Math.min(xData, DataFrom); i <= xData; ++i) {
							if (DataType == 10) VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i)) * ToThresRatio;
							else if (DataType == 11) VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i)) * ToThresRatio - Cache_Float(XPoolBuf, i) * ToThresRatio2;
							else if (DataType == 12) VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i)) - Cache_Float(XPoolBuf, i);
							else VertexYSub1 = (SPoolBuf != null ? Cache_Int16(SPoolBuf, i) : Cache_Float(FPoolBuf, i));
							CompFilterd = CompFilterd * CompFilterCoef1 + VertexYSub1 * CompFilterCoef2;
							CompVertWid = VertexYSub1 - CompFilterd;
							if (CompVertWid < 0) CompVertWid = -CompVertWid;
							if (CompSinWidthMajor || CompForLow == (VertexYSub1 - CompFilterd < 0)) if (CompVertWid > MaxSinWidth) {
								MaxSinWidth = CompVertWid;
								VertexData = VertexYSub1;
							}
						}
						CompForLow = !CompForLow;
						DataFrom = xData + 1;
						VertexX1 = VertexX2;
						VertexY1 = VertexY2;
						VertexX2 = AddX + ((rw - 1) * iVert / NumVertexSamples);
						VertexY2 = AddY + (VertexData - DOff) * SclY;
						if (FirstVertex) FirstVertex = false;
						else c.drawLine(VertexX1, VertexY1, VertexX2, VertexY2, p);
					}
				} else for (; iVert <= NumVertexSamples; ++iVert) {
					// interpolate between the two samples around the vertex
					float fIndex = UiProcessor.PixelsToData(RefTs, mRec, rc.left + rw * iVert / NumVertexSamples, rc, false);
					if (fIndex > DataTo) {
						break;
					}
					xData = (int) fIndex;
					// The upper neighbour is clamped to the last sample and the fraction to 0..1.
					int i1 = xData, i2 = xData + 1;
					if (i2 > DataTo) i2 = DataTo;
					if (SumDataBeg < 0) SumDataBeg = i1;
					if (SumDataEnd < i2) SumDataEnd = i2;
					float fLerp = fIndex - xData;
					if (fLerp < 0) fLerp = 0;
					else if (fLerp > 1) fLerp = 1;
					float Data1, Data2, Data1X = 0, Data2X = 0;
					if (SPoolBuf != null) {
						Data1 = Cache_Int16(SPoolBuf, i1);
						Data2 = Cache_Int16(SPoolBuf, i2);
					} else {
						Data1 = Cache_Float(FPoolBuf, i1);
						Data2 = Cache_Float(FPoolBuf, i2);
						if (DataType == 11 || DataType == 12) {
							Data1X = Cache_Float(XPoolBuf, i1);
							Data2X = Cache_Float(XPoolBuf, i2);
						}
					}
					VertexData = (Data2 - Data1) * fLerp + Data1;
					if (DataType == 10) VertexData *= ToThresRatio;
					else if (DataType == 11) VertexData = VertexData * ToThresRatio - (Data1X + (Data2X - Data1X) * fLerp) * ToThresRatio2;
					else if (DataType == 12) VertexData -= Data1X + (Data2X - Data1X) * fLerp;
					VertexX1 = VertexX2;
					VertexY1 = VertexY2;
					VertexX2 = AddX + ((rw - 1) * iVert / NumVertexSamples);
					VertexY2 = AddY + (VertexData - DOff) * SclY;
					if (FirstVertex) FirstVertex = false;
					else c.drawLine(VertexX1, VertexY1, VertexX2, VertexY2, p);
				}
			}
			c.restore();
			if (OStyle != RStyle) p.setStyle(OStyle);
			p.setStrokeWidth(OStrokeW);
			// With auto offset on, the raw baseline moves 5% of the way toward the mean of the
			// samples just drawn on every frame: an offset of 0 with a mean of 100 becomes 5.
			if (DataType == 0) {
				if (mDoc.RawOffsetAuto && SumDataBeg >= 0) {
					// Cal and Adj RawOffset
					long Sum = 0;
					SPoolBuf.position(SumDataBeg);
					for (i = SumDataBeg; i <= SumDataEnd; Sum += (long) SPoolBuf.getShort(), i++) ;
					float Avr;
					Avr = (float)(Sum / (double)(SumDataEnd - SumDataBeg + 1));
					mDoc.RawOffset += (Avr - mDoc.RawOffset) * 0.05f;
				}

			}
		} // ~RawData Lock

		// draw grids
		if (NumHDivs > 0) {
			p.setColor(HDivLineColor);
			for (i = 0; i < NumHDivs; i++) {
				int x = rc.left + rw * i / NumHDivs;
				c.drawLine(x, LineT, x, LineB, p);
			}
		}
		// Horizontal grids sit at (i+1)/(N+1) of the height and are labelled DOff + (y -
		// zero)*VScale/height. With height 200, three grids, GOff 0.5 and VScale 500, they read
		// -125, 0 and 125 from bottom to top.
		if (NumVGrids > 0) {
			float TextR, TextSize = Math.min(xPels(22), Math.min(rw / 25f, rh / (float) NumVGrids * 0.5f));
			TextR = rc.left - xPels(11);
			float y, ZeroY = rh * GOff, OutY, Units;
			p.setTextSize(TextSize);
			for (i = 0; i < NumVGrids; i++) {
				y = (float)(i + 1) / (NumVGrids + 1) * rh; Units = DOff + (y - ZeroY) * VScale / rh; OutY = LineB - y;
				if (VGridLineColor != 0) {
					p.setColor(VGridLineColor);
					c.drawLine(LineL, OutY, LineR, OutY, p);
				}
				if (VGridTextColor != 0) {
					String Text;
					// Percent types get a % label and the others the ㎶ microvolt sign, rounded to
					// whole numbers when VGridUnitInteger is set.
					if (DataType == 10 || DataType == 11) Text = String.format("%.1f", Units) + "%";
					else if (VGridUnitInteger) Text = Math.round(Units) + "㎶";
					else Text = String.format("%.1f", Units) + "㎶";
					p.setColor(VGridTextColor);
					Utils.DrawTextSingle(c, TextR, OutY, 0x12, Text, p);
				}
			}
		}
	}

	/**
	 * Raw trace centred vertically and shifted by RawOffset, with three labelled grids and ten
	 * divisions. The line width is 0.75% of the height kept to 1..3 pixels, so 300 pixels give 2.
	 */
	void Up_RenderRaw(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];
		boolean Ctrling = mUiCtrlDevice == D;
		Up_RenderGraph(c, p, rc, 0, mDoc.RawScale, 0.5f, mDoc.RawOffset, Up_NumVertexSamples_Raw / 8, 0xFF4488FF, Utils.ConstrainI(1, 3, Math.round(rc.height() * 0.01f * 0.75f)), 3, 0xFFCCCCCC, Ctrling ? 0xFFFF0000 : 0xFF888888, true, false, 10, 0xFFCCCCCC, D, D);
	}

	static class UITextLineData {
		String text;
		int color;
	}

	static class ImbalStat {
		double	sum;
		long	num;
		float	min;
		float	max;
	}

	/**
	 * Settings and cached display texts for one lane; iMain and iVice locate it within its pair.
	 */
	static class EmgxInfo {

		EmgxInfo(MainLaneInfo _MainInfo, int _Index) {
			iMain	= _Index / 2;
			iVice	= _Index % 2;
			mIndex	= _Index;

			mMainInfo = _MainInfo;

			for( int X = 0; X < uMfRatios.length; X++ ) uMfRatios[X] = new AUiValue();

			// default :
			Reset(true);
		}
		/**
		 * Clears MVIC values and stage marks, selects the RMS display and unsets the muscle.
		 */
		void Reset(boolean _Enabled) {
			mEnabled  = _Enabled;

			mMvic= 0.0f;
			mMvicTemp = 0.0f;
			Arrays.fill(mMvicGoIndices,0);
			GrpMode	= 1;

			mMuscle = -1;
			mMuscleDir = 0;
		}
		final MainLaneInfo	mMainInfo;

		final int			iMain;
		final int			iVice;
		final int			mIndex;
		boolean				mEnabled;
		float				mMvic;
		float				mMvicTemp;
		/**
		 * Read counts at which MVIC stages 0..2 were started.
		 */
		final int[]			mMvicGoIndices = new int [3];
		int					GrpMode;
		int 				mMuscle;
		int 				mMuscleDir;

		boolean isEnabled() {
			return mMainInfo.mEnabled && mEnabled;
		}

		private final AUiValue 		uMaMvic			= new AUiValue();
		private final AUiValue 		uMaMvicTemp		= new AUiValue();

		private final AUiValue 		uMaMinRms		= new AUiValue();
		private final AUiValue 		uMaMaxRms		= new AUiValue();
		private final AUiValue 		uMaAvrRms		= new AUiValue();
		private final AUiValue 		uMaOneRms		= new AUiValue();

		private final AUiValue 		uMaMinRto		= new AUiValue();
		private final AUiValue 		uMaMaxRto		= new AUiValue();
		private final AUiValue 		uMaAvrRto		= new AUiValue();
		private final AUiValue 		uMaOneRto		= new AUiValue();

		private final AUiValue		uMaInfo			= new AUiValue();

		private final AUiValue 		uRtSdMul		= new AUiValue();

		private final AUiValue		uRtInfo			= new AUiValue();

		private final AUiValue[]	uMfRatios		= new AUiValue[5];

		private final AUiValue		uMfInfo			= new AUiValue();

	}

	/**
	 * Draws the spectrum as one bar per bin over light guide lines at tenths and quarters, with
	 * the scale label in the corner. Bar height is the bin value divided by FftScale10/10, as a
	 * fraction of the full height, and at least one pixel.
	 */
	void Up_RenderFft(Canvas c, Paint p, int D, Rect rc) {
		EmgTest mDoc = mView.mEmgTest [D];

		final int rw = rc.width();
		final int rh = rc.height();

		float[] Fft = mDoc.FftArray;

		float InvFftScale = 1.0f / (mDoc.FftScale10*0.1f);

		int NumFfts = Fft.length;
		int MaxFfti = NumFfts-1;
		{
			int i = 1;
			// Bar width rounds up so the bars cover the width: 1000 pixels over 500 bins gives 2.
			int BarWidth = (rw+NumFfts-1) / NumFfts;

			c.save(Canvas.CLIP_SAVE_FLAG);

			c.clipRect(rc);

			Paint.Style OldStyle = p.getStyle();
			Paint.Style NewStyle = Paint.Style.FILL;

			if (OldStyle != NewStyle) p.setStyle(NewStyle);

			int rl = rc.left;
			int rt = rc.top;
			int rr = rc.right;
			int rb = rc.bottom;

			p.setColor(Color.LTGRAY);

			for (int k = 1; k < 10; k++) {
				int x = rl + k*rw / 10;
				c.drawRect(x,rt,x+BarWidth,rb, p);
			}

			for (; i < 4; i++) {
				int y = rb - (i*rh / 4);
				c.drawRect(rl,y,rr,y+1, p);
			}

			for( int k = 0; k < NumFfts; k++ ){

				int x = rl+k*rw / NumFfts;
				int y = Math.min( rb-1, Math.round( rb - rh*( Fft[k] * InvFftScale ) ) );

				// Step8 runs from 0 to 256 across the bins. Red rises and green falls by
				// 170*Step8/256 while blue stays 255, going from (0,170,255) to (170,0,255).
				// Subtracting 0x01000000 sets the alpha byte to 0xFF.
				int Step8 = k*256/MaxFfti;

				int ColorR = ( ((Step8 * 170) >> 8) +   0 ) << 16;
				int ColorG = ( ((Step8 *-170) >> 8) + 170 ) << 8;
				int ColorB = ( ((Step8 *   0) >> 8) + 255 ) << 0;

				p.setColor(ColorR-0x01000000+ColorG+ColorB);
				c.drawRect(x,y,x+BarWidth,rb, p);
			}

			if (OldStyle != NewStyle) p.setStyle(OldStyle);

			// FftScale10 is kept in tenths, so 125 is shown as 12.5.
			if( FftScaleStr_Val != mDoc.FftScale10 ) {

				FftScaleStr_Val = mDoc.FftScale10;
				FftScaleStr_Str = (FftScaleStr_Val/10) + "." + (FftScaleStr_Val%10);

			}

			p.setColor(Color.BLACK);

			float TextS = Math.min(rw / 25.0f, rh / 5.0f);

			p.setTextSize(TextS);

			Utils.DrawTextSingle(c, rc.right-TextS*0.25f, rc.top+TextS*0.25f, 2, FftScaleStr_Str, p);
			Utils.DrawTextSingle(c, rc.centerX(), rc.top+rh*0.25f, 17, FftMidHzStr_Str, p);

			c.restore();
		}
	}

	/**
	 * RMS trace drawn up from the bottom edge on RmsScale, with grids only when asked. In
	 * muscle-fatigue mode after a run, circles mark the five ratio points in gray and the maximum
	 * in magenta at the same vertical scale; any index of 0 is skipped.
	 */
	void Up_RenderRms(Canvas c, Paint p, boolean WithGrids, int D, Rect rc) {
		EmgRecx mRec = mView.mEmgRecs [D];

		EmgTest mDoc = mView.mEmgTest[D];

		TS RefTs = AIdex.mAppTs;

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc,
				1, mDoc.RmsScale, 0.0f, 0.0f, NumVerticesMax, Color.RED, LineWidth,
				WithGrids ? 3 : 0, Color.LTGRAY, VGridTextColor,
				true,false,
				WithGrids ? 10 : 0, Color.LTGRAY, D, D);


		if( mMode == Mode_MuscleFatigue && !mDoc.IsRunning() ) {


			int rw = rc.width();
			int rh = rc.height();

			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			final float OStrokeW = p.getStrokeWidth();
			final float NStrokeW = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f));
			final float Radius   = rc.height() / 20.0f;

			p.setStrokeWidth(NStrokeW);

			c.save(Canvas.CLIP_SAVE_FLAG);

			c.clipRect(rc);

			for( int Y = 0; Y < 6; Y++ ) {

				final int   DPos;
				final float DVal;

				if( Y < 5 ) {
					DPos = mDoc.Win_RatioIndices[Y];
					DVal = mDoc.Win_RatioValues[Y];
					p.setColor(Color.GRAY);
				}
				else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}

				if( DPos != 0 ) {
					float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
					float y = rc.bottom - 1 - (DVal - 0.0f) * rh / mDoc.RmsScale;

					c.drawCircle(x,y,Radius,p);
				}
			}

			c.restore();

			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}

	/**
	 * Percent-of-MVIC trace on RmsThresScale with grids always on. The fatigue markers are drawn
	 * as in Up_RenderRms but scaled by RmsThresScale.
	 */
	void Up_RenderRmsThres(Canvas c, Paint p, boolean WithGridY, int D, Rect rc) {
		EmgRecx mRec = mView .mEmgRecs [D];
		EmgTest mDoc = mView.mEmgTest[D];
		TS RefTs = AIdex.mAppTs;

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc, 10, mDoc.RmsThresScale, 0.0f, 0.0f,
				NumVerticesMax, Color.RED, LineWidth,
				3,
				Color.LTGRAY, VGridTextColor,
				true,false,
				10,
				Color.LTGRAY,
				D,D);

		if( mMode == Mode_MuscleFatigue && !mDoc.IsRunning() ) {

			int rw = rc.width();
			int rh = rc.height();

			Paint.Style OStyle = p.getStyle();
			p.setStyle(Paint.Style.STROKE);
			final float OStrokeW = p.getStrokeWidth();
			final float NStrokeW = Utils.ConstrainI(1, 3, Math.round(rc.height()*0.01f));
			final float Radius = rc.height() / 20.0f;

			p.setStrokeWidth(NStrokeW);

			c.save(Canvas.CLIP_SAVE_FLAG);

			c.clipRect(rc);

			for( int Y = 0; Y < 6; Y++ ) {

				final int   DPos;
				final float DVal;

				if( Y < 5 ) {
					DPos = mDoc.Win_RatioIndices[Y];
					DVal = mDoc.Win_RatioValues[Y];
					p.setColor(Color.GRAY);
				}
				else {
					DPos = mDoc.Win_MaxIdx;
					DVal = mDoc.Win_MaxVal;
					p.setColor(Color.MAGENTA);
				}

				if( DPos != 0 ) {
					float x = UiProcessor.DataToPixels(RefTs, mRec, DPos, rc, false);
					float y = rc.bottom - 1 - (DVal - 0.0f) * rh / mDoc.RmsThresScale;

					c.drawCircle(x,y,Radius,p);
				}
			}

			c.restore();

			p.setStrokeWidth(OStrokeW);
			p.setStyle(OStyle);
		}
	}

	/**
	 * Centred black trace of the percent-of-MVIC difference between lanes D and Dx.
	 */
	void Up_RenderRmsThresDiff(Canvas c, Paint p, boolean WithGridY, int D,int Dx, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc,
				11,
				mDoc.RmsThresScale,
				0.5f,
				0.0f,
				NumVerticesMax, Color.BLACK, LineWidth,
				3,
				Color.LTGRAY, VGridTextColor,
				true,false,
				10,
				Color.LTGRAY,
				D,Dx);
	}

	/**
	 * Centred black trace of the RMS difference between lanes D and Dx, on lane D's RmsScale.
	 */
	void Up_RenderRmsDiff(Canvas c, Paint p, boolean WithGrids, int D,int Dx, Rect rc) {
		EmgTest mDoc = mView.mEmgTest[D];

		boolean Ctrling = mUiCtrlDevice == D;

		final int   NumVerticesMax = Up_NumVertexSamples_Rms/8;
		final float LineWidth = Utils.ConstrainI(1,3,Math.round(rc.height()*0.01f*0.75f));
		final int	VGridTextColor = Ctrling ? Color.RED : Color.GRAY;

		Up_RenderGraph(	c, p, rc,
				12,
				mDoc.RmsScale,
				0.5f,
				0.0f,
				NumVerticesMax, Color.BLACK, LineWidth,
				WithGrids ? 3 : 0,
				Color.LTGRAY, VGridTextColor,
				true,false,
				WithGrids ? 10 : 0,
				Color.LTGRAY,
				D,Dx);

	}
}
