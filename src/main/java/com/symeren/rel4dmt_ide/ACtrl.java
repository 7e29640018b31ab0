/*
 * Base node of a tree of drawable controls: each one keeps a rectangle relative to its parent, an
 * ordered child list and a map of named resources. Drawing a control first runs pending creation
 * and layout through Ctrl_CreateAndLayout, then its own OnDraw, then its children, so a parent's
 * absolute rectangle is computed before its children offset theirs from it. Commands, touches,
 * drag and scroll events climb from a child up the parent chain, while pause, resume, destroy and
 * resource clearing walk down the tree. Subclasses override the On* hooks and the dialog result
 * handlers; the Ctrl_* methods hold the shared tree machinery.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.text.InputType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

class ACtrl {
    static final boolean mUsingFixedWidthFont = true;
    /**
     * Anchor flags pack two 2-bit fields, Y in bits 4-5 (YAncMask, YAncShift) and X in bits 0-1
     * (XAncMask, XAncShift), each holding 0, H (1) or 1 (2); for example UAncH1 = 0x20 + 1 = 0x21,
     * so (0x21 & YAncMask) >> YAncShift gives 2 and 0x21 & XAncMask gives 1, the XAncH value.
     */
    static final int YAnc0 = 0x00;
    static final int YAnc1 = 0x20;
    static final int YAncH = 0x10;
    static final int YAncMask = 0x30;
    static final int YAncShift = 4;
    static final int XAnc0 = 0;
    static final int XAnc1 = 2;
    static final int XAncH = 1;
    static final int XAncMask = 3;
    static final int XAncShift = 0;
    // Different flag combinations for 2 dimensions of anchoring (first letter X, second letter Y)
    static final int UAnc00 = YAnc0 + XAnc0;
    static final int UAncH0 = YAnc0 + XAncH;
    static final int UAnc10 = YAnc0 + XAnc1;
    static final int UAncHH = YAncH + XAncH;
    static final int UAnc01 = YAnc1 + XAnc0;
    static final int UAncH1 = YAnc1 + XAncH;
    static final int UAnc11 = YAnc1 + XAnc1;
    static final int UAnc0H = YAncH + XAnc0;
    static final int UAnc1H = YAncH + XAnc1;
    int mCtrlId = -1;
    String mCtrlText;

    boolean mCtrlTextBold;

    /**
     * Starts on; Ctrl_SetTextSize turns it off whenever an explicit size is given.
     */
    boolean mCtrlTextAutoSize = true;


    ACtrl mCtrlParent;
