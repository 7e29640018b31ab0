/*
 * Draws the analysis info grid for either a one-port (Pu1) or two-port (Pu2) record and document,
 * chosen once by the constructor flag. Only the pair matching mIsPu1 is set; the other pair stays
 * null. In Pu2 mode OnDraw computes range statistics into mAnalValues, converts RangeViewMode into
 * a statistic type and fills row 0 with per-port values. Row 1 then shows scope times and a button
 * that cycles the view mode. In Pu1 mode row 0 shows port names only, and later rows stay empty.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.nio.Buffer;
import java.nio.CharBuffer;

class AFragInfoPuxAnal extends AFragInfo
{
	private final CharBuffer cbDraw;
	boolean mIsPu1;
	Pu1Recx mRec1;Pu1Test mDoc1;
	Pu2Recx mRec2;Pu2Test mDoc2;
	private Pu1Test mDocText1;
	private Pu2Test mDocText2;
	static final int Cmd_Base=   30040001;
	/**
	 * Cmd_Start toggles running and Cmd_RangeViewMode cycles the range statistic shown.
	 */
	static final int Cmd_RangeViewMode=Cmd_Base+2,
		Cmd_Start=       Cmd_Base+1;

	private static final String[]PortNames=AFragDiagPuxAnal.PortNames;
	private static final String[]RangeViewModeTexts=AFragInfoPu2Test.RangeViewModeTexts;
	private final String PointViewModeText="Time Point";
	AFragInfoPuxAnal(MainActivity Activity,ARecx _Rec,ADocx _Doc,boolean IsPu1)
	{
		// The control id base differs between the Pu1 and Pu2 variants.
		super(Activity,IsPu1?30340000:40350000);
		cbDraw=CharBuffer.allocate(128);
		mIsPu1=IsPu1;
		if(mIsPu1)
		{
			mRec1=(Pu1Recx)_Rec;
			mDoc1=(Pu1Test)_Doc;
		}else
		{
			mRec2=(Pu2Recx)_Rec;
			mDoc2=(Pu2Test)_Doc;
		}
	}
	@Override void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		if(mIsPu1){mDocText1=new Pu1Test(null,0);mDocText1.Invalidate();}
		else      {mDocText2=new Pu2Test(null,0);mDocText2.Invalidate();}
	}
	@Override boolean OnCommand(Object Ctrl,int CtrlId)
	{
		if(Ctrl==this)
		{
			// Picks whichever document and record pair was set for this variant.
			final ADocx mDoc=mIsPu1?mDoc1:mDoc2;final ARecx mRec=mIsPu1?mRec1:mRec2;
			switch(CtrlId)
			{
			case Cmd_Start:  if(!mDoc.IsRunning())mDoc.Start(mRec);else mDoc.Stop(mRec); break;
			// Cycles through 0, 1, 2 and wraps, so 2 goes to 0. The button sending this is drawn
			// only in Pu2 mode, where mDoc2 is set.
			case Cmd_RangeViewMode: mDoc2.RangeViewMode=(mDoc2.RangeViewMode+1)%RangeViewModeTexts.length;break;
			default: break;
			}
			return true;
		}
		return super.OnCommand(Ctrl,CtrlId);
	}
	@Override void OnDraw(Canvas c,Paint p,UiSet UiRoot,UiSet UiDown)
	{
		if(AIdex.mSaving)return;
		final ADocx mDoc=mIsPu1?mDoc1:mDoc2;
		mDoc.RefTs();
		Rect rc=mCtrlRectOut;final int rw=rc.width(),rh=rc.height();
		final int NumRows=2+(!ADocx.IdexMode?1:0);
		int mw=GetGeneralMargin();final int AvlW=rw-mw*2;
		int mh=GetGeneralMargin();final int AvlH=rh-mh*2;
		int RowH=Math.round(AvlH/(float)NumRows*0.9f);
		float OldMaxTextS=ACtrlUtil.mButtonMaxTextSize;
		ACtrlUtil.mButtonMaxTextSize=Math.min(ACtrlUtil.UiButtonMaxTextSize,RowH*0.25f);
		AUiValue[]uRange;
		if(mIsPu1)uRange=null;
		else
		{
			mDoc2.CalcAnalysisRangeStats(mRec2,mDoc2.mAnalValues);
			// Maps the view-mode index to the statistic type used when fetching the displayed
			// values.
			int RangeStatType=mDoc2.mAnalValues.UiConvertRangeStatType(mDoc2.RangeViewMode);
			uRange=mDoc2.mAnalValues.UiValidateAndGetValues(RangeStatType,mDoc.RefTs(),mRec2);
		}
		for(int Row=0;Row<NumRows;Row++)
		{
			int t=rc.top+mh+Utils.StepWithSize(AvlH,RowH,Row,NumRows,false); final int b=t+RowH;
			// Row 0 reads PortNames[Col] and uRange[Col] for four columns, so both need at least
			// four entries.
			final int NumCols=Row==0?4:3;
			int ColW=NumCols==1?AvlW:Math.round(AvlW/(float)NumCols*0.9f);
			for(int Col=0;Col<NumCols;Col++)
			{
				int l=rc.left+mw+Utils.StepWithSize(AvlW,ColW,Col,NumCols,false); final int r=l+ColW;
				Utils.Lighten(Utils.Lighten(0xffff0000));
				int FillColor=0;
				String Head,Body=null;int Cmd=-1;
				if(Row==0)
				{
					Head= PortNames[Col];
					if(uRange!=null)Body=uRange[Col].Text();
				}else if(mIsPu1)
				{
					Head=null;
				}else
				{
					switch(Col)
					{
					case 0: Head="Scope Time 1";Body=mDoc2.mAnalValues.uRangeX.Text();break;
					case 1: Head="Scope Time 2";Body=mDoc2.mAnalValues.uRangeY.Text();break;
					case 2:
						Head=null;
						// With AIdex.mRangeMode on, the button names the current statistic;
						// otherwise it shows the fixed point label. Head is null, so only this
						// text appears.
						Body=AIdex.mRangeMode?RangeViewModeTexts[mDoc2.RangeViewMode]:PointViewModeText;
						Cmd=Cmd_RangeViewMode;
						break;
					default: Head=null; break;/* should never happen */
					}
				}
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
					if(Cmd>=0)
						ACtrlUtil.CmdButton(c,p,UiRoot,this,Cmd,l,t,r,b,cbDraw,Ctrl_IsUi(UiDown,this,Cmd,true)?1:0,FillColor!=0?FillColor:ACtrlUtil.ButtonFlatColor,ACtrlUtil.ButtonShadowColor,ACtrlUtil.ButtonTextColor);
					else ACtrlUtil.Label(c,p,l,t,r,b,cbDraw);
				}
			}
		}
		// Restores the shared text-size cap changed above.
		ACtrlUtil.mButtonMaxTextSize=OldMaxTextS;
	}
}
