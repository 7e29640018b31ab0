/*
 * Draws a dial panel and handles its touch input. A circle with crosshair and a fixed triangle
 * shows a bar rotated by mDoc.Now_Val[2], with a label for Now_Val[0] on the left, one for
 * Now_Val[1] on the right, and a button above the circle showing the value at mDoc.Cfg_Idx.
 * Tapping the button switches Cfg_Idx between 2 and 3. Dragging rescales mDoc.Cfg_Scl from a
 * snapshot taken on touch-down, and a cancelled drag restores that snapshot. Formatted strings are
 * cached and rebuilt only when a value or the unit string changes.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;

class AFragDiagPu2Exe1 extends AFragDiag{

    /**
     * mDragMoving stays false until a drag passes the movement threshold, and mDragHorz then fixes
     * the axis for the rest of that drag.
     */
    private boolean mDragMoving,mDragHorz;
    /**
     * Last triangle corners, so the path is rebuilt only when the geometry changes.
     */
    private PointF TriPt1 =new PointF(), TriPt2 =new PointF(), TriPt3 =new PointF();
    private Path TriPath;

    private String UnitStr="";
    private boolean UnitStrChanged;
    private int UpDiagRadius;
    private final Rect UpRect=new Rect();
    private final Rect UpDiagRect=new Rect();
    /**
     * Copy of mDoc taken on drag-down, used as the base for scaling and restored on cancel.
     */
    private final Pu2Exe1 mDocPrv=new Pu2Exe1(null,0);
    /**
     * Holds the values that Now_ValStr was last formatted from.
     */
    private final Pu2Exe1 mDocTxt=new Pu2Exe1(null,0);
    private final String[] Now_ValStr=new String[4];