// Tree structure

    int mCtrlFgColor, mCtrlBgColor;
    float mCtrlTextSize;

    Rect mCtrlRect = new Rect();                            // Relative rect to parent within the parent's client area
    Rect mCtrlRectOut = new Rect();                         // Absolute rect in the window, calculated from mCtrlRect and offsets
    final ArrayList<ACtrl> mCtrlChilds = new ArrayList<>();         // List of childs - add with Ctrl_AttachChild

    boolean mCtrlHasCmd;                                    // whether the UI root is interested so supply commands

    boolean mCtrlShouldLayout = true;                       // whether recalculation of position/size is required

    boolean mCtrlShouldCreate = true;                       // Autoresources and Drawable resources should be really reloaded
    boolean mFinalized;

    MainActivity mActivity;
    Handler mHandler;
    AWindow mWindow;

    /**
     * Window size copied once in the constructor; nothing in this class refreshes it later.
     */
    int ww, wh;

    /**
     * Only used so the first Ctrl_Draw of each control is logged, not every frame.
     */
    private boolean EverDrawn = false;

    // ##################################################################################
    //                                  Common Ctrl layer ; this (should) not be touched (directly) by sub-ctrls
    // ##################################################################################

    ACtrl(MainActivity Activity, int CtrlId) {
        TLog.v(this + ".ctor");
        mActivity = Activity;
        mHandler = mActivity.mHandler;
        mWindow = mActivity.mWindow;
        ww = mWindow.WinW;
        wh = mWindow.WinH;
        mCtrlId = CtrlId;
        mCtrlFgColor = Color.BLACK;
        // A background color of 0 means OnDraw skips the background fill entirely.
        mCtrlBgColor = 0;
        // Default text size is 5% of the window height, e.g. wh = 1200 gives 60.
        mCtrlTextSize = wh * 0.05f;
    }

    void Ctrl_SetTextAttr(boolean Bold, boolean AutoSize, float Size) {
        mCtrlTextBold = Bold;
        mCtrlTextAutoSize = AutoSize;
        mCtrlTextSize = Size;
    }

    void Ctrl_SetTextAutoSize(boolean Auto) {
        mCtrlTextAutoSize=Auto;
    }

    void Ctrl_SetTextSize(float TextSize) {
        // Setting an explicit size disables auto sizing, whereas Ctrl_SetTextAttr sets both values
        // independently.
        mCtrlTextAutoSize = false;
        mCtrlTextSize = TextSize;
    }

    void Ctrl_SetTextBold(boolean Bold) {
        mCtrlTextBold = Bold;
    }


    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "(" + mCtrlId + ")";
    }

    void Ctrl_PrintTree(int Depth) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Depth; i++) sb.append(' ');
        sb.append(this);
        TLog.i(sb.toString());
        int NumChilds = mCtrlChilds.size();
        for (int i = 0; i < NumChilds; i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_PrintTree(Depth + 1);
        }
    }

    /**
     * Matches a UiSet hit against this control; the static forms also compare the id, and with
     * WithInside they additionally require bit 2 of the set's Flag.
     */
    boolean Ctrl_IsUi(UiSet Ui) { return (Ui != null) && (Ui.Ctrl == this); }
    static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId) { return (Ui != null) && (Ui.Ctrl == Ctrl) && (Ui.CtrlId == CtrlId); }
    static boolean Ctrl_IsUi(UiSet Ui, Object Ctrl, int CtrlId,boolean WithInside) { return (Ui != null) && (Ui.Ctrl == Ctrl) && (Ui.CtrlId == CtrlId) && (!WithInside || (Ui.Flag & 2) != 0);}

    /**
     * Registers a copy of the absolute rectangle in the command set only when this control wants
     * commands, a set is given and no entry for this control and id exists yet, so redrawing never
     * adds duplicates.
     */
    void Ctrl_AddToCommands(UiSet UiRoot) {
        if (
            (mCtrlHasCmd)
            && (UiRoot != null)
            && (UiRoot.FindFast(this, mCtrlId) == null)
        )
            UiRoot.Add(new RectF(mCtrlRectOut), this, mCtrlId);
    }

    /**
     * Flags the root view's command set as stale; if the tree's root is not an AView (e.g. a
     * detached subtree) nothing is marked.
     */
    void Ctrl_InvalidateCommands() {
        ACtrl Root = Ctrl_GetRoot();
        if (Root instanceof AView) {
            AView av = (AView) Root;
            av.UiInvalidated = true;
        }
    }

    void Ctrl_AttachChild(ACtrl Child) {
        String tag = this + ".AttachChild: " + Child;
        TLog.v(tag);
        // Attaching the same child twice does nothing; setting mCtrlShouldLayout makes the next
        // draw position the newcomer and re-register commands.
        if (!mCtrlChilds.contains(Child)) {
            mCtrlChilds.add(Child);
            Child.mCtrlParent = this;
            mCtrlShouldLayout = true;
            TLog.v(tag + " :Done");
            Ctrl_InvalidateCommands();
        }
    }

    void Ctrl_AttachParent(ACtrl Parent) {
        Parent.Ctrl_AttachChild(this);
    }

    void Ctrl_DetachChild(ACtrl Child, boolean Destroy) {
        String tag = this + ".DetachChild: " + Child;
        TLog.v(tag);
        // Resources are released before removal; with Destroy, Ctrl_Destroy detaches the child
        // itself through Ctrl_DetachParent, which re-enters this method with Destroy false, so the
        // contains check below then finds it already gone.
        if (Destroy)
            Child.Ctrl_Destroy();
        else
            Child.ClearAutoRes();
        if (mCtrlChilds.contains(Child)) {
            mCtrlChilds.remove(Child);
            Child.mCtrlParent = null;
            mCtrlShouldLayout = true;
            TLog.v(tag + " :Done");
            Ctrl_InvalidateCommands();
        }
    }

    void Ctrl_DetachAllChilds(boolean Destroy) {
        String tag = this + ".DetachAllChilds";
        TLog.v(tag);
        if (mCtrlChilds.size() > 0) {
            if (Destroy) {
                // Children are taken from the end; each pass removes the last child, either
                // through the detach inside Ctrl_Destroy or the remove call, so the loop ends.
                while (mCtrlChilds.size() > 0) {
                    int Last = mCtrlChilds.size() - 1;
                    ACtrl Child = mCtrlChilds.get(Last);
                    Child.Ctrl_Destroy();
                    Child.mCtrlParent = null;
                    mCtrlChilds.remove(Child);
                }
            } else {
                // Without destruction only the resources and parent links are dropped, then the
                // list is emptied in one step.
                for (int i = 0; i < mCtrlChilds.size(); i++) {
                    ACtrl Ctrl = mCtrlChilds.get(i);
                    Ctrl.ClearAutoRes();
                    Ctrl.mCtrlParent = null;
                }
                mCtrlChilds.clear();
            }
            mCtrlShouldLayout = true;
            TLog.v(tag + " :Done");
            Ctrl_InvalidateCommands();
        }
    }

    void Ctrl_DetachParent(boolean Destroy) {
        if (mCtrlParent != null)
            mCtrlParent.Ctrl_DetachChild(this, Destroy);
    }

    /**
     * Depth-first search by identity; returns the matching child itself or null when it is not
     * anywhere below this control.
     */
    ACtrl Ctrl_FindInDescendants(ACtrl FindCtrl) {
        for (ACtrl Child : mCtrlChilds) {
            if (Child == FindCtrl) return Child;
            if (Child.mCtrlChilds.size() > 0) {
                ACtrl Found = Child.Ctrl_FindInDescendants(FindCtrl);
                if (Found != null) return Found;
            }
        }
        return null;
    }

    /**
     * Pre-order depth-first search returning the first child that is an instance of Type; with
     * Deep false only direct children are checked.
     */
    ACtrl Ctrl_FindWithType(Class<?> Type, boolean Deep) {
        int NumChils = mCtrlChilds.size();
        for (int i = 0; i < NumChils; i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            if (Type.isInstance(Ctrl))
                return Ctrl;
            if (Deep && (Ctrl.mCtrlChilds.size() > 0)) {
                ACtrl Found = Ctrl.Ctrl_FindWithType(Type, Deep);
                if (Found != null) return Found;
            }
        }
        return null;
    }


    /**
     * Both id and type must match; a child with the right id but wrong type is still descended
     * into when Deep is set.
     */
    ACtrl Ctrl_FindWithTypeAndId(Class<?> Type, int CtrlId, boolean Deep) {
        int NumChils = mCtrlChilds.size();
        for (int i = 0; i < NumChils; i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            if (Ctrl.mCtrlId == CtrlId) {
                if (Type.isInstance(Ctrl))
                    return Ctrl;
            }
            if (Deep && (Ctrl.mCtrlChilds.size() > 0)) {
                ACtrl Found = Ctrl.Ctrl_FindWithTypeAndId(Type, CtrlId, Deep);
                if (Found != null) return Found;
            }
        }
        return null;
    }

    ACtrl Ctrl_FindWithId(int CtrlId, boolean Deep) {
        int NumChils = mCtrlChilds.size();
        for (int i = 0; i < NumChils; i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            if (Ctrl.mCtrlId == CtrlId)
                return Ctrl;
            if (Deep && (Ctrl.mCtrlChilds.size() > 0)) {
                ACtrl Found = Ctrl.Ctrl_FindWithId(CtrlId, Deep);
                if (Found != null) return Found;
            }
        }
        return null;
    }

    ACtrl Ctrl_GetRoot() {
        ACtrl Ctrl = this;
        while (Ctrl.mCtrlParent != null) Ctrl = Ctrl.mCtrlParent;
        return Ctrl;
    }


    /**
     * The flag is cleared first so that OnLayoutBegin, or a child attached during layout, can set
     * it again to request another pass.
     */
    private void Ctrl_Layout() {
        mCtrlShouldLayout = false;
        if (!OnLayoutBegin(mCtrlShouldCreate)) mCtrlShouldLayout = true;
        mCtrlRectOut.set(mCtrlRect);
        // The absolute rectangle is built from the parent's already computed absolute rectangle,
        // which is why layout runs top-down.
        if (mCtrlParent != null) mCtrlRectOut.offset(mCtrlParent.mCtrlRectOut.left, mCtrlParent.mCtrlRectOut.top);
        boolean ShouldLayoutLater;
        TLog.v(this + ".Layout: " + mCtrlShouldCreate + ": " + mCtrlRectOut);
        // Remembers whether OnLayoutBegin asked for a later relayout, since the loop below reuses
        // mCtrlShouldLayout to detect requests raised by children.
        ShouldLayoutLater = mCtrlShouldLayout;
        // Relayout the children until none of them requests another layout pass of this ctrl
        do {
            mCtrlShouldLayout = false;
            for (int i = 0; i < mCtrlChilds.size(); i++) {
                ACtrl Ctrl = mCtrlChilds.get(i);
                Ctrl.Ctrl_Layout();
                if (mCtrlShouldLayout) {
                    ShouldLayoutLater = true;
                    break;
                }
            }
        } while (mCtrlShouldLayout);
        // After the children settle, a pending request from either OnLayoutBegin or the children
        // keeps this control marked for the next Ctrl_CreateAndLayout.
        mCtrlShouldLayout = ShouldLayoutLater;
        if (!OnLayoutEnd(mCtrlShouldCreate)) mCtrlShouldLayout = true;
    }

    /**
     * Called every frame; pending creation and layout happen lazily here before this control and
     * then its children are drawn in list order.
     */
    void Ctrl_Draw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        if (!EverDrawn) {
            TLog.v(this + ".Draw: " + mCtrlShouldCreate);
            EverDrawn = true;
        }
        Ctrl_CreateAndLayout(false);
        OnDraw(c, p, UiRoot, UiDown);
        if (mCtrlChilds.size() > 0) {
            boolean IsScrollCtrl = (this instanceof ACtrlVScroll);
            ACtrlVScroll SCtrl = null;
            if (IsScrollCtrl) {
                SCtrl = (ACtrlVScroll) this;
                // Children of a scroll control register their commands in the scroll's client set,
                // are clipped to its absolute rectangle and shifted by the rounded scroll offset;
                // save and restore bracket exactly this block.
                UiRoot = SCtrl.GetClient();
                c.save(Canvas.MATRIX_SAVE_FLAG + Canvas.CLIP_SAVE_FLAG);
                c.clipRect(SCtrl.mCtrlRectOut);
                c.translate(0, Math.round(SCtrl.GetScroll()));
            }
            for (int i = 0; i < mCtrlChilds.size(); i++) {
                ACtrl Ctrl = mCtrlChilds.get(i);
                Ctrl.Ctrl_Draw(c, p, UiRoot, UiDown);
            }
            if (IsScrollCtrl) {
                c.restore();
            }
        }
    }

    /**
     * Each control passes its own create flag to OnCreate, so a child attached later still
     * receives true while its parent receives false.
     */
    private void Ctrl_Create() {
        TLog.v(this + ".Create: " + mCtrlShouldCreate);
        OnCreate(mCtrlShouldCreate);
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_Create();
        }
        // Cleared only after all children are created, so Ctrl_CreateAndLayout will not create
        // this subtree again unless forced.
        mCtrlShouldCreate = false;
    }

    /**
     * Layout runs before creation so OnCreate sees final rectangles, and again afterwards when
     * creation or a failed layout left a relayout pending; e.g. a zero-size rect keeps the flag
     * set and is retried on the next draw.
     */
    void Ctrl_CreateAndLayout(boolean ForceCreate) {
        if (mCtrlShouldLayout)
            Ctrl_Layout();
        if ((mCtrlShouldCreate) || ForceCreate)
            Ctrl_Create();
        if (mCtrlShouldLayout) {
            Ctrl_Layout();
        }
    }

    /**
     * Children are destroyed first without detaching, so the list stays intact while iterating;
     * only the top control detaches from its parent after OnDestroy and releasing resources.
     */
    private void Ctrl_DestroyEx(boolean Detach) {
        TLog.v(this + ".Destroy: " + mCtrlShouldCreate);
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_DestroyEx(false);
        }
        OnDestroy();
        ClearAutoRes();
        if (Detach)
            Ctrl_DetachParent(false);
    }

    void Ctrl_Destroy() {
        Ctrl_DestroyEx(true);
    }

    void Ctrl_Pause() {
        TLog.v(this + ".Pause");
        OnPause();
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_Pause();
        }
    }


    void Ctrl_Resume() {
        TLog.v(this + ".Resume");
        OnResume();
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.Ctrl_Resume();
        }
    }


