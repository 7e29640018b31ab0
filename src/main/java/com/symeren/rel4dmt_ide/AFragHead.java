/*
 * Fragment header bar with an optional device-state badge on the left, an optional dropdown button
 * on the right and a title between them. Layout creates these children once and resizes them on
 * later passes. A badge tap toggles the hardware connection; a title or button tap, or a finished
 * swipe, is routed to the enclosing gask or fragment. Each draw recolours the badge and rebuilds
 * the title text only when one of its cached inputs (TT_ fields, device name) has changed.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

class AFragHead extends ACtrl {
    /**
     * This form keeps fragment control on, so the title is a tappable button and swipes are
     * tracked.
     */
    AFragHead(MainActivity Activity, int CtrlId, String Text, boolean NoDevice) {
        super(Activity, CtrlId);
        mNoDevice = NoDevice;
        mNoFragCtrl = false;
        mCtrlText = Text;
    }

    /**
     * With NoFragCtrl true, the title becomes a plain label and the button, title taps and swipe
     * handling are all skipped.
     */
    AFragHead(MainActivity Activity, int CtrlId, String Text, boolean NoDevice, boolean NoFragCtrl) {
        super(Activity, CtrlId);
        mNoDevice = NoDevice;
        mNoFragCtrl = NoFragCtrl;
        mCtrlText = Text;
    }
    @Override boolean OnLayoutBegin(boolean FirstLayout) {
        if (super.OnLayoutBegin(FirstLayout)) {
            // Children are only built and placed when FirstLayout is false; a first pass that the
            // parent accepts still returns true.
            if (!FirstLayout) {
                int _cw = mCtrlRect.width(), _ch = mCtrlRect.height();
                // The margin is 1% of the shorter side, but at least 1 px: a 1000x300 rect gives
                // 3, leaving a 994x294 content area.
                int cm = Math.max(1, Math.round(Math.min(_cw, _ch) * 0.01f));
                //offset margins
                int cw = _cw - cm * 2, ch = _ch - cm * 2;
                int cl = cm, cr = cl + cw, ct = cm, cb = ct + ch;
                int TitleL = cl, TitleR = cr, TitleT = ct, TitleB = cb;
                float TitleTextSize = ACtrlUtil.UiButtonMaxTextSize;
                if (!mNoDevice) {
                    float DevTextSize = Math.min(cw * 0.05f, ch * 0.5f);
                    // The badge is a square whose side equals the content height, and the title
                    // starts one margin to its right.
                    int DevNameL = TitleL, DevNameR = DevNameL + ch;
                    TitleL = DevNameR + cm;
                    // The badge is created and attached only once; later passes only update its
                    // rectangle and text size.
                    if (mDevState == null) {
                        mDevState = new ADevState(mActivity, DevNameL, ct, DevNameR, cb);
                        Ctrl_AttachChild(mDevState);
                    }
                    mDevState.Ctrl_SetTextAttr(true, /*Bold*/false, DevTextSize);
                    mDevState.mCtrlRect.set(DevNameL, ct, DevNameR, cb);
                }
                //adjustButtonR
                if (!mNoFragCtrl) {
                    // Only the Idex build gets the dropdown button, a square of side ch on the
                    // right edge; the title's right edge moves left past it by one margin.
                    if (Config.IdexBuild) {
                        float ButtonTextSize = Math.min(cw * 0.05f, ch * 0.5f);
                        int ButtonSize = ch;
                        int ButtonL = TitleR - ButtonSize, ButtonT = ct;
                        int ButtonR = ButtonL + ButtonSize, ButtonB = ButtonT + ButtonSize;
                        TitleR = ButtonL - cm;
                        if (mButton == null) {
                            mButton = new AButton(mActivity, -1, "▼",
                                ButtonL, ButtonT, ButtonR, ButtonB);
                            Ctrl_AttachChild(mButton);
                        }
                        mButton.Ctrl_SetTextAttr(true, /*Bold*/true, ButtonTextSize);
                        mButton.mCtrlRect.set(ButtonL, ButtonT, ButtonR, ButtonB);
                    }
                }
                //assign
                if (mTitle == null) {
                    // The title type is fixed at creation: an ALabel when NoFragCtrl, otherwise an
                    // AButton whose taps OnCommand handles.
                    if (mNoFragCtrl) {
                        mTitle = new ALabel(mActivity, -1, mCtrlText,
                            TitleL, TitleT, TitleR, TitleB);
                    } else {
                        mTitle = new AButton(mActivity, -1, mCtrlText,
                            TitleL, TitleT, TitleR, TitleB);
                    }
                    Ctrl_AttachChild(mTitle);
                }
                mTitle.Ctrl_SetTextAttr(true, /*Bold*/true, TitleTextSize);
                mTitle.mCtrlRect.set(TitleL, TitleT, TitleR, TitleB);
            } //updt
            return true;
        }
        return false;
    }
    @Override void OnCreate(boolean FirstCreate) {
    }
    @Override boolean OnCommand(Object Ctrl, int CtrlId) {
        if (!mNoDevice) {
            // A badge tap ignores a negative IDD. It shows a toast when GetDevName gives no name
            // (for example an index beyond the configured channels) and ignores taps while a
            // connection is in progress. Otherwise it toggles connect or disconnect on the
            // hardware IDD.
            if (Ctrl==mDevState) do { //mDevState connect/disconnect
                if (IDD<0) return true;
                if (GetDevName(IDD, false, null)==null) {
                    AToast.Show("Virtual channel.");
                    return true;
                }
                int IddHardware = BlueInfo.GetHardwareIdd(IDD);
                BlueInfo B = mActivity.BT_GetInfo(IddHardware);
                if (B.InProgress) return true;
                if (!B.Connected) {
                    mActivity.mExecutor.Dev_Connect(IddHardware);
                } else {
                    mActivity.mExecutor.Dev_Disconnect(IddHardware);
                }
                return true;
            } while (false);
        }
        if (!mNoFragCtrl) {
            // A title tap sends 1 and a button tap sends 0 to the gask holding this header in an
            // Idex root. The tap is consumed even when no gask is found.
            if (Ctrl==mTitle || Ctrl==mButton) {
                ACtrl Root = Ctrl_GetRoot();
                if (Root instanceof AViewIdex) {
                    AView View = (AView)Root;
                    AViewIdex Idex = (AViewIdex)View;
                    AIdexGask Gask = AIdexGask.FindGaskWithFragPart(
                        Idex.mBody.mGasks, 1, this);
                    if (null!=Gask)
                        Gask.OnCommand(Gask, Ctrl!=mButton ? 1 : 0); //0/1
                }
                return true;
            }
        }
        return super.OnCommand(Ctrl, CtrlId);
    }
    @Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        if (mNoFragCtrl) return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        // Thresholds scale with the shorter window side: at 1000 px, a 10 px move starts a drag
        // and 100 px along its axis makes it pass.
        int MinSide = Math.min(ww, wh);
        float DetectW = (float)(MinSide) * 0.01f;
        float HorzPassW = (float)(MinSide) * 0.1f, VertPassH = (float)(MinSide) * 0.1f;
        // Up and Cancel always clear the drag state and return false; only an Up after a passing
        // drag triggers an action.
        if (Evt==ACtrl.CmdDragEvent.Up ||
            Evt==ACtrl.CmdDragEvent.Cancel) {
            if (mDragOn && mDragPass) if (Evt==ACtrl.CmdDragEvent.Up) {
                AFrag Frag = (AFrag)mCtrlParent;
                // In the Idex build, a vertical swipe in IdexMode asks the parent gask for work 6.
                // Any other swipe takes the horizontal path: work 5 in IdexMode, otherwise a page
                // switch.
                if (Config.IdexBuild && !mDragHorz) {
                    //vert
                    if (ADocx.IdexMode) { //idex page to maximize mli
                        if (Frag.mCtrlParent instanceof AIdexGask) {
                            ((AIdexGask)Frag.mCtrlParent).OnSelectWork(6);
                        }
                    }
                } else {
                    //horz
                    if (ADocx.IdexMode) { //idex page switch
                        if (Frag.mCtrlParent instanceof AIdexGask) {
                            ((AIdexGask)Frag.mCtrlParent).OnSelectWork(5);
                        }
                    } else { //work
                        Frag.SwitchPage();
                    }
                }
            }
            mDragOn = false; //just reset it
            mDragPass = false; mDragMov.set(0, 0);
            return false;
        } //!Up !Cancel
        if (Evt==ACtrl.CmdDragEvent.Move) {
            //calculateDelXY
            int DelX = DragEnd.x - DragBeg.x, DelY = DragEnd.y - DragBeg.y;
            int AbsX = Math.abs(DelX), AbsY = Math.abs(DelY);
            // The axis is fixed once, on first detection; ties go horizontal because AbsX<AbsY is
            // false. Only this detecting event returns true, after showing a hint toast.
            if (!mDragOn && (AbsX>=DetectW || AbsY>=DetectW)) {
                mDragOn = true;
                mDragHorz = !(AbsX<AbsY); //Horz.........
                String Msg;
                if (!Config.IdexBuild) {
                    Msg = "Swipe: View switch";
                } else if (mDragHorz) {
                    Msg = "Swipe horizontal: View switch";
                } else {
                    Msg = "Swipe vertical: View maximize/restore";
                }
                AToast.Show(Msg); return true;
            }
            if (mDragOn) {
                // The movement is clamped to the chosen axis, and the drag passes once its
                // distance along that axis reaches 10% of the shorter side.
                mDragMov.set(DelX, DelY);
                if (mDragHorz) { mDragMov.y = 0;
                    mDragPass = !(Math.abs(mDragMov.x)<HorzPassW); //Horz......
                } else { mDragMov.x = 0;
                    mDragPass = !(Math.abs(mDragMov.y)<VertPassH); //Vert......
                }
            }
        } //Move
        return false;
    }

    /**
     * A negative IDD means no device; GetDevNameEx then returns the caller's null name.
     */
    int IDD = -1;
    final Point mDragMov = new Point();
    /**
     * These fields cache the inputs of the last title build. TT_FragClass starts null and a
     * fragment class is never null, so the first draw always rebuilds the title.
     */
    private int TT_IDD = -32767,
        TT_FPG = -32767, TT_RecPartSpec = -32767, TT_EmgTestMode = -32767,
        TT_EmgAnalMode = -32767, TT_Pu2TestMode = -32767, TT_Pu2ExerMode = -32767;
    private Class<? extends AFrag> TT_FragClass = null;
    /**
     * Because -2 matches no IDD, including the default -1, the first draw of a device header
     * always computes the name.
     */
    private int DevName_IDD = -2, DevName_PuxType = 0; private String DevNameString = "";
    /**
     * This returns NullName when there is no parent fragment, document or AppConf. In Exer mode it
     * forces the prefix "PUL" for a Pu1Exer document and "A2P" for any other.
     */
    String GetDevName(int IDD, boolean PassVirtual, String NullName) {
        AFrag F = (AFrag)mCtrlParent;
        if (F!=null) if (F.mDoc!=null) {
            if (F.mDoc.AppConf!=null) {
                String PredefinedDvtName = null;
                if (AIdex.IsMode(AIdex.Exer)) {
                    PredefinedDvtName = ((!(F!=null && F.mDoc instanceof Pu1Exer)) ? "A2P" : "PUL");
                }
                return GetDevNameEx(F.mDoc.AppConf, IDD, PassVirtual, NullName, PredefinedDvtName);
            }
        }
        return NullName;
    }
    static String GetDevNameEx(
        AConfData Conf, int IDD, boolean PassVirtual, String NullName,
        String ForceDvtName
    ) {
        if (IDD<0) return NullName;
        // The IDD splits into class C and index D. Class 0 uses entry 1 of the channel counts and
        // ModTypeNames, class 1 uses entry 0, and classes 2 and 3 use count 2 with a PUL or A2P
        // prefix. Any other class returns NullName.
        int C = BlueInfo.IddClass(IDD), D = BlueInfo.IddIndex(IDD);
        switch (C) {
            case 0: {
                int NumChns = Conf.mNumChns[1];
                String DvtName = (null!=ForceDvtName ?
                    ForceDvtName :
                    AIdex.ModTypeNames[1]);
                // Real channels are numbered from 1, so D=2 gives "-03". Past the count,
                // PassVirtual renumbers from the count with a <V> mark: 4 channels and D=5 give
                // "-02<V>". Without PassVirtual it returns NullName.
                if (D<NumChns) {
                    return String.format("%s-%02d", DvtName, D+1);
                } else if (PassVirtual) {
                    return String.format("%s-%02d<V>", DvtName, (D-NumChns)+1); //<V>
                } else break;
            }
            case 1: {
                int NumChns = Conf.mNumChns[0];
                String DvtName = (null!=ForceDvtName ?
                    ForceDvtName :
                    AIdex.ModTypeNames[0]);
                if (D<NumChns) {
                    return String.format("%s-%02d", DvtName, D+1);
                } else if (PassVirtual) {
                    return String.format("%s-%02d<V>", DvtName, (D-NumChns)+1); //<V>
                } else break;
            }
            case 2: case 3:
                int NumChns = Conf.mNumChns[2];
                String DvtName;
                if (null!=ForceDvtName) {
                    DvtName = ForceDvtName;
                } else if (AIdex.IsPuxTypePul(D)) {
                    DvtName = "PUL";
                } else {
                    DvtName = "A2P";
                }
                if (D<NumChns) {
                    return String.format("%s-%02d", DvtName, D+1);
                } else if (PassVirtual) {
                    return String.format("%s-%02d<V>", DvtName, (D-NumChns)+1); //<V>
                } else break;
        }
        return NullName;
    }
    @Override void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        // PuxType is -1 for non-Pux IDDs, 1 for PUL indexes and 0 otherwise. A change in it or in
        // IDD recomputes the device name, with virtual channels allowed and "NUL" as the fallback.
        int PuxType = (!BlueInfo.IsPux(IDD) ? -1 : ((AIdex.IsPuxTypePul(BlueInfo.IddIndex(IDD))) ? 1 : 0));
        boolean DevNameNew = false;
        if (!mNoDevice) if (DevName_IDD!=IDD || DevName_PuxType!=PuxType) {
            DevName_IDD = IDD; DevName_PuxType = PuxType; DevNameNew = true;
            DevNameString = GetDevName(DevName_IDD, /*PassVirtual*/true,
                /*NullName*/"NUL");
        }
        if (!mNoDevice && mDevState!=null) {
            //drawDevState
            BlueInfo B = mActivity.BT_GetInfo(BlueInfo.GetHardwareIdd(IDD));
            Base_Dev Dev = mActivity.mExecutor.Dev_FromIdd(IDD);
            int StaIndex, DevColor;
            // The badge is green (2) when connected but not running, and a missing Dev counts as
            // not running. It is yellow (4) when running with no data for at least 1500 ms, blue
            // (3) when data is recent, red (1) while connecting, and gray (0) otherwise.
            if (B.Connected) {
                boolean Running = false; long RecentMs = 0;
                if (Dev!=null) {
                    Running = Dev.mRunning;
                    RecentMs = Dev.RecentDataMs;
                }
                if (!Running) {
                    StaIndex=2; DevColor=0xff3cb878; //green
                } else if (System.currentTimeMillis()-RecentMs>=1500) {
                    StaIndex=4; DevColor=0xffffba00; //yellow
                } else { //conn
                    StaIndex=3; DevColor=0xff00bff3; //blue
                }
            } else if (B.InProgress) { //conn
                StaIndex=1; DevColor=0xffff0000; //red
            } else { //norm
                StaIndex=0; DevColor=0xffcccccc; //gray
            }
            mDevState.StaIndex = StaIndex;
            mDevState.mCtrlBgColor = DevColor;
        }
        AFrag Frag = (AFrag)mCtrlParent;
        int _RecPartSpec = ((Frag.mRec!=null) ? Frag.mRec.mPartSpec : 0),
            _EmgTestMode = (Frag.mRec==null ? -1 :
                Frag.mRec.GetXpInt("EmgTestMode", -1)),
            _Pu2TestMode = 0, _Pu2ExerMode = -1;
        // The exer mode comes from the fragment class (Pu1Exer 2, Exe1 0, Exe2 1). The test mode
        // is -1 except for AFragPu2Test, where it is 1 for PUL indexes and 0 otherwise.
        _Pu2ExerMode = ((Frag instanceof AFragPu1Exer) ? 2
                : (Frag instanceof AFragPu2Exe1) ? 0
                : (Frag instanceof AFragPu2Exe2) ? 1 :
                -1);
        _Pu2TestMode = ((!(Frag instanceof AFragPu2Test)) ? -1 :
            (AIdex.IsPuxTypePul(BlueInfo.IddIndex(IDD))) ? 1 :
            0);
        Class<? extends AFrag> _FragClass = Frag.getClass();
        //tryRefreshTitle
        if (TT_IDD!=IDD || TT_RecPartSpec!=_RecPartSpec ||
            TT_EmgTestMode!=_EmgTestMode ||
            TT_Pu2TestMode!=_Pu2TestMode || TT_Pu2ExerMode!=_Pu2ExerMode || TT_FragClass!=_FragClass ||
            DevNameNew) {
            // DevNameNew is also checked because a PuxType change alters the name without changing
            // any TT_ input.
            TT_IDD = IDD; TT_RecPartSpec = _RecPartSpec;
            TT_EmgTestMode = _EmgTestMode;
            TT_Pu2TestMode = _Pu2TestMode; TT_Pu2ExerMode = _Pu2ExerMode;
            TT_FragClass = _FragClass;
            //formatDevTitle
            String mCtrlText;
            // Without a device, the constructor text is kept. Otherwise the mode label comes from
            // the first match: EMG test mode, Pu2 test mode, Pu2 exer mode, then the class name.
            if (mNoDevice) do {
                mCtrlText = this.mCtrlText;
            } while (false);
            else do {
                String ModeStr = null;
                if (_EmgTestMode>=0) {
                    // The same EMG mode reads "Test:" in fragments whose class name contains
                    // "Test" and "Analysis:" in all others.
                    String Prefix = (TT_FragClass.getSimpleName().contains("Test") ?
                        "Test: " : "Analysis: ");
                    if (_EmgTestMode>=0 && _EmgTestMode<EmgTest.TestMode_Names.length) {
                        ModeStr = Prefix + EmgTest.TestMode_Names[_EmgTestMode];
                    } else {
                        // An out-of-range mode shows its 1-based number, so mode 7 with fewer
                        // names reads "Mode? 8".
                        ModeStr = Prefix + "Mode? " + (_EmgTestMode+1);
                    }
                } else if (_Pu2TestMode>=0) {
                    if (_Pu2TestMode==0) {
                        ModeStr = "Test: A2P";
                    } else {
                        ModeStr = "Test: PUL";
                    }
                } else if (_Pu2ExerMode>=0) {
                    if (_Pu2ExerMode==0) {
                        ModeStr = "Exer: Balance";
                    } else if (_Pu2ExerMode==1) {
                        ModeStr = "Exer: Keep";
                    } else {
                        ModeStr = "Exer: PUL";
                    }
                } else if (TT_FragClass!=null) {
                    // Class names are checked for Test, then Anal, then Exe; when none matches,
                    // the title is just the bracketed device name.
                    String ClsName = TT_FragClass.getSimpleName();
                    if (ClsName.contains("Test")) {
                        ModeStr = "Test";
                    } else if (ClsName.contains("Anal")) {
                        ModeStr = "Analysis";
                    } else if (ClsName.contains("Exe")) {
                        ModeStr = "Exercise";
                    }
                }
                String NewTitle;
                if (ModeStr!=null) {
                    // For example, a Pu2 test on channel 3 with an A2P index gives "[A2P-03] Test:
                    // A2P".
                    NewTitle = "["+DevNameString+"] "+ModeStr;
                } else {
                    NewTitle = "["+DevNameString+"]";
                }
                //combSubTitle
                String PartSpecStr = null;
                // The second line is the part description for EMG or Mon IDDs, or else the
                // document filename, and it is joined with "\r\n".
                if (BlueInfo.IsEmg(TT_IDD)) {
                    PartSpecStr = AIdex.GetEmgPartDesc(TT_RecPartSpec, /*None*/null);
                } else if (BlueInfo.IsMon(TT_IDD)) {
                    PartSpecStr = AIdex.GetMonPartDesc(TT_RecPartSpec, /*None*/null);
                }
                //getDocFilename
                ADocx Doc = Frag.mDoc;
                if (PartSpecStr==null && Doc!=null) if (Doc.Filename!=null) {
                    PartSpecStr = Doc.Filename;
                } //docfn
                if (PartSpecStr!=null) {
                    mCtrlText = NewTitle + "\r\n" + PartSpecStr;
                } else {
                    mCtrlText = NewTitle; //just set it
                }
            } while (false);
            // This requires mTitle, which is only created by a non-first layout pass.
            mTitle.mCtrlText = mCtrlText;
        }
        
        //drawDraggingViaAOvRect
        if (mDragOn) {
            // The overlay follows the drag offset and grows by 10% of the width and height on each
            // side. It is tinted red once the drag passes and black before that, with alpha masked
            // to 0x88.
            int ax = mDragMov.x, ay = mDragMov.y;
            Rect rc = mCtrlRectOut;
            int InfX = rc.width()*1/10, InfY = rc.height()*1/10;
            mWindow.OvRect_Reset();
            mWindow.OvRect_Fill = true;
            mWindow.OvRect_Color = Utils.Lighten(mDragPass ? 0xffff0000 : 0xff000000) & 0x88ffffff;
            mWindow.OvRect_Rect.set(rc); mWindow.OvRect_Rect.offset(ax, ay);
            mWindow.OvRect_Rect.inset(-InfX, -InfY);
            }
    }
    final boolean mNoDevice, mNoFragCtrl; //set at init
    boolean mDragOn, mDragPass, mDragHorz;
    AButton mButton; ACtrl mTitle; ADevState mDevState;
}
