package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import java.util.HashMap;

class APageEmgx extends ACtrl {

    /**
     * Integer division, so an odd NumDevsMax rounds down.
     */
    static final int MaxNumMainLane = NumDevsMax / 2;

    private static RectF _prevButtonRect = new RectF() ;

    // Logical screen size is 2560x1600.
    static int mDisplayW, mDisplayH ; // Actual screen size.
    static float toXPels, toYPels ;

    static int ToolH, ToolT, ToolB ;
    private static int MiniH, MiniT, MiniB
            ,SectH, SectT, SectB
            ,TimeH, TimeT, TimeB
            ,StatH, StatT, StatB
            ,BodyH, BodyT, BodyB
            ,PageH, PageL, PageR, PageT, PageB, PageW
            ;
    static final Rect lToolGrid = new Rect(), lMiniGrid = new Rect(), lSectGrid = new Rect(), lSect = new Rect()
            ,lBodyGrid = new Rect(), lTimeGrid = new Rect(), lTime = new Rect()
            ,lStatGrid = new Rect(), lStat = new Rect();

    private static int ChnlL, ChnlR, ChnlW
            ,GrphL, GrphR, GrphW
            ,GsclL, GsclR, GsclW
            ,InfoL, InfoR ;

    private static int[] BodyGapHs = new int[6] ;

    /**
     * The button's position, anchor, requested size and its normal and active images. Each image's
     * pixel size is filled in from its loaded bitmap.
     */
    static class ButtonDefine {
        String mKey ;
        int mCmd ;
        ButtonImageSpec mImageNormalSpec, mImageActiveSpec ;
        int mPosX, mPosY ;
        float mAncX, mAncY ;
        int mSizeX, mSizeY ;

        ButtonDefine() {
            mImageNormalSpec = new ButtonImageSpec() ;
            mImageActiveSpec = new ButtonImageSpec() ;
        }
    }

    private HashMap<String, ButtonDefine> mRegisteredButtons = new HashMap<String, ButtonDefine>() ;
    private boolean mIsRegisteredButtons = false ;

