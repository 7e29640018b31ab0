/*
 * Builds a vertically scrolling settings screen of "cards": each row shows a label and a current
 * value, and tapping a row either cycles the value or opens a selection/edit dialog whose result
 * is written into the shared AConfData and saved. The rows, their dialogs and the stored values
 * are tied together by command ids; OnCommand records the tapped id in mSelectCmd, and the later
 * dialog callback reads it back to know which setting to change. Below the rows sits a
 * panel-layout editor: a fixed per-panel grid (layout version 2) or a tree of binary splits
 * (layout version 3, class LFrag) that is saved to its own JSON file. Touch and OnScroll drag the
 * cards and snap them to whole-card positions that OnDraw then eases toward, and a dialog-driven
 * file browser imports a zip archive into the save directory.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Scroll position is kept in card units that are zero or negative: CardTarget is the whole-card
 * stop, CardScroll the current fractional position, and OnDraw turns CardScroll into pixels with
 * CardStep.
 */
class ABodyMgmtConf extends ACtrl
{
    /**
     * The three commands of the non-IdexBuild screen reuse the values Cmd_Card0+0..2, so the row
     * loop in OnDraw (Cmd = Cmd_Card0+i) yields them directly and PriCfgDescs lines up with them.
     */
    static final int Cmd_PriSnd    =		100;
    static final int Cmd_PriMod    =		101;
    static final int Cmd_PriNch    =		102;
    /**
     * Adds the three extra card rows used by the panel layout editor; because it equals
     * Config.IdexBuild, the IdexBuild branch of OnConfChange always sees it as true.
     */
    static final boolean HasLayout = Config.IdexBuild;
    static final int Cmd_CardGrp   =		0;
    static final int Cmd_Card0     =		100;
    /**
     * Row commands of the IdexBuild screen, one per card, in the same order as CfgDescs; the four
     * notification ids must stay consecutive because OnCommand and OnDraw use
     * CtrlId-Cmd_ExerThresHiExcBegNoti as an index into mNotiVals.
     */
    static final int Cmd_ExerThresHiExcBegNoti	= Cmd_Card0+0	;
    static final int Cmd_ExerThresHiExcEndNoti	= Cmd_Card0+1	;
    static final int Cmd_ExerThresLoExcBegNoti	= Cmd_Card0+2	;
    static final int Cmd_ExerThresLoExcEndNoti	= Cmd_Card0+3	;
    static final int Cmd_Import		        = Cmd_Card0+4	;
    /**
     * Cmd_NumEmg..Cmd_NumPux must stay consecutive and in DevNames order, since the offset from
     * Cmd_NumEmg is used as the device index into mNumChns.
     */
    static final int Cmd_NumEmg			= Cmd_Card0+5	;
    static final int Cmd_NumMon			= Cmd_Card0+6	;
    static final int Cmd_NumPux			= Cmd_Card0+7	;
    static final int Cmd_EmgRmsExScale		= Cmd_Card0+8	;
    static final int Cmd_EmgRmsWinSize		= Cmd_Card0+9	;
    static final int Cmd_EmgMvicForeSecs	= Cmd_Card0+10	;
    static final int Cmd_EmgMvicBackSecs	= Cmd_Card0+11	;
    static final int Cmd_EmgMvicBodySecs	= Cmd_Card0+12	;
    static final int Cmd_LReset		        = Cmd_Card0+13	;
    /**
     * Start of the layout button ids. Version 2 uses Cmd_Layout + panel*16 + cell, so panel 1,
     * cell 5 is 114+16+5 = 135; version 3 uses Cmd_Layout + tree code, with pane roots at codes 4,
     * 5, 6 (ids 118..120). OnDraw only draws rows whose id is below this value as setting cards.
     */
    static final int Cmd_Layout		        = Cmd_Card0+14	;

    static final String[] NotiNames    =        {"None","Sound","Vib.","Sound+Vib."};
    static final String[] DevNames     =        {"2EM","ROM","A2P/PUL"};
    /**
     * Indexed directly by the stored channel count, so it covers counts 0..16.
     */
    static final String[] DevNumStrs   =        {"0","1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16"};
    static final String[] EmgSecStrs   =        {"0s","1s","2s","3s","4s","5s","6s","7s","8s","9s","10s","11s","12s","13s","14s","15s","16s"};
    /**
     * Indexed by card row i in OnDraw; entry 13 is the reset-layout row, which is only reached
     * when mNumCards is above 13.
     */
    static final String[] CfgDescs     =        {"Exer. exceed upper bound:","Exer. finish upper bound:","Exer. exceed lower bound:","Exer. finish lower bound:","Import measurement data:","2EM Channel count:","ROM Channel count:","A2P/PUL Channel count:","2EM RMS: Unit scale:","2EM RMS: Window size:","2EM MVIC exclude fore:","2EM MVIC exclude rear:","2EM MVIC evaluation:","Reset layout:"};

    static final String[] PriCfgDescs  =        {"Sound:","Program:","Module count:"};
    static final String[] PriSndStrs   =        {"OFF","ON"};
    static final String[] PriModStrs  =         {"2EM","ROM","A2P","PUL"};
    static final String[] PriNchStrs   =        {"1","2"};

    /**
     * Number of recent drag samples kept for the release-speed estimate in OnScroll.
     */
    static final int ScrollNumRecents = 3;

    AViewIdex								mView				;
    final AConfData							mConf;
    /**
     * Total number of card rows, including rows that only reserve space for the layout editor; set
     * in OnConfChange and used as the scroll range and the draw loop bound.
     */
    int										mNumCards			;
    /**
     * Count of layout panes drawn and the first dimension of the version-2 caches; version-3 load
     * and save also loop over exactly three panes.
     */
    private static final int                mNumPanelCards      = 3;
    /**
     * Selects which layout editor is active (2 = fixed grid held in mConf, 3 = LFrag tree); every
     * layout branch in this class checks it.
     */
    static int								mLayoutVer          = 3;
    /**
     * Pixels per card row, copied from StepH in each OnDraw; OnTouch and OnScroll divide and
     * multiply by it to convert between pixels and card units.
     */
    private float							CardStep			;
    private float				     		CardScroll			;
    /**
     * Whole-card stop, kept within -(mNumCards - visible cards)..0 by the clamps in OnScroll and
     * OnChangeLayout; with 17 cards and 8 visible the range is -9..0.
     */
    int				     					CardTarget			;
    /**
     * CardTarget at the start of the current drag, used in OnScroll to measure how far the finger
     * moved the cards by hand.
     */
    int				     					CardTargetBefore	;
    /**
     * Last tapped command id. It routes the later dialog callbacks to the right setting and also
     * drives the fading highlight in SelectedColor.
     */
    int									 	mSelectCmd			=-1;
    long				   					mSelectTime			;
    /**
     * Shift buffers of the latest drag positions (pixels) and their times (seconds), oldest first;
     * OnTouch fills them with the start position so a drag begins from rest.
     */
    final float[]				   			ScrollRecentDatas	= new float[ScrollNumRecents];
    final float[]				   			ScrollRecentTimes	= new float[ScrollNumRecents];

    private LFrag[]                          mLV3Frags;
    private final String[]                  _LayStrs = new String[16];
    private final int[]                     _LayDevs = new int[16];
    private final int[]                     _LayChns = new int[16];
    /**
     * Version-2 label cache per panel cell, rebuilt in OnDraw only when the cell's Idd differs
     * from the value remembered in _IddMats.
     */
    private final String[][]                _StrMats = new String[mNumPanelCards][16];
    private final int[][]                   _IddMats = new int[mNumPanelCards][16];
    /**
     * JSON file holding the version-3 pane trees, written by LV3_Save and read by LV3_Load.
     */
    private final File                      mLV3FragLayoutFile = ADocx.GetSaveFile("LV3FragLayoutFile.json");
    /**
     * Cached display text for the two free-text settings, refreshed in OnDraw when Check returns
     * false for the current value.
     */
    private final AUiValue                  uEmgRmsExScale = new AUiValue();
    private final AUiValue                  uEmgRmsWinSize = new AUiValue();


    ABodyMgmtConf(MainActivity _Activity, AViewIdex _View){
        super(_Activity, -1);
        mView = _View;
        mConf = mView.mConf;
    }