// ##############  On***    ********************************************
// ##############  base implementations, derived ctrls override what they need


    void OnCreate(boolean FirstCreate) {

    }


    void OnDestroy() {
    }


    /**
     * Reports success only for a positive width and height; false leaves the control marked for
     * another layout pass.
     */
    boolean OnLayoutBegin(boolean FirstLayout) {
        return (mCtrlRect.width() > 0) && (mCtrlRect.height() > 0);
    }

    boolean OnLayoutEnd(boolean FirstLayout) {
        return true;
    }

    void OnPause() {
    }

    void OnResume() {
    }


    /**
     * Base drawing registers the control for commands and fills the background when a color is
     * set; overrides that skip this call lose command registration.
     */
    void OnDraw(Canvas c, Paint p, UiSet UiRoot, UiSet UiDown) {
        Ctrl_AddToCommands(UiRoot);
        if (mCtrlBgColor != 0) Utils.DrawRect(c, mCtrlRectOut, mCtrlBgColor, true, p);
    }


    boolean OnCommand(Object Ctrl, int CtrlId) {
        // Commands and touches climb the parent chain but stop below the root AView, returning
        // false there and at a parentless control.
        if ((mCtrlParent != null) && !(mCtrlParent instanceof AView))
            return mCtrlParent.OnCommand(Ctrl, CtrlId);
        else return false;
    }

    boolean OnTouch(SimpleTouch t) {
        if ( (mCtrlParent != null) && !(mCtrlParent instanceof AView) )
            return mCtrlParent.OnTouch(t);
        else return false;
    }

    boolean OnCmdDragEvent(CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) {
        // Unlike commands and touches, drag events also reach an AView parent.
        if (mCtrlParent != null)
            return mCtrlParent.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd);
        else
            return false;
    }

    enum CmdDragEvent {Down, Move, Up, Cancel};

    // scroll notifications are passed up the parent chain
    void OnScroll(ACtrl Ctrl, float MovX, float MovY, float AbsX, float AbsY, AView.ScrollState State, AView.ScrollDirection Dir) {
        if (mCtrlParent != null) mCtrlParent.OnScroll(Ctrl, MovX, MovY, AbsX, AbsY, State, Dir);
    }


    // ######################## RES ###########################################################



     final HashMap<String, Object> AutoResMap = new HashMap<>();

    /**
     * Replacing a resource under an existing name recycles the bitmaps held by the old object,
     * unless the same object is stored again.
     */
    void AddAutoRes(String Name, Object Res) {
        synchronized (AutoResMap) {
            Object OldObj = AutoResMap.get(Name);
            if ((OldObj != null) && (OldObj != Res)) {
                FindAndRecycleBitmapResources(OldObj);
            }
            AutoResMap.put(Name, Res);
        }
    }

    /**
     * Returns how many bitmaps the Utils helpers report as recycled; nulls and objects that are
     * neither bitmaps nor arrays count as zero.
     */
    static int FindAndRecycleBitmapResources(Object Res) {
        int NumRecycled = 0;
        if (Res != null) {
            if (Res instanceof Bitmap) {
                NumRecycled += Utils.RecycleBitmap((Bitmap) Res);
            } else if (Res instanceof Bitmap[]) {
                NumRecycled += Utils.RecycleBitmaps((Bitmap[]) Res);
            } else if (Res instanceof Bitmap[][]) {
                for (Bitmap[] BmpArray : (Bitmap[][]) Res) {
                    NumRecycled += Utils.RecycleBitmaps(BmpArray);
                }
            } else if (Res instanceof Object[]) {
                for (Object o : (Object[]) Res) {
                    NumRecycled += FindAndRecycleBitmapResources(o);
                }
            }
        }
        return NumRecycled;
    }

    /**
     * A missing name yields null, which the recycler ignores, so popping an unknown name has no
     * effect.
     */
    void PopAutoRes(String Name) {
        synchronized (AutoResMap) {
            Object Res = AutoResMap.get(Name);
            FindAndRecycleBitmapResources(Res);
            AutoResMap.remove(Name);
        }
    }

    /**
     * Descendants are cleared before this control; NumResAndBmp[0] accumulates resource entries
     * and NumResAndBmp[1] recycled bitmaps over the whole subtree.
     */
    void ClearAutoResRecursive(int[] NumResAndBmp) {
        for (int i = 0; i < mCtrlChilds.size(); i++) {
            ACtrl Ctrl = mCtrlChilds.get(i);
            Ctrl.ClearAutoResRecursive(NumResAndBmp);
        }
        synchronized (AutoResMap) {
            Set<String> Names = AutoResMap.keySet();
            NumResAndBmp[0] += Names.size();
            for (String Name : Names) {
                Object Res = AutoResMap.get(Name);
                NumResAndBmp[1] += FindAndRecycleBitmapResources(Res);
            }
            AutoResMap.clear();
        }
    }

    /**
     * Clears the whole subtree, not just this control, and logs the totals when logging is
     * enabled.
     */
    void ClearAutoRes() {
        int[] NumResAndBmp = new int[2];
        ClearAutoResRecursive(NumResAndBmp);
        if (Config.logging)
            TLog.v("Cleared AUTO-RES for " + getClass().getSimpleName() + ": " + NumResAndBmp[1] + " bitmaps in " + NumResAndBmp[0] + " resources");
    }

    Object GetAutoRes(String Name) {
        synchronized (AutoResMap) {
            return AutoResMap.get(Name);
        }
    }

    /**
     * The cast fails with a ClassCastException when the stored resource is not a Bitmap; a missing
     * name returns null.
     */
    Bitmap GetAutoBmp(String Name) {
        return (Bitmap) GetAutoRes(Name);
    }

    /**
     * An entry stored with a null value counts as absent.
     */
    boolean IsAutoRes(String Name) {
        synchronized (AutoResMap) {
            return AutoResMap.get(Name) != null;
        }
    }