    /**
     * A null key becomes the command's text form. A missing image path falls back to the other
     * path. Each image key is the button key, then "://", then the path.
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

            // The entry is stored before the image lookups below, which get the same map and key.
            // If a lookup throws, the entry stays in the map with zero image sizes and null is
            // returned. A second registration with the same key replaces the first.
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
        // The quit button uses the same image for both states and is anchored at its centre.
        RegisterButton(ctrl, mRegisteredButtons, null, 9,    xPels(2417),   xPels(   80), 0.5f, 0.5f, toolSizeX,toolSizeY, "emgx/tool/quit", "emgx/tool/quit");
    }

    private void DoRegisterButtons() {
        // Registration runs once per instance. It reads MiniT, MiniH, PageL and PageW, so
        // LayoutBasic must have run first.
        if (mIsRegisteredButtons) return ;
        mIsRegisteredButtons = true ;

        DoRegisterBasicButtons(this, mRegisteredButtons) ;

        int toolSizeX = xPels(207);
        int toolSizeY = xPels(49);

        int y ;
        int i ;

        int CtrlH = MiniH ;
        // Centres the buttons vertically in the Mini band.
        y = MiniT + (CtrlH - toolSizeY) / 2 ;
        int gap ;
        int reqSpaceW ;
        int startX ;

        {
            gap = xPels(9);

            // Pinned to the right edge. Commands 25 and 26 are pinned to the left edge.
            RegisterButton(null, 21, ww - xPels(20) - toolSizeX,            y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");
            RegisterButton(null, 25, xPels(20),                             y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");
            RegisterButton(null, 26, xPels(20) + toolSizeX + gap,           y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");

            gap = xPels(9);
            // Centres a row of n buttons: total width n*w + (n-1)*gap. At 2560 wide with 3 buttons
            // this is 639, so startX is 960. If the row is wider than the page, startX goes
            // negative.
            reqSpaceW = toolSizeX*MaxNumMainLane + gap*(MaxNumMainLane-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
            for(i = 0 ; i < MaxNumMainLane ; i++) {
                // Commands run from 90 to 90+MaxNumMainLane-1.
                RegisterButton(null, 90 + i, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_device_bg", "emgx/tool/tool2_device_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*3 + gap*2 ;
            startX = PageL + (PageW - reqSpaceW) / 2;

            for(i = 0 ; i < 3 ; i++) {
                RegisterButton(null, 22 + i, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_activity_bg", "emgx/tool/tool2_activity_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*2 + gap*(2-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
            for(i = 0 ; i < 2 ; i++) {
                RegisterButton(null, 27 + i, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_imbalance_bg", "emgx/tool/tool2_imbalance_bg_a");
            }
        }

        {
            gap = xPels(9);
            reqSpaceW = toolSizeX*5 + gap*(5-1) ;
            startX = PageL + (PageW - reqSpaceW) / 2;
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
            for(i = 0 ; i < 2 ; i++) {
                int cmd;
                if (i == 0) {cmd = 13;}
                else {cmd = 12;}
                RegisterButton(null, cmd, startX + (toolSizeX + gap)*(i), y, 0f, 0f, toolSizeX,toolSizeY, "emgx/tool/tool2_analysis_bg", "emgx/tool/tool2_analysis_bg_a");
            }
        }

    }

    public static void DrawButton(ACtrl ctrl, HashMap<String, ButtonDefine> mRegisteredButtons, Canvas c, Paint p, String key, int cmd, boolean active, UiSet UiRoot, UiSet UiDown) {
        int UiDownId ;
        if (UiDown != null && UiDown.Ctrl == ctrl) UiDownId = UiDown.CtrlId ; else UiDownId = -1 ;

        ButtonDefine btn = GetButton(mRegisteredButtons, key, cmd) ;
        if (btn == null) return ;

        // The active image is shown when requested or while this control's pressed command equals
        // the button's command.
        Bitmap image = GetButtonImage(ctrl, mRegisteredButtons, key, cmd, active || (btn.mCmd >= 0 && UiDownId == btn.mCmd)) ;
        if (image == null) return ;
        // The anchor is a fraction of the image size. For example, the quit button with anchor 0.5
        // and logical position 2417,80 is centred on that point.
        float x = btn.mPosX - btn.mAncX * image.getWidth();
        float y = btn.mPosY - btn.mAncY * image.getHeight();
        p.setAlpha(255);
        c.drawBitmap(image, x, y, p);
        // The hit rectangle always follows the normal (inactive) image.
        image = GetButtonImage(ctrl, mRegisteredButtons, key, cmd, false);
        x = btn.mPosX - btn.mAncX * image.getWidth();
        y = btn.mPosY - btn.mAncY * image.getHeight();
        _prevButtonRect.set(x, y, x + image.getWidth(), y + image.getHeight());

        // The rectangle is copied because _prevButtonRect is one static shared by every DrawButton
        // call. A hit area is added only once per command, and never for a negative command.
        if (btn.mCmd >= 0 && UiRoot != null &&  UiRoot.FindFast(ctrl, btn.mCmd) == null) UiRoot.Add(new RectF(_prevButtonRect), ctrl, btn.mCmd);
    }

    private void DrawButton(Canvas c, Paint p, String key, int cmd, boolean active, UiSet UiRoot, UiSet UiDown) {
        DrawButton(this, mRegisteredButtons, c, p, key, cmd, active, UiRoot, UiDown) ;
    }

    private void DrawTextInPrevButtonRect(Canvas c, Paint p, String text, int color, float size) {
        // This uses whichever button DrawButton last drew, on any page. If that call returned
        // early, the rectangle is stale.
        DrawTextInRect(c, p, _prevButtonRect.left, _prevButtonRect.top, _prevButtonRect.right, _prevButtonRect.bottom, text, color, size) ;
    }
    static void DrawTextInRect(Canvas c, Paint p, float l, float t, float r, float b, String text, int color, float size) {
        UiUtil.DrawTextInRect(c, p, l, t, r, b, text, color, size) ;
    }

    static int xPels(int logicalX) {
        return Math.round(logicalX*toXPels) ;
    }
    static int yPels(int logicalY) {
        return Math.round(logicalY*toYPels) ;
    }

    static void InitMetric(int ww, int wh) {
        mDisplayW   = ww;
        mDisplayH   = wh;

        // Scale factors from the 2560x1600 logical space. At 1920x1200 both are 0.75, and
        // xPels(166) rounds 124.5 up to 125. Until this runs, both factors are 0, so every xPels
        // and yPels result is 0.
        toXPels = (float)(mDisplayW/2560.) ;
        toYPels = (float)(mDisplayH/1600.) ;
    }

    static void LayoutBasic(int ww, int wh) {
        InitMetric(ww, wh) ;

        ChnlL = xPels(  19) ;
        ChnlR = xPels( 307) ;
        ChnlW = ChnlR - ChnlL ;

        GrphL = xPels( 438) ;
        GrphR = xPels(2110) ;
        GrphW = GrphR - GrphL ;

        GsclW = xPels(60) ;
        GsclR = GrphR ;
        GsclL = GsclR - GsclW ;

        // The scale column is cut off the graph's right end, so the two touch. In logical units
        // the graph is 438..2050 and the scale is 2050..2110.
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
        // The grid rectangles span the full page width. lSect, lTime and lStat span only the graph
        // columns.
        lSectGrid.set(PageL,  SectT,  PageR,  SectB) ; lSect.set(GrphL,  SectT,  GrphR,  SectB) ;
        lBodyGrid.set(PageL,  BodyT,  PageR,  BodyB) ;
        lTimeGrid.set(PageL,  TimeT,  PageR,  TimeB) ; lTime.set(GrphL,  TimeT,  GrphR,  TimeB) ;
        lStatGrid.set(PageL,  StatT,  PageR,  StatB) ; lStat.set(GrphL,  StatT,  GrphR,  StatB) ;
    }
}