    /**
     * On first creation, OnConfChange(false) sets mNumCards and refreshes commands without writing
     * to storage. Version 2 then fills its caches with values that differ from any cell Idd the
     * editor assigns, so the first draw builds every label; version 3 loads the saved tree.
     */
    @Override void OnCreate(boolean FirstCreate){

        super.OnCreate(FirstCreate);

        if(FirstCreate){
            OnConfChange(false); // Do not save data.

            if ( mLayoutVer == 2 ) {
                Arrays.fill(_LayDevs, -1);
                Arrays.fill(_LayChns, -1);
                for ( int[] IddMats_1D : _IddMats ) { Arrays.fill(IddMats_1D, -32767); }
            } else if ( mLayoutVer == 3 ) {
                LV3_Load();
            }
        }
    }

    /**
     * On every layout pass after the first, re-clamp the scroll target, because the number of
     * visible cards depends on whether the control is taller or wider.
     */
    @Override boolean OnLayoutBegin(boolean FirstLayout){
        if(super.OnLayoutBegin(FirstLayout) && !FirstLayout){
            OnChangeLayout();
            return true;
        }
        return false;
    }

    /**
     * Common step after any setting change: refreshes or rebuilds the layout data for the active
     * version, saves when SaveNow is set, recomputes the card count and invalidates the command
     * set so buttons are rebuilt.
     */
    private void OnConfChange(boolean SaveNow){

        if ( mLayoutVer == 3 ) {
            // The tree is null until LV3_Load or LV3_Reset runs, and OnCreate calls this method
            // before loading.
            if ( mLV3Frags != null ) {
                // Clears every cached button label so a device name change shows up on the next
                // draw.
                for ( LFrag f : mLV3Frags ) f.InvalidateButtonText(true);
            }
            if ( SaveNow ) LV3_Save();
        } else if ( mLayoutVer == 2 ) {
            mConf.V2_LayoutPanels();

            mConf.V2_CheckLayoutConflicts();
        }

        // Actually write to persistent storage.
        if(SaveNow){
            mConf.Save();
        }

        // Card count
        if(!Config.IdexBuild){
            // Non-IdexBuild screens show one card when PrivHealRomOnly is set, otherwise the three
            // Pri rows.
            if(Config.PrivHealRomOnly){
                mNumCards	= 1;
            }else{
                mNumCards	= 3;
            }
        }else{
            if(!HasLayout){
                mNumCards	= 13;
            }else{
                // 13 setting rows, one reset-layout row and three rows reserved for the layout
                // area, which OnDraw places at row 14 with a height of three rows.
                mNumCards	= 17;
            }
        }

        Ctrl_InvalidateCommands();
    }

