/*
 * Shows a test panel for a two-port record as a grid of text cells with one button, and handles
 * that button and the start/stop command. Outside index mode, OnDraw first pulls fresh device data
 * into mRec and mDoc. It then computes range statistics into mDoc.mTestValues and lays out rows of
 * Label cells or CmdButton cells inside mCtrlRectOut. OnCommand and OnCmdDragEvent change fields
 * of mDoc that later draws read: PortSelTest and mDragCmd.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPu2Test extends AFragInfo
{
	private final CharBuffer cbDraw;
	Pu2Recx mRec;
	Pu2Test mDoc;
	/**
	 * Cmd_Start is both the id base handed to the superclass and the command that toggles the test
	 * between running and stopped.
	 */
	static final int Cmd_Start=  40320000;
	static final int Cmd_Port=   Cmd_Start+ 1;

	static final String PointViewModeText="Time Point";
	static final String[]RangeViewModeTexts={ "Mean","Max","Min" };

	static final String[]PortNames={ "Lt","Rt","Lt+Rt","Lt-Rt" };
	AFragInfoPu2Test(MainActivity Activity,ARecx _Rec,ADocx _Doc)
	{
		super(Activity,Cmd_Start);
		cbDraw=CharBuffer.allocate(128);
		mRec=(Pu2Recx)_Rec;
		mDoc=(Pu2Test)_Doc;
	}
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
	}
	@Override boolean OnCommand(Object Ctrl,int CtrlId)
	{
		if(Ctrl==this)
		{
			switch(CtrlId)
			{
			case Cmd_Start:
				if(!mDoc.IsRunning())mDoc.Start(mRec);
				else mDoc.Stop(mRec); break;
			case Cmd_Port:
				// This toggle only produces 2 or 3, and any other value becomes 2. As an index
				// into PortNames, 2 shows "Lt+Rt" and 3 shows "Lt-Rt".
				mDoc.PortSelTest=mDoc.PortSelTest==2?3:2;
				break;
			default: break;
			}
			return true;
		}
		return super.OnCommand(Ctrl,CtrlId);
	}
	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
	{
		// Nothing is drawn while AIdex is saving.
		if(AIdex.mSaving)return;
		if(!ADocx.IdexMode)
		{
			MyExecutor mExecutor=mActivity.mExecutor;
			Pux_Dev Pux=mExecutor.Pux_FromIdd(IDD);
			mRec.Update(Pux);mDoc.Update(mRec,Pux,false);
		}
		mDoc.CalcAnalysisRangeStats(mRec,mDoc.mTestValues);
		final boolean PriPulMode=AIdex.IsPuxTypePul(mRec.mIndexInArray);
		AIdex.IsPuxTypePul(mRec.mIndexInArray);
		mDoc.IsRunning();
		// Three rows outside index mode, two inside it. Rows past 1 set neither Head nor Body, so
		// they draw nothing.
		final int NumRows=2+(!ADocx.IdexMode?1:0);
		Rect rc=mCtrlRectOut;final int rw=rc.width(),rh=rc.height();
		int mw=GetGeneralMargin();final int AvlW=rw-mw*2;
		int mh=GetGeneralMargin();final int AvlH=rh-mh*2;
		// Each row gets 90% of an equal share. For example, AvlH 300 with 3 rows gives 300/3*0.9 =
		// 90 px.
		int RowH=Math.round(AvlH/(float)NumRows*0.9f);
		float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		// Button text is capped at a quarter of the row height for this draw only; the shared
		// value is restored at the end.
		ACtrlUtil.mButtonMaxTextSize=Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH*0.25f);
		AUiValue[]uMean=mDoc.mTestValues.UiValidateAndGetValues(0,mDoc.RefTs(),mRec);
		for(int Row=0;Row<NumRows;Row++)
		{
			int t=rc.top+mh+Utils.StepWithSize(AvlH,RowH,Row,NumRows,false); final int b=t+RowH;
			final int NumCols;
			if(PriPulMode)
			{
				// Row 0 reads uMean[Col], so uMean must hold at least as many values as row 0 has
				// columns: 1 in pulse mode, otherwise 4.
				NumCols=Row==0?1:2;
			}else
			{
				NumCols=Row==0?4:3;
			}
			// A single column spans the full width. For example, AvlW 400 with 4 columns gives
			// 400/4*0.9 = 90 px.
			int ColW=NumCols==1?AvlW:Math.round(AvlW/(float)NumCols*0.9f);
			for(int Col=0;Col<NumCols;Col++)
			{
				int l=rc.left+mw+Utils.StepWithSize(AvlW,ColW,Col,NumCols,false); final int r=l+ColW;
				String Head=null,Body=null;int Cmd=-1;
				Utils.Lighten(Utils.Lighten(0xffff0000));
				int FillColor=0;
				if(Row==0)
				{
					Body=uMean[Col].Text();
					if(PriPulMode)
					{
						Head="PUL";
					}else
					{
						switch(Col)
						{
						case 0: Head="Lt";break;
						case 1: Head="Rt";break;
						case 2: Head="Lt+Rt";break;
						case 3: Head="Lt-Rt";break;
						default: Head=null; break;/* should never happen */
						}
					}
				}else if(Row==1)
				{
					switch(Col)
					{
					case 0: Head="Scope Time 1";Body=mDoc.mTestValues.uRangeX.Text();break;
					case 1: Head="Scope Time 2";Body=mDoc.mTestValues.uRangeY.Text();break;
					case 2: Head="Watch Value";Body=PortNames[mDoc.PortSelTest];Cmd=Cmd_Port;break;
					default: Head=null; break;/* should never happen */
					}
				}
				// The hit area for a command is added to UiRoot only when none is registered yet,
				// so redraws do not stack duplicates.
				if(Cmd>=0&&UiRoot.FindFast(this,Cmd)==null)
					UiRoot.Add(new RectF(l,t,r,b),this,Cmd);
				if(Head!=null||Body!=null)
				{
					((Buffer)cbDraw).clear();
					if(Head!=null)
					{
						cbDraw.put(Head);
						if(Body!=null)cbDraw.put("\r\n");
					}
					if(Body!=null)cbDraw.put(Body);
					((Buffer)cbDraw).flip();
					// The button is drawn pressed while UiDown holds this command.
					if(Cmd>=0)
						ACtrlUtil.CmdButton(c,p,UiRoot,this,Cmd,l,t,r,b,cbDraw,Ctrl_IsUi(UiDown,this,Cmd,true)?1:0,FillColor!=0?FillColor:ACtrlUtil.ButtonFlatColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
					else ACtrlUtil.Label(c,p,l,t,r,b,cbDraw);
				}
			}
		}
		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
	}
	@Override boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt,ACtrl Ctrl,int Cmd,Point DragBeg,Point DragEnd)
	{
		if(Ctrl!=this)return super.OnCmdDragEvent(Evt,Ctrl,Cmd,DragBeg,DragEnd);
		// mDragCmd holds the pressed command from Down until Up or Cancel resets it to -1.
		if(Evt==ACtrl.CmdDragEvent.Down)mDoc.mDragCmd=Cmd;
		else if(Evt==ACtrl.CmdDragEvent.Up||Evt==ACtrl.CmdDragEvent.Cancel)mDoc.mDragCmd=-1;
		return false;
	}
}
