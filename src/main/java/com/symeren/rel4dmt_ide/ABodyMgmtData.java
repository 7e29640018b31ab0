/*
 * Lists the user's measurement records, each a .nfo JSON array of .dat name prefixes, as a
 * scrolling card list the user can filter, browse, open, delete or mail. ListAllDataFiles scans
 * the user directory and reads each .dat header through a throwaway Pu2Recx to build modality and
 * body-part bit masks into mInfosAll. ApplyFilter narrows mInfosAll into mInfos, with a parallel
 * mChoos array for multi-selection. OnDraw lays out the cards and bottom buttons and registers
 * their hit areas, which OnCommand dispatches by CtrlId, while OnTouch and OnScroll drive
 * CardScroll and CardTarget. ModeList shows all records; ModeSubf shows the sub-files of
 * mInfos[mDetailsIndex] plus a final "Load all" card.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;

class ABodyMgmtData extends ACtrl {

    /**
     * Owning view: supplies the channel configuration, the per-device record and document arrays,
     * the scroll helpers and the UI hit-area roots used throughout.
     */
    AViewIdex mView;

    /**
     * Labels kept in DataInfo.mFileType; ApplyFilter maps TEST to 0, EXER to 1 and any other label
     * to 2, the same numbering as DataInfo._FileType.
     */
    static final String FILETYPE_TEST = "TEST";
    static final String FILETYPE_EXER = "EXER";
    static final String FILETYPE_EMGX = "2EMX";

    
    /**
     * Passes -1 to the base control and keeps the view for later configuration, record and
     * scrolling access.
     */
    ABodyMgmtData(MainActivity _Activity,AViewIdex _View) {
        super(_Activity, -1);
        mView=_View;
    }

    /**
     * Shows the exception's simple class name and message as a toast; Zip_AllChoosenFiles uses it
     * so a failed archive is reported to the user.
     */
    private static void ToastException(Exception e) {
        AToast.Show("Error (" + e.getClass().getSimpleName() + "," + e.getMessage() + ")");
    }

    
    /**
     * Command ids: Cmd_Button0 to Cmd_Button0+2 are the bottom-row buttons, Cmd_CardGrp is the
     * scrolling area holding the cards, and Cmd_Card0+i is card i of the current mode.
     */
    static final int Cmd_Button0 = 0; // 0,1,2
    static final int Cmd_CardGrp = 10;
    static final int Cmd_Card0 = 100;

    /**
     * One record per .nfo file; mSubFiles, mSubPspcs, mSubChnls, mSubModus and mSubParts are
     * parallel arrays with one element per JSON entry.
     */
    static class DataInfo {

        String mName;
        String mDateTime;
        String mFileType;
        String mModuSpec;
        /**
         * OR of the sub-files' part flags; bit i selects part icon i when drawn, and ApplyFilter
         * matches it against mFilterPartFlag.
         */
        int mPartFlag;
        int _FileType;// TEST=0,EXER=1,EMGX=2
        /**
         * Bit values as built in ListAllDataFiles: 1 emg, 2 mon, 4 pu1 or pu2 in pulse mode, 8
         * other pu2, 0x10 unknown device.
         */
        int _ModuSpec;// E-R-L-P
        String[] mSubFiles;
        /**
         * Part spec read from each .dat header, a decimal GGPPSS value of 1-based group, part and
         * side.
         */
        int[] mSubPspcs;
        int[] mSubChnls;
        int[] mSubModus;
        int[] mSubParts;
    }

    /**
     * ModeList shows all filtered records; ModeSubf shows one record's sub-files. The same card
     * and button ids mean different things in each mode.
     */
    static final int ModeList = 0;
    static final int ModeSubf = 1;
    int mMode = 0;
    /**
     * Filtered view of mInfosAll; it is the same array object as mInfosAll when no filter is set,
     * and mChoos always has its length.
     */
    DataInfo mInfos[];
    DataInfo mInfosAll[];
    /**
     * Index of the highlighted card in the current mode, -1 for none; in ModeSubf, the value
     * mSubFiles.length is the "Load all" card.
     */
    int mSelected = -1;
    
    /**
     * Filter state: -1 means no filter. mFilterModuSpec 0..3 is a bit index into the letter mask
     * E=1, R=2, L=4, P=8. mFilterPartFlag 0 means off, otherwise a part-bit mask.
     */
    int mFilterFileType = -1;//TEST=0,EXER=1,EMGX=2
    int mFilterModuSpec = -1;
    int mFilterPartFlag = 0;
    
    /**
     * Entering ModeSubf needs mSelected to name a valid record, because that becomes
     * mDetailsIndex. Returning to ModeList restores the saved list scroll and reselects that
     * record with a fresh highlight fade.
     */
    private void Mode_Change(int NewMode) {
        int _Selected = mSelected;
        mScrollAlpha = 1;
        mSelected = -1;
        // Invalidated before the mode flips, because card ids are reinterpreted: card 2 is a
        // record in ModeList but a sub-file in ModeSubf.
        Ctrl_InvalidateCommands();
        mMode = NewMode;
        if (mMode == ModeSubf) {
            // Saves the list scroll so coming back lands on the same page, then starts the
            // sub-file list at the top.
            List_CardTarget = CardTarget;
            CardTarget = 0;
            CardScroll=0;
            mDetailsIndex = _Selected;
        } else if (mMode == ModeList) {
            CardScroll = CardTarget = List_CardTarget;
            // Clamped because records may have been deleted while in detail mode; with mInfos
            // empty this yields -1, meaning nothing is selected.
            mSelected = Math.min(mDetailsIndex, mInfos.length - 1);
            mSelectTime = System.currentTimeMillis();
        }
        OnChangeLayout();
    }

    
    /**
     * Chosen flags for multi-select, parallel to mInfos; ApplyFilter recreates it all false on
     * every call.
     */
    boolean[] mChoos;
    /**
     * Toggled by a 500 ms press on a card, checked in OnDraw; while on, card taps toggle mChoos
     * and the buttons become All/Delete/Mail.
     */
    private boolean mChooMode = false;
    private int List_CardTarget;
    int mDetailsIndex;
    /**
     * Number of recent scroll samples kept to estimate the release velocity in OnScroll.
     */
    static final int ScrollNumRecents = 3;
    /**
     * Settled scroll position in cards, kept zero or negative: card k sits at the top when
     * CardTarget is -k, because drawing adds CardTarget*CardStep to each card's y.
     */
    int CardTarget;//NonScrolling
    int CardTargetBefore;//For ScrollCancel
    /**
     * Card pressed down in ModeList, -1 when none; with mChooTime it times the long press that
     * toggles mChooMode.
     */
    private int mChooCard = -1;
    private long mChooTime;
    /**
     * Set by any OnScroll callback so that a drag started on a card does not also count as a long
     * press.
     */
    private boolean mScrolled = false;
    
    /**
     * Rescans the user directory; ListAllDataFiles also reapplies the filter and reclamps the
     * scroll.
     */
    void OnFileChange()
    {
        ListAllDataFiles();
    }
    
    /**
     * Leaves detail mode before rescanning. CardTarget -32767 is then clamped by OnChangeLayout to
     * the last page; with 10 cards and 7 visible it becomes -3.
     */
    void OnUserChange()
    {
        Mode_Change(ModeList);
        ListAllDataFiles();
        CardTarget=-32767;
        OnChangeLayout();
    }
    
    File GetUserDir() {
        return ADocx.GetUserDirectory();
    }

    /**
     * Filters combine with AND and keep mInfosAll order. When none is active, mInfos shares
     * mInfosAll rather than copying it. Both paths reset every choice in mChoos.
     */
    private void ApplyFilter()
    {
        Ctrl_InvalidateCommands();
        
        if(mFilterFileType<0 && mFilterModuSpec<0 && mFilterPartFlag==0){
            mInfos=mInfosAll;
            mChoos = new boolean[mInfos.length];
            return;
        }
        
        int Indices[]=new int[mInfosAll.length];
        int NumMatches=0;
        
        for(int i=0;i<mInfosAll.length;i++)
        {
            DataInfo Info=mInfosAll[i];
            
            if(mFilterFileType>=0)
            {
                int ThisType;
                // Any label other than TEST or EXER counts as type 2, so records use the same
                // 0/1/2 numbering as the filter.
                if(FILETYPE_TEST.equals(Info.mFileType)){ThisType=0;}
                else if(FILETYPE_EXER.equals(Info.mFileType)){ThisType=1;}
                else{ThisType=2;}
                if(mFilterFileType!=ThisType){continue;}
            }
            
            if(mFilterModuSpec>=0)
            {
                // Rebuilds a bit mask from the display letters. For "E-P-", ThisSpec is 1|8 = 9,
                // which passes the P filter (mFilterModuSpec 3, ReqFlag 8) but fails the L filter
                // (ReqFlag 4). A record whose parse failed has a null mModuSpec, gets 0 and never
                // matches.
                int ThisSpec=0;
                if(Info.mModuSpec!=null)
                {
                    int Len=Info.mModuSpec.length();
                    for(int iCh=0;iCh<Len;iCh++)
                    {
                        switch(Info.mModuSpec.charAt(iCh))
                        {
                        case 'E':ThisSpec|=1;break;
                        case 'R':ThisSpec|=2;break;
                        case 'L':ThisSpec|=4;break;
                        case 'P':ThisSpec|=8;break;
                        }
                    }
                }
                int ReqFlag=(1<<mFilterModuSpec);
                if((ThisSpec&ReqFlag)!=ReqFlag){continue;}
            }
            
            if(mFilterPartFlag!=0)
            {
                // A record passes when it shares any bit with the filter. With mFilterPartFlag 24
                // (bits 3 and 4), a record flagged 16 matches, but one flagged 2|32 does not.
                if((Info.mPartFlag&mFilterPartFlag)==0){continue;}
            }
            
            Indices[NumMatches]=i;
            NumMatches++;
        }
        
        mInfos=new DataInfo[NumMatches];
        for(int i=0;i<NumMatches;i++){mInfos[i]=mInfosAll[Indices[i]];}
        mChoos = new boolean[mInfos.length];
    }
    
    /**
     * Only names ending in .nfo, in any letter case, are taken, in whatever order File.list
     * returns them; a missing directory or a failed listing gives an empty list. Each record is
     * filled in its own try, so one bad file is logged and leaves only a partial entry. The filter
     * and layout are refreshed at the end.
     */
    void ListAllDataFiles() {
        FilenameFilter fnf = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toLowerCase().endsWith(".nfo");
            }
        };
        File UserDir = GetUserDir();
        String _Names[] = (UserDir == null) ? null : UserDir.list(fnf);
        _Names = (_Names != null) ? _Names : new String[0];

        mInfosAll = new DataInfo[_Names.length];
        for (int i = 0; i < mInfosAll.length; i++) {
            mInfosAll[i] = new DataInfo();
            DataInfo Info = mInfosAll[i];

            try {
                Info.mName = _Names[i];
                Info.mPartFlag = 0;
                Info.mSubFiles = new String[0];
                // Entry names are "_"-separated. Fields 0 and 1 form the date/time, and field 3
                // equal to "test" marks a TEST file. A name with fewer than four fields throws
                // into the catch below and leaves the entry with only mName and no sub-files, yet
                // still listed.
                String NfoParts[] = Info.mName.split("_");
                Info.mDateTime = NfoParts[0] + "_" + NfoParts[1];
                Info._FileType = NfoParts[3].equals("test") ? 0 : 1;
                // A .emgx file with the same name up to the last dot turns the record into type 2,
                // overriding the test/exercise field.
                if(ADocx.GetUserFile(Info.mName.substring(0,Info.mName.lastIndexOf('.'))+".emgx").exists())
                    {Info._FileType = 2;}
                Info.mFileType = (Info._FileType == 0) ? "TEST" : ((Info._FileType == 1) ? "EXER" : "2EMX");
                Info._ModuSpec = 0;

                File NfoFile = ADocx.GetUserFile(Info.mName);
                String NfoStr = Utils.ReadString(NfoFile);
                JSONArray JArr = new JSONArray(NfoStr);
                // Used only to parse .dat header lines; one instance serves every sub-file, so its
                // fields are read right after each ImportParams.
                ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
                int NumSubFiles = JArr.length();
                Info.mSubFiles = new String[NumSubFiles];
                Info.mSubPspcs = new int[NumSubFiles];
                Info.mSubChnls = new int[NumSubFiles];
                Info.mSubModus = new int[NumSubFiles];
                Info.mSubParts = new int[NumSubFiles];
                
                for (int iSubFile = 0; iSubFile < NumSubFiles; iSubFile++) {
                    // partspec,Channel
                    String Prefix = JArr.getString(iSubFile);
                    String DatName = Prefix + ".dat";
                    Info.mSubFiles[iSubFile] = DatName;

                    //Measurement File Header Check
                    BufferedReader ir = null;
                    // A missing or unreadable .dat keeps its name in mSubFiles, but its part spec,
                    // channel, modality and part values stay 0 and add nothing to the record
                    // masks.
                    try {
                        File DatFile = ADocx.GetUserFile(DatName);
                        ir = new BufferedReader(new FileReader(DatFile), 512);
                        String FirstLine = ir.readLine();
                        DummyRecx.ImportParams(FirstLine);
                    } catch (Exception e) {
                        TLog.logException(e);
                        continue;
                    } finally {
                        Utils.ForceClose(ir);
                    }

                    int PartSpec = DummyRecx.mPartSpec;
                    // Decodes the GGPPSS decimal to 0-based values. For example 20102 gives
                    // PsGroup 1, PsPart 0 and PsSide 1. A zero digit yields -1.
                    int PsGroup = PartSpec / 10000 - 1,
                            PsPart = (PartSpec % 10000) / 100 - 1,
                            PsSide = PartSpec % 100 - 1;
                    // Side digit 0 (unknown side) sets both side bits 0b11; side 2 (PsSide 1) sets
                    // 0b10.
                    int PsSideMask = (PsSide < 0) ? 0b11 : (1 << PsSide);

                    Info.mSubPspcs[iSubFile] = PartSpec;
                    Info.mSubChnls[iSubFile] = DummyRecx.mChannelOnFile;

                    // The device token is the third "_" field. Prefixes with fewer than five
                    // fields keep their part spec and channel but add no modality or part flags.
                    String[] Parts = Prefix.split("_");
                    if (Parts.length < 5) {
                        continue;
                    }
                    String DevStr = Parts[2];
                    
                    int ModuSpec=0, PartFlag=0;
                    // For emg the 1-based group picks the part bit: group 1 sets 2, groups 3 and 6
                    // set 4, groups 2, 4 and 5 put the side mask at bits 3-4, and groups 7 and 8
                    // put it at bits 5-6. For example 20102 is group 2, side 2, giving 0b10<<3 =
                    // 16.
                    if("emg".equalsIgnoreCase(DevStr)){ModuSpec|=1;
                        if(PsGroup>=0 && PsPart>=0)
                        {
                            switch(PsGroup+1)
                            {
                            case 1:PartFlag|=2;break;
                            case 3:PartFlag|=4;break;
                            case 2:case 4:case 5:PartFlag|=PsSideMask<<3;break;
                            case 7:case 8:PartFlag|=PsSideMask<<5;break;
                            case 6:PartFlag|=4;break;
                            }
                        }
                        
                    }
                    else if("mon".equalsIgnoreCase(DevStr)){ModuSpec|=2;
                        // For mon the same bit layout is chosen by the 1-based part instead of the
                        // group: 1 sets 2, 2 sets 4, 3 to 5 set bits 3-4, and 6 to 8 set bits 5-6.
                        if(PsGroup>=0 && PsPart>=0)
                        {
                            switch(PsPart+1)
                            {
                            case 1:PartFlag|=2;break;
                            case 2:PartFlag|=4;break;
                            case 3:case 4:case 5:PartFlag|=PsSideMask<<3;break;
                            case 6:case 7:case 8:PartFlag|=PsSideMask<<5;break;
                            }
                        }
                    }
                    else if("pu1".equalsIgnoreCase(DevStr)){ModuSpec|=4;
                    }
                    else if("pu2".equalsIgnoreCase(DevStr)){
                        if(DummyRecx.GetXpInt("Pu2TestMode",-1)==1/*PU2TEST_MODE_PUL*/)
                            ModuSpec|=4;
                        else
                            ModuSpec|=8;
                    }
                    else
                    {
                        // Unknown devices set 0x10, which no display letter shows and no modality
                        // filter selects.
                        ModuSpec|=0x10;
                    }
                    
                    Info.mSubModus[iSubFile] = ModuSpec;
                    Info.mSubParts[iSubFile] = PartFlag;
                    Info._ModuSpec |= ModuSpec;
                    Info.mPartFlag |= PartFlag;
                }
                
                // Type 2 (EMGX) records show no modality letters, so mModuSpec becomes "----" and
                // the modality filter never matches them.
                if(Info._FileType==2){Info._ModuSpec=0;}
                
                // Letters follow the order E, R, P, L. For example _ModuSpec 5 (emg and pulse)
                // gives "E--L".
                StringBuilder sbSpec = new StringBuilder(4);
                sbSpec.append((Info._ModuSpec & 0x1) != 0 ? 'E' : '-');
                sbSpec.append((Info._ModuSpec & 0x2) != 0 ? 'R' : '-');
                sbSpec.append((Info._ModuSpec & 0x8) != 0 ? 'P' : '-');
                sbSpec.append((Info._ModuSpec & 0x4) != 0 ? 'L' : '-');
                Info.mModuSpec = sbSpec.toString();
            } catch (Exception e) {
                TLog.logException(e);
            }
        }

        ApplyFilter();
        
        OnChangeLayout();
    }

    
    
    @Override
    void OnCreate(boolean FirstCreate)
    {
        // On first creation the list is loaded and CardTarget set to -32767, which a later
        // CorrectScroll clamps to the last page.
        super.OnCreate(FirstCreate);
        
        if (FirstCreate) {
            ListAllDataFiles();
            CardTarget=-32767;
        }
    }

    /**
     * Forwards to the base control. On relayouts it reclamps the scroll, since NumCardsVisible
     * depends on the control's aspect ratio, and returns true only in that case.
     */
    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {
        if (!super.OnLayoutBegin(FirstLayout)) {
            return false;
        }
        if (!FirstLayout) {
            OnChangeLayout();//LayoutChanged
            return true;
        }
        return false;
    }
    
    
    /**
     * The virtual-channel check runs at once, so a header error aborts with a toast before any
     * dialog appears. The chosen mode is captured in a final for the dialog listener, and
     * confirming opens the record under the render lock.
     */
    void DoOpenTestConfirm(final String Name,final int iFileType)
    {
        final boolean AsVirtual;
        String Msg;
        
        try
        {
            AsVirtual = CanOpenTestAsVirtual(Name);
            Msg = AsVirtual ? "Layout will be restored and imported data loaded to virtual channel."
                            : "Layout will be restored and imported data will overwrite current channel data.";
        }
        catch(Exception e)
        {
            String emsg=TLog.logException(e);
            AToast.Show("Error while Measurement data header check:\r\n" + Name + "\r\n" + emsg);
            return;
        }
        
        String StrYes=mActivity.getResources().getString(android.R.string.ok);
        String StrNo=mActivity.getResources().getString(android.R.string.cancel);
        mActivity.YesNoDialogEx(android.R.drawable.ic_dialog_alert,android.R.string.dialog_alert_title,
                Msg,StrYes,StrNo,
                new YesNoDialog.OnSelectListener() {
                            @Override
                            public void onSelect(boolean yes) {
                                if(!yes){return;}
                                synchronized (mWindow.mRenderLocker) {
                                    DoOpenTest(Name, iFileType, AsVirtual);
                                }
                            }
                        });
    }
    
    /**
     * For each sub-file, the header's channel D is shifted past the real channels when below their
     * count, and the method returns false if it reaches the device's storage (8 slots for emg/mon,
     * 6 for pulse). For example, with 5 real emg channels, file channel 3 becomes 8 and fails.
     * Unknown devices and unreadable files throw to the caller.
     */
    boolean CanOpenTestAsVirtual(String Name) throws Exception {
        File NfoFile = ADocx.GetUserFile(Name);
        String NfoStr = Utils.ReadString(NfoFile);
        JSONArray JArr = new JSONArray(NfoStr);
        ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
        for (int i = 0; i < JArr.length(); i++) {
            // partspec,Channel
            String Prefix = JArr.getString(i);
            String DatName = Prefix + ".dat";
            
            //Measurement File Header Check
            BufferedReader ir = null;
            int D_File;
            int NumStorage, NumChnls;
            try {
                File DatFile = ADocx.GetUserFile(DatName);
                ir = new BufferedReader(new FileReader(DatFile));
                String FirstLine = ir.readLine();
                DummyRecx.ImportParams(FirstLine);
                D_File = DummyRecx.mChannelOnFile;
                
                String[] Parts = Prefix.split("_");
                // This continue still runs the finally below, so the reader is closed even for
                // skipped prefixes.
                if (Parts.length < 5) {
                    continue;
                }
                String DevStr = Parts[2];
                int Dvt;
                if("emg".equalsIgnoreCase(DevStr)){Dvt=0;NumStorage=8;}
                else if("mon".equalsIgnoreCase(DevStr)){Dvt=1;NumStorage=8;}
                else if("pu1".equalsIgnoreCase(DevStr)){Dvt=2;NumStorage=6;}
                else if("pu2".equalsIgnoreCase(DevStr)){Dvt=2;NumStorage=6;}
                else{throw new RuntimeException("Unknown device: "+DevStr);}
                NumChnls=mView.mConf.mNumChns[Dvt];
            } finally {
                Utils.ForceClose(ir);
            }
            int D = D_File;
            if (D < NumChnls) {
                D += NumChnls;
            }
            if (D >= NumStorage) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Sets the shared static hints, then switches the view mode and restores the layout on the
     * calling thread. A new thread then loads each .dat into the slot picked by device and
     * channel. AIdex.mSaving is true from before the thread starts until its finally clears it
     * along with the hints. A failure before the thread starts resets the hints in the outer catch
     * instead.
     */
    void DoOpenTest(String Name, int iFileType, boolean AsVirtual) {
        try {
            AIdexGask.LoadStates_ConvertToVirtualDevice = AsVirtual;
            
            if(!Config.IdexBuild)
            {
                File NfoFile = ADocx.GetUserFile(Name);
                String NfoStr = Utils.ReadString(NfoFile);
                JSONArray JArr = new JSONArray(NfoStr);
                // At least 1, so an empty JSON array still hints a single channel.
                AIdexGask.PriHintLayoutNumChnls = Math.max(1, JArr.length());
            }
            
            if(iFileType==2)
            {
                mView.ChangeMode(AIdex.Emgx);
                // The EMGX layout file shares the record name up to its last dot.
                String LayoutString = Utils.ReadString(ADocx.GetUserFile(Name.substring(0,Name.lastIndexOf('.'))+".emgx"));
                mView.mEmgx.ApplyLayout(LayoutString,true);
            }
            else
            {
                mView.mLayoutModified[1] = true;
                // The test layout name is the record name up to its first dot plus ".lay", for
                // example "x_y.nfo" gives "x_y.lay".
                String LayoutName = Name.substring(0, Name.indexOf('.')) + ".lay";
                File LayoutFile = ADocx.GetUserFile(LayoutName);
                boolean WasModeMgmt = AIdex.IsMode(AIdex.Mgmt);
                mView.ChangeMode(AIdex.Test, AIdex.Test, LayoutFile, WasModeMgmt);
                mView.SaveLayout(1);
            }

            Runnable PostLayoutWork = new Runnable() {
                @Override
                public void run() {
                    try {
                        File NfoFile = ADocx.GetUserFile(Name);
                        String NfoStr = Utils.ReadString(NfoFile);
                        JSONArray JArr = new JSONArray(NfoStr);
                        ARecx DummyRecx = new Pu2Recx(mActivity, 0, null);
                        ArrayList<ARecx> RecsList=new ArrayList<>();
                        
                        for (int i = 0; i < JArr.length(); i++) {
                            // partspec,Channel
                            String Prefix = JArr.getString(i);
                            String DatName = Prefix + ".dat";
                            // One toast per sub-file, shown before its header is read.
                            AToast.Show(DatName + " Load...");
                            
                            //Measurement File Header Check
                            int D_File;
                            BufferedReader ir = null;
                            try {
                                File DatFile = ADocx.GetUserFile(DatName);
                                ir = new BufferedReader(new FileReader(DatFile));
                                String FirstLine = ir.readLine();
                                DummyRecx.ImportParams(FirstLine);
                                D_File = DummyRecx.mChannelOnFile;
                            } catch (Exception e) {
                                TLog.logException(e);
                                continue;
                            } finally {
                                Utils.ForceClose(ir);
                            }

                            String[] Parts = Prefix.split("_");
                            if (Parts.length >= 5) {
                                String DevStr = Parts[2];
                                int Dvt, NumChnls, D;
                                ARecx[] FragRecs;
                                ADocx[] FragDocs;
                                if ("emg".equalsIgnoreCase(DevStr)) {
                                    Dvt = 0;
                                    FragRecs = mView.mEmgRecs;
                                    FragDocs = mView.mEmgTest;
                                } else if ("mon".equalsIgnoreCase(DevStr)) {
                                    Dvt = 1;
                                    FragRecs = mView.mMonRecs;
                                    FragDocs = mView.mMonTest;
                                } else if ("pu1".equalsIgnoreCase(DevStr)) {
                                    Dvt = 2;
                                    // On builds where Config.IdexBuild is false, pu1 data goes
                                    // into the pu2 record and document slots.
                                    if(!Config.IdexBuild)
                                    {
                                        FragRecs = mView.mPu2Recs;
                                        FragDocs = mView.mPu2Test;
                                    }
                                    else
                                    {
                                        FragRecs = mView.mPu1Recs;
                                        FragDocs = mView.mPu1Test;
                                    }
                                } else if ("pu2".equalsIgnoreCase(DevStr)) {
                                    Dvt = 2;
                                    FragRecs = mView.mPu2Recs;
                                    FragDocs = mView.mPu2Test;
                                } else {
                                    AToast.Show("Unknown device: " + DevStr);
                                    continue;
                                }
                                NumChnls = mView.mConf.mNumChns[Dvt];
                                
                                D = D_File;
                                // With AsVirtual, channel indices below the real channel count
                                // move to the virtual slots. For example, with 4 real emg
                                // channels, file channel 1 loads into slot 5; without AsVirtual it
                                // overwrites slot 1.
                                if (AsVirtual && D < NumChnls) {
                                    D += NumChnls;
                                }
                                
                                FragDocs[D].LoadData(FragRecs[D],DatName);
                                
                                // Collected for the HTML table and for the OnLayoutLoadComplete
                                // calls after the loop.
                                RecsList.add(FragRecs[D]);
                                
                                
                                TLog.v("DoOpenTest: D_File=" + D_File + ", D=" + D);
                            } // if (Parts.length >= 5) {
                        } // for (int i = 0; i < JArr.length(); i++)

                        // The HTML table is generated only when no file of that name exists yet,
                        // so an existing one is kept.
                        String HtmlName = Name.substring(0, Name.indexOf('.')) + ".html";
                        File HtmlFile = ADocx.GetUserFile(HtmlName);
                        if(!HtmlFile.exists())
                        {
                            mView.App_GenerateHtmlDataTable(RecsList, HtmlFile);
                        }
                        
                        for(ARecx Rec : RecsList)
                        {
                            Rec.OnLayoutLoadComplete();
                        }
                    } catch (Exception e) {
                        String emsg=TLog.logException(e);
                        AToast.Show("Error while loading data:\r\n" + Name + "\r\n" + emsg);
                    }
                    finally {
                        AIdexGask.LoadStates_ConvertToVirtualDevice=false;
                        AIdexGask.PriHintLayoutNumChnls=0;
                        AIdex.mSaving = false;
                    }
                }//run
            };
            // Set before the thread starts so the flag is already up when loading begins; the
            // thread's finally clears it.
            AIdex.mSaving = true;
            new Thread(PostLayoutWork).start();
        } catch (Exception e) {
            String emsg=TLog.logException(e);
            AToast.Show("Error while loading data:\r\n" + Name + "\r\n" + emsg);
            AIdexGask.LoadStates_ConvertToVirtualDevice=false;
            if(!Config.IdexBuild)
            {
                AIdexGask.PriHintLayoutNumChnls=0;
            }
        }
    }
    /**
     * Must run in ModeSubf with mSelected on a sub-file card. "Copy to clipboard" stores the
     * record and index in the static clip fields. "Load here" is offered only in AIdex Test mode.
     * It finds the gask holding the parent fragment and lists real channels first, then virtual
     * ones. The chosen list index is used directly as the document and record slot.
     */
    void DoPopupSubFile(final DataInfo Info)
    {
        ArrayList<String> Items=new ArrayList<String>();
        final ArrayList<Integer> SCmds=new ArrayList<Integer>();
        Items.add("Copy to clipboard");SCmds.add(0);
        final AFragMgmtData _Frag;
        if(AIdex.IsMode(AIdex.Test)){Items.add("Load here");SCmds.add(1);_Frag=(AFragMgmtData)mCtrlParent;}
        else{_Frag=null;}
        
        final String SubFilename=Info.mSubFiles[mSelected];
        mActivity.SelectDialog(SubFilename, Items, 1, new SelectDialog.OnSelectListener() {
                        @Override
                        public void onSelect(int Index, String Item) {
                            synchronized (mWindow.mRenderLocker) {
                                final int SCmd=SCmds.get(Index);
                                if(SCmd==0)
                                {
                                    mClipNfoInfo=Info;
                                    // Reads mSelected when the item is picked, not when the dialog
                                    // opened.
                                    mClipSubFile=mSelected;
                                    AToast.Show("File copied to clipboard");
                                }
                                else if(SCmd==1)
                                {
                                    final AIdexGask G=AIdexGask.FindGaskWithFragPart(mView.mBody.mGasks,0,_Frag);
                                    if(G!=null)
                                    {
                                        // Runs only when a gask holding this parent fragment is
                                        // found; otherwise the choice does nothing.
                                        G.OnSelectWork(4);
                                        
                                        new Pu2Recx(mActivity,0,null);
                                        final String DatName=SubFilename;
                                        String[] Parts = SubFilename.split("_");
                                        // Prefixes with fewer than five "_" fields have no device
                                        // token, so the load is dropped silently.
                                        if (Parts.length < 5) {
                                            return;
                                        }
                                        String DevStr = Parts[2];
                                        
                                        final String FragClassName;
                                        final ADocx[] FragDocs;
                                        final ARecx[] FragRecs;
                                        final int FragIddBase;
                                        
                                        int Dvt,NumChns,NumVrts;
                                        if ("emg".equalsIgnoreCase(DevStr)) {
                                            Dvt = 0;
                                            NumChns=mView.mConf.mNumChns[Dvt];
                                            // Virtual slots are what remains of the device's
                                            // storage. For example, 4 real emg channels leave 8-4
                                            // = 4, so the list reads Channel 1..4 then Virtual
                                            // 1..4, and picking index 5 (Virtual 2) loads slot 5.
                                            NumVrts=8-NumChns;
                                            FragClassName=AFragEmgTest.class.getSimpleName();
                                            FragIddBase=BlueInfo.IddBaseEmg;
                                            FragRecs=mView.mEmgRecs;
                                            FragDocs=mView.mEmgTest;
                                        } else if ("mon".equalsIgnoreCase(DevStr)) {
                                            Dvt = 1;
                                            NumChns=mView.mConf.mNumChns[Dvt];
                                            NumVrts=8-NumChns;
                                            FragClassName=AFragMonTest.class.getSimpleName();
                                            FragIddBase=0;
                                            FragRecs=mView.mMonRecs;
                                            FragDocs=mView.mMonTest;
                                        } else if ("pu2".equalsIgnoreCase(DevStr)) {
                                            Dvt = 2;
                                            NumChns=mView.mConf.mNumChns[Dvt];
                                            NumVrts=6-NumChns;
                                            FragClassName=AFragPu2Test.class.getSimpleName();
                                            FragIddBase=BlueInfo.IddBasePul;
                                            FragRecs=mView.mPu2Recs;
                                            FragDocs=mView.mPu2Test;
                                        } else if ("pu1".equalsIgnoreCase(DevStr)) {
                                            Dvt = 2;
                                            NumChns=mView.mConf.mNumChns[Dvt];
                                            NumVrts=6-NumChns;
                                            FragClassName=AFragPu1Test.class.getSimpleName();
                                            FragIddBase=BlueInfo.IddBasePul;
                                            FragRecs=mView.mPu1Recs;
                                            FragDocs=mView.mPu1Test;
                                        } else {
                                            AToast.Show("Unknown device: " + DevStr);
                                            return;
                                        }
                                        
                                        final ArrayList<String> Channels = new ArrayList<String>();
                                        for (int RC = 0; RC < NumChns; RC++) {
                                            Channels.add("Channel " + (RC + 1));
                                        }
                                        for (int VC = 0; VC < NumVrts; VC++) {
                                            Channels.add("Virtual " + (VC + 1));
                                        }
                                        
                                        mActivity.SelectDialog("Channel select...", Channels, 1, new SelectDialog.OnSelectListener() {
                                                        @Override
                                                        public void onSelect(int Index, String Item) {
                                                            synchronized (mWindow.mRenderLocker) {
                                                                FragDocs[Index].LoadData(FragRecs[Index],DatName);
                                                                // The new fragment's id is the device base plus the
                                                                // same slot index used for loading.
                                                                G.NewFrag(FragClassName,FragIddBase+Index,true,true);
                                                            }
                                                        }
                                                    }, mActivity.SelectDialogOnCancelDummy);
                                    }
                                }
                            }
                        }
                    }
            ,mActivity.SelectDialogOnCancelDummy);
    }
    /**
     * Asks for confirmation. With AllChoosen it deletes every record chosen in mChoos; otherwise
     * it deletes the record at mSelected (ModeList) or mDetailsIndex (ModeSubf). Each record's
     * listed .dat files go first, ignoring errors, then its .nfo. The list is not rescanned here,
     * so indices into mInfos stay valid through the loop.
     */
    void DoDelete(final String Name,final boolean AllChoosen)
    {
        ArrayList<String> Items=new ArrayList<String>();
        Items.add("Confirm delete");
        
        mActivity.SelectDialog(Name, Items, 1, new SelectDialog.OnSelectListener() {
                        @Override
                        public void onSelect(int Index, String Item) {
                            synchronized (mWindow.mRenderLocker) {
                                if(Index==0)
                                {
                                    int NumContents=AllChoosen ? mChoos.length : 1;
                                    for(int iContent=0;iContent<NumContents;iContent++)
                                    {
                                        DataInfo Info;
                                        if(AllChoosen)
                                        {
                                            if(!mChoos[iContent]){continue;}
                                            Info=mInfos[iContent];
                                        }
                                        else
                                        {
                                            if(mMode==ModeList){Info=mInfos[mSelected];}
                                            else {Info=mInfos[mDetailsIndex];}
                                        }
                                        
                                        {
                                            try
                                            {
                                                File NfoFile = ADocx.GetUserFile(Info.mName);
                                                String NfoStr = Utils.ReadString(NfoFile);
                                                JSONArray JArr = new JSONArray(NfoStr);
                                                // The .nfo must still exist here, because it is the
                                                // only list of which .dat files belong to the
                                                // record.
                                                for (int i = 0; i < JArr.length(); i++) {
                                                    // partspec,Channel
                                                    String Prefix = JArr.getString(i);
                                                    String DatName = Prefix + ".dat";
                                                    ADocx.GetUserFile(DatName).delete();
                                                }
                                            }
                                            catch(Exception e){}
                                        }
                                        File DelFile=ADocx.GetUserFile(Info.mName);
                                        DelFile.delete();
                                        
                                        // Leaves detail mode, since the record being shown was
                                        // just deleted.
                                        if(mMode==ModeSubf){Mode_Change(ModeList);}
                                        
                                        // Drops the clipboard when it refers to a deleted record,
                                        // matched by .nfo name.
                                        if(mClipNfoInfo!=null && mClipNfoInfo.mName.equals(Info.mName))
                                        {
                                            mClipNfoInfo=null;
                                            mClipSubFile=-1;
                                        }
                                    }
                                    // Selection and choices are cleared before the file-change
                                    // broadcast.
                                    mSelected=-1;
                                    if(AllChoosen)
                                    {
                                        mChooMode=false;
                                        Arrays.fill(mChoos, false);
                                    }
                                    Ctrl_InvalidateCommands();
                                    mView.BroadcastFileChange();
                                }
                            }
                        }
                    }
            ,mActivity.SelectDialogOnCancelDummy);
    }
    
   
    /**
     * Stores RawFile under "RelPath/name", so an empty RelPath gives "/name". The shared buffer is
     * reused for every file, and the input stream is closed even when a write fails.
     */
    private void Zip_AddFile(ZipOutputStream zos,String RelPath,File RawFile,byte[] Buf) throws Exception {
        int Len;
        String EntryName = RelPath + "/" + RawFile.getName();
        
        zos.putNextEntry(new ZipEntry(EntryName));
        
        FileInputStream fis=new FileInputStream(RawFile);
        try {
            while ((Len = fis.read(Buf)) > 0) {zos.write(Buf, 0, Len);}
        } finally {
            fis.close();
        }
        
        zos.closeEntry();
    }
    /**
     * Recurses into subdirectories, adding each directory's name to the entry path, so a file
     * keeps its relative location under RelPath.
     */
    private void Zip_AddDirectory(ZipOutputStream zos,String RelPath,File Dir,byte[] Buf) throws Exception
    {
       File[] Files=Dir.listFiles();
       String s=RelPath+"/"+Dir.getName();
       for(File f : Files)
       {
           if(f.isDirectory())
           {
               Zip_AddDirectory(zos, s, f, Buf);
           }
           else
           {
               Zip_AddFile(zos, s, f, Buf);
           }
       }
    }
    
    /**
     * The archive holds the user's .sso file at the top, then each chosen entry's .dat files, .nfo
     * and .lay (a 2EMX entry's .emgx) under a UserPath folder. Any missing file throws, shows a
     * toast and returns false.
     */
    boolean Zip_AllChoosenFiles(File OutFile)
    {
        byte[] Buf = new byte[1024];
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        try {
            fos = new FileOutputStream(OutFile);
            zos = new ZipOutputStream(fos);
            
            ADocx.GetSaveFile(ADocx.UserPath+".sso");
            Zip_AddFile(zos, "", ADocx.GetSaveFile(ADocx.UserPath+".sso"), Buf);
            String RelPath=ADocx.UserPath;
            // Iterates the filtered mInfos, so only records visible and chosen under the current
            // filter are archived.
            for(int iInfo=0;iInfo<mInfos.length;iInfo++)
            {
                if(!mChoos[iInfo]){continue;}
                DataInfo Info=mInfos[iInfo];
                
                // Layout file names follow DoOpenTest: ".emgx" by last dot for type 2, ".lay" by
                // first dot otherwise.
                String LayName=(Info._FileType==2)?Info.mName.substring(0,Info.mName.lastIndexOf('.'))+".emgx"
                        :Info.mName.substring(0, Info.mName.indexOf('.'))+".lay";
                File LayFile=ADocx.GetUserFile(LayName);
                File NfoFile=ADocx.GetUserFile(Info.mName);
                String NfoStr=Utils.ReadString(NfoFile);
                JSONArray JArr = new JSONArray(NfoStr);
                
                int NumDatFiles=JArr.length();
                for(int i=0;i<NumDatFiles;i++)
                {
                    String Prefix=JArr.getString(i);
                    String DatName=Prefix+".dat";
                    File DatFile=ADocx.GetUserFile(DatName);
                    Zip_AddFile(zos, RelPath, DatFile, Buf);
                }
                Zip_AddFile(zos, RelPath, NfoFile, Buf);
                Zip_AddFile(zos, RelPath, LayFile, Buf);
            }
            // Closed explicitly before reporting success so the zip's central directory is
            // written; the finally closes cover the failure path.
            zos.close();
            return true;
        } catch (Exception e) {
            TLog.logException(e);
            ToastException(e);
        } finally {
            Utils.ForceClose(zos);
            Utils.ForceClose(fos);
        }
        
        return false;
    }
    
    /**
     * Handles only this control's commands, choosing by mode and then by choose mode; commands
     * from other controls go to the base class. Always returns true for its own commands.
     */
    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        if (Ctrl == this) {
            if(mMode==ModeList)
            {
                if (mChooMode) {
                    // "All" toggles: if every card is chosen it clears all, otherwise it chooses
                    // all. With 3 of 5 chosen, all 5 become chosen.
                    if (CtrlId == Cmd_Button0) {
                            int NumChoosen = 0;
                            for (boolean Choo : mChoos) {
                                if (Choo) {
                                    NumChoosen++;
                                }
                            }
                            if (NumChoosen == mChoos.length) {
                                Arrays.fill(mChoos, false);
                            } else {
                                Arrays.fill(mChoos, true);
                            }

                    } else if (CtrlId == Cmd_Button0 + 1) {
                            DoDelete("Delete selected...", true);

                    } else if (CtrlId == Cmd_Button0 + 2) {
                        try {
                            // Builds a unique zip name from the user path and the current
                            // milliseconds under "tmp/". It shares the zip through an ACTION_SEND
                            // intent with a file Uri, and only logs failures.
                            String TmpName = "tmp/" + ADocx.UserPath + "_" + System.currentTimeMillis() + ".zip";
                            File OutZipFile = ADocx.GetSaveFile(TmpName);
                            OutZipFile.getParentFile().mkdirs();
                            OutZipFile.getAbsolutePath();
                            if (Zip_AllChoosenFiles(OutZipFile)) {
                                String DateStr = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(System.currentTimeMillis());
                                String Subject="[Measurement data attached " + DateStr + "]";
                                android.content.Intent emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                                emailIntent.setType("text/plain");
                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, Subject);
                                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Subject);
                                emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, android.net.Uri.fromFile(OutZipFile));
                                mActivity.startActivity(emailIntent);
                            } 
                        } catch (Exception e) {
                            TLog.logException(e);
                        }

                    } else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length) {
                        int iCard = CtrlId - Cmd_Card0;
                        mChoos[iCard] = !mChoos[iCard];
                    }
                    
                }
                else//!mChooMode
                {
                    if (CtrlId == Cmd_Button0) {
                        // File type cycles -1, 0, 1, 2 and back to -1 (ALL, TEST, EXER, EMGX).
                        mFilterFileType++;
                        if(mFilterFileType>=3){mFilterFileType=-1;}
                        ApplyFilter();
                        OnChangeLayout();
                    } else if (CtrlId == Cmd_Button0 + 1) {
                        // Modality cycles -1 to 3 (ALL, then the E, R, L, P bit indices).
                        mFilterModuSpec++;
                        if(mFilterModuSpec>=4){mFilterModuSpec=-1;}
                        ApplyFilter();
                        OnChangeLayout();
                    } else if (CtrlId == Cmd_Button0 + 2) {
                        // Part filter cycles 0, 2, 4, 8, 16, 24, 32, 64, 96 and back to 0. 24 and
                        // 96 are both-side masks for bits 3-4 and 5-6, and an unexpected value
                        // resets to 0.
                        switch(mFilterPartFlag)
                        {
                        case 0:mFilterPartFlag=2;break;
                        case 2:mFilterPartFlag=4;break;
                        case 4:mFilterPartFlag=8;break;
                        case 8:mFilterPartFlag=16;break;
                        case 16:mFilterPartFlag=24;break;
                        case 24:mFilterPartFlag=32;break;
                        case 32:mFilterPartFlag=64;break;
                        case 64:mFilterPartFlag=96;break;
                        default:mFilterPartFlag=0;break;
                        }
                        ApplyFilter();
                        OnChangeLayout();
                        
                    } else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + mInfos.length) {
                        // EMGX records open straight away, without confirmation and not as
                        // virtual; other records open their sub-file list.
                        mSelected = CtrlId - Cmd_Card0;
                        mSelectTime = System.currentTimeMillis();
                        if(mInfos[mSelected]._FileType==2)
                        {
                            DoOpenTest(mInfos[mSelected].mName,mInfos[mSelected]._FileType,false);
                        }
                        else
                        {
                            Mode_Change(ModeSubf);
                        }
                    }
                    
                }
            }
            else if(mMode==ModeSubf)
            {
                // In detail mode the buttons are Delete and List, and cards run from 0 to
                // mSubFiles.length inclusive, the last one being "Load all".
                DataInfo Info=mInfos[mDetailsIndex];
                
                if (CtrlId == Cmd_Button0) {
                    DoDelete(Info.mName,false);
                    
                } else if (CtrlId == Cmd_Button0 + 1) {
                    Mode_Change(ModeList);
                    
                } else if (CtrlId >= Cmd_Card0 && CtrlId < Cmd_Card0 + Info.mSubFiles.length+1) {
                    mSelected = CtrlId - Cmd_Card0;
                    mSelectTime = System.currentTimeMillis();
                    if(mSelected==Info.mSubFiles.length)
                    {
                        DoOpenTestConfirm(Info.mName,Info._FileType);
                    }
                    else
                    {
                        DoPopupSubFile(Info);
                    }
                }
            }
            
            return true;
        }

        return super.OnCommand(Ctrl, CtrlId);
    }

    /**
     * Static clipboard shared by all instances: the copied record and the sub-file index chosen in
     * DoPopupSubFile; DoDelete clears it when that record is deleted.
     */
    static int mClipSubFile;
    static DataInfo mClipNfoInfo;
    

    
     /**
      * Sliding windows of the last scroll positions in pixels and their times in seconds, filled
      * in OnScroll and read on release to estimate speed.
      */
     final float ScrollRecentDatas[] = new float[ScrollNumRecents];
     final float ScrollRecentTimes[] = new float[ScrollNumRecents];
    /**
     * CardScroll is the current animated position in cards, possibly fractional. CardStep is the
     * pixel height of one card row; it is set in OnDraw and read by the touch and scroll code.
     */
    private float CardScroll,CardStep;
    /**
     * Start of the selected card's highlight fade; 0 means no fade is running.
     */
    long mSelectTime;
    static final int FillColorActive = Utils.Lighten(Color.RED);
    
    
    /**
     * Acts only when the view lets this control scroll. A press on the card area starts a vertical
     * scroll from the settled position. In ModeList the pressed card is also remembered for the
     * long-press test in OnDraw. Release finishes the scroll, cancel cancels it, and moves are
     * forwarded.
     */
    @Override
    boolean OnTouch(SimpleTouch t) {

        if (!mView.Scroll_IsAvail(this)) {
            return false;
        }

        UiSet UiRoot = mView.UiRoot;
        UiSet UiDown = mView.UiDown;

        if (t.IsDown()) {
            if (!mView.Scroll_IsReady()) {
                mChooCard=-1;
                UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
                if (Group != null && UiDown != null && UiDown.Ctrl == this
                        && (UiDown.CtrlId == Cmd_CardGrp || (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + mInfos.length))) {

                    // Remembered so OnScroll can measure how many cards the drag moved; the scroll
                    // starts from the settled target, not from a mid-animation value.
                    CardTargetBefore=CardTarget;
                    CardScroll=CardTarget;
                    
                    Group.ScrollY = CardTarget*CardStep;
                    // Seeds every sample with the start position and time, so a release without
                    // movement measures zero distance.
                    Arrays.fill(ScrollRecentDatas, Group.ScrollY);
                    Arrays.fill(ScrollRecentTimes, SystemClock.uptimeMillis() / 1000f);

                    mView.Scroll_Setup(
                            this,
                            t.X, t.Y,
                            0, 15 * mWindow.mUiScale,
                            0, Group.ScrollY, //CurrentValue Unit == pixels. pos==iCard*CardStep
                            0, 2,
                            AView.ScrollDirection.Vertical);
                    
                    if (mMode == ModeList) {
                        if (UiDown.CtrlId >= Cmd_Card0 && UiDown.CtrlId < Cmd_Card0 + mInfos.length) {
                            mChooCard = UiDown.CtrlId - Cmd_Card0;
                            mChooTime = System.currentTimeMillis();
                            mScrolled = false;
                        }
                    }

                    TLog.e("Scroll_Setup()");
                }
            }
        } else if (t.IsUp() || t.IsCancel()) {
            
            mChooCard=-1;
            if(t.IsCancel()){TLog.e("Scroll_Cancel()");mView.Scroll_Cancel();}
            else {TLog.e("Scroll_Finish()");mView.Scroll_Finish();}
        } else if (t.IsMove()) {
            mView.Scroll_Perform(t.X, t.Y);
        }
        return true;
    }

    @Override
    void OnScroll(
            ACtrl Ctrl,
            float MovX, float MovY,
            float AbsX, float AbsY,
            AView.ScrollState State,
            AView.ScrollDirection Dir) {

        // Scrolls owned by other controls go to the base class.
        if (Ctrl != this) {
            super.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
            return;
        }
        
        mScrolled=true;
        
        UiSet Group=mView.UiRoot.FindFast(this,Cmd_CardGrp);
        if(Group==null){return;}

        float UiScale = mWindow.mUiScale;
        float PixelsPerCard = CardStep;
        
        // Converts the absolute pixel offset into cards: with CardStep 100, AbsY -230 gives
        // CardScroll -2.3.
        CardScroll = AbsY/PixelsPerCard;
        float NowSecs = SystemClock.uptimeMillis()/1000f;

        final float RepeatDelay = 0.1f;

        if (State == AView.ScrollState.Progress) {
            for (int i = 1; i < ScrollNumRecents; i++) {
                ScrollRecentDatas[i - 1] = ScrollRecentDatas[i];
                ScrollRecentTimes[i - 1] = ScrollRecentTimes[i];
            }
            ScrollRecentDatas[ScrollNumRecents - 1] = AbsY;//AbsX/AbsY
            ScrollRecentTimes[ScrollNumRecents - 1] = NowSecs;
        }

        // On release, either a fling or a rounded snap sets CardTarget. A fling needs at least
        // 0.75 card of drag, at least 5*UiScale px of recent movement and a positive time.
        if (State == AView.ScrollState.Finish) {
            
            float DistSum = 0, TimeSum = 0;
            for (int i = 1; i < ScrollNumRecents; i++) {
                // Pairs whose later sample is older than 0.1 s are ignored, so pausing before
                // release removes the fling speed.
                if(NowSecs - ScrollRecentTimes[i]>RepeatDelay){continue;}
                float Dist = ScrollRecentDatas[i] - ScrollRecentDatas[i - 1], Time = ScrollRecentTimes[i] - ScrollRecentTimes[i - 1];
                DistSum += Dist;
                TimeSum += Time;
            }
            
            float ManualScroll=CardScroll-CardTargetBefore;
            
            boolean UseSpeed = (Math.abs(ManualScroll)>=0.75f && Math.abs(DistSum) >= 5 * UiScale && TimeSum >= 0.0001f);
            // The bias pushes rounding in the direction of motion, and DistSum 0 counts as
            // positive. Without a fling: CardScroll -2.3 with DistSum -10 gives round(-2.8) = -3.
            float OverScroll=!UseSpeed?0.5f:0.1f;
            if(DistSum<0){OverScroll=-OverScroll;}
            
            if (UseSpeed) {
                // Speed in cards per second, projected 0.25 s ahead. For example, -300 px in 0.1 s
                // with CardStep 100 is -30 cards/s, and from CardScroll -2 gives round(-2-7.5-0.1)
                // = -10 before CorrectScroll clamps it.
                float ScrollSpdPerS = DistSum / TimeSum;
                ScrollSpdPerS /= PixelsPerCard;
                CardTarget = Math.round(CardScroll + ScrollSpdPerS * 0.25f+OverScroll);
                TLog.v("Scroll [Ovr]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD=" + ScrollSpdPerS + ", OS=" + OverScroll);
            } else {
                CardTarget = Math.round(CardScroll+OverScroll);
                TLog.v("Scroll [Man]: SS=" + CardTarget + ", CS=" + CardScroll + ", SPD="+"NONE"+", OS=" + OverScroll);
            }
            
            CorrectScroll();
            TLog.e("CardTarget=" + CardTarget);
            // Saves the layout for the current mode after each settled scroll.
            mView.SaveLayout(AIdex.mMode);
        }
    }

    private int NumCardsVisible()
    {
        // 7 cards when the control is at least as tall as wide, 3 otherwise.
        return (mCtrlRect.height()>=mCtrlRect.width())?7:3;
    }
    private int NumCards()
    {
        // ModeSubf counts one extra card for "Load all"; this needs mDetailsIndex to index mInfos.
        return (mMode==ModeList)?mInfos.length:(mInfos[mDetailsIndex].mSubFiles.length+1);
    }
    
    /**
     * Clamps the top-card index k = -CardTarget to 0..NumCards-NumCardsVisible, applying the 0
     * bound last so short lists stay at the top. With 10 cards and 7 visible, -5 becomes -3; with
     * 4 cards the limit is -3, which becomes 0.
     */
    private void CorrectScroll()
    {
        int NumCardsVisible=NumCardsVisible(),NumCards=NumCards();

        //Rightbottom correction
        CardTarget=-CardTarget;
        if(CardTarget>NumCards-NumCardsVisible)
            {CardTarget=NumCards-NumCardsVisible;}
        if(CardTarget<0)CardTarget=0;
        CardTarget=-CardTarget;
    }
    
    /**
     * Reclamps the scroll and makes the scroll bar fully visible again so it fades out anew.
     */
    void OnChangeLayout() {
        CorrectScroll();
        mScrollAlpha = 1;
    }
    
    /**
     * Scroll-bar opacity: reset to 1 on layout changes and faded by the view's animator on each
     * draw.
     */
    private float mScrollAlpha = 1;

    /**
     * Draws the bar only while opacity remains. Its width is 2% of the area, at least 2 px, along
     * the right edge, and its position is -CardScroll out of NumCards with NumCardsVisible per
     * page.
     */
    private void DrawScrollBar(Canvas c,Paint p,int rl,int rt,int rr,int rb)
    {
        mScrollAlpha=mView.Scroll_AnimateAlpha(this, mScrollAlpha);
        
        if(mScrollAlpha>0)
        {
            int rw=rr-rl;
            int st=rt,sb=rb;
            int sr=rr,sl=sr-Math.max(2,Math.round(rw*0.02f));
            float sa = Utils.AddTransition(Utils.Transition.DECELERATE, Math.min(1,mScrollAlpha));
           
            ACtrlUtil.VScrollBar_Draw(c,p, sl,st,sr,sb, NumCards(), NumCardsVisible(), -CardScroll,sa);
        }
        
    }
    
    private static final int mItem_DTColor=Color.GRAY,mItem_FTColor=Color.BLACK,mItem_MSColor=0xffbb0000;
    /**
     * Column positions and widths computed by PreparePartIcons; DrawDataItem and the filter row's
     * hit areas read them, so PreparePartIcons must run earlier in the same draw.
     */
    private float mItem_DateTimeX,mItem_FileTypeX,mItem_ModuSpecX,mItem_PartIconX;
    private float mItem_DateTimeW,mItem_FileTypeW,mItem_ModuSpecW,mItem_PartIconW,mItem_TextS;
    private float mItem_TotalW,mItem_GapW;
    
    /**
     * Draws one card as a button, pressed when Cmd is the control under touch, then the three text
     * columns. Every part bitmap whose bit is set in PartFlag is drawn at the same spot, so the
     * icons overlay into one figure. Only the first PartBmps.length bits are checked.
     */
    private void DrawDataItem(Canvas c,Paint p
            ,UiSet UiRoot,UiSet UiDown,UiSet Grp
            ,int rl,int it,int rr,int ib,int ItemH,int PrsvH,int StepH
            ,int Cmd,int FillColor,int DateTimeColor,int FileTypeColor,int ModuSpecColor,
            Bitmap[] PartBmps,String DateTime,String FileType,String ModuSpec,int PartFlag)
    {
        int it1 = it, ib1 = ib;
        ACtrlUtil.Button( c,p, rl, it1, rr, ib1,null
                  , Ctrl_IsUi(UiDown, this, Cmd,true) ? 1 : 0, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);

        float TextY = it + ItemH * 0.5f;
        // Centres the icon vertically within the item height.
        float IconY = it + (ItemH - PartBmps[0].getHeight())*0.5f;
        
        p.setTextSize(mItem_TextS);
        
        if (DateTime != null) {
            p.setColor(DateTimeColor);
            Utils.DrawTextSingle(c, mItem_DateTimeX,TextY, 16, DateTime, p);
        }
        if (FileType != null) {
            p.setColor(FileTypeColor);
            Utils.DrawTextSingle(c, mItem_FileTypeX,TextY, 16, FileType, p);
        }
        if (ModuSpec != null) {
            p.setColor(ModuSpecColor);
            Utils.DrawTextSingle(c, mItem_ModuSpecX,TextY, 16, ModuSpec, p);
        }

        {
            p.setAlpha(255);
            for (int i = 0; i < PartBmps.length; i++) {
                if ((PartFlag & (1 << i)) != 0) {
                    c.drawBitmap(PartBmps[i], mItem_PartIconX, IconY, p);
                }
            }
        }
    }
    
    /**
     * Only the selected card fades. The blend factor grows from 0 to 255 over 2 s, for example 127
     * at 1000 ms, and afterwards mSelectTime is reset to 0 so the fade stops.
     */
    private int GetFillColor(int i)
    {
        int FillColor = ACtrlUtil.ButtonFlatColor;
        if (mSelectTime != 0) {
            if (i == mSelected) {
                long Elapsed = System.currentTimeMillis() - mSelectTime;
                if (Elapsed < 2000) {
                    int Alpha = ((int) Elapsed * 255 / 2000);
                    FillColor = Utils.LerpColor(FillColorActive, FillColor, Alpha);
                    // Forced opaque after blending.
                    FillColor |= 0xff000000;
                } else {
                    mSelectTime = 0;
                }
            }
        }
        return FillColor;
    }
    
    /**
     * Keeps the part bitmaps cached as "PartBmps" and regenerates them when their larger side
     * differs from 90% of ItemH. It then computes the text size and centred column positions for
     * this width.
     */
    private Bitmap[] PreparePartIcons(int rl,int rr,int ItemH) {
        
        //Generate part icons
        final float PartSizeRate=0.9f;
        int ReqPartBmpSize = Math.round(ItemH * PartSizeRate);
        Bitmap[] PartBmps = (Bitmap[]) GetAutoRes("PartBmps");
        boolean ShouldGenPartBmps = false;
        if(PartBmps==null)
        {
            ShouldGenPartBmps=true;
        }
        else if(Math.max(PartBmps[0].getWidth(), PartBmps[0].getHeight())!=ReqPartBmpSize)
        {
            PartBmps=null;
            PopAutoRes("PartBmps");
            ShouldGenPartBmps=true;
        }
        if(ShouldGenPartBmps)
        {
            PartBmps=mView.mConf.GenerateScaledPartBitmaps(ReqPartBmpSize);
            AddAutoRes("PartBmps",PartBmps);
        }
        int NumPartBmps=PartBmps.length;
        
        //body
        int _rw=rr-rl;
        float TextS;
        // The four text columns plus three gaps take 11.5 text sizes ((13+4+3+3)*0.5), and the
        // icon column takes ItemH; 0.95 leaves a margin. For width 1000 and ItemH 100 this allows
        // about 74.3, so the height limit of 50 applies if the button maximum allows it.
        float HorzMaxTextS = (_rw - ItemH) * 0.95f / 11.5f;
        float VertMaxTextS = Math.min(ItemH * 0.5f, ACtrlUtil.mButtonMaxTextSize);
        TextS = Math.min(HorzMaxTextS, VertMaxTextS);
        
        float GapSize=0.5f;
        
        float DateTimeW=TextS*GapSize*13;
        float FileTypeW=TextS*GapSize*4;
        float ModuSpecW=TextS*GapSize*3;
        float PartIconW=ItemH*1;
        
        float GapW=TextS*GapSize*1;
        float TotalW=DateTimeW+GapW+FileTypeW+GapW+ModuSpecW+GapW+PartIconW;
        // With TextS 50 and ItemH 100 the columns are 325, 100, 75 and 100 wide with 25 px gaps,
        // so TotalW is 675 and the row starts at rl+162.5.
        float StartXCenter=rl+(_rw-TotalW)*0.5f;
        
        float DateTimeX=StartXCenter;
        float FileTypeX=DateTimeX+DateTimeW+GapW;
        float ModuSpecX=FileTypeX+FileTypeW+GapW;
        // Centres the icon horizontally within its ItemH-wide column.
        float PartIconX=ModuSpecX+ModuSpecW+GapW+(ItemH - PartBmps[0].getWidth())*0.5f;
        
        mItem_TextS=TextS;
        mItem_DateTimeW=DateTimeW;
        mItem_FileTypeW=FileTypeW;
        mItem_ModuSpecW=ModuSpecW;
        mItem_PartIconW=PartIconW;
        mItem_GapW=GapW;
        mItem_TotalW=TotalW;

        mItem_DateTimeX=DateTimeX;
        mItem_FileTypeX=FileTypeX;
        mItem_ModuSpecX=ModuSpecX;
        mItem_PartIconX=PartIconX;
        
        return PartBmps;
    }
    
    /**
     * Hit areas are added once per card id at unscrolled positions, while drawing offsets each
     * card by Grp.ScrollY. Cards entirely outside rt..rb are skipped. Chosen cards are filled
     * green in choose mode.
     */
    private void DrawDataList(Canvas c,Paint p
            ,UiSet UiRoot,UiSet UiDown,UiSet Grp
            ,int rl,int rt,int rr,int rb,int ItemH,int PrsvH,int StepH)
    {
        Bitmap[] PartBmps=PreparePartIcons(rl, rr,ItemH);
        
        // part icons blink: shown during the first half of every second
        boolean DimDisplayParts = (int) (System.currentTimeMillis() % 1000) < 500;
        
        final int ChooFillColor=Utils.Lighten(Color.GREEN);
        for(int i=0;i<mInfos.length;i++)
        {
            int it=StepH*i+rt,ib=it+ItemH;
            int Cmd=Cmd_Card0+i;
            if(Grp.FindFast(this,Cmd)==null){Grp.Add(new RectF(rl,it,rr,ib),this,Cmd);}
            
            int it1 = (int) (it + Grp.ScrollY), ib1 = (int) (ib + Grp.ScrollY);
            if (it1 >= rb || ib1 <= rt) {continue;}
            
            //draw (items)
            {
                int FillColor;
                if(mChooMode && mChoos[i])
                {
                    FillColor = ChooFillColor;
                }
                else
                {
                    FillColor = GetFillColor(i);
                }
                
                DataInfo Info = mInfos[i];
                
                String DateTime = Info.mDateTime;
                String FileType = Info.mFileType;
                String ModuSpec = Info.mModuSpec;
                int PartFlag = DimDisplayParts ? Info.mPartFlag : 0;
                int DateTimeColor = mItem_DTColor;
                int FileTypeColor = mItem_FTColor;
                int ModuSpecColor = mItem_MSColor;
                
                DrawDataItem(c,p
                        ,UiRoot,UiDown,Grp
                        ,rl,it1,rr,ib1,ItemH,PrsvH,StepH
                        ,Cmd,FillColor,DateTimeColor,FileTypeColor,ModuSpecColor,
                        PartBmps,DateTime,FileType,ModuSpec,PartFlag | 1);
                
            }
        }
        
        DrawScrollBar(c,p,rl,rt,rr,rb);
    }
    
    private void DrawSubfList(Canvas c,Paint p
            ,UiSet UiRoot,UiSet UiDown,UiSet Grp
            ,int rl,int rt,int rr,int rb,int ItemH,int PrsvH,int StepH)
    {
        Bitmap[] PartBmps=PreparePartIcons(rl, rr,ItemH);
        // Same blink as the record list: part bits are shown only in the first half of each
        // second.
        boolean DimDisplayParts = (int) (System.currentTimeMillis() % 1000) < 500;
        
        DataInfo Info=mInfos[mDetailsIndex];
        // One card per sub-file plus the trailing "Load all" card.
        int NumCardsDraw=Info.mSubFiles.length+1;
        for(int i=0;i<NumCardsDraw;i++)
        {
            int it=StepH*i+rt,ib=it+ItemH;
            int Cmd=Cmd_Card0+i;
            if(Grp.FindFast(this,Cmd)==null){Grp.Add(new RectF(rl,it,rr,ib),this,Cmd);}
            
            int it1 = (int) (it + Grp.ScrollY), ib1 = (int) (ib + Grp.ScrollY);
            if (it1 >= rb || ib1 <= rt) {continue;}
            
            
            {
                int MsColor,DtColor,FtColor;
                String DateTime,ModuSpec;
                int PartFlag;
                
                if(i<Info.mSubFiles.length)
                {
                    DateTime = Info.mDateTime;
                    // Sub-file label from its own modality bit: 1 and 2 use the mode names, 4 is
                    // "PUL", 8 is "A2P", and anything else, including 0 from an unread header,
                    // shows "___".
                    ModuSpec = (Info.mSubModus[i]==1)?AIdex.ModTypeNames[0]:((Info.mSubModus[i]==2)?AIdex.ModTypeNames[1]:((Info.mSubModus[i]==4)?"PUL":((Info.mSubModus[i]==8)?"A2P":"___")));
                    PartFlag = Info.mSubParts[i];
                    DtColor=mItem_DTColor;FtColor=mItem_FTColor;MsColor=mItem_MSColor;
                }
                else
                {
                    // The "Load all" card shows the whole record's modality and part masks instead
                    // of a date.
                    DateTime = "[ Load all ]";
                    ModuSpec = Info.mModuSpec;
                    PartFlag = Info.mPartFlag;
                    DtColor=Color.BLACK;FtColor=Color.BLACK;MsColor=mItem_MSColor;
                }
                
                int FillColor = GetFillColor(i);
                String FileType = Info.mFileType;
                
                DrawDataItem(c,p
                        ,UiRoot,UiDown,Grp
                        ,rl,it1,rr,ib1,ItemH,PrsvH,StepH
                        ,Cmd,FillColor,DtColor,FtColor,MsColor,
                        PartBmps,DateTime,FileType,ModuSpec,
                        (DimDisplayParts ? PartFlag : 0) | 1);
                
            }
        }
        
        DrawScrollBar(c,p,rl,rt,rr,rb);
    }

    
    /**
     * Splits the height into NumCardsVisible+1 equal rows, the last row holding the buttons. For
     * an 800x480 portrait area: margin 10, StepH (800-10)/8 = 98, gap 10, ItemH 88, rt = top+13,
     * and cards end at rt+676.
     */
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Rect rc = mCtrlRectOut;
        int _rw = rc.width(),_rh = rc.height();
        int mw = Math.round(Math.min(_rw, _rh) * 0.02f);

        int MENT1;
        
        //-----------------------------------------------
        
        int rw = _rw - mw * 2;
        int rl = rc.left + mw;
        int rr=rl+rw;//ScrollBar (Right)
        
        int NumCards=NumCardsVisible();
        int StepH = (_rh - mw) / (NumCards + 1);
        int PrsvH = Math.max(2, Math.round(StepH * 0.1f));//means margin
        int ItemH = StepH - PrsvH;
        int rh = StepH * (NumCards + 1) - PrsvH;
        int rt = rc.top + (_rh - rh) / 2;
        int ButtonT = rt + rh;
        
        int rbGroup = StepH * (NumCards) + rt - PrsvH;

        UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
        if (Grp == null) {
            Grp = UiRoot.Add(new RectF(rl, rt, rr, rbGroup), this, Cmd_CardGrp);
        }

        // When not dragging, the position eases 15% of the remaining distance per frame toward
        // CardTarget and snaps when within 0.01. For example, 0 toward -3 gives -0.45, then about
        // -0.83.
        if (!mView.Scroll_IsDoing()) {
            float CardDelta=CardTarget-CardScroll;
            if (Math.abs(CardDelta) < 0.01f) {
                CardScroll = CardTarget;
            } else {
                CardScroll += CardDelta * 0.15f;
            }
        }
        
        // CardStep is only known after a draw, so the touch and scroll code uses the row height
        // from the latest frame.
        CardStep=StepH;
        
        Grp.ScrollY = CardScroll * CardStep;
        
        if (UiDown != null && UiDown.Ctrl == this) {MENT1=UiDown.CtrlId;}
        
        c.save(Canvas.CLIP_SAVE_FLAG);
        // Clips to the card area so scrolled cards do not overdraw the button row.
        c.clipRect(rc.left, Math.max(rc.top, rt - PrsvH), rc.right, rbGroup + PrsvH);
        
        float TextS = Math.min(rw / 20.f, ItemH * 0.8f);
        p.setTextSize(TextS);

        // Temporarily swaps the global button text limit, which PreparePartIcons also reads; it is
        // restored after the buttons are drawn.
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize;
        ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
        
        if(mMode==ModeList)
        {
            DrawDataList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
        }
        else if(mMode==ModeSubf)
        {
            DrawSubfList(c, p, UiRoot, UiDown, Grp, rl, rt, rr, rbGroup, ItemH, PrsvH, StepH);
        }
        
        c.restore();

        {
            int u = rt + StepH * NumCards, d = u + ItemH;
            if(mMode==ModeList)
            {
                if (mChooMode) {

                    // Three equal buttons: All, Delete, Mail.
                    int BtnW = (rr - rl - mw * 2) / 3;
                    for (int i = 0; i < 3; i++) {
                        int Cmd = Cmd_Button0 + i;

                        int l = rl + Utils.StepWithSize(rr-rl,BtnW,i,3,false);
                        int r = l + BtnW;

                        String BtnText;
                        if (i == 0) {
                            BtnText = "All";
                        } else if (i == 1) {
                            BtnText = "Delete";
                        } else {
                            BtnText = "Mail..";
                        }

                        float Scale = Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0;

                        ACtrlUtil.CmdButton(
                                c, p, UiRoot,
                                this, Cmd,
                                l, u, r, d,
                                BtnText, Scale);

                    }
                }
                else//Filter
                {
                    // Reuses the bitmaps and columns that DrawDataList prepared earlier in this
                    // draw. The three filter hit areas lie over the type, modality and icon
                    // columns and are added only when missing, so an existing area keeps its
                    // original position.
                    Bitmap[] PartBmps=(Bitmap[]) GetAutoRes("PartBmps");
                    int FillColor = ACtrlUtil.ButtonFlatColor;
                    boolean HasFilter=(mFilterFileType>=0 || mFilterModuSpec>=0 || mFilterPartFlag!=0);
                    if(HasFilter)
                    {
                        FillColor=Utils.Lighten(Color.GREEN);
                    }
                    String _FileType=(mFilterFileType<0)?"ALL":((mFilterFileType==0)?
                            FILETYPE_TEST:((mFilterFileType==1)?FILETYPE_EXER:"EMGX"));
                    String _ModuSpec=(mFilterModuSpec<0)?"ALL":((mFilterModuSpec==0)?
                            AIdex.ModTypeNames[0]:((mFilterModuSpec==1)?AIdex.ModTypeNames[1]:(mFilterModuSpec==2?"PUL":"A2P") ));
                    
                    if(UiRoot.FindFast(this, Cmd_Button0)==null)
                    {
                        UiRoot.Add(new RectF(mItem_FileTypeX,u,mItem_FileTypeX+mItem_FileTypeW,d),this,Cmd_Button0);
                    }
                    if(UiRoot.FindFast(this, Cmd_Button0+1)==null)
                    {
                        UiRoot.Add(new RectF(mItem_ModuSpecX,u,mItem_ModuSpecX+mItem_ModuSpecW,d),this,Cmd_Button0+1);
                    }
                    if(UiRoot.FindFast(this, Cmd_Button0+2)==null)
                    {
                        UiRoot.Add(new RectF(mItem_PartIconX,u,mItem_PartIconX+mItem_PartIconW,d),this,Cmd_Button0+2);
                    }
                    
                    // Cmd -1 keeps the whole filter row from showing as pressed. With no part
                    // filter, 0xFFFF shows every icon; otherwise the filter bits plus icon 0 are
                    // shown.
                    DrawDataItem(c,p
                        ,UiRoot,UiDown,Grp
                        ,rl,u,rr,d,ItemH,PrsvH,StepH,-1
                        ,FillColor,0xFF000000,0xFF000000,0xFFBB0000
                        ,PartBmps,"    Filter:",_FileType,_ModuSpec,
                        mFilterPartFlag==0?0xFFFF:(mFilterPartFlag | 1));
                    
                }
                
            }
            else if(mMode==ModeSubf)
            {
                // Two equal buttons in detail mode: Delete and List.
                int BtnW = (rr - rl - mw) / 2;
                for (int i = 0; i < 2; i++) {
                    int Cmd = Cmd_Button0 + i;

                    int l = rl + Utils.StepWithSize(rr-rl,BtnW,i,2,false);
                    int r = l + BtnW;

                    String BtnText;
                    if (i == 0) {
                        BtnText = "Delete";
                    } else {
                        BtnText = "List";
                    }

                    float Scale = Ctrl_IsUi(UiDown, this, Cmd, true) ? 1 : 0;

                    ACtrlUtil.CmdButton(
                            c, p, UiRoot,
                            this, Cmd,
                            l, u, r, d,
                            BtnText, Scale);

                }
            }
        }

        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;

        // Checked on each draw, so the long press fires on the first frame at least 500 ms after
        // the press, and only if no scroll began. Entering choose mode chooses the pressed card,
        // leaving clears all choices, and mChooCard is reset so it fires once per press.
        if (mMode == ModeList &&  mChooCard >= 0 && !mScrolled && System.currentTimeMillis() - mChooTime >= 500) {
            mChooMode = !mChooMode;
            Arrays.fill(mChoos, false);
            if (mChooMode) {
                mChoos[mChooCard] = true;
            }
            Ctrl_InvalidateCommands();
            mChooCard = -1;
        }

    }
}
