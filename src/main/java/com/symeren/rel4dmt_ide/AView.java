/*
 * Turns single-pointer touches on the view into item presses, drags and commands, and also runs a
 * scroll gesture for child controls. OnTouch hit-tests UiRoot and keeps the pressed UiSet in
 * UiDown. Bits in that item's Flag carry state between calls: bit 2 means the pointer is still
 * over the item, and bit 4 stops the command on release. Bit 4 is set by a drag handler returning
 * true or by a scroll starting. The scroll runs in order: Scroll_Setup arms it, Scroll_Perform
 * detects the threshold and sends Progress, then Scroll_Finish or Scroll_Cancel ends it.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.KeyEvent;

class AView extends ACtrl {
    int mViewId = -1;
    /**
     * The initial 32767 square is replaced in the constructor by the control rect.
     */
    UiSet UiRoot = new UiSet(null, new RectF(0, 0, 32767, 32767), null, -1, 0, 3);
    /**
     * Used by UiItemScale, and by UiItemScaleEx when it gets MaxScale 0 and the item has no stored
     * Scale2.
     */
    float mUiItemScaleMax = 1.1f;
    // Times
    long ViewStartTick;
    /**
     * ViewDeltaTime paces the fade step in Scroll_AnimateAlpha.
     */
    long ViewElapsedMils;
    long ViewDeltaMils;
    float ViewElapsedTime; // For animation, in seconds
    float ViewDeltaTime;
    Paint PaintX = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean UiInvalidated;

    AView(MainActivity Activity, int ViewId) {
        super(Activity, -1);
        mViewId = ViewId;
        mCtrlRect.set(0, 0, ww, wh);
        // The UI root shares the control's bounds, so hit tests use the same area as the view.
        UiRoot.Area.set(mCtrlRect);
        mCtrlBgColor = Color.WHITE;
    }

    /**
     * Null-tolerant check, so a view is alive only while it is not finalized.
     */
    static boolean IsAlive(AView V) {
        return (V != null) && !V.mFinalized;
    }

    // Updates the current view time variables
    void Time_RefreshViewTime() {
        mWindow.Time_RefreshViewTime(this);
    }

    /**
     * Returns the item's scale from before this frame's step, then eases Ui.Scale by Coeff toward
     * MaxScale while Flag bit 2 is set, otherwise toward MinScale, and snaps when it is within
     * 0.002. For example, with Scale 1, Max 1.1, Coeff 0.75 and the item pressed, the calls return
     * 1, then 1.075, then 1.09375. A nonzero MaxScale is remembered in Scale2, and 0 reuses it.
     */
    float UiItemScaleEx(float MinScale, float MaxScale, float Coeff, Object Ctrl, int CtrlId) {
        UiSet Ui = UiRoot.FindFast(Ctrl, CtrlId);
        // An item that is not in the tree stays at the minimum.
        if (Ui == null) return MinScale;

        float RetScale = Ui.Scale;
        if (MaxScale == 0) {
            if (Ui.Scale2 != 0) MaxScale = Ui.Scale2;
            else MaxScale = mUiItemScaleMax;
        } else {
            Ui.Scale2 = MaxScale;
        }
        // Clamped first, so a changed range never starts the easing outside it.
        if (Ui.Scale < MinScale) Ui.Scale = MinScale;
        if (Ui.Scale > MaxScale) Ui.Scale = MaxScale;

        float TScale = (Ui.Flag & 2) != 0 ? MaxScale : MinScale;
        float Delta = TScale - Ui.Scale;
        if (Math.abs(Delta) < 0.002f) {
            Ui.Scale = TScale;
        } else {
            Ui.Scale += Delta * Coeff;
        }
        return RetScale;
    }

    float UiItemScale2(float MaxScale, Object Ctrl, int CtrlId) {
        return UiItemScaleEx(1, MaxScale, 0.75f, Ctrl, CtrlId);
    }

    float UiItemScale(Object Ctrl, int CtrlId) {
        return UiItemScaleEx(1, mUiItemScaleMax, 0.75f, Ctrl, CtrlId);
    }

    // UI Drag events
    private final Point UiDownBeg = new Point();
    private final Point UiDownEnd = new Point();
    UiSet UiDown;

    /**
     * Only ACtrl items get drag events, and coordinates are rounded to pixels. The start point is
     * recorded only on Down, while the end point follows every event. If the handler returns true,
     * bit 4 is set and the release will not run OnCommand.
     */
    private void UiCmdDragEvent(CmdDragEvent Evt, SimpleTouch t) {
        if (UiDown.Ctrl == null) return;
        if (!(UiDown.Ctrl instanceof ACtrl)) return;
        ACtrl Ctrl = (ACtrl) (UiDown.Ctrl);
        int x = Math.round(t.X);
        int y = Math.round(t.Y);
        if (Evt == CmdDragEvent.Down) UiDownBeg.set(x, y);
        UiDownEnd.set(x, y);
        if (Ctrl.OnCmdDragEvent(Evt, Ctrl, UiDown.CtrlId, UiDownBeg, UiDownEnd)) {
            UiDown.Flag |= 4;
        }
        // The view itself already receives the touch, so don't send it twice
        if (!(Ctrl instanceof AView)) Ctrl.OnTouch(t);
    }

    // [in] Canceled = send Cancel rather than Up.
    private void UiDownClear(SimpleTouch t, boolean Canceled) {
        // Does nothing when no item is pressed. Otherwise it sends Up or Cancel and resets the
        // item's Flag to 0.
        if (UiDown == null) return;
        UiCmdDragEvent(Canceled ? CmdDragEvent.Cancel : CmdDragEvent.Up, t);
        UiDown.Flag = 0;
        UiDown = null;
    }

    /**
     * These three getters report the pressed item only while the pointer is still over it (bit 2),
     * otherwise null or -1.
     */
    final UiSet UiDownGetUi() {
        return ((UiDown != null && (UiDown.Flag & 2) != 0) ? UiDown : null);
    }

    // Get key-down ctrl
    final Object UiDownGetCtrl() {
        return ((UiDown != null) && (UiDown.Flag & 2) != 0) ? UiDown.Ctrl : null;
    }

    final int UiDownGetDownCtrlId() {
        return ((UiDown != null) && (UiDown.Flag & 2) != 0) ? UiDown.CtrlId : -1;
    }

    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        if (FirstCreate) {
            mCtrlBgColor = Color.WHITE;
            // The typeface is replaced only when it differs from the shared bold one.
            if (PaintX.getTypeface() != MainActivity.mTypefaceB.get()) {
                PaintX.setTypeface(MainActivity.mTypefaceB.get());
            }
        }
    }

    @Override
    boolean OnCommand(Object Ctrl, int CtrlId) {
        boolean result = false;
        // Ignores commands aimed at the view itself and any non-ACtrl target. The returned result
        // tells OnTouch whether to close popups.
        if ((Ctrl == this)) return false;
        if (!(Ctrl instanceof ACtrl)) return false;
        result = ((ACtrl) (Ctrl)).OnCommand(Ctrl, CtrlId);
        Ctrl_InvalidateCommands();//触发了事件就刷新下command
        return result;
    }

    boolean OnKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    boolean OnKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    boolean OnTouch(SimpleTouch t) {
        // A second pointer cancels any press, closes popups and leaves the touch unhandled.
        if (t.PointerCount > 1) {
            if (UiDown != null) {
                if (Config.logging) TLog.i("Ignore UI for multi-touch: " + UiDown);
                UiDownClear(t, true);
            }
            UiRoot.CloseAllPopups(false);
            return false;
        }
        UiSet UiHit = UiRoot.HitTest(t.X, t.Y, 1, 1);
        if (UiDown != null) {
            // Clears or restores bit 2 as the pointer leaves or re-enters the pressed item, which
            // decides whether a release counts as a click.
            if (UiDown != UiHit) UiDown.Flag &= (~2);
            else UiDown.Flag |= 2;
        }

        if (t.IsDown()) {
            // A new press first cancels a press that never received Up.
            if (UiDown != null) UiDownClear(t, true);
            UiDown = UiHit;
            if (UiDown != null) {
                if (Config.logging) TLog.i("Touched UI: " + UiDown);
                if (UiDown.IsInteractable()) {
                    // Flag 3 sets bits 1 and 2 and clears a bit 4 left from earlier.
                    UiDown.Flag = 3;
                    // MaxScale 0 reuses the item's stored Scale2 or the view default.
                    UiItemScale2(0, UiDown.Ctrl, UiDown.CtrlId); // become large now!
                    UiCmdDragEvent(CmdDragEvent.Down, t);
                } else { // Not interactable
                    if (Config.logging) TLog.i("Cancel UI for not-interactable: " + UiDown);
                    UiDownClear(t, true);
                    UiRoot.CloseAllPopups(false);
                }
            } else {
                UiRoot.CloseAllPopups(false);
            }
        } else if (t.IsUp() || t.IsCancel()) {
            if (UiDown != null) {
                boolean ShouldClosePopups = true;
                // OnCommand runs only if the item lacks attribute 4, the touch is not a cancel,
                // the pointer is still over the item, and no drag or scroll set bit 4. If only bit
                // 4 blocks it, popups still close.
                if (!UiDown.IsAttribute(4) && !t.IsCancel() && ((UiDown.Flag & 2
                ) != 0)) { // OnCommand
                    if ((UiDown.Flag & 4) == 0)
                        ShouldClosePopups = OnCommand(UiDown.Ctrl, UiDown.CtrlId);
                } else {
                    ShouldClosePopups = false;
                }
                // Passing IsCancel sends Cancel instead of Up to the control.
                UiDownClear(t, t.IsCancel());
                // Close Popups
                if (ShouldClosePopups) UiRoot.CloseAllPopups(false);
                return true;
            }
        }
        // Drag/move events for the item currently selected
        if (UiDown != null) {
            // Send the event
            UiCmdDragEvent(CmdDragEvent.Move, t);
            return true;
        }
        // Touches are reported handled even when nothing was hit.
        return true;
    }

    //--------------------//
    //--- Scrolling UI ---//
    //--------------------//
    enum ScrollState {
        /**
         * Progress is sent while dragging, Finish on a normal end, and Cancel when values revert
         * to the origin.
         */
        Progress,
        Finish,
        Cancel,
    }

    /**
     * Limited becomes Horizontal or Vertical once movement passes the threshold, chosen by the
     * larger delta.
     */
    enum ScrollDirection {
        Horizontal, Vertical, Limited, // horz or vert only
        Free, // use x/y independently
    }

    // Active scroll data
    private ACtrl Scroll_Ctrl;
    /**
     * Ready is set by Scroll_Setup, and Doing is set once the detection distance is passed.
     */
    private boolean Scroll_Ready, Scroll_Doing;
    private PointF Scroll_Start = new PointF();
    private PointF Scroll_Detect = new PointF(); // minimum distance before scrolling starts
    private PointF Scroll_ValueOrigin = new PointF(); // starting value, for cancel
    private PointF Scroll_ValueBefore = new PointF(); // previous value, used to compute the movement
    private PointF Scroll_ValueScale = new PointF(); // conversion scaler from pixels to value
    private ScrollDirection Scroll_Dir;

    // Alpha is kept at 1 while this control scrolls, otherwise it fades out when no scroll is ready
    float Scroll_AnimateAlpha(ACtrl Ctrl, float Alpha) {
        // Otherwise the alpha falls by at most 0.05 per call while no scroll is armed. For
        // example, a 0.016 s frame subtracts 0.008, and the value stops at 0.
        if ((Scroll_Ctrl == Ctrl) && Scroll_IsDoing()) return 1;
        if (Alpha > 0 && !Scroll_IsReady()) {
            Alpha -= Math.min(0.05f, ViewDeltaTime * 0.5f);
            if (Alpha < 0) Alpha = 0;
        }
        return Alpha;
    }

    // Is this Slider up for grabs?
    final boolean Scroll_IsAvail(ACtrl Ctrl) {
        // Available when no control owns the scroll or the caller already does.
        return (Scroll_Ctrl == null || Scroll_Ctrl == Ctrl);
    }

    final boolean Scroll_IsReady() {
        return Scroll_Ready;
    }

    final boolean Scroll_IsDoing() {
        return Scroll_Doing;
    }

    private void Scroll_DoCallbackWithPoint(float X, float Y, ScrollState State) {
        // Maps the pixel delta to a value as origin plus scale times delta. For example, origin
        // 10, scale 0.5 and dx 40 give 30.
        float AbsX = Scroll_ValueOrigin.x + (Scroll_ValueScale.x * X);
        float AbsY = Scroll_ValueOrigin.y + (Scroll_ValueScale.y * Y);
        Scroll_DoCallbackWithValue(AbsX, AbsY, State);
    }

    // This is the 'pure' callback that does only the client callback and nothing else
    private void Scroll_DoCallbackWithValue(float AbsX, float AbsY, ScrollState State) {
        // assign the other value, if we are scrolling a non-free axis
        switch (Scroll_Dir) {
            // A fixed axis is pinned to its origin. MovX and MovY are measured against the
            // previous callback's value.
            case Horizontal:
                AbsY = Scroll_ValueOrigin.y;
                break;
            case Vertical:
                AbsX = Scroll_ValueOrigin.x;
                break;
        }
        float MovX = AbsX - Scroll_ValueBefore.x;
        float MovY = AbsY - Scroll_ValueBefore.y;
        // save values for next event
        Scroll_ValueBefore.x = AbsX;
        Scroll_ValueBefore.y = AbsY;
        Scroll_Ctrl.OnScroll(Scroll_Ctrl, MovX, MovY, AbsX, AbsY, State, Scroll_Dir);
    }

    void Scroll_Setup(ACtrl Ctrl, float X, float Y, float DetectX, float DetectY, float ValueX, float ValueY, float ScaleX, float ScaleY, ScrollDirection Dir) {
        // This may send Cancel to a previous control that was mid-scroll. The new scroll is armed
        // but does not start until Scroll_Perform passes the threshold.
        Scroll_Cancel(); // cancel existing
        Scroll_Ctrl = Ctrl;
        Scroll_Ready = true;
        Scroll_Doing = false;
        Scroll_Start.x = X;
        Scroll_Start.y = Y;
        Scroll_Detect.x = DetectX;
        Scroll_Detect.y = DetectY;
        Scroll_ValueOrigin.x = ValueX;
        Scroll_ValueOrigin.y = ValueY;
        Scroll_ValueBefore.x = ValueX;
        Scroll_ValueBefore.y = ValueY;
        Scroll_ValueScale.x = ScaleX;
        Scroll_ValueScale.y = ScaleY;
        Scroll_Dir = Dir;
    }

    void Scroll_Cancel() {
        // Reports the origin values, so the final movement undoes everything moved so far.
        if (Scroll_Doing) Scroll_DoCallbackWithValue(Scroll_ValueOrigin.x, Scroll_ValueOrigin.y, ScrollState.Cancel);
        Scroll_Ctrl = null;
        Scroll_Doing = false;
        Scroll_Ready = false;
    }

    void Scroll_Finish() {
        // Reports the last values again, so the Finish movement is zero.
        if (Scroll_Doing) Scroll_DoCallbackWithValue(Scroll_ValueBefore.x, Scroll_ValueBefore.y, ScrollState.Finish);
        Scroll_Ctrl = null;
        Scroll_Ready = false;
        Scroll_Doing = false;
    }

    // Performs the scroll and direction detection
    void Scroll_Perform(float X, float Y) {
        if (!Scroll_Ready) {
            return;
        }
        float DeltaX = X - Scroll_Start.x;
        float DeltaY = Y - Scroll_Start.y;
        ScrollDirection LimitDir = Scroll_Dir;
        if (LimitDir == ScrollDirection.Limited) {
            LimitDir = (Math.abs(DeltaX) >= Math.abs(DeltaY)) ? ScrollDirection.Horizontal : ScrollDirection.Vertical;
        }
        // Detect 0 starts at once. For example, with Limited, Detect.x 10, dx 12 and dy 5, the
        // direction becomes Horizontal and scrolling starts.
        if (!Scroll_Doing && LimitDir != ScrollDirection.Vertical && (Scroll_Detect.x == 0 || Math.abs(DeltaX) >= Scroll_Detect.x)) {
            Scroll_Doing = true;
            if (Scroll_Dir == ScrollDirection.Limited) {
                Scroll_Dir = ScrollDirection.Horizontal; // fix direction
            }
            if (UiDown != null) {
                UiDown.Flag |= 4; // Stop Up() event from reaching this control
            }
        }
        if (!Scroll_Doing && LimitDir != ScrollDirection.Horizontal && (Scroll_Detect.y == 0 || Math.abs(DeltaY) >= Scroll_Detect.y)) {
            Scroll_Doing = true;
            if (Scroll_Dir == ScrollDirection.Limited) {
                Scroll_Dir = ScrollDirection.Vertical; // fix direction
            }
            if (UiDown != null) {
                UiDown.Flag |= 4; // Stop Up() event from reaching this control
            }
        }
        if (Scroll_Doing) {
            // The total delta from the start point is passed on every call, not just the movement
            // since the last one.
            Scroll_DoCallbackWithPoint(DeltaX, DeltaY, ScrollState.Progress);
        }
    }
}
