/*
 * Shows and edits the settings of a timed threshold routine on a grid of up to five rows of
 * buttons and labels, and starts or stops it. When not in Idex mode, OnDraw first copies device
 * state into mRec and mDoc. It reformats display strings only when a value differs from the copy
 * kept in mDocTxt, then lays out the rows. OnCmdDragEvent edits mDoc: a tap toggles or steps a
 * setting, and a drag scales it from a snapshot taken at touch down. Cancel restores that
 * snapshot.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu1Exer extends AFragInfo {
	/**
	 * Command ids handed to the buttons and returned through OnCommand (Cmd_Start) or
	 * OnCmdDragEvent (the rest).
	 */
	static final int Cmd_LoAboveVal = 30330001;
	static final int Cmd_LoBelowVal = 30330002;
	static final int Cmd_LoKeepTime = 30330003;
	static final int Cmd_LoRpt      = 30330004;
	static final int Cmd_LoDel      = 30330005;
	static final int Cmd_Start      = 30330006;

	/**
	 * The casts throw ClassCastException if the record or document is not of the Pu1 types.
	 */
	AFragInfoPu1Exer(MainActivity Activity, ARecx _Rec, ADocx _Doc){ super(Activity,30330000); mRec=(Pu1Recx)_Rec; mDoc=(Pu1Exer)_Doc; }

	Pu1Recx     mRec;
	Pu1Exer     mDoc;
	/**
	 * Snapshot taken on drag Down. Move scales from it rather than from the live value, so steps
	 * do not compound, and Cancel copies it back.
	 */
	private final Pu1Exer mDocPrv=new Pu1Exer(null,0);
	/**
	 * Holds the values last turned into text, compared with mDoc on each draw.
	 */
	private final Pu1Exer mDocTxt=new Pu1Exer(null,0);
	private boolean mDragMoving,mDragHorz;

	@Override void OnCreate(boolean FirstCreate){
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override boolean OnCommand(Object Ctrl,int CtrlId){
		if(Ctrl==this){
			// The else pairs with the inner if, so Cmd_Start toggles between start and stop; any
			// command from this control returns true.
			if(CtrlId==Cmd_Start) if(!mDoc.IsRunning()){
				mDoc.Start(mRec);
				mDocTxt.Invalidate();
			}else{
				mDoc.Stop(mRec);
			}
			return true;
		}else{
			return super.OnCommand(Ctrl,CtrlId);
		}
	}

	private   String Cfg_AboveValStr="",Cfg_BelowValStr="";
	private   String Cfg_KeepTimeStr="";
	private   String Cfg_RptStr="",Cfg_DelStr="";
	private   String Now_RptStr="";
	/**
	 * Reused for every cell; Head, the line break and Body together must fit in 128 chars or put
	 * throws BufferOverflowException.
	 */
	private   final CharBuffer cbDraw=CharBuffer.allocate(128);
	private   boolean UnitStrChanged;
	private   String UnitStr="";

	@Override void OnDraw(Canvas c,Paint p, UiSet UiRoot,UiSet UiDown){
		if(AIdex.mSaving){ return; }
		if(!ADocx.IdexMode){
			final MyExecutor mExecutor=mActivity.mExecutor;
			final Pux_Dev Pux=mExecutor.Pux_FromIdd(IDD);
			mRec.Update(Pux);
			mDoc.Update(mRec,Pux);
		}
		final String _UnitStr=mRec.UnitStr();
		// A unit change forces both threshold strings to rebuild even when their numbers are
		// unchanged.
		if(!_UnitStr.equals(UnitStr)){ UnitStr=_UnitStr;  UnitStrChanged=true; }else{ UnitStrChanged=false; }
		if(UnitStrChanged||mDocTxt.Cfg_AboveVal!=mDoc.Cfg_AboveVal    ){  mDocTxt.Cfg_AboveVal=mDoc.Cfg_AboveVal    ;  Cfg_AboveValStr=String.format("%d",mDocTxt.Cfg_AboveVal); Cfg_AboveValStr+=UnitStr; }
		if(UnitStrChanged||mDocTxt.Cfg_BelowVal!=mDoc.Cfg_BelowVal    ){  mDocTxt.Cfg_BelowVal=mDoc.Cfg_BelowVal    ;  Cfg_BelowValStr=String.format("%d",mDocTxt.Cfg_BelowVal); Cfg_BelowValStr+=UnitStr; }
		if(mDocTxt.Cfg_KeepTime!=mDoc.Cfg_KeepTime){ mDocTxt.Cfg_KeepTime=mDoc.Cfg_KeepTime;  Cfg_KeepTimeStr=String.format("%d seconds",mDocTxt.Cfg_KeepTime);  }
		if(mDocTxt.Cfg_Rpt!=mDoc.Cfg_Rpt){ mDocTxt.Cfg_Rpt=mDoc.Cfg_Rpt;  Cfg_RptStr=String.format("%d times",mDocTxt.Cfg_Rpt);  }
		if(mDocTxt.Cfg_Del!=mDoc.Cfg_Del){ mDocTxt.Cfg_Del=mDoc.Cfg_Del;  Cfg_DelStr=String.format("%d seconds",mDocTxt.Cfg_Del);  }
		// Packs the repeat count and the done count into one int to detect a change in either,
		// e.g. 5 repeats with 3 done gives 503. The shown done count is capped at the repeat
		// count.
		if(mDocTxt.  Mix_Rpt!=mDoc.Cfg_Rpt*100+mDoc.Now_Rpt){ mDocTxt.  Mix_Rpt=mDoc.Cfg_Rpt*100+mDoc.Now_Rpt;  Now_RptStr=String.format("%d / %d",Math.min(mDoc.Cfg_Rpt,mDoc.Now_Rpt),mDoc.Cfg_Rpt);  }
		// The GO/STOP row is left out in Idex mode.
		final int NumRows=4+(ADocx.IdexMode?0:1);
		final Rect rc=mCtrlRectOut;
		final int rw=rc.width(),rh=rc.height();
		final int mw=GetGeneralMargin(),AvlW=rw-mw*2;
		final int mh=GetGeneralMargin(),AvlH=rh-mh*2;
		// Each row takes 90% of an even share, e.g. AvlH 500 over 5 rows gives 90.
		final int RowH=Math.round((float)AvlH/NumRows*0.9f);
		// The text size cap is static and shared, so it is saved here and restored after the loop.
		final float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		             ACtrlUtil.mButtonMaxTextSize=Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH*0.25f);
		int t,b,l,r;
		for(int Row=0;Row<NumRows;Row++){
			t=rc.top   + mh+Utils.StepWithSize(AvlH,RowH              ,Row,NumRows  ,false);
			b=t+RowH;
			int NumCols;
			if(Row==0) NumCols=2;else
			if(Row==1) NumCols=1;else
			if(Row==2) NumCols=2;else
			if(Row==3) NumCols=1;else
			if(Row==4) NumCols=1;else{          NumCols=1; }
			// Two-column rows use the same 90% rule; a single column spans the full width.
			final int ColW=(NumCols==1)?AvlW:Math.round((float)AvlW/NumCols*0.9f);
			for(int Col=0;Col<NumCols;Col++){
				l=rc.left  + mw+Utils.StepWithSize(AvlW,          ColW,Col,NumCols  ,false);
				r=l+ColW;
				String Head=null;
				String Body=null;
				int    Cmd=-1;
				int    FillColor=0;
				// Fill for the setting being dragged, or for the start button while running.
				int    _AcFillColor=Utils.Lighten(Utils.Lighten(Color.RED));
				int    TextColor=0;
				int    GaugeColor=0,GaugeWidth=0;
				if(Row==0){
					if(Col==0){ Head="Above";    Body=Cfg_AboveValStr;  Cmd=Cmd_LoAboveVal;
						if(mDoc.mDragCmd==Cmd_LoAboveVal){ FillColor=_AcFillColor; }else{ FillColor=mDoc.Cfg_AboveEnb?0:Color.LTGRAY; }
					}else{              Body=Cfg_BelowValStr;
						if(mDoc.mDragCmd==Cmd_LoBelowVal){ FillColor=_AcFillColor; }else{ FillColor=mDoc.Cfg_BelowEnb?0:Color.LTGRAY; }
						Cmd=Cmd_LoBelowVal; Head="Below"; }
				}else
				if(Row==1){
					if(Col==0){
						Body=Cfg_KeepTimeStr;         Cmd=Cmd_LoKeepTime; Head="Hold Time";
						if(mDoc.mDragCmd==Cmd_LoKeepTime){ FillColor=_AcFillColor; }else{ FillColor=mDoc.Cfg_AboveEnb?0:Color.LTGRAY; }
					}
				}else
				if(Row==2){
					if(Col==0){ Head="Repeat";   Body=Cfg_RptStr;       Cmd=Cmd_LoRpt;
						if(mDoc.mDragCmd==Cmd_LoRpt     ){ FillColor=_AcFillColor; }
					}else{              Body=Cfg_DelStr;       Head="Interval";
						if(mDoc.mDragCmd==Cmd_LoDel     ){ FillColor=_AcFillColor; }
						Cmd=Cmd_LoDel; }
				}else
				if(Row==3){
					// The gauge fills in proportion to progress, e.g. ColW 300, mSecOk 2 of a 4
					// second hold gives 150. In the wait step it fills by elapsed ms over
					// Cfg_Del*1000.
					if(Col==0){ Head=null;   Body=Now_RptStr;
						// Progress gauge: hold phase or wait interval between repeats
						if(mDoc.mExStep==1){ GaugeColor=Utils.Lighten(Color.GREEN); GaugeWidth=Utils.ConstrainI(0,ColW,Math.round(ColW*mDoc.mSecOk/mDoc.Cfg_KeepTime));
						}else if(mDoc.mExStep==2){                                  GaugeColor=Color.LTGRAY; GaugeWidth=Utils.ConstrainI(0,ColW,(int)(System.currentTimeMillis()-mDoc.mExDelTime)*ColW/(mDoc.Cfg_Del*1000)); Body="Wait...";
						}
					}
				}else
				if(Row==4){
					if(Col==0){ Head=null;   Body=(!mDoc.IsRunning())?"GO":"STOP"; Cmd=Cmd_Start;
						if(mDoc.IsRunning()){ FillColor=_AcFillColor; }
					}
				}
				if(Head!=null||Body!=null){
					// An LTGRAY fill marks a disabled threshold, so its text is greyed too.
					if(FillColor==Color.LTGRAY) TextColor=Color.GRAY;
					((Buffer)cbDraw).clear();
					if(Head!=null){ cbDraw.put(Head); if(Body!=null) cbDraw.put("\r\n"); }
					if(Body!=null){ cbDraw.put(Body);  }
					((Buffer)cbDraw).flip();
					// Cells with a command become buttons; the progress cell becomes a clipped
					// label, and anything else a plain label.
					if(Cmd>=0){ ACtrlUtil.CmdButton(c,p,UiRoot,this,Cmd,l,t,r,b,cbDraw,Ctrl_IsUi(UiDown,this,Cmd,true)?1:0,(FillColor!=0)?FillColor:ACtrlUtil.ButtonFlatColor,ACtrlUtil.ButtonShadowColor,(TextColor!=0)?TextColor:ACtrlUtil.ButtonTextColor);
					}else if(GaugeWidth>0){
						// The clip flag is static and is cleared right after this one label.
						ACtrlUtil.mButtonHintFlatClip=true;
						ACtrlUtil.mButtonHintFlatClipL=0;
						ACtrlUtil.mButtonHintFlatClipR=l + GaugeWidth;
						ACtrlUtil.Label(c,p,l,t,r,b,cbDraw,(GaugeColor!=0)?GaugeColor:ACtrlUtil.LabelFlatColor,(TextColor!=0)?TextColor:ACtrlUtil.LabelTextColor);
						ACtrlUtil.mButtonHintFlatClip=false;
					}else{
						ACtrlUtil.Label(c,p,l,t,r,b,cbDraw,(FillColor!=0)?FillColor:ACtrlUtil.LabelFlatColor,(TextColor!=0)?TextColor:ACtrlUtil.LabelTextColor);
					}
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
	}

	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd){
		if(Ctrl!=this) return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
		// Set on every event so OnDraw highlights the active cell; cleared on Up or Cancel.
		mDoc.mDragCmd=Cmd;
		if(Evt==ACtrl.CmdDragEvent.Down){
			mDocPrv.From(mDoc);
			mDragMoving=false;
		}else if(Evt==ACtrl.CmdDragEvent.Up||Evt==ACtrl.CmdDragEvent.Cancel){
			mDoc.mDragCmd=-1;
			if(Evt==ACtrl.CmdDragEvent.Cancel){ mDoc.From(mDocPrv);
			}else
			if(Cmd==Cmd_LoAboveVal){ if(!mDragMoving){
				mDoc.Cfg_AboveEnb=!mDoc.Cfg_AboveEnb;
				if(!mDoc.Cfg_AboveEnb&&!mDoc.Cfg_BelowEnb) mDoc.Cfg_BelowEnb=true;
			}}else
			if(Cmd==Cmd_LoBelowVal){ if(!mDragMoving){
				mDoc.Cfg_BelowEnb=!mDoc.Cfg_BelowEnb;
				if(!mDoc.Cfg_BelowEnb&&!mDoc.Cfg_AboveEnb) mDoc.Cfg_AboveEnb=true;
			}}else
			if(Cmd==Cmd_LoKeepTime){ if(!mDragMoving){
					// A tap steps the hold time through preset values and wraps back to 1
					final int Hld=mDoc.Cfg_KeepTime;
					// Sequence 1,2,4,6,8,10,15,30,45,60, then back to 1; odd values under 10 jump
					// to 10, and 10 to 14 go to 15.
					mDoc.Cfg_KeepTime=(Hld<10)?((Hld==1)?2:(Hld==2)?4:(Hld==4)?6:(Hld==6)?8:10):(Hld<15)?15:(Hld<60)?(Hld/15*15+15):1;
				}
			}else
			if(Cmd==Cmd_LoRpt){      if(!mDragMoving){
					// A tap cycles 1 to 10, then wraps to 1.
					if(++mDoc.Cfg_Rpt>10) mDoc.Cfg_Rpt=1;
				}
			}else
			if(Cmd==Cmd_LoDel){      if(!mDragMoving){
					if(++mDoc.Cfg_Del>10) mDoc.Cfg_Del=1;
				}
			}
		}else if(Evt==ACtrl.CmdDragEvent.Move){
			// Deltas are measured from the drag start, not the previous event.
			final int DeltaX=DragEnd.x-DragBeg.x,DeltaY=DragEnd.y-DragBeg.y;
			if(!mDragMoving){
				final float AbsX=Math.abs(DeltaX),AbsY=Math.abs(DeltaY);
				// A dead zone of 10 scaled pixels. The axis that first passes it locks the drag
				// direction, and until then nothing changes.
				final float Allow=10*mWindow.mUiScale;
				if(AbsX>=AbsY){
					if(AbsX>=Allow){ mDragMoving=true;mDragHorz=true; }
				}else{
					if(AbsY>=Allow){ mDragMoving=true;mDragHorz=false;}
				}
				if(!mDragMoving) return false;
			}
			// Dragging half the control width gives 1.0, e.g. width 400 and +100 px gives 0.5; an
			// upward drag counts as positive.
			final float Amount=(mDragHorz?DeltaX:-DeltaY)/(mCtrlRect.width()*0.5f);
			if(Cmd==Cmd_LoAboveVal){
				{ mDoc.Cfg_AboveVal=Math.round(ADocx.ScaleValue(mDocPrv.Cfg_AboveVal,Amount));
				  // Thresholds are kept in 0..100.
				  mDoc.Cfg_AboveVal=Utils.ConstrainI(0,100,mDoc.Cfg_AboveVal); }
			}else
			if(Cmd==Cmd_LoBelowVal){
				{ mDoc.Cfg_BelowVal=Math.round(ADocx.ScaleValue(mDocPrv.Cfg_BelowVal,Amount));
				  mDoc.Cfg_BelowVal=Utils.ConstrainI(0,100,mDoc.Cfg_BelowVal); }
			}else{
				if(Cmd==Cmd_LoKeepTime){
					{ mDoc.Cfg_KeepTime=Math.round(ADocx.ScaleValue(mDocPrv.Cfg_KeepTime,Amount));
					  // Hold time is kept in 1..60 seconds.
					  mDoc.Cfg_KeepTime=Utils.ConstrainI(1,60,mDoc.Cfg_KeepTime); }
				}else
				if(Cmd==Cmd_LoRpt){
					{ mDoc.Cfg_Rpt      =Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Rpt      ,Amount));
					  // Repeat count and interval are kept in 1..10.
					  mDoc.Cfg_Rpt      =Utils.ConstrainI(1,10,mDoc.Cfg_Rpt      ); }
				}else
				if(Cmd==Cmd_LoDel){
					{ mDoc.Cfg_Del      =Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Del      ,Amount));
					  mDoc.Cfg_Del      =Utils.ConstrainI(1,10,mDoc.Cfg_Del      ); }
				}
			}
		}
		return false;
	}
}