Pu2Recx mRec;
Pu2Exe1 mDoc;
    AFragDiagPu2Exe1(MainActivity Activity,ARecx _Rec,ADocx _Doc){
        super(Activity, Cmd_UpGrp);
        mRec=(Pu2Recx)_Rec;
        mDoc=(Pu2Exe1)_Doc;
}
    @Override
    void OnCreate(boolean FirstCreate) {
        super.OnCreate(FirstCreate);
        // Runs on every create, first or not, before OnDraw compares mDocTxt against mDoc.
        mDocTxt.Invalidate();
    }
    @Override
    boolean OnCommand(Object Ctrl,int CtrlId){
        if(Ctrl==this){
            if(CtrlId==Cmd_UpIdx){
                // Any value other than 3 becomes 3, so Cfg_Idx ends up as 2 or 3.
                mDoc.Cfg_Idx=(mDoc.Cfg_Idx==3?2:3);
            }
            return true;
        }else{
            return super.OnCommand(Ctrl,CtrlId);
        }
    }
    @Override
    void OnDraw(Canvas c, Paint p, UiSet UiRoot,UiSet UiDown) {
        //存檔中暫不繪製
        if(AIdex.mSaving)return;
        final String _UnitStr=mRec.UnitStr();
        // The flag makes the label loop below reformat all four strings when the unit text
        // changes.
        if(!_UnitStr.equals(UnitStr)){
            UnitStr=_UnitStr;
            UnitStrChanged=true;
        }else{
            UnitStrChanged=false;
        }
        Rect rc=mCtrlRectOut;
        // Tints the whole control red while logging and mExeNumOk is nonzero.
        if(mDoc.Logging&&mDoc.mExeNumOk!=0)
            Utils.DrawRect(c,rc,Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED))),true,p);
        UpRect.set(rc);
        final int UpGapH=GetGeneralMargin();
        final int UpGapW=GetGeneralMargin();
        UpDiagRect.set(UpRect);
        UpDiagRect.inset(UpGapW,UpGapH);
        // Radius fits two diameters across and most of the height, e.g. a 400x100 inner rect gives
        // min(100, 48) = 48.
        UpDiagRadius=Math.min(UpDiagRect.width()/4,Math.round(UpDiagRect.height()*0.475f));
        final int dl=UpDiagRect.left;
        final int dt=UpDiagRect.top;
        final int dr=UpDiagRect.right;
        final int db=UpDiagRect.bottom;
        final int dx=UpDiagRect.centerX();
        final int dy=UpDiagRect.centerY();
        //外框
        Utils.DrawRect(c,UpDiagRect,Color.DKGRAY,false,p);
        final Paint.Style OStyle=p.getStyle();
        //方向盤
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.LTGRAY);
        c.drawCircle(dx,dy,UpDiagRadius,p);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.DKGRAY);
        c.drawLine(dl,dy,dr-1,dy,p);
        c.drawLine(dx,dt,dx,db-1,p);
        //三角形指標
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.GRAY);
        final float Pt1x,Pt1y,Pt2x,Pt2y,Pt3x,Pt3y;
        Pt1x=dx;
        Pt1y=dy;
        Pt2x=dx-UpDiagRadius*0.5f;
        Pt2y=UpDiagRadius*1.01f+dy;
        Pt3x=UpDiagRadius*0.5f+dx;
        Pt3y=UpDiagRadius*1.01f+dy;
        if(TriPath==null||!TriPt1.equals(Pt1x,Pt1y)||!TriPt2.equals(Pt2x,Pt2y)||! TriPt3.equals(Pt3x,Pt3y)) {
            TriPt1.set(Pt1x,Pt1y);
            TriPt2.set(Pt2x,Pt2y);
            TriPt3.set(Pt3x,Pt3y);
            TriPath=new Path();
            TriPath.setFillType(Path.FillType.EVEN_ODD);
            TriPath.moveTo(TriPt1.x,TriPt1.y);
            TriPath.lineTo(TriPt2.x,TriPt2.y);
            TriPath.lineTo(TriPt3.x,TriPt3.y);
            TriPath.close();
        }
        c.drawPath(TriPath,p);
        //摇杆指标
        final float Rad = mDoc.Now_Val[2] / 400.0f * ((float) Math.PI / 2);
        final float lx = (float) Math.cos(Rad) * UpDiagRadius;
        // Negated because canvas y grows downward, so positive angles tilt the bar upward on the
        // right.
        final float ly = -(float)Math.sin(Rad) * UpDiagRadius;
        int OFlags=p.getFlags();
        p.setFlags(OFlags|Paint.ANTI_ALIAS_FLAG);
        float OStrW=p.getStrokeWidth();
        float RStrW=UpDiagRadius*0.2f;
        p.setStrokeWidth(RStrW);
        final float StickShadowOffY=0.15f*RStrW;
        p.setColor(0x33000000);
        // The bar spans the full diameter through the centre, and this darker copy shifted down
        // acts as a shadow.
        c.drawLine(dx+lx,dy+ly+StickShadowOffY, dx-lx,dy-ly+StickShadowOffY,p);
        p.setColor(ACtrlUtil.ButtonFlatColor);
        c.drawLine(dx+lx,dy+ly, dx-lx,dy-ly,p);
        p.setStrokeWidth(OStrW);
        p.setFlags(OFlags);
        p.setStyle(OStyle);
        // Free width between the circle and each side, e.g. 400 wide with radius 48 gives 152, so
        // BoxH = 51 and BoxW = 137.
        final int BoxSpaceW=(UpDiagRect.width()/2)-UpDiagRadius;
        final float TextSize=BoxSpaceW/6f;
        final int BoxH=Math.round(TextSize*2f);
        final int BoxW=Math.round(BoxSpaceW*0.9f);
        //配置
        final float CompVal=mDoc.Now_Val[2];
        final int OverS;
        // The strain threshold is tested first, so if both thresholds match, index 0 (left label)
        // flashes, index 1 (right label) flashes on the relax threshold, and -1 flashes neither.
        if(CompVal>=mDoc.Cfg_StrThr){
            OverS=0;
        }else if(CompVal<=mDoc.Cfg_RlxThr){
            OverS=1;
        }else{
            OverS=-1;
        }
        int BoxL,BoxR,BoxT,BoxB;
        for(int _S=0;_S<4;_S++) {
            final int S=_S;
            // All four strings are formatted here, though only index Cfg_Idx of 2 and 3 is drawn.
            if(UnitStrChanged||mDocTxt.Now_Val[S]!= mDoc.Now_Val[S]){
                mDocTxt.Now_Val[S]= mDoc.Now_Val[S];
                if(S<2){
                    Now_ValStr[S]=String.format("%.1f", mDocTxt.Now_Val[S])+UnitStr;
                }else{
                    final String Prefix;
                    if(S==3){
                        Prefix="Lt+Rt ";
                    }else{
                        Prefix="Lt-Rt ";
                    }
                    Now_ValStr[S]=Prefix+String.format("%.1f", mDocTxt.Now_Val[S])+UnitStr;
                }
            }
            if(S<2){
                BoxT=dy-BoxH/2;
                BoxB=BoxT+BoxH;
                if(S==0){
                    BoxL=dl+(BoxSpaceW-BoxW)/2;
                    BoxR=BoxL+BoxW;
                }else{
                    BoxR=dr-(BoxSpaceW-BoxW)/2;
                    BoxL=BoxR-BoxW;
                }
                final int FillColor;
                if(S==OverS){
                    // Alternates between two red shades every 250 ms for a 500 ms blink cycle.
                    if(System.currentTimeMillis()%500<250)
                        FillColor=Utils.Lighten(Utils.Lighten(Color.RED));
                    else
                        FillColor=Utils.Lighten(Utils.Lighten(Utils.Lighten(Color.RED)));
                }else{
                    FillColor=Color.WHITE;
                }
                    /*Draw*/ACtrlUtil.Label(c,p,BoxL,BoxT,BoxR,BoxB,Now_ValStr[S],
                    FillColor, ACtrlUtil.LabelTextColor);
            }else if(S==mDoc.Cfg_Idx){
                BoxT=Math.max(dt+3,dy-UpDiagRadius-BoxH/2);//屏幕左右四周空间小时，为了按钮可按，可以超过摇杆界限
                BoxB=BoxT+BoxH;
                // The button is twice BoxW wide and centred on the circle's vertical axis.
                BoxL=dx-BoxW;
                BoxR=BoxL+BoxW*2;
                    /*Draw*/ACtrlUtil.CmdButton(c, p, UiRoot,this,Cmd_UpIdx,
                    BoxL, BoxT, BoxR, BoxB,Now_ValStr[S],Ctrl_IsUi(UiDown,this,Cmd_UpIdx,true)?1f:0f,ACtrlUtil.ButtonFlatColor,
                    ACtrlUtil.ButtonShadowColor, ACtrlUtil.ButtonTextColor);
            }
        }
    }
    @Override
    boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl,int Cmd, Point DragBeg, Point DragEnd) {
        if(Ctrl!=this){
            return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
        }else{
            // Records the active command on mDoc; Up and Cancel reset it to -1.
            mDoc.mDragCmd=Cmd;
            if(Evt==ACtrl.CmdDragEvent.Down){
                // Snapshots the document and rearms the threshold for a new gesture.
                mDocPrv.From(mDoc);
                mDragMoving=false;
            }else if(Evt==ACtrl.CmdDragEvent.Up||Evt==ACtrl.CmdDragEvent.Cancel){
                mDoc.mDragCmd=-1;
                if(Evt==ACtrl.CmdDragEvent.Cancel){
                    mDoc.From(mDocPrv);
                }
            }else if(Evt==ACtrl.CmdDragEvent.Move){
                final int DeltaX=DragEnd.x-DragBeg.x;
                final int DeltaY=DragEnd.y-DragBeg.y;
                final float AbsX,AbsY,Allow;
                if(!mDragMoving){
                    AbsX=Math.abs(DeltaX);
                    AbsY=Math.abs(DeltaY);
                    // Threshold is 10 scaled UI units on the larger axis, and the axis is locked
                    // once it is passed.
                    Allow=mWindow.mUiScale*10f;
                    if(AbsX>=AbsY){
                        if(AbsX>=Allow){
                            mDragMoving=true;
                            mDragHorz=true;
                        }
                    }else{
                        if(AbsY>=Allow){
                            mDragMoving=true;
                            mDragHorz=false;
                        }
                    }
                    if(!mDragMoving){
                        // Below the threshold nothing changes yet.
                        return false;
                    }
                }
                // Distance is measured against half the control width, with upward drags positive,
                // e.g. width 400 and DeltaX 100 gives 0.5.
                final float Amount=(mDragHorz?DeltaX:-DeltaY)
                        /(mCtrlRect.width()*0.5f);
                switch (Cmd){
                    case Cmd_UpGrp://范围
                        // Always scales from the snapshot, not the current value, so repeated Move
                        // events do not compound, and the result is clamped to 2..800.
                        mDoc.Cfg_Scl=Utils.ConstrainI(2,800,
                                Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl,-Amount)));
                        break;
                }
            }
        }
        // Handled drag events on this control always report false.
        return false;
    }
    /**
     * Group id passed to the base class and matched in the drag switch; Cmd_UpIdx is the button
     * above the dial.
     */
    static final int Cmd_UpGrp=4023_0000;
    static final int Cmd_UpIdx=Cmd_UpGrp+1;
}
