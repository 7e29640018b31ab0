/*
 * Draws a panel for a Pu1Exer document: a head row with two square indicators, "A" and "B", around
 * the current value, and a body with a vertical bar filled to that value against a scale, with
 * markers for the above and below limits. OnDraw rebuilds every sub-rectangle from mCtrlRectOut on
 * each call, registers the bar as a drag target, and then runs the render helpers, which read
 * those shared rectangles. Formatted strings are cached and rebuilt only when mDocTxt's copies of
 * the values or the unit text differ. Dragging on the bar rescales Cfg_Scl from a snapshot taken
 * at touch-down, and a cancel restores that snapshot.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Exer extends AFragDiag
{
	static final int Cmd_UpGrp=30230000;
			private String UnitStr=""; private boolean UnitStrChanged;
			private boolean mDragMoving; private boolean mDragHorz;
			private final Rect UpRect=new Rect();
			private final Rect UpHeadRect=new Rect();
			private final Rect UpBodyRect=new Rect();
	private final Rect UpHeadStrRect=       new Rect();
	private final Rect UpHeadRlxRect=       new Rect();
	private final Rect UpHeadNowRect=       new Rect();
	private final Rect UpBodyUniRect=       new Rect();
	private final Rect UpBodyGrpRect=       new Rect();
			Pu1Exer mDoc; private final Pu1Exer mDocPrv=new Pu1Exer(null,0); private final Pu1Exer mDocTxt=new Pu1Exer(null,0);
		Pu1Recx mRec;
			private String Now_ValStr=""; private String Cfg_SclStr1="",Cfg_SclStr2="",Cfg_SclStr3="";


		AFragDiagPu1Exer(MainActivity Activity,ARecx _Rec,ADocx _Doc)
			{
			super(Activity,Cmd_UpGrp);
			mRec=(Pu1Recx)_Rec; mDoc=(Pu1Exer)_Doc;
			}


		@Override
	void OnCreate(boolean FirstCreate)
			{
			super.OnCreate(FirstCreate);
			mDocTxt.Invalidate();
			}

		@Override
	boolean OnCommand(Object Ctrl,int CtrlId)
			{
			return super.OnCommand(Ctrl,CtrlId);
			}


		@Override
	void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
			{
			if(AIdex.mSaving) return;
			String _UnitStr=mRec.UnitStr();
			// UnitStrChanged is set once per frame and read by both text helpers, so a unit change
			// rebuilds both cached strings even when the numbers are unchanged.
			if(!_UnitStr.equals(UnitStr)) {UnitStr=_UnitStr; UnitStrChanged=true;} else UnitStrChanged=false;
			final MyExecutor mExecutor=mActivity.mExecutor;
			final Pux_Dev Pux=mExecutor.Pux_FromIdd(IDD);
			final Rect rc=mCtrlRectOut;
			if(mDoc.Logging&&mDoc.mMilOk!=0)
				{
				Utils.DrawRect(c,rc,Utils.Lighten(Utils.Lighten(Utils.Lighten(0xffff0000))),true,p);
				}
			UpRect.set(rc);
			final int UpGapH=GetGeneralMargin();
			// The head takes 15% of the panel height below a margin, and the body fills the rest
			// after a second margin; with height 400 and margin 8, the head is 60 px tall and the
			// body starts 76 px down.
			UpHeadRect.set(UpRect); UpHeadRect.top+=UpGapH; UpHeadRect.bottom=UpHeadRect.top+Math.round(UpRect.height()*0.15f);
			UpBodyRect.set(UpRect); UpBodyRect.top=UpHeadRect.bottom+UpGapH; UpBodyRect.bottom-=UpGapH;
		int rw=UpHeadRect.width(),rh=UpHeadRect.height(),w1;
		// Places the square indicators so their centers sit at 17.5% and 82.5% of the width:
		// rw=400 and rh=60 give w1=70-30=40, so the left square spans 40..100 with its center at
		// 70.
		w1=Math.round(rw*0.175f-rh*0.5f);
		UpHeadStrRect.set(UpHeadRect); UpHeadStrRect.left+=w1; UpHeadStrRect.right=UpHeadStrRect.left+rh;
		UpHeadRlxRect.set(UpHeadRect); UpHeadRlxRect.right-=w1; UpHeadRlxRect.left=UpHeadRlxRect.right-rh;
		// The value label keeps the middle 35% of the head width, the scale area keeps the middle
		// 50% of the body, and the bar reuses the label's horizontal span.
		w1=Math.round(UpHeadRect.width()*0.325f);
		UpHeadNowRect.set(UpHeadRect); UpHeadNowRect.left+=w1; UpHeadNowRect.right-=w1;
			w1=Math.round(UpBodyRect.width()*0.25f);
		UpBodyUniRect.set(UpBodyRect); UpBodyUniRect.left+=w1; UpBodyUniRect.right-=w1;
		UpBodyGrpRect.set(UpBodyRect); UpBodyGrpRect.left=UpHeadNowRect.left; UpBodyGrpRect.right=UpHeadNowRect.right;
		// Checking FindFast first stops each redraw from adding another hit area for the bar.
		if(UiRoot.FindFast(this,Cmd_UpGrp)==null) UiRoot.Add(new RectF(UpBodyGrpRect),this,Cmd_UpGrp);
			// The bar is drawn before the scale, so the ticks and their labels paint over the
			// limit markers, which span the wider scale rectangle.
			Up_RenderHeadStr(c,p,Pux);
			Up_RenderHeadRlx(c,p,Pux);
			Up_RenderHeadNow(c,p,Pux);
			Up_RenderBodyGrp(c,p,Pux);
			Up_RenderBodyUni(c,p,Pux);
			}


		private void Up_RenderHeadStr(Canvas c,Paint p,Pux_Dev Pux)
			{
			final Pu1Exer Doc=mDoc;
			final Rect rc=UpHeadStrRect;
			int FillColor=0xffcccccc;
			if(Doc.Cfg_AboveEnb)
				{
				FillColor=0xffff0000;
				// When mExStep is 1, the colour switches between full and lightened every 250 ms
				// of the clock; on any other step it stays lightened, and when disabled it stays
				// grey.
				if(Doc.mExStep!=1) FillColor=Utils.Lighten(FillColor);
				else if(System.currentTimeMillis()%500<250) FillColor=Utils.Lighten(FillColor);
				}
			Utils.DrawRect(c,rc,FillColor,true,p);
			p.setTextSize(rc.height()*0.5f); p.setColor(0xffffffff); Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,"A",p);
			}


		private void Up_RenderHeadRlx(Canvas c,Paint p,Pux_Dev Pux)
			{
			final Pu1Exer Doc=mDoc;
			final Rect rc=UpHeadRlxRect;
			int FillColor=0xffcccccc;
			if(Doc.Cfg_BelowEnb)
				{
				FillColor=0xff0000ff;
				if(Doc.mExStep!=1) FillColor=Utils.Lighten(FillColor);
				else if(System.currentTimeMillis()%500<250) FillColor=Utils.Lighten(FillColor);
				}
			Utils.DrawRect(c,rc,FillColor,true,p);
			p.setTextSize(rc.height()*0.5f); p.setColor(0xffffffff); Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,"B",p);
			}


	private void Up_RenderHeadNow(Canvas c,Paint p,Pux_Dev Pux)
		{
		final Pu1Exer Doc=mDoc,DocTxt=mDocTxt;
		final Rect rc=UpHeadNowRect;
		// Formats with one decimal followed by the unit, so 12.34 with unit "V" gives "12.3V".
		if(UnitStrChanged||DocTxt.Now_Val!=Doc.Now_Val) {DocTxt.Now_Val=Doc.Now_Val; Now_ValStr=String.format("%.1f",DocTxt.Now_Val)+UnitStr;}
		ACtrlUtil.Label(c,p,rc.left,rc.top,rc.right,rc.bottom,Now_ValStr);
		}


		private void Up_RenderBodyUni(Canvas c,Paint p,Pux_Dev Pux)
			{
			final Pu1Exer Doc=mDoc,DocTxt=mDocTxt;
			if(UnitStrChanged||DocTxt.Cfg_Scl!=Doc.Cfg_Scl)
				{
				DocTxt.Cfg_Scl=Doc.Cfg_Scl;
				Cfg_SclStr1=String.valueOf(DocTxt.Cfg_Scl)+UnitStr;
				// The middle tick shows half the scale, as an integer when the scale is even (10
				// gives "5") and with one decimal when it is odd (7 gives "3.5").
				Cfg_SclStr2=((DocTxt.Cfg_Scl&1)==0) ? (String.valueOf(DocTxt.Cfg_Scl/2)+UnitStr):(String.format("%.1f",DocTxt.Cfg_Scl*0.5f)+UnitStr);
				Cfg_SclStr3=String.valueOf(0)+UnitStr;
				}
			final Rect rc=UpBodyUniRect,rc2=UpBodyGrpRect;
			final int align=Gravity.CENTER;
			int x,x1,y,TextX; float TextS;
		// scale ticks on the left and right side of the bar
		for(int pass=0;pass<2;pass++)
			{
			// OR-ing with 1 makes the tick width odd, so the vertical line at (2x+x1-1)/2 falls on
			// its center pixel; a 25 px gap gives x1=13 and puts the line at x+6.
			if(pass==0) {x1=(rc2.left-rc.left)/2|1; x=rc.left; TextX=UpHeadStrRect.centerX();}
			else {x1=(rc.right-rc2.right)/2|1; x=rc.right-x1; TextX=UpHeadRlxRect.centerX();}
			TextS=rc2.width(); TextS=TextS/8;
			p.setTextSize(TextS); p.setColor((Doc.mDragCmd==Cmd_UpGrp)?0xffff0000:0xff444444);
			c.drawLine((x+x+x1-1)/2,rc.top,(x+x+x1-1)/2,rc.bottom-1,p);
			y=rc.top;
			c.drawLine(x,y,x+x1-1,y,p);
			Utils.DrawTextSingle(c,TextX,y,align,Cfg_SclStr1,p);
			y=rc.centerY();
			c.drawLine(x,y,x+x1-1,y,p);
			Utils.DrawTextSingle(c,TextX,y,align,Cfg_SclStr2,p);
			y=rc.bottom-1;
			c.drawLine(x,y,x+x1-1,y,p);
			Utils.DrawTextSingle(c,TextX,y,align,Cfg_SclStr3,p);
			}
			}


		private void Up_RenderBodyGrp(Canvas c,Paint p,Pux_Dev Pux)
			{
			final Pu1Exer Doc=mDoc;
			float Now_Vald=Doc.Now_Val;
			final Rect rc=UpBodyGrpRect,rc2=UpBodyUniRect;
			Utils.DrawRect(c,rc,Utils.Lighten(Utils.Lighten(0xff0000ff)),true,p);
		// The fill height is the value's share of Cfg_Scl: height 200, value 30 and scale 100 give
		// 60 px. It passes through ConstrainI with 0 and the height and is then measured up from
		// the bottom.
		int y=Math.round(rc.height()*Now_Vald/Doc.Cfg_Scl),y1;
		y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
		Utils.DrawRect(c,rc.left,y,rc.right,rc.bottom,Utils.Lighten(0xffff0000),true,p);
		Utils.DrawRect(c,rc,0xff0000ff,false,p);
		// Marker thickness is odd and at least 3; a 500 px bar gives 5, drawn from y1-2 to y1+3.
		int Thk=Math.max(3,Math.round(rc.height()*0.01f)|1),ThkHalf=Thk/2;
			// also shown while the matching enable command is being dragged
			if(Doc.Cfg_AboveEnb||Doc.mDragCmd==30330001)
				{
				y=Math.round(rc.height()*Doc.Cfg_AboveVal/Doc.Cfg_Scl);
				y1=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
				Utils.DrawRect(c,rc2.left,y1-ThkHalf,rc2.right,y1+ThkHalf+1,0xffff0000,true,p);
				}
			if(Doc.Cfg_BelowEnb||Doc.mDragCmd==30330002)
				{
				y=Math.round(rc.height()*Doc.Cfg_BelowVal/Doc.Cfg_Scl);
				y1=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
				Utils.DrawRect(c,rc2.left,y1-ThkHalf,rc2.right,y1+ThkHalf+1,0xff0000ff,true,p);
				}
			}


	@Override
		boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd)
			{
			if(Ctrl!=this) return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
			final Pu1Exer Doc=mDoc;
			Doc.mDragCmd=Cmd;
			if(Evt==ACtrl.CmdDragEvent.Down)
				{
				// Every later move is computed from this snapshot, so each move sets the scale
				// from its starting value instead of adding to it.
				mDocPrv.From(Doc); mDragMoving=false;
				}
			else
			if(Evt==ACtrl.CmdDragEvent.Up||Evt==ACtrl.CmdDragEvent.Cancel)
				{
				Doc.mDragCmd=-1;
				if(Evt==ACtrl.CmdDragEvent.Cancel) Doc.From(mDocPrv);
				}
			else
			if(Evt==ACtrl.CmdDragEvent.Move)
				{
				int Dx=DragEnd.x-DragBeg.x,Dy=DragEnd.y-DragBeg.y; float Amount;
				// drag direction is locked once the movement passes the threshold
				if(!mDragMoving)
					{
					float Ax=Math.abs(Dx),Ay=Math.abs(Dy),Allow=mWindow.mUiScale*10.0f;
					if(Ax>=Ay) {if(Ax>=Allow) {mDragMoving=true; mDragHorz=true;}}
					else {if(Ay>=Allow) {mDragMoving=true; mDragHorz=false;}}
					if(!mDragMoving) return false;
					}
				// Amount is the drag distance in half-widths of the control, positive for
				// rightward or upward drags. It is negated for ScaleValue, and the result passes
				// through ConstrainI with 2 and 400 before becoming Cfg_Scl, which divides the bar
				// heights.
				Amount=mDragHorz?(Dx):(-Dy); Amount/=(mCtrlRect.width()*0.5f);
				if(Cmd==Cmd_UpGrp) Doc.Cfg_Scl=Utils.ConstrainI(2,400,Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl,-Amount)));
				}
			return false;
			}

}
