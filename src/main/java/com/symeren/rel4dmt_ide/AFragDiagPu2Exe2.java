/*
 * Draws a panel of two vertical bar gauges that show mDoc.Now_Val[0] and [1] as fractions of the
 * full scale mDoc.Cfg_Scl, with optional limit markers, a small status cell at each header corner,
 * value labels, and a labelled scale on each side. Each OnDraw recomputes every layout rect into
 * fields and then calls the render methods, which read those fields, so the layout must run before
 * any of them. mDocTxt caches the values last turned into text, so strings are rebuilt only on
 * change. Dragging the bar area rescales Cfg_Scl, measured from a snapshot taken at touch-down.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

class AFragDiagPu2Exe2 extends AFragDiag
{
	/**
	 * Command id given to the base class and registered as the hit area of the bars; drags
	 * carrying it change Cfg_Scl.
	 */
	static final int Cmd_UpGrp = 40240000;
	
	Pu2Recx   mRec ;
	Pu2Exe2   mDoc ;
	
	private String    UnitStr = "" ;
	/**
	 * Set on every OnDraw; true forces all cached label strings to be rebuilt with the new unit.
	 */
	private boolean   UnitStrChanged ;
	
	private final Rect	UpRect = new Rect();
	private final Rect	UpHeadRect = new Rect();
	private final Rect	UpBodyRect = new Rect();
	private final Rect	UpHeadStrRect = new Rect();
	private final Rect	UpHeadRlxRect = new Rect();
	private final Rect	UpHeadNowRect = new Rect();
	private final Rect	UpBodyUniRect = new Rect();
	private final Rect	UpBodyGrpRect = new Rect();
	private       int	UpBodyGrpSpecT ;
	private       int	UpBodyGrpSpecB ;
	private       int	UpBodyGrpSpecW ;
	/**
	 * Left edges of the bar slots; only slots 0 and 1 are drawn.
	 */
	private final int	UpBodyGrpSpecX[] = new int[3];

	/**
	 * Copy of mDoc taken at drag Down; Move scales from it and Cancel restores it.
	 */
	private final Pu2Exe2 mDocPrv = new Pu2Exe2(null, 0) ; 
	private final Pu2Exe2 mDocTxt = new Pu2Exe2(null, 0) ; 
	private final String Now_ValStr[] = new String[3] ;
	private String Cfg_SclStr1 = "" ;
	private String Cfg_SclStr2 = "" ;
	private String Cfg_SclStr3 = "" ;
	
	AFragDiagPu2Exe2(MainActivity _Activity, ARecx _Rec, ADocx _Doc)
	{
		super(_Activity, Cmd_UpGrp);
		mRec = (Pu2Recx)_Rec ;
		mDoc = (Pu2Exe2)_Doc ;
	}
	
	@Override
	void OnCreate(boolean FirstCreate)
	{
		super.OnCreate(FirstCreate);
		mDocTxt.Invalidate();
	}

	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) 
	{
		return super.OnCommand(Ctrl, CtrlId) ;
	}
	
	@Override
	void OnDraw(Canvas c, Paint p, final UiSet UiRoot, final UiSet UiDown)
	{
		// Nothing is drawn while AIdex.mSaving is set.
		if( AIdex.mSaving ){
			return ;
		}
		final String _UnitStr = mRec.UnitStr();
		if( ! _UnitStr.equals(UnitStr) ){
			UnitStr = _UnitStr ;
			UnitStrChanged = true ;
		}else{
			UnitStrChanged = false ;
		}
		final MyExecutor mExecutor = mActivity.mExecutor ;
		final Pux_Dev Pux = mExecutor.Pux_FromIdd(IDD);
		final Rect rc = mCtrlRectOut ;

		if( mDoc.Logging && mDoc.mMilOk != 0 ){
			Utils.DrawRect(c, rc, Utils.Lighten(Utils.Lighten(Utils.Lighten(-65536))), true, p);
		}
		UpRect.set(rc) ;
		final int UpGapH = GetGeneralMargin();

		UpHeadRect.set(UpRect);
		UpHeadRect.top += UpGapH ;
		// The header gets 15% of the full height below a top margin, and the body takes the rest.
		// Example: height 400, gap 10 gives a 60 px header and a body from header bottom+10 to
		// bottom-10.
		UpHeadRect.bottom = UpHeadRect.top + Math.round(UpRect.height()*0.15f);
		UpBodyRect.set(UpRect);
		UpBodyRect.top = UpHeadRect.bottom + UpGapH ;
		UpBodyRect.bottom -= UpGapH ;
		
		final int rw = UpHeadRect.width();
		final int rh = UpHeadRect.height();
		// The side inset is the larger of one eighth of the width and 1.125 header heights, so a
		// square cell of side rh fits centred in it. Example: rw 800, rh 60 gives max(100,
		// 67.5)=100, and the Lt cell starts (100-60)/2=20 px in.
		final int UpGuideIn = Math.round(Math.max(rw*0.125f, rh*1.125f));
		final int UpGuideL = UpRect.left + UpGuideIn ;
		final int UpGuideR = UpRect.right - UpGuideIn ;

		UpHeadStrRect.set(UpHeadRect);
		UpHeadStrRect.left += (UpGuideIn - rh)/2 ;
		UpHeadStrRect.right = UpHeadStrRect.left + rh ;
		UpHeadRlxRect.set(UpHeadRect);
		UpHeadRlxRect.right -= (UpGuideIn - rh)/2 ;
		UpHeadRlxRect.left = UpHeadRlxRect.right - rh ;
		UpHeadNowRect.set(UpHeadRect);
		UpHeadNowRect.left = UpGuideL ;
		UpHeadNowRect.right = UpGuideR ;
		UpBodyUniRect.set(UpBodyRect);
		UpBodyUniRect.left = UpGuideL ;
		UpBodyUniRect.right = UpGuideR ;
		UpBodyGrpRect.set(UpBodyUniRect);
		// The bars sit 5% of the width inside UpBodyUniRect; the strips between them hold the
		// scale ticks.
		final int GrpRectInW = Math.round(UpBodyGrpRect.width()*0.05f);
		UpBodyGrpRect.left += GrpRectInW ;
		UpBodyGrpRect.right -= GrpRectInW ;

		// The hit area is added only the first time, when FindFast finds none for this command.
		if( UiRoot.FindFast(this,Cmd_UpGrp) == null ){
			UiRoot.Add(new RectF(UpBodyGrpRect), this, Cmd_UpGrp);
		}

		final int rw1 = UpBodyGrpRect.width();
		final int GrpSpecInH = Math.round(UpBodyGrpRect.height()*0.025f);
		UpBodyGrpSpecT = UpBodyGrpRect.top + GrpSpecInH ;
		UpBodyGrpSpecB = UpBodyGrpRect.bottom - GrpSpecInH ;
		// Each bar is 85% of one third of the bar area width.
		UpBodyGrpSpecW = Math.round(rw1/3f*0.85f) ;
		for(int Step=0;Step<3;++Step){
			// Step 1's position goes to slot 2 and Step 2's to slot 1, so the two drawn bars take
			// the positions of steps 0 and 2.
			final int S = (Step==0) ? 0 : (Step==1) ? 2 : 1;
			UpBodyGrpSpecX[S] = UpBodyGrpRect.left + Utils.StepWithSize(rw1,UpBodyGrpSpecW,Step,3,true);
		}
		
		Up_RenderHeadStr(c, p, Pux);
		Up_RenderHeadRlx(c, p, Pux);
		Up_RenderBodyGrp(c, p, Pux);
		Up_RenderHeadNow(c, p, Pux, UiRoot, UiDown);
		Up_RenderBodyUni(c, p, Pux);
	}

	private void Up_RenderHeadStr(final Canvas c, final Paint p, final Pux_Dev Pux)
	{
		final Rect rc = UpHeadStrRect ;
		int FillColor = -3355444 ; //gray

		// The do/while(false) lets break keep the gray fill when neither limit is enabled. The
		// colour depends on which of the above/below limits are on. It is lightened whenever
		// mExStep is not 1; when it is 1, it is lightened for the first 250 ms of every 500 ms, so
		// the cell blinks.
		do{
			if( mDoc.Cfg_V1AboveEnb == false && mDoc.Cfg_V1BelowEnb == false ){
				break ;
			}
			FillColor = mDoc.Cfg_V1AboveEnb ? mDoc.Cfg_V1BelowEnb ? -65281 : -65536 : -16776961 ;
			if( mDoc.mExStep != 1 ){
				FillColor = Utils.Lighten(FillColor);
			}else if( (System.currentTimeMillis()%500) < 250 ){
				FillColor = Utils.Lighten(FillColor);
			}
		}while(false);
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height()*0.4f);
		p.setColor(-1);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Lt", p);
	}

	private void Up_RenderHeadRlx(final Canvas c, final Paint p, final Pux_Dev Pux)
	{
		// Same logic as Up_RenderHeadStr, using the V2 limit flags.
		final Rect rc = UpHeadRlxRect ;
		int FillColor = -3355444; //gray
		do{
			if( mDoc.Cfg_V2AboveEnb == false && mDoc.Cfg_V2BelowEnb == false ){
				break ;
			}
			FillColor = mDoc.Cfg_V2AboveEnb ? mDoc.Cfg_V2BelowEnb ? -65281 : -65536 : -16776961 ;
			if( mDoc.mExStep != 1 ){
				FillColor = Utils.Lighten(FillColor);
			}else if( (System.currentTimeMillis()%500) < 250 ){
				FillColor = Utils.Lighten(FillColor);
			}
		}while(false);
		Utils.DrawRect(c, rc, FillColor, true, p);
		p.setTextSize(rc.height()*0.4f);
		p.setColor(-1);
		Utils.DrawTextSingle(c, rc.exactCenterX(), rc.exactCenterY(), Gravity.CENTER, "Rt", p);
	}

	private void Up_RenderHeadNow(final Canvas c, final Paint p, final Pux_Dev Pux, final UiSet UiRoot, final UiSet UiDown)
	{
		final Rect rc = UpHeadNowRect;
		final int rh = rc.height() ;
		final int t = rc.top ;
		final int b = rc.bottom ;
		// Label text is the smaller of half a bar width and half the header height.
		float TextSize = Math.min(UpBodyGrpSpecW/2f,rh*0.5f) ;
		p.setTextSize(TextSize);
        for (int S = 0; S < 2; ++S) {
            final int l = UpBodyGrpSpecX[S] ;
            final int r = l + UpBodyGrpSpecW ;
			// Reformat only when the value or unit changed. Example: 12.345 with unit "V" gives
			// "12.3V". The default locale picks the decimal mark.
			if( UnitStrChanged || mDocTxt.Now_Val[S] != mDoc.Now_Val[S] ){
				mDocTxt.Now_Val[S] = mDoc.Now_Val[S] ;
				Now_ValStr[S] = String.format("%.1f", mDocTxt.Now_Val[S]) + UnitStr ;
			}
			ACtrlUtil.Label(c, p, l, t, r, b, Now_ValStr[S]);
        }
	}
	
	private void Up_RenderBodyUni(final Canvas c, final Paint p, final Pux_Dev Pux)
	{
		// Labels are the full scale, its half and zero. An even scale halves exactly, so 10 gives
		// "5"; an odd one keeps a decimal, so 7 gives "3.5".
		if( UnitStrChanged || mDocTxt.Cfg_Scl != mDoc.Cfg_Scl ){
			mDocTxt.Cfg_Scl = mDoc.Cfg_Scl ;
			Cfg_SclStr1 = mDocTxt.Cfg_Scl + UnitStr ;
			if( (mDocTxt.Cfg_Scl & 0x01) == 0 ){
				Cfg_SclStr2 = (mDocTxt.Cfg_Scl/2) + UnitStr ;
			}else{
				Cfg_SclStr2 = String.format("%.1f",mDocTxt.Cfg_Scl*0.5f) + UnitStr ;
			}
			Cfg_SclStr3 = (0) + UnitStr ;
		}

		final Rect rc = UpBodyUniRect;
		final Rect rc2 = UpBodyGrpRect;
        final int y1 = UpBodyGrpSpecT ;
        final int y2 = UpBodyGrpSpecB - 1 ;
		// The text size is a quarter of the side inset UpGuideIn.
		final float TextSize = (UpBodyUniRect.left-UpBodyRect.left)/4f ;
		
		int r ;
		int l ;
        int TextX ;
        int OvrW ;
		
		p.setTextSize(TextSize);
		for(int Side=0; Side<2; ++Side){
			if( Side == 0 ){
				OvrW = rc2.left - rc.left ;
				l = rc.left ;
				// OR-ing with 1 makes the tick width odd, so (l+r-1)/2 is its centre pixel.
				// Example: OvrW 20 becomes 21, ticks span 0..20, and the axis sits at 10.
				r = l + (OvrW|1) ;
				TextX = UpHeadStrRect.centerX();
			}else{
				OvrW = rc.right - rc2.right ;
				r = rc.right ;
				l = r - (OvrW|1) ;
				TextX = UpHeadRlxRect.centerX();
			}
			// The axes switch colour while the bar area is being dragged.
			p.setColor(mDoc.mDragCmd == Cmd_UpGrp ? -65536 : -12303292);
			c.drawLine((l+r-1)/2,y1, (l+r-1)/2,y2, p);  //vertical line

			int y = y1;
			c.drawLine(l,y,r-1,y,p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr1, p);

			y = (y1+y2)/2;
			c.drawLine(l,y,r-1,y,p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr2, p);

			y = y2;
			c.drawLine(l,y,r-1,y,p);
			Utils.DrawTextSingle(c, TextX, y, Gravity.CENTER, Cfg_SclStr3, p);
		}
	}

	private void Up_RenderBodyGrp(final Canvas c, final Paint p, final Pux_Dev Pux)
	{
        final int t = UpBodyGrpSpecT ;
        final int b = UpBodyGrpSpecB ;
        final int h = b - t ;
        final int ovr = Math.max(1, Math.round(UpBodyGrpSpecW*0.025f));
		final int FillColorEmpty = Utils.Lighten(Utils.Lighten(-16776961)) ;
		final int FillColorValue = Utils.Lighten(-65536) ;

		for(int S=0; S<2; ++S){
			final int l = UpBodyGrpSpecX[S] ;
			final int r = l + UpBodyGrpSpecW ;

			Utils.DrawRect(c, l, t, r, b, FillColorEmpty, true, p);

			// Fill height is h*value/scale, clamped to 0..h and measured up from b. Example: h
			// 300, value 25, scale 100 gives 75, so the fill starts at b-75.
			int y = Math.round(h * mDoc.Now_Val[S]/mDoc.Cfg_Scl);
			y = b - Utils.ConstrainI(0,h, y);
			Utils.DrawRect(c, l, y, r, b, FillColorValue, true, p);
			Utils.DrawRect(c, l, t, r, b, -16776961, false, p);

			// Marker thickness is odd, at least 3 and about 1% of h. It spans y-ThkHalf to
			// y+ThkHalf and reaches ovr px past each bar side.
			final int Thk = Math.max(3, Math.round(h*0.01f)|1) ;
			final int ThkHalf = Thk/2 ;

			// A limit marker shows when its limit is enabled or while its own drag command is
			// active, so it can be placed before being turned on.
			if( S==0 && (mDoc.Cfg_V1AboveEnb || mDoc.mDragCmd == 40340001)  ){
				y = Math.round(mDoc.Cfg_V1AboveVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0,h, y);
				Utils.DrawRect(c, l-ovr, y-ThkHalf, r+ovr, y+ThkHalf+1, -65536, true, p);
			}
			if( S==0  && (mDoc.Cfg_V1BelowEnb || mDoc.mDragCmd == 40340002) ){
				y = Math.round(mDoc.Cfg_V1BelowVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0,h, y);
				Utils.DrawRect(c, l-ovr, y-ThkHalf, r+ovr, y+ThkHalf+1, -16776961, true, p);
			}
			if( S==1 && (mDoc.Cfg_V2AboveEnb || mDoc.mDragCmd == 40340003) ){
				y = Math.round(mDoc.Cfg_V2AboveVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0,h, y);
				Utils.DrawRect(c, l-ovr, y-ThkHalf, r+ovr, y+ThkHalf+1, -65536, true, p);
			}
			if( S==1 && (mDoc.Cfg_V2BelowEnb || mDoc.mDragCmd == 40340004) ){
				y = Math.round(mDoc.Cfg_V2BelowVal * h / mDoc.Cfg_Scl);
				y = b - Utils.ConstrainI(0,h, y);
				Utils.DrawRect(c, l-ovr, y-ThkHalf, r+ovr, y+ThkHalf+1, -16776961, true, p);
			}
		}
	}
	
	@Override
	boolean OnCmdDragEvent(ACtrl.CmdDragEvent Evt, ACtrl Ctrl, int Cmd, Point DragBeg, Point DragEnd) 
	{
		if( Ctrl != this ){
			return super.OnCmdDragEvent(Evt, Ctrl, Cmd, DragBeg, DragEnd) ;
		}
		// Stored on every event so the renderers can highlight the dragged item; Up and Cancel
		// clear it to -1.
		mDoc.mDragCmd = Cmd;
		if( Evt == ACtrl.CmdDragEvent.Down ){
			// Moves are computed from this snapshot, not added up, so every Move gives an absolute
			// result.
			mDocPrv.From(mDoc);
			mDragMoving = false ;
		}else if( Evt == ACtrl.CmdDragEvent.Up || Evt == ACtrl.CmdDragEvent.Cancel ){
			mDoc.mDragCmd = -1 ;
			if( Evt == ACtrl.CmdDragEvent.Cancel ){
				mDoc.From(mDocPrv);
			}
		}else if( Evt == ACtrl.CmdDragEvent.Move ){
			final int DeltaX = DragEnd.x - DragBeg.x ;
			final int DeltaY = DragEnd.y - DragBeg.y ;
			// The drag axis is decided once the movement passes the threshold
			if( ! mDragMoving ){
				final float AbsX = Math.abs(DeltaX);
				final float AbsY = Math.abs(DeltaY);
				// The threshold is 10 px times the UI scale, and the larger axis wins. Until it is
				// passed, Move events change nothing.
				final float Allow = 10f*mWindow.mUiScale ;
				if( AbsX >= AbsY ){
					if( AbsX >= Allow ){
						mDragMoving = true ;
						mDragHorz = true ;
					}
				}else{
					if( AbsY >= Allow ){
						mDragMoving = true ;
						mDragHorz = false ;
					}
				}
				if( ! mDragMoving ){
					return false ;
				}
			}
			// Drag distance in units of half the control width, positive to the right or upward.
			final float Amount = (mDragHorz ? DeltaX : -DeltaY)/(mCtrlRect.width()*0.5f);
			if( Cmd == Cmd_UpGrp ){
				// The scale is rebuilt from the snapshot value with the amount negated, rounded,
				// and clamped to 2..800.
				mDoc.Cfg_Scl = Utils.ConstrainI(2, 800, Math.round(ADocx.ScaleValue(mDocPrv.Cfg_Scl, -Amount))) ;
			}
		}
		return false ;
	}
	/**
	 * Kept across the Move events of one drag and reset at Down.
	 */
	private boolean mDragMoving ;
	private boolean mDragHorz ;

}
