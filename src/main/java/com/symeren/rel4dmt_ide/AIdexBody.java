/*
 * Lays out the body area as a row of NumPanes equal-width panes, each an AIdexGask child, with
 * thin frames between them inside a margin. LayoutGasksEx resets all or some panes, creates
 * missing gasks, reattaches any that left the child list and assigns each pane its rect. It runs
 * again on later layout passes. Saving and loading go pane by pane under a per-index scope prefix.
 * Saving closes floating gasks first and reopens them afterwards, while loading first resets the
 * panes it will fill.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Arrays;

import org.json.JSONObject;

class AIdexBody extends ACtrl {
         AViewIdex mView;

         /**
          * One gask per pane; entries stay null until LayoutGasksEx fills them.
          */
         final AIdexGask[] mGasks;
    static final int       NumPanes = AIdex.NumPanes;
         /**
          * Pixel width of the frame between panes, recomputed on each layout.
          */
         int mFrmW;



    AIdexBody(MainActivity Activity, AViewIdex _View) {
        super(Activity, 200000);
        mView = _View;

        mGasks = new AIdexGask[NumPanes];
    }


    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
    }


                    // Floating Support

    AIdexGask[] GetFloatingGasks() {
        // Null entries mark panes without a gask or without a floating gask.
        final AIdexGask[] Floatings = new AIdexGask[mGasks.length];

        // Records each pane's floating gask, or null, so the floating gasks can be reopened after
        // SaveStates closes them.
        for (int i = 0; i < mGasks.length; i ++)
            Floatings[i] = mGasks[i] != null ? mGasks[i].mFloatingGask : null;

        return Floatings;
    }

    /**
     * Calls OnSelectWork(6) on every pane that currently has a floating gask.
     */
    void DestroyFloatingGasks() {

        for (AIdexGask G: mGasks)
          if (G != null && G.mFloatingGask != null)
            G.OnSelectWork(6);
    }
    /**
     * Calls OnSelectWork(6) on each non-null entry of a snapshot from GetFloatingGasks, skipping
     * null entries.
     */
    void RestoreFloatingGasks(AIdexGask[] Floatings) {

        for (AIdexGask G: Floatings)
          if (G != null)
            G.OnSelectWork(6);
    }


    /**
     * Floating gasks are closed while the panes write their state under Scope + "mGasks[i].". If a
     * pane's SaveStates throws, the reopening step is not reached.
     */
    void SaveStates(JSONObject J, String Scope) throws Exception {

        final AIdexGask[] Floatings = GetFloatingGasks();
        DestroyFloatingGasks();
        {
            if (mGasks != null)

                for (int i = 0; i < mGasks.length; i ++)
                    if (mGasks[i] != null)
                          mGasks[i].SaveStates(J, Scope + "mGasks[" + i + "].");
        }
        RestoreFloatingGasks(Floatings);
    }


    /**
     * Loads every pane, the right pane included.
     */
    void LoadStates(JSONObject J, String Scope) throws Exception {
                                                    LoadStatesEx(J, Scope, true);
    }


    /**
     * When WithRightPane is false, only the first two panes are reset and loaded and the third
     * keeps its current state. The keys read must match the mGasks[i]. prefixes that SaveStates
     * writes.
     */
    void LoadStatesEx(JSONObject J, String Scope, boolean WithRightPane) throws Exception {

        // A full reset detaches every child and nulls the array so that the layout recreates fresh
        // gasks. In Emgx mode no gasks are created, and the load loop skips every pane.
        LayoutGasksEx(true, true, WithRightPane);                    // Force to clean gask-tree

        TLog.v("{ Body.LoadStates " + Scope);

        {
            // Example: NumPanes 3 with WithRightPane false gives min(3, 2) = 2 panes loaded.
            final int NumGasks = Math.min(NumPanes, WithRightPane
                    ? mGasks.length : 2);

            for (int i = 0; i < NumGasks; i ++)
              if (mGasks[i] != null)
                mGasks[i].LoadStates(J, Scope + "mGasks[" + i + "].");
        }

        TLog.v("} Body.LoadStates " + Scope);
    }


    /**
     * Reset true rebuilds every pane; false only recomputes the rects of existing panes.
     */
    void LayoutGasks(boolean Reset) {
                                          LayoutGasksEx(Reset, Reset, Reset);
    }

    void LayoutGasksEx(boolean Reset0,
                       boolean Reset1, boolean Reset2) {

        // Clean up

        if (    Reset0
                        && Reset1 && Reset2
           ) {
            // The whole child list is dropped only when all three flags are set; otherwise panes
            // are reset one at a time.
            Ctrl_DetachAllChilds(true);
                                               Arrays.fill(mGasks, null);
        }
        else {
                /* Reset gask */ for (int i = 0; i < mGasks.length; i++) {

                // Index 2 and every later index take Reset2.
                final boolean ResetThis = i == 0 ? Reset0 : i == 1 ? Reset1 : Reset2;

                if (ResetThis) {

                    // A reset pane must already exist. It keeps its object and its place in the
                    // child list but loses its children, fragment, sub-gasks and floating gask.
                    mGasks[i].Ctrl_DetachAllChilds(true);

                    mGasks[i].mFrag = null;
                    mGasks[i].mGasks = null;

                    mGasks[i].mFloatingGask = null;
                }
            }
        }

        // In Emgx mode no panes are created or sized.
        if (AIdex.IsMode(AIdex.Emgx))
            return;


        // Sizing

        final boolean RootGasksArePortrait = Config.IdexBuild;

        final Rect rc = mCtrlRect;

        final int rw = rc.width();
        final int rh = rc.height();


        // The margin is 1% of the width but at least 9 pixels; rw=1200 gives a 12-pixel margin and
        // a frame of max(3, 4) = 4.
        final int MargW = Math.max(9, Math.round(rw * 0.01f));                   // Horizontal left/right margin
        final int MargH = MargW;

        mFrmW = Math.max(3, MargW / 3);

        // mGasks width and heights

        final int GaskFreeW = rw - (mFrmW * (NumPanes - 1) + MargW + MargW);
        // Example with rw=1200 and NumPanes 3: free width 1200 - (8 + 24) = 1168, so each pane is
        // 389 wide.
        final int GaskW  = GaskFreeW / NumPanes;

        // Horizonal vCentering

        final int GaskLeadL =
            MargW
            +
                (
                    (rw - MargW * 2
                        - (NumPanes * GaskW + mFrmW * (NumPanes - 1)))
                    / 2
                );

        // GaskLeadL centres the rounding remainder: 12 + (1176 - 1175) / 2 = 12. Panes span the
        // height minus the same margin at top and bottom.
        final int t = MargH;                                        // Vertical top/bottom margin
        final int b = rh - MargH;


        // Attach and set mGasks rectangle


        for (int i = 0; i < mGasks.length; i ++) {

            // Missing gasks are created here, so a full reset is followed by fresh panes.
            if (mGasks[i] == null) {
                mGasks[i] = new AIdexGask(mActivity, mView, RootGasksArePortrait);
                Ctrl_AttachChild(mGasks[i]);
            }

            final AIdexGask Gask = mGasks[i];

            // A gask still in the array but missing from the child list is logged, shown in a
            // toast and attached again.
            if (! mCtrlChilds.contains(Gask)) {
                final String Msg = "" + this + ": Re-link lost gasket[" + i + "]=" + Gask;

                TLog.e(Msg);
                AToast.Show(Msg);

                Ctrl_AttachChild(Gask);
            }


                        // Set gask rect

            final int l = (GaskW + mFrmW) * i + GaskLeadL;
            // Pane i starts at GaskLeadL + i * (GaskW + mFrmW); for example, pane 1 starts at 12 +
            // 393 = 405 and ends at 794.
            final int r = l + GaskW;

            Gask.mCtrlRect.set(l, t, r, b);
        }
    }


                                // Position - DisplaySize or GaskSize change detected


    @Override
    boolean OnLayoutBegin(boolean FirstLayout) {

        // Pane rects are recomputed without a reset only when the base class reports a change and
        // this is not the first layout; the return value says whether that happened.
        if (super.OnLayoutBegin(FirstLayout) && ! FirstLayout) {

            LayoutGasks(false);
            return true;
        }
        return false;
    }


    @Override
    void OnDraw (Canvas c,Paint p, UiSet UiRoot,UiSet UiDown) {
    }
}
