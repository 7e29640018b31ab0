/*
 * Shows a home screen that fills the view with a background image, a logo and a corporate image,
 * and treats a tap anywhere as a request to log in. A tap replaces this view with AViewIdex, and
 * Back opens the activity's custom dialog. Each bitmap is loaded on first draw from a drawable
 * resource looked up by name, then kept with AddAutoRes under a key so later draws reuse it.
 */
package com.symeren.rel4dmt_ide;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.KeyEvent;

//--------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
class AViewHomeHeal extends AView {
	/**
	 * Only Cmd_HnxLogin is registered in OnDraw and handled in OnCommand.
	 */
	static final int Cmd_Mgmt		= 0;
	static final int Cmd_HnxLogin	= 1;
	static final int Cmd_HnxSetup	= 2;
	
	boolean IsModeLogin;
	final String LogoName;
	final String CorpName;
	
	AViewHomeHeal(MainActivity Atvt) {
		super(Atvt, 3);
		
		this.LogoName = "logo.web";
		// Cache key for the corporate image, chosen by Config.PrivHeal; either key loads the same
		// home_corp drawable.
		this.CorpName = Config.PrivHeal ? "heal.web" : "relive.web";
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	void OnCreate(boolean FirstCreate) {
		super.OnCreate(FirstCreate);
		
		Rect rc = mCtrlRect;
		rc.width();
		rc.height();
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	boolean OnKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction()!=KeyEvent.ACTION_DOWN) return super.OnKeyDown(keyCode, event);
		
		if(keyCode==KeyEvent.KEYCODE_BACK) {
			// Back opens the custom dialog with -1 instead of closing this view.
			mActivity.ShowCustomDialog(-1);
			return true;
		}
		
		return super.OnKeyDown(keyCode, event);
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	boolean OnCommand(Object Ctrl, int CtrlId) {
		if(Ctrl!=this) return super.OnCommand(Ctrl, CtrlId);
		
		switch(CtrlId) {
		case Cmd_HnxLogin: {
			AView V = new AViewIdex(mActivity);
			// Replacing rather than pushing means Back from the new view can't return here through
			// a pop.
			mWindow.View_Replace(true, V);
		}break;
		}
		
		// Every id of this view is consumed, even those with no case.
		return true;
	}
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	void OnDraw(Canvas cs, Paint p, UiSet UiRoot, UiSet UiDown) {
		if(UiRoot.FindFast(this, Cmd_HnxLogin)==null) {
			// The whole view is one hit area, added once, so a tap anywhere sends Cmd_HnxLogin.
			UiRoot.Add(new RectF(0f, 0f, ww, wh), this, Cmd_HnxLogin);
		}
		
		Bitmap bmpBack = GetAutoBmp("Back");
		if(bmpBack==null) {
			// getIdentifier looks the drawable up by name at run time; it is only called when the
			// cached bitmap is absent.
			int resid = mActivity.getResources().getIdentifier("home_back", "drawable", mActivity.getPackageName());
			bmpBack = Utils.GetBitmapR(mActivity, resid);
			AddAutoRes("Back", bmpBack);
		}
		Bitmap bmpLogo = GetAutoBmp(LogoName);
		if(bmpLogo==null) {
			int resid = mActivity.getResources().getIdentifier("home_logo", "drawable", mActivity.getPackageName());
			bmpLogo = Utils.GetBitmapR(mActivity, resid);
			AddAutoRes(LogoName, bmpLogo);
		}
		Bitmap bmpCorp = GetAutoBmp(CorpName);
		if(bmpCorp==null) {
			int resid = mActivity.getResources().getIdentifier("home_corp", "drawable", mActivity.getPackageName());
			bmpCorp = Utils.GetBitmapR(mActivity, resid);
			AddAutoRes(CorpName, bmpCorp);
		}
		
		{
			// Stretches the background separately on each axis to two pixels more than the view,
			// so drawn centred it runs one pixel past every edge.
			float Xf = (float)(ww+2)/bmpBack.getWidth();
			float Yf = (float)(wh+2)/bmpBack.getHeight();
			
			p.setAlpha(255);
			Utils.DrawBitmapXform(cs, bmpBack, p, ww*0.5f, wh*0.5f, Xf, Yf, 0f);
		}
		{
			// The logo is scaled evenly to 80% of the view width and centred at 45% of its height,
			// e.g. a 500-pixel logo on a 1000-wide view gives F=1.6.
			float F = ww*0.8f/bmpLogo.getWidth();
			
			p.setAlpha(255);
			Utils.DrawBitmapXform(cs, bmpLogo, p, ww*0.5f, wh*0.45f, F, F, 0f);
		}
		{
			// The corporate image is scaled evenly to half the view width and placed at the
			// horizontal centre, at 95% of the view height.
			float F = ww*0.5f/bmpCorp.getWidth();
			
			p.setAlpha(255);
			Utils.DrawBitmapXformEx(cs, bmpCorp, p, ww*0.5f, wh*0.95f, 0.5f, 1f, F, F, 0f);
		}
	}
}
//------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
