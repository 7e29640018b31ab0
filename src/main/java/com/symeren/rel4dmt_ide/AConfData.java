/*
 * Holds the app settings: primary sound or vibrator choice, primary mode and channel, four
 * notification values, per-device-type channel counts and static EMG tuning values, saved as
 * one-space-indented JSON in conf.json by Save and read back by Load. It also owns seven part
 * bitmaps, loaded lazily from part/<i>.png and optionally registered with a control as auto
 * resources. For layout version 2 it spreads the total channel count over three square panels
 * (V2_LayoutPanels), fills each panel's 16-cell matrix with logical device ids (V2_ResetLayout)
 * and flags out-of-range or duplicated ids (V2_CheckLayoutConflicts). V2_LayoutPanels has to run
 * before the other two, because both read the panel sizes it computes.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Arrays;

import org.json.JSONObject;

class AConfData
{
    // Activity
    MainActivity mActivity;

    // Parts Bitmaps
    final Bitmap[] mPartBmps = new Bitmap[7];

    // Configurations to be saved
    static final String PriSndKey = "PriSnd";
    static final String PriModKey = "PriMod";
    static final String PriNchKey = "PriNch";
    int mPriSnd; // Primary sound (0) or vibrator(1)
    int mPriMod; // 0 for emg, 1 for mon
    int mPriNch; // ch index for primary

    /**
     * Index i pairs with ExerThresSaveKeys[i] in Save and Load, so both arrays must keep the same
     * length.
     */
    final int[] mNotiVals = new int[4];
    static final int NotiNon = 0;
    static final int NotiSnd = 1;
    static final int NotiVib = 2;
    /**
     * NotiAll (3) equals NotiSnd|NotiVib (1|2).
     */
    static final int NotiAll = 3;
    static final String[] ExerThresSaveKeys = new String[]{
            "ExerThresHiExcBegNoti",
            "ExerThresHiExcEndNoti",
            "ExerThresLoExcBegNoti",
            "ExerThresLoExcEndNoti"
    };

    /**
     * Load clamps the loaded counts to these limits: 8, 8 and 6 for indexes 0, 1 and 2 of
     * mNumChns.
     */
    static final int Emg_NumUsable = 8;
    static final int Mon_NumUsable = 8;
    static final int Pux_NumUsable = 6;
    /**
     * Channel count per device type; the index matches NumDevsSaveKeys and the type passed to
     * V2_Idd, and the constructor sets each to 2.
     */
    final int[] mNumChns = new int[3];
    static final String[] NumDevsSaveKeys = new String[]{
            "NumEmg",
            "NumMon",
            "NumPux"
    };

    /**
     * Static, so these are shared by every instance; Load keeps the current value when a key is
     * absent.
     */
    static float mEmgRmsExScale = 1.0f;
    static int mEmgRmsWinSize = 400;
    static int mEmgMvicForeSecs = 1;
    static int mEmgMvicBackSecs = 1;
    static int mEmgMvicBodySecs = 3;

    // LType2 - Panel config
    int mNumDevsExac;
    /**
     * Power-of-two side length of each panel; a panel has Cap*Cap cells.
     */
    final int[] mPanelCaps = new int[3];
    final int[] mPanelDevs = new int[3];
    /**
     * Cell Row*Cap+Col holds a logical device id, or -1 when the cell is empty.
     */
    final int[][] mPanelMats = (int[][]) Array.newInstance(int.class, 3, 16); // width=4
    /**
     * Per-cell LCNF_* code, rebuilt by V2_CheckLayoutConflicts.
     */
    final int[][] mPanelCons = (int[][]) Array.newInstance(int.class, 3, 16);
    int mPanelMaxCap;
    int mPanelMaxDev;

    // LType3 - Frag config
    ABodyMgmtConf.LFrag[] mLV3Frags;

    // "Logical" config
    static final int LCNF_GOOD = 0;
    static final int LCNF_OOB  = 1; // out of bound
    static final int LCNF_DUP  = 2; // duplicate

    AConfData(MainActivity _Activity)
    {
        mActivity = _Activity;

        // In an Idex build every field keeps its Java default of zero and AIdex is not updated
        // here.
        if(Config.IdexBuild)
            return;

        // Default settings
        mPriSnd = 1;
        mPriMod = 0;
        if(Config.PrivHealRomOnly)
            mPriMod = 1;
        // A fixed mode (PriModFix >= 0) wins over the PrivHealRomOnly setting because it is
        // applied last.
        if(Config.PriModFix>=0)
            mPriMod = Config.PriModFix;
        mPriNch = 1;
        Arrays.fill(mNumChns, 2);
        // AIdex keeps its own static copies, so it is notified after they are written.
        AIdex.PriMod = mPriMod;
        AIdex.PriNch = mPriNch;
        AIdex.OnPriModChange();
    }

    void PrepareResources(ACtrl AttachedCtrl)
    {
        // Load
        for(int i=0;i<mPartBmps.length;i++)
        {
            // Only null or recycled slots are loaded, so calling again after ReleaseResources
            // reloads what was freed without replacing live bitmaps.
            if(mPartBmps[i]==null || mPartBmps[i].isRecycled())
            {
                mPartBmps[i] = Utils.GetBitmapA(mActivity, "part/"+i+".png");
            }
        }

        // Add Resources
        if(AttachedCtrl!=null)
        {
            AttachedCtrl.AddAutoRes(AConfData.class.getSimpleName()+".mPartBmps",mPartBmps);
        }
    }

    void ReleaseResources()
    {
        Utils.RecycleBitmaps(mPartBmps);
    }

    /**
     * All seven bitmaps take bitmap 0's aspect ratio, with the longer side fitted to Size: a
     * 200x100 source and Size 64 give 64x32 (round(64*100/200)). PrepareResources must run first,
     * otherwise mPartBmps[0] is null.
     */
    Bitmap[] GenerateScaledPartBitmaps(int Size)
    {
        int dw,dh,sw,sh;
        sw = mPartBmps[0].getWidth();
        sh = mPartBmps[0].getHeight();
        if(sw>=sh)
        {
            dw = Size;
            dh = Math.round(dw*(float)sh/sw);
        }
        else
        {
            dw = Math.round(Size*(float)sw/sh);
            dh = Size;
        }

        Bitmap[] Bmps = new Bitmap[mPartBmps.length];

        for(int i=0;i<mPartBmps.length;i++)
        {
            Bmps[i] = Utils.ScaleBitmapEx(mPartBmps[i],dw,dh,false);
        }

        return Bmps;
    }

    /**
     * Type 1 with index 3 gives 3; types 0 and 2 are offset from their BlueInfo bases, and any
     * other type gives -1.
     */
    static int V2_Idd(int ConfDevType, int Index)
    {
        // Logical IDD for device type
        if(ConfDevType==0)return BlueInfo.IddBaseEmg+Index;
        if(ConfDevType==1)return 0+Index;
        if(ConfDevType==2)return BlueInfo.IddBasePul+Index;
        return -1;
    }

    void V2_LayoutPanels()
    {
        int Pn;
        int Cap;
        int NumDevsMin;
        int Rem;
        int Cur;

        for(mNumDevsExac=0, Cur=0; Cur<mNumChns.length; Cur++)
            mNumDevsExac+=mNumChns[Cur];

        // Fill-in mPanelDevs
        NumDevsMin = mNumDevsExac/3;
        for(Pn=0; Pn<3; Pn++)
            mPanelDevs[Pn] = NumDevsMin;
        // Leftover devices go to the first panels: 7 devices give 7/3 = 2 each, Rem 1, so the
        // panels hold 3, 2, 2 and mPanelMaxDev is 3.
        Rem = mNumDevsExac - NumDevsMin*3;
        mPanelMaxDev = NumDevsMin + (Rem>0?1:0);
        for(Pn=0; Pn<Rem; Pn++)
        {
            mPanelDevs[Pn]++;
        }

        // Fill-in mPanelCaps
        mPanelMaxCap = 0;

        for(Pn=0; Pn<3; Pn++)
        {
            // Cap is the smallest power of two that is at least the device count: 3 gives 4, 2
            // gives 2, and 0 or 1 give 1.
            int Pow=0;
            while(1<<Pow<mPanelDevs[Pn]) Pow++;
            Cap = 1<<Pow;
            mPanelCaps[Pn] = Cap;
            if(Cap>mPanelMaxCap)
                mPanelMaxCap = Cap;
        }

        if(Config.logging)
        {
            for(Pn=0; Pn<3; Pn++)
                TLog.v("mPanelCaps["+Pn+"]="+mPanelCaps[Pn]);
            for(Pn=0; Pn<3; Pn++)
                TLog.v("mPanelDevs["+Pn+"]="+mPanelDevs[Pn]);
        }
    }

    /**
     * Cells holding a negative id are skipped as empty and stay LCNF_GOOD, because the whole table
     * is zeroed first.
     */
    void V2_CheckLayoutConflicts()
    {
        int Pn;
        int Cap;
        int Dev;
        int Row;
        int Col;
        int Elem;
        int Idd,IddRaw,DClass,DIndex;
        int NumIdds;

        for(int[] arr:mPanelCons)Arrays.fill(arr,0);

        for(Pn=0; Pn<3; Pn++)
        {
            Cap = mPanelCaps[Pn];
            Dev = mPanelDevs[Pn];
            for(Row=0; Row<Cap; Row++)
            {
                for(Col=0; Col<Cap; Col++)
                {
                    Elem = Row*Cap+Col;

                    Idd = mPanelMats[Pn][Elem];
                    if(Idd<0)
                        continue;
                    // The id splits into a class, mapped to a device-type index into mNumChns, and
                    // a channel index within that type.
                    IddRaw = BlueInfo.IddClass(Idd);
                    DClass = ADocx.IddClassToDvt(IddRaw);
                    DIndex = BlueInfo.IddIndex(Idd);

                    // Idd cannot have DIndex>=NumChns[DeviceType(IddClass)]
                    if(DIndex<0 || DIndex>=mNumChns[DClass])
                    {
                        // An out-of-range cell is not tested for duplicates, so LCNF_OOB takes
                        // precedence over LCNF_DUP.
                        mPanelCons[Pn][Elem] = LCNF_OOB;
                        continue;
                    }

                    // Idd cannot have duplicate in all panels
                    NumIdds=0;
                    // The count includes this cell itself, so any count above one flags every copy
                    // of the id, not only the later ones.
                    for(int Pm=0;Pm<3;Pm++)
                    {
                        for(int ee=0, eemax=mPanelCaps[Pm]*mPanelCaps[Pm];ee<eemax;ee++)
                        {
                            if(mPanelMats[Pm][ee]==Idd)
                                NumIdds++;
                        }
                    }
                    if(NumIdds>1)
                    {
                        mPanelCons[Pn][Elem] = LCNF_DUP;
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Ids are handed out type 0 first, then type 1, then type 2, moving on once mNumChns of the
     * current type are used. Row-major walks rows across the three panels side by side;
     * column-major fills one panel after another. With counts 2, 2, 2 every panel has Cap 2, and
     * row-major gives panel 0 type 0 ids 0 and 1 in cells 0 and 1, panel 1 type 1, panel 2 type 2.
     */
    void V2_ResetLayout(boolean RowMajor)
    {
        if(RowMajor)
        {
            int Row, Row0,Row1, Col;
            int Pn,IndexInPanel, Cap, Dev, NumDevsUsed=0, CurDevType=0;
            int NumRows, NumRowsOccupy;
            int LogicalIndex;

            int IddNew;
            NumRows = mPanelMaxCap;
            for (int[] arr : mPanelMats) Arrays.fill(arr, -1);
            for (Row = 0; Row < NumRows; Row++)
                for (Pn = 0; Pn < 3; Pn++)
                {
                    Cap = mPanelCaps[Pn];
                    Dev = mPanelDevs[Pn];

                    /* Row0 contains Row1 */
                    NumRowsOccupy = mPanelMaxCap / Cap;
                    // A panel with a smaller Cap spans mPanelMaxCap/Cap global rows for each of
                    // its own rows, so it is only visited at the first row of each group: max cap
                    // 4 and Cap 2 give visits at rows 0 and 2, as the panel's rows 0 and 1.
                    Row0 = Row / NumRowsOccupy;
                    Row1 = Row0 * NumRowsOccupy;
                    if (Row1 != Row)
                        continue;
                    for (Col = 0; Col < Cap; Col++)
                    {
                        IndexInPanel = Row0 * Cap + Col;
                        // In row-major order the logical index equals the cell index, so once it
                        // reaches Dev the rest of the row is empty and the loop breaks.
                        LogicalIndex = IndexInPanel;

                        /* Panel contains device? */
                        if (LogicalIndex >= Dev)break;

                        /* Assign */
                        IddNew = V2_Idd(CurDevType,NumDevsUsed);
                        TLog.v("IDD for panel[" + Pn + "]cell[" + IndexInPanel + "] = " + IddNew);
                        mPanelMats[Pn][IndexInPanel] = IddNew;
                        // NumDevsUsed restarts at 0 with each new type, so each type's indexes
                        // start at 0.
                        NumDevsUsed++;

                        /* Next device type being configured? */
                        if (NumDevsUsed >= mNumChns[CurDevType])
                        {
                            TLog.v("All channel mapped for dev type[" + CurDevType + "]");
                            CurDevType++;
                            NumDevsUsed = 0;
                        }
                    }
                }
        }
        else // Col-Major
        {
            int Col, Row;
            int Pn,IndexInPanel, Cap, Dev, NumDevsUsed=0, CurDevType=0;
            int LogicalIndex;

            int IddNew;
            for (int[] arr : mPanelMats) Arrays.fill(arr, -1);
            for (Pn = 0; Pn < 3; Pn++)
            {
                Cap = mPanelCaps[Pn];
                Dev = mPanelDevs[Pn];

                /* Column-major within panel */
                for (Col = 0; Col < Cap; Col++)
                    for (Row = 0; Row < Cap; Row++)
                    {
                        IndexInPanel = Row * Cap + Col;
                        // The logical index counts down columns: with Cap 2 and Dev 2 the first
                        // two devices land in cells 0 and 2, the left column.
                        LogicalIndex = Col*Cap+Row;

                        /* Panel contains device? */
                        if (LogicalIndex >= Dev)continue;

                        /* Assign */
                        IddNew = V2_Idd(CurDevType,NumDevsUsed);
                        TLog.v("IDD for panel[" + Pn + "]cell[" + IndexInPanel + "] = " + IddNew);
                        mPanelMats[Pn][IndexInPanel] = IddNew;
                        NumDevsUsed++;

                        /* Next device type being configured? */
                        if (NumDevsUsed >= mNumChns[CurDevType])
                        {
                            TLog.v("All channel mapped for dev type[" + CurDevType + "]");
                            CurDevType++;
                            NumDevsUsed = 0;
                        }
                    }
            }
        }
    }

    File GetSaveFile()
    {
        return ADocx.GetSaveFile("conf.json");
    }

    /**
     * Any exception, including a failed write, makes this return false; the fields themselves are
     * not changed.
     */
    boolean Save()
    {
        try
        {
            File SFile;
            JSONObject J;
            String JStr;

            SFile = GetSaveFile();

            J = new JSONObject();

            Utils.JsonPut(J, PriSndKey, mPriSnd);
            Utils.JsonPut(J, PriModKey, mPriMod);
            Utils.JsonPut(J, PriNchKey, mPriNch);
            for(int i=0;i<mNotiVals.length;i++)
                Utils.JsonPut(J,ExerThresSaveKeys[i],mNotiVals[i]);
            for(int i=0;i<mNumChns.length;i++)
                Utils.JsonPut(J,NumDevsSaveKeys[i],mNumChns[i]);
            Utils.JsonPut(J, "EmgRmsExScale", mEmgRmsExScale);
            Utils.JsonPut(J, "EmgRmsWinSize", mEmgRmsWinSize);
            Utils.JsonPut(J, "EmgMvicForeSecs", mEmgMvicForeSecs);
            Utils.JsonPut(J, "EmgMvicBackSecs", mEmgMvicBackSecs);
            Utils.JsonPut(J, "EmgMvicBodySecs", mEmgMvicBodySecs);

            // LV2 panel layout
            if(ABodyMgmtConf.mLayoutVer==2)
            {
                // Each of the 48 cells is stored under its own flat key such as mPanelMats[1][5],
                // the same names Load reads.
                int Pn,Pe;
                for(Pn=0;Pn<3;Pn++)
                    for(Pe=0;Pe<16;Pe++)
                    {
                        Utils.JsonPut(J, "mPanelMats["+Pn+"]["+Pe+"]", mPanelMats[Pn][Pe]);
                    }
            }

            JStr = J.toString(1);

            // Write
            Utils.WriteString(SFile, JStr);
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * A missing or unparsable file throws into the catch and returns false, and any fields
     * assigned before the failure keep their new values. Keys that are absent fall back to the
     * defaults given here.
     */
    boolean Load()
    {
        try
        {
            File SFile;
            JSONObject J;
            String JStr;

            SFile = GetSaveFile();

            JStr = Utils.ReadString(SFile);

            J = new JSONObject(JStr);

            mPriSnd = Utils.JsonGetI32(J, PriSndKey, 0);
            mPriMod = Utils.JsonGetI32(J, PriModKey, 0);
            if(!Config.IdexBuild)
                if(Config.PriModFix>=0)mPriMod = Config.PriModFix;
            mPriNch = Utils.JsonGetI32(J, PriNchKey, 1);
            for(int i=0;i<mNotiVals.length;i++)
                mNotiVals[i]=Utils.JsonGetI32(J, ExerThresSaveKeys[i], 0);
            for(int i=0;i<mNumChns.length;i++)
                mNumChns[i]=Utils.JsonGetI32(J, NumDevsSaveKeys[i], 0);
            // Saved counts above the usable limit are cut down: a saved NumPux of 9 becomes 6.
            mNumChns[0] =
                    Math.min(mNumChns[0], AConfData.Emg_NumUsable);
            mNumChns[1] =
                    Math.min(mNumChns[1], AConfData.Mon_NumUsable);
            mNumChns[2] =
                    Math.min(mNumChns[2], AConfData.Pux_NumUsable);
            mEmgRmsExScale = Utils.JsonGetF32(J, "EmgRmsExScale", mEmgRmsExScale);
            mEmgRmsWinSize = Utils.JsonGetI32(J, "EmgRmsWinSize", mEmgRmsWinSize);
            mEmgMvicForeSecs = Utils.JsonGetI32(J, "EmgMvicForeSecs", mEmgMvicForeSecs);
            mEmgMvicBackSecs = Utils.JsonGetI32(J, "EmgMvicBackSecs", mEmgMvicBackSecs);
            mEmgMvicBodySecs = Utils.JsonGetI32(J, "EmgMvicBodySecs", mEmgMvicBodySecs);
            // Settings
            if(!Config.IdexBuild)
            {
                Arrays.fill(mNumChns,2);
                // Outside Idex builds the counts just loaded were overwritten with 2 each, and the
                // mode is forced the same way as in the constructor before AIdex is updated.
                if(Config.PrivHealRomOnly)
                    mPriMod = 1;
                if(Config.PriModFix>=0)
                    mPriMod = Config.PriModFix;
                AIdex.PriMod = mPriMod;
                AIdex.PriNch = mPriNch;
                AIdex.OnPriModChange();
            }

            // LV2 panel layout
            if(ABodyMgmtConf.mLayoutVer==2)
            {
                int Pn,Pe;
                // Panel sizes are recomputed from the counts before the cells are read, because
                // the conflict check reads mPanelCaps; cells missing from the file become -1,
                // which means empty.
                V2_LayoutPanels();
                for(Pn=0;Pn<3;Pn++)
                    for(Pe=0;Pe<16;Pe++)
                    {
                        mPanelMats[Pn][Pe]=Utils.JsonGetI32(J, "mPanelMats["+Pn+"]["+Pe+"]", -1);
                    }
                V2_CheckLayoutConflicts();
            }
        }
        catch(Exception e)
        {
            return false;
        }

        return true;
    }
}