// ####################  DIALOGS ###########################################

    void PopupEditDialog(String Head, String Desc, String Edit, boolean Number) {
        int DlgFlags = 16777216;
        if (Number) DlgFlags |= InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        mActivity.TextDialog(
            android.R.drawable.ic_dialog_info,
            Head,
            Desc,
            Edit,
            DlgFlags,
            new TextDialog.OnSelectListener() {
                @Override
                public void onSelect(String Text) {
                    // The entered text is trimmed and handled while holding the window's render
                    // lock, so the subclass handler changes state under the same lock as other
                    // holders of mRenderLocker.
                    synchronized(mWindow.mRenderLocker) {
                        Text = Text.trim();
                        PopupEditDialog_OnSelect(Text);
                    }
                }
            },
            new TextDialog.OnCancelListener() {
                @Override
                public void onCancel() {
                }
            }
        );
    }

    /**
     * Empty hook; subclasses override it to receive the trimmed text from PopupEditDialog.
     */
    void PopupEditDialog_OnSelect(String Text) {
    }

    void PopupSelectDialog (String Head, ArrayList<String> Items) {
        mActivity.SelectDialog (
            Head,
            Items,
            1,
            new SelectDialog.OnSelectListener() {
                @Override
                public void onSelect(int Index, String Item) {
                    // The chosen index and item are passed to the subclass handler while holding
                    // the render lock.
                    synchronized(mWindow.mRenderLocker) {
                        PopupSelectDialog_OnSelect(Index, Item);
                    }
                }
            },
            mActivity.SelectDialogOnCancelDummy
        );
    }

    /**
     * Empty hook; subclasses override it to receive the selection from PopupSelectDialog.
     */
    void PopupSelectDialog_OnSelect (int ListIndex, String ListItem) {
    }

}