    /**
     * Extracts every file entry of the archive under OutDir and returns how many files were
     * written, or -1 if any exception occurs; files already written before the failure stay on
     * disk. Directory entries and skipped entries are not counted.
     */
    private int DoImportZipFile(File ZInFile, File OutDir){
        int NumImported = 0;
        ZipInputStream zis = null;
        FileOutputStream os = null;
        try{
            // The trailing separator makes the prefix test below match only paths inside OutDir,
            // not a sibling directory whose name starts with the same text.
            String OutDirPath = OutDir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(ZInFile)) );
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            while((ze = zis.getNextEntry()) != null){
                String Name = ze.getName();
                // Skip entries that would land outside the output directory.
                if(!new File(OutDir, Name).getCanonicalPath().startsWith(OutDirPath)){
                    continue;
                }
                if(ze.isDirectory()){
                    File SubDir = new File(OutDir, Name);
                    SubDir.mkdirs();
                    continue;
                }else{
                    File OutFile = new File(OutDir, Name);
                    File OutFileParent = OutFile.getParentFile();
                    // Parent directories are created for every file, so archives that omit
                    // directory entries still extract.
                    OutFileParent.mkdirs();
                    os = new FileOutputStream(OutFile);
                    // Copies the current entry in 1024-byte chunks; read returns -1 at the end of
                    // this entry, not at the end of the archive.
                    for(int count; (count = zis.read(buffer))!=-1;) { os.write(buffer,0,count); }
                    os.close(); os = null;
                    NumImported++;
                    zis.closeEntry();
                }
                continue;
            }
            zis.close();
        }catch(Exception e){
            TLog.logException(e);
            NumImported = -1;
        }finally{
            Utils.ForceClose(os);
            Utils.ForceClose(zis);
        }
        return NumImported;
    }
    /**
     * Shows one level of a file browser: "../" when there is a directory to go back to, then
     * subdirectories marked with a trailing slash, then .zip files. Ancestors is a stack of the
     * directories above Dir and is shared across the recursive calls made from the dialog
     * callback.
     */
    private void DoSelectZipFile(File Dir, ArrayList<File> Ancestors){
        ArrayList<String> Items = new ArrayList<>();
        if(Ancestors.size()>0){
            Items.add("../");
        }
        File[] Files = Dir.listFiles();
        // listFiles returns null when the directory cannot be read, for example when storage is
        // not mounted; an empty array lets the code fall through to the empty-list message.
        if(Files == null){
            Files = new File[0];
        }
        for(File d : Files){
            if(d.isDirectory()){
                Items.add(d.getName()+"/");
            }
        }
        for(File f : Files){
            if(f.isFile() && f.getName().toLowerCase().endsWith(".zip")){
                Items.add(f.getName());
            }
        }
        // Only reachable at the top level with nothing listed, since deeper levels always include
        // "../".
        if(Items.size()==0){
            AToast.Show("Check external storage mount status");
            return;
        }

        mActivity.SelectDialog(
                "Select files to import...", Items, 1, new SelectDialog.OnSelectListener(){
                    @Override public void onSelect(int Index, String Item){
                        // A slash marks a directory entry: ".." pops the stack and reopens the
                        // parent, any other name pushes the current directory and descends.
                        Item = Item.trim(); int Slash = Item.indexOf('/');
                        if(Slash>=0){
                            String s = Item.substring(0,Slash).trim();
                            if(s.equals("..")){
                                File Parent = Ancestors.get(Ancestors.size()-1);
                                Ancestors.remove(Ancestors.size()-1);
                                DoSelectZipFile(Parent, Ancestors);
                            }else{
                                Ancestors.add(Dir);
                                DoSelectZipFile(new File(Dir,s), Ancestors);
                            }
                        }else{
                            // Import runs under the render lock, so drawing cannot interleave with
                            // it; the current user is cleared and broadcast before extraction and
                            // broadcast again afterwards, which is why both messages ask the user
                            // to log in again.
                            synchronized(mWindow.mRenderLocker) {
                                File ZInFile = new File(Dir, Item);
                                File OutDir = ADocx.GetSaveDirectory();

                                ADocx.UserPath = null;
                                ADocx.UserInfo = null;
                                mView.BroadcastUserChange(true, true);

                                int NumImported = DoImportZipFile(ZInFile, OutDir);

                                if(NumImported>=0){
                                    AToast.Show(NumImported+" files imported.\r\nPlease log-in again.");
                                }else{
                                    AToast.Show("Failed to import contents.\r\nPlease log-in again.");
                                }

                                mView.BroadcastUserChange(false, true);
                            }
                        }}}, mActivity.SelectDialogOnCancelDummy);
    }

    /**
     * Result of the free-text dialog for the setting recorded in mSelectCmd; text that fails to
     * parse leaves the setting unchanged and skips the save, and the window size is forced to at
     * least 1 (input "0" stores 1).
     */
    @Override void PopupEditDialog_OnSelect(String Text){
        switch(mSelectCmd){
            case Cmd_EmgRmsExScale: try { AConfData.mEmgRmsExScale = Float.parseFloat(Text.trim()); } catch (NumberFormatException e) { break; } OnConfChange(true); break;
            case Cmd_EmgRmsWinSize: try { AConfData.mEmgRmsWinSize = Math.max(1,Integer.parseInt(Text.trim())); } catch (NumberFormatException e) { break; } OnConfChange(true); break;

            default:
                break;
        }
    }
    /**
     * Dispatches a list selection from PopupSelectDialog back to the setting or layout cell stored
     * in mSelectCmd. The branches are tested in order, so the channel-count range and reset come
     * before the layout ranges that start at Cmd_Layout.
     */
    @Override void PopupSelectDialog_OnSelect(int ListIndex, String ListItem){
        if(mSelectCmd >= Cmd_NumEmg && mSelectCmd <= Cmd_NumPux){
            int iDev = mSelectCmd-Cmd_NumEmg;
            // The count dialog lists "0".."Max" in order, so the list index is the channel count
            // itself.
            mConf.mNumChns[iDev] = ListIndex;

            OnConfChange(true);
        }else if( mLayoutVer == 2 && mSelectCmd==Cmd_LReset ){
            // Index 0 is "row major", index 1 "column major".
            mConf.V2_ResetLayout(ListIndex==0);

            OnConfChange(true);
        }else if( mLayoutVer == 2 && (mSelectCmd>= Cmd_Layout) && (mSelectCmd<Cmd_Layout+mNumPanelCards*16) ){
            int P           = (mSelectCmd- Cmd_Layout) / 16; // Panel number (0 based)
            int IndexInPanel= (mSelectCmd- Cmd_Layout) % 16; // Index in panel

            V2_OnSelectDevType(P,IndexInPanel, ListIndex);
        }else if( mLayoutVer == 3 && (mSelectCmd>= Cmd_Layout) ) {
            // The id offset is the tree code that LFrag.Draw gave this leaf, which
            // LV3_FindFragInTree walks back to the LFrag.
            int FragTree = mSelectCmd - Cmd_Layout;
            LFrag Frag = LV3_FindFragInTree(FragTree);
            V3_OnSelectJobType(FragTree,Frag,ListIndex);
        }else{
            switch(mSelectCmd){
                // The list is "0s".."10s", so the index is the number of seconds.
                case Cmd_EmgMvicForeSecs: AConfData.mEmgMvicForeSecs = ListIndex; OnConfChange(true); break;
                case Cmd_EmgMvicBackSecs: AConfData.mEmgMvicBackSecs = ListIndex; OnConfChange(true); break;
                case Cmd_EmgMvicBodySecs: AConfData.mEmgMvicBodySecs = ListIndex; OnConfChange(true); break;
                default:
                    break;
            }
        }
    }
    /**
     * Handles taps on this control's buttons: cycles simple values in place or opens a dialog
     * whose result comes back through the PopupSelectDialog_OnSelect or PopupEditDialog_OnSelect
     * callbacks. mSelectCmd and mSelectTime are set first for every id, so the callback can route
     * the result and the tapped card flashes.
     */
    @Override boolean OnCommand(Object Ctrl, int CtrlId){
        if(Ctrl==this){
            mSelectCmd = CtrlId;
            mSelectTime= System.currentTimeMillis();

            if(!(Config.IdexBuild)){
                switch(CtrlId){
                    // Toggles between the two entries of PriSndStrs (0 -> 1 -> 0).
                    case Cmd_PriSnd: mConf.mPriSnd=(mConf.mPriSnd+1)%PriSndStrs.length; OnConfChange(true); break;
                    // Cycling is blocked when Config.PriModFix is non-negative. Otherwise it wraps
                    // through the four PriModStrs entries, clears the view's layout-modified
                    // flags, saves, then pushes the new mode into AIdex.
                    case Cmd_PriMod: if(Config.PriModFix>=0){break;} mConf.mPriMod=(mConf.mPriMod+1)%PriModStrs.length; Arrays.fill(mView.mLayoutModified,false); OnConfChange(true);
                        AIdex.PriMod=mConf.mPriMod; AIdex.OnPriModChange();
                        break;
                    // Toggles the channel option between 1 and 2 and resets every device's channel
                    // count to 2 before saving.
                    case Cmd_PriNch: mConf.mPriNch=(mConf.mPriNch==1)?2:1; Arrays.fill(mConf.mNumChns,2); OnConfChange(true);
                        AIdex.PriNch=mConf.mPriNch;
                        break;

                    default:
                        break;
                }
            }else{
                if(CtrlId>=Cmd_ExerThresHiExcBegNoti && CtrlId<=Cmd_ExerThresLoExcEndNoti){
                    int iNoti = CtrlId-Cmd_ExerThresHiExcBegNoti;
                    // Cycles through the four NotiNames entries, wrapping from 3 back to 0.
                    mConf.mNotiVals[iNoti] = (mConf.mNotiVals[iNoti]+1)%NotiNames.length;

                    OnConfChange(true);
                }else if(CtrlId==Cmd_Import){
                        ArrayList<File> Ancestors = new ArrayList<File>();
                        DoSelectZipFile(Environment.getExternalStorageDirectory(), Ancestors);
                }else if(CtrlId>=Cmd_NumEmg && CtrlId<=Cmd_NumPux){
                    int iDev = CtrlId-Cmd_NumEmg;

                    ArrayList<String> Items = new ArrayList<String>();
                    int MaxNumDevs;
                    // Upper limit offered per device: 8 channels for the first two device types, 6
                    // for the third, each capped at 16 to match the 16-cell panel and DevNumStrs.
                    if(iDev==0){    MaxNumDevs = Math.min(16, 8);
                    }else if(iDev==1){MaxNumDevs = Math.min(16, 8);
                    }else{          MaxNumDevs = Math.min(16, 6);
                    }
                    for(int i=0;i<=MaxNumDevs;i++){
                        Items.add(String.valueOf(i));
                    }
                    PopupSelectDialog(DevNames[iDev] + " count select...", Items);
                }else if(CtrlId==Cmd_EmgRmsExScale){ PopupEditDialog("2EM RMS: Unit scale...", "Input:", String.valueOf(AConfData.mEmgRmsExScale), true);
                }else if(CtrlId==Cmd_EmgRmsWinSize){ PopupEditDialog("2EM RMS: Window size...", "Input:", String.valueOf(AConfData.mEmgRmsWinSize), true);
                }else if(CtrlId==Cmd_EmgMvicForeSecs || CtrlId==Cmd_EmgMvicBackSecs || CtrlId==Cmd_EmgMvicBodySecs){
                    ArrayList<String> SecsItems = new ArrayList<>(); for(int i=0;i<=10;i++){ SecsItems.add(String.valueOf(i)+"s"); }
                    String DlgHead; if(CtrlId==Cmd_EmgMvicForeSecs){   DlgHead = "2EM MVIC exclude fore seconds...";
                    }else if(CtrlId==Cmd_EmgMvicBackSecs){              DlgHead = "2EM MVIC exclude rear seconds...";
                    }else{                                              DlgHead = "2EM MVIC evaluation seconds...";
                    }
                    PopupSelectDialog(DlgHead, SecsItems);
                }else if(CtrlId==Cmd_LReset){
                    if( mLayoutVer == 2 ) {
                        ArrayList<String> Items = new ArrayList<>();
                        Items.add("row major");
                        Items.add("column major");
                        PopupSelectDialog("Layout arrange method...", Items);
                    } else if ( mLayoutVer == 3 ) {
                        // Version 3 resets at once without asking and saves through
                        // V3_OnFragLayoutChange; version 2 first asks for the arrange order.
                        LV3_Reset();
                        V3_OnFragLayoutChange();
                    }
                }else if(mLayoutVer==2 && (CtrlId>= Cmd_Layout) && (CtrlId<Cmd_Layout+mNumPanelCards*16)){
                    int P           = (CtrlId-Cmd_Layout) / 16; // Panel number (0 based)
                    int IndexInPanel= (CtrlId-Cmd_Layout) % 16; // Index in panel

                    ArrayList<String> Items = new ArrayList<String>();
                    // Items are the three DevNames followed by "None", so index 3 clears the cell
                    // in V2_OnSelectDevType.
                    Collections.addAll(Items, DevNames);
                    Items.add("None");
                    PopupSelectDialog("Device select...", Items);
                }else if(mLayoutVer==3 && (CtrlId>= Cmd_Layout) ) {
                    int FragTree = CtrlId - Cmd_Layout;
                    LFrag Frag = LV3_FindFragInTree(FragTree);

                    // Exchange and delete are offered only for a frag that has a parent, which
                    // shifts the later menu indices; V3_OnSelectJobType computes the same shift.
                    ArrayList<String> Items = new ArrayList<String>();
                    Items.add("Module select...");
                    Items.add("Prefer view...");
                    if(Frag.Super != null){ Items.add("Panel exchange"); }
                    Items.add("Panel split");
                    if(Frag.Super != null){ Items.add("Panel delete"); }

                    PopupSelectDialog("Select...", Items);
                }
            }
        }else{
            return super.OnCommand(Ctrl, CtrlId);
        }

        return true;
    }

    /**
     * Every version-3 edit ends here: commands are invalidated so leaf buttons are rebuilt for the
     * new tree shape, and the tree is written to its file.
     */
    private void V3_OnFragLayoutChange() {
        Ctrl_InvalidateCommands();

        LV3_Save();
    }

    /**
     * Maps the index chosen in the frag menu to an action. With a parent the menu is 0 module, 1
     * view, 2 exchange, 3 split, 4 delete; without one it is 0 module, 1 view, 2 split, so iSwap
     * becomes -1, which no index can match.
     */
    private void V3_OnSelectJobType(final int FragTree, final LFrag Frag, int JobType) {
        final int iDev = 0;
        final int iPrf = iDev+1;

        // Menu entries shift when the frag has no super (no exchange entry).
        final int iSwap;
        final int iSpawn;
        if(Frag.Super == null) { iSwap = -1; iSpawn = iPrf + 1; } else { iSwap = iPrf + 1; iSpawn = iSwap+1; }
        final int iDetach=iSpawn+1;
        final int iEnd   =iDetach+1;

        if ( JobType == iDev ) {
            ArrayList<String> Items = new ArrayList<String>();
            Items.add("Empty");
            Items.add("Data list");
            for ( String DevName : DevNames ) Items.add(DevName+" module");
            // Index 0 "Empty" and 1 "Data list" are followed by one entry per DevNames entry,
            // which V3_OnSelectDevType decodes by subtracting 2.
            mActivity.SelectDialog(
                  "Program select...", Items, 1, new SelectDialog.OnSelectListener(){
                    @Override public void onSelect(int Index, String Item){synchronized(mWindow.mRenderLocker) {
                        V3_OnSelectDevType(FragTree, Frag, Index);
                  }}}, mActivity.SelectDialogOnCancelDummy);
        } else if ( JobType == iPrf ) {
            ArrayList<String> Items = new ArrayList<String>();
            Items.add("Upper (diagram)");
            Items.add("Lower (statistics)");
            mActivity.SelectDialog(
                  "Prefer view select...", Items, 1, new SelectDialog.OnSelectListener(){
                        @Override public void onSelect(int Index, String Item){synchronized(mWindow.mRenderLocker) {
                            V3_OnSelectPrfView(FragTree, Frag, Index);
                    }}}, mActivity.SelectDialogOnCancelDummy);
        } else if ( JobType == iSwap ) {
            // Exchanges this frag with its sibling by swapping the parent's two children.
            Frag.Super.SwapMinions();
            V3_OnFragLayoutChange();
        } else if ( JobType == iSpawn ) {
            // Splits the leaf into two children; an assigned device moves into the first child.
            Frag.SpawnMinions();
            V3_OnFragLayoutChange();
        } else if ( JobType == iDetach ) {
            // Removes this frag; the parent takes over the sibling's device and children.
            Frag.DetachFromSuper();
            V3_OnFragLayoutChange();
        }
    }

    /**
     * "Empty" maps the frag to -1 and "Data list" to -2, both applied at once; a device entry
     * instead opens a channel list.
     */
    private void V3_OnSelectDevType(final int FragTree, final LFrag Frag, int _DevType) {
        if ( _DevType == 0 ) {
            Frag.MapDevice(-1);
            V3_OnFragLayoutChange();
            return;
        }
        if ( _DevType == 1 ) {
            Frag.MapDevice(-2);
            V3_OnFragLayoutChange();
            return;
        }

        final int DevType = _DevType-2;
        int MaxNumChnls, numChnls;
        if(DevType==0)      { MaxNumChnls = Math.min(16, 8); numChnls = mView.mConf.mNumChns[0/*2EM*/]   ;
        } else if(DevType==1){ MaxNumChnls = Math.min(16, 8); numChnls = mView.mConf.mNumChns[1/*ROM*/]   ;
        } else              { MaxNumChnls = Math.min(16, 6); numChnls = mView.mConf.mNumChns[2/*A2P*/]   ;
        }
        ArrayList<String> Items = new ArrayList<String>();
        // Real channels come first, then "Virtual" entries fill up to the device maximum; for the
        // first device type with 3 channels the list is Channel 1..3 then Virtual 1..5, and
        // picking Virtual 2 gives index 4.
        for(int i=0; i<numChnls; i++){
            Items.add("Channel "+(i+1));
        }
        int VrtNumChnls = MaxNumChnls - numChnls;
        for(int i=0; i<VrtNumChnls; i++){
            Items.add("Virtual "+(i+1));
        }
        mActivity.SelectDialog(
                DevNames[DevType] + " channel...", Items, 1, new SelectDialog.OnSelectListener(){
                    @Override public void onSelect(int Index, String Item){synchronized(mWindow.mRenderLocker) {
                        V3_OnSelectDevChnl(FragTree, Frag, DevType, Index);
                    }}}, mActivity.SelectDialogOnCancelDummy);
    }
    /**
     * Turns a device type and channel index into an Idd: the second device type uses the index as
     * is, the others add BlueInfo.IddBaseEmg or BlueInfo.IddBasePul, so virtual channels continue
     * right after the real ones.
     */
    private void V3_OnSelectDevChnl(int FragTree, LFrag Frag, int DevType, int DevChnl) {
        int Idd;
        if( DevType == 0 ) {
            Idd = DevChnl + BlueInfo.IddBaseEmg;
        } else if ( DevType == 1 ) {
            Idd = DevChnl + 0;
        } else {
            Idd = DevChnl + BlueInfo.IddBasePul;
        }
        Frag.MapDevice(Idd);
        V3_OnFragLayoutChange();
    }
    private void V3_OnSelectPrfView(int FragTree, LFrag Frag, int PrfView) {
        Frag.PrfView = PrfView;
        V3_OnFragLayoutChange();
    }

    /**
     * Indices 0..2 are device types and ask for a channel, but only after a channel count has been
     * set; any other index (the "None" entry) clears the cell to -1 and saves.
     */
    private void V2_OnSelectDevType(final int P, final int IndexInPanel, final int DevType) {
        if(DevType>=0 && DevType<3) {
            if(mConf.mNumChns[DevType]<=0){
                AToast.Show("Set the channel count first.");
            }else {
                ArrayList<String> Items = new ArrayList<String>();
                for (int i = 0; i < mConf.mNumChns[DevType]; i++) {
                    Items.add("Channel " + (i + 1));
                }
                mActivity.SelectDialog(
                        DevNames[DevType] + " channel select...", Items, 1, new SelectDialog.OnSelectListener() {
                            @Override
                            public void onSelect(int Index, String Item) {synchronized (mWindow.mRenderLocker) {
                                V2_OnSelectDevChnl(P, IndexInPanel, DevType, Index);
                            }
                            }
                        }, mActivity.SelectDialogOnCancelDummy);
            }
        }else{
            mConf.mPanelMats[P][IndexInPanel] = -1;
            OnConfChange(true);
        }
    }
    /**
     * Uses the same Idd mapping as V3_OnSelectDevChnl, but stores the result in the version-2
     * panel matrix of mConf.
     */
    private void V2_OnSelectDevChnl(int P, int IndexInPanel, int DevType, int DevChnl){
        int Idd;
        if( DevType == 0 ) {
            Idd = DevChnl + BlueInfo.IddBaseEmg;
        } else if ( DevType == 1 ) {
            Idd = DevChnl + 0;
        } else {
            Idd = DevChnl + BlueInfo.IddBasePul;
        }
        mConf.mPanelMats[P][IndexInPanel] = Idd;
        OnConfChange(true);
    }

    /**
     * Drives drag scrolling of the cards through the view's shared scroll helper. A session starts
     * only when the finger goes down on the card group, a card or a layout button of this control,
     * and it is closed on up or cancel; returning false lets other scrollable views take the
     * touch.
     */
    @Override boolean OnTouch(SimpleTouch t){

        // Give opportunity to other scrollable views.
        if ( !mView.Scroll_IsAvail(this) ) { return false; }

        UiSet            UiRoot = mView.UiRoot;
        UiSet            UiDown = mView.UiDown;

        if ( t.IsDown() ) {
            if ( mView.Scroll_IsReady() ) {
                // Ready==true: already scroll performed!
            } else { // Ready == false: ready new touch-down scroll session.
                UiSet Group = UiRoot.FindFast(this, Cmd_CardGrp);
                if ( Group == null ) {
                } else {
                    // The upper bound covers the version-2 layout id range; version-3 ids at or
                    // above that bound do not start a scroll.
                    if ( UiDown != null && UiDown.Ctrl == this && ( UiDown.CtrlId==Cmd_CardGrp || ( UiDown.CtrlId>=Cmd_Card0 && UiDown.CtrlId<Cmd_Layout+mNumPanelCards*16 ) ) ) {
                        // The drag starts from the snapped position: CardScroll and the group
                        // offset are set from CardTarget, and the speed samples are filled with
                        // that position and the current time.
                        CardTargetBefore = CardTarget;
                        CardScroll      = CardTarget;
                        Group.ScrollY    = CardTarget * CardStep; Arrays.fill(ScrollRecentDatas,Group.ScrollY); Arrays.fill(ScrollRecentTimes,SystemClock.uptimeMillis() / 1000.0f);
                        mView.Scroll_Setup( this, t.X, t.Y, 0, 15 * mWindow.mUiScale, 0, Group.ScrollY, 0,2,
                                            AView.ScrollDirection.Vertical );
                        TLog.e("Scroll_Setup()");
                    }
                }
            }
        }else if( t.IsUp() || t.IsCancel() ) {
            if( t.IsCancel() ) { TLog.e("Scroll_Cancel()"); mView.Scroll_Cancel(); }
            else               { TLog.e("Scroll_Finish()"); mView.Scroll_Finish(); }
        }else { if ( t.IsMove() ) {
                mView.Scroll_Perform(t.X,t.Y);
            }
        }

        return true;
    }
    /**
     * Follows the drag while it is in progress and, on finish, chooses the whole-card stop
     * CardTarget. CardScroll tracks AbsY in card units; each Progress event shifts the newest
     * pixel position and time into the sample buffers.
     */
    @Override void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
        if( Ctrl!=this ){ super.OnScroll(Ctrl,MovX,MovY,AbsX,AbsY,State,Dir); return; }

        UiSet Group = mView.UiRoot.FindFast(this, Cmd_CardGrp);
        if ( Group == null ) {
        } else {
            final float UiScale=mWindow.mUiScale;
            float PixelsPerCard = CardStep;
            CardScroll = AbsY / PixelsPerCard;

            float NowSecs = SystemClock.uptimeMillis() / 1000.0f;
            if ( State == AView.ScrollState.Progress ) {
                int i;
                for ( i=1;i<ScrollNumRecents;i++ ) {
                    ScrollRecentDatas[i-1] = ScrollRecentDatas[i];
                    ScrollRecentTimes[i-1] = ScrollRecentTimes[i];
                }
                ScrollRecentDatas[ScrollNumRecents-1] = AbsY;
                ScrollRecentTimes[ScrollNumRecents-1] = NowSecs;
            }
            if ( State == AView.ScrollState.Finish ) {
                // Do snap...
                float DistSum = 0;
                float TimeSum = 0;
                for ( int i=1; i<ScrollNumRecents; i++ ) {
                    // Only sample pairs whose newer sample is within the last 0.10 s count, so a
                    // finger that paused before lifting gives a zero or small speed.
                    if ( NowSecs - ScrollRecentTimes[i] > 0.10f) continue;
                    float Dist = ScrollRecentDatas[i]-ScrollRecentDatas[i-1];
                    float Time = ScrollRecentTimes[i]-ScrollRecentTimes[i-1];
                    DistSum += Dist;
                    TimeSum += Time;
                }
                float ManualScroll = CardScroll -CardTargetBefore;
                // A fling is used only when the hand moved at least 0.75 cards since the drag
                // began, the recent movement is at least 5 scaled pixels and the sampled time is
                // positive, which also prevents dividing by zero below.
                boolean UseSpeed =
                        Math.abs(ManualScroll)   >= 0.75f*1.0f &&
                                Math.abs(DistSum)       >= 5.00f *UiScale &&
                                TimeSum              >= 0.0001f;

                // The extra push toward the direction of the last movement is half a card for a
                // slow release and a tenth of a card for a fling; for example CardScroll -2.3 with
                // a negative DistSum gives round(-2.8) = -3.
                float OverScrollAmount = (!UseSpeed)?(0.50f*1.0f):(0.10f*1.0f);
                float OverScroll       = (DistSum >= 0.0f)?(+OverScrollAmount):(-OverScrollAmount);
                if ( UseSpeed ) {
                    float ScrollSpdPerS = DistSum / TimeSum;
                    float ScrollSpdPerS1 = ScrollSpdPerS / PixelsPerCard;

                    // A fling projects the speed in cards per second 0.25 s ahead; at -8 cards/s
                    // from -2.3 that is round(-2.3 - 2.0 - 0.1) = -4.
                    CardTarget = (Math.round( CardScroll + ( ScrollSpdPerS1 * 0.250f/*seconds*/ ) + OverScroll ));
                    TLog.v("Scroll [Ovr]: SS="+(CardTarget)+", CS="+CardScroll+", SPD="+ScrollSpdPerS1+", OS="+OverScroll);
                } else {
                    CardTarget = (Math.round( CardScroll + OverScroll ));
                    TLog.v("Scroll [Man]: SS="+(CardTarget)+", CS="+CardScroll+", SPD="+"NONE"+", OS="+OverScroll);
                }

                int NumCardsVisible = NumCardsVisible();

                // Apply boundary check!
                CardTarget = -CardTarget;
                if ( CardTarget > mNumCards-NumCardsVisible ) CardTarget = mNumCards-NumCardsVisible;
                if ( CardTarget < 0 ) CardTarget = 0;
                CardTarget = -CardTarget;

                TLog.e("CardTarget="+CardTarget);
                // Saves the layout after the snap target is chosen; OnDraw then eases CardScroll
                // toward CardTarget.
                mView.SaveLayout(AIdex.mMode);
            }
        }
    }
    /**
     * Eight rows fit when the control is at least as tall as it is wide, four otherwise; the same
     * count is used for the clamps and for the row height in OnDraw.
     */
    private int NumCardsVisible(){
        final int NumCardsVisible;
        if ( mCtrlRect.height() >= mCtrlRect.width() ) {
            NumCardsVisible = 8;
        } else {
            NumCardsVisible = 4;
        }
        return NumCardsVisible;
    }

    /**
     * Re-applies the same clamp as OnScroll, so a target that was valid with 4 visible rows stays
     * in range after the count changes to 8, and makes the scroll bar fully visible again.
     */
    void OnChangeLayout(){
        int NumCardsVisible = NumCardsVisible();

        // Apply/Adjust boundary conditions
        CardTarget = -CardTarget;
        if ( CardTarget > mNumCards-NumCardsVisible ) CardTarget = mNumCards-NumCardsVisible;
        if ( CardTarget < 0 ) CardTarget = 0;
        CardTarget = -CardTarget;

        mScrollAlpha = 1;
    }


    private float mScrollAlpha = 1;
    /**
     * Gives the card with the last tapped command a highlight that fades out over 2 s: Alpha grows
     * from 0 to 255 over that time (1000 ms gives 127) and is passed to Utils.LerpColor together
     * with the two colours. When the 2 s are over, mSelectTime is set to 0, so later calls return
     * ColorDef at once.
     */
    private int SelectedColor(int ColorDef, int ColorEmp, int Cmd) {
        int ResultColor = ColorDef;

        if(mSelectTime!=0 && Cmd==mSelectCmd){
            long SelectDuration = 2000;
            long Elapsed = System.currentTimeMillis()-mSelectTime;
            if(Elapsed<SelectDuration) {
                int Alpha = (int) Elapsed * 255 / (int) SelectDuration;
				ResultColor = Utils.LerpColor(ColorEmp, ColorDef, Alpha) | 0xFF000000;
            }else{
                mSelectTime=0;
            }
        }

        return ResultColor;
    }

    /**
     * Idd -2 is the "Data list" mapping and gets a fixed label, other negative values use
     * NullName, and real Idds are named by AFragHead.GetDevNameEx.
     */
    static String GetDeviceName(AConfData Conf, int Idd, String NullName) {
        String DeviceName;
        if ( Idd == -2 ) {
            DeviceName = "데이터";
        } else if ( Idd < 0 ) {
            DeviceName = NullName;
        } else {
            DeviceName = AFragHead.GetDevNameEx(Conf, Idd, true, NullName, null);
        }
        return DeviceName;
    }

    /**
     * Node of the version-3 layout tree: a leaf holds a device mapping Idd (-1 empty, -2 data
     * list, otherwise a device channel) and a preferred view, while an inner node has exactly two
     * children in Frags and a parent link in Super (null for a pane root). Child 0 is left or top
     * and child 1 right or bottom when drawn, and the tree code of a node is its parent's code
     * shifted left once plus the child index.
     */
    static class LFrag {
        private static final int FillColorActive = Utils.Lighten(0xFFFF0000);
        LFrag       Super;
        LFrag[]     Frags;
        int         Idd;
        int         PrfView;
        /**
         * Cached label and the Idd and view it was built for; resetting these to -32767 marks the
         * label as stale so the next Draw rebuilds it.
         */
        private int         _BtnTextIdd = -32767;
        private int         _BtnTextPfV = -32767;
        private String      _BtnTextStr = "";

        LFrag(LFrag Super) {
            this.Super = Super;
            Frags = null;
            Idd = -1;
            PrfView = 0;
        }
        /**
         * Rebuilds a subtree from JSON written by Save. Children are read only when both child
         * keys are present; SpawnMinions first creates two children and clears a non-negative Idd,
         * and the parsed children then replace them, so a loaded inner node ends with Idd -1. A
         * missing child object or bad JSON throws to the caller.
         */
        LFrag(LFrag Super, JSONObject J) throws Exception {
            this.Super = Super;
            Idd = Utils.JsonGetI32(J, "Idd", -1);
            PrfView = Utils.JsonGetI32(J, "PrfView", 0);

            String[] MinionKeys = {"Frags[0]", "Frags[1]"};
            boolean HasMinions = true;
            for ( String MKey : MinionKeys ) {
                if ( J.isNull(MKey) ) { HasMinions = false; break; }
            }
            if ( HasMinions ) {
                SpawnMinions();

                for ( int i=0; i<2; i++ ) {
                    JSONObject JMinion = J.getJSONObject(MinionKeys[i]);
                    Frags[i] = new LFrag(this, JMinion);
                }
            }
        }
        /**
         * Writes Idd, PrfView and, for inner nodes, both children as nested objects under the same
         * keys the JSON constructor reads; returns false if any part fails, including a child.
         */
        boolean Save(JSONObject J) {
            try {
                Utils.JsonPut(J,"Idd",Idd);
                Utils.JsonPut(J,"PrfView",PrfView);

                if ( Frags != null ) {
                    String[] MinionKeys = {"Frags[0]", "Frags[1]"};
                    for ( int i=0; i<2; i++ ) {
                        JSONObject JMinion = new JSONObject();
                        if ( !Frags[i].Save(JMinion) ) return false;
                        Utils.JsonPut(J,MinionKeys[i],JMinion);
                    }
                }

                return true;
            } catch ( Exception e ) {}
            return false;
        }

        /**
         * Turns this node into an inner node with two empty children, replacing any existing
         * children; a mapped device moves to the first child so the split keeps it.
         */
        void SpawnMinions(){
            Frags = new LFrag[2];
            for ( int i=0;i<Frags.length;i++ ) { Frags[i] = new LFrag(this); }
            if ( Idd >= 0 ) {
                Frags[0].MapDevice(Idd);
                Idd = -1;
            }
        }
        boolean SwapMinions() {
            if ( Frags == null ) return false;
            LFrag Frag0 = Frags[0]; Frags[0] = Frags[1]; Frags[1] = Frag0;
            return true;
        }
        /**
         * Removes this node by folding its sibling into the parent: the parent takes the sibling's
         * Idd and children, all of the parent's old children lose their parent link, and the
         * copied children are relinked to the parent. Returns false for a pane root.
         */
        boolean DetachFromSuper() {
            if ( Super == null ) return false;

            LFrag   FDest   = Super;

            int     iThis   = ( FDest.Frags[0] == this ) ? 0:1;
            // The sibling index is the other of 0 and 1.
            int     iCopy   = (iThis+1)&0x1;
            LFrag   FCopy   = FDest.Frags[iCopy];

            // Unbind all minions
            for ( LFrag f : FDest.Frags ) f.Super = null;

            // Copy friends data to Super
            FDest.Idd = FCopy.Idd;
            FDest.Frags = FCopy.Frags;

            // Bind copied minions to Super
            if ( FDest.Frags != null ) for ( LFrag f : FDest.Frags ) f.Super = FDest;
            return true;
        }
        boolean SwapWithFriend() {
            return ( Super==null )?(false):( Super.SwapMinions() );
        }
        /**
         * A real device turns the node into a leaf by dropping its children; -1 and -2 change only
         * Idd and leave any children in place.
         */
        void MapDevice( int IddNew ) { // Unbind minions
            if ( IddNew >= 0 ) Frags = null;
            Idd = IddNew;
        }

        /**
         * Walks down from this pane root following the bits of the tree code that lie below its
         * three-bit pane prefix, most significant first. For code 22 (binary 10110), the bit
         * length is 5, so d runs 2 then 1, reading bit 1 = 1 then bit 0 = 0: child 1, then its
         * child 0.
         */
        LFrag FindFragInTree( int FragTree ) {
            int iLeftmostBit = Integer.numberOfLeadingZeros( FragTree );
            int nLeftmostBit = 32-iLeftmostBit;

            LFrag Current = this;
            for ( int d=nLeftmostBit-3; d>0; d-- ) {
                int iMinion = (FragTree>>>(d-1))&1;
                Current = Current.Frags[iMinion];
            }
            return Current;
        }
        /**
         * Clears the label cache of this node and, when Recursive is set, of its whole subtree.
         */
        void InvalidateButtonText(boolean Recursive) {
            _BtnTextIdd = -32767;
            _BtnTextPfV = -32767;
            if ( Recursive && Frags != null ) for ( LFrag frag : Frags ) { frag.InvalidateButtonText(true); }
        }

        /**
         * Draws this subtree in the given rectangle. A leaf draws one button with its id
         * (Cmd_Layout + FragTree) added to the group once; an inner node halves the rectangle
         * along its longer side, leaving Gap between the halves, and passes the child codes
         * FragTree*2 and FragTree*2+1.
         */
        void Draw( Canvas c, Paint p, int l, int t, int r, int b, int Gap, int FragTree, // Render Frag
                   ABodyMgmtConf BodyConf, UiSet Grp, UiSet UiDown){
            if( Frags == null ){ // Leaf Frag
                // The label is rebuilt only when the Idd or preferred view changed since the last
                // build; the leading triangle points up for view 0 and down otherwise.
                if ( _BtnTextIdd != Idd || _BtnTextPfV != PrfView ) { _BtnTextIdd = Idd; _BtnTextPfV = PrfView;
                    CharSequence BtnPfVGlyph = ( PrfView == 0 ) ? ("\u25B2") : ("\u25BC");
                    _BtnTextStr = BtnPfVGlyph + GetDeviceName(BodyConf.mConf, _BtnTextIdd, "-");
                }
                int Cmd = FragTree+Cmd_Layout;
                // Button rects are stored without scroll and the draw position adds ScrollY, so
                // the group applies the scroll offset to hit testing.
                if(Grp.FindFast(BodyConf,Cmd)==null) { Grp.Add(new RectF(l, t, r, b), BodyConf, Cmd); }

                int FillColor = BodyConf.SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd), TextColor;
				TextColor = ACtrlUtil.ButtonTextColor;
                ACtrlUtil.Button(c,p, l,t+Grp.ScrollY,r,b+Grp.ScrollY, _BtnTextStr, Ctrl_IsUi(UiDown, BodyConf,Cmd,true)? 1.0f : 0.0f, FillColor, ACtrlUtil.ButtonShadowColor,TextColor);
            } else if ( (r-l)>=(b-t) ) { // Wide => Left|Right
                int m = l + Utils.StepWithGap((r - l), Gap, 1, 2, false);
                Frags[0].Draw(c, p, l, t, m-Gap, b, Gap, (FragTree<<1)+0, BodyConf, Grp, UiDown);
                Frags[1].Draw(c, p, m, t, r, b, Gap, (FragTree<<1)+1, BodyConf, Grp, UiDown);
            } else { // Tall => Upper/Lower
                int m = t + Utils.StepWithGap((b - t), Gap, 1, 2, false);
                Frags[0].Draw(c, p, l, t, r, m-Gap, Gap, (FragTree<<1)+0, BodyConf, Grp, UiDown);
                Frags[1].Draw(c, p, l, m, r, b, Gap, (FragTree<<1)+1, BodyConf, Grp, UiDown);
            }
        }
    }
    /**
     * The three bits under the highest set bit give the pane: codes 4, 5 and 6 are the roots of
     * panes 0..2, and for 22 (binary 10110) they are 101, and 101 & 3 = 1.
     */
    private LFrag LV3_FindFragInTree(int FragTree) {
        final int iLeftmost = Integer.numberOfLeadingZeros(FragTree);
        final int nLeftmost = 32-iLeftmost;
        final int iPane = FragTree>>>(nLeftmost-3)&3;
        return mLV3Frags[iPane].FindFragInTree(FragTree);
    }
    /**
     * Builds one empty root per pane and shares the array with mConf; non-IdexBuild screens start
     * each pane mapped to Idd 0.
     */
    private void LV3_Reset() {
        mLV3Frags = new LFrag[AIdex.NumPanes];
        for (int iPane = 0; iPane < AIdex.NumPanes; iPane++) {
            mLV3Frags[iPane] = new LFrag(null);
        }
        mConf.mLV3Frags = mLV3Frags;

        if ( !Config.IdexBuild ) {
            for ( int iPane = 0; iPane < AIdex.NumPanes; iPane++ ) {
                LFrag F = mLV3Frags[iPane];
                F.Idd = 0;
            }
        }
    }
    /**
     * Non-IdexBuild screens always start from a reset tree. Otherwise the three pane trees are
     * read from the layout file, and any failure such as a missing file, bad JSON or a missing
     * pane key is logged and replaced by a reset tree.
     */
    private void LV3_Load() {
        if ( !Config.IdexBuild ) { LV3_Reset(); return; }
        try {
            String JStr = Utils.ReadString(mLV3FragLayoutFile);
            JSONObject JRoot = new JSONObject(JStr);
            mLV3Frags = new LFrag[3];
            for ( int iPane=0; iPane<3; iPane++ ) {
                String PaneFragName = "PaneFrags[" + iPane + "]";
                JSONObject J = JRoot.getJSONObject(PaneFragName);
                mLV3Frags[iPane] = new LFrag(null, J);
            }
            mConf.mLV3Frags = mLV3Frags;
        } catch ( Exception e ) { TLog.logException(e); LV3_Reset(); }
    }
    /**
     * Writes all three pane trees as one JSON object keyed by pane; if writing fails the file is
     * deleted, so the next load falls back to a reset tree instead of reading a partly written
     * file.
     */
    private boolean LV3_Save() {
        try {
            JSONObject JRoot = new JSONObject();
            for ( int iPane=0; iPane<3; iPane++ ) {
                JSONObject J = new JSONObject();
                mLV3Frags[iPane].Save(J);
                String PaneFragName = "PaneFrags[" + iPane + "]";
                JRoot.put(PaneFragName, J);
            }
            Utils.WriteString( mLV3FragLayoutFile, JRoot.toString(1) );
            return true;
        } catch (Exception e) {
            mLV3FragLayoutFile.delete();
            return false;
        }
    }
    /**
     * Lays out the rows from the control height and visible-row count, eases the scroll toward the
     * snap target, then draws the visible cards, the layout editor and a fading scroll bar. For an
     * 820 px tall, 500 px wide control with 8 rows: margin 10, StepH (820-10)/8 = 101, PrsvH 10,
     * ItemH 91, contentH 798, and content starts 11 px below the top.
     */
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        final Rect rc = mCtrlRectOut; final int rcW = rc.width(), rcH = rc.height();

        final int margin = Math.round(Math.min(rcW,rcH)*0.02f);
        final int contentW = rcW-margin*2;
        final int contentL= rc.left+margin;
        final int contentR= contentL+contentW;

        final int NumCardsVisible = NumCardsVisible();
        final int StepH = (rcH-margin)/NumCardsVisible;
        final int PrsvH = Math.max(2, Math.round(StepH * 0.1f));
        final int ItemH = StepH - PrsvH;
        // Leaves one PrsvH gap out of the total so the last row has no gap below it; the clip
        // region reuses that reserve so cards moving out stay visible a little past the edge.
        final int contentH = StepH*NumCardsVisible - PrsvH; // move-out reservation region.
        final int contentT = rc.top+(rcH-contentH)/2, contentB = contentT + contentH;

        UiSet Grp = UiRoot.FindFast(this, Cmd_CardGrp);
        // The card group rect is created once and holds the card buttons and layout cells, which
        // OnTouch and OnScroll look up by Cmd_CardGrp.
        if ( Grp == null ) { Grp = UiRoot.Add(new RectF(contentL, contentT, contentR, contentB), this, Cmd_CardGrp); }

        // Outside a drag, each frame moves CardScroll 15% of the way to CardTarget and snaps it
        // once the gap is below 0.01 card.
        if ( !mView.Scroll_IsDoing() ) { float Delta = CardTarget - CardScroll; if ( Math.abs(Delta) < 0.01f ) { CardScroll = CardTarget; } else { CardScroll += 0.15f * Delta; } } // ADJUSTMENT STEP.
        CardStep = StepH;
        Grp.ScrollY      = CardScroll * CardStep;

        String[] Descs= Config.IdexBuild ? CfgDescs : PriCfgDescs;
        int DownId = ( UiDown == null || UiDown.Ctrl != this )?(-1):(UiDown.CtrlId);
        int FillColorActive = Utils.Lighten(0xFFFF0000);

        c.save( Canvas.CLIP_SAVE_FLAG ); c.clipRect( rc.left, Math.max(rc.top, contentT-PrsvH), rc.right, Math.min(contentB+PrsvH,rc.bottom) );

        // Text is at most a twentieth of the content width and at most 80% of a row's height.
        final float TextS=Math.min(contentW/(float) 20,ItemH*0.80f);
        p.setTextSize(TextS);

        // The shared maximum button text size is swapped for the UI value here and restored after
        // drawing, since other controls read the same static field.
        float OldMaxTextS = ACtrlUtil.mButtonMaxTextSize; ACtrlUtil.mButtonMaxTextSize = ACtrlUtil.UiButtonMaxTextSize;
        for( int i=0, l=contentL; i<mNumCards; i++ ){
            final int t = contentT+i*StepH;
            final int b = t+ItemH;
            int Cmd = Cmd_Card0+i;
                     // Buttons are registered only for setting rows; rows at or past Cmd_Layout
                     // reserve space for the layout editor and never get a card button.
                     if ( Cmd < Cmd_Layout &&
                     Grp.FindFast(this, Cmd) == null ) {
                Grp.Add(new RectF(l, t, contentR, b), this, Cmd);
            }
            int ct = (int)(t+Grp.ScrollY); int cb=(int)(b+Grp.ScrollY);
            // Rows lying entirely outside the content band after scrolling are skipped, but their
            // buttons stay registered.
            if ( ct >= contentB || cb <= contentT ) continue;
            if( Cmd < Cmd_Layout ) {
                int FillColor = SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
                ACtrlUtil.Button(c, p, l, ct, contentR, cb, null, Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f, FillColor, ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
                p.setColor(Color.BLACK);

                // The label is centred in the left 70% of the card and the value in the remaining
                // 30%.
                int spl = Math.round(l + (contentR - l) * 0.7f);
                Utils.DrawTextSingle(c, (l + spl) * 0.5f, (ct + cb) * 0.5f, Gravity.CENTER, Descs[i], p);

                String ValStr;
                if ( !Config.IdexBuild ) {
                    switch(Cmd){
                        case Cmd_PriSnd: ValStr = PriSndStrs[mConf.mPriSnd]; break;
                        case Cmd_PriMod: ValStr = PriModStrs[mConf.mPriMod]; break;
                        // mPriNch holds 1 or 2, so one is subtracted to index PriNchStrs.
                        case Cmd_PriNch: ValStr = PriNchStrs[mConf.mPriNch-1]; break;
                        default: ValStr = ("Touch"); break;
                    }
                }else{
                    switch(Cmd){
                        case Cmd_ExerThresHiExcBegNoti:
                        case Cmd_ExerThresHiExcEndNoti:
                        case Cmd_ExerThresLoExcBegNoti:
                        case Cmd_ExerThresLoExcEndNoti:
                        { int iNoti = Cmd-Cmd_ExerThresHiExcBegNoti; ValStr = NotiNames[mConf.mNotiVals[iNoti]]; } break;
                        case Cmd_Import:                        ValStr = ("Touch"); break;
                        case Cmd_NumEmg:
                        case Cmd_NumMon:
                        case Cmd_NumPux:
                        { int iDev = Cmd-Cmd_NumEmg; ValStr = DevNumStrs[mConf.mNumChns[iDev]]; } break;
                        case Cmd_EmgRmsExScale: if ( !uEmgRmsExScale.Check(AConfData.mEmgRmsExScale) ) { uEmgRmsExScale.Text(String.valueOf(AConfData.mEmgRmsExScale)); } ValStr = uEmgRmsExScale.Text();	break;
                        case Cmd_EmgRmsWinSize: if ( !uEmgRmsWinSize.Check(AConfData.mEmgRmsWinSize) ) { uEmgRmsWinSize.Text(String.valueOf(AConfData.mEmgRmsWinSize)); } ValStr = uEmgRmsWinSize.Text();		break;
                        case Cmd_EmgMvicForeSecs: ValStr = EmgSecStrs[AConfData.mEmgMvicForeSecs];	break;
                        case Cmd_EmgMvicBackSecs: ValStr = EmgSecStrs[AConfData.mEmgMvicBackSecs];	break;
                        case Cmd_EmgMvicBodySecs: ValStr = EmgSecStrs[AConfData.mEmgMvicBodySecs];	break;
                        case Cmd_LReset: ValStr = ("Touch"); break;
                        default:                                ValStr = ("Touch"); break;
                    }
                }
                if ( ValStr != null ) Utils.DrawTextSingle(c, (spl + contentR) * 0.5f, (ct + cb) * 0.5f, Gravity.CENTER, ValStr, p);
            }
        }
        if ( HasLayout ) {
            if ( mLayoutVer == 3 ) {
                long NowMs = System.currentTimeMillis();

                // The layout area starts at row 14 and spans three rows, the space kept free by
                // mNumCards = 17.
                int LayT = contentT   + StepH * ( 14           );
                int LayH =              StepH * (  3           ) - PrsvH;
                int LayB = LayT + LayH;

                int RegularPanW = ( ( contentR - contentL + PrsvH ) / mNumPanelCards ) - PrsvH;

                {
                    int CellGap = Math.min( Math.round(LayH * 0.05f), Math.round(RegularPanW * 0.05f) );
                    for (int Pane = 0, PanL = contentL, PanR;
                         Pane < mNumPanelCards;
                         Pane++, PanL = PanR + PrsvH) {
                        // Divides the content width into mNumPanelCards panes with a PrsvH gap
                        // between them, each pane ending at the next step boundary minus the gap.
                        PanR = contentL + Utils.StepWithGap(contentR - contentL, PrsvH, Pane + 1, mNumPanelCards, false) - PrsvH;

                        // Each pane root gets tree code Pane+4, giving codes 4, 5 and 6 that
                        // LV3_FindFragInTree maps back to the pane.
                        mLV3Frags[Pane].Draw(c, p, PanL, LayT, PanR, LayB, CellGap, Pane + 4, this, Grp, UiDown);
                    }
                }
            } else if ( mLayoutVer == 2 ) {
                // Draw layout visual!
                long NowMs = System.currentTimeMillis();

                int LayT = contentT   + StepH * ( 14           );
                int LayH =              StepH * (  3           ) - PrsvH;
                int LayB = LayT + LayH;

                int RegularPanW = ( ( contentR - contentL + PrsvH ) / mNumPanelCards ) - PrsvH;

                for (int P = 0, PanL = contentL, PanR; P < mNumPanelCards; P++, PanL = PanR + PrsvH) {
                    PanR = contentL + Utils.StepWithGap(contentR - contentL, PrsvH, P + 1, mNumPanelCards, false) - PrsvH;
                    // A panel of capacity Cap shows a Cap by Cap grid, with cell index Row*Cap+Col
                    // inside the 16 slots of the panel row.
                    int Cap = mConf.mPanelCaps[P];
                    int panelDev = mConf.mPanelDevs[P];

                    int CellGap = Math.min( Math.round(LayH * 0.05f), Math.round(RegularPanW * 0.05f) );
                    for (int Row = 0, t = LayT, b; Row < Cap; Row++, t = b + CellGap) {
                        b = LayT + Utils.StepWithGap(LayH, CellGap, Row + 1, Cap, false) - CellGap;
                        for (int Col = 0, l = PanL, r; Col < Cap; Col++, l = r + CellGap) {
                            r = PanL + Utils.StepWithGap(PanR - PanL, CellGap, Col + 1, Cap, false) - CellGap;
                            int iCh = Row*Cap+Col;

                            int Cmd = Cmd_Layout +P*16 +iCh;
                            // Create button if it's None before!
                            if ( Grp.FindFast(this,Cmd) == null ) { Grp.Add( new RectF(l,t,r,b), this,Cmd ); }

                            int Idd = mConf.mPanelMats[P][iCh];

                            // The label is rebuilt only when the cell's Idd changed since the last
                            // frame; a real Idd is shown as its device name and a 1-based index.
                            if ( _IddMats[P][iCh] != Idd ) { _IddMats[P][iCh] = Idd;
                                String DevStr;
                                if ( Idd < 0 ) {
                                    DevStr = "-";
                                } else {
                                    int DClass  = ADocx.IddClassToDvt(BlueInfo.IddClass(Idd));
                                    int DIndex  = BlueInfo.IddIndex(Idd);

                                    DevStr = DevNames[DClass]+" "+(DIndex+1);
                                }
                                _StrMats[P][iCh] = DevStr;
                            }

                            int FillColor = SelectedColor(ACtrlUtil.ButtonFlatColor, FillColorActive, Cmd);
                            int TextColor;
                            // Cells flagged in mPanelCons blink red, 250 ms red and 250 ms normal.
                            if( mConf.mPanelCons[P][iCh]!=0 ){ // Channel conflict (visual)
                                if( (int)(NowMs%500)<250 ){TextColor=0xFFFF0000;}else{TextColor=ACtrlUtil.ButtonTextColor;}
                            }else{
                                TextColor = ACtrlUtil.ButtonTextColor;
                            }
                            ACtrlUtil.Button(c, p, l, t + Grp.ScrollY, r, b + Grp.ScrollY, _StrMats[P][iCh], Ctrl_IsUi(UiDown, this, Cmd, true) ? 1.0f : 0.0f, FillColor, ACtrlUtil.ButtonShadowColor, TextColor);
                        }
                    }
                }
            }
        }

        ACtrlUtil.mButtonMaxTextSize = OldMaxTextS;

        c.restore();

        // The scroll bar is drawn while the fading alpha from the scroll helper is above zero; it
        // gets -CardScroll because positions are stored as negative card counts.
        mScrollAlpha = mView.Scroll_AnimateAlpha( this, mScrollAlpha );
        if ( mScrollAlpha > 0 ) {
            int b			= contentB;
            int t			= contentT;
            int r			= contentR;
            int l			= r-Math.max(2,Math.round(contentW*0.02f));

            final float UpdAlpha = Utils.AddTransition( Utils.Transition.DECELERATE, Math.min(1,mScrollAlpha) );
            ACtrlUtil.VScrollBar_Draw( c, p, l,t,r,b, mNumCards, NumCardsVisible, -CardScroll,UpdAlpha );
        }
    }
}
