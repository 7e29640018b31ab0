/*
 * Draws a panel for a Pu1Test document using the same head and body layout as the exercise panel.
 * The bar and its value label show the live value while the test runs and the maximum otherwise,
 * and the bar adds average and maximum markers with the maximum printed over it. OnDraw rebuilds
 * the rectangles from mCtrlRectOut on each frame, registers the bar once as a drag target and
 * calls the render helpers. Dragging on the bar sets Cfg_Scl relative to a snapshot taken at
 * touch-down, and a cancel restores it. No unit text is appended to any value.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu1Test extends AFragDiag
{
	static final int Cmd_UpGrp=30220000;
			private boolean mDragMoving; private boolean mDragHorz;
			private final Rect UpRect=new Rect();
			private final Rect UpHeadRect=new Rect();
			private final Rect UpBodyRect=new Rect();
	private final Rect UpHeadStrRect=       new Rect();
	private final Rect UpHeadRlxRect=       new Rect();
	private final Rect UpHeadNowRect=       new Rect();
	private final Rect UpBodyUniRect=       new Rect();
	private final Rect UpBodyGrpRect=       new Rect();
			Pu1Test mDoc; private final Pu1Test mDocPrv=new Pu1Test(null,0); private final Pu1Test mDocTxt=new Pu1Test(null,0);
			Pu1Recx mRec;
			private String NowStr=""; private String Cfg_SclStr1="",Cfg_SclStr2="",Cfg_SclStr3="";
			/**
			 * GrpMaxStr_V10 caches the maximum in tenths and starts at -32767, so the first draw
			 * formats the string unless the maximum rounds to exactly that many tenths.
			 */
			private int GrpMaxStr_V10=-32767; private String GrpMaxStr_Str="";


		AFragDiagPu1Test(MainActivity Activity,ARecx _Rec,ADocx _Doc)
			{
			super(Activity,Cmd_UpGrp);
			mRec=(Pu1Recx)_Rec; mDoc=(Pu1Test)_Doc;
			}


		@Override
	void OnCreate(boolean FirstCreate)
			{
			super.OnCreate(FirstCreate);
			// mDocTxt is the comparison copy behind the cached strings, so it is invalidated on
			// each create before drawing resumes.
			mDocTxt.Invalidate();
			}

		@Override
	boolean OnCommand(Object Ctrl,int CtrlId)
			{
			// Commands from this control return true without any action, and all others go to the
			// base class.
			if(Ctrl==this)
				{
				}
			else return super.OnCommand(Ctrl,CtrlId);
			return true;
			}


		@Override
	void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
			{
			if(AIdex.mSaving) return;
			final MyExecutor mExecutor=mActivity.mExecutor;
			final Pux_Dev Pux=mExecutor.Pux_FromIdd(IDD);
			final Rect rc=mCtrlRectOut;
		int w=rc.width(),h=rc.height(),w1;
			UpRect.set(rc);
			final int UpGapH=GetGeneralMargin();
			UpHeadRect.set(UpRect); UpHeadRect.top+=UpGapH; UpHeadRect.bottom=UpHeadRect.top+Math.round(UpRect.height()*0.15f);
			UpBodyRect.set(UpRect); UpBodyRect.top=UpHeadRect.bottom+UpGapH; UpBodyRect.bottom-=UpGapH;
		int rw=UpHeadRect.width(),rh=UpHeadRect.height();
		// Centers the square slots at 17.5% and 82.5% of the head width; rw=400 and rh=60 give
		// w1=40 and a left slot spanning 40..100.
		w1=Math.round(rw*0.175f-rh*0.5f);
		UpHeadStrRect.set(UpHeadRect); UpHeadStrRect.left+=w1; UpHeadStrRect.right=UpHeadStrRect.left+rh;
		UpHeadRlxRect.set(UpHeadRect); UpHeadRlxRect.right-=w1; UpHeadRlxRect.left=UpHeadRlxRect.right-rh;
		w1=Math.round(UpHeadRect.width()*0.325f);
		UpHeadNowRect.set(UpHeadRect); UpHeadNowRect.left+=w1; UpHeadNowRect.right-=w1;
				w=UpBodyRect.width(); h=UpBodyRect.height();
				w1=Math.round(UpBodyRect.width()*0.25f);
		UpBodyUniRect.set(UpBodyRect); UpBodyUniRect.left+=w1; UpBodyUniRect.right-=w1;
		UpBodyGrpRect.set(UpBodyRect); UpBodyGrpRect.left=UpHeadNowRect.left; UpBodyGrpRect.right=UpHeadNowRect.right;
		// The FindFast check keeps repeated draws from adding duplicate hit areas for the bar.
		if(UiRoot.FindFast(this,Cmd_UpGrp)==null) UiRoot.Add(new RectF(UpBodyGrpRect),this,Cmd_UpGrp);
			Up_RenderHeadStr(c,p,Pux);
			Up_RenderHeadRlx(c,p,Pux);
			Up_RenderHeadNow(c,p,Pux);
			Up_RenderBodyGrp(c,p,Pux);
			Up_RenderBodyUni(c,p,Pux);
			}


		private void Up_RenderHeadStr(Canvas c,Paint p,Pux_Dev Pux)
			{
			}


		private void Up_RenderHeadRlx(Canvas c,Paint p,Pux_Dev Pux)
			{
			}


	private void Up_RenderHeadNow(Canvas c,Paint p,Pux_Dev Pux)
		{
		final Pu1Test Doc=mDoc,DocTxt=mDocTxt;
		final Rect rc=UpHeadNowRect;
		p.setTextSize(rc.height()*0.5f); Utils.DrawRect(c,rc,0xffffccaa,true,p); Utils.DrawRect(c,rc,0xff000000,false,p);
		// While not running, the label holds the maximum rather than the live value, and it is
		// reformatted to one decimal only when that reference changes.
		float Ref_NowVal=Doc.IsRunning()?Doc.NowVal:Doc.MaxVal;
		if(DocTxt.NowVal!=Ref_NowVal) {DocTxt.NowVal=Ref_NowVal; NowStr=String.format("%.1f",DocTxt.NowVal);}
		p.setColor(0xff444444); Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,NowStr,p);
		}


		private void Up_RenderBodyUni(Canvas c,Paint p,Pux_Dev Pux)
			{
			final Pu1Test Doc=mDoc,DocTxt=mDocTxt;
			if(DocTxt.Cfg_Scl!=Doc.Cfg_Scl)
				{
				DocTxt.Cfg_Scl=Doc.Cfg_Scl;
				Cfg_SclStr1=String.valueOf(DocTxt.Cfg_Scl);
				// The mid-scale label is an integer half for an even scale (10 gives "5") and one
				// decimal for an odd one (7 gives "3.5").
				Cfg_SclStr2=((DocTxt.Cfg_Scl&1)==0) ? (String.valueOf(DocTxt.Cfg_Scl/2)):(String.format("%.1f",DocTxt.Cfg_Scl*0.5f));
				Cfg_SclStr3=String.valueOf(0);
				}
			final Rect rc=UpBodyUniRect,rc2=UpBodyGrpRect;
			final int align=Gravity.CENTER;
			int x,y,x1,TextX; float TextS;
		// scale ticks on the left and right side of the bar
		for(int pass=0;pass<2;pass++)
			{
			// OR-ing with 1 keeps the tick width odd so the vertical line lands on a center pixel;
			// a 25 px gap gives x1=13 and the line at x+6.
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
			final Pu1Test Doc=mDoc;
			final Rect rc=UpBodyGrpRect,rc2=UpBodyUniRect;
			Utils.DrawRect(c,rc,Utils.Lighten(Utils.Lighten(0xff0000ff)),true,p);
			float Ref_NowVal=Doc.IsRunning()?Doc.NowVal:Doc.MaxVal;
		// Uses the same reference value as the label; height 200, value 45 and scale 90 give 100
		// px of fill measured up from the bottom.
		int y=Math.round(rc.height()*Ref_NowVal/Doc.Cfg_Scl),y1;
		y=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
		Utils.DrawRect(c,rc.left,y,rc.right,rc.bottom,Utils.Lighten(0xffff0000),true,p);
		Utils.DrawRect(c,rc,0xff0000ff,false,p);
		// Odd thickness of at least 3; a 500 px bar gives 5, drawn from y1-2 to y1+3.
		int Thk=Math.max(3,Math.round(rc.height()*0.01f)|1),ThkHalf=Thk/2;
			// Markers appear only for positive values: the average in pale red and the maximum in
			// full red, across the wider scale rectangle.
			if(Doc.AvrVal>0)
				{
				y=Math.round(rc.height()*Doc.AvrVal/Doc.Cfg_Scl);
				y1=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
				Utils.DrawRect(c,rc2.left,y1-ThkHalf,rc2.right,y1+ThkHalf+1,0xffffcccc,true,p);
				}
			if(Doc.MaxVal>0)
				{
				y=Math.round(rc.height()*Doc.MaxVal/Doc.Cfg_Scl);
				y1=rc.bottom-Utils.ConstrainI(0,rc.height(),y);
				Utils.DrawRect(c,rc2.left,y1-ThkHalf,rc2.right,y1+ThkHalf+1,0xffff0000,true,p);
				}
			int Mv10=Math.round(Doc.MaxVal*10.0f);
			// Splits the tenths into whole and decimal parts, so 12.34 becomes 123 and then
			// "12.3"; the string is rebuilt only when the tenths change.
			if(GrpMaxStr_V10!=Mv10) GrpMaxStr_Str=((GrpMaxStr_V10=Mv10)/10)+"."+(Mv10%10);
			// The maximum's text size is the bar width divided by 2.4, centered on the bar.
			float s=rc.width()/2.4f; p.setTextSize(s); p.setColor(0xff000000);
			Utils.DrawTextSingle(c,rc.exactCenterX(),rc.exactCenterY(),Gravity.CENTER,GrpMaxStr_Str,p);
			}


	@Override
		boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd)
			{
			if(Ctrl!=this) return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
			final Pu1Test Doc=mDoc;
			Doc.mDragCmd=Cmd;
			if(Evt==ACtrl.CmdDragEvent.Down)
				{
				// Each move recomputes the scale from this snapshot, and a cancel copies it back.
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
				int ox=DragBeg.x,oy=DragBeg.y;
				int x=DragEnd.x,y=DragEnd.y;
				int Dx=x-ox,Dy=y-oy; float Amount;
				// drag direction is locked once the movement passes the threshold
				if(!mDragMoving)
					{
					float Ax=Math.abs(Dx),Ay=Math.abs(Dy),Allow=mWindow.mUiScale*10.0f;
					if(Ax>=Ay) {if(Ax>=Allow) {mDragMoving=true; mDragHorz=true;}}
					else {if(Ay>=Allow) {mDragMoving=true; mDragHorz=false;}}
					if(!mDragMoving) return false;
					}
				// Amount is the drag distance in half-widths of the control, positive rightward or
				// upward. It is negated for ScaleValue, and the result goes through ConstrainI
				// with 2 and 400 before setting Cfg_Scl, the divisor of every bar height.
				Amount=mDragHorz?(Dx):(-Dy); Amount/=(mCtrlRect.width()*0.5f);
				if(Cmd==Cmd_UpGrp) Doc.Cfg_Scl=Utils.ConstrainI(2,400,Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl,-Amount)));
				}
			return false;
			}

}
